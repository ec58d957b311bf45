/*
 * Tracks a rectangle of column and row indices, from minColumn to maxColumn and from minRow to
 * maxRow, that only grows and keeps its cell count near a limit. Callers reset it with a limit and
 * then ask it to extend toward wanted bounds. extend grows the range up to the limit and spreads
 * new columns or rows over both sides through the distribute helpers. expandColumnsToFit and
 * expandRowsToFit fill the remaining budget along one axis. Width and height are max minus min, so
 * the area is their product.
 */
package com.dallator.xml.core.view.css.grid;

/* package */ final class GridExtent {

    /**
     * Cell budget for the range; reset replaces it, and copyFrom copies it along with the bounds.
     */
    private int maxCellCount = 1000;
    private int minColumn;
    private int maxColumn;
    private int minRow;
    private int maxRow;

    public int getMaxCellCount() {
        return maxCellCount;
    }

    public int getMinColumn() {
        return minColumn;
    }

    public int getMaxColumn() {
        return maxColumn;
    }

    public int getColumnBound(boolean high) {
        return high ? maxColumn : minColumn;
    }

    public int getWidth() {
        return (maxColumn - minColumn);
    }

    public int getMinRow() {
        return minRow;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public int getRowBound(boolean high) {
        return high ? maxRow : minRow;
    }

    public int getHeight() {
        return (maxRow - minRow);
    }

    /**
     * main selects the column axis, otherwise the row axis; getMaxEdge and getSize make the same
     * choice.
     */
    public int getMinEdge(boolean main) {
        return main ? minColumn : minRow;
    }

    public int getMaxEdge(boolean main) {
        return main ? maxColumn : maxRow;
    }

    public int getSize(boolean main) {
        return main ? getWidth() : getHeight();
    }

    public int getArea() {
        return (getWidth() * getHeight());
    }

    public void reset(int maxCellCount) {
        this.maxCellCount = GridToolkit.clampCount(maxCellCount);
        this.minColumn = 0;
        this.maxColumn = 0;
        this.minRow = 0;
        this.maxRow = 0;
    }

    public void copyFrom(GridExtent ext) {
        this.maxCellCount = ext.maxCellCount;
        this.minColumn = ext.minColumn;
        this.maxColumn = ext.maxColumn;
        this.minRow = ext.minRow;
        this.maxRow = ext.maxRow;
    }

    public void extendAlong(int minEdge, int maxEdge, boolean vertical) {
        if (vertical)
            extendRows(minEdge, maxEdge);
        else
            extendColumns(minEdge, maxEdge);
    }

    public void extendRows(int rowMin, int rowMax) {
        extend(rowMin, minRow, rowMax, maxRow);
    }

    public void extendColumns(int columnMin, int columnMax) {
        extend(minColumn, columnMin, maxColumn, columnMax);
    }

    // This method is used to extend the grid so that it can contain the new grid boundaries.
    // It ensures that the number of grid cells does not exceed the limit imposed by the implementation.
    public void extend(int columnMin, int rowMin, int columnMax, int rowMax) {
        // Widens the request to its union with the current range, so the range never shrinks;
        // after this, hSpan is at least nRows and vSpan at least nColumns.
        if (rowMin > minRow) rowMin = minRow;
        if (rowMax < maxRow) rowMax = maxRow;
        if (columnMin > minColumn) columnMin = minColumn;
        if (columnMax < maxColumn) columnMax = maxColumn;

        int nRows = getHeight();
        int nColumns = getWidth();
        // Spans are computed as long so that a very wide request cannot overflow int.
        long hSpan = ((long) rowMax - rowMin);
        long vSpan = ((long) columnMax - columnMin);

        // Check early exit.
        if ((hSpan == nRows) && (vSpan == nColumns)) {
            // The bounds are already contained.
            return;
        }

        // With no rows only columns can grow, capped at the limit. Because of the early exit,
        // vSpan differs from nColumns here, so distributeColumns gets a nonzero padding total.
        if (hSpan == 0) {
            if (nColumns >= maxCellCount) {
                // The cell limit is already hit.
                return;
            }

            distributeColumns(columnMin, columnMax, (int) Math.min(vSpan, maxCellCount), nColumns);
            return;
        }

        if (vSpan == 0) {
            if (nRows >= maxCellCount) {
                // The cell limit is already hit.
                return;
            }

            distributeRows(rowMin, rowMax, (int) Math.min(hSpan, maxCellCount), nRows);
            return;
        }

        // The whole union is adopted when its area fits; the product is taken in double to avoid
        // overflow. Example: with limit 1000, a union of 20 rows by 40 columns gives 800, so the
        // bounds become the union.
        if (((double) hSpan * vSpan) <= maxCellCount) {
            // The new bounds fit within the cell limit.
            if (rowMin < minRow) minRow = rowMin;
            if (rowMax > maxRow) maxRow = rowMax;
            if (columnMin < minColumn) minColumn = columnMin;
            if (columnMax > maxColumn) maxColumn = columnMax;
            return;
        }

        if ((nRows * nColumns) >= maxCellCount) {
            // The cell limit is already hit.
            return;
        }

        // An empty axis gets one row, placed below zero when the union ends at or before 0 and
        // above otherwise, so later counts and ceiling divisions have a nonzero count.
        if (nRows == 0) {
            if (rowMax <= 0) minRow = maxRow - 1;
            else maxRow = minRow + 1;
            nRows = 1;
        }

        if (nColumns == 0) {
            if (columnMax <= 0) minColumn = maxColumn - 1;
            else maxColumn = minColumn + 1;
            nColumns = 1;
        }

        // The axis with the larger requested span is sized from the request's proportions, and the
        // other axis takes what the limit leaves. Example: limit 1000, one current row and column,
        // union of 100 rows by 40 columns; limitExtent gives round(sqrt(1000 / 2.5)) = 20 columns,
        // then maxCellsAlong(20, 1) gives 50 rows, for 1000 cells.
        if (hSpan >= vSpan) {
            int nColumns1 = limitExtent(((double) hSpan) / vSpan, nRows, vSpan);
            if (nColumns1 > nColumns) distributeColumns(columnMin, columnMax, nColumns1, nColumns);
            int nRows1 = maxCellsAlong(getWidth(), getHeight());
            if ((nRows1 != -1) && (nRows1 > nRows)) distributeRows(rowMin, rowMax, nRows1, nRows);
        } else {
            int nRows1 = limitExtent(((double) vSpan) / hSpan, nColumns, hSpan);
            if (nRows1 > nRows) distributeRows(rowMin, rowMax, nRows1, nRows);
            int nColumns1 = maxCellsAlong(getHeight(), getWidth());
            if ((nColumns1 != -1) && (nColumns1 > nColumns)) distributeColumns(columnMin, columnMax, nColumns1, nColumns);
        }
    }

    /**
     * Returns the count along one axis so that count squared times the ratio is about
     * maxCellCount. The count is capped by ceil(maxCellCount / nOrthagonal) and by the requested
     * span maxOrthagonal.
     */
    private int limitExtent(double streamRatio, int nOrthagonal, long maxOrthagonal) {
        int maxAlong = (int) Math.round(Math.sqrt(maxCellCount / streamRatio));

        // (maxCellCount - 1) / n + 1 is ceiling division for positive counts; for example, 1000
        // over 3 gives 334.
        int maxBySize = (maxCellCount - 1) / nOrthagonal + 1;
        if (maxAlong > maxBySize) maxAlong = maxBySize;

        if (maxAlong > maxOrthagonal) maxAlong = (int) maxOrthagonal;
        return maxAlong;
    }

    // Spreads the added columns over both sides in proportion to the requested padding on each side.
    private void distributeColumns(int columnMin, int columnMax, int newColumns, int columns) {
        long columnMinPad = ((long) minColumn - columnMin);
        long columnMaxPad = ((long) columnMax - maxColumn);
        long columnTotalPad = columnMinPad + columnMaxPad;
        int deltaColumns = newColumns - columns;
        // The max side gets its share rounded down and the min side takes the rest. Example:
        // columns 0 to 2, request -3 to 5, 4 columns wanted; pads are 3 and 3, delta is 2, the max
        // side gets 3*2/6 = 1, so the bounds become -1 to 3.
        long columnMaxDelta = (columnMaxPad * deltaColumns) / columnTotalPad;
        minColumn -= (deltaColumns - columnMaxDelta);
        maxColumn += columnMaxDelta;
    }

    // Spreads the added rows over both sides in proportion to the requested padding on each side.
    private void distributeRows(int rowMin, int rowMax, int newRows, int rows) {
        long rowMinPad = ((long) minRow - rowMin);
        long rowMaxPad = (long) rowMax - maxRow;
        long rowTotalPad = rowMinPad + rowMaxPad;
        int deltaRows = newRows - rows;
        // Same split as for columns: the rounded-down share goes to the max side and the remainder
        // to the min side.
        long rowMaxDelta = (rowMaxPad * deltaRows) / rowTotalPad;
        minRow -= (deltaRows - rowMaxDelta);
        maxRow += rowMaxDelta;
    }

    public void expandToFit(boolean main) {
        if (main)
            expandColumnsToFit();
        else
            expandRowsToFit();
    }

    /**
     * Only grows. maxCellsAlong returns a count only while the area is below the limit, and that
     * count is then at least the current width.
     */
    public void expandColumnsToFit() {
        int maxColumns = maxCellsAlong(getHeight(), getWidth());
        if (maxColumns != -1) maxColumn = minColumn + maxColumns;
    }

    public void expandRowsToFit() {
        int maxRows = maxCellsAlong(getWidth(), getHeight());
        if (maxRows != -1) maxRow = minRow + maxRows;
    }

    /**
     * Returns ceil(maxCellCount / nDontCare) as the size along the other axis, or -1 when
     * nDontCare is 0 or the area already reaches the limit.
     */
    private int maxCellsAlong(int nDontCare, int nDoCare) {
        if (nDontCare != 0) {
            if ((nDontCare * nDoCare) >= maxCellCount) {
                // The grid limit is already hit.
                return -1;
            }

            return (maxCellCount - 1) / nDontCare + 1;
        }

        return -1;
    }
    
    // Returns a string representation of the content of this grid.
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName());
        b.append("[maxCellCount=");
        b.append(getMaxCellCount());
        b.append(", bounds=[c=");
        b.append(getMinColumn());
        b.append(",r=");
        b.append(getMinRow());
        b.append("]-[c=");
        b.append(getMaxColumn());
        b.append(",r=");
        b.append(getMaxRow());
        b.append("]]");
        return b.toString();
    }
}
