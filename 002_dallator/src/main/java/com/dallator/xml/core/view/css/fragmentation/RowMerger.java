/*
 * Moves all children of a table cell's next twin back into the cell. When removeEmpty is set, it
 * also detaches the emptied twin and recalculates the cell's row group size. result is the first
 * moved child, or null when the twin had none. The source must have a next twin.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.ViewRoot;

class RowMerger extends LayoutBase {

  private boolean removeEmpty = false;
  private boolean forceMerge = false;

  public RowMerger(ViewRoot root) {
    super(root);
  }

  @Override
  public void performLayout() {
    TableCellBox cell1 = (TableCellBox) source;
    TableCellBox cell2 = (TableCellBox) cell1.getNextTwin();

    // Read before the move, since afterwards the twin has no children.
    result = cell2.getFirstChild();
    if (cell2.hasChildren()) {
      new NodeMoveLayout(cell1, cell2.getFirstChild(), cell2.getLastChild()).execute();
    }

    assert(!cell2.hasChildren());
    // Without removeEmpty the empty twin cell stays attached and the row group size is not
    // recalculated.
    if (isRemoveEmpty()) {
      cell2.detachSingle();
      cell1.recalculateRowGroupSize();
    }
  }

  public TableCellBox getSource() {
    return (TableCellBox) source;
  }

  public void setSource(TableCellBox source) {
    this.source = source;
  }

  public boolean isRemoveEmpty() {
    return removeEmpty;
  }

  public void setRemoveEmpty(boolean removeEmpty) {
    this.removeEmpty = removeEmpty;
  }

  public boolean isForceMerge() {
    return forceMerge;
  }

  public void setForceMerge(boolean forceMerge) {
    this.forceMerge = forceMerge;
  }

  public Box getResult() {
    return result;
  }
}
