/*
 * Gives a table cell its counterpart in the following container. resolveTarget picks the row that
 * holds it. For a multi-row cell where findSplitBox finds a row, the group from the cell's getRow
 * is merged through ContentMergeStep and its first child is used. Otherwise BoxMover supplies the
 * row. onMerged then splits at mergeTarget when it is set, and reverses the row once. linked
 * records whether that linking already happened.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

final class ParentMergeStep extends MergeStep
{
  private LayoutBox mergeTarget;

  private boolean linked;

  public ParentMergeStep(ViewRoot layout)
  {
    super(layout);
  }

  public void setCurrent(TableCell2 current)
  {
    this.current = current;
  }

  public TableCell2 getCurrent()
  {
    return (TableCell2) this.current;
  }

  public void setMergeTarget(LayoutBox mergeTarget)
  {
    this.mergeTarget = mergeTarget;
  }

  public LayoutBox getMergeTarget()
  {
    return this.mergeTarget;
  }

  @Override
  protected LayoutBox resolveTarget(LayoutBox current)
  {
    LayoutBox result;
    TableCell2 cell = (TableCell2) current;
    TableRow box = findSplitBox(cell);

    if (box != null)
    {
      // Zelle über mehrere Zeilen: die Zeilengruppe wird mitgemergt.
      ContentMergeStep action = new ContentMergeStep(getRenderContext());
      action.setCurrent(cell.getRow());
      action.setTargetBox(box);
      action.setPosition(getPosition());
      action.setParentContext(getParentContext());
      action.apply();
      linked = true;
      result = action.getResult().getFirstChild();
    }
    else
    {
      BoxMover helper = new BoxMover(getRenderContext());
      helper.setBox(cell.getBox());
      helper.setPosition(getPosition());
      helper.setParentContext(getParentContext());
      helper.apply();
      result = helper.getResult();
    }

    return result;
  }

  private TableRow findSplitBox(TableCell2 current)
  {
    // Walks depth minus 1 rows down from the cell's row and stops early at the last row. An
    // effective span of 3 returns the row two below, or the next row if only one follows. A span
    // of 1 or less returns null.
    int depth = current.getEffectiveRowSpan();

    if (depth <= 1)
    {
      return null;
    }

    TableRow wip = current.getBox().getNextRow();

    if (wip == null)
    {
      return null;
    }

    for (int i = depth - 2; i > 0; i--)
    {
      TableRow dummy = wip.getNextRow();
      if (dummy == null)
      {
        break;
      }
      wip = dummy;
    }

    return wip;
  }

  @Override
  protected void onMerged(LayoutBox previous, LayoutBox result)
  {
    if (result == null || previous == result)
    {
      return;
    }

    if (mergeTarget != null)
    {
      previous.setHasBeenSplit(true);
      new BreakSplitter(result, mergeTarget, mergeTarget
          .getParent().getLastChild()).apply();
    }

    // RowReverser runs on the result's parent row only when resolveTarget did not already merge
    // the row group.
    if (!linked)
    {
      RowReverser action = new RowReverser(getRenderContext());
      action.setRow((TableRow) result.getParent());
      action.apply();
      linked = true;
    }
  }
}
