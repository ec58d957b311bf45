/*
 * Merges a table row group with its next twin. joinAt first hands a range of the twin's rows to a
 * SplitAfterBreaker that targets the source. An emptied twin, and a table grid left without a
 * first body row, are then detached. After that, a BlockPlacer places the cells of the first
 * carried-over row again. lastBox holds the row that compares lowest by compareOrder among those
 * touched, and callers read it after apply. setSource must be called first.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

import java.util.List;

final class ChildrenMergeStep extends BreakAction
{
  /**
   * Caps the range joinAt hands over. With more than 50 children, the range ends at child index
   * 49, the fiftieth row.
   */
  static final int MAX_CHILDREN = 50;

  private RowGroupBox source;

  private TableRow lastBox;

  public ChildrenMergeStep(ViewRoot layout)
  {
    super(layout);
  }

  public void setSource(RowGroupBox source)
  {
    this.source = source;
  }

  public RowGroupBox getSource()
  {
    return this.source;
  }

  public TableRow getLastBox()
  {
    return this.lastBox;
  }

  @Override
  public void apply()
  {
    RowGroupBox anderWurzelBox = (RowGroupBox) source.getNextTwin();
    TableRow lastGesamtKind = source.getLastRow();
    TableRow firstChild = anderWurzelBox.getFirstRow();

    if (firstChild != null)
    {
      joinAt(source, anderWurzelBox, firstChild);

      // If the join took the twin out of the tree, nothing is left to clean up or place, so apply
      // stops and lastBox keeps its prior value.
      if (anderWurzelBox.isDetached())
      {
        return;
      }
    }

    TableBox bodyGrid = anderWurzelBox.getTableGrid();

    if (FragmentBreaker.isEmptyRecursive(anderWurzelBox))
    {
      anderWurzelBox.detachFromParent();
    }
    // Grid ohne erste Body-Zeile leeren
    if (bodyGrid.hasChildren() && bodyGrid.getBodyFirstRow() == null)
    {
      while (bodyGrid.hasChildren())
      {
        bodyGrid.getFirstChild().detachFromParent();
      }
    }

    // Picks the row whose cells are placed again. If the first row was moved away, it is the row
    // after the source's old last row. If that last row has firstChild as its next twin,
    // SiblingBreaker joins the two halves first. Otherwise it is firstChild itself, which is null
    // when the twin had no rows.
    TableRow firstCan;
    if (firstChild != null && firstChild.isDetached())
    {
      firstCan = lastGesamtKind.getNextRow();
      lastBox = lastGesamtKind;
    }
    else if (lastGesamtKind != null && lastGesamtKind.hasNextTwin()
        && lastGesamtKind.getNextTwin() == firstChild)
    {
      SiblingBreaker action = new SiblingBreaker(getRenderContext());
      action.setRow(lastGesamtKind);
      action.apply();
      firstCan = lastGesamtKind.getNextRow();
      lastBox = lastGesamtKind;
    }
    else
    {
      firstCan = firstChild;
      lastBox = firstChild; // kann auch null sein
    }
    if (firstCan != null)
    {
      mergeChildrenInto(firstCan);
    }
  }

  private void joinAt(RowGroupBox left, RowGroupBox right, TableRow firstCan)
  {
    TableRow lastAnd = right.getLastRow();

    // If the source is empty and the twin already sits on a laid-out page, only the single first
    // row is handed over.
    if (!left.hasChildren() && PageBox.isPageLaidOut(right))
    {
      lastAnd = firstCan;
    }
    else if (right.getChildCount() > MAX_CHILDREN)
    {
      lastAnd = (TableRow) right.getChildAt(MAX_CHILDREN - 1);
    }

    SplitAfterBreaker action = new SplitAfterBreaker(left, firstCan, lastAnd);
    action.apply();
  }

  private void mergeChildrenInto(TableRow firstChild)
  {
    BlockPlacer action = new BlockPlacer(getRenderContext());

    List<TableCell2> oldChildren = firstChild.getCells();

    TableCell2 current;
    TableCell2 targetBox;

    for (int i = 0; i < oldChildren.size(); i++)
    {
      current = oldChildren.get(i);
      // Only cells whose previous twin's getRow is firstChild's getLayout are placed again. For
      // each, lastBox moves to that cell's row when the row compares earlier.
      targetBox = (TableCell2) current.getPrevTwin2();

      if (targetBox != null)
      {
        if (targetBox.getRow() == firstChild.getLayout())
        {
          if (targetBox.getBox().compareOrder(lastBox) < 0)
          {
            lastBox = targetBox.getBox();
          }
          action.setBox(targetBox);
          action.layout();
        }
      }
    }
  }
}
