/*
 * Mirrors a source ListModel but leaves out each item for which the filter returns true. Every
 * source change becomes a remove or insert Command in a FIFO queue. indexMap links each source
 * index to a position in filteredItems, so source ranges can be mapped to filtered ranges.
 * Commands that arrive while the queue is being processed, for example from listeners reacting to
 * fired events, are appended and run in order by the loop already running. Insert commands
 * snapshot the source items when they are created, so a queued command does not depend on the
 * source's later state.
 */
package com.dallator.util.swing;

import com.dallator.util.ObjectHandler;
import com.dallator.util.SystemToolkit;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list model that wraps another list model and that <em>filters</em> the
 * items in that other model. Items for which the filter handler returns true
 * are left out.
 */
public class FilteredListModel extends AbstractListModel {

    /**
     * Sentinel put into snapshots in place of excluded items; it is compared by identity, so no
     * source item can be taken for it.
     */
    private static final Object filteredMarker = new Object();
    /**
     * Smallest length ever allocated for indexMap.
     */
    private static final int minCapacity = 10;
    /**
     * indexMap shrinks once the size falls below a tenth of its length.
     */
    private static final int shrinkThreshold = 10;

    ListModel listModel;
    private ListModelListener sourceListener;
    private ObjectHandler filter;
    /**
     * The command currently being processed stays at the head until it finishes.
     */
    private final ArrayList pendingCommands = new ArrayList();
    /**
     * A non-negative entry is the item's filtered position, and a negative entry -(k+1) marks an
     * excluded item with k visible items before it. Example: source [a,b,c,d] with b excluded
     * gives [0,-2,1,2] and filtered items [a,c,d].
     */
    private int[] indexMap = new int[0];
    /**
     * Number of valid entries in indexMap; the array may be longer.
     */
    private int sourceSize;
    private final ArrayListExt filteredItems = new ArrayListExt();

    /**
     * Creates an empty FilteredListModel.
     */
    public FilteredListModel() {
    }

    public FilteredListModel(ListModel listModel) {
        setListModel(listModel);
    }

    public FilteredListModel(ObjectHandler filter) {
        setFilter(filter);
    }

    public FilteredListModel(ListModel listModel, ObjectHandler filter) {
        // The filter is set first so the snapshot taken by setListModel already applies it,
        // instead of being rebuilt a second time.
        setFilter(filter);
        setListModel(listModel);
    }

    /**
     * Switching models queues the removal of all old rows, using the old model's current size,
     * followed by an insert of a snapshot of the new model.
     */
    public void setListModel(ListModel newModel) {
        if (newModel != listModel) {
            ListModel oldModel = listModel;
            if (listModel != null)
                listModel.removeListDataListener(sourceListener);
            listModel = newModel;
            if (listModel != null) {
                if (sourceListener == null)
                    sourceListener = new ListModelListener();
                listModel.addListDataListener(sourceListener);
            } else
                sourceListener = null;
            // An empty model gives the range 0..-1, for which the create methods return null and
            // nothing is queued.
            enqueue(oldModel != null ? createRemoveCommand(0, oldModel.getSize() - 1) : null,
                    newModel != null ? createInsertCommand(0, newModel, 0, newModel.getSize() - 1) : null
            );
        }
    }

    public ListModel getListModel() {
        return listModel;
    }

    /**
     * A different filter re-checks every item, so listeners see a full removal followed by a
     * re-insertion.
     */
    public void setFilter(ObjectHandler filter) {
        if (!SystemToolkit.objectEquals(filter, this.filter)) {
            this.filter = filter;
            if (listModel != null)
                enqueue(createRemoveCommand(0, listModel.getSize() - 1), createInsertCommand(0, listModel, 0, listModel.getSize() - 1));
        }
    }

    public ObjectHandler getFilter() {
        return filter;
    }

    /**
     * True means the item is excluded; a null filter keeps every item.
     */
    private boolean accepts(Object o) {
        return (filter != null && filter.handleObject(o));
    }

    public int getSize() {
        return filteredItems.size();
    }

    public Object getElementAt(int index) {
        return filteredItems.get(index);
    }

    // Commands

