package com.dallator.xml.core.view.table2;

import com.dallator.util.ClassNames;
import com.dallator.xml.core.view.layout.BoxTreeBuilder;

import java.util.Objects;

/**
 * Resolver for spanning columns and rows. For the purpose of resolving spans, we construct a two-dimensional cell grid
 * and count out all spans.
 *
 */
final class SpanResolver {

    private final TableLayout grid;

    /**
     * The arrays grow on demand and are replaced at each resolveSpans() run. Indexes past the end
     * count as unmarked.
     */
    private boolean[] usedColumns = ClassNames.EMPTY_BOOLEANS;

    private boolean[] usedRows = ClassNames.EMPTY_BOOLEANS;

    /**
     * Column span resolver.
     *
     * @param layout
     *            layout to create spans for
     */
    public SpanResolver(TableLayout layout) {
        grid = Objects.requireNonNull(layout);
    }

    /**
     * Resolve spanning.
     */
    public void resolveSpans() {
        // clear row and column marks
        clearMarks();

        // we may have changed this
        grid.clearColumnOffsets();

        final int tableWidth = grid.getGeometry().getColumnCount();
        // Clear layout caches
        grid.getBox().forEachColumn(true, true, cell -> {
            cell.resetLayoutCache();
        });

        // Find the widest row and split spans
        int width = computeMaxCellSpan();

        // For each column that is required to be collapsed,
        // add a virtual line in the span array.
        final int[] splitArray = computeSplitArray(tableWidth, width);
        // A null result means no column collapses, so the offsets cleared above stay cleared.
        if (splitArray != null) {
            grid.setColumnOffsets(splitArray);

            // Compute new position of the cells
            assignSpanPositions();
            // Maps the uncollapsed width through the new offsets to the collapsed column count.
            width = grid.getColumnOffset(width);
        }

        // Update the column count
        width = Math.max(width, tableWidth);
        grid.onColumnChanged(width);

        // Make layout valid
        grid.getBox().forEachRow(true, true, group -> {
            group.invalidateGrid();
        });
    }

    /**
     * Resolve spans in one row group.
     *
     * @param group row group
     */
    public void layoutRow(final RowGroupBox group) {

        // Clear layout caches
        group.forEachCell(cell -> {
            // The caches must be clear before the shared data is rewritten.
            cell.resetLayoutCache();
        });

        // Find the widest row and assign correct table cell coordinates
        // to shared data.
        computeRowWidth(group, false);

        // Assign edge columns
        assignCellEdges(group);

        // Make the layout valid
        group.invalidateGrid();
    }

    /**
     * Compute maximal width of this layout by counting out the number of spanned columns.
     * This also splits spans for non existing columns.
     *
     * @return column count
     */
    private int computeMaxCellSpan() {
        int width = 0;
        TableBox table = grid.getBox();
        // Walks this table and every later twin through getNextTwin(); the result is the widest
        // row over all of them.
        while (table != null) {
            // Resolve spans in each row
            RowGroupBox rowGroup = table.findRowAcrossSections(true, false);
            while (rowGroup != null) {
                width = Math.max(width, computeRowWidth(rowGroup, true));
                rowGroup = rowGroup.findSiblingGroup(true, false);
            }

            // Split spanned body rows
            splitSpans(table);

            table = (TableBox) table.getNextTwin();
        }
        return width;
    }

    /**
     * Compute row width for one row group.
     *
     * @param group table layout to update
     * @param resolveSpans also resolve colspan and mark used columns and rows
     * @return max x coordinate
     */
    private int computeRowWidth(final RowGroupBox group, boolean resolveSpans) {
        // An empty group adds no width.
        final TableRow startRow = group.getFirstRow();
        if (startRow == null) {
            return 0; // empty group
        }

        // Create the 2D array preserving the span information. Outer array per rows, inner arrays per column, field is true if the cell in this column occupies this position in the row.
        final boolean[][] rows = new boolean[group.getChildCount()][];
        // Initialize array to zero length array. This is needed for isOccupied()
        for (int i = 0; i < rows.length; i++) {
            // Every row starts empty, so isOccupied() sees free columns instead of a null array.
            rows[i] = ClassNames.EMPTY_BOOLEANS;
        }

        // Iterate over all table rows
        TableRow tableRow = startRow;
        // rowIndex indexes rows, which has one entry per child of the group, so the rows walked
        // must not outnumber the children.
        int rowIndex = 0;
        int rowWidth = 0;
        do {
            rowWidth = Math.max(rowWidth, computeBlockWidth(tableRow, rowIndex, rows, resolveSpans));
            tableRow = tableRow.getNextRow();
            rowIndex++;
        } while (tableRow != null);
        // computed row width is one larger than the maximal cell column
        return rowWidth;
    }

