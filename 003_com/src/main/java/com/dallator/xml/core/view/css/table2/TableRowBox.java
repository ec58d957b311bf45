package com.dallator.xml.core.view.css.table2;

import com.dallator.xml.core.view.css.BoxDimensionResolver;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.BaseFormatter;
import com.dallator.xml.core.view.css.block.BlockFormatter;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.block.BreakPosition;
import com.dallator.xml.core.view.css.pagination.BreakTwins;
import com.dallator.xml.core.view.css.pagination.LayoutTask;

/**
 * Formatter for table rows
 * 
 */
public class TableRowBox extends BaseFormatter {

  private final TableRowBox2 row;
  private final ViewRoot viewRoot;

  public TableRowBox(final TableRowBox2 rowBox) {
    super(rowBox);
    row = rowBox;
    viewRoot = rowBox.getViewRoot();
  }

  @Override
  public void layout(final float currentOffset) {
    // The split state is reset before each layout pass, so a break position left over from an
    // earlier pass cannot leak into this one.
    row.setHasBeenSplit(false);
    setSplitEnabled(true);
    setHasBeenSplit(false);
    setBreakPosition(BreakPosition.SPLIT_NONE);
    final TableLayouter sharedTableData = row.getTable().getSharedTableData();
    row.updateContentWidth(row.getWidth());
    final float minHeight = row.getComputedHeight();
    final boolean hasDistributedHeight = minHeight > 0;
    // The available height is cleared before any cell is laid out.
    row.setComputedHeight(0);
    // With a defined height the row is grown before the cells are laid out; otherwise it is grown
    // only after the cells, twins and alignment are done.
    if (hasDistributedHeight) {
      updateRowHeight(sharedTableData, minHeight);
    }
    // Position cells horizontally
    TableCellBox cell = row.getFirstCell();
    while (cell != null) {
      try {
        // Distribution mode is switched on only for this cell's layout; the finally block switches
        // it off again, even on an early return or an exception.
        cell.setDistributionLayout(hasDistributedHeight);
        if (layoutCell(cell, sharedTableData, currentOffset)) {
          // A cell that cannot start on this page stops the whole row, so the twin layout,
          // alignment and height update below are skipped.
          return;
        }
      } finally {
        cell.setDistributionLayout(false);
      }
      cell = cell.getNextCell();
    }
    layoutTwins();
    clearDecorationBottoms();
    alignCells(sharedTableData);
    if (!hasDistributedHeight) {
      updateRowHeight(sharedTableData, minHeight);
    }
    applyCellBoxes();
  }

  /**
   * Layouts one cell of the row
   * 
   * @param cell
   * @param tableData
   * @param currentOffset
   * @return true if layout can be stopped
   */
  private boolean layoutCell(final TableCellBox cell,
                             final TableLayouter tableData,
                             final float currentOffset) {
    final float cellX = cell.getLeftEdge() - tableData.getHorizontalSpacing();
    final float cellWidth = cell.getSpanWidth() - cell.getSurroundingAreaWidth();
    viewRoot.getCSSLayouter().layoutBox(cell, cellX, 0, cellWidth, currentOffset);
    final BaseFormatter formatter = cell.getFormatter();
    switch (formatter.getBreakPosition()) {
      // This case has no break statement: when a break is allowed it falls through to SPLIT_AFTER
      // and the row is marked as split inside.
      case SPLIT_BEFORE:
        if (formatter.isSplitEnabled()) {
          // Break allowed: the row is split inside instead
        } else {
          setBreakPosition(BreakPosition.SPLIT_BEFORE);
          return true;
        }
      case SPLIT_AFTER:
        setBreakPosition(BreakPosition.SPLIT_INSIDE);
        return false;
      case SPLIT_INSIDE:
        // A cell spanning several rows splits the row only if the row has already been split once;
        // otherwise its break is ignored.
        if ((cell.getSpecifiedRowSpan() == 1) || row.hasBeenSplit()) {
          setBreakPosition(BreakPosition.SPLIT_INSIDE);
          return false;
        }
        return false; // Don't break.
      default:
        return false;
    }
  }

  /**
   * Layouts twins of this row
   */
  private void layoutTwins() {
    // Twins are laid out only when this row stays whole; a row that will be split gets its twins
    // in a later pass.
    if (getBreakPosition() != BreakPosition.SPLIT_NONE) {
      // Don't layout twins when row will be split
      return;
    }
    TableRowBox2 twin = (TableRowBox2) row.getNextTwin();
    int count = row.getTwinCount();
    while ((twin != null) && twin.isMovable()) {
      final LayoutTask layoutTask = new LayoutTask(viewRoot);
      layoutTask.setPositionInfo(new BreakTwins(row));
      layoutTask.execute();
      final TableRowBox2 nextTwin = (TableRowBox2) row.getNextTwin();
      final int nextCount = row.getTwinCount();
      // Each round must move to a new twin and lower the twin count; if neither changes, the loop
      // stops so it cannot run forever.
      if ((nextTwin == twin) || (nextCount >= count)) {
        // Prevent hanging layout
        break;
      }
      twin = nextTwin;
      count = nextCount;
    }
  }

