/*
 * Runs grid auto-placement: it assigns each item a column and row line range, records placed
 * rectangles in an occupancy set, and tracks the grid's extent. layout reads the auto-flow, seeds
 * the bounds from the container, and then runs the passes in order. First come items definite on
 * both axes, then items definite on the reversed axis, then track growth for the remaining items,
 * then cursor-driven positioning of the rest. Each pass hands the items it could not place to the
 * next through two swapped lists. The result is a GridRegion with per-track occupancy masks and
 * edge indexes, and an offset from it is applied to every item.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.util.ClassNames;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.ArrayList;

final class GridLayout2 {
    /**
     * Holds the container's limits narrowed to its explicit column and row count. After
     * initialization it is only read for the explicit spans in the result.
     */
    private final GridBounds gridBounds = new GridBounds();
    /**
     * Starts as a copy of gridBounds and is narrowed or extended as items are placed. Its final
     * extents become the region's track ranges.
     */
    private final GridBounds trackBounds = new GridBounds();
    /**
     * A per-search copy of trackBounds, so clamping and maximizing for one item leaves the real
     * bounds unchanged.
     */
    private final GridBounds scratchBounds = new GridBounds();
    /**
     * resolveRange and the scans write into these two reused ranges, and applyPlacement clamps
     * them in place. Their contents are valid only until the next item is handled.
     */
    private final SpanRange startSpan = new SpanRange();
    private final SpanRange endSpan = new SpanRange();
    /**
     * Accumulates the rectangle of every placed item. The scans and buildOccupancy test against
     * it, so placement order decides which slots are still free.
     */
    private final BoundaryPoint occupancy = new BoundaryPoint();
    /**
     * Both cursors read the same occupancy. layout picks the dense or the sparse one from the
     * auto-flow.
     */
    private final TrackCursor sparseCursor = new TrackCursor(occupancy);
    private final TrackIterator denseCursor = new TrackIterator(occupancy);
    private GridLayout3 container;
    /**
     * pendingItems holds the items still unplaced, and each pass collects its leftovers in
     * nextPendingItems before swapPending exchanges the two lists.
     */
    private ArrayList<GridItem> pendingItems = new ArrayList<>();
    private ArrayList<GridItem> nextPendingItems = new ArrayList<>();
    /**
     * reversed comes from a column auto-flow and vertical from a row auto-flow. Each is passed as
     * the axis selector to the span and bounds getters.
     */
    private boolean reversed;
    private boolean vertical;
    private GridCursor cursor;

    /**
     * Returns null and changes no item when the box is not a grid container or has no grid data.
     * The reset in finally clears the container and item references even if a pass throws.
     */
    public GridRegion layout(LayoutBox item, ArrayList<GridItem> items) {
        if (item == null || !item.isGridContainer()) {
            return null;
        }

        GridLayout3 data = item.getGridData();
        if (data == null) {
            return null;
        }

        reset();
        try {
            this.container = data;
            GridAutoFlow autoFlow = data.getAutoFlow();
            reversed = autoFlow.isColumn();
            vertical = autoFlow.isRow();
            cursor = autoFlow.isDense() ? denseCursor : sparseCursor;

            // Definite items are placed before any scanning, so auto-placed items are tested
            // against their rectangles.
            initializeTracks();
            placeDefiniteItems(items);
            placeRowItems();
            resolveAutoTrackSizes();
            positionItems();

            GridRegion region = buildResult();
            applyResult(items, region);
            return region;
        } finally {
            reset();
        }
    }

    private void reset() {
        container = null;
        reversed = false;
        vertical = false;
        gridBounds.reset();
        trackBounds.reset();
        scratchBounds.reset();
        pendingItems.clear();
        nextPendingItems.clear();
        startSpan.reset();
        endSpan.reset();
        occupancy.clear();
        sparseCursor.reset();
        denseCursor.reset();
        cursor = null;
    }

    private void initializeTracks() {
        gridBounds.setLimits(container.getMinCoord(),
                container.getMaxCoord(),
                container.getMinLimit(),
                container.getLimit());
        gridBounds.narrowTo(0, 0, container.getColumnCount(), container.getRowCount());
        trackBounds.copyFrom(gridBounds);
    }

    /**
     * An item is placed here only if it is definite on both axes and both ranges resolve: its
     * column comes from getEndSpan and its row from getStartSpan. Every other item is carried on
     * to the next pass.
     */
    private void placeDefiniteItems(ArrayList<GridItem> items) {
        int count = items.size();
        if (count == 0) {
            return;
        }

        nextPendingItems.clear();
        for (int index = 0; index < count; ++index) {
            GridItem item = items.get(index);
            if (hasDefiniteRow(item) && hasDefiniteColumn(item) && placeColumnSpanItem(item)) {
                continue;
            }
            nextPendingItems.add(item);
        }
        // After the swap, pendingItems holds the leftovers and the spare list is the empty one
        // from before.
        swapPending();
    }

    private boolean placeColumnSpanItem(GridItem item) {
        SpanRange columnRange = container.resolveRange(item.getAbsPosGridItemData().getEndSpan(), false, null, startSpan);
        if (columnRange == null) {
            return false;
        }
        SpanRange rowRange = container.resolveRange(item.getAbsPosGridItemData().getStartSpan(), true, null, endSpan);
        if (rowRange == null) {
            return false;
        }
        applyPlacement(item, columnRange, rowRange, true, false);
        return true;
    }

    /**
     * Scans over the lane range from 0 to the track maximum. Only items definite on the reversed
     * axis are placed here.
     */
    private void placeRowItems() {
        int count = pendingItems.size();
        if (count == 0) {
            return;
        }

        cursor.setSpan(0, trackBounds.getMaxLimit(vertical), vertical);
        nextPendingItems.clear();
        for (int index = 0; index < count; ++index) {
            GridItem item = pendingItems.get(index);
            if (hasDefiniteRow(item) && placeItemInRow(item)) {
                continue;
            }
            nextPendingItems.add(item);
        }
        // Clearing before the swap leaves the spare list empty for the next pass.
        pendingItems.clear();
        swapPending();
    }

    private boolean placeItemInRow(GridItem item) {
        SpanRange primaryRange = container.resolveRange(item.getAbsPosGridItemData().getSpan(reversed), reversed, null, startSpan);
        if (primaryRange == null) {
            return false;
        }
        scratchBounds.copyFrom(trackBounds);
        scratchBounds.setRange(primaryRange.getStart(), primaryRange.getEnd(), reversed);
        scratchBounds.maximize(vertical);

        copyTrackRange(primaryRange, scratchBounds, reversed);
        int lineStart = primaryRange.getStart();
        int rowSpan = primaryRange.getLength();
        int laneSpan = computeTrackExtent(item.getAbsPosGridItemData().getSpan(vertical));
        cursor.setRange(lineStart, lineStart + rowSpan);
        scanEndPosition(cursor, rowSpan, laneSpan, endSpan);
        applyPlacement(item, primaryRange, endSpan, vertical, false);
        return true;
    }

    /**
     * A pending item with a resolvable definite range sets trackBounds' range on the vertical axis
     * to that range. Other items only record their auto span, and the largest one extends the
     * track range from its start edge when it exceeds the current span: tracks 0..2 with a span-4
     * item become 0..4.
     */
    private void resolveAutoTrackSizes() {
        int count = pendingItems.size();
        if (count == 0) {
            return;
        }

        int maxExtent = 0;
        for (int index = 0; index < count; ++index) {
            GridItem item = pendingItems.get(index);
            boolean placed = false;
            if (hasDefiniteColumn(item)) {
                SpanRange lineRange = container.resolveRange(item.getAbsPosGridItemData().getSpan(vertical), vertical, null, endSpan);
                if (lineRange != null) {
                    placed = true;
                    trackBounds.setRange(lineRange.getStart(), lineRange.getEnd(), vertical);
                }
            }
            if (!placed) {
                int extent = computeTrackExtent(item.getAbsPosGridItemData().getSpan(vertical));
                if (extent > maxExtent) {
                    maxExtent = extent;
                }
            }
        }

        if (maxExtent > trackBounds.getSpan(vertical)) {
            int start = trackBounds.getRowStartEdge(vertical);
            trackBounds.setRange(start, start + maxExtent, vertical);
        }
    }

    /**
     * The search area is the track bounds maximized on the reversed axis. Placement here uses
     * ensureWithinBounds, so trackBounds grows to cover each item's end instead of narrowing.
     */
    private void positionItems() {
        int count = pendingItems.size();
        if (count == 0) {
            return;
        }

        scratchBounds.copyFrom(trackBounds);
        scratchBounds.maximize(reversed);
        cursor.setBounds(scratchBounds.getRowStartEdge(reversed),
                scratchBounds.getEndEdge(reversed),
                scratchBounds.getRowStartEdge(vertical),
                scratchBounds.getEndEdge(vertical),
                vertical);

        for (int index = 0; index < count; ++index) {
            GridItem item = pendingItems.get(index);
            boolean placed = false;
            if (hasDefiniteColumn(item)) {
                SpanRange lineRange = container.resolveRange(item.getAbsPosGridItemData().getSpan(vertical), vertical, null, endSpan);
                if (lineRange != null) {
                    placed = true;
                    positionPlacedItem(item, lineRange);
                }
            }
            if (!placed) {
                positionUnplacedItem(item);
            }
        }
    }

    /**
     * The item's range on the vertical axis is fixed, so only its start on the other axis is
     * searched.
     */
    private void positionPlacedItem(GridItem item, SpanRange alignEdge) {
        copyTrackRange(alignEdge, scratchBounds, vertical);
        int lineStart = alignEdge.getStart();
        int rowSpan = alignEdge.getLength();
        int laneSpan = computeTrackExtent(item.getAbsPosGridItemData().getSpan(reversed));
        cursor.setStart(lineStart);
        scanStartPosition(cursor, laneSpan, rowSpan, startSpan);
        applyPlacement(item, startSpan, alignEdge, vertical, true);
    }

    /**
     * Neither axis is fixed here: the cursor is cleared and both positions are searched together.
     */
    private void positionUnplacedItem(GridItem item) {
        int primarySpan = computeTrackExtent(item.getAbsPosGridItemData().getSpan(reversed));
        int secondarySpan = computeTrackExtent(item.getAbsPosGridItemData().getSpan(vertical));
        cursor.clear();
        scanPairedPositions(cursor, primarySpan, secondarySpan, startSpan, endSpan);
        applyPlacement(item, startSpan, endSpan, vertical, true);
    }

    /**
     * An auto span whose start, or failing that whose end, is a span value gives that many tracks,
     * with values below 1 raised to 1: span 0 gives 1 and span 3 gives 3. Every other span counts
     * as 1 track.
     */
    private int computeTrackExtent(GridLineSpan span) {
        if (span.isAuto()) {
            TrackSize2 startSize = span.getStart();
            if (startSize.isSpan()) {
                return Math.max(1, startSize.getIndex());
            }
            TrackSize2 endSize = span.getEnd();
            if (endSize.isSpan()) {
                return Math.max(1, endSize.getIndex());
            }
        }
        return 1;
    }

    /**
     * The width along the position axis is clamped to the room left before the limit at each slot,
     * and it never grows back afterwards. Because the cursor must move its position forward
     * strictly, a stuck cursor throws instead of looping forever. If the cursor runs out, the last
     * track (limit-1 to limit) is used. For example, with limit 5 and width 3 at position 4, the
     * width becomes 1 and the result is 4..5 if that slot is free.
     */
    public void scanEndPosition(GridCursor cursor, int primarySpan, int secondarySpan, SpanRange result) {
        int limit = cursor.getEnd();
        int previousPrimary = Integer.MIN_VALUE;
        int previousSecondary = secondarySpan;

        while (cursor.hasNext()) {
            int rowIndex = cursor.getLane();
            int colIndex = cursor.getPosition();
            previousSecondary = Math.min(previousSecondary, limit - colIndex);

            // The argument order of intersects depends on the flow, so the same lane and position
            // map to (column, row) or (row, column).
            boolean intersects = vertical
                    ? occupancy.intersects(colIndex, rowIndex, colIndex + previousSecondary, rowIndex + primarySpan)
                    : occupancy.intersects(rowIndex, colIndex, rowIndex + primarySpan, colIndex + previousSecondary);

            if (!intersects) {
                cursor.commit();
                result.set(colIndex, colIndex + previousSecondary);
                return;
            }

            cursor.next();
            if (colIndex <= previousPrimary) {
                throw new IllegalStateException("invalid cursor movement");
            }
            previousPrimary = colIndex;
        }

        result.set(limit - 1, limit);
    }

    /**
     * Mirrors scanEndPosition, but clamps the span on the lane axis against getSize and reports a
     * lane range. The lane must rise strictly at each step.
     */
    public void scanStartPosition(GridCursor cursor, int primarySpan, int secondarySpan, SpanRange result) {
        int endBound = cursor.getSize();
        int previousPrimary = Integer.MIN_VALUE;
        int previousSecondary = primarySpan;

        while (cursor.hasNext()) {
            int rowIndex = cursor.getLane();
            int colIndex = cursor.getPosition();
            previousSecondary = Math.min(previousSecondary, endBound - rowIndex);

            boolean intersects = vertical
                    ? occupancy.intersects(colIndex, rowIndex, colIndex + secondarySpan, rowIndex + previousSecondary)
                    : occupancy.intersects(rowIndex, colIndex, rowIndex + previousSecondary, colIndex + secondarySpan);

            if (!intersects) {
                cursor.commit();
                result.set(rowIndex, rowIndex + previousSecondary);
                return;
            }

            cursor.next();
            if (rowIndex <= previousPrimary) {
                throw new IllegalStateException("invalid cursor movement");
            }
            previousPrimary = rowIndex;
        }

        result.set(endBound - 1, endBound);
    }

    /**
     * Searches lane by lane for a slot that is primarySpan by secondarySpan tracks. The primary
     * span is clamped to the room left in lanes, and the secondary span is clamped only on the
     * last lane. The cursor must advance in (lane, position) order.
     */
    public void scanPairedPositions(GridCursor cursor, int primarySpan, int secondarySpan, SpanRange primaryResult, SpanRange secondaryResult) {
        int endBound = cursor.getSize();
        int startBound = cursor.getBegin();
        int limit = cursor.getEnd();

        int previousPrimary = Integer.MIN_VALUE;
        int previousSecondary = Integer.MIN_VALUE;
        int adjustedPrimary = primarySpan;
        int adjustedSecondary = secondarySpan;

        while (cursor.hasNext()) {
            int rowIndex = cursor.getLane();
            int colIndex = cursor.getPosition();

            adjustedPrimary = Math.min(adjustedPrimary, endBound - rowIndex);
            if (rowIndex >= endBound - 1) {
                adjustedSecondary = Math.min(adjustedSecondary, limit - colIndex);
            }
            // A too-wide item that would fit in the full begin..limit range skips this slot. One
            // wider than the whole range is placed at once across begin..limit on this lane. For
            // example, with begin 0 and limit 3, a width of 5 takes 0..3, while a width of 3 at
            // position 1 moves on.
            if (adjustedSecondary > limit - colIndex) {
                if (adjustedSecondary <= limit - startBound) {
                    // fall through to next slot
                } else {
                    cursor.commit();
                    primaryResult.set(rowIndex, rowIndex + adjustedPrimary);
                    secondaryResult.set(startBound, limit);
                    return;
                }
            } else {
                boolean intersects = vertical
                        ? occupancy.intersects(colIndex, rowIndex, colIndex + adjustedSecondary, rowIndex + adjustedPrimary)
                        : occupancy.intersects(rowIndex, colIndex, rowIndex + adjustedPrimary, colIndex + adjustedSecondary);
                if (!intersects) {
                    cursor.commit();
                    primaryResult.set(rowIndex, rowIndex + adjustedPrimary);
                    secondaryResult.set(colIndex, colIndex + adjustedSecondary);
                    return;
                }
            }

            cursor.next();
            if (rowIndex < previousPrimary || (rowIndex == previousPrimary && colIndex <= previousSecondary)) {
                throw new IllegalStateException("invalid cursor movement");
            }
            previousPrimary = rowIndex;
            previousSecondary = colIndex;
        }

        primaryResult.set(endBound - 1, endBound);
        secondaryResult.set(limit - 1, limit);
    }

    /**
     * For each track on the chosen axis, records whether any placed item overlaps it across the
     * full extent of the other axis. Returns null when either extent is empty or no track is
     * occupied, and a shared empty array when every track is occupied.
     */
    private boolean[] buildOccupancy(boolean computeRows) {
        // Evaluates to 1 when columns are computed, so the first extent is always taken from the
        // axis other than computeRows.
        int primaryAxis = !computeRows ? 1 : 0;

        int start = trackBounds.getRowStartEdge(primaryAxis == 1);
        int end = trackBounds.getEndEdge(primaryAxis == 1);
        int secondarySpan = end - start;
        if (secondarySpan <= 0) {
            return null;
        }

        int axisStart = trackBounds.getRowStartEdge(computeRows);
        int axisEnd = trackBounds.getEndEdge(computeRows);
        int span = axisEnd - axisStart;
        if (span <= 0) {
            return null;
        }

        boolean anyTrue = false;
        boolean anyFalse = false;
        boolean[] result = null;

        for (int offset = 0; offset < span; ++offset) {
            int cursor = axisStart + offset;
            boolean occupied = computeRows
                    ? occupancy.intersects(cursor, start, cursor + 1, end)
                    : occupancy.intersects(start, cursor, end, cursor + 1);
            // No array is allocated until both an occupied and a free track have been seen, and
            // all tracks before that point had the same state. If the current track is free, that
            // earlier prefix is set to true, so T, T, F becomes [T, T, F].
            if (result == null) {
                anyTrue |= occupied;
                anyFalse |= !occupied;
                if (anyFalse && anyTrue) {
                    result = new boolean[span];
                    int rel = cursor - axisStart;
                    if (!occupied) {
                        for (int prefix = 0; prefix < rel; ++prefix) {
                            result[prefix] = true;
                        }
                    }
                    result[rel] = occupied;
                }
                continue;
            }
            result[cursor - axisStart] = occupied;
        }

        if (result != null) {
            return result;
        }
        // an empty array marks every track as occupied
        return anyTrue ? ClassNames.EMPTY_BOOLEAN_ARRAY : null;
    }

    /**
     * Returns the first or last occupied index relative to the axis start, or -1 when there is no
     * mask or no occupied track. The empty all-occupied mask maps to 0 or to span - 1.
     */
    private int findEdgeIndex(boolean[] mask, boolean computeRows, boolean findStart) {
        if (mask == null) {
            return -1;
        }

        if (mask.length == 0) {
            return findStart ? 0 : trackBounds.getSpan(computeRows) - 1;
        }

        if (findStart) {
            for (int index = 0; index < mask.length; ++index) {
                if (mask[index]) {
                    return index;
                }
            }
        } else {
            for (int index = mask.length - 1; index >= 0; --index) {
                if (mask[index]) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * The offset is applied to every item passed in, including items placed in earlier passes.
     */
    private void applyResult(ArrayList<GridItem> items, GridRegion region) {
        for (GridItem item : items) {
            item.getAbsPosGridItemData().applyOffset(region);
        }
    }

    /**
     * End edges are searched only when a start edge exists. Track extents come from trackBounds,
     * and the explicit spans come from gridBounds.
     */
    private GridRegion buildResult() {
        boolean[] rowOccupancy = buildOccupancy(true);
        boolean[] columnOccupancy = buildOccupancy(false);

        int rowStartEdge = findEdgeIndex(rowOccupancy, true, true);
        int rowEndEdge = rowStartEdge == -1 ? -1 : findEdgeIndex(rowOccupancy, true, false);
        int columnStartEdge = findEdgeIndex(columnOccupancy, false, true);
        int columnEndEdge = columnStartEdge == -1 ? -1 : findEdgeIndex(columnOccupancy, false, false);

        return new GridRegion(
                trackBounds.getColumnStart(),
                trackBounds.getColumnEnd(),
                trackBounds.getRowStart(),
                trackBounds.getRowEnd(),
                gridBounds.getColumnSpan(),
                gridBounds.getRowSpan(),
                rowOccupancy,
                columnOccupancy,
                rowStartEdge,
                rowEndEdge,
                columnStartEdge,
                columnEndEdge);
    }

    /**
     * autoVertical decides whether the primary range is the row or the column. ensureWithinBounds
     * extends only the end on that axis and keeps the start: a row start of 0 with an item on rows
     * 3..5 becomes 0..5. Otherwise the item's rectangle is passed to narrowTo.
     */
    private void applyPlacement(GridItem item, SpanRange primaryRange, SpanRange secondaryRange, boolean autoVertical, boolean ensureWithinBounds) {
        SpanRange rowRange = autoVertical ? primaryRange : secondaryRange;
        SpanRange columnRange = autoVertical ? secondaryRange : primaryRange;

        if (ensureWithinBounds) {
            if (autoVertical) {
                int start = trackBounds.getRowStart();
                int end = Math.max(start, rowRange.getEnd());
                trackBounds.setRowRange(start, end);
            } else {
                int start = trackBounds.getColumnStart();
                int end = Math.max(start, columnRange.getEnd());
                trackBounds.setColumnRange(start, end);
            }
        } else {
            trackBounds.narrowTo(
                    columnRange.getStart(),
                    rowRange.getStart(),
                    columnRange.getEnd(),
                    rowRange.getEnd());
        }

        // The clamped ranges are stored as the item's lines and added to occupancy, so later scans
        // treat the area as taken.
        rowRange.clampTo(trackBounds.getRowStart(), trackBounds.getRowEnd());
        columnRange.clampTo(trackBounds.getColumnStart(), trackBounds.getColumnEnd());
        item.getAbsPosGridItemData().setLines(columnRange, rowRange);
        occupancy.add(
                columnRange.getStart(),
                rowRange.getStart(),
                columnRange.getEnd(),
                rowRange.getEnd());
    }

    private void swapPending() {
        ArrayList<GridItem> temp = pendingItems;
        pendingItems = nextPendingItems;
        nextPendingItems = temp;
    }

    private boolean hasDefiniteRow(GridItem item) {
        return isDefinite(item, reversed);
    }

    private boolean hasDefiniteColumn(GridItem item) {
        return isDefinite(item, vertical);
    }

    private boolean isDefinite(GridItem item, boolean computeRows) {
        // An axis is definite when the item's span on it is not auto.
        return !item.getAbsPosGridItemData().getSpan(computeRows).isAuto();
    }

    private void copyTrackRange(SpanRange range, GridBounds bounds, boolean vertical) {
        // Clamps the range in place to the bounds' columns when vertical is true, and to the rows
        // otherwise.
        if (vertical) {
            range.clampTo(bounds.getColumnStart(), bounds.getColumnEnd());
        } else {
            range.clampTo(bounds.getRowStart(), bounds.getRowEnd());
        }
    }

    /**
     * The scans rely on this contract: getLane and getPosition give the current slot, next
     * advances to a later slot, and commit is called once on the accepted slot.
     */
    public interface GridCursor {
        void reset();

        void setSpan(int rowStart, int rowEnd, boolean columnDefinite);

        void setRange(int startLine, int startLane);

        void setBounds(int rowStart, int rowLimit, int columnStart, int columnLimit, boolean columnDefinite);

        void setStart(int startLine);

        void clear();

        boolean hasNext();

        void next();

        void commit();

        int getLimit();

        int getSize();

        int getBegin();

        int getEnd();

        int getLane();

        int getPosition();

        enum LockMode {
            MAIN_LOCKED,
            CROSS_LOCKED_AUTO
        }

        enum TrackLock {
            MAIN_LOCKED,
            CROSS_LOCKED,
            AUTO
        }
    }
}
