/*
 * Merges a row group with its counterpart and, when a target row is set, splits it there. onMerged
 * acts only after a merge that produced a different box. It then joins the two table grids,
 * reverses the target row and marks the source group as split. Last, it runs a BreakSplitter on
 * the result, from the target row to the last row of that row's layout.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableRow;

final class ContentMergeStep extends MergeStep
{
  private TableRow targetBox;

  public ContentMergeStep(ViewRoot layout)
  {
    super(layout);
  }

  public void setCurrent(RowGroupBox current)
  {
    this.current = current;
  }

  public RowGroupBox getCurrent()
  {
    return (RowGroupBox) this.current;
  }

  public void setTargetBox(TableRow targetBox)
  {
    this.targetBox = targetBox;
  }

  public TableRow getTargetBox()
  {
    return this.targetBox;
  }

  @Override
  protected void onMerged(LayoutBox previous, LayoutBox result)
  {
    if (result == null)
    {
      return;
    }
    if (previous != result && targetBox != null)
    {
      ((RowGroupBox) previous).getTableGrid().mergeWith(((RowGroupBox) result).getTableGrid());
      RowReverser action = new RowReverser(getRenderContext());
      action.setRow(targetBox);
      action.apply();
      previous.setHasBeenSplit(true);
      new BreakSplitter(result, targetBox, targetBox.getLayout().getLastRow()).apply();
    }
  }
}
