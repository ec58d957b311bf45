/*
 * Assigns grid lines to each item of a grid container and returns a GridArea that gives the
 * resulting extent and marks which lines hold no item. layout runs fixed phases in order: it sets
 * up the explicit grid, places items that are non-auto on both axes, then items non-auto on the
 * main axis, grows the tracks, and places the rest with a moving cursor. Items a phase cannot
 * place pass to the next phase through the pendingItems and unplacedItems lists. Each placement
 * goes through applyPlacement, which grows rowTracks, stores the lines on the item and marks its
 * cells in four quadrant matrices that the slot searches read. All working state lives in fields
 * cleared around each call, so one instance cannot run two layouts at once.
 */
package com.dallator.xml.core.view.css.grid;

import com.dallator.xml.core.view.css.BlockBox;

import java.util.ArrayList;

final class GridLayout2 {
    /**
     * Says where a half-open range [start, end) lies relative to zero; BOTH means the range
     * crosses zero, and recordOccupancy splits it at 0.
     */
    enum Sign {
        POSITIVE,
        NEGATIVE,
        BOTH,
    }

    /**
     * Sentinel the slot searches return when they find no free position; callers then fall back to
     * a default start.
     */
    private static final int NO_VALUE = Integer.MIN_VALUE;

    private static final int[] EMPTY = { };

    /**
     * Grid style of the container being laid out; it is set at the start of layout and every phase
     * reads it through resolveSpan.
     */
    private GridStyle gridData;

    /**
     * Auto-flow settings; columnsFirst and rowsFirst are the boolean axis selectors passed to
     * getAxis, resolveSpan and the GridExtent edge methods throughout.
     */
    private GridAutoFlow axis;
    private boolean columnsFirst;
    private boolean rowsFirst;

    /**
     * Holds the explicit grid only; its width and height become the explicit size in the GridArea,
     * and it is not changed after placeFixedTracks.
     */
    private final GridExtent columnTracks = new GridExtent();
    /**
     * Working extent that starts as the explicit grid and is grown by every placement; its bounds
     * clamp item spans and define the final GridArea range.
     */
    private final GridExtent rowTracks = new GridExtent();
    /**
     * Temporary copy of rowTracks used as the search bounds while auto-placing; placements grow
     * rowTracks, not this copy.
     */
    private final GridExtent scratchTracks = new GridExtent();

    /**
     * Items still to place in the current phase, and the leftovers collected for the next phase;
     * swapPending exchanges the two lists between phases.
     */
    private ArrayList<GridItemBox> pendingItems = new ArrayList<>();
    private ArrayList<GridItemBox> unplacedItems = new ArrayList<>();

    /**
     * Reusable Span buffers that resolveSpan fills and applyPlacement clamps; their values are
     * overwritten for each item.
     */
    private final Span rowSpan = new Span();
    private final Span columnSpan = new Span();

    /**
     * Used in sparse mode only: for each track start, the end line of the last item placeAutoRow
     * placed in that track, so the next item there searches from that point. Negative track
     * indexes are stored in negativeSizes at their complement.
     */
    private int[] positiveSizes = EMPTY;
    private int[] negativeSizes = EMPTY;

    /**
     * Auto-placement cursor; it persists across items within placeAutoColumns, so sparse placement
     * continues from the previous item.
     */
    private int cursorRow;
    private int cursorColumn;

    /**
     * Cell occupancy split by quadrant: positiveCells when x and y are both non-negative,
     * negativeCells when both are negative, mixedCellsA when x is non-negative and y negative, and
     * mixedCellsB when x is negative and y non-negative.
     */
    private final OccupancyMatrix positiveCells = new OccupancyMatrix();
    private final OccupancyMatrix negativeCells = new OccupancyMatrix();
    private final OccupancyMatrix mixedCellsA = new OccupancyMatrix();
    private final OccupancyMatrix mixedCellsB = new OccupancyMatrix();

