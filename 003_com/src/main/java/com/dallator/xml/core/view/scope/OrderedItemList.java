/*
 * Keeps the value ranges of one scope ordered by their compareTo, in a sorted set that is created
 * on the first addItem. An added item is linked to this list, registered, updated and counted, and
 * removal reverses those steps in the opposite order. Changes reach the scope's user container as
 * Change objects, either dispatched at once or passed to notifyTarget. The list also tracks one
 * marked current item, and searchNode locates boxes by document order with a binary search.
 */
package com.dallator.xml.core.view.scope;

import com.dallator.util.SortedArraySet;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.Comparator;

public class OrderedItemList<V extends ValueRange<O>, O>
{
  protected V current = null;
  /**
   * Stays null until the first addItem, so every reader checks for null.
   */
  protected SortedArraySet<ValueRange<O>> items = null;
  protected final Scope<V, O> comparatorSource;

  private static final boolean ENABLED = false;

  /**
   * Page boxes that are not a first sibling go into pageCount, and all other boxes into
   * otherCount; hasBothCounts needs both counts above zero.
   */
  private int pageCount = 0;
  private int otherCount = 0;

  public OrderedItemList(final Scope<V, O> comparator)
  {
    this.comparatorSource = comparator;
  }

  //
  // compactor
  //
  void compact() {
    // Removes from the last index down so that the indices still to be visited do not shift; no
    // change is reported.
    if (items != null) {
      final int count = items.size();
      if (count >= 1) {
        int cursor = count - 1;
        //
        do {
          removeAndDetach(cursor);
        }
        while (--cursor >= 0);
      }
    }
  }

  //
  // cursor management
  //
  public V getCurrent() {
    return current;
  }

  public void setCurrent(final V item) {
    // Unlinks and unmarks the previous current item before linking and marking the new one.
    if (current != null) {
      // clear previous marker
      current.setContainer(null);
      current.setMarked(false);
    }
    current = item;
    current.setContainer(this);
    current.setMarked(true);
    notifyChange(item, true);
  }

  //
  // user interface
  //
  public boolean addItem(final V item,
                         final boolean notify)
  {
    if (items == null) {
      createItems();
    }
    else {
      prepare();
    }

    // add item (to sorted list)
    final boolean added = items.add(item);

    // A rejected add leaves the item unlinked, unregistered and uncounted, and returns false.
    if (added) {
      // establish connection
      item.setContainer(this);

      // register item
      item.register();

      // update item
      item.update();

      // notify change
      if (notify) {
        notifyChange(item, true);
      }
      // statistics
      updateCounts(item, false);
    }
    return added;
  }

  public boolean removeItem(final V item)
  {
    prepare();
    int index = -1;
    // Matches by identity rather than by the comparator; when nothing matches, index stays -1 and
    // removeItemAt returns null, so the result is false.
    for(int i = 0; items != null && i < items.size(); i++) {
      if(rawItemAt(i) == item) {
        index = i;
        break;
      }
    }
    return removeItemAt(index) != null;
  }

  public V removeItemAt(final int index)
  {
    V item;
    if (items == null) {
      item = null;
    }
    else {
      // don't prepare here
      item = removeAndDetach(index);
      if (item != null) {
        // notify change
        if (index < items.size()) {
          notifyChange(rawItemAt(index), true, true);
        }
        else {
          notifyChange(null, false, true);
        }
      }
    }

    return item;
  }

  private V removeAndDetach(final int index) {
    V item;
    if (index != -1) {
      item = (V) items.removeAt(index);
    }
    else {
      item = null;
    }

    if (item != null) {
      // statistics
      updateCounts(item, true);

      // unregister
      item.unregister();
      // reset connection
      item.setContainer(null);
    }
    return item;
  }

  public V getItemAt(final int index)
  {
    V found = null;

    // Out-of-range or negative indices return null instead of throwing.
    if (items != null && !items.isEmpty() &&
        index > -1 && index < items.size())
    {
      found = rawItemAt(index);
    }

    return found;
  }

  public boolean isEmpty()
  {
    prepare();
    return items == null ? true : items.isEmpty();
  }

  public int size() {
    prepare();
    return items == null ? 0 : items.size();
  }

  /**
   * @return the item of the enclosing scope (the parent of this list's scope) that stands last
   * before this list's first item in document order, or null
   */
  public V getPrevious() {
    final Scope<V, O> parent = comparatorSource.getParent();
    final V first = getItemAt(0);
    if (parent == null || first == null) {
      return null;
    }
    final OrderedItemList<V, O> outer = parent.getValueRanges();
    return outer.getItemAt(outer.searchNode(first.getNode()));
  }

