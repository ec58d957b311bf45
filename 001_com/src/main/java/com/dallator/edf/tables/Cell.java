package com.dallator.edf.tables;

import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * Represents a cell within a table matrix.
 *
 */
public class Cell {

    // === Members ===
    /**
     * The table matrix where this cell is located.
     */
    private final TableMatrix table;
    /**
     * The DOM node that represents this cell originally.
     */
    private final Node cellNode;
    /**
     * The row node containing this cell.
     */
    private final Node row;
    /**
     * The row index of this cell, regardless of whether the cell spans multiple rows or not.
     * This index is counted in <B>table matrix rows</B>.
     */
    private int rowIndex;
    /**
     * The column index of this cell, regardless of whether the cell spans multiple columns or not.
     * This index is counted in <B>table matrix columns</B>.
     */
    private final int colIndex;

    /**
     * Creates an instance of <CODE>Cell</CODE>, determining the row from the cell node.
     */
    Cell(TableMatrix table, Node cellNode, int colIndex) {
        // The row is looked up from the cell node and its index taken from the matrix row list; if
        // the row is not in that list the index is -1.
        this.table = table;
        this.cellNode = cellNode;
        this.row = table.getTableToolkit().getRowForCell(cellNode);
        this.rowIndex = table.getRowNodes().indexOf(row);
        this.colIndex = colIndex;
    }

    /**
     * Creates an instance of <CODE>Cell</CODE> based on a row node.
     */
    Cell(TableMatrix table, Node cellNode, Node row, int rowIndex, int colIndex) {
        this.table = table;
        this.cellNode = cellNode;
        this.row = row;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
    }

    // === Getters ===
    /**
     * Returns the table matrix where this cell is located.
     */
    public TableMatrix getTableMatrix() {
        return this.table;
    }
    /**
     * Returns the underlying DOM node that represents the cell in the internal table model.
     */
    public Node getCellNode() {
        return this.cellNode;
    }
    /**
     * Returns the row node containing this cell.
     */
    public Node getRow() {
        return this.row;
    }
    /**
     * Returns the row index of this cell.
     */
    public int getRowIndex() {
        return this.rowIndex;
    }
    /**
     * Lets the owning matrix shift this cell up after rows above it are removed; a decrement
     * larger than the index gives a negative row index.
     */
    public void decreaseRowIndex(int decrement) {
        this.rowIndex -= decrement;
    }
    /**
     * Returns the column index of this cell.
     */
    public int getColIndex() {
        return this.colIndex;
    }

    // === Status ===
    /**
     * Returns whether this cell is still part of the table matrix.
     */
    boolean isCellNodeInTable() {
        return this.table.getSourceCells().contains(cellNode);
    }

