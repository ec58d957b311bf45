package com.dallator.xml.core.view.css.scope;

import com.dallator.util.RangeList;
import com.dallator.xml.core.view.css.Box;

import java.util.Comparator;

/**
 * List of the value ranges of a scope, sorted by their start boxes, together
 * with the current value range. Changes are reported to the user container
 * of the owning scope.
 *
 * @see com.dallator.xml.core.view.css.scope.ValueRange
 * @see ScopeUserContainer
 * @see com.dallator.util.RangeList
 */
public class SortedScopeList<V extends ValueRange<O>, O> {

  /**
   * The current value range.
   */
  protected V current = null;

  /**
   * The registered value ranges of this list.
   */
  protected RangeList<ValueRange<O>> items = null;

  /**
   * The owner of this list, that is the scope.
   */
  protected Scope<V, O> owner = null;

  /**
   * Not read in this class.
   */
  private static final boolean CHECKS_ENABLED = false;

  /**
   * Creates new SortedScopeList for the given owner.
   * @param owner Owner of this list. This is the Scope of this value ranges.
   */
  public SortedScopeList(Scope<V, O> owner) {
    this.owner = owner;
  }

  /**
   * Detaches all items referenced by this SortedScopeList.
   */
  void clearItems() {
    if (items != null) {
      int size = items.size();
      if (size >= 1) {
        // Goes backwards so that removing items does not shift the indexes still to be visited. No
        // events are fired.
        for (int i = size - 1; i >= 0; i--) {
          detachAt(i);
        }
      }
    }
  }

  /**
   * Returns the current ValueRange.
   * @return current valueRange or null
   *
   * @see ValueRange
   */
  public V getCurrent() {
    return current;
  }

  /**
   * Sets the current value range.
   * A possible old current value range is unregistered and loses its container.
   * @param valueRange New current value range
   *
   * @see ValueRange
   * @see ValueRange#setContainer
   * @see ValueRange#setRegistered
   */
  public void setCurrent(V valueRange) {
    // Passing null throws NullPointerException once the old range has been released.
    if (current != null) {
      current.setContainer((SortedScopeList) null);
      current.setRegistered(false);
    }
    current = valueRange;
    current.setContainer(this);
    current.setRegistered(true);

    fireAdded(valueRange);
  }

  /**
   * Adds the given ValueRange to this list. An added value range is
   * registered, refreshed and the addition is reported.
   *
   * @param valueRange ValueRange to add
   * @return True, if the ValueRange was added.
   *
   * @see ValueRange#register
   * @see ValueRange#refresh
   * @see ValueRange#setContainer
   */
  public boolean add(V valueRange) {
    if (items == null) {
      createList();
    }
    else {
      refresh();
    }

    // The assert records that adding is expected to succeed; without assertions the false result
    // is returned instead.
    boolean didAdd = items.add(valueRange);
    assert didAdd;
    if (didAdd) {
      valueRange.setContainer(this);
      valueRange.register();
      valueRange.refresh();
      fireAdded(valueRange);
    }
    return didAdd;
  }

  /**
   * Removes the given ValueRange from the list.
   *
   * @param valueRange ValueRange to remove
   * @return True, if the value was removed.
   */
  public boolean remove(V valueRange) {
    // Identity search. If the range is not found, index stays -1 and removeAt returns null. This
    // throws NullPointerException if nothing was ever added.
    refresh();
    int index = -1;
    for (int i = 0; i < items.size(); i++) {
      if (getAt(i) == valueRange) {
        index = i;
        break;
      }
    }
    return removeAt(index) != null;
  }

  /**
   * Removes the value range at the given index.
   * @param index Index to remove at
   * @return Removed value range or null
   */
  public V removeAt(int index) {
    if (items == null) {
      return null;
    }
    V valueRange = detachAt(index);
    if (valueRange != null) {
      // After removal, index points to the following range, which is reported as the new one. At
      // the end of the list, the change is finished with null.
      if(index < items.size()) {
        fireChanged(getAt(index), true);
      }
      else {
        fireChanged(null, false);
      }
    }
    return valueRange;
  }

  /**
   * Get the value range at the given index
   * @param index Index to get
   * @return Value range at the given index or null
   */
  public V get(int index) {
    // Out of range indexes and an empty list give null instead of an exception.
    if (items == null || items.isEmpty() || index <= -1 || index >= items.size()) {
      return null;
    }
    return getAt(index);

  }

  /**
   * Are there items in this list?
   * @return Does this list contain items
   */
  public boolean isEmpty() {
    refresh();
    return items == null ? true : items.isEmpty();
  }

  /**
   * Get the size of the list
   * @return Size
   */
  public int size() {
    refresh();
    return items == null ? 0 : items.size();
  }

