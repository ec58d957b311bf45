package com.dallator.util.beans;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemToolkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A bean property that holds a list of objects. The <code>ListProperty</code>
 * class is a <code>ListModel</code>, which can be used, e.g., in
 * <code>JList</code> components.
 * <p>
 * Container methods from the <code>Collection</code> interface have not been
 * implemented so far.
 * 
 */
public class ListProperty implements ListModel {
  /**
   * Event handler class for {@link ListDataListener ListDataListener}'s "interval
   * added" events.
   * 
   */
  static final class IntervalAddedHandler  implements
                                            ListenerList.SingleParamHandler {

    /* ListenerList.SingleParamHandler interface implementation. */

    public void handleEvent(Object listener, Object event) {
      ((ListDataListener) listener).intervalAdded((ListDataEvent) event);
    }
  }

  /**
   * Event handler class for {@link ListDataListener ListDataListener}'s "interval
   * removed" events.
   * 
   */
  static final class IntervalRemovedHandler implements
                                            ListenerList.SingleParamHandler {

    /* ListenerList.SingleParamHandler interface implementation. */

    public void handleEvent(Object listener, Object event) {
      ((ListDataListener) listener).intervalRemoved((ListDataEvent) event);
    }
  }

  /**
   * Event handler class for {@link ListDataListener ListDataListener}'s "contents
   * changed" events.
   * 
   */
  static final class ContentsChangedHandler implements
                                            ListenerList.SingleParamHandler {

    /* ListenerList.SingleParamHandler interface implementation. */

    public void handleEvent(Object listener, Object event) {
      ((ListDataListener) listener).contentsChanged((ListDataEvent) event);
    }
  }

  /**
   * Event handler for "intervalAdded" events.
   */
  private static final IntervalAddedHandler   intervalAddedHandler   = new IntervalAddedHandler();
  /**
   * Event handler for "intervalRemoved" events.
   */
  private static final IntervalRemovedHandler intervalRemovedHandler = new IntervalRemovedHandler();
  /**
   * Event handler for "contentsChanged" events.
   */
  private static final ContentsChangedHandler contentsChangedHandler = new ContentsChangedHandler();

  /**
   * List data.
   */
  private ArrayList                           items;

  /**
   * List of {@link ListDataListener ListDataListener}s.
   */
  private ListenerList                        listeners;

  /**
   * Constructor method for creating a new <code>ListProperty</code> instance
   * with no initial capacity.
   */
  public ListProperty() {
    // Use empty constructor method.
  }

  /**
   * Constructor method for creating a new <code>ListProperty</code> instance with
   * the specified initial capacity.
   * 
   * @param initialCapacity
   *          Initial capacity for the internal list.
   */
  public ListProperty(int initialCapacity) {
    // The list is created eagerly here; the other constructors leave items null until the first
    // add, and every method treats null as an empty list.
    this.items = new ArrayList(initialCapacity);
  }

  /**
   * Constructor method for creating a new <code>ListProperty</code> instance that
   * is a copy of the specified list model instance. The elements are
   * references to the copied instances objects.
   * 
   * @param listModel
   *          List model from which the elements are taken to build the
   *          <code>ListProperty</code> instance.
   */
  public ListProperty(ListModel listModel) {
    // Elements are copied by reference; an empty or null model leaves items null rather than
    // allocating.
    if (listModel != null) {
      int count = listModel.getSize();
      if (count > 0) {
        items = new ArrayList(count);
        for (int i = 0; i < count; i++)
          items.add(listModel.getElementAt(i));
      }
    }
  }

  /**
   * Constructor method for creating a new <code>ListProperty</code> instance that
   * is a copy of the specified collection. The elements are references to
   * the copied collection elements.
   * 
   * @param collection
   *          Collection of elements to be added to the list.
   */
  public ListProperty(Collection collection) {
    // An empty collection leaves items null, matching the lazy-allocation rule.
    if (collection != null && collection.size() > 0)
      items = new ArrayList(collection);
  }

  /**
   * Adds the specified object to this list.
   * 
   * @param object
   *          Object to be added.
   */
  public void add(Object object) {
    // Null elements are silently rejected, so the list never contains null and get returning null
    // always means an invalid index.
    if (object != null) {
      if (items == null)
        items = new ArrayList();
      // The index is taken before adding so the event reports the new element's position, e.g.
      // size 3 gives index 3.
      int nextIndex = items.size();
      items.add(object);
      fireIntervalAdded(nextIndex, object);
    }
  }