    public GridArea layout(final BlockBox container, final ArrayList<GridItemBox> items) {
        if ((container == null) || !container.isGridContainer()) {
            return null;
        }

        final GridStyle data = container.getGridData();
        if (data == null) {
            return null;
        }
        // Resetting here and again in finally keeps one call's items and tracks from reaching the
        // next call, even when a phase throws.
        reset();
        try {
            this.gridData = data;
            this.axis = data.getAutoFlow();
            this.columnsFirst = axis.isColumn();
            this.rowsFirst = axis.isRow();

            // The order is required: each phase works on the pendingItems left by the one before,
            // and later searches see the cells marked by earlier placements.
            placeFixedTracks();
            placeDefinite(items);
            placeAutoRows();

            // Runs before placeAutoColumns, which copies the grown rowTracks into scratchTracks as
            // its search bounds.
            growImplicitTracks();
            placeAutoColumns();

            // Entry i is true when line start+i of the final extent has no occupied cell.
            final boolean[] collapsedRows = collapsedRows(items);
            final boolean[] collapsedColumns = collapsedColumns(items);
            // rowStart is the first non-collapsed index and rowEnd the last, both -1 when every
            // entry is collapsed; e.g. [true, false, false, true] gives 1 and 2.
            final int rowStart = firstFreeIndex(collapsedRows, true);
            final int rowEnd = (rowStart != -1 ? firstFreeIndex(collapsedRows, false) : -1);
            final int columnStart = firstFreeIndex(collapsedColumns, true);
            final int columnEnd = (columnStart != -1 ? firstFreeIndex(collapsedColumns, false) : -1);

            // The bounds come from rowTracks, the extent after all placements, while the sizes
            // come from columnTracks, the explicit grid.
            final GridArea layout = new GridArea(
                    rowTracks.getMinColumn(), rowTracks.getMaxColumn(),
                    rowTracks.getMinRow(), rowTracks.getMaxRow(),
                    columnTracks.getWidth(), columnTracks.getHeight(),
                    collapsedRows, collapsedColumns,
                    rowStart, rowEnd, columnStart, columnEnd);
            // Offsets are applied only after the GridArea exists, since each item's data is given
            // the finished layout.
            assignLayout(layout, items);
            return layout;
        }
        finally {
            reset();
        }
    }

    private void reset() {
        gridData = null;
        axis = null;
        columnsFirst = false;
        rowsFirst = false;

        columnTracks.reset(0);
        rowTracks.reset(0);
        scratchTracks.reset(0);

        pendingItems.clear();
        unplacedItems.clear();

        rowSpan.reset();
        columnSpan.reset();

        positiveSizes = EMPTY;
        negativeSizes = EMPTY;

        cursorRow = 0;
        cursorColumn = 0;

        positiveCells.clear();
        negativeCells.clear();
        mixedCellsA.clear();
        mixedCellsB.clear();
    }

    // Sets up the tracks of the explicit grid
    private void placeFixedTracks() {
        columnTracks.reset(gridData.getMaxTracks());
        columnTracks.extend(0, 0, gridData.getColumnCount(), gridData.getRowCount());
        // rowTracks starts as the explicit grid and only grows from here.
        rowTracks.copyFrom(columnTracks);
    }

    /**
     * Reads the caller's list directly; the leftovers become pendingItems through swapPending,
     * which relies on pendingItems being empty after reset.
     */
    private void placeDefinite(final ArrayList<GridItemBox> items) {
        final int count = items.size();

        // Items with a definite position on both axes are placed first
        unplacedItems.clear();
        for (int i = 0; i < count; i++) {
            final GridItemBox item = items.get(i);
            // Both checks are true when the item's placement on that axis is not auto; an item
            // with either span unresolved is deferred.
            if (isUnplacedInRows(item) && isUnplacedInColumns(item)) {
                if (placeRowItem(item)) {
                    continue;
                }
            }

            unplacedItems.add(item);
        }
        swapPending();
    }

    /**
     * Returns false when either axis fails to resolve, which leaves the item for later phases; the
     * results land in the rowSpan and columnSpan buffers.
     */
    private boolean placeRowItem(final GridItemBox item) {
        final Span rows = gridData.resolveSpan(item.getGridItemData().getFirstAxis(), true, null, rowSpan);
        if (rows == null) {
            return false;
        }
        final Span columns = gridData.resolveSpan(item.getGridItemData().getSecondAxis(), false, null, columnSpan);
        if (columns == null) {
            return false;
        }

        // With update set to false, applyPlacement grows rowTracks to cover the whole rectangle.
        applyPlacement(item, rows, columns, true, false);
        return true;
    }

