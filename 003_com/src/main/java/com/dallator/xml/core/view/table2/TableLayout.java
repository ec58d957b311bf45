package com.dallator.xml.core.view.table2;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.view.layout.ContentWidthCalculator;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthFactory;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.TwinBox;
import com.dallator.xml.core.view.page.PageBox;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Geometry of a given table box, which can be reset and recomputed as needed.
 * <p>
 * The table and column widths are computed by calling {@link #computeTableWidths(float)}.
 * <p>
 * The column-specific computations are delegated to contained class {@link TableColumns}.
 */
public final class TableLayout extends TwinBox<TableBox> {

  static final float DEFAULT_BORDER_WIDTH = 1f;

  static final CssKeyword DEFAULT_BORDER_STYLE = CssKeyword.DASHED;

  static final Color DEFAULT_BORDER_COLOR = new Color(0xd0, 0xd0, 0xd0);

  private final TableColumns geometry;

  private final WidthSolver widthSolver;

  private final SpanResolver columnPartition;

  /**
   * Each ...Computed or ...Checked flag guards the value listed after it; resetCachedFlags clears
   * the flags so the values are recomputed.
   */
  private boolean flagsComputed;
  private boolean fixedLayout;
  private boolean visibleCell;
  private boolean anyCellChecked;
  private boolean cellFound;

  private boolean  spacingComputed;
  private float    horizontalSpacing;
  private float    verticalSpacing;

  private boolean  bordersChecked;
  private boolean  bordersPresent;

  private boolean  gridSizeChecked;
  private int      gridColumnCount;

  private boolean gridBuilt;
  private int[]                columnOffsets;
  private BorderSegment               topBorder;
  private BorderSegment               bottomBorder;

  private boolean minWidthComputed;
  private float    minWidth;

  private boolean widthsComputed;
  private float    minTableWidth;
  private float    maxTableWidth;
  /**
   * Differs from the first container width passed in, so the first updateAvailableWidth call
   * always lays out the columns.
   */
  private float    lastAvailableWidth = Integer.MIN_VALUE;
  private boolean  needsRelayout;

  private float extraWidth;

  private ArrayList<TableRow> rowCache;

  public TableLayout(TableBox table) {
    super(table);
    this.geometry = new TableColumns(getDocumentContext(), table.getElement());
    this.widthSolver = new WidthSolver(geometry);
    this.columnPartition = new SpanResolver(this);
  }

  /**
   * @return Returns the table grid geometry source object.
   */
  public TableColumns getGeometry() {
    return geometry;
  }

  /**
   * @return Returns the table grid geometry solving object.
   */
  public WidthSolver getWidthSolver() {
    return widthSolver;
  }

  /**
   * @return Returns the cached spanning cell information for grid slots.
   */
  public SpanResolver getColumnPartition() {
    return columnPartition;
  }

  /**
   * @return Returns whether the {@code fixed} table layout algorithm should be used, after {@link #computeFixedLayout()} is called.
   */
  public boolean isFixedLayout() {
    return fixedLayout;
  }

  /**
   * @return Returns whether any row of the table has content.
   */
  public boolean hasVisibleCell() {
    return visibleCell;
  }

  /**
   * @return Returns whether the table has any row.
   */
  public boolean hasAnyCell() {
    return cellFound;
  }

  /**
   * @return Returns the horizontal spacing used for separating cells.
   */
  public float getHorizontalSpacing() {
    return horizontalSpacing;
  }

  /**
   * @return Returns the vertical spacing used for separating cells.
   */
  public float getVerticalSpacing() {
    return verticalSpacing;
  }

  /**
   * @return Returns whether any header or footer group, row or cell has a visible border in border-collapse mode.
   */
  public boolean hasBorders() {
    return bordersPresent;
  }

  /**
   * @return Returns the grid count computed from the row groups and rows of this table.
   */
  public int getGridColumnCount() {
    return gridColumnCount;
  }

  /**
   * @return Returns the widest border segment of the first column, or {@code null} if none.
   */
  public BorderSegment getTopBorder() {
    return topBorder;
  }

  /**
   * @return Returns the widest border segment of the last column, or {@code null} if none.
   */
  public BorderSegment getBottomBorder() {
    return bottomBorder;
  }

  /**
   * @return Returns whether the table box has left-to-right direction.
   */
  public boolean isLeftToRight() {
    return getBox().isDirectionLtr();
  }

  void setNeedsRelayout(boolean value) {
    this.needsRelayout = value;
  }

  boolean isNeedsRelayout() {
    return needsRelayout;
  }

  void setExtraWidth(float extra) {
    extraWidth = extra;
  }

  /**
   * @return the extra width set for this table.
   */
  public float getExtraWidth() {
    return extraWidth;
  }

  /**
   * @return if this layout has no visible cell and no specified width.
   */
  public boolean isEmptyLayout() {
    return !hasVisibleCell() && !getGeometry().hasSpecifiedWidth();
  }

  /**
   * @return if this layout has no visible cell and either no row at all or no specified width.
   */
  public boolean isSpacingRequired() {
    return !hasVisibleCell() &&
           (   !hasAnyCell()
            || !getGeometry().hasSpecifiedWidth());
  }

  public void resetCachedFlags() {
    flagsComputed = false;
    anyCellChecked = false;
    spacingComputed = false;
    bordersChecked = false;
    gridSizeChecked = false;
    // Widths are not reset here; resetLayoutState does that.
    gridBuilt = false;
  }

  public void computeLayoutFlags() {
    if (!flagsComputed) {
      // Must run before computeSpacing, which reads hasVisibleCell through isEmptyLayout.
      visibleCell = getBox().findCellMatching(true, true, row -> row.hasChildren()) != null;
      computeFixedLayout();
      flagsComputed = true;
    }
    if (!anyCellChecked) {
      cellFound = getBox().findCellMatching(true, true, row -> true) != null;
      anyCellChecked = true;
    }
    if (!spacingComputed) {
      computeSpacing();
      spacingComputed = true;
    }
    if (!bordersChecked) {
      bordersPresent = detectBorders();
      bordersChecked = true;
    }
    if (!gridSizeChecked) {
      gridColumnCount = computeGridColumnCount();
      gridSizeChecked = true;
    }

    final WidthSolver widthSolver = getWidthSolver();
    // The solver settings are refreshed on every call, cached or not.
    widthSolver.setLeftToRight(isLeftToRight());
    widthSolver.setHorizontalSpacing(getHorizontalSpacing());
  }

  public void computeFixedLayout() {
    fixedLayout = checkFixedLayout(getBox());
  }

  private boolean checkFixedLayout(TableBox tableBox) {
    if (!tableBox.hasIdentValue(CssProperty.TABLE_LAYOUT, CssKeyword.FIXED)) return false;

    LengthValue width = tableBox.getWidthLength();
    // table-layout: fixed applies only with a pixel, percentage-like, min-content or fit-content
    // width; any other width keeps the automatic algorithm.
    return width.isPixel() || width.isPercentLike() || width.isMinContent() || width.isFitContent();
  }

  private void computeSpacing() {
    // No spacing in border-collapse mode or for an empty layout.
    if (getBox().isBorderCollapse() || isEmptyLayout()) {
      horizontalSpacing = verticalSpacing = 0;
    } else {
      float horizontalSpacing = 0;
      float verticalSpacing = 0;
      ComputedValue spacing = getBox().getCssValue(CssProperty.BORDER_SPACING);
      LengthFactory lengthFactory = getDocumentContext().getLengthFactory();
      switch (spacing.getItemCount()) {
      case 1:
        ComputedValue horizontalDecl = spacing.getItemAt(0);
        // One value applies to both directions; negative values become 0.
        horizontalSpacing = horizontalDecl.isLength() ? Math.max(0, lengthFactory.resolveValue(horizontalDecl).value) : 0;
        verticalSpacing = horizontalSpacing;
        break;
      case 2:
        horizontalDecl = spacing.getItemAt(0);
        ComputedValue verticalDecl = spacing.getItemAt(1);
        // With two values both must be lengths, otherwise both stay 0. For example, 4px 2px gives
        // 4 horizontally and 2 vertically.
        if (horizontalDecl.isLength() && verticalDecl.isLength()) {
          horizontalSpacing = Math.max(0, lengthFactory.resolveValue(horizontalDecl).value);
          verticalSpacing = Math.max(0, lengthFactory.resolveValue(verticalDecl).value);
        }
        break;
      default:
        // keep 0
        break;
      }
      this.horizontalSpacing = horizontalSpacing;
      this.verticalSpacing = verticalSpacing;
    }
  }

  private boolean detectBorders() {
    if (!getBox().isBorderCollapse()) return false;
    TableBox tableBox = getBox();
    while (tableBox != null) {
      // Only header and footer groups are checked, in this table box and in every later twin.
      RowGroupBox groupBox = tableBox.findRowInSections(true, SectionType.HEADER_AND_FOOTER);
      while (groupBox != null) {
        if (hasVisibleGroupBorders(groupBox)) return true;
        groupBox = groupBox.findGroupInSet(true, SectionType.HEADER_AND_FOOTER);
      }
      tableBox = (TableBox)tableBox.getNextTwin();
    }

    return false;
  }

  private boolean hasVisibleGroupBorders(RowGroupBox group) {
    if (hasVisibleBorders(group)) return true;

    TableRow row = group.getFirstRow();
    while (row != null) {
      if (hasVisibleBorders(row)) return true;

      TableCell2 cell = row.getFirstCell();
      while (cell != null) {
        if (hasVisibleBorders(cell)) return true;
        cell = cell.getNextCell();
      }

      row = row.getNextRow();
    }
    return false;
  }

  private boolean hasVisibleBorders(LayoutBox box) {
    CascadedStyle boxInfo = box.getBoxInfo();
    return    hasVisibleSide(box, boxInfo, CssProperty.BORDER_TOP_STYLE,    CssProperty.BORDER_TOP_WIDTH,    CssProperty.BORDER_TOP_COLOR)
           || hasVisibleSide(box, boxInfo, CssProperty.BORDER_BOTTOM_STYLE, CssProperty.BORDER_BOTTOM_WIDTH, CssProperty.BORDER_BOTTOM_COLOR)
           || hasVisibleSide(box, boxInfo, CssProperty.BORDER_LEFT_STYLE,   CssProperty.BORDER_LEFT_WIDTH,   CssProperty.BORDER_LEFT_COLOR)
           || hasVisibleSide(box, boxInfo, CssProperty.BORDER_RIGHT_STYLE,  CssProperty.BORDER_RIGHT_WIDTH,  CssProperty.BORDER_RIGHT_COLOR);
  }

  private boolean hasVisibleSide(LayoutBox box, CascadedStyle boxInfo, CssProperty borderStyle, CssProperty borderWidth, CssProperty borderColor) {
    // A side counts only when all three hold: style not none or hidden, width positive and finite,
    // colour visible.
    return    isBorderStyleVisible(boxInfo, borderStyle)
           && hasPositiveBorderWidth(boxInfo, borderWidth)
           && hasBorderColor(box, boxInfo, borderColor);
  }

  private boolean isBorderStyleVisible(CascadedStyle boxInfo, CssProperty borderStyle) {
    CssKeyword style = boxInfo.getValue(borderStyle).getIdentValue();
    return style != null && style != CssKeyword.NONE && style != CssKeyword.HIDDEN;
  }

  private boolean hasPositiveBorderWidth(CascadedStyle boxInfo, CssProperty borderWidth) {
    float width = getDocumentContext().getLengthFactory().resolveValue(boxInfo.getValue(borderWidth)).value;
    // A NaN width fails the test, since NaN > 0 is false.
    return width > 0 && Float.isFinite(width);
  }

  private boolean hasBorderColor(LayoutBox box, CascadedStyle boxInfo, CssProperty borderColor) {
    return ColorUtils.isVisible(box.computeColor(boxInfo.getValue(borderColor)));
  }

  private int computeGridColumnCount() {
    HashMap<RowGroupBox, HashSet<TableRow>> groupOrder = new HashMap<>();
    // Walks every group of the distributed table, keyed by twin head so a group split across twins
    // counts once.
    RowGroupBox group = getBox().findRowAcrossSections(true, true);
    while (group != null) {
      addToGridMap(groupOrder, group, null);

      TableRow row = group.getFirstRow();
      while (row != null) {
        addToGridMap(groupOrder, group, row);
        row = row.getNextRow();
      }

      group = group.getAdjacentGroup(true, true);
    }

    // Count is groups + 1 + the rows beyond the first in each group: two groups with 3 and 0 rows
    // give 2 + 1 + 2 + 0 = 5.
    int tableRowCount = groupOrder.size() + 1;
    for (HashSet<TableRow> rowSet : groupOrder.values()) {
      int groupRowCount = rowSet.size() - 1;
      tableRowCount += Math.max(0, groupRowCount);
    }
    return tableRowCount;
  }

  private void addToGridMap(HashMap<RowGroupBox, HashSet<TableRow>> groupOrder, RowGroupBox group, TableRow row) {
    RowGroupBox headGroup = (RowGroupBox)group.getTwinHead();
    HashSet<TableRow> rowSet = groupOrder.get(headGroup);
    if (rowSet == null) {
      rowSet = new HashSet<>();
      groupOrder.put(headGroup, rowSet);
    }
    if (row != null) {
      // Rows are keyed by twin head as well, so a split row is counted once.
      rowSet.add((TableRow)row.getTwinHead());
    }
  }

  public void ensureGridBuilt() {
    if (!gridBuilt) {
      getColumnPartition().resolveSpans();
      gridBuilt = true;
    }
  }

  void clearColumnOffsets() {
    columnOffsets = null;
  }

  void setColumnOffsets(int[] offsets) {
    columnOffsets = offsets;
  }

  /** @return whether empty columns were collapsed (the span resolver set column offsets) */
  boolean hasColumnOffsets() {
    return columnOffsets != null && columnOffsets.length >= 2;
  }

  int getColumnOffset(int columnIndex) {
    // Without at least two offsets the index is returned unchanged; otherwise it is clamped to the
    // valid range. With offsets 0, 3, 5, index 7 gives 5.
    if (columnOffsets == null || columnOffsets.length < 2) return columnIndex;
    columnIndex = columnIndex < 0 ? 0 : columnIndex >= columnOffsets.length ? columnOffsets.length - 1 : columnIndex;
    return columnOffsets[columnIndex];
  }

  int getSpanWidth(int columnIndex, int colspan) {
    if (columnOffsets == null || columnOffsets.length < 2) return colspan;

    int firstColumn = columnIndex;
    int lastColumn = columnIndex + colspan;
    // An empty or negative span, one ending before column 0, or one starting at the last offset or
    // beyond returns colspan unchanged.
    if (firstColumn >= lastColumn || lastColumn <= 0 || firstColumn >= columnOffsets.length - 1) return colspan;

    firstColumn = firstColumn < 0 ? 0 : firstColumn;
    lastColumn = lastColumn >= columnOffsets.length ? columnOffsets.length - 1 : lastColumn;

    // With offsets 0, 2, 5, 9, column 1 with colspan 2 gives 9 - 2 = 7.
    return columnOffsets[lastColumn] - columnOffsets[firstColumn];
  }

  /**
   * Resets the computed widths if the column count of the width solver changed.
   */
  void onColumnChanged(int columnCount) {
    // Widths are reset only when the solver reports a change in column count.
    if (widthSolver.setColumnCount(columnCount)) {
      resetWidths();
    }
  }

  public void updateRowGroupBorders() {
    // Shared data of every group is refreshed first, so getCellGrid below reflects the current
    // cells.
    getBox().forEachRow(true, true, (group)-> group.resetSharedData());
    if (getBox().isBorderCollapse()) {
      RowGroupBox group = getBox().findRowAcrossSections(true, true);
      BorderSegment global_left_border = null;
      BorderSegment global_right_border = null;
      while (group != null) {
        SegmentMatrix borders__ = group.getSharedGroupData().getCellGrid().getVerticalBorders();

        BorderSegment local_left_border = borders__.maxInColumn(0);
        // Strict comparison keeps the earliest group's border when widths are equal.
        if (local_left_border != null && (global_left_border == null || local_left_border.getWidth() > global_left_border.getWidth())) {
          global_left_border = local_left_border;
        }

        BorderSegment local_right_border = borders__.maxInColumn(borders__.getColumnCount() - 1);
        if (local_right_border != null && (global_right_border == null || local_right_border.getWidth() > global_right_border.getWidth())) {
          global_right_border = local_right_border;
        }

        group = group.getAdjacentGroup(true, true);
      }

      topBorder = global_left_border;
      bottomBorder = global_right_border;
    } else {
      topBorder = null;
      bottomBorder = null;
    }
  }

  public void resetLayoutState() {
    minWidthComputed = false;
    minWidth = 0;
    resetWidths();
    widthSolver.reset();
    // The row cache is dropped, so getRows collects the rows and assigns their indices again.
    rowCache = null;
  }

  private void resetWidths() {
    widthsComputed = false;
    minTableWidth = 0;
    maxTableWidth = 0;
    lastAvailableWidth = Integer.MIN_VALUE;
  }

  /**
   * @param available
   * @param subtractFixed
   * @return {@code max(0, minWidth - outer)}, where outer is the table's outer width or its horizontal edges
   */
  public float getRemainingWidth(float available, boolean subtractFixed) {
    computeMinWidth(available);
    TableBox tableBox = getBox();
    float outer = subtractFixed ? tableBox.getOuterWidth()
                                : tableBox.getHorizontalEdges(tableBox.pickLength(available, tableBox.isSizeDefinite(subtractFixed, false)));
    // Never negative: a minWidth of 500 and an outer width of 120 give 380.
    return Math.max(0, minWidth - outer);
  }

  /**
   * Computes max(children width, preferred children width) of the table's primary parent and caches the result {@link #minWidth}.
   */
  private void computeMinWidth(float containerWidth) {
    // Cached until resetLayoutState, so containerWidth only matters on the first call after a
    // reset.
    if (!minWidthComputed) {
      LayoutBox containerBox = getBox().getPrimaryParent();
      float max = 0;
      if (containerBox != null) {
        ContentWidthCalculator calculator = getDocumentContext().getContentWidthCalculator();
        max = Math.max(0, Math.max(calculator.getChildrenWidth(containerBox, containerWidth, true), calculator.getChildrenWidth(containerBox, containerWidth, false)));
      }
      minWidth = max;
      minWidthComputed = true;
    }
  }

  /**
   * @return the minimum table width computed by {@link #computeTableWidths(float)}
   */
  public float getMinTableWidth() {
    return minTableWidth;
  }

  /**
   * @return the maximum table width computed by {@link #computeTableWidths(float)}
   */
  public float getMaxTableWidth() {
    return maxTableWidth;
  }

  /**
   * Computes the table width and the column widths. This is the earliest method that can be called to get column widths.
   */
  public void computeTableWidths(float containerWidth) {
    // Cached until resetWidths; later calls ignore containerWidth until widths are reset.
    if (!widthsComputed) {
      TableBox tableBox = getBox();

      // Run a separate width solver first, to get the minimum and maximum widths of the columns.
      WidthSolver tmpWidthSolver = new WidthSolver(getGeometry());
      tmpWidthSolver.setLeftToRight(isLeftToRight());
      tmpWidthSolver.setHorizontalSpacing(getHorizontalSpacing());
      tmpWidthSolver.setColumnCount(getWidthSolver().getColumnCount());
      tmpWidthSolver.layoutColumns(this, containerWidth, false);
      float minWidth = tmpWidthSolver.getMinimumWidth();
      float maxWidth = tmpWidthSolver.getMaximumWidth();

      // Now resolve width, min-width and max-width of the table box.
      boolean grants = tableBox.isSizeDefinite(false, false);
      LengthValue width = tableBox.getWidthLength();
      LengthValue minWidthLength = tableBox.getMinWidthLength();
      LengthValue maxWidthLength = tableBox.getMaxWidthLength();
      // NaN stands for an unset width or max-width; min-width defaults to 0.
      float tableWidth = getDocumentContext().getLengthResolver().resolveLength(tableBox, width, containerWidth, grants, false, Float.NaN);
      float tableMinWidth = getDocumentContext().getLengthResolver().resolveLength(tableBox, minWidthLength, containerWidth, grants, false, 0);
      float tableMaxWidth = getDocumentContext().getLengthResolver().resolveLength(tableBox, maxWidthLength, containerWidth, grants, false, Float.NaN);

      // A fixed layout with a percentage width that cannot be resolved widens the maximum to the
      // fallback width.
      if (isFixedLayout() && width.isPercentLike() && !Float.isFinite(tableWidth)) {
        maxWidth = Math.max(maxWidth, computeFallbackWidth(tableBox, containerWidth));
      }

      if (minWidthLength.isMinContent()) {
        tableMinWidth = minWidth;
      } else if (minWidthLength.isMaxContent()) {
        tableMinWidth = maxWidth;
      }

      if (maxWidthLength.isMinContent()) {
        tableMaxWidth = minWidth;
      } else if (maxWidthLength.isMaxContent()) {
        tableMaxWidth = maxWidth;
      }

      if (Float.isFinite(tableMaxWidth)) {
        // Adjust possible min-max width conflict
        tableMaxWidth = Math.max(tableMaxWidth, tableMinWidth);
      }

      if (Float.isFinite(tableWidth)) {
        if (Float.isFinite(tableMaxWidth)) {
          // Limit width to max-width
          tableWidth = Math.min(tableWidth, tableMaxWidth);
        }
        // Raise width to min-width
        float tableDecidedWidth = Math.max(tableWidth, tableMinWidth);
        // Inside a flex item only the maximum follows the decided width; otherwise both become it,
        // but never less than the content minimum: minimum 150 with width 400 gives 400, with
        // width 100 gives 150.
        if (tableBox.getPrimaryParent().isFlexItemBox()) {
          maxWidth = Math.max(minWidth, tableDecidedWidth);
        } else {
          minWidth = Math.max(minWidth, tableDecidedWidth);
          maxWidth = minWidth;
        }
      } else {
        // Adjust to keyword width
        if (width.isMinContent()) {
          maxWidth = minWidth;
        } else if (width.isMaxContent()) {
          minWidth = Math.max(minWidth, maxWidth);
        }
      }
      if (Float.isFinite(tableMaxWidth)) {
        // Limit max to max-width
        maxWidth = Math.min(maxWidth, tableMaxWidth);
      }

      // Factor in min-width and the remaining width of the container.
      float edges = Math.max(tableMinWidth, getRemainingWidth(containerWidth, false));

      minWidth = Math.max(minWidth, edges);
      maxWidth = Math.max(maxWidth, edges);

      minTableWidth = minWidth;
      // The maximum is never below the minimum.
      maxTableWidth = Math.max(maxWidth, minWidth);

      widthsComputed = true;
    }
  }

  private float computeFallbackWidth(TableBox tableBox, float containerWidth) {
    float viewport = 0;
    ViewRoot rc = getDocumentContext();
    if (rc.isPaged()) {
      PageBox page = tableBox.getPageArea();
      if (page != null) viewport = page.getPageWidth();
    } else {
      viewport = rc.getViewportWidth();
    }
    // Ten times the viewport or page width, but at least the container width; a paged table
    // without a page area gets the container width.
    return Math.max(containerWidth, viewport * 10);
  }

  /**
   * @param box
   * @param containerWidth
   * @return Returns the preferred width of given box including the table's outer width.
   */
  public float getPreferredWidthOf(LayoutBox box, float containerWidth) {
    // Only the first twin lays out columns; the other twins report the computed width of the twin
    // head.
    if (box.isFirstTwin()) {
      TableBox table = getBox();
      // The resolver is prepared before the columns are laid out for this width.
      getDocumentContext().getLengthResolver().applyBoxEdges(table, containerWidth, 0);
      updateAvailableWidth(containerWidth);
      return widthSolver.getTableWidth() + table.getOuterWidth();
    }
    return box.getTwinHead().getComputedWidth();
  }

  /**
   * @param tableBox table to get the width of.
   * @param containerWidth
   * @return Returns the preferred width of the given table box.
   */
  public float getTablePreferredWidth(TableBox tableBox, float containerWidth) {
    if (tableBox.isFirstTwin()) {
      updateAvailableWidth(containerWidth);
      return widthSolver.getTableWidth();
    }
    return tableBox.getTwinHead().getComputedWidth();
  }

  private void updateAvailableWidth(float containerWidth) {
    // Compute distributed column widths, assuming the given container box width
    if (containerWidth != lastAvailableWidth) {
      widthSolver.layoutColumns(this, containerWidth, true);
      lastAvailableWidth = containerWidth;
    }
  }

  /**
   * @return all rows in the whole distributed table
   */
  public ArrayList<TableRow> getRows() {
    ensureLoaded();

    if (rowCache == null) {
      rowCache = collectRows();
    }

    return rowCache;
  }

  private ArrayList<TableRow> collectRows() {
    ArrayList<TableRow> res = new ArrayList<>();
    TableRow row = getBox().getEdgeCell(true, true);
    for (int index = 0; row != null; index++) {
      res.add(row);
      // Indices run in row order across the whole distributed table and are only assigned here.
      row.getSharedRowData().setRowIndex(index);
      row = row.nextRow(true);
    }
    return res;
  }

  /**
   * @param colIndex
   * @return column cells in all rows
   */
  public List<TableCell2> getColumnCells(int colIndex) {
    ensureLoaded();

    // An index outside the solver's column range yields null, not an empty list.
    if (colIndex < 0 || colIndex >= getWidthSolver().getColumnCount()) return null;

    List<TableCell2> list = new ArrayList<>();
    for (TableRow row : getRows()) {
      list.add(row.getCell(colIndex));
    }
    return list;
  }

  private void ensureLoaded() {
  }

}