    /**
     * Compute column spans for one table row.
     *
     * @param startRow start row
     * @param rowIndex index of row in row group
     * @param rows row matrix
     * @param resolveSpans also resolve colspan and collect row / column usage information
     * @return max col for this row
     */
    private int computeBlockWidth(final TableRow startRow, final int rowIndex, final boolean[][] rows, boolean resolveSpans) {
        // Get iterator for cells in current row
        TableCell2 tableCell = startRow.getFirstCell();
        // A row without cells adds no width.
        if (tableCell == null) {
            return 0; // row without cells
        }

        TableCell2 cell = tableCell;

        // Mark cells in the rows array
        do {
            // Only consider starting cells
            if (!cell.isFirstTwin()) {
                // First pass: continuation twins of cells that started earlier are marked first,
                // so the new cells in the second pass are placed around them.
                TableCell2 startTwin = (TableCell2) cell.getPrevTwin2();
                // Retrieve coordinates of the corner of the span
                final int x = startTwin.getStartColumn();
                final int colspan = startTwin.getBorderBottom2();
                // Mark cells occupied by the current span in the row box
                markOccupied(rowIndex, x, cell.getSpannedRowCount(), colspan, rows);
            }
            cell = cell.getNextCell();
        } while (cell != null);

        // Second pass: cells that start in this row are placed in the first free column, left to
        // right in source order.
        cell = tableCell;
        // Position occupied for each marked cell in the rows array
        int rowWidth = 0;
        do {
            if (cell.isFirstTwin()) {
                // The search starts where the previous cell ended, so cells never move left of an
                // earlier sibling.
                final int firstFreeColumn = findFreeColumn(rows, rowIndex, rowWidth);
                final int colspan = cell.getBorderStart();
                // This is how many of the colspan columns are free before another span is hit. For
                // example, colspan 3 at column 2 with column 4 taken gives 2; with no collision it
                // equals colspan.
                final int pendingColspan = findSpanOffset(colspan, rowIndex, firstFreeColumn, rows);
                final int rowspan = cell.getSpannedRowCount();

                final TableCell sharedData = cell.getSharedCellData();
                // Modify shared data
                sharedData.setStartColumn(firstFreeColumn);
                sharedData.setLayoutColSpan(colspan);
                sharedData.setPendingColSpan(pendingColspan);
                // Mark new position in the matrix
                markOccupied(rowIndex, firstFreeColumn, rowspan, colspan, rows);

                // update col and row usage
                if (resolveSpans) {
                    // usedColumns records the column where a cell ends, and usedRows the column
                    // where a cell starts. computeCollapsedMarks reads both.
                    markColumn(cell.getCellEndColumn() - 1);
                    markRow(cell.getStartColumn());
                }
            }
            // Updated for every cell, twin or not, so the next free-column search begins after it.
            rowWidth = cell.getCellEndColumn();
            cell = cell.getNextCell();
        } while (cell != null);
        return rowWidth;
    }

    /**
     * Mark a column span in the 2D array.
     *
     * @param y0 top left corner row
     * @param x0 top left corner column
     * @param height height of the box
     * @param width width of the box
     * @param rows occupied matrix
     */
    private void markOccupied(final int y0, final int x0, final int height, final int width, final boolean[][] rows) {
        // rows must have an entry for every row from y0 to y0 + height - 1.
        final int yTo = y0 + height;
        final int xTo = x0 + width;
        for (int y = y0; y < yTo; y++) {
            boolean[] array = rows[y];
            if (xTo > array.length) {
                // growSize always returns more than xTo. For example, xTo 4 gives 10 and xTo 20
                // gives 31.
                final boolean[] newRow = new boolean[growSize(xTo)];
                System.arraycopy(array, 0, newRow, 0, array.length);
                rows[y] = newRow;
                array = newRow;
            }
            for (int x = x0; x < xTo; x++) {
                array[x] = true;
            }
        }
    }

    /**
     * Find the first free column in the given row, starting at the given column.
     *
     * @param rows rows array
     * @param rowSpan row index
     * @param startColumn first column to check
     * @return x coordinate of the corner
     */
    private int findFreeColumn(final boolean[][] rows, final int rowSpan, int startColumn) {
        // This always ends, because columns past the end of the row array count as free.
        while (isOccupied(rowSpan, startColumn, rows)) {
            startColumn++;
        }
        return startColumn;
    }

    /**
     * Find out the minimal offset at which the current span covers a column occupied by another span.
     *
     * @param columnsToCheck number of columns to check
     * @param originX row of the origin
     * @param originY column of the origin
     * @param rows occupied matrix
     * @return minimal offset
     */
    private int findSpanOffset(final int columnsToCheck, final int originX, final int originY, final boolean[][] rows) {
        // Offset 0 is skipped because the origin is the free column just found. A colspan of 1 or
        // less returns columnsToCheck unchanged.
        for (int offset = 1; offset < columnsToCheck; offset++) {
            if (isOccupied(originX, originY + offset, rows)) {
                return offset;
            }
        }
        return columnsToCheck;
    }

