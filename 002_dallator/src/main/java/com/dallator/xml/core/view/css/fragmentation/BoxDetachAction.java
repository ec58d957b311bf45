/*
 * Detaches the source box's next twin, leaving the source in place, and returns no result box.
 * Only createResult does work; the per-node prepare and finish hooks are empty.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.ViewRoot;

class BoxDetachAction extends TwoPhaseLayout {

  public BoxDetachAction(ViewRoot viewRoot) {
    super(viewRoot);
  }

  @Override
  protected void prepareNode(Box node) {
    // DO NOTHING
  }

  @Override
  protected void finishNode(Box node) {
    // DO NOTHING
  }

  @Override
  protected Box createResult() {
    // detach next twin
    Box nextTwin = source.getNextTwin();
    if (nextTwin != null) {
      nextTwin.detachSingle();
      // A table cell's row-group size and table data are refreshed because the detached twin no
      // longer holds part of the cell.
      if (source.isTableCellBoxView()) {
        TableCellBox cell = (TableCellBox)source;
        cell.recalculateRowGroupSize();
        cell.getTableView().getTableData().k().f();
      }
    }
    return null;
  }

  public Box getBox() {
    return source;
  }

  public void setBox(Box source) {
    this.source = source;
  }
}
