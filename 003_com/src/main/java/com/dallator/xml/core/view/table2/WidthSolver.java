package com.dallator.xml.core.view.table2;

/**
 * The column boxes of one table with their width totals and positions. {@link ColumnWidthCalculator}
 * sets the column widths through it (layoutColumns); cells read their horizontal positions from the
 * column boxes, which lay themselves out on first request (ensureColumnLaidOut).
 */
public final class WidthSolver {

    private final TableColumns columns;

    private ColumnBox[] boxes = new ColumnBox[0];

    /** Sums of the columns' widths, kept in step by the ColumnBox setters. */
    float totalWidth;
    float totalMinWidth;
    float totalMaxWidth;

    /** Set from TableLayout.isLeftToRight(), which reports the table's left-to-right direction. */
    private boolean leftToRight = true;

    private float horizontalSpacing;

    private float tableWidth;

    public WidthSolver(TableColumns columns) {
        this.columns = columns;
    }

    /** @return the col and colgroup information of the table */
    public TableColumns getColumns() {
        return columns;
    }

    public void setLeftToRight(boolean leftToRight) {
        this.leftToRight = leftToRight;
    }

    /**
     * The value set by setLeftToRight: cells take the first spanned column as their start box when it
     * is true (positions counted from the left edge), the last one otherwise.
     */
    public boolean isLeftToRight() {
        return leftToRight;
    }

    public void setHorizontalSpacing(float horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        markColumnChanged(0);
    }

    /** @return the spacing between two columns */
    public float getColumnSpacing() {
        return horizontalSpacing;
    }

    /** @return the spacing of all columns: between them and at both table edges */
    public float getTableSpacing() {
        return boxes.length > 0 ? (boxes.length + 1) * horizontalSpacing : 0;
    }

    /**
     * Creates the column boxes for a new column count.
     *
     * @return whether the count changed
     */
    public boolean setColumnCount(int count) {
        if (count == boxes.length) {
            return false;
        }
        boxes = new ColumnBox[count];
        for (int i = 0; i < count; i++) {
            boxes[i] = new ColumnBox(this, i);
        }
        totalWidth = 0;
        totalMinWidth = 0;
        totalMaxWidth = 0;
        return true;
    }

    public int getColumnCount() {
        return boxes.length;
    }

    /** @return the column box of the given index, null when out of range */
    public ColumnBox getColumn(int index) {
        return index >= 0 && index < boxes.length ? boxes[index] : null;
    }

    public ColumnBox getColumnBox(int index) {
        return getColumn(index);
    }

    /** Resets the widths of all columns. */
    public void reset() {
        for (ColumnBox box : boxes) {
            box.reset();
        }
    }

    /** @return the sum of the columns' minimum widths plus the table spacing */
    public float getMinimumWidth() {
        return totalMinWidth + getTableSpacing();
    }

    /** @return the sum of the columns' maximum widths plus the table spacing */
    public float getMaximumWidth() {
        return totalMaxWidth + getTableSpacing();
    }

    public void useMinimumWidth() {
        for (ColumnBox box : boxes) {
            box.setWidth(box.getMinWidth());
        }
    }

    public void useMaximumWidth() {
        for (ColumnBox box : boxes) {
            box.setWidth(box.getMaxWidth());
        }
    }

    /**
     * Sets the column widths for the available width.
     *
     * @param updateWidths false to compute only the columns' minimum and maximum widths
     */
    public void layoutColumns(TableLayout table, float availableWidth, boolean updateWidths) {
        float width = new ColumnWidthCalculator(table).distributeWidth(this, availableWidth, updateWidths);
        if (updateWidths) {
            tableWidth = width;
        }
    }

    /** @return the table width resolved by the last layoutColumns that updated the widths */
    public float getTableWidth() {
        return tableWidth;
    }

    /** A column width changed: the positions are computed again when next requested. */
    void markColumnChanged(int index) {
        for (ColumnBox box : boxes) {
            box.laidOut = false;
        }
    }

    /**
     * Computes the start position (layoutWidth) of every column: the spacing, then each column's width
     * and the spacing, from the left edge in column order, or from the right-most column first when the
     * table is laid out right to left.
     */
    void ensureColumnLaidOut(int index) {
        float position = horizontalSpacing;
        for (int i = 0; i < boxes.length; i++) {
            ColumnBox box = boxes[leftToRight ? i : boxes.length - 1 - i];
            box.layoutWidth = position;
            box.laidOut = true;
            position += box.getWidthValue() + horizontalSpacing;
        }
    }

    /**
     * @return the position of the column boundary before the given column in column order (its left
     * edge left to right, its right edge right to left); the column count gives the boundary after the
     * last column
     */
    public float getPosition(int line) {
        if (boxes.length == 0) {
            return 0;
        }
        if (line < boxes.length) {
            ColumnBox box = getColumn(Math.max(line, 0));
            return leftToRight ? box.getLayoutWidth() : box.getOuterWidth();
        }
        ColumnBox last = getColumn(boxes.length - 1);
        return leftToRight ? last.getOuterWidth() : last.getLayoutWidth();
    }
}
