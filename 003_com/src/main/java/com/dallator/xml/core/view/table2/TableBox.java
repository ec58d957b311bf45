package com.dallator.xml.core.view.table2;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.layout.BoxFlag;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LayoutDataKey;
import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.Element;

import java.util.EnumSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Layout box of a table: holds the row groups, the column tracks and the table's grid of cells.
 */
public final class TableBox extends LayoutBox {

  public TableBox(ViewRoot root, Element element, PseudoClassCombination pseudoClass) {
    super(root, element, pseudoClass);
  }

  @Override
  public BoxType2 getBoxType() {
    return BoxType2.TABLE;
  }

  /** @return the table data shared by all twins of this table, created on first request */
  public TableLayout getSharedData() {
    TableLayout tableData = getProperty(LayoutDataKey.SHARED_TABLE_DATA);
    return tableData != null ? tableData : setProperty(LayoutDataKey.SHARED_TABLE_DATA, new TableLayout((TableBox) getTwinHead()));
  }

  /** @return whether a row of the table is collapsed */
  public boolean isCollapsedRows() {
    for (TableRow row : getSharedData().getRows()) {
      if (row.getSharedRowData().isCollapsed()) {
        return true;
      }
    }
    return false;
  }

  /** @return whether empty columns of the table were collapsed */
  public boolean isCollapsedColumns() {
    return getSharedData().hasColumnOffsets();
  }

  /** @return whether the table's border-collapse is collapse (flag set from the computed style) */
  public boolean isBorderCollapse() {
    return hasFlag(BoxFlag.IS_BORDER_COLLAPSE);
  }

  /** @return the first (or last) row group of the given kind among this box's children, or null */
  public RowGroupBox findSectionRow(boolean first, SectionType type) {
    return findRowInSections(first, type.asSet());
  }

  public RowGroupBox getBodyFirstRow() {
    return findSectionRow(true, SectionType.BODY);
  }

  public RowGroupBox getBodyLastRow() {
    return findSectionRow(false, SectionType.BODY);
  }

  public RowGroupBox getHeaderFirstRow() {
    return findSectionRow(true, SectionType.HEADER);
  }

  public RowGroupBox getFooterFirstRow() {
    return findSectionRow(true, SectionType.FOOTER);
  }

  public boolean hasHeaderRows() {
    return getHeaderFirstRow() != null;
  }

  public boolean hasFooterRows() {
    return getFooterFirstRow() != null;
  }

  /**
   * @return the height the row groups of the given section take in this table: their outer
   * heights, each with the vertical border spacing, or 0 when the table has none
   */
  public float getSectionHeight(SectionType type) {
    float height = 0f;
    float spacing = getSharedData().getVerticalSpacing();
    for (RowGroupBox group = findSectionRow(true, type); group != null; group = group.findSameKindGroup(true)) {
      height += group.getOuterHeight() + spacing;
    }
    return height;
  }

  /** @return the first (forward) or last child row group whose kind is in the given set, or null */
  public RowGroupBox findRowInSections(boolean forward, EnumSet<SectionType> types) {
    for (LayoutBox child = forward ? getFirstChild() : getLastChild(); child != null;
        child = forward ? child.getNextSibling() : child.getPrevSibling()) {
      if (child.isTableRowGroup() && types.contains(((RowGroupBox) child).getGroupType())) {
        return (RowGroupBox) child;
      }
    }
    return null;
  }

  /** @return whether a row group of one of the given kinds is a child of this box */
  public boolean hasRowsIn(EnumSet<SectionType> types) {
    return findRowInSections(true, types) != null;
  }

  /**
   * @return the first (forward) or last row group of this table in section order, header, body,
   * footer; with distributed, a table without groups hands the search on to its twin
   */
  public RowGroupBox findRowAcrossSections(boolean forward, boolean distributed) {
    for (SectionType type = forward ? SectionType.HEADER : SectionType.FOOTER; type != null; type = type.next(forward)) {
      RowGroupBox group = findSectionRow(forward, type);
      if (group != null) {
        return group;
      }
    }
    if (distributed) {
      TableBox twin = (TableBox) getTwin(forward);
      if (twin != null) {
        return twin.findRowAcrossSections(forward, true);
      }
    }
    return null;
  }

  /**
   * @return the first row of this table, skipping groups without rows; with distributed the search
   * goes on into the twin tables
   */
  public TableRow getFirstCell(boolean distributed) {
    return getEdgeCell(true, distributed);
  }

  /** @return the last row of this table (see {@link #getFirstCell(boolean)}) */
  public TableRow getLastCell(boolean distributed) {
    return getEdgeCell(false, distributed);
  }

  /** @return the first (forward) or last row of this table, or null */
  public TableRow getEdgeCell(boolean forward, boolean distributed) {
    return findCellMatching(forward, distributed, null);
  }

  /**
   * @return the first row met in the given direction that matches the condition (null accepts any
   * row), or null
   */
  public TableRow findCellMatching(boolean forward, boolean distributed, Predicate<TableRow> condition) {
    for (RowGroupBox group = findRowAcrossSections(forward, distributed); group != null;
        group = group.findSiblingGroup(forward, distributed)) {
      TableRow row = group.findRow(forward, condition);
      if (row != null) {
        return row;
      }
    }
    return null;
  }

  /** Hands each row group, in section order, to the consumer. */
  public void forEachRow(boolean forward, boolean distributed, Consumer<RowGroupBox> consumer) {
    for (RowGroupBox group = findRowAcrossSections(forward, distributed); group != null;
        group = group.findSiblingGroup(forward, distributed)) {
      consumer.accept(group);
    }
  }

  /** Hands each cell of each row group to the consumer. */
  public void forEachColumn(boolean forward, boolean distributed, Consumer<TableCell2> consumer) {
    forEachRow(forward, distributed, group -> group.forEachCell(consumer));
  }

  /** @return the last row of the last body row group, or null */
  public TableRow getLastBodyCell() {
    RowGroupBox group = getBodyLastRow();
    return group != null ? group.getEdgeRow(false) : null;
  }

  /**
   * @return the column whose track, between its column boundaries from the table's content x on,
   *         holds the given x, or null when x lies outside every column
   */
  public ColumnBox findRowAtY(int x) {
    WidthSolver columns = getSharedData().getWidthSolver();
    float offset = x - getContentX();
    for (int i = 0; i < columns.getColumnCount(); i++) {
      float start = columns.getPosition(i);
      float end = columns.getPosition(i + 1);
      if (offset >= Math.min(start, end) && offset < Math.max(start, end)) {
        return columns.getColumn(i);
      }
    }
    return null;
  }

  /**
   * @return the collapsed borders of the whole table, in painting order, or null when they
   *         cannot be built
   */
  public BorderPaintList getLayoutInfo() {
    TableBorderResolver resolver = new TableBorderResolver();
    resolver.collectTableBorders(this);
    return new CollapsedBorderLayout(getLayoutContext()).buildBorders(resolver, this);
  }

  /** @return the first row group among this box's children, in child order, or null */
  public RowGroupBox getFirstChildRow() {
    for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isTableRowGroup()) {
        return (RowGroupBox) child;
      }
    }
    return null;
  }
}
