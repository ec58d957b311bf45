/*
 * Keeps a rows × columns grid of `BorderSegment` objects for one orientation of table border
 * lines. Each segment is created lazily on first access through `getSegment`, so edges that are
 * never touched allocate nothing. Every segment it creates inherits the matrix default color and
 * learns from the matrix whether it sits in the last row or column. The max helpers scan a row or
 * column slice for the widest segment.
 */
package com.dallator.xml.core.view.table2;

import com.dallator.util.TextUtils;

import java.awt.Color;

/**
 * 2D matrix for layout of table borders.
 *
 */
final class SegmentMatrix {

    /** Orientation of this segment. */
    private final boolean rowOriented;

    /**
     * Together with `columnCount`, bounds `getSegment`; positions outside these bounds yield null
     * rather than an exception.
     */
    private final int rowCount;

    private final int columnCount;

    /** Border segments, indexed by row and column. */
    private final BorderSegment[][] segments;

    /**
     * Default color handed to each new `BorderSegment`.
     */
    final Color color;

    public SegmentMatrix(final boolean rowOriented, final int rowCount, final int columnCount, final Color color) {
        this.rowOriented = rowOriented;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        // Allocated full of nulls; entries are filled in only by `getSegment`.
        segments = new BorderSegment[rowCount][columnCount];
        this.color = color;
    }

    public boolean isRowOriented() {
        return rowOriented;
    }

    public boolean isColumnOriented() {
        return !rowOriented;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * An empty matrix holds no segments, so every `getSegment` call on it returns null.
     */
    public boolean isEmpty() {
        return getRowCount() == 0 || getColumnCount() == 0;
    }

    public BorderSegment maxInRow(int row) {
        return maxInRange(row, 0, getColumnCount());
    }

    /**
     * Clamps the column range to the matrix, so `from` = -2 and `length` = 5 on a 4-column matrix
     * scans columns 0 to 2. Ties keep the earliest segment because only a strictly greater width
     * replaces it. An empty range or an out-of-range row returns null.
     */
    public BorderSegment maxInRange(int row, int from, int length) {
        if (row < 0 || row >= getRowCount()) {
            return null;
        }
        int endColumn = from + length;
        if (from < 0) {
            from = 0;
        }
        if (endColumn > getColumnCount()) {
            endColumn = getColumnCount();
        }
        BorderSegment maxSegment = null;
        for (int i = from; i < endColumn; i++) {
            // `getSegment` takes the column first, then the row.
            final BorderSegment segment = getSegment(i, row);
            if (maxSegment == null || segment.getWidth() > maxSegment.getWidth()) {
                maxSegment = segment;
            }
        }
        return maxSegment;
    }

    public BorderSegment maxInColumn(int column) {
        return maxInColumnRange(column, 0, getRowCount());
    }

    /**
     * Applies the same clamping and tie rule as `maxInRange`, but runs down a column across rows.
     */
    public BorderSegment maxInColumnRange(int column, int from, int length) {
        if (column < 0 || column >= getColumnCount()) {
            return null;
        }
        int endRow = from + length;
        if (from < 0) {
            from = 0;
        }
        if (endRow > getRowCount()) {
            endRow = getRowCount();
        }
        BorderSegment maxSegment = null;
        for (int i = from; i < endRow; i++) {
            final BorderSegment segment = getSegment(column, i);
            if (maxSegment == null || segment.getWidth() > maxSegment.getWidth()) {
                maxSegment = segment;
            }
        }
        return maxSegment;
    }

    /**
     * Returns the segment in the first or last column of the row directly; no widths are compared.
     */
    public BorderSegment maxInRowAt(int row, boolean first) {
        return first ? getSegment(0, row) : getSegment(getColumnCount() - 1, row);
    }

    /**
     * Returns the segment in the first or last row of the column directly; no widths are compared.
     */
    public BorderSegment maxInColumnAt(int column, boolean first) {
        return first ? getSegment(column, 0) : getSegment(column, getRowCount() - 1);
    }

    /**
     * Creates and caches the segment on first request, so repeated calls for the same position
     * return the same object along with its accumulated updates.
     */
    public BorderSegment getSegment(int column, int row) {
        if (row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount()) {
            return null;
        }
        if (segments[row][column] == null) {
            segments[row][column] = new BorderSegment(this, row, column);
        }
        return segments[row][column];
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(isRowOriented() ? "RowMatrix" : "ColumnMatrix");
        sb.append("[rows=");
        sb.append(getRowCount());
        sb.append(",columns=");
        sb.append(getColumnCount());
        sb.append("]:\n");
        for (int row = 0; row < getRowCount(); row++) {
            for (int column = 0; column < getColumnCount(); column++) {
                // Prints only widths, each padded to eight characters, one matrix row per line.
                final String text = "" + getSegment(column, row).getWidth();
                sb.append(TextUtils.pad(text, 8, ' ', false));
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
