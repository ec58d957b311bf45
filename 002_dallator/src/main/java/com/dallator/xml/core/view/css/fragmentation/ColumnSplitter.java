/*
 * Splits, at a given row, the table cells of that row that started in earlier rows and still span
 * into it. Each such cell is cloned and the clone is inserted into the row. The span is then
 * shared between the cell and its clone. Bounds and collapsed borders of each of these cells are
 * recomputed afterward.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.floating.BoxLayouter;

class ColumnSplitter extends ConfigurableLayout {

  public ColumnSplitter(final ViewRoot root) {
    super(root);
  }

  @Override
  public void doRun() {
    final TableRowBoxView row = (TableRowBoxView) node;
    TableCellBox before = null;
    // Cells are walked from last to first, so before holds the nearest cell to the right that is
    // already in place, and each split is inserted ahead of it.
    for (int i = row.getCellCount() - 1; 0 <= i; i--) {
      final TableCellBox cell = row.getCell(i);
      if (null == cell || null == cell.getViewRoot()) {
        continue;
      }
      if (cell.getRowIndex() < row.getColumnIndex()) {
        // Example: a cell with row index 2 and a row-group size of 3 reaches index 4. For a row
        // whose getColumnIndex() is 4, 2 + 2 >= 4, so the cell is split; for 5 it is not.
        if (cell.getRowIndex() + (cell.getRowGroupSize() - 1) >= row.getColumnIndex()) {
          final TableCellBox split = splitBox(cell);
          insertSplitBox(split, row, before);
          distributeColumns(row, cell, split);
          before = split;
          row.setHasBeenSplitted(true);
        }
        // These refreshes run for every cell that starts before the row, whether or not it was
        // split.
        BoxLayouter.computeCellBounds(cell);
        cell.resolveCollapsedBorders();
      } else {
        before = cell;
      }
    }
  }

  private TableCellBox splitBox(final TableCellBox cell) {
    BoxCloneAction cloneAction = new BoxCloneAction(cell, false);
    cloneAction.setContext(context);
    cloneAction.run();
    return (TableCellBox) cloneAction.getClone();
  }

  // Divides the cell's span between the cell and its split at the given row.
  private void distributeColumns(final TableRowBoxView row,
                                 final TableCellBox cell,
                                 final TableCellBox split) {
    // The count covers rows from the cell's own row up to, but not including, the split row, when
    // they belong to this row group or a twin of it. Example: a span of 4 with two such rows gives
    // the cell 2 and the split 2.
    final int rowGroupSize = cell.getRowGroupSize();
    final TableRowGroupBox group = (TableRowGroupBox) row.getParent();
    int newSize = 0;
    TableRowBoxView r = cell.getRowView();
    while (null != r && r != row) {
      final TableRowGroupBox g = (TableRowGroupBox) r.getParent();
      if (g == group || g.getFirstTwin() == group.getFirstTwin()) {
        newSize++;
      }
      r = r.getNextRow();
    }
    cell.setRowGroupSize(newSize);
    split.setRowGroupSize(rowGroupSize - newSize);
  }

  private void insertSplitBox(final TableCellBox split,
                              final TableRowBoxView row,
                              final TableCellBox before) {
    if (null != before) {
      row.insertBefore(split, before);
    } else {
      row.appendChild(split);
    }
    // When the split's next twin already sits in a row of this same row group, the two are merged
    // with remove-empty set.
    if (split.hasNextTwin()
        && ((TableCellBox) split.getNextTwin()).getRowView().getParent() == row.getParent()) {
      RowMerger merger = new RowMerger(getContext());
      merger.setSource(split);
      merger.setRemoveEmpty(true);
      merger.run();
    }
  }

  public TableRowBoxView getContainer() {
    return (TableRowBoxView) node;
  }

  public void setContainer(final TableRowBoxView container) {
    node = container;
  }
}
