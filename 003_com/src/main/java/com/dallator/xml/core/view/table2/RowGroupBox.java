package com.dallator.xml.core.view.table2;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LayoutDataKey;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.EnumSet;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.w3c.dom.Element;

/**
 * Layout box representing row groups - complex grid support - {@code <thead>}, {@code <tbody>} and {@code <tfoot>} for HTML content.
 * <p>
 * This box allows to navigate rows and row groups and build grids of cells.
 */
public final class RowGroupBox extends LayoutBox {

  /**
   * Fixed at construction and never null, so the section checks below never need a null test.
   */
  private final SectionType groupType;

  /**
   * Index of the last row whose grid slots are filled; -1 means nothing is filled and the next
   * populateGrid call starts from the first row.
   */
  private int                  lastFilledRow   = -1;
  private TrackLayout        cellListener;

  public RowGroupBox(ViewRoot documentContext, Element element, PseudoClassCombination pseudoClasses, SectionType groupType) {
    super(documentContext, element, pseudoClasses);
    this.groupType = Objects.requireNonNull(groupType);
  }

  /* (non-Javadoc)
   * @see com.dallator.xml.core.view.layout.LayoutBox#getBoxType()
   */
  @Override
  public BoxType2 getBoxType() {
    return BoxType2.TABLE_ROW_GROUP;
  }

  /* (non-Javadoc)
   * @see com.dallator.xml.core.view.layout.LayoutBox#onChildAdded(com.dallator.xml.core.view.layout.LayoutBox)
   */
  @Override
  protected void onChildAdded(LayoutBox child) {
    invalidateGrid();
  }

  /* (non-Javadoc)
   * @see com.dallator.xml.core.view.layout.LayoutBox#onChildRemoved(com.dallator.xml.core.view.layout.LayoutBox)
   */
  @Override
  protected void onChildRemoved(LayoutBox child) {
    invalidateGrid();
  }

  /* (non-Javadoc)
   * @see com.dallator.xml.core.view.layout.LayoutBox#resetBoxState(boolean)
   */
  @Override
  protected void resetBoxState(boolean deep) {
    super.resetBoxState(deep);

    // Only the first twin clears baseline and height of the shared group data; the other twins
    // leave it untouched.
    if (deep && isFirstTwin()) {
      RowBox groupData = getSharedGroupData();
      groupData.setBaseline(0);
      groupData.setHeight(0);
    }
  }

  /**
   * @return Returns object with globally shared group data.
   */
  public RowBox getSharedGroupData() {
    RowBox groupData = getProperty(LayoutDataKey.SHARED_GROUP_DATA);
    // Created on first request for the twin head and stored under SHARED_GROUP_DATA, so later
    // calls return the same object.
    return groupData != null ? groupData : setProperty(LayoutDataKey.SHARED_GROUP_DATA, new RowBox((RowGroupBox)getTwinHead()));
  }

  /* (non-Javadoc)
   * @see com.dallator.xml.core.view.layout.LayoutBox#applyStyles()
   */
  @Override
  protected void applyStyles() {
    // Rows are refreshed before the base styling runs, and only by the first twin.
    if (isFirstTwin()) getSharedGroupData().refreshRows();
    super.applyStyles();
  }

  /**
   * @return the row height resolved from the content height of the table.
   */
  public float getRowHeight() {
    float height = getTableGrid().getContentHeight();
    return getContextTableBorderPainter().resolveRowHeight(this, height);
  }

  /**
   * @return Returns the type of section that corresponds to this group.
   */
  public SectionType getGroupType() {
    return groupType;
  }

  /**
   * @return Returns whether this box represents section of type {@link SectionType#HEADER}.
   */
  public boolean isHeaderGroup() {
    return groupType.isHeader();
  }

  /**
   * @return Returns whether this box represents section of type {@link SectionType#BODY}.
   */
  public boolean isBodyGroup() {
    return groupType.isBody();
  }

  /**
   * @return Returns whether this box represents section of type {@link SectionType#FOOTER}.
   */
  public boolean isFooterGroup() {
    return groupType.isFooter();
  }

  /**
   * @return Returns whether this box represents non-body section.
   */
  public boolean isSpecialGroup() {
    return groupType.isNotBody();
  }

