package com.dallator.xml.core.view.table2;

import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.page.SplitType;

/**
 * Formatter of a table row: lays out the cells that start in the row at their column positions
 * and widths (TableCell2.computeHeight), sizes the row to its tallest cell, stretches the cells
 * that end in the row over the rows they span and aligns their content.
 */
public final class TableRowLayout extends FlowBox {

  private final TableRow row;

  public TableRowLayout(TableRow row) {
    super(row);
    this.row = row;
  }

  @Override
  public BoxType createLayout() {
    return BoxType.TABLE_ROW;
  }

  @Override
  public void setOffset(float offset) {
    getHost().setHasBeenSplit(false);
    setSplittable(true);
    setFinished(false);
    setSplitMode(SplitType.SPLIT_NONE);

    for (TableCell2 cell = row.getFirstCell(); cell != null; cell = cell.getNextCell()) {
      cell.computeHeight();
    }
    updateRowHeight();
  }

  /**
   * Sets the row height to the largest of its pixel height and, for each cell that ends in this
   * row, the part of the cell's outer height that the rows above it do not cover; then stretches
   * those cells to the height of the rows they span and aligns their content. The cells are not
   * laid out here, their heights are those computeHeight cached: the breaker sizes rows inside its
   * merge operations (TableRow.layoutCells(false)), where a cell's paragraph cannot merge its twins.
   */
  void updateRowHeight() {
    LengthValue definedHeight = row.getHeightLength();
    float height = definedHeight.isPixel() ? definedHeight.value : 0f;
    RowGroupBox group = row.getLayout();
    if (group == null) {
      row.setComputedHeight(Math.max(0f, height - row.getOuterHeight2()));
      return;
    }
    float spacing = group.getTableGrid().getSharedData().getVerticalSpacing();
    // the grid lists each cell covering this row once, those spanning into it from above included
    group.populateGrid(row);
    int count = row.getCellCount();
    for (int i = 0; i < count; i++) {
      TableCell2 cell = row.getCell(i);
      if (cell.getLastSpannedBox() == row) {
        float covered = 0f;
        for (TableRow spanned = cell.getBox(); spanned != row; spanned = spanned.getNextRow()) {
          covered += spanned.getOuterHeight() + spacing;
        }
        height = Math.max(height, cell.getCachedHeight() + cell.getOuterHeight2() - covered);
      }
    }
    row.setComputedHeight(Math.max(0f, height - row.getOuterHeight2()));

    for (int i = 0; i < count; i++) {
      TableCell2 cell = row.getCell(i);
      if (cell.getLastSpannedBox() == row) {
        // getSpannedWidth is the outer height of the rows the cell spans, spacing included
        cell.setComputedHeight(Math.max(0f, cell.getSpannedWidth() - cell.getOuterHeight2()));
        cell.alignVertically(false);
      }
    }
  }
}
