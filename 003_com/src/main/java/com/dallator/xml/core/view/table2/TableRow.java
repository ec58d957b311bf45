package com.dallator.xml.core.view.table2;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LayoutDataKey;
import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.Element;

/**
 * Layout box of a table row: child of a RowGroupBox, parent of its TableCell2 boxes.
 */
public final class TableRow extends LayoutBox {

  /** Distinct cells covering this row in column order (spans from above included), filled by RowGroupBox.populateGrid. */
  TableCell2[] cells = new TableCell2[0];
  /** Grid slots of this row, including cells spanning into it from rows above. */
  TableCell2[] spanningCells = new TableCell2[0];
  /** Number of used slots in {@link #cells}. */
  int cellCount;

  public TableRow(ViewRoot root, Element element, PseudoClassCombination pseudoClass) {
    super(root, element, pseudoClass);
  }

  @Override
  public BoxType2 getBoxType() {
    return BoxType2.TABLE_ROW;
  }

  /** @return the row data shared by all twins of this row, created on first request */
  public RowInfo getSharedRowData() {
    RowInfo rowData = getProperty(LayoutDataKey.SHARED_ROW_DATA);
    return rowData != null ? rowData : setProperty(LayoutDataKey.SHARED_ROW_DATA, new RowInfo((TableRow) getTwinHead()));
  }

  /** @return the row group this row belongs to */
  public RowGroupBox getLayout() {
    return (RowGroupBox) getParent();
  }

  /** @return the table of the row's group (cells reach their table through the row) */
  @Override
  public TableBox getTableGrid() {
    return getLayout().getTableGrid();
  }

  public TableCell2 getFirstCell() {
    return (TableCell2) getFirstChild();
  }

  /** @return the next row of the same group, or null */
  public TableRow getNextRow() {
    return (TableRow) getNextSibling();
  }

  /** @return the previous row of the same group, or null */
  public TableRow getPreviousRow() {
    return (TableRow) getPrevSibling();
  }

  public TableRow getSiblingRow(boolean forward) {
    return forward ? getNextRow() : getPreviousRow();
  }

  /**
   * @return the next row of the table, across row groups, or null; with distributed the search
   * goes on into the twin tables
   */
  public TableRow nextRow(boolean distributed) {
    return findRow(true, distributed);
  }

  public int getCellCount() {
    return cellCount;
  }

  public TableCell2 getCell(int index) {
    return cells[index];
  }

  public TableCell2 getSpanningCell(int index) {
    return spanningCells[index];
  }

  /** How a row takes part in row spans (GridLine.ORDER puts the higher ordinals first). */
  public enum SpanMode {
    /** No cell of the row spans other rows, none reaches into it from above. */
    NONE,
    /** A cell of a row above reaches into this row. */
    SPANNED,
    /** A cell that starts in this row spans the rows below. */
    SPANNING
  }

  /** @return SPANNING if a cell starting here spans further rows, else SPANNED if a cell from above reaches in, else NONE */
  public SpanMode getSpanMode() {
    RowGroupBox group = getLayout();
    if (group != null) {
      group.populateGrid(this);
    }
    SpanMode mode = SpanMode.NONE;
    for (int i = 0; i < cellCount; i++) {
      TableCell2 cell = cells[i];
      if (cell.getBox() != this) {
        mode = SpanMode.SPANNED;
      } else if (cell.getSpannedRowCount() > 1) {
        return SpanMode.SPANNING;
      }
    }
    return mode;
  }

  /** @return whether the row's track takes part in a row span, so it may be stretched for the spanning cells */
  public boolean allowsSpanning() {
    return getSpanMode() != SpanMode.NONE;
  }

  /**
   * @return the grid column where the row's own cells start: the first cell's start column, or
   * for a row without cells the first grid slot not taken by a cell reaching in from above
   */
  public int getGridColumnIndex() {
    TableCell2 first = getFirstCell();
    if (first != null) {
      return first.getStartColumn();
    }
    RowGroupBox group = getLayout();
    if (group != null) {
      group.populateGrid(this);
    }
    int column = 0;
    while (column < spanningCells.length && spanningCells[column] != null) {
      column++;
    }
    return column;
  }

  /**
   * @return whether this is the first row of the top body group: its break-before is the table's
   * (see RowGroupBox.isTopBodyGroup)
   */
  public boolean suppressesBreakBefore() {
    RowGroupBox group = getLayout();
    return getPreviousRow() == null && group != null && group.isTopBodyGroup();
  }

  /**
   * @return whether this is the last row of the bottom body group: its break-after is the table's
   * (see RowGroupBox.isBottomBodyGroup)
   */
  public boolean hasBreakBefore2() {
    RowGroupBox group = getLayout();
    return getNextRow() == null && group != null && group.isBottomBodyGroup();
  }

  /** @return the first or last cell box of this row, or null */
  public TableCell2 getEdgeCell(boolean first) {
    return (TableCell2) (first ? getFirstChild() : getLastChild());
  }

  /** @return the cell boxes of this row in child order */
  public java.util.List<TableCell2> getCells() {
    java.util.List<TableCell2> list = new java.util.ArrayList<>();
    for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
      list.add((TableCell2) child);
    }
    return list;
  }

  /**
   * @return the next (forward) or previous row across row groups, or null; with distributed the
   * search goes on into the twin tables (see {@link #nextRow(boolean)})
   */
  public TableRow findRow(boolean forward, boolean distributed) {
    TableRow row = getSiblingRow(forward);
    RowGroupBox group = getLayout();
    while (row == null && group != null) {
      group = group.findSiblingGroup(forward, distributed);
      if (group != null) {
        row = group.getEdgeRow(forward);
      }
    }
    return row;
  }

  /** @return whether no row precedes this one in its table (twins not searched), so a break at it falls before the table */
  public boolean hasOpenTop() {
    return findRow(false, false) == null;
  }

  /**
   * Sizes the row again from its cells and stretches and aligns the cells that end in it; with
   * all, the cells that start in the row are laid out again first.
   */
  public void layoutCells(boolean all) {
    Object layout = getLayoutNode();
    if (layout instanceof TableRowLayout) {
      if (all) {
        for (TableCell2 cell = getFirstCell(); cell != null; cell = cell.getNextCell()) {
          cell.computeHeight();
        }
      }
      ((TableRowLayout) layout).updateRowHeight();
    }
  }
}