  /**
   * Checks whether this section matches given type.
   * @param type given type to check with
   * @return {@code true} if this section is of given type, or {@code false} for no match
   */
  public boolean hasGroupType(SectionType type) {
    return groupType == type;
  }

  /**
   * Checks whether this section matches given type or type group.
   * @param typeSet given type or type group to check with
   * @return {@code true} if this section matches to given type(s), or {@code false} for no match
   */
  public boolean isInGroupSet(EnumSet<SectionType> typeSet) {
    return typeSet.contains(groupType);
  }

  /**
   * Checks whether given group is of the same section type as this group.
   * @param first group to compare with
   * @return {@code true} if given group is not {@code null} and of the same section type
   */
  public boolean setFirstLetterContext(RowGroupBox first) {
    return first != null && first.getGroupType() == this.getGroupType();
  }

  /**
   * @return whether this is the first row group of the table across all sections.
   */
  public boolean isFirstInTable() {
    return getTableGrid().findRowAcrossSections(true, false) == this;
  }

  /**
   * @return Returns whether this is the first body group in a table.
   */
  public boolean isFirstBody() {
    return isBodyGroup() && getTableGrid().getBodyFirstRow() == this;
  }

  /**
   * @return Returns whether this is the last body group in a table.
   */
  public boolean isLastBody() {
    return isBodyGroup() && getTableGrid().getBodyLastRow() == this;
  }

  /**
   * @return Returns whether this is the only body group in a table.
   */
  public boolean isOnlyBody() {
    // findSameKindGroup walks siblings in this table box only, so a body group in a twin table
    // does not count here.
    return isBodyGroup() && findSameKindGroup(true) == null && findSameKindGroup(false) == null;
  }

  /**
   * @return Returns whether this is the top body group in a table.
   */
  public boolean isTopBodyGroup() {
    if (!isBodyGroup()) return false;
    // Unlike isOnlyBody, this search may cross into the twin table, so the top body group of a
    // continued table is not the first one there.
    RowGroupBox prevGroup = findSiblingGroup(false, true);
    return prevGroup == null || !prevGroup.isBodyGroup();
  }

  /**
   * @return Returns whether this is the bottom body group in a table.
   */
  public boolean isBottomBodyGroup() {
    if (!isBodyGroup()) return false;
    RowGroupBox nextGroup = findSiblingGroup(true, true);
    return nextGroup == null || !nextGroup.isBodyGroup();
  }

  /**
   * @return Returns whether this is a non-body group of a table that has a break after it.
   */
  public boolean hasSpecialBorders() {
    if (isSpecialGroup()) {
      TableBox parent = getTableGrid();
      return parent != null && getContextFragmentBreaker().hasBreakAfter(parent);
    } else {
      return false;
    }
  }

  /**
   * @return the primary parent of the containing table
   */
  @Override
  public LayoutBox getPrimaryParent() {
    return getTableGrid().getPrimaryParent();
  }

  /**
   * @return the table box containing this group.
   */
  @Override
  public TableBox getTableGrid() {
    return (TableBox)getParent();
  }

  /**
   * @param forward direction to look in
   * @param distributed whether to continue into the twin table
   * @return Previous or next table row group, depending on given direction.
   */
  public RowGroupBox getAdjacentGroup(boolean forward, boolean distributed) {
    // The returned neighbour is taken from this table box first; the twin table is consulted only
    // when there is none.
    RowGroupBox group = forward ? getNextSiblingGroup() : getPreviousSiblingGroup();
    if (group != null) return group;

    if (distributed) {
      TableBox sibling = (TableBox)getTableGrid().getTwin(forward);
      // A neighbouring group in the twin is taken from its edge on the side given by the same
      // direction flag.
      if (sibling != null) return sibling.findRowAcrossSections(forward, true);
    }

    return null;
  }