  /**
   * Adds the specified object at the specified position (index) in the list.
   * 
   * @param index
   *          Index at which to insert the specified object.
   * @param object
   *          Object to be inserted in the list.
   */
  public void add(int index, Object object) {
    // With no list yet, only index 0 is accepted; an out-of-range index is ignored instead of
    // throwing.
    if (isValidIndex(index, true) && object != null) {
      if (items == null)
        items = new ArrayList();
      items.add(index, object);
      fireIntervalAdded(index, object);
    }
  }

  /**
   * Adds all objects from the specified list. The objects are added at the end of
   * the current list.
   * 
   * @param newItems
   *          List of objects to be added.
   */
  public void addAll(List newItems) {
    // Each element goes through add, so nulls are skipped and one single-element event fires per
    // added item.
    if (newItems != null) {
      int count = newItems.size();
      for (int i = 0; i < count; i++)
        add(newItems.get(i));
    }
  }

  /**
   * Removes the object at the specified position.
   * 
   * @param index
   *          Index of the object to remove.
   */
  public void remove(int index) {
    // indexOf returns -1 for an absent object, which fails this check, so removing an unknown
    // object is a no-op.
    if (isValidIndex(index, false)) {
      Object object = items.get(index);
      // The element is removed before the event fires, so listeners already see the shrunken list.
      items.remove(index);
      fireIntervalRemoved(index, object);
    }
  }

  /**
   * Removes the specified object.
   * 
   * @param object
   *          Object to remove.
   */
  public void remove(Object object) {
    if (items != null)
      remove(items.indexOf(object));
  }

  /**
   * Removes all objects from the list.
   */
  public void clear() {
    if (items != null) {
      // Removing from the end keeps the remaining indices stable and fires one removal event per
      // element; items stays allocated but empty.
      for (int i = items.size() - 1; i >= 0; i--)
        remove(i);
    }
  }

  /**
   * Replaces the object at the specified index by the specified object.
   * 
   * @param index
   *          Index of the object to replace.
   * @param object
   *          New object for the list entry at the specified index.
   */
  public void set(int index, Object object) {
    if (isValidIndex(index, false) && object != null) {
      Object oldObject = items.get(index);
      // Compared by identity, so replacing an element with an equal but distinct object still
      // fires contentsChanged.
      if (object != oldObject) {
        items.set(index, object);
        fireContentsChanged(index, oldObject);
      }
    }
  }

  /**
   * Returns the object at the specified position of this <code>ListProperty</code>
   * instance.
   * 
   * @param index
   *          Index of the object to be returned.
   * @return Object at the specified position.
   */
  public Object get(int index) {
    // Out-of-range indices return null instead of throwing, which JList callers rely on through
    // getElementAt.
    if (isValidIndex(index, false))
      return items.get(index);
    else
      return null;
  }

  /* ListModel interface implementation. */

  public Object getElementAt(int index) {
    return get(index);
  }

  public int getSize() {
    if (items != null)
      return items.size();
    else
      return 0;
  }

  public void addListDataListener(ListDataListener l) {
    // The listener list is allocated only on first registration; a null listener is ignored.
    if (l != null) {
      if (listeners == null)
        listeners = new ListenerList();
      listeners.add(l);
    }
  }

  public void removeListDataListener(ListDataListener l) {
    if (listeners != null)
      listeners.remove(l);
  }

  /**
   * Returns <code>true</code> if this list contains no elements.
   * 
   * @return <code>true</code> if this list contains no elements.
   */
  public boolean isEmpty() {
    // Both a null and an allocated but empty list count as empty.
    return items == null || items.isEmpty();
  }

  /**
   * Returns <code>true</code> if this list contains at least one element.
   * 
   * @return <code>true</code> if this list contains at least one element.
   */
  public boolean hasContent() {
    return items != null && !items.isEmpty();
  }

  /**
   * Returns <code>true</code> if this list contains the specified element. The
   * method checks for equality of the specified value using the
   * <code>equals</code> method on the objects of this list.
   * 
   * @return <code>true</code> if this list contains the specified element.
   */
  public boolean contains(Object element) {
    // Null is never stored, so a null argument is answered directly without searching.
    return element != null && items != null && items.contains(element);
  }

  /**
   * Returns <code>true</code> if this list contains all of the elements of the
   * specified <code>Collection</code>.
   * 
   * @return <code>true</code> if this list contains all of the elements of the
   *         specified <code>Collection</code>.
   */
  public boolean contains(Collection c) {
    return c != null && items != null && items.containsAll(c);
  }

