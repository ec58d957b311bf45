/*
 * Stores a grid of TableCell border records indexed by row and column, creating each cell on its
 * first access. The row-major flag tells cells which edges are outer, and the default color
 * becomes each new cell's starting color. After seal, TableCell.setEdge refuses changes. The max
 * queries return the widest cell within a clipped row or column range.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.util.StringUtils;

import java.awt.Color;

public class CellMatrix {

    private final boolean rowMajor;
    private final int rowCount;
    private final int columnCount;
    /**
     * Indexed [row][column], while getCell takes (column, row); keep the argument order in mind.
     */
    private final TableCell[][] cells;
    /**
     * Read by the TableCell constructor as the initial color of each cell.
     */
    final Color color;
    private boolean sealed;

    public CellMatrix(boolean rowMajor, int rowCount, int columnCount, Color defaultColor) {
        this.rowMajor = rowMajor;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.cells = new TableCell[rowCount][columnCount];
        this.color = defaultColor;
    }

    public boolean isRowMajor() {
        return rowMajor;
    }

    public boolean isColumnMajor() {
        return !rowMajor;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public boolean isEmpty() {
        return getRowCount() == 0 || getColumnCount() == 0;
    }

    /**
     * One-way: nothing here clears the flag, so after sealing, every setEdge on this matrix's
     * cells throws.
     */
    void seal() {
        sealed = true;
    }

    boolean isSealed() {
        return sealed;
    }

    public TableCell maxInRow(int row) {
        return maxInRowRange(row, 0, getColumnCount());
    }

    /**
     * The range is clipped to the matrix. For example, column -2 with count 5 on a 10-column
     * matrix scans columns 0 to 2. Ties keep the earliest cell, because only a strictly greater
     * width replaces the result. An empty range returns null. Every scanned slot gets a cell
     * created through getCell.
     */
    public TableCell maxInRowRange(int row, int column, int columnCount) {
        if (row >= 0 && row < getRowCount()) {
            int fromIndex = column;
            int toIndexExclusive = column + columnCount;
            if (fromIndex < 0) {
                fromIndex = 0;
            }
            if (toIndexExclusive > getColumnCount()) {
                toIndexExclusive = getColumnCount();
            }
            TableCell result = null;
            for (int x = fromIndex; x < toIndexExclusive; x++) {
                TableCell sample = getCell(x, row);
                if (result == null || sample.getWidth() > result.getWidth()) {
                    result = sample;
                }
            }
            return result;
        } else {
            return null;
        }
    }

    public TableCell maxInColumn(int column) {
        return maxInColumnRange(column, 0, getRowCount());
    }

    /**
     * Same clipping and tie rule as maxInRowRange, applied along a column.
     */
    public TableCell maxInColumnRange(int column, int row, int rowCount) {
        if (column >= 0 && column < getColumnCount()) {
            int fromIndex = row;
            int toIndexExclusive = row + rowCount;
            if (fromIndex < 0) {
                fromIndex = 0;
            }
            if (toIndexExclusive > getRowCount()) {
                toIndexExclusive = getRowCount();
            }
            TableCell result = null;
            for (int y = fromIndex; y < toIndexExclusive; y++) {
                TableCell sampleLine = getCell(column, y);
                if (result == null || sampleLine.getWidth() > result.getWidth()) {
                    result = sampleLine;
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * On a matrix with zero columns this asks for column -1 and gets null.
     */
    public TableCell getRowEdgeCell(int row, boolean first) {
        return getCell(first ? 0 : getColumnCount() - 1, row);
    }

    public TableCell getColumnEdgeCell(int column, boolean first) {
        return getCell(column, first ? 0 : getRowCount() - 1);
    }

    /**
     * Returns null outside the grid; otherwise it creates the cell on first access, so repeated
     * calls return the same instance.
     */
    public TableCell getCell(int column, int row) {
        if (row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount()) {
            return null;
        }
        if (cells[row][column] == null) {
            cells[row][column] = new TableCell(this, row, column);
        }
        return cells[row][column];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(isRowMajor() ? "RowMatrix" : "ColumnMatrix");
        sb.append("[rows=");
        sb.append(getRowCount());
        sb.append(",columns=");
        sb.append(getColumnCount());
        sb.append("]:\n");
        // Reading every slot through getCell fills the whole grid with cells.
        for (int y = 0; y < getRowCount(); y++) {
            for (int x = 0; x < getColumnCount(); x++) {
                String num = "" + getCell(x, y).getWidth();
                sb.append(StringUtils.pad(num, 8, ' ', false));
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