    final Command createInsertCommand(int index, ListModel listModel, int srcIndex0, int srcIndex1) {
        // index is the source position where the items go; null is returned for an empty range.
        ArrayList filteredItems = collectFiltered(listModel, srcIndex0, srcIndex1);
        return (filteredItems != null ? new Command(false, index, -1, filteredItems) : null);
    }

    /**
     * Keeps one slot per source item, with excluded ones replaced by the marker, so insertIndexes
     * can record which positions are hidden.
     */
    private ArrayList collectFiltered(ListModel listModel, int srcIndex0, int srcIndex1) {
        if (srcIndex1 < srcIndex0)
            return null;
        ArrayList filteredItems = new ArrayList(srcIndex1 - srcIndex0 + 1);
        Object item;
        for (int i = srcIndex0; i <= srcIndex1; ++i) {
            item = listModel.getElementAt(i);
            filteredItems.add(accepts(item) ? filteredMarker : item);
        }
        return filteredItems;
    }

    /**
     * The range is inclusive; an end before the start gives null.
     */
    final Command createRemoveCommand(int srcIndex0, int srcIndex1) {
        return (srcIndex1 >= srcIndex0 ? new Command(true, srcIndex0, srcIndex1, null) : null);
    }

    /**
     * The remove is queued before the insert. Only a call that found the queue empty drains it, so
     * nested calls just append.
     */
    final void enqueue(Command remove, Command insert) {
        boolean wasEmpty = pendingCommands.isEmpty();
        if (remove != null)
            pendingCommands.add(remove);
        if (insert != null)
            pendingCommands.add(insert);
        if (wasEmpty)
            processPending();
    }

    private void processPending() {
        while (!pendingCommands.isEmpty()) {
            Command command = (Command) pendingCommands.get(0);
            if (command.remove) {
                int srcIndex0 = command.index;
                int srcIndex1 = command.end;
                // Both bounds are read before removeIndexes changes the map. Example: with map
                // [0,-2,1,2], removing source 1..2 gives 1 and 2, so filtered item c is removed
                // and the event covers 1..1.
                int filteredIndex0 = toFilteredIndex(srcIndex0);
                int filteredIndex1 = toFilteredEnd(srcIndex1);
                removeIndexes(srcIndex0, srcIndex1);
                // Equal bounds mean every removed item was excluded, so nothing changes and no
                // event is fired.
                if (filteredIndex1 > filteredIndex0) {
                    filteredItems.removeRange(filteredIndex0, filteredIndex1);
                    fireIntervalRemoved(filteredIndex0, filteredIndex1 - 1);
                }
            } else {
                int srcIndex0 = command.index;
                ArrayList filteredItems = command.items;
                // The map is updated first, so toFilteredIndex sees the new entry for the first
                // inserted item; if that item is excluded, its negative entry still gives the
                // right position.
                insertIndexes(srcIndex0, filteredItems);
                filteredItems = removeFilteredMarkers(filteredItems);
                if (!filteredItems.isEmpty()) {
                    int filteredIndex0 = toFilteredIndex(srcIndex0);
                    this.filteredItems.addAll(filteredIndex0, filteredItems);
                    fireIntervalAdded(filteredIndex0, filteredIndex0 + filteredItems.size() - 1);
                }
            }
            pendingCommands.remove(0);
        }
    }

    /**
     * Opens a gap of the snapshot's size at index, growing the array to 1.5 times the new size
     * when needed. Example: size 8, length 10, inserting 4 gives length 18. New entries are set to
     * 0 for visible items and -1 for hidden ones until renumberIndexes fixes them.
     */
    private void insertIndexes(int index, ArrayList filteredItems) {
        int size = filteredItems.size();
        int newSize = sourceSize + size;
        if (newSize > indexMap.length) {
            int[] newIndexMap = new int[Math.max(newSize * 3 / 2, minCapacity)];
            System.arraycopy(indexMap, 0, newIndexMap, 0, index);
            System.arraycopy(indexMap, index, newIndexMap, index + size, sourceSize - index);
            indexMap = newIndexMap;
        } else
            System.arraycopy(indexMap, index, indexMap, index + size, sourceSize - index);
        sourceSize += size;
        for (int i = 0; i < size; ++i)
            indexMap[index + i] = (filteredItems.get(i) == filteredMarker ? -1 : 0);
        renumberIndexes();
    }