    /**
     * Handles the items that are non-auto on the columnsFirst axis; all other items, and those
     * whose span fails to resolve, go on to the next phase.
     */
    private void placeAutoRows() {
        final int count = pendingItems.size();

        // Items with a definite position on the main axis only
        unplacedItems.clear();
        for (int i = 0; i < count; i++) {
            final GridItemBox item = pendingItems.get(i);
            if (isUnplacedInRows(item)) {
                if (placeAutoRow(item)) {
                    continue;
                }
            }

            unplacedItems.add(item);
        }
        // The processed list is cleared before the swap so it becomes the empty unplacedItems for
        // the next phase.
        pendingItems.clear();
        swapPending();
    }

    /**
     * Fixes the item on the columnsFirst axis, then searches along the other axis for the first
     * free slot within the fixed track range. Returns false only when the fixed span does not
     * resolve.
     */
    private boolean placeAutoRow(final GridItemBox item) {
        final Span rows = gridData.resolveSpan(item.getGridItemData().getAxis(columnsFirst), columnsFirst, null, rowSpan);
        if (rows == null) {
            return false;
        }

        // The search bounds are rowTracks grown to include the fixed range; they are kept in
        // scratchTracks so that only applyPlacement changes rowTracks itself.
        scratchTracks.copyFrom(rowTracks);
        scratchTracks.extendAlong(rows.getStart(), rows.getEnd(), columnsFirst);
        scratchTracks.expandToFit(rowsFirst);
        fillRange(rows, scratchTracks, columnsFirst);

        final int trackStart = rows.getStart();
        final int trackCount = rows.getEnd() - trackStart;
        final int trackSize = (axis.isSparse() ? getSpanSize(trackStart) : 0);
        final int maxCount = scratchTracks.getMaxEdge(rowsFirst);
        final int rowCount = item.getGridItemData().getAxis(rowsFirst).getSpan();
        // This is a dense search: an item may also be placed where it runs past maxCount, as long
        // as the part inside is free.
        int columnStart = findSlot(trackStart, trackSize, trackCount, rowCount, maxCount, columnsFirst, true);
        // With no free slot, the item is placed at the search start and overlaps whatever is
        // there.
        if (columnStart == NO_VALUE) {
            columnStart = trackSize;
        }
        final int columnEnd = columnStart + rowCount;
        // Records the new end; e.g. a start of 3 with a span of 2 stores 5 for track 2, so the
        // next sparse item in that track starts after it.
        if (axis.isSparse()) {
            setSpanSize(trackStart, columnEnd);
        }

        columnSpan.set(columnStart, columnEnd);
        applyPlacement(item, rows, columnSpan, columnsFirst, false);
        return true;
    }

    // Grows the tracks so that the remaining items fit along the cross axis
    private void growImplicitTracks() {
        final int count = pendingItems.size();

        int maxCount = 0;
        for (int i = 0; i < count; i++) {
            final GridItemBox item = pendingItems.get(i);

            boolean resolved = false;
            // Items that are non-auto on the rowsFirst axis grow rowTracks to cover their resolved
            // range; columnSpan serves only as a scratch buffer here.
            if (isUnplacedInColumns(item)) {
                final Span rows = gridData.resolveSpan(item.getGridItemData().getAxis(rowsFirst), rowsFirst, null, columnSpan);
                if (rows != null) {
                    rowTracks.extendAlong(rows.getStart(), rows.getEnd(), rowsFirst);
                    resolved = true;
                }
            }

            // Auto items, and items that fail to resolve, contribute only their span length.
            if (!resolved) {
                final int size = item.getGridItemData().getAxis(rowsFirst).getSpan();
                if (size > maxCount) {
                    maxCount = size;
                }
            }
        }

        // Grows from the minimum edge so the widest auto item fits; e.g. with a size of 3 and an
        // item spanning 5, the range runs from the minimum edge to that edge plus 5.
        if (maxCount > rowTracks.getSize(rowsFirst)) {
            final int impliedStart = rowTracks.getMinEdge(rowsFirst);
            final int impliedEnd = impliedStart + maxCount;
            rowTracks.extendAlong(impliedStart, impliedEnd, rowsFirst);
        }
    }

