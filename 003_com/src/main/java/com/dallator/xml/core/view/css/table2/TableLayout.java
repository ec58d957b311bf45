/*
 * Assigns every table cell box to grid slots, one row group at a time, and derives the column
 * count. layout first measures all twin table boxes. That pass records where single-span cells
 * start and splits row-spanning cells that run into the next twin. If the table is not fixed and
 * its cells extend past the declared columns, neighbouring columns that every row treats as one
 * cell get merged through a column offset map, and a second pass lays the cells out again with
 * that map. Each row group gets a fresh SlotGrid, so cells spanning several rows block slots in
 * later rows of that group only.
 */
package com.dallator.xml.core.view.css.table2;

import static com.dallator.util.SystemUtils.EMPTY_BOOLEANS;
import static java.lang.System.arraycopy;

import com.dallator.xml.core.view.css.pagination.FraternalSplit;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Places the cells of a table into grid slots and determines the number of columns.
 */
final class TableLayout {

    private final TableLayouter table;
    /**
     * Indexed by a cell's position counted in specified spans. A true entry means some single-span
     * cell starts there, which keeps that column and its left neighbour from merging. Cleared at
     * the start of each layout.
     */
    private boolean[] collapsed = EMPTY_BOOLEANS;

    public TableLayout(TableLayouter table) {
        this.table = Objects.requireNonNull(table);
    }

    /**
     * Order matters here. Offsets are cleared before the first measurement, and the second
     * measurement runs only after the map is set, without marking or splitting again. The row
     * count passed on is the larger of the measured and declared column counts.
     */
    public void layout() {
        clearCollapsed();
        table.clearColumnOffsets();
        int initialColumnCount = table.getColumnModel().getCellCount();
        int maxColumnCount = measureColumns(true, true);
        int[] columnOffsets = buildColumnMap(initialColumnCount, maxColumnCount);
        if (columnOffsets != null) {
            table.setColumnOffsets(columnOffsets);
            maxColumnCount = measureColumns(false, false);
        }
        int rowCount = Math.max(maxColumnCount, initialColumnCount);
        table.setRowCount(rowCount);
    }

    /**
     * Returns the largest row end column across all row groups of all twins. Splitting runs after
     * each twin's groups have been measured.
     */
    private int measureColumns(boolean markCollapsed, boolean split) {
        int maxColumnCount = 0;
        TableBox tableBox = table.getFirstTwin();
        while (tableBox != null) {
            RowGroupBox rgb = tableBox.findEdgeSection(true, false);
            while (rgb != null) {
                maxColumnCount = Math.max(maxColumnCount, layoutRowCells(rgb, markCollapsed));
                rgb = rgb.findAdjacentGroup(true, false);
            }
            if (split) {
                splitSpanningCells(tableBox);
            }
            tableBox = (TableBox) tableBox.getNextTwin();
        }
        return maxColumnCount;
    }

    /**
     * Splits only cells in this twin's last body that are the last of their twin chain and whose
     * row span exceeds their remaining rows. Each copy goes into the first row of the first
     * following group twin that has a row. Groups without rows are skipped, and nothing happens if
     * no such group is found.
     */
    private void splitSpanningCells(TableBox tableBox) {
        RowGroupBox rgb = tableBox.getLastBody();
        if (rgb == null || rgb.getFirstRow() == null) {
            return;
        }
        RowGroupBox nextGroup = (RowGroupBox) rgb.getNextTwin();
        if (nextGroup == null) {
            return;
        }
        TableRowBox2 nextRow = nextGroup.getFirstRow();
        while (nextRow == null) {
            nextGroup = (RowGroupBox) nextGroup.getNextTwin();
            if (nextGroup == null) {
                return;
            }
            nextRow = nextGroup.getFirstRow();
        }
        TableRowBox2 currentRow = rgb.getFirstRow();
        while (currentRow != null) {
            TableCellBox cellBox = currentRow.getFirstCell();
            while (cellBox != null) {
                if (cellBox.isLastTwin()) {
                    int rowSpan = cellBox.getRowSpan();
                    if (rowSpan > 1) {
                        int remainingRows = cellBox.getRemainingRows();
                        if (rowSpan > remainingRows) {
                            FraternalSplit splitPage = new FraternalSplit(table.getViewRoot());
                            splitPage.setSourceBox(cellBox);
                            splitPage.run();
                            TableCellBox splitCopy = (TableCellBox) splitPage.getSplitCopy();
                            TableCellBox insertPoint = findInsertPoint(nextRow, cellBox, splitCopy);
                            nextRow.insertBefore(splitCopy, insertPoint);
                            splitCopy.initSpans();
                            splitCopy.updateStyle();
                            // Example: rowSpan 5 with 2 remaining rows leaves 2 on this cell and
                            // gives 3 to the copy, or 4 when the next row has a previous twin.
                            int followingRowSpan = rowSpan - remainingRows;
                            if (nextRow.hasPreviousTwin()) {
                                followingRowSpan++;
                            }
                            cellBox.setRowSpan(remainingRows);
                            splitCopy.setRowSpan(followingRowSpan);
                        }
                    }
                }
                cellBox = cellBox.getNextCell();
            }
            currentRow = currentRow.getNextSiblingRow();
        }
    }