    /**
     * Closes the gap left by the inclusive range. Example: length 100 and new size 9 shrink the
     * array to max(13, 10) = 13.
     */
    private void removeIndexes(int index, int end) {
        int newSize = sourceSize - (end - index + 1);
        if (newSize < indexMap.length / shrinkThreshold && indexMap.length > minCapacity) {
            int[] newIndexMap = new int[Math.max(newSize * 3 / 2, minCapacity)];
            System.arraycopy(indexMap, 0, newIndexMap, 0, index);
            System.arraycopy(indexMap, end + 1, newIndexMap, index, sourceSize - end - 1);
            indexMap = newIndexMap;
        } else
            System.arraycopy(indexMap, end + 1, indexMap, index, sourceSize - end - 1);
        sourceSize = newSize;
        renumberIndexes();
    }

    /**
     * Rebuilds every entry in one pass, so each change costs time proportional to the source size.
     */
    private void renumberIndexes() {
        int j = 0;
        for (int i = 0; i < sourceSize; ++i) {
            if (indexMap[i] >= 0)
                indexMap[i] = j++;
            else
                indexMap[i] = -j - 1;
        }
    }

    /**
     * Gives where the source item is, or where it would be if visible.
     */
    private int toFilteredIndex(int srcIndex) {
        int i = indexMap[srcIndex];
        return (i >= 0 ? i : -(i + 1));
    }

    /**
     * Gives an exclusive end: one past the item if it is visible, otherwise the position where it
     * would be.
     */
    private int toFilteredEnd(int srcIndex) {
        int i = indexMap[srcIndex];
        return (i >= 0 ? i + 1 : -(i + 1));
    }

    /**
     * Returns the same list when there is no marker; otherwise copying starts at the first marker
     * and later markers are skipped.
     */
    private ArrayList removeFilteredMarkers(ArrayList filteredItems) {
        ArrayList newFilteredItems = null;
        Object item;
        int size = filteredItems.size();
        for (int i = 0; i < size; ++i) {
            item = filteredItems.get(i);
            if (item == filteredMarker) {
                if (newFilteredItems == null) {
                    newFilteredItems = new ArrayList(Math.max(i - 1, Math.min(size, shrinkThreshold)));
                    for (int j = 0; j < i; ++j)
                        newFilteredItems.add(filteredItems.get(j));
                }
            } else if (newFilteredItems != null)
                newFilteredItems.add(item);
        }
        return (newFilteredItems != null ? newFilteredItems : filteredItems);
    }

    /**
     * Makes ArrayList's protected removeRange callable for the bulk removal above.
     */
    static final class ArrayListExt extends ArrayList {
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }

    final class ListModelListener implements ListDataListener {

        /**
         * Items are read from the source right away, while the event's indexes still match its
         * contents.
         */
        public void intervalAdded(ListDataEvent e) {
            int srcIndex0 = e.getIndex0();
            enqueue(createInsertCommand(srcIndex0, listModel, srcIndex0, e.getIndex1()), null);
        }

        public void contentsChanged(ListDataEvent e) {
            int srcIndex0 = e.getIndex0();
            int srcIndex1 = e.getIndex1();
            // Negative indexes carry no usable range, so the event is ignored.
            if (srcIndex0 < 0 || srcIndex1 < 0)
                return;
            // A change is handled as a removal plus a re-insertion, so the filter is applied
            // again, and listeners see those two events rather than a change event.
            enqueue(createRemoveCommand(srcIndex0, srcIndex1), createInsertCommand(srcIndex0, listModel, srcIndex0, srcIndex1));
        }

        public void intervalRemoved(ListDataEvent e) {
            enqueue(createRemoveCommand(e.getIndex0(), e.getIndex1()), null);
        }
    }

    /**
     * For a removal, index..end is an inclusive source range; for an insert, index is the source
     * position, items is the snapshot and end is -1.
     */
    static final class Command {

        final boolean remove;
        final int index;
        final int end;
        final ArrayList items;

        Command(boolean remove, int index, int end, ArrayList items) {
            this.remove = remove;
            this.index = index;
            this.end = end;
            this.items = items;
        }
    }
}