  /**
   * @param forward direction to look in
   * @param distributed whether to continue into the twin table
   * @return other row group from current table, or from the twin table, or {@code null} if not found.
   */
  public RowGroupBox findSiblingGroup(boolean forward, boolean distributed) {
    // Order of the search: a group of the same kind, then other sections of this table, then the
    // twin table.
    RowGroupBox group = findSameKindGroup(forward);
    if (group != null) return group;

    // A group of type headerOrFooter(!forward) ends the search in this table; one of type
    // headerOrFooter(forward) tries the body section before BODY.next(forward).
    if (!hasGroupType(SectionType.headerOrFooter(!forward))) {
      if (hasGroupType(SectionType.headerOrFooter(forward))) {
        group = getTableGrid().findSectionRow(forward, SectionType.BODY);
        if (group != null) return group;
      }
      group = getTableGrid().findSectionRow(forward, SectionType.BODY.next(forward));
      if (group != null) return group;
    }

    if (distributed) {
      TableBox sibling = (TableBox)getTableGrid().getTwin(forward);
      if (sibling != null) return sibling.findRowAcrossSections(forward, true);
    }

    return null;
  }

  /**
   * @param forward direction to look in
   * @return first group of the same type in the requested direction, or null if not found.
   */
  public RowGroupBox findSameKindGroup(boolean forward) {
    return findGroupInSet(forward, groupType.asSet());
  }

  /**
   * @param forward direction to look in
   * @param typeSet allowed section types
   * @return first group of the allowed type set in the requested direction, or null if not found.
   */
  public RowGroupBox findGroupInSet(boolean forward, EnumSet<SectionType> typeSet) {
    TableBox table = getTableGrid();
    // The hasRowsIn test avoids walking all siblings when no group of the wanted types exists; a
    // missing table yields null.
    if (table != null && table.hasRowsIn(typeSet)) {
      RowGroupBox group = getNextGroup(forward);
      while (group != null && !group.isInGroupSet(typeSet)) {
        group = group.getNextGroup(forward);
      }
      return group;
    }
    return null;
  }

  /**
   * @param forward direction to look in
   * @return previous or next sibling row group, without crossing to the twin table
   */
  public RowGroupBox getNextGroup(boolean forward) {
    return (RowGroupBox)getSibling(forward);
  }

  /**
   * @param forward direction to look in
   * @return Prev or next group starting with current one, which is not empty, or {@code null} if not found.
   */
  public RowGroupBox findFirstNonEmptyGroup(boolean forward) {
    RowGroupBox group = findSiblingGroup(forward, false);
    // Groups without rows are skipped; the search never leaves this table box.
    while (group != null && group.getChildCount() == 0) {
      group = group.findSiblingGroup(forward, false);
    }
    return group;
  }

  /**
   * @return the algorithmically following table header or row group in the same table.
   */
  public RowGroupBox getNextSiblingGroup() {
    return (RowGroupBox)getNextSibling();
  }

  /**
   * @return the algorithmically preceding table header or row group in the same table.
   */
  public RowGroupBox getPreviousSiblingGroup() {
    return (RowGroupBox)getPrevSibling();
  }

  /**
   * @param forward direction to look in
   * @return Returns the first or the last row in this group, depending on given direction.
   */
  public TableRow getEdgeRow(boolean forward) {
    return (TableRow)getEdgeChild(forward);
  }

  /**
   * Returns the first row in this group.
   * @return Returns the first row in this group.
   */
  public TableRow getFirstRow() {
    return (TableRow)getFirstChild();
  }

  /**
   * Returns the last row in this group.
   * @return Returns the last row in this group.
   */
  public TableRow getLastRow() {
    return (TableRow)getLastChild();
  }

  /**
   * @param forward direction to traverse in
   * @param condition selection criteria, or {@code null} to accept any row
   * @return first row traversed from start in given direction that matches given selection criteria, or {@code null} if not found.
   */
  public TableRow findRow(boolean forward, Predicate<TableRow> condition) {
    TableRow row = getEdgeRow(forward);
    while (row != null) {
      // A null condition accepts the first row reached; an empty group yields null.
      if (condition == null || condition.test(row)) return row;
      row = row.getSiblingRow(forward);
    }
    return null;
  }

  /**
   * Invokes given consumer operation for each row in this group.
   *
   * @param consumer consuming operation
   */
  public void forEachRow(Consumer<TableRow> consumer) {
    TableRow row = getFirstRow();
    while (row != null) {
      consumer.accept(row);
      row = row.getNextRow();
    }
  }

