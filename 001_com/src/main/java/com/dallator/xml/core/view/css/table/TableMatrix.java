/*
 * Builds the table's cell grid and its column list from the formatter's row groups.
 * computeCellMatrix walks each group's rows. For each row, fillRowCells attaches a reused or new
 * cell list and numbers the row. placeCell skips grid slots already taken by rowspans from earlier
 * rows, and occupyCellSlots writes the cell into every slot its colspan and rowspan cover,
 * creating later row lists as needed. Rows that spill past a group's end are buffered, restored or
 * dropped depending on the next group's kind. The column list is then resized to the widest row,
 * and each Column accumulates width extremes from single-span cells through updateFromCell.
 */
package com.dallator.xml.core.view.css.table;

import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableFormatter;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;

import java.util.ArrayList;
import java.util.List;

/**
 * Table formatting logic.
 */
public class TableMatrix {

  private TableFormatter formatter;

  private ArrayList columns = new ArrayList(5);

  private List rows = new ArrayList(5);

  private List cellRowMatrix = new ArrayList(5);


  public TableMatrix(TableFormatter formatter) {
    this.formatter = formatter;
  }

  public boolean computeCellMatrix() {
    return computeCellMatrix(false);
  }

  public boolean computeCellMatrix(boolean force) {
    TableRowGroupBoxView rowGroup = formatter.getFirstRowGroup();
    ArrayList currentRowMatrix = null;
    List buffer = new ArrayList();
    int maxCols = 0;
    int row = 0;
    rows.clear();

    // Reset column matrix for refill.
    int rowCount = cellRowMatrix.size();
    // Keeps the row list objects but empties them, so fillRowCells reuses the list already at each
    // index; lists past the last row are trimmed after the group walk.
    for (int n = rowCount - 1; n >= 0; n--) {
      List r = (List) cellRowMatrix.get(n);
      r.clear();
    }

    while (rowGroup != null) {
      TableRowBoxView tableRow = (TableRowBoxView) rowGroup.getFirstRow();
      if (tableRow != null) {
        for (; ;) {
          maxCols = fillRowCells(currentRowMatrix, row, tableRow, maxCols);
          tableRow = (TableRowBoxView) tableRow.getNextSibling();
          row++;
          if (tableRow == null) {
            break;
          }
        }

      } else {
        // Make sure the row number is counted, even if no rows present in a group.
        if (cellRowMatrix.size() <= row) {
          // A group without rows still consumes one row index; a list is added only if none exists
          // there yet, so later indices stay aligned.
          currentRowMatrix = new ArrayList(1);
          cellRowMatrix.add(currentRowMatrix);
        }
        row++;
      }

      TableRowGroupBoxView lastRowGroup = rowGroup;
      rowGroup = rowGroup.getNextGroup(true);
      if (rowGroup != null) {
        // May have to fill in rows because of rowspan effects:
        // Connected Row Groups (=tbodies that are directly in succession)
        // share RowSpan cells, so do THead/TFoot and following TBody.
        // We compensate that by keeping interesting row numbers in a
        // buffer and restoring of needed.
        if (isConnectedTwin(lastRowGroup, rowGroup)) {
          // nop
        } else if (continuesAcross(lastRowGroup, rowGroup)) {
          // Given the earlier twin check, this branch is reached when a body group is followed by
          // a header or footer group. Lists past the current row exist only because rowspans
          // reached beyond the group; they move to the buffer. n never advances because each
          // remove shifts the next list down, e.g. size 5 and row 3 removes index 3 twice and
          // buffers 2 lists.
          for (int n = row; n < cellRowMatrix.size();) {
            final List r = (List) cellRowMatrix.remove(n);
            buffer.add(r);
          }
        } else if (isSeparatedTwin(lastRowGroup, rowGroup)) {

          for (int n = 0; n < buffer.size(); n++) {
            final List r = (List) buffer.get(n);
            // Reinserts buffered spill rows directly after the current row, e.g. row 6 with 2
            // buffered lists puts them at 6 and 7, so the twin body's rows land in the slots its
            // rowspans reserved.
            cellRowMatrix.add(row + n, r);
          }
          buffer.clear();
        } else if (isTableBodyGroup(lastRowGroup)) {
          // nop
        } else {
          // Remove all rowmatrix entries temporarily buffered at next index.
          for (int n = row; n < cellRowMatrix.size();) { // Always remove first Entry.
            // Spill rows are discarded here, so rowspans do not carry into an unrelated following
            // group.
            cellRowMatrix.remove(n);
          }
        }
      } else {
        // After the last group, rows created only by rowspans reaching past the table end are
        // dropped.
        for (int n = row; n < cellRowMatrix.size();) {
          cellRowMatrix.remove(n);
        }
      }
    }
    // Now resize the matrix appropriately, after all cells are assigned to
    // determine the needed format.
    if (maxCols != columns.size() || force) {
      // Returns false without touching the columns when the count is unchanged and not forced, so
      // their accumulated width data is kept.
      resizeColumnList(columns, maxCols);
    } else {
      return false;
    }
    return true;
  }