    /**
     * Places every remaining item: items non-auto on the rowsFirst axis keep that range and search
     * for a line on the other axis, and the rest search both axes from the cursor.
     */
    private void placeAutoColumns() {
        final int count = pendingItems.size();

        // Remaining items are placed by moving a cursor through the grid
        scratchTracks.copyFrom(rowTracks);
        // These bounds stay fixed for the whole loop, and the cursor starts at their minimum
        // corner.
        scratchTracks.expandToFit(columnsFirst);
        cursorRow = scratchTracks.getMinEdge(columnsFirst);
        cursorColumn = scratchTracks.getMinEdge(rowsFirst);

        for (int i = 0; i < count; i++) {
            final GridItemBox item = pendingItems.get(i);

            boolean resolved = false;
            if (isUnplacedInColumns(item)) {
                final Span columns = gridData.resolveSpan(item.getGridItemData().getAxis(rowsFirst), rowsFirst, null, columnSpan);
                if (columns != null) {
                    placeInColumn(item, columns);
                    resolved = true;
                }
            }

            if (!resolved) {
                placeAutoItem(item);
            }
        }
    }

    /**
     * Clamps the fixed range to the search bounds, moves the cursor, then finds the first free
     * position on the columnsFirst axis at or after the cursor.
     */
    private void placeInColumn(final GridItemBox item, final Span columns) {
        fillRange(columns, scratchTracks, rowsFirst);

        final int rowStart = columns.getStart();
        final int rowCount = columns.getLength();

        // Sparse mode never moves backward: if the fixed start lies before the cursor, the search
        // moves on one line; e.g. a cursor at 4 and a fixed start of 1 advance cursorRow by one
        // and set cursorColumn to 1.
        if (axis.isSparse()) {
            if (rowStart < cursorColumn) {
                if (cursorRow < scratchTracks.getMaxEdge(columnsFirst)) {
                    cursorRow++;
                }
            }
            cursorColumn = rowStart;
        }
        else {
            // Dense mode restarts the search from the minimum edge for every item.
            cursorRow = scratchTracks.getMinEdge(columnsFirst);
            cursorColumn = rowStart;
        }

        final int columnCount = item.getGridItemData().getAxis(columnsFirst).getSpan();
        final int rowAt = findSlotReversed(cursorRow, cursorColumn, columnCount, rowCount, scratchTracks.getMaxEdge(columnsFirst), columnsFirst, true);
        // When no slot is found, the item stays at cursorRow and may overlap other items.
        if (rowAt != NO_VALUE) {
            cursorRow = rowAt;
        }

        rowSpan.set(cursorRow, cursorRow + columnCount);
        applyPlacement(item, rowSpan, columns, columnsFirst, true);
    }

    /**
     * Searches line by line from the cursor for a free area of the item's size, without the
     * partial fit at the far edge that the other searches allow.
     */
    private void placeAutoItem(final GridItemBox item) {
        int rowLength = item.getGridItemData().getAxis(columnsFirst).getSpan();
        int columnLength = item.getGridItemData().getAxis(rowsFirst).getSpan();

        // Dense mode rescans from the origin for each item so holes left earlier can be filled;
        // sparse mode continues from the last placement.
        if (axis.isDense()) {
            cursorRow = scratchTracks.getMinEdge(columnsFirst);
            cursorColumn = scratchTracks.getMinEdge(rowsFirst);
        }
        // cursorColumn is left at the previous item's start; that item's marked cells make the
        // search step past it.
        while (cursorRow < scratchTracks.getMaxEdge(columnsFirst)) {
            final int columnAt = findSlot(cursorRow, cursorColumn, rowLength, columnLength, scratchTracks.getMaxEdge(rowsFirst), columnsFirst, false);
            if (columnAt != NO_VALUE) {
                cursorColumn = columnAt;
                break;
            }

            cursorRow++;
            cursorColumn = scratchTracks.getMinEdge(rowsFirst);
        }
        // When the bounds are exhausted, the item goes to the far corner as a 1 by 1 area.
        if (cursorRow >= scratchTracks.getMaxEdge(columnsFirst)) {
            cursorRow = scratchTracks.getMaxEdge(columnsFirst);
            cursorColumn = scratchTracks.getMaxEdge(rowsFirst);
            rowLength = 1;
            columnLength = 1;
        }

        rowSpan.set(cursorRow, cursorRow + rowLength);
        columnSpan.set(cursorColumn, cursorColumn + columnLength);
        // Both spans are clamped to the search bounds before placement.
        fillRange(rowSpan, scratchTracks, columnsFirst);
        fillRange(columnSpan, scratchTracks, rowsFirst);

        applyPlacement(item, rowSpan, columnSpan, columnsFirst, true);
    }