    /**
     * Walks the next row tracking where the preceding cells end. A first twin advances by its
     * specified span; a continuation takes its bounds from its previous twin. Returns the first
     * cell whose predecessors end at or after the source's start column, or null to append.
     * Example: the source starts at column 2 and the row's cells have spans 1 and 1, so the third
     * cell is returned.
     */
    private TableCellBox findInsertPoint(TableRowBox2 nextRow, TableCellBox sourceCell, TableCellBox splitCopy) {
        TableCellBox cellBox = nextRow.getFirstCell();
        int spanStart = sourceCell.getStartColumn();
        int endOfPreviousCells = 0;
        int endOfCurrentCell = 0;
        while (cellBox != null) {
            cellBox.initSpans();
            if (cellBox.isFirstTwin()) {
                endOfPreviousCells = endOfCurrentCell;
                endOfCurrentCell = endOfPreviousCells + cellBox.getSpecifiedColumnSpan();
            } else {
                TableCellBox previousTwin = (TableCellBox) cellBox.getPreviousTwin();
                endOfPreviousCells = Math.max(endOfPreviousCells, previousTwin.getStartColumn());
                endOfCurrentCell = Math.max(endOfCurrentCell, previousTwin.getEndColumn());
            }
            if (endOfPreviousCells >= spanStart) {
                return cellBox;
            }
            cellBox = cellBox.getNextCell();
        }
        return null;
    }

    /**
     * Walks every section of one table box via getNextGroup and places cells without marking or
     * splitting.
     */
    public void layoutRows(TableBox tableBox) {
        RowGroupBox rb = tableBox.getFirstSection();
        while (rb != null) {
            layoutRowCells(rb, false);
            rb = rb.getNextGroup();
        }
    }

    public void layoutRow(RowGroupBox rb) {
        layoutRowCells(rb, false);
    }

    /**
     * Resets the table's border model, then rebuilds every row's cell list in this group from
     * scratch. The first loop must finish before placement, because a cell spanning several rows
     * writes into the lists of later rows. Returns the largest end column of any row, or 0 if the
     * group has no rows.
     */
    private int layoutRowCells(RowGroupBox rb, boolean collapse) {
        rb.getTable().resetBorderModel();
        TableRowBox2 firstRow = rb.getFirstRow();
        if (firstRow == null) {
            return 0;
        }
        // Sized by the group's child count, which must be at least the number of rows, since rows
        // are indexed by yPos.
        SlotGrid grid = new SlotGrid(rb.getChildCount());
        TableRowBox2 currentRow = firstRow;
        int yPos = 0;
        do {
            ArrayList<TableCellBox> cells = currentRow.getCells();
            cells.clear();
            currentRow.resetUniqueCells();
            grid.cellRows[yPos] = cells;
            // Each row's occupancy starts empty; markOccupied grows it on demand.
            grid.occupancy[yPos] = EMPTY_BOOLEANS;
            currentRow = currentRow.getNextSiblingRow();
            yPos++;
        } while (currentRow != null);
        int weightedRowCellCount = 0;
        currentRow = firstRow;
        yPos = 0;
        do {
            int rowCount = layoutCellRow(currentRow, yPos, grid, collapse);
            weightedRowCellCount = Math.max(weightedRowCellCount, rowCount);
            currentRow = currentRow.getNextSiblingRow();
            yPos++;
        } while (currentRow != null);
        return weightedRowCellCount;
    }