  private boolean isConnectedTwin(TableRowGroupBoxView tRowGroup, TableRowGroupBoxView tRow) {
    return isTableBodyGroup(tRowGroup) && isTableBodyGroup(tRow) && tRow.getPreviousTwin() == tRowGroup;
  }

  private boolean continuesAcross(TableRowGroupBoxView tRowGroup, TableRowGroupBoxView tRow) {
    return isTableBodyGroup(tRowGroup) && (!isTableBodyGroup(tRow) || tRow.getPreviousTwin() == tRowGroup);
  }

  private boolean isSeparatedTwin(TableRowGroupBoxView tRowGroup, TableRowGroupBoxView tRow) {
    return (!isTableBodyGroup(tRowGroup) || tRowGroup.getNextTwin() == tRow) && isTableBodyGroup(tRow);
  }

  private boolean isTableBodyGroup(TableRowGroupBoxView tGroup) {
    // A body group is any group that is neither header nor footer.
    return !tGroup.isTableHeaderGroup() && !tGroup.isTableFooterGroup();
  }

  private int fillRowCells(List currentRowMatrix, int row, TableRowBoxView tableRow, int maxColumns) {
    List cellCollector;
    if (cellRowMatrix.size() <= row) {
      cellCollector = new ArrayList(tableRow.getChildCount());
      cellRowMatrix.add(cellCollector);
    } else {
      cellCollector = (List) cellRowMatrix.get(row);
    }
    assert (cellRowMatrix.size() > row);
    tableRow.setCells(cellCollector);
    tableRow.setRowNumber(row);

    rows.add(tableRow);

    TableCellBoxView cell = (TableCellBoxView) tableRow.getFirstChild();
    int firstGridCol = 0;
    while (cell != null) {
      int nextGridCol = placeCell(tableRow, row, cell, firstGridCol, cellCollector, maxColumns);
      // The next search starts right after this cell's span, e.g. a cell placed at column 2
      // spanning 3 moves the start to 5.
      firstGridCol = nextGridCol + cell.getColumnSpan();
      cell = (TableCellBoxView) cell.getNextCellInRow();
    }

    // The end of the last placed cell is this row's grid width, and the widest row sets the column
    // count.
    if (firstGridCol > maxColumns) {
      maxColumns = firstGridCol;
    }

    return maxColumns;
  }

  private int placeCell(TableRowBoxView tableRow, int row, TableCellBoxView cell, int firstGridCol, List currentRowMatrix, int maxCols) {
    cell.updateStyle();
    // Advance to reserved colspans.
    if (firstGridCol + cell.getColumnSpan() < currentRowMatrix.size()) {
      // n counts consecutive free slots from firstGridCol, and an occupied slot restarts the count
      // just after it. Example: list [A,null,B,null,null,null] with span 2 moves from 0 to 1, then
      // to 3, and places at 3.
      int n = 0;
      while (n < cell.getColumnSpan()) {
        final Object lookupCell = currentRowMatrix.get(firstGridCol + n);
        if (lookupCell != null) {
          firstGridCol = firstGridCol + n + 1;
          n = 0;
          // Continue Scan at next position, if in range.
          if (firstGridCol + cell.getColumnSpan() >= currentRowMatrix.size()) {
            firstGridCol = currentRowMatrix.size();
            break;
          }
        } else {
          n++;
        }
      }
    } else {
      firstGridCol = currentRowMatrix.size();
    }
    occupyCellSlots(currentRowMatrix, cell, firstGridCol, row);
    return firstGridCol;
  }