    /**
     * Test whether the current location is occupied.
     *
     * @param row row
     * @param column column
     * @param rows rows array
     * @return true if include location is occupied
     */
    private boolean isOccupied(final int row, final int column, final boolean[][] rows) {
        final boolean[] array = rows[row];
        // Columns past the end of the array are free.
        return column < array.length ? array[column] : false;
    }

    /**
     * Split spans spanning more rows than are left in the body row group.
     */
    private void splitSpans(final TableBox table) {
        // Only spans in the last body row group are split. Their twins go into the nearest earlier
        // group that has a row.
        final RowGroupBox bodyLastRow = table.getBodyLastRow();
        if (bodyLastRow == null || bodyLastRow.getFirstRow() == null) {
            return;
        }

        // Get the previous group
        RowGroupBox insertionGroup = (RowGroupBox) bodyLastRow.getNextTwin();
        if (insertionGroup == null) {
            return;
            // No row group: normal table columns everywhere
        }
        // Find the first previous group which has a row
        TableRow insertionRow = insertionGroup.getFirstRow();
        while (insertionRow == null) {
            insertionGroup = (RowGroupBox) insertionGroup.getNextTwin();
            if (insertionGroup == null) {
                // No more group: normal table columns everywhere
                return;
            }
            insertionRow = insertionGroup.getFirstRow();
        }

        // Iterate over the rows
        for (TableRow row = bodyLastRow.getFirstRow(); row != null; row = row.getNextRow()) {
            // Iterate over all cells in the row
            for (TableCell2 cell = row.getFirstCell(); cell != null; cell = cell.getNextCell()) {
                // Only the first part of a cell carries the requested row span.
                if (!cell.isLastTwin()) {
                    continue;
                }
                final int rowsRequested = cell.getRowSpan();
                if (rowsRequested <= 1) {
                    // Only span cells
                    continue;
                }
                final int rowsLeft = cell.getRowsRemaining();
                if (rowsRequested <= rowsLeft) {
                    // Row span is shorter than the number of rows
                    // left in the body of the generated table
                    continue;
                }

                // Create a twin cell
                final BoxTreeBuilder producer = grid.getBox().getContextBoxTreeBuilder();
                final TableCell2 twinCell = (TableCell2) producer.createTwin(cell, false);

                // Insert it in the correct position
                insertionRow.insertChild(twinCell, findSplitPoint(insertionRow, cell, twinCell));
                // The twin is laid out only after it has been inserted into its row.
                twinCell.layout();

                // Compute offset spans
                final int deltaRows = rowsRequested - rowsLeft;
                // For example, a rowspan of 5 with 2 rows left gives a delta of 3. The twin spans
                // 4 if the insertion row continues in a previous twin, otherwise 3.
                int rowSpan = insertionRow.hasPrevTwin() ? deltaRows + 1 : deltaRows;
                // Modify existing cells
                cell.setRowSpan(rowsLeft);
                twinCell.setRowSpan(rowSpan);
            }
        }
    }

    /**
     * Compute the insertion point for a split cell.
     *
     * @return cell inside the row at which the split cell should be inserted
     */
    private TableCell2 findSplitPoint(final TableRow insertionRow, final TableCell2 source, final TableCell2 splitCell) {
        TableCell2 cell = insertionRow.getFirstCell();

        final int colStart = source.getStartColumn();
        int cellStart = 0;
        int cellEnd = 0;
        // A starting cell begins where the previous one ended. A continuation takes its twin's
        // real columns. The first cell starting at or after the source column is the insertion
        // point; null means append.
        while (cell != null) {
            if (cell.isFirstTwin()) {
                cellStart = cellEnd;
                cellEnd = cellStart + cell.getBorderStart();
            } else {
                TableCell2 twin = (TableCell2) cell.getPrevTwin2();
                cellStart = Math.max(cellStart, twin.getStartColumn());
                cellEnd = Math.max(cellEnd, twin.getCellEndColumn());
            }
            if (cellStart >= colStart) {
                return cell;
            }
            // Get next cell
            cell = cell.getNextCell();
        }
        // add at the end
        return null;
    }

    private void clearMarks() {
        // The shared empty arrays are never written, because markColumn and markRow copy before
        // storing into an array that is too short.
        usedColumns = ClassNames.EMPTY_BOOLEANS;
        usedRows = ClassNames.EMPTY_BOOLEANS;
    }

