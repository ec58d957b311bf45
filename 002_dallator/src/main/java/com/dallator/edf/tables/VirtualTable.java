package com.dallator.edf.tables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Maps a DOM table onto a rectangular grid where every slot holds the VirtualCell covering it, so
 * a cell spanning several columns or rows appears in each slot it covers.
 */
public class VirtualTable {

  private static final boolean debug = false;
  /**
   * Passed to init() as "no row limit"; being negative it fails the visibleRows > 0 test, so every
   * row is built.
   */
  private static final int UNSET = Integer.MIN_VALUE;

  private TableToolkit toolkit;
  private Node tableNode;
  private int rowCount, columnCount, visibleRowCount,
              firstCol, lastCol, firstRow, lastRow, rightEdge, bottomEdge;
  private VirtualCell[][] grid;
  private List selectedCellNodes;
  private VirtualCell[][] selectionGrid;
  private ArrayList rowNodes;
  private boolean hasRowsAbove, hasRowsBelow;
  private HashSet cellSet = null;

  private VirtualTable(TableToolkit toolkit) {
    this.toolkit = toolkit;
    // -2 marks an edge that has not been computed yet
    rightEdge = -2;
    bottomEdge = -2;
    selectionGrid = null;
    selectedCellNodes = null;
  }

  public VirtualTable(TableToolkit toolkit, Node tableNode) {
    this(toolkit);
    this.tableNode = tableNode;
    init(tableNode, UNSET);
  }

  public VirtualTable(TableToolkit toolkit, Node tableNode, int visibleRows) {
    this(toolkit);
    this.tableNode = tableNode;
    // One row more than requested is built, so visibleRows 3 gives a grid of 4 rows when the table
    // has at least 4.
    init(tableNode, visibleRows + 1);
  }

  VirtualTable(TableToolkit toolkit, List cells) {
    this(toolkit);
    selectedCellNodes = cells;
    tableNode = toolkit.getTableForCell((Node) cells.get(0));
    // The whole table is built first, because spans from rows above the selection must already be
    // in place before the grid is cut down.
    init(tableNode, UNSET);
    // restrictToRows() has to run before selectRange(), which reads hasRowsAbove and hasRowsBelow
    // to find the selection edges.
    restrictToRows();
    selectRange();
  }

  private void init(Node table, int visibleRows) {
    tableNode = table;
    rowCount = countRows(table);
    columnCount = countColumns(table);
    visibleRowCount = rowCount;
    if (visibleRows > 0 && visibleRows < rowCount) {
      visibleRowCount = visibleRows;
    }
    buildGrid();
  }

  private void buildGrid() {
    int rowIndex = 0;
    Node row = toolkit.getFirstRow(tableNode);
    grid = new VirtualCell[visibleRowCount][columnCount];
    rowNodes = new ArrayList();
    while(rowIndex < visibleRowCount) {
      rowNodes.add(row);
      fillRow(grid, row, rowIndex, columnCount);
      rowIndex++;
      row = toolkit.getNextRow(row);
    }
  }

  private int countColumns(Node node) {
    // Only the first row is counted, summing colspans; a cell with colspan 3 adds 3. Rows that
    // come out wider are cut off at this count by fillRow().
    Node row = toolkit.getFirstRow(tableNode), cell = toolkit.getFirstCell(row);
    int count = 0;
    while (cell != null) {
      count += toolkit.getColumnSpanByAttr(cell);
      cell = toolkit.getNextCell(cell);
    }
    return count;
  }

  private int countRows(Node node) {
    Node last = toolkit.getLastRow(tableNode);
    return toolkit.getRowIndex(last) + 1; // +1 because the index starts at zero and here we need the size of the table
  }

