/*
 * A Swing list model backed by an ArrayList that is created only when first needed, reporting each
 * single-element insertion, removal and replacement to registered ListDataListeners as a
 * ListDataEvent whose interval starts and ends at the same index. Both the item list and the
 * listener list may be null, so every accessor treats a null list as empty. add, insert and set
 * skip null values, and index-based mutators check bounds through isValidIndex, silently ignoring
 * bad indexes. Events go out through ListenerList.fire with one of three shared notifiers that
 * pick the matching listener callback.
 */
package com.dallator.util.beans;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A <code>ListModel</code> and mutable list implementation with list data
 * event reporting.
 */

public class ObservableListModel implements ListModel {

  public ObservableListModel() {
  }

  /**
   * The capacity only presizes the backing list; a negative value makes the ArrayList constructor
   * throw IllegalArgumentException.
   */
  public ObservableListModel(int capacity) {
    items = new ArrayList(capacity);
  }

  /**
   * Elements are copied once at construction and no listener is attached to the source model, so
   * its later changes are not mirrored here; a null or empty source leaves the list unallocated.
   */
  public ObservableListModel(ListModel model) {
    if (model != null) {
      int capacity = model.getSize();
      if (capacity > 0) {
        items = new ArrayList(capacity);
        for (int i = 0; i < capacity; i++) {
          items.add(model.getElementAt(i));
        }
      }
    }
  }

  public ObservableListModel(Collection collection) {
    if (collection != null) {
      if (collection.size() > 0) {
        items = new ArrayList(collection);
      }
    }
  }

  /**
   * Adds a single value to this list model.
   * <b>null</b> values are ignored.
   */
  public void add(Object value) {
    if (value != null) {
      if (items == null) {
        items = new ArrayList();
      }
      // Index of the appended element
      int index0 = items.size();
      items.add(value);
      // The event interval is the single index the element landed on, e.g. index 3 when the list
      // held three items.
      fireIntervalAdded(index0, value);
    }
  }

  public void insert(int index, Object value) {
    // An index equal to the size appends; on a model with no list only index 0 passes the check.
    if (isValidIndex(index, true) && (value != null)) {
      if (items == null) {
        items = new ArrayList();
      }
      items.add(index, value);
      fireIntervalAdded(index, value);
    }
  }

  public void addAll(List values) {
    if (values != null) {
      int capacity = values.size();
      // Each element goes through add, so nulls are skipped and one event fires per stored
      // element; adding [a, null, b] to an empty model fires events for indexes 0 and 1.
      for (int i = 0; i < capacity; i++) {
        add(values.get(i));
      }
    }
  }

  public void removeAt(int index) {
    if (isValidIndex(index, false)) {
      Object oldValue = items.get(index);
      items.remove(index);
      fireIntervalRemoved(index, oldValue);
    }
  }

  public void remove(Object value) {
    int index = (items != null) ? items.indexOf(value) : -1;
    // A value not found yields -1, which removeAt rejects without firing anything.
    removeAt(index);
  }

  public void clear() {
    if (items != null) {
      // Removing from the end keeps lower indexes unchanged while the loop runs and fires one
      // INTERVAL_REMOVED per element, highest index first; the list is left empty rather than
      // null.
      for (int i = items.size()-1; i >= 0; i--) {
        removeAt(i);
      }
    }
  }

  public void set(int index, Object value) {
    if (isValidIndex(index, false) && (value != null)) {
      Object oldValue = items.get(index);
      // Only identity is checked, so an equal but distinct object still replaces the element and
      // fires CONTENTS_CHANGED.
      if (value == oldValue) return;
      items.set(index, value);
      fireContentsChanged(index, oldValue);
    }
  }

  public Object get(int index) {
    return (isValidIndex(index, false)) ? items.get(index) : null;
  }

  @Override
  public Object getElementAt(int index) {
    return get(index);
  }