  /**
   * @return true when a cell of this group is a header cell (a th element)
   */
  public boolean hasHeaderCells() {
    for (TableRow row = getFirstRow(); row != null; row = row.getNextRow()) {
      for (TableCell2 cell = row.getFirstCell(); cell != null; cell = cell.getNextCell()) {
        if (cell.hasTagName("th")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Invokes given consumer operation for each cell in this group.
   *
   * @param consumer consuming operation
   */
  public void forEachCell(Consumer<TableCell2> consumer) {
    TableRow row = getFirstRow();
    while (row != null) {
      TableCell2 cell = row.getFirstCell();
      while (cell != null) {
        consumer.accept(cell);
        cell = cell.getNextCell();
      }
      row = row.getNextRow();
    }
  }

  /**
   * Invalidates the cached grid structure.
   * Next query will transparently build the whole grid on demand when rows are requiring it by calling {@link #populateGrid(TableRow)}.
   */
  void invalidateGrid() {
    // Only the fill marker is reset; the row arrays are cleared lazily when populateGrid refills
    // them.
    lastFilledRow = -1;
  }

  /**
   * Fills the row group grid with cell data for all rows up to and including given row.
   * @param row last row to fill the grid for.
   */
  void populateGrid(final TableRow row) {
    final int lastRow = row.getSiblingIndex();
    // Rows up to lastFilledRow already hold their grid, so a request for an earlier or equal row
    // costs nothing.
    if (lastRow <= lastFilledRow) {
      // grid is already filled up to this row
      return;
    }

    // The first row not yet filled, at index lastFilledRow + 1.
    final TableRow firstRow = findStartRow(row, lastRow);
    final int firstRowIndex = firstRow.getSiblingIndex();
    // For example, with rows 0 to 2 filled and row 5 requested, rows 3, 4 and 5 are filled: 5 - 3
    // + 1 = 3.
    final int rowCount = lastRow - firstRowIndex + 1;
    final int columnCount = getTableGrid().getSharedData().getWidthSolver().getColumnCount();

    TableCell2[][] spannedRows = new TableCell2[rowCount][];

    TableRow actualRow = firstRow;
    for (int rowIndex = 0; rowIndex < spannedRows.length; ++rowIndex) {
      // The rows' own spanningCells arrays become the grid, so filling spannedRows fills each row
      // directly. spanningCells must not be null here.
      actualRow.spanningCells = reuseCellArray(actualRow.spanningCells, columnCount);
      spannedRows[rowIndex] = actualRow.spanningCells;
      actualRow = actualRow.getNextRow();
    }

    // This local shadows the field of the same name; the field is written through this at the end.
    TableRow lastFilledRow = firstRow.getPreviousRow();
    if (lastFilledRow != null) {
      // cells of the row above also hold cells reaching into it from higher rows, so a span
      // started several rows up is carried into the new range.
      TableCell2[]  upperCells = lastFilledRow.cells;
      int        upperCellCount = lastFilledRow.cellCount;
      for (int upperCellIndex = 0; upperCellIndex < upperCellCount; ++upperCellIndex) {
        TableCell2 upperCell = upperCells[upperCellIndex];
        // Exclusive end of the span: a cell at row 1 with rowSpan 4 ends before row 5; with
        // firstRowIndex 3 it covers grid rows 0 and 1.
        int lastSpanningRow = upperCell.getRowIndex()+ upperCell.getRowSpan();
        if (lastSpanningRow > firstRowIndex) {
          fillGridSlots(0, upperCell.getStartColumn(), lastSpanningRow - firstRowIndex, upperCell.getBorderEnd(), upperCell, spannedRows);
        }
      }
    }

    actualRow = firstRow;
    for (int rowIndex = 0; rowIndex < spannedRows.length; ++rowIndex) {
      TableCell2 cell = actualRow.getFirstCell();
      while (cell != null) {
        int columnIndex = cell.getStartColumn();
        int columnSpan = cell.getBorderEnd();
        // A slot already taken by a span from above makes fillGridSlots throw an
        // IllegalStateException.
        fillGridSlots(rowIndex, columnIndex, cell.getSpannedRowCount(), columnSpan, cell, spannedRows);
        cell = cell.getNextCell();
      }
      actualRow = actualRow.getNextRow();
    }

    actualRow = firstRow;
    for (int rowIndex = 0; rowIndex < spannedRows.length; ++rowIndex) {
      // Builds the compact cell list from the grid: each distinct cell once, in column order,
      // empty slots skipped.
      actualRow.cells = reuseCellArray(actualRow.cells, columnCount);
      TableCell2[] gridRow = actualRow.spanningCells;
      TableCell2[] thisRow = actualRow.cells;
      TableCell2   lastCell = null;
      int          cellIndex = 0;
      for (int columnIndex = 0; columnIndex < gridRow.length; columnIndex++) {
        TableCell2 cell = gridRow[columnIndex];
        // A cell spanning several columns fills adjacent slots, so comparing with the previous
        // cell drops the repeats: slots A, A, null, B give cells A, B and cellCount 2.
        if (cell != null && cell != lastCell) {
          thisRow[cellIndex++] = cell;
          lastCell = cell;
        }
      }
      actualRow.cellCount = cellIndex;
      actualRow = actualRow.getNextRow();
    }

    // Written only after every step succeeded, so an exception leaves the old fill marker in
    // place.
    this.lastFilledRow = lastRow;
  }

  private TableCell2[] reuseCellArray(TableCell2[] array, int size) {
    // The array passed must not be null. An array of the right length is reused after clearing,
    // otherwise a new one replaces it.
    if (array.length != size) {
      return new TableCell2[size];
    } else {
      for (int i = 0; i < array.length; i++) {
        // Stale entries would make fillGridSlots report an occupied slot, so every entry is
        // cleared.
        array[i] = null;
      }
      return array;
    }
  }

  private TableRow findStartRow(TableRow row, final int lastRow) {
    // Number of filled rows, which is also the index of the first unfilled row.
    final int rowsSinceLast = lastFilledRow + 1;
    // Distance from the requested row to the first unfilled row.
    final int rowsSinceStart = lastRow - lastFilledRow - 1;
    // Takes the walk with fewer steps. With lastFilledRow 2 and lastRow 10 it walks 3 steps from
    // the first row; with lastFilledRow 7 and lastRow 9 it walks 1 step from the requested row.
    if (rowsSinceStart < rowsSinceLast) {
      TableRow prevRow = row;
      for (int i = rowsSinceStart; i > 0; --i) {
        prevRow = prevRow.getPreviousRow();
      }
      return prevRow;
    } else {
      TableRow firstRow = getFirstRow();
      for (int i = rowsSinceLast; i > 0; --i) {
        firstRow = firstRow.getNextRow();
      }
      return firstRow;
    }
  }

  private void fillGridSlots(int rowIndex, int columnIndex, int rowSpan, int columnSpan, TableCell2 cell, TableCell2[][] spannedRows) {
    // Rows beyond the range being filled are cut off; columns are not, so columnIndex + columnSpan
    // must not exceed the column count.
    int lastRow = Math.min(rowIndex + rowSpan, spannedRows.length);
    int lastColumn = columnIndex + columnSpan;
    for (int r = rowIndex; r < lastRow; r++) {
      TableCell2[] gridRow = spannedRows[r];
      for (int c = columnIndex; c < lastColumn; c++) {
        if (gridRow[c] != null) {
          throw new IllegalStateException("grid slot already occupied: " + cell + " overwrites " + gridRow[c]);
        }
        gridRow[c] = cell;
      }
    }
  }

  public void resetSharedData() {
    // Only the first twin refreshes the shared grid.
    if (isFirstTwin()) getSharedGroupData().refreshGrid();
  }

  public void updateEdgeRow(boolean forward) {
    // Edge rows are updated in border-collapse mode only; a group without rows is skipped.
    if (getTableGrid().isBorderCollapse()) {
      TableRow row = getEdgeRow(forward);
      if (row != null) getContextTableBorderPainter().updateEdgeRow(row, forward);
    }
  }

  /**
   * @param listener the cell listener for this row group
   */
  public void setCellListener(TrackLayout listener) {
    this.cellListener = listener;
  }

  public TrackLayout getCellListener() {
    return cellListener;
  }

  boolean isEmptyHeight() {
    LengthValue height = getHeightLength();
    // True when the height is neither a pixel nor a percentage-like length.
    return !height.isPixel() && !height.isPercentLike();
  }

}