    /**
     * Continuation twins claim their previous twin's columns in the first pass, so new cells in
     * the second pass find those slots occupied and skip them. Returns the end column of the last
     * cell in the row.
     */
    private int layoutCellRow(final TableRowBox2 currentRow, int yPos, SlotGrid grid, boolean collapse) {
        TableCellBox firstCell = currentRow.getFirstCell();
        if (firstCell == null) {
            return 0;
        }
        // first pass: continuation twins take their columns from the previous twin
        TableCellBox cellBox = firstCell;
        do {
            cellBox.initSpans();
            if (cellBox.hasPreviousTwin()) { // this is a next twin
                TableCellBox previousCell = ((TableCellBox) cellBox.getPreviousTwin());
                int startColumn = previousCell.getStartColumn();
                int specifiedColumnSpan = previousCell.getColumnSpan();
                int layoutColumnSpan = previousCell.getLayoutColumnSpan();
                int rowSpanCount = cellBox.getRowSpanCount();
                cellBox.setStartColumn(startColumn);
                cellBox.setColumnSpan(specifiedColumnSpan);
                cellBox.setLayoutColumnSpan(layoutColumnSpan);
                grid.placeBlock(yPos, startColumn, rowSpanCount, specifiedColumnSpan, layoutColumnSpan, cellBox);
            }
            cellBox = cellBox.getNextCell();
        } while (cellBox != null);
        // second pass: assign columns and span widths
        int xPos = 0;
        cellBox = firstCell;
        int endColumn = 0;
        do {
            int specifiedColumnSpan = cellBox.getSpecifiedColumnSpan();
            if (!cellBox.hasPreviousTwin()) {
                // The search starts from the end of the previous cell, so slots held by
                // row-spanning cells from earlier rows are skipped. Example: if columns 0 and 1
                // are held by a cell from the row above, the first cell of this row starts at 2.
                int startColumn = findFreeColumn(grid, yPos, endColumn);
                // xPos counts specified spans and ignores gaps left by row-spanning cells; it is
                // used for the column map lookup. startColumn is the actual grid slot.
                int spannedColumnCount = table.getSpannedWidth(xPos, specifiedColumnSpan);
                // The layout span is cut at the first occupied slot. Example: a span of 3 starting
                // at column 1 with column 3 occupied gets layout span 2. placeBlock still marks
                // all 3 columns occupied but fills slots for only 2, which avoids the
                // slot-collision exception.
                int layoutSpannedColumnCount = findSpanLength(spannedColumnCount, yPos, startColumn, grid);
                int rowSpanCount = cellBox.getRowSpanCount();
                cellBox.setStartColumn(startColumn);
                cellBox.setColumnSpan(spannedColumnCount);
                cellBox.setLayoutColumnSpan(layoutSpannedColumnCount);
                grid.placeBlock(yPos, startColumn, rowSpanCount, spannedColumnCount, layoutSpannedColumnCount, cellBox);
                if (collapse) {
                    markCollapsed(xPos, specifiedColumnSpan);
                }
            }
            xPos += specifiedColumnSpan; // column span
            // Uses the cell's own end column, so a continuation twin's position also moves the
            // next search start.
            endColumn = cellBox.getEndColumn();
            cellBox = cellBox.getNextCell();
        } while (cellBox != null);
        return endColumn;
    }

    /**
     * The loop always stops, because isOccupied returns false past the end of a row's occupancy
     * array.
     */
    private int findFreeColumn(SlotGrid grid, int yPos, int xPos) {
        while (grid.isOccupied(yPos, xPos)) {
            xPos++;
        }
        return xPos;
    }

    /**
     * Returns the number of columns of the span that lie before the first occupied slot within it.
     */
    private int findSpanLength(int spanLength, int yPos, int xPos, SlotGrid grid) {
        // Starts at dx 1 because findFreeColumn has already found the start slot free. A span of 1
        // or less comes back unchanged.
        for (int dx = 1; dx < spanLength; dx++) {
            if (grid.isOccupied(yPos, xPos + dx)) {
                return dx;
            }
        }
        return spanLength;
    }

    private void clearCollapsed() {
        collapsed = EMPTY_BOOLEANS;
    }

    /**
     * Only single-span cells mark. The array grows to growCapacity(xPos + 1); for example, xPos 12
     * gives 20 slots.
     */
    private void markCollapsed(int xPos, int specifiedColumnSpan) {
        if (specifiedColumnSpan != 1) {
            return;
        }
        if (xPos >= collapsed.length) {
            boolean[] newCollapsed = new boolean[growCapacity(xPos + 1)];
            arraycopy(collapsed, 0, newCollapsed, 0, collapsed.length);
            collapsed = newCollapsed;
        }
        collapsed[xPos] = true;
    }

    private boolean isCollapsed(int xPos) {
        return xPos >= 0 && xPos < collapsed.length ? collapsed[xPos] : false;
    }

    /**
     * Builds a column map that merges columns no row tells apart, or returns null if there is none.
     */
    private int[] buildColumnMap(int initialColumnCount, int maxColumnCount) {
        // Fixed layouts, empty tables and tables whose declared columns already cover every cell
        // need no column map.
        if (table.isFixedLayout() || maxColumnCount == 0 || initialColumnCount >= maxColumnCount) {
            return null;
        }
        // The first pair compared is the last declared column and the one after it. With no
        // declared columns, the pair is columns 0 and 1.
        boolean[] collapseMap = findCollapsibleColumns(Math.max(initialColumnCount - 1, 0), maxColumnCount);
        if (collapseMap == null) {
            return null;
        }
        // Entry k+1 counts the columns 0..k whose flag is false. Example: flags [F,F,T,F] give the
        // map [0,1,2,2,3].
        int[] columnMap = new int[maxColumnCount + 1];
        columnMap[0] = 0;
        int x = 0;
        for (int i = 0; i < collapseMap.length; i++) {
            if (!collapseMap[i]) {
                x++;
            }
            columnMap[i + 1] = x;
        }
        return columnMap;
    }

