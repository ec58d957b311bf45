/*
 * Presents a view of a source ListModel with some items hidden by an ObjectFilter: an item the
 * filter accepts is left out, and with no filter every item is shown. Changes from setListModel,
 * setFilter and the source listener become pending remove and insert changes, which are queued and
 * applied one at a time by processQueue. indexMap holds one entry per source item that gives its
 * position in filteredItems or, for a hidden item, where it would go. Each change updates this map
 * before the visible list is edited and the interval event is fired.
 */
package com.dallator.util.swing;

import com.dallator.util.GeneralUtils;
import com.dallator.util.ObjectFilter;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FilteredListModel
        extends AbstractListModel {
  /**
   * to mark entries in the index map as non-existent in the filtered list
   */
  private static final Object filteredMarker = new Object();

  /**
   * Smallest length indexMap gets whenever it is reallocated.
   */
  private static final int minCapacity = 10;

  /**
   * indexMap is shrunk only when the live count drops below one tenth of its length.
   */
  private static final int shrinkDivisor = 10;

  /**
   * The source list; SourceDataListener reads it to fetch inserted items.
   */
  ListModel sourceModel;

  private SourceDataListener sourceListener;

  private ObjectFilter filter;

  /**
   * Changes not yet applied. The change being applied stays at the head until it is done, so
   * nested enqueue calls find the queue non-empty and only append.
   */
  private final ArrayList pendingChanges = new ArrayList();

  /**
   * Entry i belongs to source item i. A value n >= 0 means the item is shown at position n. A
   * value -k-1 means the item is hidden and k visible items come before it. Only the first
   * sourceCount entries are valid.
   */
  private int[] indexMap = new int[0];

  /**
   * Number of valid indexMap entries, which is the source size as seen through the changes applied
   * so far.
   */
  private int sourceCount;

  /**
   * The visible items in source order; getSize and getElementAt read it directly.
   */
  private final RemovableRangeList filteredItems = new RemovableRangeList();

  public FilteredListModel() {
    super();
  }

  public FilteredListModel(final ListModel sourceModel) {
    super();
    this.setListModel(sourceModel);
  }

  public FilteredListModel(final ObjectFilter filter) {
    super();
    this.setFilter(filter);
  }

  public FilteredListModel(final ListModel sourceModel,
                           final ObjectFilter filter) {
    super();
    // The filter is set first, so the initial insert of the source items already applies it.
    this.setFilter(filter);
    this.setListModel(sourceModel);
  }

  public void setListModel(final ListModel sourceModel) {
    if (sourceModel != this.sourceModel) {
      final ListModel oldModel = this.sourceModel;
      // unregister from old list model
      if (this.sourceModel != null) {
        this.sourceModel.removeListDataListener(sourceListener);
      }
      // The enqueue below first removes the whole old source range and then inserts the whole new
      // one. An empty model on either side yields a null change, which enqueue skips.
      this.sourceModel = sourceModel;
      // register to new list model
      if (this.sourceModel != null) {
        // One listener instance is reused across source models.
        if (sourceListener == null) {
          sourceListener = new SourceDataListener();
        }
        this.sourceModel.addListDataListener(sourceListener);
      }
      else {
        sourceListener = null;
      }
      // signal model changes
      enqueue(
              (oldModel != null)
              ? createRemoveChange(0, oldModel.getSize() - 1)
              : null,
              sourceModel != null
              ? createInsertChange(0, sourceModel, 0, sourceModel
                      .getSize() - 1)
              : null);
    }
  }

  public ListModel getListModel() {
    return sourceModel;
  }

  public void setFilter(final ObjectFilter filter) {
    if (!GeneralUtils.isEqual(filter, this.filter)) {
      this.filter = filter;
      // rebuild from scratch
      if (sourceModel != null) {
        // With no source model, the new filter only takes effect once a model is set.
        enqueue(createRemoveChange(0, sourceModel.getSize() - 1),
                createInsertChange(0, sourceModel, 0, sourceModel
                        .getSize() - 1));
      }
    }
  }

  public ObjectFilter getFilter() {
    return filter;
  }

  private boolean accepts(final Object object) {
    // A null filter accepts nothing, so nothing is hidden.
    return filter != null && filter.accept(object);
  }

  public int getSize() {
    return filteredItems.size();
  }

  public Object getElementAt(final int index) {
    return filteredItems.get(index);
  }

  /**
   * Creates a pending change to insert the given range of items in
   * <code>model</code>, starting at source index <code>start</code>.
   */
  final PendingChange createInsertChange(final int start,
                                         final ListModel model, final int first, final int last) {
    // start is the source index where the items go; first and last select them from model, both
    // inclusive. A reversed range gives null, which means no change.
    final ArrayList items = buildMappedItems(model, first, last);
    if (items != null) {
      return new PendingChange(false, start, -1, items);
    }
    else {
      return null;
    }
  }

  private ArrayList buildMappedItems(final ListModel model,
                                     final int start, final int end) {
    if (end >= start) {
      final ArrayList items = new ArrayList(end - start + 1);
      for (int i = start; i <= end; i++) {
        final Object obj = model.getElementAt(i);
        // Accepted items are replaced by the marker and will be hidden; all others are kept as
        // themselves.
        if (accepts(obj)) {
          items.add(filteredMarker);
        }
        else {
          items.add(obj);
        }
      }
      return items;
    }
    else {
      return null;
    }
  }

  /**
   * Creates a pending change to remove the items in the source range from
   * <code>start</code> to <code>end</code>.
   */
  final PendingChange createRemoveChange(final int start, final int end) {
    if (end >= start) {
      // end is inclusive here. Insertions use end -1 and carry items instead.
      return new PendingChange(true, start, end, null);
    }
    else {
      return null;
    }
  }

  final void enqueue(final PendingChange change1,
                     final PendingChange change2) {
    // This is checked before anything is added. Only a call that finds the queue empty processes
    // it; a call made from a listener during processing only appends its changes.
    final boolean processTrigger = pendingChanges.isEmpty();
    // only the outermost call processes the queue
    if (change1 != null) {
      pendingChanges.add(change1);
    }
    if (change2 != null) {
      pendingChanges.add(change2);
    }
    if (processTrigger) {
      processQueue();
    }
  }

  private void processQueue() {
    // handled in a loop so that changes queued while processing are
    // applied in order
    PendingChange change;
    while (!pendingChanges.isEmpty()) {
      change = (PendingChange) pendingChanges.get(0);
      if (change.isRemoval) {
        final int start = change.start;
        final int end = change.end;
        // The mapped bounds are read before removeIndexes rewrites the map. Example: source
        // [a,b,c,d] with b hidden gives indexMap [0,-2,1,2]; removing source 1..2 gives mstart 1
        // and mend 2, so only c, at position 1, is removed.
        final int mstart = mappedStart(start);
        final int mend = mappedEnd(end);
        removeIndexes(start, end);
        // anything to remove?
        if (mend > mstart) {
          filteredItems.removeRange(mstart, mend);
          // mend is exclusive, while the event takes an inclusive last index.
          fireIntervalRemoved(mstart, mend - 1);
        }
      }
      else {
        final int start = change.start;
        final ArrayList items = change.items;
        // The map is updated first, so mappedStart on the new map gives the position of the first
        // inserted item, or the insertion point if that item is hidden.
        insertIndexes(start, items);
        final ArrayList insItems = stripMarkers(items);
        // anything to insert?
        if (!insItems.isEmpty()) {
          final int mstart = mappedStart(start);
          filteredItems.addAll(mstart, insItems);
          fireIntervalAdded(mstart, mstart + insItems.size() - 1);
        }
      }
      // The change is removed only after it is fully applied and its event has fired.
      pendingChanges.remove(0);
    }
  }

  private void insertIndexes(final int pos, final ArrayList items) {
    final int insCount = items.size();
    final int newCount = sourceCount + insCount;
    if (newCount > indexMap.length) {
      // The array grows to 1.5 times the new count, at least minCapacity: 8 entries plus 4
      // inserted with length 10 gives a new array of 18. Entries before pos keep their place and
      // the rest move up by insCount.
      final int[] newMap = new int[Math.max(newCount * 3 / 2, minCapacity)];
      System.arraycopy(indexMap, 0, newMap, 0, pos);
      System.arraycopy(indexMap, pos, newMap, pos + insCount, sourceCount
              - pos);
      indexMap = newMap;
    }
    else {
      System.arraycopy(indexMap, pos, indexMap, pos + insCount, sourceCount
              - pos);
    }
    sourceCount += insCount;
    for (int i = 0; i < insCount; i++) {
      // The values -1 and 0 only flag hidden and visible; renumberIndexes turns them into real
      // positions.
      indexMap[pos + i] = (items.get(i) == filteredMarker) ? -1 : 0;
    }
    renumberIndexes();
  }

  private void removeIndexes(final int start, final int end) {
    final int delCount = end - start + 1;
    final int newCount = sourceCount - delCount;
    // Example: with length 200 and 15 entries left, 15 < 20, so the array is cut to max(22, 10) =
    // 22.
    if (newCount < indexMap.length / shrinkDivisor
            && indexMap.length > minCapacity) {
      final int[] newMap = new int[Math.max(newCount * 3 / 2, minCapacity)];
      System.arraycopy(indexMap, 0, newMap, 0, start);
      System.arraycopy(indexMap, end + 1, newMap, start, sourceCount
              - end - 1);
      indexMap = newMap;
    }
    else {
      // Otherwise the tail after end is shifted down over the removed entries in place.
      System.arraycopy(indexMap, end + 1, indexMap, start, sourceCount
              - end - 1);
    }
    sourceCount = newCount;
    renumberIndexes();
  }

  /**
   * Rewrites every valid entry in one pass while counting visible items: a visible item gets the
   * count so far and the count grows, and a hidden one gets -count-1. Each insert or removal
   * therefore costs time proportional to sourceCount.
   */
  private void renumberIndexes() {
    int count = 0;
    for (int i = 0; i < sourceCount; i++) {
      if (indexMap[i] >= 0) {
        indexMap[i] = count++;
      }
      else {
        indexMap[i] = -count - 1;
      }
    }
  }

  /**
   * Returns the start position (inclusive) of the sequence of filtered
   * indexes starting at <code>index</code>.
   */
  private int mappedStart(final int index) {
    final int mpos = indexMap[index];
    if (mpos >= 0) {
      return mpos;
    }
    else {
      // For a hidden item this is the number of visible items before it, which is where its place
      // in the filtered list starts.
      return -(mpos + 1);
    }
  }

  /**
   * Returns the end position (exclusive) of the sequence of filtered
   * indexes starting at <code>index</code>.
   */
  private int mappedEnd(final int index) {
    final int mpos = indexMap[index];
    if (mpos >= 0) {
      return mpos + 1;
    }
    else {
      // A hidden item adds no element, so for it the end equals the start.
      return -(mpos + 1);
    }
  }

  /**
   * Returns items itself when it holds no marker; otherwise returns a new list holding only the
   * non-marker items, in order.
   */
  private ArrayList stripMarkers(final ArrayList items) {
    ArrayList stripped = null;
    final int size = items.size();
    for (int i = 0; i < size; i++) {
      final Object item = items.get(i);
      if (item == filteredMarker) {
        if (stripped == null) {
          stripped = new ArrayList(Math.max(i - 1, Math.min(size,
                  minCapacity)));
          // add all previous non-filtered items
          for (int j = 0; j < i; j++) {
            // Items before the first marker were passed over while no copy existed, so they are
            // copied now.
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
    else {
      return items;
    }
  }

  /**
   * A queued change. For a removal, start and end form an inclusive source range. For an
   * insertion, start is the source index and items holds the mapped items.
   */
  static final class PendingChange {
    final boolean isRemoval;

    final int start;

    final int end;

    final ArrayList items;

    PendingChange(final boolean isRemoval, final int start,
                  final int end, final ArrayList items) {
      this.isRemoval = isRemoval;
      this.start = start;
      this.end = end;
      this.items = items;
    }
  }

  /**
   * Makes ArrayList's protected removeRange callable; its end is exclusive.
   */
  static final class RemovableRangeList
          extends ArrayList {
    public void removeRange(final int start, final int end) {
      super.removeRange(start, end);
    }
  }

  final class SourceDataListener
          implements ListDataListener {
    public void intervalAdded(final ListDataEvent event) {
      // index0 serves both as the insert position and as the first source index to fetch.
      final int index0 = event.getIndex0();
      final PendingChange change =
              createInsertChange(index0, sourceModel,
                      index0, event.getIndex1());
      enqueue(change, null);
    }

    public void contentsChanged(final ListDataEvent event) {
      // A changed range is removed and reinserted, so the filter is applied again to the new
      // values.
      final int start = event.getIndex0();
      final int end = event.getIndex1();
      // updates are accomplished by removal plus insertion
      enqueue(createRemoveChange(start, end),
              createInsertChange(start, sourceModel, start, end));
    }

    public void intervalRemoved(final ListDataEvent event) {
      enqueue(createRemoveChange(event.getIndex0(), event.getIndex1()),
              null);
    }
  }
}
