package com.dallator.xml.core.view.table2;

import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.background.BackgroundLayers2;
import com.dallator.xml.core.view.background.RoundedCornerFactory;
import com.dallator.xml.core.view.inline.BlockBox;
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
public final class TableBox extends BlockBox {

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

  /** Background layers of the col elements and column groups, by grid column, built on first request. */
  private java.util.Map<Integer, RoundedCornerFactory> columnLayers;
  private java.util.Map<Integer, RoundedCornerFactory> columnGroupLayers;

  /**
   * @return the background layers of the col element at the given grid column, spanning that
   *         column, or null when the column has no col element with a background
   */
  public RoundedCornerFactory getCell(int columnIndex) {
    if (columnLayers == null) {
      columnLayers = new java.util.HashMap<>();
    }
    return columnLayers.computeIfAbsent(columnIndex, index -> {
      ColumnInfo info = getSharedData().getGeometry().getColumn(index);
      CascadedStyle style = info != null ? info.getColElement() : null;
      return RoundedCornerFactory.hasBackground(style) ? new BackgroundLayers2(this, style, index) : null;
    });
  }

  /**
   * @return the background layers of the column group holding the given grid column, spanning the
   *         group's columns, or null when there is no group with a background
   */
  public RoundedCornerFactory getSpanningCell(int columnIndex) {
    if (columnGroupLayers == null) {
      columnGroupLayers = new java.util.HashMap<>();
    }
    return columnGroupLayers.computeIfAbsent(columnIndex, index -> {
      ColumnInfo info = getSharedData().getGeometry().getColumn(index);
      CascadedStyle style = info != null ? info.getColGroupElement() : null;
      return RoundedCornerFactory.hasBackground(style) ? new BackgroundLayers2(this, style, info.getStart(), info.getEnd()) : null;
    });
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

  /**
   * Sizes the rows of this table (this twin only) again from their cells and stretches the cells
   * that end in them; with all, the cells are laid out again first (see TableRow.layoutCells).
   */
  public void updateLayout(boolean all) {
    for (RowGroupBox group = findRowAcrossSections(true, false); group != null; group = group.findSiblingGroup(true, false)) {
      group.forEachRow(row -> row.layoutCells(all));
    }
  }

  /**
   * Gives the given twin of the table the header and footer row groups of this twin, for each
   * kind that the target lacks, as boxes built anew from their elements (a repeated header or
   * footer): header groups go before the target's children, footer groups after them unless they
   * come before the first body.
   */
  public void mergeWith(TableBox target) {
    if (target == null || target == this) {
      return;
    }
    boolean copied = !target.hasHeaderRows() && copyGroups(getHeaderFirstRow(), target, target.getFirstChild());
    // a footer before the first body (a tfoot before the tbody) goes before them too: the twin of a
    // split body, put in after it in document order, then stays before the bodies that follow
    RowGroupBox footer = getFooterFirstRow(), body = getBodyFirstRow();
    boolean footerFirst = footer != null && body != null && footer.compareOrder(body) < 0;
    copied |= !target.hasFooterRows() && copyGroups(footer, target, footerFirst ? target.getFirstChild() : null);
    if (copied) {
      // the rows of the table are counted and their cells placed in the grid again
      getSharedData().resetLayoutState();
      getSharedData().getRows();
      getSharedData().getColumnPartition().resolveSpans();
      // the reset cleared the column widths: they are laid out again for the table's wrapper
      LayoutBox wrapper = ((TableBox) getTwinHead()).getParent();
      getSharedData().getPreferredWidthOf(wrapper, wrapper.getBounds2().width);
    }
    target.invalidateLayoutSelf();
  }

  /**
   * Builds a box for each group of the run of sibling groups of the same kind that starts at first
   * (none when first is null) and styles it.
   *
   * @return whether a box was built
   */
  private boolean copyGroups(RowGroupBox first, TableBox target, LayoutBox ref) {
    boolean copied = false;
    for (LayoutBox group = first; group != null && group.isTableRowGroup()
        && ((RowGroupBox) group).getGroupType() == first.getGroupType(); group = group.getNextSibling()) {
      LayoutBox copy = group.getElement() == null ? null
          : getLayoutContext().getBoxTreeBuilder().buildBoxes(group.getElement(), target, null, (parent, box) -> parent.insertChild(box, ref));
      if (copy != null) {
        copy.layout();
        copied = true;
      }
    }
    return copied;
  }

  /**
   * @return the length the table takes below the middle line of the bottom border of the given
   *         row's cells (the table's first row when null): with collapsed borders the widest
   *         bottom border of those cells (a cell holds half of its border), else the vertical
   *         border spacing; with withMargin the table's end margin is added
   */
  public float getCellCenterOffset(TableRow row, boolean withMargin) {
    if (row == null) {
      row = getFirstCell(false);
    }
    float offset = 0f;
    if (isBorderCollapse()) {
      if (row != null) {
        for (TableCell2 cell = row.getFirstCell(); cell != null; cell = cell.getNextCell()) {
          offset = Math.max(offset, cell.getBorderBottom().value);
        }
      }
    } else {
      offset = getSharedData().getVerticalSpacing();
    }
    return withMargin ? offset + getEndMargin() : offset;
  }

  /** @return whether the table clips its content to its border box (overflow other than visible) */
  public boolean isClippedToBorder() {
    return isHiddenByOverflow();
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