  /** Clear the bottom box decorations of all cells when the row has a next twin */
  private void clearDecorationBottoms() {
    // A row that continues in a next twin has no bottom edge on this page, so the cells' bottom
    // decorations are removed.
    if (row.hasNextTwin()) {
      TableCellBox cell = row.getFirstCell();
      while (cell != null) {
        cell.clearBoxDecorationBottom();
        cell = cell.getNextCell();
      }
    }
  }

  /**
   * Align the contents of row spanning cells
   * 
   * @param tableData
   */
  private void alignCells(final TableLayouter tableData) {
    final BoxDimensionResolver toolKit = viewRoot.getBoxSizeToolkit();
    for (final TableCellBox cell : row.getCells()) {
      if (!cell.getUsedAlignContent().isContentAligned()) continue;
      // Only cells that span over this row are adjusted.
      if (!cell.spansOver(row)) continue;
      toolKit.applyContentOffsetY(cell);
    }
  }

  /**
   * Grow the row height to the maximum cell height plus the defined height
   * 
   * @param tableData
   *          the shared table data
   * @param definedHeight
   *          the defined height of the row
   */
  private void updateRowHeight(final TableLayouter tableData, final float definedHeight) {
    final float cellHeight = computeMaxCellHeight(tableData);
    // The row never shrinks: its height is the larger of the current height and the tallest cell
    // plus the defined height.
    row.updateContentHeight(Math.max(row.getHeight(), cellHeight + definedHeight));
  }

  /**
   * Compute the maximum height of the cells in this row
   * 
   * @param tableData
   *          the shared table data
   * @return the maximum cell height
   */
  private float computeMaxCellHeight(final TableLayouter tableData) {
    // An empty row, or one with no cells spanning over it, gives 0.
    float maxHeight = 0;
    final float spacing = tableData.getVerticalSpacing();
    for (final TableCellBox cell : row.getCells()) {
      if (!cell.spansOver(row)) {
        continue;
      }
      final float cellHeight = computeCellHeight(cell, spacing);
      if (cellHeight > maxHeight) {
        maxHeight = cellHeight;
      }
    }
    return maxHeight;
  }

  /**
   * Compute the height of the specified cell in this row. If the cell spans over several rows, only the part within
   * this row is returned.
   * 
   * @param cell
   *          the cell box
   * @param spacing
   *          the vertical spacing of the table
   * @return the cutout height of the cell
   */
  private float computeCellHeight(final TableCellBox cell, final float spacing) {
    float contentHeight = cell.getContentHeight();
    if (cell.getUsedAlignContent().isContentAligned()) {
      // Aligned content is pushed down by its offset, so that offset counts toward the cell
      // height.
      contentHeight += cell.getContentOffsetY();
    }
    float cellHeight = Math.max(cell.getHeight(), contentHeight) + cell.getSurroundingAreaHeight();
    // For a cell that starts in an earlier row, the heights of those rows and the spacing are
    // taken off. Example: a 100 tall cell starting one row above a 40 tall row with spacing 2
    // leaves 100 - (40 + 2) = 58 for this row.
    int diff = row.getIndex() - cell.getRowIndex();
    if (diff > 0) {
      TableRowBox2 previousRow = row.getPreviousSiblingRow();
      // The loop also stops at the first row, so a rowIndex beyond the real previous rows cannot
      // fail.
      while ((previousRow != null) && (diff > 0)) {
        cellHeight -= previousRow.getMarginBoxHeight() + spacing;
        diff--;
        previousRow = previousRow.getPreviousSiblingRow();
      }
    }
    return cellHeight;
  }

  /**
   * Resolves the replaced width of each cell that spans over this row, after the row height is
   * final.
   */
  private void applyCellBoxes() {
    final BoxDimensionResolver boxSizeToolkit = viewRoot.getBoxSizeToolkit();
    for (final TableCellBox cell : row.getCells()) {
      if (!cell.spansOver(row)) continue;
      boxSizeToolkit.applyTableCellHeight(cell, true);
    }
  }

  @Override
  public FormatterFactory.FormatterType getType() {
    return FormatterFactory.FormatterType.TABLE_ROW;
  }
}