    // === Convenience ===
    /**
     * Returns the next cell in the same row.
     * @param ignoreSpanning If <TT>true</TT> then positions covered by this same spanning
     *                       cell are skipped.
     */
    public Cell getNextCellInRow(boolean ignoreSpanning) {
        // The row array holds one entry per matrix column, so a cell spanning several columns
        // appears at each of those positions.
        Cell[] row = table.getRow(getRowIndex());
        int index = getColIndex() + 1;
        if (index >= row.length) {
            return null;
        }
        Cell cell = row[index];
        if (ignoreSpanning) {
            // Positions covered by the same spanning cell share its node, so equality of nodes
            // marks them; stepping past the last position returns null.
            while (this.cellNode.equals(cell.getCellNode())) {
                ++index;
                if (index == row.length) {
                    return null;
                }
                cell = row[index];
            }
        }
        return cell;
    }
    /**
     * Returns the next cell in the same column.
     * @param ignoreSpanning If <TT>true</TT> then positions covered by this same spanning
     *                       cell are skipped.
     */
    public Cell getNextCellInColumn(boolean ignoreSpanning) {
        // The column array holds one entry per matrix row, so a cell spanning several rows repeats
        // in consecutive entries.
        Cell[] col = table.getColumn(getColIndex());
        int index = getRowIndex() + 1;
        if (index >= col.length) {
            return null;
        }
        Cell cell = col[index];
        if (ignoreSpanning) {
            // Stops at the first entry whose node differs from this cell's node; if every later
            // entry is this same cell, null is returned.
            while (this.cellNode.equals(cell.getCellNode())) {
                ++index;
                if (index == col.length) {
                    return null;
                }
                cell = col[index];
            }
        }
        return cell;
    }
    /**
     * Returns the previous cell in the same row.
     * @param ignoreSpanning If <TT>true</TT> then positions covered by this same spanning
     *                       cell are skipped.
     */
    public Cell getPreviousCellInRow(boolean ignoreSpanning) {
        Cell[] row = table.getRow(getRowIndex());
        int index = getColIndex() - 1;
        if (index < 0) {
            return null;
        }
        // Only the column index is checked here, so a cell in the first column returns null
        // without reading the row.
        Cell cell = row[index];
        if (ignoreSpanning) {
            while (this.cellNode.equals(cell.getCellNode())) {
                --index;
                if (index == -1) {
                    return null;
                }
                cell = row[index];
            }
        }
        return cell;
    }
    /**
     * Returns the previous cell in the same column.
     * @param ignoreSpanning If <TT>true</TT> then positions covered by this same spanning
     *                       cell are skipped.
     */
    public Cell getPreviousCellInColumn(boolean ignoreSpanning) {
        Cell[] col = table.getColumn(getColIndex());
        int index = getRowIndex() - 1;
        if (index < 0) {
            return null;
        }
        // A cell in the first matrix row returns null before the column array is read.
        Cell cell = col[index];
        if (ignoreSpanning) {
            while (this.cellNode.equals(cell.getCellNode())) {
                --index;
                if (index == -1) {
                    return null;
                }
                cell = col[index];
            }
        }
        return cell;
    }
    /**
     * Returns the next or previous cell in the same column.
     * <P>
     * This method is just a convenience method calling either <CODE>getNextCellInColumn</CODE>
     * or <CODE>getPreviousCellInColumn</CODE> depending on the next parameter.
     * </P>
     * @param ignoreSpanning If <TT>true</TT> then positions covered by this same spanning
     *                       cell are skipped.
     * @param previous       Whether this is for the <B>next</B> cell or the <B>previous</B> one.
     * @see #getNextCellInColumn(boolean)
     * @see #getPreviousCellInColumn(boolean)
     */
    public Cell getSiblingCellInColumn(boolean ignoreSpanning, boolean previous) {
        return previous ? getPreviousCellInColumn(ignoreSpanning)
                        : getNextCellInColumn(ignoreSpanning);
    }
    /**
     * Returns the next or previous cell in the same row.
     * <P>
     * This method is just a convenience method calling either <CODE>getNextCellInRow</CODE>
     * or <CODE>getPreviousCellInRow</CODE> depending on the next parameter.
     * </P>
     * @param ignoreSpanning If <TT>true</TT> then positions covered by this same spanning
     *                       cell are skipped.
     * @param previous       Whether this is for the <B>next</B> cell or the <B>previous</B> one.
     * @see #getNextCellInRow(boolean)
     * @see #getPreviousCellInRow(boolean)
     */
    public Cell getSiblingCellInRow(boolean ignoreSpanning, boolean previous) {
        return previous ? getPreviousCellInRow(ignoreSpanning)
                        : getNextCellInRow(ignoreSpanning);
    }
    /**
     * Returns the next cell (in the next row, if necessary).
     * Spanning cells are not ignored.
     */
    public Cell getNextCell() {
        Cell cell = getNextCellInRow(false);
        if (cell != null) {
            return cell;
        } else {
            // Wraps to column 0 of the next row; spanning is not skipped, so the result may be a
            // cell already reached through a span.
            return table.getCellAt(getRowIndex() + 1, 0);
        }
    }
    /**
     * Returns the previous cell (in the previous row, if necessary).
     * Spanning cells are not ignored.
     */
    public Cell getPreviousCell() {
        Cell cell = getPreviousCellInRow(false);
        if (cell != null) {
            return cell;
        } else {
            // Wraps to the last column of the previous row, so at the first row the result comes
            // from getCellAt with row index -1.
            return table.getCellAt(getRowIndex() - 1, table.getColumnCount() - 1);
        }
    }

    // === Origins ===
    /**
     * Returns <TT>true</TT> if this cell does not span from above or the left side.
     */
    public boolean isOrigin() {
        // Both conditions are required, so a cell repeated below its top-left position does not
        // count as an origin, even at its first column.
        return isLeftOrigin() && isTopOrigin();
    }
    /**
     * Returns <TT>true</TT> if this cell does not span from above.
     */
    boolean isTopOrigin() {
        Cell upperNeighbor = table.getCellAt(rowIndex - 1, colIndex);
        // A null neighbour means row index 0 or no cell above, and either case counts as a top
        // origin.
        return upperNeighbor == null || !upperNeighbor.getCellNode().equals(this.cellNode);
    }
    /**
     * Returns <TT>true</TT> if this cell does not span from the left side.
     */
    boolean isLeftOrigin() {
        Cell leftNeighbor = table.getCellAt(rowIndex, colIndex - 1);
        return leftNeighbor == null || !leftNeighbor.getCellNode().equals(this.cellNode);
    }

    // === String ===
    public String toString() {
        return "" + DOMToolkit.getTextContent(cellNode) + " [c" + colIndex + ", r" + rowIndex + "]";
    }

    // === Object ===
    public boolean equals(Object obj) {
        // Equality depends only on the cell node, so every matrix position covered by one spanning
        // cell is equal to the others; the cast throws for objects that are not cells.
        Cell cmpCell = (Cell) obj;
        return this.cellNode.equals(cmpCell.cellNode);
    }

    public int hashCode() {
        return this.cellNode.hashCode();
    }

}