  private void occupyCellSlots(List currentRowMatrix, TableCellBoxView cell, int firstGridCol, int startRow) {
    cell.setColumnNumber(firstGridCol);
    // Later rows the span covers are fetched or created, and the spill rows are trimmed by
    // computeCellMatrix at group boundaries.
    int rowSpan = cell.getUsedRowSpan();
    int row;
    int col;
    for (row = 0; row < rowSpan; row++) {
      if (row > 0) {
        if (startRow + row >= cellRowMatrix.size()) {
          currentRowMatrix = new ArrayList(5);
          cellRowMatrix.add(currentRowMatrix);
        } else {
          currentRowMatrix = (ArrayList) cellRowMatrix.get(startRow + row);
        }
        assert ((startRow + row) < cellRowMatrix.size());

        // Make sure the column matrix has enough columns to fit the firstGridColumn.
        while (currentRowMatrix.size() < firstGridCol) {
          // Pads with null so that set and add below hit the same indices the first row uses.
          currentRowMatrix.add(null);
        }
      }

      for (col = 0; col < cell.getColumnSpan(); col++) {
        if (firstGridCol + col >= currentRowMatrix.size()) {
          currentRowMatrix.add(cell);
        } else {
          currentRowMatrix.set(firstGridCol + col, cell);
        }
      }
    }
  }

  /**
   * Resizes given list to match specified size. This affects both enlarging
   * the list by adding new columns as well as shrinking it.
   *
   * @param cols The ArrayList that should be fitted to the new size
   * @param maxCols The new size of the list.
   */
  void resizeColumnList(ArrayList cols, int maxCols) {
    if (maxCols == cols.size()) {
      return;
    }

    int i = cols.size();
    if (i < maxCols) {
      // New columns are numbered by their list index; shrinking repeatedly removes the entry at
      // maxCols until the size matches.
      cols.ensureCapacity(maxCols);
      do {
        cols.add(new Column(i));
      } while (++i < maxCols);
    }

    for (; i > maxCols; i--) {
      cols.remove(maxCols);
    }

    assert getColumnCount() == maxCols;
  }

  public ArrayList getColumns() {
    return columns;
  }

  public void setColumns(ArrayList columns) {
    this.columns = columns;
  }

  public List getRows() {
    return rows;
  }

  public void setRows(List rows) {
    this.rows = rows;
  }

  public List getCellRowMatrix() {
    return cellRowMatrix;
  }

  public void setCellRowMatrix(List cellRowMatrix) {
    this.cellRowMatrix = cellRowMatrix;
  }

  public int getColumnCount() {
    return columns.size();
  }

  public Column getColumn(int n) {
    if (n < 0) {
      // Negative or too-large indices give null rather than an exception.
      return null;
    }
    return (n < getColumnCount()) ? (Column) columns.get(n) : null;
  }

  public int getRowCount() {
    return rows.size();
  }

  public TableRowBoxView getRow(int n) {
    if (n < 0) {
      return null;
    }
    // Negative or too-large indices give null.
    return (n < rows.size()) ? (TableRowBoxView) rows.get(n) : null;
  }

  public TableRowBoxView getLastRow() {
    // Null when no rows were placed.
    return (!rows.isEmpty()) ? (TableRowBoxView) rows.get(rows.size() - 1) : null;
  }

  /**
   * Inner class so it can read the enclosing matrix's rows and formatter.
   */
  public class Column {

    /**
     * The column's grid index, fixed when resizeColumnList creates it.
     */
    private int columnNumber;

    private LengthProperty width = new LengthProperty();

    private int minWrappedWidth;

    private int minWidth;

    private int specifiedWidth;

    private int maxWidth;

    /**
     * Sum and count of per-cell maximum widths, used by computeMaxWidth to average them.
     */
    private int preferredWidthSum;

    private int preferredWidthCounters;

    private int xOffset;


    Column(int columnNumber) {
      this.columnNumber = columnNumber;
    }

    public int getMinWidth() {
      return minWidth;
    }

    public void setMinWidth(int minWidth) {
      this.minWidth = minWidth;
    }

    public int getMinWrappedWidth() {
      return minWrappedWidth;
    }

    public void setMinWrappedWidth(int minWrappedWidth) {
      this.minWrappedWidth = minWrappedWidth;
    }

    public int getMaxWidth() {
      return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
      this.maxWidth = maxWidth;
    }

    public int getXOffset() {
      return xOffset;
    }

    public void setXOffset(int offset) {
      xOffset = offset;
    }

    public LengthProperty getWidth() {
      return width;
    }

    public void setWidth(LengthProperty width) {
      this.width = width;
    }

    public int getSpecifiedWidth() {
      return specifiedWidth;
    }

    public int getPreferredWidthSum() {
      return preferredWidthSum;
    }

