/*
 * Keeps a view of a source ListModel that hides every item for which the filter predicate returns
 * true, and shows all items when no filter is set. Source events, a new source model and a new
 * filter are all turned into Change records, either removal ranges or snapshots of inserted items,
 * and queued in pendingChanges. drainChanges applies them in order, updating the mapping array
 * from source to visible indices and the visibleItems list, and fires list events only for the
 * visible range that changed. Changes enqueued while those listeners run are only appended and are
 * processed by the loop already draining.
 */
package com.dallator.util.swing;

import com.dallator.util.ObjectPredicate;
import com.dallator.util.SystemUtils;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FilteredListModel extends AbstractListModel {

  /**
   * Package-private because SourceListener reads it to collect items at the time of a source
   * event.
   */
  ListModel sourceModel;
  private SourceListener sourceListener;

  private ObjectPredicate filter;

  /**
   * Each Change is removed only after it has been fully applied, so a non-empty queue means a
   * drain is already in progress.
   */
  private final ArrayList pendingChanges = new ArrayList();

  /**
   * Marks a hidden item in a snapshot; comparisons use identity, so no source element can be
   * mistaken for it.
   */
  private static final Object PLACEHOLDER = new Object();

  // Each entry represents one source index and maps it to the index in the filtered list, if it is visible. Entries for
  // invisible source list items are marked by a negative value. They are computed by negating and subtracting one from
  // the index of the corresponding visible item they precede in the filtered list.
  //
  // Example: <0 ; -2 ; -2 ; 1 ; 2> = the source list contains 5 items; the visible ones are those at source
  //   indices 0, 3, and 4.
  private int[] mapping = new int[0];

  // to save unnecessary reallocations of the mapping array when an item is removed, the size of the array does not
  // necessarily represent the list length but can be larger; this is the actual list length.
  private int sourceSize;

  /**
   * Minimum length of the mapping array when it grows; growth allocates 150% of the required
   * length, e.g. 8 required entries give max(12, 10) = 12.
   */
  private static final int GROW_MIN_SIZE = 10;

  // minimum length of the mapping array when it is shrunk; the array is reallocated at the shrunk length plus 50%
  // when the shrunk size would be less than 10% of its current length.
  private static final int SHRINK_MIN_SIZE = 10;

  // this array stores only the items that are visible
  private final VisibleItemList visibleItems = new VisibleItemList();

  public FilteredListModel() {
  }

  public FilteredListModel(ListModel model) {
    setListModel(model);
  }

  public FilteredListModel(ObjectPredicate filter) {
    setFilter(filter);
  }

  public FilteredListModel(ListModel model, ObjectPredicate filter) {
    // The filter is set first so the initial fill from the model already applies it instead of
    // being rebuilt a second time.
    setFilter(filter);
    setListModel(model);
  }

  public void setListModel(ListModel model) {
    if (model != sourceModel) {
      ListModel oldModel = sourceModel;
      if (sourceModel != null) {
        sourceModel.removeListDataListener(sourceListener);
      }
      sourceModel = model;
      if (sourceModel != null) {
        if (sourceListener == null) {
          sourceListener = new SourceListener();
        }
        sourceModel.addListDataListener(sourceListener);
      }
      else {
        sourceListener = null;
      }
      // Swapping models is expressed as removing every old item and inserting every new one; an
      // empty model yields a null change, which enqueueChanges skips.
      enqueueChanges(oldModel != null ? removeChange(0, oldModel.getSize() - 1) : null, model != null ? insertChange(0, model, 0, model.getSize() - 1) : null);
    }
  }

  public ListModel getListModel() {
    return sourceModel;
  }

  public void setFilter(ObjectPredicate filter) {
    if (!SystemUtils.areEqual(filter, this.filter)) {
      this.filter = filter;
      if (sourceModel != null) {
        // Changing the filter re-evaluates every source item by removing them all and inserting
        // them again under the new predicate.
        enqueueChanges(removeChange(0, sourceModel.getSize() - 1), insertChange(0, sourceModel, 0, sourceModel.getSize() - 1));
      }
    }
  }

  public ObjectPredicate getFilter() {
    return filter;
  }

  private boolean matchesFilter(Object o) {
    // True means the item is hidden; a null filter hides nothing.
    return filter != null && filter.test(o);
  }

  public int getSize() {
    return visibleItems.size();
  }

  public Object getElementAt(int index) {
    return visibleItems.get(index);
  }

  final class SourceListener implements ListDataListener {

    public void intervalAdded(ListDataEvent e) {
      int start = e.getIndex0();
      // Items are read from the source now, so the snapshot matches this event even if the change
      // is drained later.
      enqueueChanges(insertChange(start, sourceModel, start, e.getIndex1()), null);
    }

    public void contentsChanged(ListDataEvent e) {
      int start = e.getIndex0();
      int end = e.getIndex1();
      // A content change is applied as removal plus reinsertion so that changed items are filtered
      // again and may appear or disappear.
      enqueueChanges(removeChange(start, end), insertChange(start, sourceModel, start, end));
    }

    public void intervalRemoved(ListDataEvent e) {
      enqueueChanges(removeChange(e.getIndex0(), e.getIndex1()), null);
    }
  }

  /**
   * A removal covers the inclusive source range start..end; an insertion carries the items to
   * place at start, with hidden ones replaced by PLACEHOLDER, and leaves end at -1.
   */
  static final class Change {
    final boolean removal;
    final int start;
    final int end;
    final ArrayList items;

    Change(boolean removal, int start, int end, ArrayList items) {
      this.removal = removal;
      this.start = start;
      this.end = end;
      this.items = items;
    }
  }

  /**
   * start is the source index where the items go in the mapping, while from..to is the inclusive
   * range read from the model; an empty range returns null.
   */
  final Change insertChange(int start, ListModel model, int from, int to) {
    ArrayList items = collectItems(model, from, to);
    if (items != null) {
      return new Change(false, start, -1, items);
    }
    return null;
  }

  private ArrayList collectItems(ListModel model, int from, int to) {
    if (to >= from) {
      ArrayList items = new ArrayList(to - from + 1);
      for (int i = from; i <= to; i++) {
        Object element = model.getElementAt(i);
        if (matchesFilter(element)) {
          items.add(PLACEHOLDER);
        }
        else {
          items.add(element);
        }
      }
      return items;
    }
    return null;
  }

  final Change removeChange(int start, int end) {
    if (end >= start) {
      return new Change(true, start, end, null);
    }
    return null;
  }

  final void enqueueChanges(Change change1, Change change2) {
    // Checked before adding, since a nested call from a listener must not start a second drain
    // over the same queue.
    boolean queueWasEmpty = pendingChanges.isEmpty();
    if (change1 != null) {
      pendingChanges.add(change1);
    }
    if (change2 != null) {
      pendingChanges.add(change2);
    }
    if (queueWasEmpty) {
      drainChanges();
    }
  }

  private void drainChanges() {
    while (!pendingChanges.isEmpty()) {
      Change change = (Change)pendingChanges.get(0);
      if (change.removal) {
        int start = change.start;
        int end = change.end;
        // Both visible bounds are computed before the mapping changes. E.g. with mapping <0; -2;
        // -2; 1; 2>, removing source 1..3 gives visStart 1 and visEnd 2, so only visible item 1 is
        // removed.
        int visStart = visibleStart(start);
        int visEnd = visibleEnd(end);
        removeMapping(start, end);
        if (visEnd > visStart) {
          visibleItems.removeRange(visStart, visEnd);
          fireIntervalRemoved(visStart, visEnd - 1);
        }
      }
      else {
        int start = change.start;
        ArrayList items = change.items;
        insertMapping(start, items);
        // The visible items of one insertion come from consecutive source indices, so they form
        // one contiguous block in the visible list.
        ArrayList visible = stripPlaceholders(items);
        if (!visible.isEmpty()) {
          // Taken after insertMapping, so it reads the renumbered entry of the first inserted
          // item: its own visible index, or the count of visible items before it.
          int visStart = visibleStart(start);
          visibleItems.addAll(visStart, visible);
          fireIntervalAdded(visStart, visStart + visible.size() - 1);
        }
      }
      pendingChanges.remove(0);
    }
  }

  private void insertMapping(int start, ArrayList items) {
    int sizeIncrement = items.size();
    int requiredLength = sourceSize + sizeIncrement;
    // increase array size
    if (requiredLength > mapping.length) {
      int[] oldMapping = mapping;
      mapping = new int[Math.max(3 * requiredLength / 2, GROW_MIN_SIZE)];
      // The gap for the new entries is opened at start; overlapping copies within one array are
      // handled by System.arraycopy.
      System.arraycopy(oldMapping, 0, mapping, 0, start);
      System.arraycopy(oldMapping, start, mapping, start + sizeIncrement, sourceSize - start);
    }
    // reuse existing array
    else {
      System.arraycopy(mapping, start, mapping, start + sizeIncrement, sourceSize - start);
    }
    sourceSize += sizeIncrement;
    for (int i = 0; i < sizeIncrement; i++) {
      // Only the sign matters here, -1 for hidden and 0 for visible; renumberMapping then assigns
      // the real values.
      mapping[start + i] = items.get(i) == PLACEHOLDER ? -1 : 0;
    }
    renumberMapping();
  }

  private void removeMapping(int start, int end) {
    int decrement = end - start + 1;
    int newSourceSize = sourceSize - decrement;
    // Example: with a length of 100 and 5 items remaining, 5 < 10, so the array is reallocated at
    // max(7, 10) = 10 entries.
    if (newSourceSize < mapping.length / 10 && mapping.length > GROW_MIN_SIZE) {
      int[] oldMapping = mapping;
      mapping = new int[Math.max(newSourceSize * 3 / 2, SHRINK_MIN_SIZE)];
      System.arraycopy(oldMapping, 0, mapping, 0, start);
      System.arraycopy(oldMapping, end + 1, mapping, start, sourceSize - end - 1);
    }
    else {
      System.arraycopy(mapping, end + 1, mapping, start, sourceSize - end - 1);
    }
    sourceSize = newSourceSize;
    renumberMapping();
  }

  private void renumberMapping() {
    // Every entry is recomputed from its sign alone in one pass over sourceSize entries; entries
    // beyond sourceSize are never read.
    for (int i = 0, visCount = 0; i < sourceSize; i++) {
      if (mapping[i] >= 0) {
        mapping[i] = visCount++;
      }
      else {
        mapping[i] = -visCount - 1;
      }
    }
  }

  /**
   * Returns the visible index of a visible item, or for a hidden one the number of visible items
   * before it, which is where the next visible item starts; -2 gives 1.
   */
  private int visibleStart(int index) {
    int mappedIndex = mapping[index];
    if (mappedIndex >= 0) {
      return mappedIndex;
    }
    else {
      return -(mappedIndex + 1);
    }
  }

  /**
   * Returns an exclusive end: one past the visible index for a visible item, or the count of
   * visible items before a hidden one.
   */
  private int visibleEnd(int index) {
    int mappedIndex = mapping[index];
    if (mappedIndex >= 0) {
      return mappedIndex + 1;
    }
    else {
      return -(mappedIndex + 1);
    }
  }

  private ArrayList stripPlaceholders(ArrayList items) {
    // Returns the list itself when it holds no placeholder; otherwise a copy begins at the first
    // placeholder with the items before it, and later visible items are appended.
    ArrayList stripped = null;
    for (int i = 0, n = items.size(); i < n; i++) {
      Object item = items.get(i);
      if (item == PLACEHOLDER) {
        if (stripped == null) {
          stripped = new ArrayList(Math.max(i - 1, Math.min(n, GROW_MIN_SIZE)));
          for (int j = 0; j < i; j++) {
            stripped.add(items.get(j));
          }
        }
      }
      else if (stripped != null) {
        stripped.add(item);
      }
    }
    if (stripped != null) {
      return stripped;
    }
    return items;
  }

  /**
   * Widens the protected ArrayList.removeRange to public so the enclosing model can drop a whole
   * visible range in one call.
   */
  static final class VisibleItemList extends ArrayList {
    public void removeRange(int fromIndex, int toIndex) {
      super.removeRange(fromIndex, toIndex);
    }
  }
}