  /**
   * Fills a VirtualCell[] correctly representing a row in a table grid.
   * Positions already occupied by cells spanning from rows above are kept, the remaining ones are filled
   * with virtual cells for the physical cell nodes of the row.
   */
  private void fillRow(VirtualCell[][] grid, Node row, int rowIndex, int columnCount) {
    // The row array can already exist, because propagateSpanDown() creates the next row early when
    // a rowspan reaches into it.
    final VirtualCell[] rowCells = grid[rowIndex] != null ? grid[rowIndex] : new VirtualCell[columnCount];
    grid[rowIndex] = rowCells;
    Node cell = toolkit.getFirstCell(row);
    boolean nextNode = false;  // flag controlling if the next node has to be retrieved from the (dom) row
    boolean firstCellTested = false; // flag controlling if the row span of the current cell has to be propagated
    int skip = 0; // an int to force a larger step in the loop to iterate over large column spans
    for (int col = 0; col < rowCells.length; col++) {
      VirtualCell current = rowCells[col];
      // A null slot is still free; a filled slot is held by a cell spanning down from above and is
      // not given a new DOM cell.
      if (current == null) {
        if (cell != null) {
          current = new VirtualCell(this, cell, row, rowIndex, col);
          rowCells[col] = current;
          skip = fillSpannedCells(current, cell, grid, rowIndex, columnCount);
          nextNode = true;
          firstCellTested = true;
        }
      } else {
        firstCellTested = true;
      }
      // The cell in this slot has to be passed down even when it came from above, so a rowspan of
      // 3 reaches two rows further, one row at a time.
      if (firstCellTested) {
        if (current != null && needsSpanPropagation(toolkit.getRowSpanByAttr(current.getCell()), current.getCell(), current.getRow(), rowIndex)) {
          propagateSpanDown(current, grid, rowIndex, col, columnCount);
        }
        firstCellTested = false;
      }
      if (nextNode) {
        cell = toolkit.getNextCell(cell);
        // skip is the last column taken by the new cell, and the loop increment then moves to the
        // column just after it.
        col = skip;
        nextNode = false;
      }
    }
  }

  private int fillSpannedCells(VirtualCell cell, Node cellNode, VirtualCell[][] grid, int gridRow, int columns) {
    int colSpan = toolkit.getColumnSpanByAttr(cellNode);
    final int startCol = cell.getColumnIndex();
    int gridColumn = startCol;
    if (colSpan > 1) {
      int finalColumn = gridColumn + (colSpan - 1);
      VirtualCell[] rowCells = grid[gridRow];
      boolean propagate = needsSpanPropagation(toolkit.getRowSpanByAttr(cellNode), cellNode, cell.getRow(), gridRow);
      // Columns beyond the grid width are dropped, so a colspan larger than the first row's width
      // cannot overflow the row.
      for (gridColumn = startCol + 1; gridColumn <= finalColumn && gridColumn < rowCells.length; gridColumn++) {
        rowCells[gridColumn] = cell;
        if (propagate) {
          propagateSpanDown(cell, grid, gridRow, gridColumn, columns);
        }
      }
      // Returns the last column covered; the loop stops one past it, so colspan 3 from column 2
      // returns 4.
      return gridColumn - 1; // -1 because the for loop increments the col index one too much, compensate and return correct index
    }
    return gridColumn; // no col span so the next col needs to be checked by the main loop in fillRow()
  }

  private boolean needsSpanPropagation(int rowSpan, Node cellNode, Node rowNode, int rowIndex) {
    if (rowSpan > 1) {
      int nodeRow = toolkit.getRowIndex(rowNode);
      // Span rows left after this one: rowspan 3 on DOM row 1 seen at grid row 2 gives 3 - 1 = 2,
      // so it still reaches one more row.
      return (rowSpan - (rowIndex - nodeRow)) > 1;
    }
    return false;
  }

  private void propagateSpanDown(VirtualCell cell, VirtualCell[][] grid, int rowIndex, int colIndex, int colCount) {
    int nextRow = rowIndex + 1;
    // A rowspan reaching past the last built row is cut off, which matters when only some rows are
    // built.
    if (nextRow < grid.length) {
      VirtualCell[] targetRow = grid[nextRow];
      if (targetRow == null) {
        targetRow = new VirtualCell[colCount];
        grid[nextRow] = targetRow;
      }
      targetRow[colIndex] = cell;
    }
  }