    public void setPreferredWidthSum(int preferredWidthSum) {
      this.preferredWidthSum = preferredWidthSum;
    }

    public int getPreferredWidthCounters() {
      return preferredWidthCounters;
    }

    public void setPreferredWidthCounters(int preferredWidthCounters) {
      this.preferredWidthCounters = preferredWidthCounters;
    }

    /**
     * Zeroes every accumulated value so widths can be gathered from the cells again.
     */
    void reset() {
      width.reset();
      minWrappedWidth = 0;
      minWidth = 0;
      specifiedWidth = 0;
      maxWidth = 0;
      preferredWidthSum = 0;
      preferredWidthCounters = 0;
      xOffset = 0;
    }

    /**
     * Each extreme becomes the largest value over all cells after the cell's collapsed width is
     * subtracted. Example: results [30,50,120] with collapsed width 10 give 20, 40 and 110. A
     * resolved specified width of 150 then raises specifiedWidth and maxWidth to 150.
     * specifiedWidth is never below minWidth.
     */
    void updateFromCell(int[] minMaxLayoutWidth, TableCellBoxView cell, int pmbSpace, int quirkWidthExtension) {
      assert cell.getColumnSpan() == 1;
      int resolvedSpecified = cell.getWidthValue().resolveAbsolute(pmbSpace);
      cell.computeMinMaxWidthInternal(minMaxLayoutWidth, pmbSpace, quirkWidthExtension);

      int cellWidthExtent = cell.getCollapsedWidth();

      // Result indices: 0 min wrapped width, 1 min width, 2 max width.
      minWrappedWidth = Math.max(minWrappedWidth, minMaxLayoutWidth[0] - cellWidthExtent);
      minWidth = Math.max(minWidth, minMaxLayoutWidth[1] - cellWidthExtent);
      maxWidth = Math.max(maxWidth, minMaxLayoutWidth[2] - cellWidthExtent);
      // Adds this cell's own maximum, so each row weighs in once.
      preferredWidthSum += minMaxLayoutWidth[2] - cellWidthExtent;
      preferredWidthCounters++;
      if (specifiedWidth < resolvedSpecified) {
        specifiedWidth = resolvedSpecified;
      }
      if (specifiedWidth < minWidth) {
        specifiedWidth = minWidth;
      }
      if (maxWidth < specifiedWidth) {
        maxWidth = specifiedWidth;
      }

      if (!cell.getWidthValue().isAuto()) {
        // A non-auto cell width replaces the stored one when it resolves larger, or when it is a
        // percentage and the stored width is not. The pixel value is raised to minWidth if needed.
        if (resolvedSpecified > width.pixel || (cell.getWidthValue().isPercentage() && !width.isPercentage())) {
          width.set(cell.getWidthValue());
          width.pixel = minWidth > resolvedSpecified ? minWidth : resolvedSpecified;
        }
      }
    }

    public int getColumnNumber() {
      return columnNumber;
    }

    public TableCellBoxView getCell(int row) {
      TableRowBoxView tRow = getRow(row);
      // Null when the row index is out of range.
      return tRow != null ? tRow.getCell(getColumnNumber()) : null;
    }

    /**
     * @return List of cells stored in the specified column.
     * @see TableCellBoxView
     */
    public List getColumnCells() {
      List cells = new ArrayList(getRowCount());
      // Walks the formatter's row chain and adds whatever each row returns for this column, one
      // entry per row.
      TableRowBoxView row = formatter.getFirstRow();
      while (row != null) {
        TableCellBoxView cell = row.getCell(getColumnNumber());
        cells.add(cell);
        row = row.getNextRow();
      }
      return cells;
    }

    int computeMaxWidth() {
      // For auto width with at least one cell, the result is the rounded average of per-cell
      // maxima, e.g. sum 250 over 3 cells gives 83. Otherwise it is maxWidth.
      return (width.isAuto() && preferredWidthCounters > 0) ? Math.round((float) preferredWidthSum / (float) preferredWidthCounters) : maxWidth;
    }

    int getWidthOfKind(int colWidth) {
      // Any kind other than 1, 2 or 4 yields 0.
      int maxW = 0;
      // Kinds: 1 min wrapped width, 2 min width, 4 max width.
      switch (colWidth) {
        case 1:
          maxW = minWrappedWidth;
          break;
        case 2:
          maxW = minWidth;
          break;
        case 4:
          maxW = maxWidth;
          break;
      }
      return maxW;
    }
  } // End of inner class.

}
