package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.table2.TableRow;

/**
 * Finds or creates the twin of a table row in the container the flow moves on to; the twin
 * ({@link #getResult()}) takes the cells that break there.
 */
final class BoxMover extends MergeStep {

  public BoxMover(ViewRoot context) {
    super(context);
  }

  public void setBox(TableRow box) {
    this.current = box;
  }

  public TableRow getBox() {
    return (TableRow) current;
  }

  @Override
  protected void onMerged(LayoutBox current, LayoutBox previous) {
    // The rows after this one are moved by the split of their group (resolveTarget's copy of the
    // group), and the cells by the caller: nothing is left to move here.
  }
}