  private void restrictToRows() {
    if (selectedCellNodes == null || grid == null) {
      return;
    }
    Node firstCell = (Node) selectedCellNodes.get(0);
    Node firstRow = toolkit.getRowForCell(firstCell);
    int firstRowIndex = toolkit.getRowIndex(firstRow);

    /* check if there are rows above the first selected row */
    if (firstRowIndex > 0) {
      /* if an element is present above the first selected row, add an additional row to the selection grid
       * so we have to decrement this index. */
      hasRowsAbove = true;
      // One row of context above and below the selection is kept; computeSelectionEdges() later
      // steps back in past it.
      firstRowIndex--;
    }

    Node lastCell = (Node) selectedCellNodes.get(selectedCellNodes.size() - 1);
    Node lastRow = toolkit.getRowForCell(lastCell);
    int lastRowIndex = toolkit.getRowIndex(lastRow);

    /* check if there are rows below the last selected row */
    if (lastRowIndex < grid.length - 1) {
      /* if an element is present below the last row, add an additional row to the selection grid
       * so we have to increment this index. */
      hasRowsBelow = true;
      lastRowIndex++;
    }

    /* build the replacement list */
    Node row = (Node) rowNodes.get(firstRowIndex);
    rowNodes.clear();
    VirtualCell[][] newGrid = new VirtualCell[lastRowIndex - firstRowIndex + 1][grid[0].length];
    HashSet check = new HashSet();
    for (int i = 0; i < newGrid.length; i++) {
      // The row arrays are shared with the full grid, not copied.
      newGrid[i] = grid[i + firstRowIndex];
      rowNodes.add(row);
      for (int j = 0; j < newGrid[i].length; j++) {
        VirtualCell ve = newGrid[i][j];
        // Each VirtualCell is shifted once, even when it fills several slots, so spanned cells are
        // not moved twice.
        if (!check.contains(ve)) {
          ve.shiftRowIndex(firstRowIndex);
          check.add(ve);
        }
      }
      row = toolkit.getNextRow(row);
    }
    grid = newGrid;

  }

  private void selectRange() {
    if (grid == null) {
      return;
    }
    computeSelectionEdges();
    selectionGrid = copySelection();
  }

  private void computeSelectionEdges() {
    firstRow = 0;
    lastRow = grid.length - 1;
    if (hasRowsAbove) {
      firstRow++;
    }
    if (hasRowsBelow) {
      lastRow--;
    }
    firstCol = -1;
    lastCol = -1;
    // The column edges come from the first selected row only, taking the first and last slots that
    // are in the table.
    for (int i = 0; i < grid[firstRow].length; i++) {
      if (grid[firstRow][i].isInTable()) {
        if (firstCol < 0) {
          firstCol = i;
        }
        lastCol = i;
      }
    }

  }

  boolean isMergeable() {
    if (grid == null || selectedCellNodes == null || selectedCellNodes.isEmpty()) {
      return false;
    }
    for (int row = firstRow; row <= lastRow; row++) {
      for (int col = firstCol; col <= lastCol; col++) {
        VirtualCell c = grid[row][col];
        // A cell that starts above or left of the selection reaches outside it, so the selection
        // cannot be merged.
        if ((c.getRowIndex() < firstRow) || (c.getColumnIndex() < firstCol)) {
          return false;
        }
        if (getRightEdge() < 0 || getBottomEdge() < 0) {
          // meaning there is a break in the right or bottom border of the selection
          return false;
        }
      }
    }
    return true;
  }

  int getRightEdge() {
    // Worked out once and cached. -2 means not computed yet, -1 means the right ends of the last
    // column differ.
    if (rightEdge == -2 && selectionGrid != null) {
      // the selection grid is assumed to be bounded correctly by the integrity check of the selection
      for (int i = 0; i < selectionGrid.length; i++) {
        VirtualCell cell = selectionGrid[i][selectionGrid[0].length - 1];
        // Right border of a slot is its start column plus its colspan; every row must give the
        // same value for a straight edge.
        int colIndex = cell.getColumnIndex() + toolkit.getColumnSpanByAttr(cell.getCell());
        if (rightEdge < 0) {
          rightEdge = colIndex;
        } else {
          if (rightEdge != colIndex) {
            rightEdge = -1; // set to -1 to mark as non mergeable
            break;
          }
        }
      }
    }
    return rightEdge;
  }

