/*
 * Represents one slot of a table grid: a cell node plus the row and column at which a TableGrid
 * places it. A cell spanning several columns or rows therefore appears as several TableCell
 * objects that share the same node. Neighbour lookups fetch a whole row or column array from the
 * grid and step through it, optionally skipping slots that still belong to this cell's span.
 * Equality and hashing go by the cell node alone.
 */
package com.dallator.edf.tables;

import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

/**
 * Position of a cell in a table grid, with its row and column index.
 */
public class TableCell {
  private final TableGrid table;
  private final Node cell;
  private final Node row;
  /**
   * Only rowIndex is mutable, through shiftRowIndex; the row node and column index stay fixed once
   * built.
   */
  private int rowIndex;
  private final int columnIndex;

  TableCell(TableGrid table, Node cell, int columnIndex) {
    this.table = table;
    this.cell = cell;
    this.row = this.table.getToolkit().getRowForCell(cell);
    // The row index comes from the row node's position in the grid's row node list, not from any
    // value passed in.
    this.rowIndex = this.table.getRowNodeList().indexOf(row);
    this.columnIndex = columnIndex;
  }

  TableCell(TableGrid table, Node cell, Node row, int rowIndex, int columnIndex) {
    this.table = table;
    this.cell = cell;
    this.row = row;
    this.rowIndex = rowIndex;
    this.columnIndex = columnIndex;
  }

  public TableGrid getTable() {
    return this.table;
  }

  public Node getCell() {
    return this.cell;
  }

  public Node getRow() {
    return this.row;
  }

  public int getRowIndex() {
    return this.rowIndex;
  }

  /**
   * Subtracts, so a positive shift moves the cell up: a rowIndex of 5 shifted by 2 becomes 3.
   */
  public void shiftRowIndex(int shift) {
    this.rowIndex -= shift;
  }

  public int getColumnIndex() {
    return this.columnIndex;
  }

  boolean isInTable() {
    return this.table.getCellNodes().contains(cell);
  }

  /**
   * Steps one grid slot to the right in this cell's row and returns null at the row's end. With
   * noSpanning, slots holding this same cell node are passed over. For example, a cell at column 2
   * spanning columns 2 to 4 yields the slot at column 5, or null if the row has only 5 slots.
   */
  public TableCell getNextCell(boolean noSpanning) {
    TableCell[] row = table.getRow(getRowIndex());
    int nextColumn = getColumnIndex() + 1;
    if (nextColumn >= row.length) {
      return null;
    }
    TableCell next = row[nextColumn];
    if (noSpanning) {
      // skip over cells spanning more than one column
      while (cell.equals(next.getCell())) {
        nextColumn++;
        if (nextColumn == row.length) {
          return null;
        }
        next = row[nextColumn];
      }
    }
    return next;
  }

  /**
   * Same walk as getNextCell, but down this cell's grid column, so noSpanning passes over a
   * rowspan instead of a colspan.
   */
  public TableCell getCellBelow(boolean noSpanning) {
    TableCell[] column = table.getColumn(getColumnIndex());
    int nextRow = getRowIndex() + 1;
    if (nextRow >= column.length) {
      return null;
    }
    TableCell below = column[nextRow];
    if (noSpanning) {
      // skip over cells spanning more than one row
      while (cell.equals(below.getCell())) {
        nextRow++;
        if (nextRow == column.length) {
          return null;
        }
        below = column[nextRow];
      }
    }
    return below;
  }

  /**
   * Mirror of getNextCell going left; the skipping loop returns null once the index falls to -1.
   */
  public TableCell getPreviousCell(boolean noSpanning) {
    TableCell[] row = table.getRow(getRowIndex());
    int previousColumn = getColumnIndex() - 1;
    if (previousColumn < 0) {
      return null;
    }
    TableCell previous = row[previousColumn];
    if (noSpanning) {
      // skip over cells spanning more than one column
      while (cell.equals(previous.getCell())) {
        previousColumn--;
        if (previousColumn == -1) {
          return null;
        }
        previous = row[previousColumn];
      }
    }
    return previous;
  }

  public TableCell getCellAbove(boolean noSpanning) {
    TableCell[] column = table.getColumn(getColumnIndex());
    int previousRow = getRowIndex() - 1;
    if (previousRow < 0) {
      return null;
    }
    TableCell above = column[previousRow];
    if (noSpanning) {
      // skip over cells spanning more than one row
      while (cell.equals(above.getCell())) {
        previousRow--;
        if (previousRow == -1) {
          return null;
        }
        above = column[previousRow];
      }
    }
    return above;
  }

  // vertical neighbour: the cell above if upward, else the cell below
  public TableCell getPrecedingCell(boolean noSpanning, boolean upward) {
    if (upward) {
      return getCellAbove(noSpanning);
    } else {
      return getCellBelow(noSpanning);
    }
  }

  // horizontal neighbour: the previous cell if backward, else the next cell
  public TableCell getFollowingCell(boolean noSpanning, boolean backward) {
    if (backward) {
      return getPreviousCell(noSpanning);
    } else {
      return getNextCell(noSpanning);
    }
  }

  /**
   * Reading order: the next slot in this row, else the first slot of the following row. Spanning
   * is not skipped, so a slot covered by this cell's own colspan can be returned.
   */
  public TableCell getNextCellInTable() {
    TableCell next = getNextCell(false);
    if (next != null) {
      return next;
    } else {
      return table.cellAt(getRowIndex() + 1, 0);
    }
  }

  /**
   * Reverse reading order, falling back to the last grid column of the previous row; the table's
   * column count is used, not that row's length.
   */
  public TableCell getPreviousCellInTable() {
    TableCell previous = getPreviousCell(false);
    if (previous != null) {
      return previous;
    } else {
      return table.cellAt(getRowIndex() - 1, table.getColumnCount() - 1);
    }
  }

  public boolean isEdgeCell() {
    return isLeftEdge() || isTopEdge();
  }

  /**
   * True when this slot is the top row of its cell's span: either nothing is above, or the slot
   * above holds a different node. For a cell spanning rows 1 and 2, its row-2 slot is not a top
   * edge.
   */
  boolean isTopEdge() {
    TableCell up = table.cellAt(rowIndex - 1, columnIndex);
    return up == null || !up.getCell().equals(cell);
  }

  boolean isLeftEdge() {
    TableCell left = table.cellAt(rowIndex, columnIndex - 1);
    return left == null || !left.getCell().equals(cell);
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append(DomUtil.describeNode(cell));
    s.append(" [c");
    s.append(columnIndex);
    s.append(", r");
    s.append(rowIndex);
    s.append("]");
    return s.toString();
  }


  /**
   * TableCells for different slots of one spanning cell compare equal, and hashCode agrees because
   * both use only the node.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof TableCell && this.cell.equals(((TableCell) o).cell);
  }

  @Override
  public int hashCode() {
    return cell.hashCode();
  }


}
