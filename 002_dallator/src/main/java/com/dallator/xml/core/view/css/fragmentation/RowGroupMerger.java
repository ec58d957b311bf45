/*
 * Merges a table row group with its next twin. The twin's rows are moved back into the first group
 * and the empty twin is detached. If its parent is then left with only header and footer groups,
 * those are detached too. If the first group's last row continues in the moved first row,
 * EmptyRowLayout rejoins them. Each cell of the resulting row whose previous twin lies in the same
 * group is merged back by RowMerger, which removes the emptied cell. Row group sizes of the
 * preceding row's cells are recalculated, and the table grid is invalidated.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;

class RowGroupMerger extends LayoutBase {

  public RowGroupMerger(ViewRoot root) {
    super(root);
  }

  @Override
  public void performLayout() {
    TableRowGroupBox rg1 = (TableRowGroupBox) this.source;
    TableRowGroupBox rg2 = (TableRowGroupBox) rg1.getNextTwin();
    TableRowBoxView row = (TableRowBoxView) rg1.getLastChild();
    TableRowBoxView row2 = (TableRowBoxView)rg2.getFirstChild();

    if (row2 != null) {
      new NodeMoveLayout(rg1, row2, rg2.getLastChild()).execute();
    }
    Box parent = rg2.getParent();

    // Moving from the twin's first child to its last must leave it empty.
    assert(!rg2.hasChildren());
    rg2.detachSingle();
    // If no remaining group is a non-header, non-footer group, every group in the parent is
    // detached. The cast requires all children to be row groups.
    if (parent.hasChildren()) {
      TableRowGroupBox next = (TableRowGroupBox)parent.getFirstChild();
      boolean found = false;
      while ((next != null) && !found) {
        found = next.isNotHeaderOrFooter();
        next = (TableRowGroupBox)next.getNextSibling();
      }
      if (!found) {
        while (parent.hasChildren()) {
          parent.getFirstChild().detachSingle();
        }
      }
    }

    // When the first group's last row continues in the moved row, the two are rejoined and the
    // earlier row becomes the base for cell merging.
    if (row.hasNextTwin() && row.getNextTwin() == row2) {
      row2 = row;
      EmptyRowLayout remover = new EmptyRowLayout(getViewRoot());
      remover.setSource(row);
      remover.execute();
    }
    result = row2;

    if (result != null) {
      TableCellBox cell = (TableCellBox) row2.getFirstChild();
      RowMerger merger = new RowMerger(getViewRoot());
      // One merger is reused for every cell; setRemoveEmpty(true) makes it detach each emptied
      // twin cell.
      merger.setForceMerge(false);
      merger.setRemoveEmpty(true);

      while (cell != null) {
        // The next cell is read before merging, since merging moves children and detaches cells.
        TableCellBox last = (TableCellBox) cell.getNextSibling();
        TableCellBox cell2 = (TableCellBox) cell.getPreviousTwin();
        // Only twins in the same row group are merged, and result moves to the row with the lowest
        // column index among them. For example, if row2 has column index 5 and a twin cell sits in
        // a row with index 3, result becomes that row.
        if ((cell2 != null) && (cell2.getRowView().getParent() == cell.getRowView().getParent())) {
          if (cell2.getRowView().getColumnIndex() < ((TableRowBoxView)result).getColumnIndex()) {
            result = cell2.getRowView();
          }
          merger.setSource(cell2);
          merger.execute();
        }
        cell = last;
      }

      TableRowBoxView prev = (TableRowBoxView) row2.getPreviousSibling();
      if (prev != null) {
        // Each child index of the preceding row is visited once, from 0 up to its cell count.
        int colIndex = 0;
        // The loop steps by child index so that each cell, spanning or not, is recalculated once.
        // Cells that are missing or detached advance the index by one.
        while (colIndex < prev.getCellCount()) {
          TableCellBox cell2 = (TableCellBox) prev.getChild(colIndex);
          if ((cell2 != null) && (cell2.getViewRoot() != null)) {
            cell2.recalculateRowGroupSize();
            colIndex++;
          } else {
            colIndex++;
          }
        }
      }
    }
    // The grid is invalidated in every case, even when no rows were moved.
    rg1.getParentTable().getTableData().getGrid().invalidate();
  }

  public TableRowGroupBox getSource() {
    return (TableRowGroupBox) source;
  }

  public void setSource(TableRowGroupBox source) {
    this.source = source;
  }

  public TableRowBoxView getResult() {
    return (TableRowBoxView) result;
  }
}