  int getBottomEdge() {
    if (bottomEdge == -2 && selectionGrid != null) {
      // the selection grid is assumed to be bounded correctly by the integrity check of the selection
      for (int i = 0; i < selectionGrid[0].length; i++) {
        VirtualCell cell = selectionGrid[selectionGrid.length - 1][i];
        // Bottom border is the start row plus the rowspan, and it has to match across the last
        // row.
        int rowIndex = cell.getRowIndex() + toolkit.getRowSpanByAttr(cell.getCell());
        if (bottomEdge < 0) {
          bottomEdge = rowIndex;
        } else {
          if (bottomEdge != rowIndex) {
            bottomEdge = -1; // set to -1 to mark as non mergeable
            break;
          }
        }
      }
    }
    return bottomEdge;
  }

  /**
   * Cached on first call; later changes to the grid are not picked up.
   */
  HashSet getSelectedCellSet() {
    if (cellSet == null) {
      cellSet = new HashSet();
      if (grid != null) {
        for (int i = 0; i < grid.length; i++) {
          for (int j = 0; j < grid[i].length; j++) {
            VirtualCell ve = grid[i][j];
            if (selectedCellNodes.contains(ve.getCell())) {
              cellSet.add(ve);
            }
          }
        }
      }
    }
    return cellSet;
  }

  private VirtualCell[][] copySelection() {
    VirtualCell[][] matrix = new VirtualCell[lastRow - firstRow + 1][lastCol - firstCol + 1];
    for (int i = 0; i <= lastRow - firstRow; i++) {
      for (int j = 0; j <= lastCol - firstCol; j++) {
        VirtualCell c0 = grid[firstRow + i][firstCol + j];
        matrix[i][j] = c0;
      }
    }
    return matrix;
  }

  private String toDebugString(int fromRow, int toRow) {
    if (grid != null) {
      StringBuffer b = new StringBuffer();
      for (int i = fromRow; i < toRow; i++) {
        for (int j = 0; j < grid[i].length; j++) {
          VirtualCell el = grid[i][j];
          if (el != null) {
            b.append(el + " (c" + j + ", r" + i + ")\t");
          } else {
            b.append(j + " [/]\t");
          }
        }
        b.append("\n");
      }
      return b.toString();
    }
    return super.toString();
  }

  @Override
  public String toString() {
    if (grid != null) {
      return toDebugString(0, grid.length);
    }
    return super.toString();
  }

  public TableToolkit getToolkit() {
    return toolkit;
  }

  public Node getTableNode() {
    return tableNode;
  }

  public Node getCellNode(int row, int col) {
    if (row >= 0 && row < grid.length && col >= 0 && col < grid[0].length) {
      return grid[row][col].getCell();
    }
    return null;
  }

  public List getColumnNodes(int col) {
    return toNodeList(getColumn(col));
  }

  public List getRowNodes(int row) {
    return toNodeList(getRow(row));
  }

  private List toNodeList(VirtualCell[] cells) {
    if (cells == null) {
      return null;
    }
    ArrayList nodes = new ArrayList(cells.length);
    Node n = null;
    for (int i = 0; i < cells.length; i++) {
      Node node = cells[i].getCell();
      // The same node in the slot next to it, from a colspan, is put in as null, so the list keeps
      // one entry per column.
      if (node != n) {
        nodes.add(node);
      } else {
        nodes.add(null);
      }
      n = node;
    }
    return nodes;
  }

  VirtualCell[][] getGrid() {
    return grid;
  }

  VirtualCell[][] getSelectionGrid() {
    return selectionGrid;
  }

  List getRowNodeList() {
    return rowNodes;
  }

  public int indexOfRow(Node cellNode) {
    if (toolkit.isTableCell(cellNode)) {
      Node rowNode = toolkit.getRowForCell(cellNode);
      if (toolkit.getTableForRow(rowNode) == tableNode) {
        int rowCount = rowNodes.size();
        for (int row = 0; row < rowCount; row++) {
          if (rowNode == rowNodes.get(row)) {
            return row;
          }
        }
      }
    }
    return -1;
  }