  @Override
  public int getSize() {
    return (items != null) ? items.size() : 0;
  }

  public boolean isEmpty() {
    return (items == null) || items.isEmpty();
  }

  public boolean isNotEmpty() {
    return (items != null) && !items.isEmpty();
  }

  public boolean contains(Object value) {
    return (value != null) &&
           (items != null) && items.contains(value);
  }

  public boolean containsAll(Collection values) {
    return (values != null) &&
           (items != null) && items.containsAll(values);
  }

  public Object[] toArray() {
    // Returns null, not an empty array, when the list was never allocated.
    return (items != null) ? items.toArray() : null;
  }


  @Override
  public void addListDataListener(ListDataListener listener) {
    if (listener != null) {
      if (listeners == null) {
        listeners = new com.dallator.util.ListenerList();
      }
      listeners.addListener(listener);
    }
  }

  @Override
  public void removeListDataListener(ListDataListener listener) {
    if (listeners != null) {
      listeners.removeListener(listener);
    }
  }

  private void fireIntervalAdded(int index, Object value) {
    // The event object is built only when at least one listener is registered.
    if ((listeners != null) && listeners.hasListeners()) {
      ListDataEvent evt = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index, index);
      listeners.fire(evt, addedNotifier);
    }
  }

  private void fireIntervalRemoved(int index, Object oldValue) {
    if ((listeners != null) && listeners.hasListeners()) {
      ListDataEvent evt = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index, index);
      listeners.fire(evt, removedNotifier);
    }
  }

  private void fireContentsChanged(int index, Object oldValue) {
    if ((listeners != null) && listeners.hasListeners()) {
      ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, index);
      listeners.fire(evt, changedNotifier);
    }
  }

  /**
   * Checks an index against the list bounds; with <code>includingLimit</code>
   * the position just past the last element is valid as well.
   */
  private boolean isValidIndex(int index, boolean includingLimit) {
    if (items != null) {
      if (includingLimit) {
        return (index >= 0) && (index <= items.size());
      }
      else {
        return (index >= 0) && (index < items.size());
      }
    }
    else {
      // With no backing list, only an insertion at position 0 is valid; reads and removals are
      // always rejected.
      return includingLimit && (index == 0);
    }
  }

  /**
   * Returns a human-readable string version of this object.
   */
  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append(SystemUtils.getClassSimpleName(getClass()));
    buff.append("[list=");
    if (items != null) buff.append(items);
    buff.append("]");
    return buff.toString();
  }

  @Override
  public int hashCode() {
    // A model whose list was never allocated falls back to the identity hash.
    return (items != null) ? items.hashCode() : super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof ObservableListModel) &&
           SystemUtils.areEqual((Object)items, (Object)((ObservableListModel)obj).items);
  }

  public boolean equalsList(List list) {
    return SystemUtils.areEqual((Object)items, (Object)list);
  }

  /**
   * Each notifier holds no state, so a single shared instance serves every model.
   */
  static final class AddedNotifier implements ListenerList.Notifier {
    @Override
    public void notifyListener(Object listener, Object value) {
      ((ListDataListener)listener).intervalAdded((ListDataEvent)value);
    }
  }

  static final class RemovedNotifier implements ListenerList.Notifier {
    @Override
    public void notifyListener(Object listener, Object value) {
      ((ListDataListener)listener).intervalRemoved((ListDataEvent)value);
    }
  }

  static final class ChangedNotifier implements ListenerList.Notifier {
    @Override
    public void notifyListener(Object listener, Object value) {
      ((ListDataListener)listener).contentsChanged((ListDataEvent)value);
    }
  }

  private static final AddedNotifier    addedNotifier    = new AddedNotifier();
  private static final RemovedNotifier  removedNotifier  = new RemovedNotifier();
  private static final ChangedNotifier  changedNotifier  = new ChangedNotifier();

  private ArrayList items;
  private ListenerList listeners;

}
