/*
 * Immutable rectangle of grid lines with a column mask and a row mask, used to ask whether a given
 * line in either dimension belongs to the region. The start and end pairs bound the region, and
 * the size getters derive its extent from them. The boolean-dimension accessors let callers pick
 * columns (true) or rows (false) without branching. Membership tests take indices relative to the
 * start, not absolute line numbers.
 */
package com.dallator.xml.core.view.grid;

final class GridRegion {
    /**
     * Shared instance with zero extent and null masks, so every membership test on it returns
     * false.
     */
    public static final GridRegion EMPTY = new GridRegion();

    private final int columnStart;
    private final int columnEnd;
    private final int rowStart;
    private final int rowEnd;
    private final int startInset;
    private final int endInset;
    /**
     * Per-column mask indexed from 0 relative to columnStart. Null means no column is contained,
     * and an empty array means every column inside the size is contained. The array is stored as
     * passed, not copied.
     */
    private final boolean[] columnFlags;
    private final boolean[] rowFlags;
    private final int columnBefore, columnAfter;
    private final int rowBefore, rowAfter;

    public GridRegion() {
        this.columnStart = this.columnEnd = 0;
        this.rowStart = this.rowEnd = 0;
        this.startInset = this.endInset = 0;
        this.columnFlags = this.rowFlags = null;
        // The empty region uses -1 for its before and after values instead of a line index.
        this.columnBefore = this.columnAfter = -1;
        this.rowBefore = this.rowAfter = -1;
    }

    public GridRegion(int columnStart, int columnEnd, int rowStart, int rowEnd, int startInset, int endInset,
                      boolean[] columnFlags, boolean[] rowFlags,
                      int columnBefore, int columnAfter, int rowBefore, int rowAfter) {
        this.columnStart = columnStart;
        this.columnEnd = columnEnd;
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.startInset = startInset;
        this.endInset = endInset;
        this.columnFlags = columnFlags;
        this.rowFlags = rowFlags;
        this.columnBefore = columnBefore;
        this.columnAfter = columnAfter;
        this.rowBefore = rowBefore;
        this.rowAfter = rowAfter;
    }

    public int getStartInset() {
        return startInset;
    }

    public int getEndInset() {
        return endInset;
    }

    public int getRowStart() {
        return rowStart;
    }

    public int getColumnStart() {
        return columnStart;
    }

    public int getColumnEnd() {
        return columnEnd;
    }

    public int getRowEnd() {
        return rowEnd;
    }

    /**
     * Extent is end minus start, for example columns 2 to 5 give 3; nothing here keeps end at or
     * above start.
     */
    public int getColumnSize() {
        return columnEnd - columnStart;
    }

    public int getRowSize() {
        return rowEnd - rowStart;
    }

    public int getStart(boolean columnDimension) {
        return columnDimension ? getColumnStart() : getRowStart();
    }

    public int getEnd(boolean columnDimension) {
        return columnDimension ? getColumnEnd() : getRowEnd();
    }

    public int getBefore(boolean columnDimension) {
        return columnDimension ? columnBefore : columnAfter;
    }

    public int getAfter(boolean columnDimension) {
        return columnDimension ? rowBefore : rowAfter;
    }

    /**
     * True selects the column mask and false the row mask, with the same relative indexing.
     */
    public boolean isFlagged(int line, boolean columnDimension) {
        return columnDimension ? containsColumn(line) : containsRow(line);
    }

    public boolean containsColumn(int x) {
        return x >= 0 && x < getColumnSize() && columnFlags != null && (columnFlags.length == 0 || columnFlags[x]);
    }

    public boolean containsRow(int y) {
        return y >= 0 && y < getRowSize() && rowFlags != null && (rowFlags.length == 0 || rowFlags[y]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[bounds[");
        sb.append("c=");
        sb.append(getColumnStart());
        sb.append(",r=");
        sb.append(getRowStart());
        sb.append("]-[");
        sb.append("c=");
        sb.append(getColumnEnd());
        sb.append(",r=");
        sb.append(getRowEnd());
        sb.append("]]");
        return sb.toString();
    }
}