  public int indexOfCellInRow(Node cellNode) {
    int rowIndex = indexOfRow(cellNode);
    if (rowIndex != -1) {
      VirtualCell[] row = grid[rowIndex];
      int cellCount = row.length;
      for (int col = 0; col < cellCount; col++) {
        if (cellNode == row[col].getCell()) {
          return col;
        }
      }
    }
    return -1;
  }

  VirtualCell cellAt(int rowIndex, int colIndex) {
    if (rowIndex >= 0 && rowIndex < grid.length && colIndex >= 0 && colIndex < grid[0].length) {
      return grid[rowIndex][colIndex];
    }
    return null;
  }

  public VirtualCell findCell(Node cell) {
    if (toolkit.isTableCell(cell)) {
      Node row = toolkit.getRowForCell(cell);
      int index = -1;

      for (int i = 0; i < rowNodes.size() && index < 0; i++) {
        if (rowNodes.get(i).equals(row)) {
          index = i;
        }
      }
      if (index > -1 && index < grid.length) {
        for (int i = 0; i < grid[index].length; i++) {
          if (grid[index][i].getCell().equals(cell)) {
            return grid[index][i];
          }
        }
      }
    }
    return null;
  }

  VirtualCell[] getRow(int rowIndex) {
    if (rowIndex >= 0 && rowIndex < grid.length) {
      return grid[rowIndex];
    }
    return null;
  }

  Set getRowSet(int rowIndex) {
    VirtualCell[] row = getRow(rowIndex);
    HashSet set = null;
    if (row != null) {
      set = new HashSet();
      for (int col = 0; col < row.length; col++) {
        set.add(row[col]);  // stores the Virtual Cell since the Node could occur more than once but has to be counted separately
      }
    }
    return set;
  }

  VirtualCell[] getColumn(int colIndex) {
    if (colIndex >= 0 && colIndex < columnCount) {
      VirtualCell[] column = new VirtualCell[grid.length];
      for (int row = 0; row < column.length; row++) {
        column[row] = grid[row][colIndex];
      }
      return column;
    }
    return null;
  }

  Set getColumnSet(int colIndex) {
    VirtualCell[] column = getColumn(colIndex);
    HashSet set = null;
    if (column != null) {
      set = new HashSet();
      for (int col = 0; col < column.length; col++) {
        set.add(column[col]); // stores the Virtual Cell since the Node could occur more than once but has to be counted separately
      }
    }
    return set;
  }

  VirtualCell[] getColumnOf(Node cell) {
    int column = indexOfCellInRow(cell);
    return column > -1 ? getColumn(column) : null;
  }

  VirtualCell[] getFirstRowCells() {
    return getRow(0);
  }

  VirtualCell[] getLastRowCells() {
    return getRow(getRowCount() - 1);
  }

  VirtualCell[] getFirstColumnCells() {
    return getColumn(0);
  }

  VirtualCell[] getLastColumnCells() {
    return getColumn(getColumnCount() - 1);
  }

  int getRowCount() {
    return grid.length;
  }

  int getColumnCount() {
    VirtualCell[] firstRow = getFirstRowCells();
    if (firstRow != null) {
      return firstRow.length;
    }
    return 0;
  }

  VirtualCell getTopLeft() {
    return cellAt(0, 0);
  }

  VirtualCell getBottomRight() {
    int rowCount = getRowCount() - 1, colCount = getColumnCount() - 1;
    return cellAt(rowCount, colCount);
  }

  VirtualCell getCellFor(Node cell) {
    if (toolkit.hasTableCellName(cell)) {
      Node row = toolkit.getRowForCell(cell);
      VirtualCell[] rowCells = getRow(getRowNodeList().indexOf(row));
      for (int i = 0; i < rowCells.length; i++) {
        VirtualCell vc = rowCells[i];
        if (vc.getCell() == cell) {
          return vc;
        }
      }
    }
    return null;
  }

  int getColumnSpan() {
    // Colspan of the merged cell: right edge 5 with firstCol 2 gives 3.
    return getRightEdge() - firstCol;
  }

  int getRowSpan() {
    return getBottomEdge() - firstRow;
  }

  VirtualCell getAnchor() {
    // Parameters passed row first to cellAt(rowIndex, colIndex).
    return cellAt(firstRow, firstCol);
  }

  List getCellNodes() {
    return selectedCellNodes;
  }
}