    private boolean[] findCollapsibleColumns(int startColumn, int maxColumns) {
        boolean[] result = null;
        ArrayList<TableRowBox2> lines = null;
        // Column x is flagged as mergeable with x-1 only when every row across all twins returns
        // the same cell for both, compared by reference. Rows are collected on the first candidate
        // pair, and having no rows means no map.
        for (int x = startColumn + 1; x < maxColumns; x++) {
            if (isCollapsed(x - 1) || isCollapsed(x)) {
                continue;
            }
            if (lines == null) {
                lines = collectLines();
                if (lines.isEmpty()) {
                    return null;
                }
            }
            boolean collapsed = true;
            for (int i = 0; i < lines.size(); i++) {
                TableRowBox2 rb = lines.get(i);
                if (rb.getCell(x - 1) != rb.getCell(x)) {
                    collapsed = false;
                    break;
                }
            }
            if (collapsed) {
                // Allocated only when at least one column can merge, so a null result means there
                // is nothing to merge.
                if (result == null) {
                    result = new boolean[maxColumns];
                }
                result[x] = collapsed;
            }
        }
        return result;
    }

    private ArrayList<TableRowBox2> collectLines() {
        ArrayList<TableRowBox2> lines = new ArrayList<>();
        TableRowBox2 line = table.getFirstTwin().findRow(true, true);
        while (line != null) {
            lines.add(line);
            line = line.getNextRow(true);
        }
        return lines;
    }

    /**
     * Returns the capacity of an array that is expanded from the given {@code size} by at least a factor
     * of 1.5, but never to a capacity of less than 10.
     */
    static int growCapacity(int size) {
        // Example: size 4 gives 7, which is raised to 10; size 20 gives 31.
        return Math.max(((size * 3) / 2) + 1, 10);
    }

    /* package */ static final class SlotGrid {
        /**
         * One list per row of the group. These are the rows' own cell lists, so placement writes
         * directly into each TableRowBox2.
         */
        final ArrayList<TableCellBox>[] cellRows;
        /**
         * Tracks taken columns separately from the slot lists, because a cell's full span is
         * marked even where its layout span was cut.
         */
        final boolean[][] occupancy;

        public SlotGrid(int yCount) {
            cellRows = new ArrayList[yCount];
            occupancy = new boolean[yCount][];
        }

        /**
         * Marks columnSpan columns occupied but stores the cell only in the first layoutColumnSpan
         * slots, over rowSpanCount rows starting at yPos. yPos plus rowSpanCount must not exceed
         * the grid's row count, or the array indexing fails.
         */
        public void placeBlock(int yPos, int xPos, int rowSpanCount, int columnSpan, int layoutColumnSpan, TableCellBox cellBox) {
            for (int dy = 0; dy < rowSpanCount; dy++) {
                for (int dx = 0; dx < columnSpan; dx++) {
                    markOccupied(yPos + dy, xPos + dx);
                }
                for (int dx = 0; dx < layoutColumnSpan; dx++) {
                    setSlot(yPos + dy, xPos + dx, cellBox);
                }
            }
        }

        public void markOccupied(int yPos, int xPos) {
            boolean[] is = occupancy[yPos];
            if (xPos >= is.length) {
                boolean[] grown = new boolean[growCapacity(xPos + 1)];
                arraycopy(is, 0, grown, 0, is.length);
                is = grown;
                occupancy[yPos] = is;
            }
            is[xPos] = true;
        }

        public void setSlot(int yPos, int xPos, TableCellBox cellBox) {
            ArrayList<TableCellBox> row = cellRows[yPos];
            // Pads with nulls up to xPos so that set can address the slot; inserting at xPos would
            // shift later entries instead.
            if (xPos >= row.size()) {
                int dx = xPos - row.size() + 1;
                for (int i = 0; i < dx; i++) {
                    row.add(null); // not add(xPos, cellBox) !!!
                }
            }
            // Two cells claiming the same slot raises an error rather than one silently
            // overwriting the other.
            if (row.get(xPos) != null) {
                throw new IllegalStateException("grid slot already occupied: " + cellBox + " overwrites " + row.get(xPos));
            }
            row.set(xPos, cellBox);
        }

        public boolean isOccupied(int y, int x) {
            boolean[] is = occupancy[y];
            // A row whose occupancy is still null, or a column beyond its array, counts as free.
            return is != null && (x >= 0 && x < is.length) ? is[x] : false;
        }
    }
}
