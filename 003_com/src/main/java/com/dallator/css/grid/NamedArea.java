package com.dallator.css.grid;

/**
 * Marks the begin and end of an area of cells sharing same name in a {@link NamedGrid}.
 *
 * Represents a cell group in a grid definition for named areas.
 *
 */
public final class NamedArea {

    private final String name;
    private final int startColumn;
    private final int firstRow;

    private final int endColumn;
    /**
     * This is the only mutable bound. extendRow() grows it while the parser finds the same span on
     * following rows.
     */
    private int lastRow;

    /**
     * Marks a cell that belongs to no area; GridParser skips these cells when grouping.
     */
    public static final String NULL_CELL = ".";

    /**
     * Creates a new named cell group
     */
    private NamedArea(String name, int startColumn, int startRow, int endColumn) {
        this.name = name;
        this.startColumn = startColumn;
        firstRow = startRow;
        this.endColumn = endColumn;
        lastRow = startRow;
    }

    /**
     * Returns null for a null name or when startColumn > endColumn. startRow is not checked.
     */
    public static NamedArea create(String name, int startColumn, int startRow, int endColumn) {
        if (name == null) {
            return null;
        }
        if (startColumn > endColumn) {
            return null;
        }
        return new NamedArea(name, startColumn, startRow, endColumn);
    }

    /**
     * Package-private, so only code in this package can grow an area, and only down by one row at
     * a time.
     */
    void extendRow() {
        lastRow++;
    }

    /**
     * @return the name of this named cell group
     */
    public String getName() {
        return name;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public int getEndColumn() {
        return endColumn;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastRow() {
        return lastRow;
    }

    /**
     * The column flag chooses columns or rows; the end flag chooses the inclusive last index or
     * the first.
     */
    public int getBound(boolean column, boolean end) {
        if (column) {
            return end ? endColumn : startColumn;
        }
        return end ? lastRow : firstRow;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("[");
        buf.append(name).append(": ");
        buf.append("(").append(getStartColumn()).append(",").append(getFirstRow()).append(")");
        buf.append(" ");
        buf.append("(").append(getEndColumn()).append(",").append(getLastRow()).append(")");
        buf.append("]");
        return buf.toString();
    }
}