  /**
   * Get the index of the valueRange in this list.
   * @param valueRange Value range to get the index for
   * @return The index of the valueRange
   */
  public int indexOf(V valueRange) {
    // Throws NullPointerException before the first add.
    return items.indexOfItem(valueRange);
  }

  /**
   * Compares the given node with the box of the first value range.
   * @param node Node to compare
   * @return Comparison result, or -1 if the list is empty
   */
  public int indexOfNode(Box node) {
    if (isEmpty()) {
      return -1;
    }
    // Despite its name, this returns a compareTo result against the first range's box rather than
    // an index.
    return node.compareTo(get(0).getBox());
  }

  /**
   * Performs a binary search for the given box in the current list.
   * @param box Box to search for
   * @return Index of the range starting with the box, otherwise the index of
   *         the last range starting before it, or -1
   */
  protected int binarySearch(Box box) {
    int size = size();
    if (size <= 0) {
      return -1;
    }

    // The invariant is that the box comes after every range up to from. Starting at -1 lets the
    // result be -1 when the box comes before all ranges.
    int from = -1;
    int to = size - 1;
    int mid;
    int cmp;

    do {
      // Rounding up makes mid always greater than from, so the loop always narrows. Example:
      // from=-1, to=4 gives mid=2.
      mid = (to + from + 1) >> 1;

      cmp = box.compareTo(get(mid).getBox());
      if (cmp == 0) {
        return mid;
      }
      else if (cmp > 0) {
        // find upper half
        from = mid;
      }
      else {
        // find lower half
        to = mid - 1;
      }
    }
    while (from < to);
    // With boxes A,C,E and a search for D, the result is 1, the index of C.
    return from;
  }

  /**
   * Find the index of the next item after the given one that is in range.
   * @param valueRange
   * @return Index of that item, the list size if there is none, the index of
   *         the given value range if it is not followed by another item, or -1
   */
  public int findNextRelevant(V valueRange) {
    int relevant = -1;

    // nothing to find without a list
    if (items == null) {
      return relevant;
    }

    int index = items.indexOfItem(valueRange);
    int size = items.size();
    if (index > -1 && index + 1 < size) {
      int i;
      // Stops at the first later range that is in range. If none is, i ends at size.
      for (i = index; ++i < size && !getAt(i).isInRange();) {

      }
      relevant = i;
    }
    else {
      // Returns -1 when the range is missing, or its own index when it is the last one.
      return index;
    }

    return relevant;
  }

  /**
   * Reports the addition of the given value range to the owner's user container.
   * @param valueRange ValueRange to create the event for
   */
  public void fireAdded(V valueRange) {
    ScopeUserContainer box = owner.getUserContainer();
    // Events are only sent when a user container exists and has users.
    if (box != null && !box.isEmpty()) {
      ScopeEvent event = new ScopeEvent(owner, valueRange);
      box.handleChange(event);
    }
  }

  public void fireChanged(V valueRange, boolean includesScope) {
    ScopeUserContainer container = owner.getUserContainer();
    if (container != null && !container.isEmpty()) {
      ScopeEvent event = new ScopeEvent(owner, valueRange);
      if (includesScope) {
        container.handleChange(event);
      }
      else {
        container.finishChange(event);
      }
    }
  }

  /**
   * Returns the owning scope.
   */
  public Scope<V, O> getOwner() {
    return owner;
  }

  // currently does nothing
  private void refresh() {}

  private void createList() {
    // Keeps the items ordered by ValueRange.compareTo.
    items = new RangeList<ValueRange<O>>(new IndexComparator<V, O>());
  }

  private V getAt(int index) {
    return (V) items.getItem(index);
  }

  /**
   * Unregisters and detaches the ValueRange at the given index.
   * The range is removed without firing an event.
   *
   * @param index Index to use
   * @return Detached value range or null
   */
  private V detachAt(int index) {
    // Only -1 is handled; other invalid indexes depend on RangeList.removeItem.
    if (index == -1) {
      return null;
    }

    ValueRange<O> valueRange = items.removeItem(index);
    if (valueRange != null) {
      valueRange.unregister();
      valueRange.setContainer((SortedScopeList) null);
    }
    return (V) valueRange;
  }

  /**
   * Comparator for any implementation of the class ValueRange, used for a
   * RangeList.
   *
   * @param <V> ValueRange to use
   */
  private static class IndexComparator<V extends ValueRange<O>, O>
        implements Comparator<V> {

    @Override
    public int compare(V a, V b) {
      if (a != null && b != null) {
        return a.compareTo(b);
      }
      // Null items compare equal to everything.
      return 0;
    }
  }
}
