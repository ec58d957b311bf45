/*
 * Joins the anchor's box with its next twin and stores in result the box that callers continue
 * from. apply chooses by box kind. A column goes to a SplitAfterBreaker that targets its parent's
 * previous twin. Cells, rows, row groups and tables with a next twin each go to a BlockPlacer,
 * SiblingBreaker, ChildrenMergeStep or LineBreaker, and that action's output becomes result. Any
 * other box with a next twin is merged bottom-up through mergeDescendants, so each child is
 * handled before its parent.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

import java.util.Objects;

/**
 * Führt die Box eines {@link MergeAnchor} mit ihrem vorherigen Zwilling
 * zusammen.
 */
final class MergeAfterStep extends BreakAction
{
  private final MergeAnchor anchor;

  private LayoutBox result;

  public MergeAfterStep(ViewRoot layout, MergeAnchor anchor)
  {
    super(layout);
    this.anchor = Objects.requireNonNull(anchor);
  }

  public LayoutBox getResult()
  {
    return result;
  }

  @Override
  public void apply()
  {
    LayoutBox current = anchor.getBox();

    if (current.isColumn())
    {
      final LayoutBox nextTO = current.getParent().getPrevTwin2();

      if (nextTO != null)
      {
        new SplitAfterBreaker(nextTO, current, current).apply();
        return;
      }
    }
    else if (current.isTableCell())
    {
      if (current.hasNextTwin())
      {
        final BlockPlacer action = new BlockPlacer(getRenderContext());
        action.setEnabled(false);
        action.setBox((TableCell2) current);
        action.layout();
        result = action.getResult();
        return;
      }
    }
    else if (current.isTableRow2())
    {
      if (current.hasNextTwin())
      {
        SiblingBreaker action = new SiblingBreaker(getRenderContext());
        action.setRow((TableRow) current);
        action.apply();
        result = action.getSibling();
        return;
      }
    }
    else if (current.isTableRowGroup2())
    {
      if (current.hasNextTwin())
      {
        ChildrenMergeStep action = new ChildrenMergeStep(getRenderContext());
        action.setSource((RowGroupBox) current);
        action.apply();
        result = action.getLastBox();
        return;
      }
    }
    else if (current.isTable())
    {
      if (current.hasNextTwin())
      {
        LineBreaker action = new LineBreaker(getRenderContext());
        action.setBlock((TableBox) current);
        action.layout();
        result = action.getResultLine();
        return;
      }
    }

    // Reached by every kind whose special case did not apply. One example is a column whose parent
    // has no previous twin but which itself has a next twin.
    if (current.hasNextTwin())
    {
      mergeDescendants(current);
    }
  }

  private void mergeDescendants(LayoutBox current)
  {
    // Rows are walked even without a next twin, so their cells still reach mergeBox. The box
    // itself is merged only after all its children.
    if (current.hasNextTwin() || current.isTableRow2())
    {
      for (LayoutBox child = current.getFirstChild(); child != null; child = child.getNextSibling())
      {
        mergeDescendants(child);
      }
      mergeBox(current);
    }
  }

  private void mergeBox(LayoutBox current)
  {
    LayoutBox prev = current.getNextTwin();

    if (prev != null)
    {
      // A cell whose twin sits in a different row is not merged and is reported as result.
      if (current.isTableCell() && ((TableCell2) current).getRow() != ((TableCell2) prev).getRow())
      {
        result = current;
      }
      else
      {
        if (current.isTableRow2())
        {
          SiblingBreaker action = new SiblingBreaker(getRenderContext());
          action.setRow((TableRow) current);
          action.apply();
        }
        else if (current.isTableRowGroup2())
        {
          ChildrenMergeStep action = new ChildrenMergeStep(getRenderContext());
          action.setSource((RowGroupBox) current);
          action.apply();
        }
        else
        {
          // The generic case: prev's own layout is invalidated, and an inline fragment's pseudo
          // content is stretched to cover prev's range.
          prev.invalidateLayoutSelf();

          if (current.isInline() && current.hasPseudoContent())
          {
            // Inline-Fragment: Das Ende von "prev" übernehmen.
            current.getPseudoContent().setEnd(prev.getPseudoContent().getEnd());
            current.invalidateLayoutUpward();
          }

          if (prev.isBlock2())
          {
            getRenderContext().getContextContinuationSearch().releaseDetached(prev);
          }

          // Hands prev's children, from the first to lastChild, to current. result points at the
          // first of them.
          if (prev.hasChildren())
          {
            result = prev.getFirstChild();

            // Liegen die Boxen unter verschiedenen Eltern und ist "prev"
            // bereits ausgelegt, wird nur bis zur letzten zusammenführbaren
            // Box übernommen.
            LayoutBox lastChild;

            if (needsReparent(current, prev))
            {
              lastChild = getFragmentBreaker().findLastMergeable(prev.getFirstChild());
            }
            else
            {
              lastChild = prev.getLastChild();
            }

            new SplitAfterBreaker(current, prev.getFirstChild(), lastChild).apply();
          }

          // Runs on every generic merge, whether or not prev had children.
          getFragmentBreaker().mergeColumnTails(current);
        }
      }
    }
  }

  private boolean needsReparent(LayoutBox current, LayoutBox prev)
  {
    return current.getParent() != prev.getParent() && PageBox.isPageLaidOut(prev);
  }
}