  public int indexOfItem(V item) {
    return items.indexOfElement(item);
  }

  //
  // container manageent
  //
  int compareWithFirst(LayoutBox box) {
    if (isEmpty()) {
      // An empty list answers -1 without comparing.
      return -1;
    }
    else {
      return box.compareToByOrder(getItemAt(0).getNode());
    }
  }

  //
  // primary getter
  //
  protected int searchNode(final LayoutBox node) {
    // Returns the index of an equal node, or of the last node ordered before it, or -1. With nodes
    // A, B, C and a node between B and C, the middles are 1 then 2, and the result is 1. Rounding
    // middle up keeps it above lower, so each step shrinks the range.
    int index;
    final int myCount = size();

    if (myCount <= 0) {
      index = -1;
    }
    else {
      int lower = -1;
      int upper = myCount - 1;
      int middle;
      int compared;
      do {
        middle = (lower + upper + 1) >> 1;
        compared = compareByOrder(node, getItemAt(middle).getNode());
        if (compared == 0) {
          return middle;
        }
        if (compared > 0) {
          lower = middle;
        }
        else {
          upper = middle - 1;
        }
      }
      while (lower < upper);
      index = lower;
    }

    return index;
  }

  /**
   * Returns the index of the first matching item after the baseline, or the list size when none
   * matches. When the baseline is the last item, its own index is returned, and when it is absent,
   * a negative index.
   */
  public int findNextMatching(final V baseline) {
    int result;
    int myCount;
    if (items == null) {
      result = -1;
    }
    else {
      int pos = items.indexOfElement(baseline);
      myCount = items.size();
      if (pos > -1 && pos + 1 < myCount) {
        do {
          pos ++;
          if (pos < myCount) {
            V item = rawItemAt(pos);
            if (item.matches()) {
              break;
            }
          }
        }
        while (pos < myCount);
      }
      result = pos;
    }
    return result;
  }

  //
  // comparison
  //
  public static int compareByOrder(final LayoutBox node1,
                            final LayoutBox node2) {
    int result = node1.compareToByOrder(node2);
    return result;
  }

  //
  // node management
  //
  public void notifyChange(final V to,
                           final boolean locatedAfter) {
    notifyChange(to, null, true, locatedAfter);
  }

  public void notifyChange(final V to,
                           final V from,
                           final boolean locatedAfter)
  {
    notifyChange(to, from, true, locatedAfter);
  }

  public void notifyChange(final V to,
                           final boolean rightNow,
                           final boolean locatedAfter)
  {
    notifyChange(to, null, rightNow, locatedAfter);
  }

  public void notifyChange(final V to,
                           final V from,
                           final boolean rightNow,
                           final boolean locatedAfter) {
    final ScopeUserContainer users = comparatorSource.getUserContainer();
    // Nothing is built when the scope has no user container or the container reports itself
    // unused.
    if (users != null && !users.isUnused()) {
      Change change = new Change(comparatorSource, to, from);
      if (rightNow) {
        users.dispatch(change, locatedAfter);
      }
      else {
        users.notifyTarget(change);
      }
    }
  }

  public Scope<V, O> getSource() {
    return comparatorSource;
  }

  //
  // lazy creation
  //
  private void prepare() {
    if (!ENABLED) {
      return; // fast ignore
    }
    // currently not used
  }

  private void createItems() {
    items = new SortedArraySet<>(new ItemComparator<ValueRange<O>, O>());
  }

  //
  // low level utils
  //
  private V rawItemAt(int index) {
    return (V) items.elementAt(index);
  }

  //
  // page and other item counts
  //
  private void updateCounts(final V item, final boolean remove)
  {
    final int addition = remove ? -1 : 1;
    final LayoutBox node = item.getNode();
    if (node.isPage2()) {
      if (!node.isFirstSibling()) {
        pageCount += addition;
      }
    }
    else {
      otherCount += addition;
    }
  }

  public boolean hasBothCounts() {
    return otherCount > 0 && pageCount > 0;
  }

  private static class ItemComparator<V extends ValueRange<O>, O>
      implements Comparator<V>
  {
    @Override
    public int compare(V a, V b) {
      // Treats a null on either side as equal.
      return a != null && b != null ? a.compareTo(b) : 0;
    }
  }
}