    /**
     * Mark a column as used.
     *
     * @param i column index
     */
    private void markColumn(int i) {
        if (i >= usedColumns.length) {
            // Grows to at least i + 1 entries and keeps the existing marks.
            final boolean[] cols = new boolean[growSize(i + 1)];
            System.arraycopy(usedColumns, 0, cols, 0, usedColumns.length);
            usedColumns = cols;
        }
        usedColumns[i] = true;
    }

    /**
     * Mark a row as used.
     *
     * @param i row index
     */
    private void markRow(int i) {
        if (i >= usedRows.length) {
            final boolean[] rws = new boolean[growSize(i + 1)];
            System.arraycopy(usedRows, 0, rws, 0, usedRows.length);
            usedRows = rws;
        }
        usedRows[i] = true;
    }

    /**
     * Check whether a column for an index is marked..
     *
     * @param i column index
     * @return true if marked
     */
    private boolean isColumnMarked(int i) {
        return i >= 0 && i < usedColumns.length ? usedColumns[i] : false;
    }

    /**
     * Check whether a row for an index is marked..
     *
     * @param i row index
     * @return true if marked
     */
    private boolean isRowMarked(int i) {
        return i >= 0 && i < usedRows.length ? usedRows[i] : false;
    }

    /**
     * Find columns which contain no spans and with no contents, flag them to be collapsed. Compute new span array.
     *
     * @param tableWidth number of columns in table box
     * @param maxWidth maximum width
     * @return new span lines
     */
    private int[] computeSplitArray(final int tableWidth, final int maxWidth) {
        if (grid.isFixedLayout() || maxWidth == 0 || tableWidth >= maxWidth) {
            return null;
        }
        boolean[] cols = computeCollapsedMarks(Math.max(tableWidth - 1, 0), maxWidth);
        if (cols == null) {
            return null; // no columns collapsed
        }
        // Create new span lines
        final int[] offsets = new int[maxWidth + 1];
        // offsets[i + 1] counts the columns kept among 0..i, so a collapsed column adds nothing.
        // For example, flags F,T,F give 0,1,1,2.
        offsets[0] = 0;
        int cumulatedOffset = 0;
        for (int i = 0; i < cols.length; i++) {
            if (!cols[i]) {
                cumulatedOffset++;
            }
            offsets[i + 1] = cumulatedOffset;
        }
        // Enable spanning
        return offsets;
    }

    /**
     * Compute new columns state.
     *
     * @param from index to start collapsing columns at
     * @param width maximum width
     * @return true array for collapsed columns, sorted
     */
    private boolean[] computeCollapsedMarks(final int from, final int width) {
        // Column i collapses when no cell ends in column i - 1 and none starts at i. Columns at or
        // before from never collapse, and null means none do.
        boolean[] flags = null;
        for (int i = from + 1; i < width; i++) {
            // find a span line starting with
            // an empty column to the left, no row occupies
            final boolean collapse = !isColumnMarked(i - 1) && !isRowMarked(i);
            if (collapse) {
                // lazy allocation
                if (flags == null) {
                    flags = new boolean[width];
                }
                flags[i] = collapse;
            }
        }
        return flags;
    }

    /**
     * Update cell positions for a new span x offset.
     */
    private void assignSpanPositions() {
        TableBox table = grid.getBox();
        // Covers this table and all later twins, like computeMaxCellSpan, so every cell is
        // remapped.
        while (table != null) {
            // Resolve spans in each row
            RowGroupBox group = table.getFirstChildRow();
            while (group != null) {
                assignCellEdges(group);
                group = group.getNextSiblingGroup();
            }
            table = (TableBox) table.getNextTwin();
        }
    }

    /**
     * Assign span edge columns for shared data.
     */
    private void assignCellEdges(final RowGroupBox group) {
        for (TableRow row = group.getFirstRow(); row != null; row = row.getNextRow()) {
            for (TableCell2 cell = row.getFirstCell(); cell != null; cell = cell.getNextCell()) {
                if (cell.isFirstTwin()) {
                    final int x = cell.getStartColumn();
                    final TableCell sharedData = cell.getSharedCellData();
                    // Both spans and the start column are converted from uncollapsed columns to
                    // collapsed ones through the grid offsets.
                    sharedData.setLayoutColSpan(grid.getSpanWidth(x, cell.getBorderBottom2()));
                    sharedData.setPendingColSpan(grid.getSpanWidth(x, cell.getBorderEnd()));
                    sharedData.setStartColumn(grid.getColumnOffset(x));
                }
            }
        }
    }

    // We'll expand the array size by a 3 / 2 factor.
    static int growSize(int size) {
        // Expand array by 3/2 to increase exponentially, at least by 1
        // to make sure that small growth is not 0
        return Math.max((size * 3 >> 1) + 1, 10);
    }
}