    /**
     * Checks each line in the column range of rowTracks; collapsedColumns does the same over the
     * row range.
     */
    private boolean[] collapsedRows(final ArrayList<GridItemBox> items) {
        final int start = rowTracks.getMinColumn();
        final int count = rowTracks.getWidth();
        final boolean[] collapsedRows = new boolean[count];
        for (int i = 0; i < count; i++) {
            collapsedRows[i] = !isRowOccupied(start + i);
        }
        return collapsedRows;
    }

    private boolean[] collapsedColumns(final ArrayList<GridItemBox> items) {
        final int start = rowTracks.getMinRow();
        final int count = rowTracks.getHeight();
        final boolean[] collapsedColumns = new boolean[count];
        for (int i = 0; i < count; i++) {
            collapsedColumns[i] = !isColumnOccupied(start + i);
        }
        return collapsedColumns;
    }

    /**
     * Forward returns the first false index and backward the last one; the result is -1 when all
     * entries are true or the array is empty.
     */
    private int firstFreeIndex(final boolean[] collapsed, final boolean forward) {
        if (forward) {
            for (int i = 0; i < collapsed.length; i++) {
                if (!collapsed[i]) {
                    return i;
                }
            }
        }
        else {
            for (int i = collapsed.length -1; i >= 0; i--) {
                if (!collapsed[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void assignLayout(final GridArea layout, final ArrayList<GridItemBox> items) {
        for (int i = 0; i < items.size(); i++) {
            final GridItemBox item = items.get(i);
            item.getGridItemData().applyOffsets(layout);
        }
    }

    /**
     * axis chooses which argument is span, checked against the GridExtent column bounds, and which
     * is track, checked against the row bounds.
     */
    private void applyPlacement(final GridItemBox item, final Span span1, final Span span2, final boolean axis, final boolean update) {
        final Span span;
        final Span track;
        if (axis) {
            span = span1;
            track = span2;
        }
        else {
            span = span2;
            track = span1;
        }

        // Cursor placements grow only the span or the track dimension, from its current minimum to
        // at least the item's end; definite placements grow both dimensions to the full rectangle.
        if (update) {
            if (axis) {
                final int minTrack = rowTracks.getMinColumn();
                final int maxTrack = Math.max(minTrack, span.getEnd());
                rowTracks.extendRows(minTrack, maxTrack);
            }
            else {
                final int minTrack = rowTracks.getMinRow();
                final int maxTrack = Math.max(minTrack, track.getEnd());
                rowTracks.extendColumns(minTrack, maxTrack);
            }
        }
        else {
            rowTracks.extend(span.getStart(), track.getStart(), span.getEnd(), track.getEnd());
        }

        // Growing before clamping keeps the clamp from cutting off the area just added.
        span.clampTo(rowTracks.getMinColumn(), rowTracks.getMaxColumn());
        track.clampTo(rowTracks.getMinRow(), rowTracks.getMaxRow());

        item.getGridItemData().setLines(span, track);

        // Occupancy is marked with the same clamped lines given to the item, so later searches see
        // its final position.
        recordOccupancy(item, span, track);
    }

    private void recordOccupancy(final GridItemBox item, final Span span1, final Span span2) {
        final int column1 = span1.getStart();
        final int column2 = span1.getEnd();
        final int row1 = span2.getStart();
        final int row2 = span2.getEnd();

        // An area crossing zero is split at 0 into per-quadrant pieces. Negative bounds are stored
        // complemented; a negative range [a, b) maps to the slot range [-b, -a).
        final Sign signX = signOf(column1, column2);
        final Sign signY = signOf(row1, row2);
        // E.g. for columns [-2, 3) and rows [1, 2), signX is BOTH and signY POSITIVE, so
        // mixedCellsB gets slots [0, 2) for columns -1 and -2, and positiveCells gets columns [0,
        // 3).
        if (signX == Sign.POSITIVE) {
            if (signY == Sign.POSITIVE) {
                positiveCells.markRegion(column1, row1, column2, row2, item);
            }
            else if (signY == Sign.NEGATIVE) {
                mixedCellsA.markRegion(column1, -row2, column2, -row1, item);
            }
            else {
                mixedCellsA.markRegion(column1, 0, column2, -row1, item);
                positiveCells.markRegion(column1, 0, column2, row2, item);
            }
        }
        else if (signX == Sign.NEGATIVE) {
            if (signY == Sign.POSITIVE) {
                mixedCellsB.markRegion(-column2, row1, -column1, row2, item);
            }
            else if (signY == Sign.NEGATIVE) {
                negativeCells.markRegion(-column2, -row2, -column1, -row1, item);
            }
            else {
                negativeCells.markRegion(-column2, 0, -column1, -row1, item);
                mixedCellsB.markRegion(-column2, 0, -column1, row2, item);
            }
        }
        else {
            if (signY == Sign.POSITIVE) {
                mixedCellsB.markRegion(0, row1, -column1, row2, item);
                positiveCells.markRegion(0, row1, column2, row2, item);
            }
            else if (signY == Sign.NEGATIVE) {
                negativeCells.markRegion(0, -row2, -column1, -row1, item);
                mixedCellsA.markRegion(0, -row2, column2, -row1, item);
            }
            else {
                negativeCells.markRegion(0, 0, -column1, -row1, item);
                mixedCellsA.markRegion(0, 0, column2, -row1, item);
                mixedCellsB.markRegion(0, 0, -column1, row2, item);
                positiveCells.markRegion(0, 0, column2, row2, item);
            }
        }
    }

    /**
     * Decides from the start first: a range starting at 0 or above is POSITIVE, one ending at or
     * below 0 is NEGATIVE, and any other range crosses zero; e.g. (-2, 0) is NEGATIVE and (-2, 1)
     * is BOTH.
     */
    private Sign signOf(final int key1, final int key2) {
        if (key1 >= 0) {
            return Sign.POSITIVE;
        }
        return (key2 <= 0 ? Sign.NEGATIVE : Sign.BOTH);
    }

    /**
     * With axis true, the first coordinate stays at start and the search scans the second from
     * tracksStart; otherwise the arguments are swapped so the scan runs along the first
     * coordinate.
     */
    private int findSlot(final int start, final int tracksStart, final int tracksCount, final int offsetSize, final int max, final boolean axis, final boolean dense) {
        if (axis) {
            return searchColumn(start, tracksStart, tracksCount, offsetSize, max, dense);
        }
        else {
            return searchRow(tracksStart, start, offsetSize, tracksCount, max, dense);
        }
    }

    /**
     * Same dispatch with the roles reversed: with axis true, the search scans the first coordinate
     * from row while the second stays at column.
     */
    private int findSlotReversed(final int row, final int column, final int rowSize, final int colSize, final int max, final boolean axis, final boolean dense) {
        if (axis) {
            return searchRow(row, column, rowSize, colSize, max, dense);
        }
        else {
            return searchColumn(column, row, colSize, rowSize, max, dense);
        }
    }

    /**
     * Scans the second coordinate of isAreaOccupied from column up to maxColumn - columnCount,
     * keeping the first at row, and returns the first start whose whole area is free. Returns
     * NO_VALUE for a start at or past maxColumn, or for a size below 1.
     */
    private int searchColumn(final int row, final int column, final int rowCount, final int columnCount, final int maxColumn, final boolean dense) {
        if ((column >= maxColumn) || (rowCount < 1) || (columnCount < 1)) {
            return NO_VALUE;
        }
        final int range = (maxColumn - columnCount);
        for (int i = column; i <= range; i++) {
            if (!isAreaOccupied(row, i, rowCount, columnCount)) {
                return i;
            }
        }

        // Dense mode also tries starts past the last full fit, checking only the part inside
        // maxColumn; e.g. with maxColumn 5 and columnCount 3, full areas are tested at starts up
        // to 2, then start 3 with width 2 and start 4 with width 1.
        if (dense) {
            int start = range + 1;
            for (int i = columnCount - 1; i > 0; i--) {
                if (!isAreaOccupied(row, start, rowCount, i)) {
                    return start;
                }
                start++;
            }
        }

        return NO_VALUE;
    }

    /**
     * Same search as searchColumn, but it scans the first coordinate of isAreaOccupied while the
     * second stays at row.
     */
    private int searchRow(final int column, final int row, final int columnCount, final int rowCount, final int maxRow, final boolean dense) {
        if ((column >= maxRow) || (rowCount < 1) || (columnCount < 1)) {
            return NO_VALUE;
        }
        final int range = (maxRow - columnCount);
        for (int i = column; i <= range; i++) {
            if (!isAreaOccupied(i, row, columnCount, rowCount)) {
                return i;
            }
        }

        if (dense) {
            int start = range + 1;
            for (int i = columnCount - 1; i > 0; i--) {
                if (!isAreaOccupied(start, row, i, rowCount)) {
                    return start;
                }
                start++;
            }
        }

        return NO_VALUE;
    }

    /**
     * Lines outside the extent count as empty; for a line inside, the check covers the full row
     * range.
     */
    private boolean isRowOccupied(final int index) {
        if ((index < rowTracks.getMinColumn()) || (index >= rowTracks.getMaxColumn())) {
            return false;
        }
        return isAreaOccupied(index, rowTracks.getMinRow(), 1, rowTracks.getHeight());
    }

    private boolean isColumnOccupied(final int index) {
        if ((index < rowTracks.getMinRow()) || (index >= rowTracks.getMaxRow())) {
            return false;
        }
        return isAreaOccupied(rowTracks.getMinColumn(), index, rowTracks.getWidth(), 1);
    }

    /**
     * An area whose width or height is below 1 holds no cells and reports false.
     */
    private boolean isAreaOccupied(final int column, final int row, final int width, final int height) {
        if ((width == 1) && (height == 1)) {
            return isCellOccupied(column, row);
        }

        final int rowEnd = row + height;
        for (int i = row; i < rowEnd; i++) {
            final int columnEnd = column + width;
            for (int j = column; j < columnEnd; j++) {
                if (isCellOccupied(j, i)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Cells are kept in one matrix per quadrant; negative coordinates are stored as their complement
    private boolean isCellOccupied(final int x, final int y) {
        // E.g. (-1, 2) is looked up in mixedCellsB at slot (0, 2).
        if (x < 0) {
            final int ix = complement(x);
            return (y < 0 ? negativeCells.isSet(ix, complement(y)) : mixedCellsB.isSet(ix, y));
        }
        else {
            return (y < 0 ? mixedCellsA.isSet(x, complement(y)) : positiveCells.isSet(x, y));
        }
    }

    /**
     * Entries never written read as 0, both beyond the array and in unused slots; e.g. index -3
     * reads negativeSizes[2].
     */
    private int getSpanSize(final int index) {
        int[] spanSizes;
        final int key;
        if (index < 0) {
            key = complement(index);
            spanSizes = negativeSizes;
        }
        else {
            key = index;
            spanSizes = positiveSizes;
        }
        return ((spanSizes != null) && (key < spanSizes.length) ? spanSizes[key] : 0);
    }

    private void setSpanSize(final int index, final int value) {
        if (index < 0) {
            final int ix = complement(index);
            this.negativeSizes = ensureCapacity(negativeSizes, ix);
            negativeSizes[ix] = value;
        }
        else {
            positiveSizes = ensureCapacity(positiveSizes, index);
            positiveSizes[index] = value;
        }
    }

    /**
     * The new length always exceeds index (e.g. index 12 gives 19); copied entries keep their
     * values and new ones are 0.
     */
    private int[] ensureCapacity(final int[] array, final int index) {
        if (index >= array.length) {
            final int[] newArray = new int[grownCapacity(index)];
            System.arraycopy(array, 0, newArray, 0, array.length);
            return newArray;
        }
        return array;
    }

    /**
     * Exchanging the lists avoids allocation; the list that becomes unplacedItems still holds its
     * items until a phase clears it.
     */
    private void swapPending() {
        final ArrayList<GridItemBox> temp = pendingItems;
        this.pendingItems = unplacedItems;
        this.unplacedItems = temp;
    }

    private boolean isUnplacedInRows(final GridItemBox item) {
        return isAutoPlaced(item, columnsFirst);
    }

    private boolean isUnplacedInColumns(final GridItemBox item) {
        return isAutoPlaced(item, rowsFirst);
    }

    /**
     * Returns true when the item's placement on the chosen axis is not auto, and the isUnplaced
     * helpers carry that same meaning.
     */
    private boolean isAutoPlaced(final GridItemBox item, final boolean axis) {
        return (!item.getGridItemData().getAxis(axis).isAuto());
    }

    /**
     * Only clamps span to the bounds of tracks on the chosen dimension; tracks itself is not
     * changed.
     */
    private void fillRange(final Span span, final GridExtent tracks, final boolean axis) {
        if (axis) {
            span.clampTo(tracks.getMinColumn(), tracks.getMaxColumn());
        }
        else {
            span.clampTo(tracks.getMinRow(), tracks.getMaxRow());
        }
    }

    /**
     * Maps -1 to 0, -2 to 1 and so on, so negative lines can index arrays; Integer.MIN_VALUE maps
     * to Integer.MAX_VALUE without overflow.
     */
    private int complement(final int index) {
        return -(index + 1);
    }

    /**
     * Grows by half plus one, with a floor of 10; e.g. 4 gives 10 and 20 gives 31.
     */
    private static int grownCapacity(final int minimum) {
        final int grown = (minimum*3)/2 + 1;
        return Math.max(grown, 10);
    }

    /**
     * Jagged boolean grid indexed [y][x] whose rows are allocated on first mark; coordinates must
     * be non-negative, which recordOccupancy ensures by complementing negative ranges.
     */
    static final class OccupancyMatrix {
        /**
         * Shared empty array; isSet finds no rows in it, and markRegion replaces it rather than
         * writing into it.
         */
        private static final boolean[][] EMPTY = new boolean[0][0];

        private boolean[][] cells = EMPTY;

        public void clear() {
            cells = EMPTY;
        }

        public boolean isSet(final int x, final int y) {
            // Any position outside the allocated area reads as unset.
            if ((y < 0) || (y >= cells.length)) {
                return false;
            }

            final boolean[] row = cells[y];
            if ((row == null) || (x < 0) || (x >= row.length)) {
                return false;
            }

            return row[x];
        }

        public void markRegion(final int left, final int top, final int right, final int bottom, final GridItemBox item) {
            // The outer array grows to grownCapacity(bottom), e.g. 10 rows for a bottom of 4; rows
            // not yet allocated stay null.
            if (bottom > cells.length) {
                final boolean[][] rows = new boolean[grownCapacity(bottom)][];
                System.arraycopy(cells, 0, rows, 0, cells.length);
                cells = rows;
            }

            for (int row = top; row < bottom; row++) {
                boolean[] currentRow = cells[row];
                // Each touched row is created, or copied into a longer one, with room for at least
                // right cells.
                if (currentRow == null) {
                    currentRow = new boolean[grownCapacity(right)];
                    cells[row] = currentRow;
                }
                else if (right > currentRow.length) {
                    final boolean[] rows = new boolean[grownCapacity(right)];
                    System.arraycopy(currentRow, 0, rows, 0, currentRow.length);
                    currentRow = rows;
                    cells[row] = currentRow;
                }

                for (int column = left; column < right; column++) {
                    currentRow[column] = true;
                }
            }
        }
    }
}