  /**
   * Returns this list as an array of objects.
   * 
   * @return An array containing all the elements of this list.
   */
  public Object[] toArray() {
    // Returns null rather than an empty array when nothing was ever added.
    if (items != null)
      return items.toArray();
    else
      return null;
  }

  /**
   * Fires an "intervalAdded" event.
   * 
   * @param index
   *          Index at which the object has been added; used as the interval
   *          start and end index.
   * @param changedObject
   *          Object that has been added to the list.
   */
  private void fireIntervalAdded(int index, Object changedObject) {
    // No event object is built when nobody listens; each event covers a single index, start equal
    // to end.
    if (listeners != null && listeners.hasContent()) {
      int startIndex = index;
      int endIndex = index;
      listeners.fireEvent(new ListDataEvent(this,
                                            ListDataEvent.INTERVAL_ADDED,
                                            startIndex,
                                            endIndex),
                          intervalAddedHandler);
    }
  }

  /**
   * Fires an "intervalRemoved" event.
   * 
   * @param index
   *          Index from which the object has been removed; used as the
   *          interval start and end index.
   * @param changedObject
   *          Object that has been removed from the list.
   */
  private void fireIntervalRemoved(int index, Object changedObject) {
    if (listeners != null && listeners.hasContent()) {
      int startIndex = index;
      int endIndex = index;
      listeners.fireEvent(new ListDataEvent(this,
                                            ListDataEvent.INTERVAL_REMOVED,
                                            startIndex,
                                            endIndex),
                          intervalRemovedHandler);
    }
  }

  /**
   * Fires a "contentsChanged" event.
   * 
   * @param index
   *          Index of the changed entry; used as the interval start and end
   *          index.
   * @param changedObject
   *          Object that has been replaced in the list.
   */
  private void fireContentsChanged(int index, Object changedObject) {
    if (listeners != null && listeners.hasContent()) {
      int startIndex = index;
      int endIndex = index;
      listeners.fireEvent(new ListDataEvent(this,
                                            ListDataEvent.CONTENTS_CHANGED,
                                            startIndex,
                                            endIndex),
                          contentsChangedHandler);
    }
  }

  /**
   * Checks if the specified element index is valid for this list.
   * 
   * @param index
   *          Index that is to be checked.
   * @param allowAppend
   *          Set to <code>true</code> if the valid range is
   *          <code>[ 0 .. n ]</code>. If set to <code>false</code>, the method
   *          checks for the range <code>[ 0 .. n&#045;1 ]</code>.
   * @return <code>true</code> if the specified index is valid for this list.
   */
  private boolean isValidIndex(int index, boolean allowAppend) {
    if (items != null) {
      if (allowAppend)
        return index >= 0 && index <= items.size();
      else
        return index >= 0 && index < items.size();
    } else {
      // With no list allocated, n is 0, so only an append at index 0 is valid.
      return allowAppend && index == 0;
    }
  }

  /**
   * Returns a <code>String</code> representation of this object instance.
   * 
   * @return A <code>String</code> representation of this object instance.
   */
  public String toString() {
    // Construct string description of this object.
    StringBuffer s = new StringBuffer();
    s.append(SystemToolkit.getSimpleClassName(getClass()));
    s.append("[list=");
    if (items != null)
      s.append(items);
    s.append("]");

    return s.toString();
  }

  /**
   * Returns a hash code for this object instance.
   * 
   * @return A hash code for this object instance.
   * @see Object#hashCode
   */
  public int hashCode() {
    // The hash follows the list contents so it stays consistent with equals, which compares
    // contents with other ListProperty instances and plain Lists.
    if (items != null)
      return items.hashCode();
    else
      return Collections.EMPTY_LIST.hashCode();
  }

  /**
   * Determines if this object instance is equal to another object.
   * 
   * @param o
   *          Object to which to compare this object.
   * @return <code>true</code> if the two objects are equal,
   *         <code>false</code> otherwise.
   * @see Object#equals
   * @see #hashCode
   */
  public boolean equals(Object o) {
    // ListProperty classes are compared logically by comparing
    // the two containing list objects and checking for their
    // equality. Comparison with standard Java lists is also
    // allowed.
    if (o instanceof ListProperty)
      return SystemToolkit.objectEquals(items,
                                        ((ListProperty) o).items);
    else if (o instanceof List)
      return SystemToolkit.listEquals(items, (List) o);
    else
      return false;
  }
}
