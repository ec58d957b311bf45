/*
 * Base for steps that give a box its counterpart in the following container. apply looks that
 * counterpart up with findPrevious. It resolves a target and attaches one with mergeInto when
 * there is none, when it lies outside the next region container, or when the fragment breaker
 * reports a side mismatch. The outcome goes to onMerged, which each subclass implements.
 * Subclasses set the protected current before apply and may override resolveTarget. position and
 * parentContext are passed on to the copy and re-flow actions.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.FlowType;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

abstract class MergeStep extends BreakAction
{
  protected LayoutBox current;

  private FlowType position;

  private BreakRequest parentContext;

  private LayoutBox result;

  public MergeStep(ViewRoot layout)
  {
    super(layout);

    // Stays PAGE until setPosition is called.
    this.position = FlowType.PAGE;
  }

  public final void setPosition(FlowType position)
  {
    this.position = position;
  }

  public final FlowType getPosition()
  {
    return this.position;
  }

  public final void setParentContext(BreakRequest parentContext)
  {
    this.parentContext = parentContext;
  }

  public final BreakRequest getParentContext()
  {
    return this.parentContext;
  }

  public final LayoutBox getResult()
  {
    return this.result;
  }

  @Override
  public final void apply()
  {
    result = findPrevious(current);

    if (result == null || !sameDocument(current, result) || getFragmentBreaker().hasSideMismatch(current, result))
    {
      LayoutBox target = resolveTarget(current);
      result = mergeInto(current, target, false);
    }

    onMerged(current, result);
  }

  private LayoutBox findPrevious(LayoutBox current)
  {
    // Generated containers use their next container, and other boxes use their next twin.
    LayoutBox previous = current.isGenerated() ? ((Container2) current).getNextContainer() : current.getNextTwin();

    if (previous != null)
    {
      PageBox installed = previous.getPageArea();
      // If the counterpart's page is already laid out, CloneAdoption runs on that page first, and
      // the lookup is then repeated.
      if (installed != null && PageBox.isPageLaidOut(installed))
      {
        CloneAdoption helper = new CloneAdoption(getRenderContext());
        helper.setSource(installed);
        helper.apply();
        // Das Zuweisen des Previous wiederholen
        previous = current.isGenerated() ? ((Container2) current).getNextContainer() : current.getNextTwin();
      }
    }
    return previous;
  }

  protected LayoutBox resolveTarget(LayoutBox current)
  {
    LayoutBox target;
    LayoutBox parent = current.getParent();

    // For a generated parent with a next sibling, the next container is used directly when it
    // matches. That means a page with the same page name, a column with the same spanning state,
    // or, for other kinds, the next sibling itself. A page or column that does not match falls
    // through to the checks below.
    if (parent.isGenerated() && parent.hasNextSibling())
    {
      if (parent.isPage2())
      {
        PageBox generatedParent = (PageBox) parent;
        PageBox next = generatedParent.getNextContainer();

        // Page-Namen gleich: passende Seite
        if (generatedParent.getPageName2().equals(next.getPageName2()))
        {
          return next;
        }
      }
      else if (parent.isColumn())
      {
        ColumnBox generatedParent = (ColumnBox) parent;
        ColumnBox next = generatedParent.getNextContainer();

        // Spanning im next gleich: passende Column
        if (generatedParent.isSpanning() == next.isSpanning())
        {
          return next;
        }
      }
      else
      {
        return parent.getNextSibling();
      }
    }

    // A copy of the parent is made via wrapInChildCopy in two cases: the parent has no twin, or
    // the box is a body row group that is not the last body or a row followed by another row.
    // Otherwise the parent's next twin is the target.
    if (!parent.hasNextTwin())
    {
      target = wrapInChildCopy(current);
    }
    else if (hasSplittableContent(current))
    {
      target = wrapInChildCopy(current);
    }
    else
    {
      target = parent.getNextTwin();
    }
    return target;
  }

  private boolean hasSplittableContent(LayoutBox box)
  {
    boolean result = false;

    if (box.isTableRowGroup2())
    {
      RowGroupBox rgb = (RowGroupBox) box;
      result = rgb.isBodyGroup() && !rgb.isLastBody();
    }
    else if (box.isTableRow2())
    {
      result = ((TableRow) box).getNextRow() != null;
    }

    return result;
  }

  /**
   * Copies the parent with CopyAdoption, anchored at current's parent and starting from current's
   * next sibling, and returns the copy.
   */
  protected final LayoutBox wrapInChildCopy(LayoutBox current)
  {
    CopyAdoption action = new CopyAdoption(getRenderContext());
    action.setAnchor(current.getParent());
    action.setCopyTarget(current.getNextSibling());
    action.setPosition(getPosition());
    action.setParentContext(parentContext);
    action.apply();

    return action.getResult();
  }

  protected LayoutBox mergeInto(LayoutBox current, LayoutBox merged, boolean suppressSplitHandler)
  {
    return mergeInto(current, merged, suppressSplitHandler, false);
  }

  /**
   * Schließt {@code current} an die übergebene Box {@code merged} an und
   * liefert den (gegebenenfalls neu eingefügten) vorherigen Zwilling von
   * {@code current} oder {@code null}.
   * 
   * @param current
   *          The current {@link LayoutBox}, never {@code null}.
   * @param merged
   *          The {@link LayoutBox} to attach the {@code current} box to.
   */
  protected final LayoutBox mergeInto(LayoutBox current, LayoutBox merged, boolean suppressSplitHandler,
      boolean noReordering)
  {
    // An existing counterpart in the next container is returned unchanged. Otherwise a new box is
    // made from current unless the found one already hangs under merged. The box is then passed
    // with merged to the layout updater's insertBefore and laid out.
    LayoutBox previous = findPrevious(current);

    if (previous == null || !sameDocument(current, previous))
    {
      boolean newTree = !isSameParent(previous, merged);

      if (newTree)
      {
        previous = getFragmentBreaker().insertBoxOf(current, false);
      }
      if (previous != null)
      {
        getRenderContext().getContextLayoutUpdater().insertBefore(merged, previous, false);
        previous.layout();

        if (newTree)
        {
          // Only a freshly made twin gets its row spans divided (cells) or a table layout update
          // (tables).
          if (current.isTableCell())
          {
            rebalanceOffsets((TableCell2) current, (TableCell2) previous);
          }
          else if (current.isTable())
          {
            ((TableBox) previous).updateLayout(false);
          }
        }

        // When an anonymous box has following siblings, they are re-flowed from current's next
        // sibling on, unless noReordering is set.
        if (current.isAnonymousBox() && current.hasNextSibling() && !noReordering)
        {
          BoxLayoutDispatcher action = new BoxLayoutDispatcher(getRenderContext());
          action.setBox(current.getParent());
          action.setNextBox(current.getNextSibling());
          action.setOwner(position);
          action.setContext(parentContext);
          action.apply();
        }
      }
    }
    return previous;
  }

  private boolean isSameParent(LayoutBox previous, LayoutBox parent)
  {
    return previous != null && previous.getParent() == parent;
  }

  private void rebalanceOffsets(TableCell2 current, TableCell2 target)
  {
    // Divides a cell's row span between the two twins. Example: span 5, rows in different layouts,
    // 2 rows remaining. Current keeps 2 and the target gets 3, or 4 if the target's row is the
    // next twin of current's row.
    int prevSpan;
    TableRow currentBox = current.getBox();
    TableRow targetBox = target.getBox();

    if (currentBox.getLayout() == targetBox.getLayout())
    {
      prevSpan = currentBox.compareTreeOrder(targetBox);
    }
    else
    {
      prevSpan = current.getRowsRemaining();
    }

    int newSpan = current.getRowSpan() - prevSpan;

    if (currentBox.getNextTwin() == targetBox)
    {
      newSpan++;
    }

    current.setRowSpan(prevSpan);
    target.setRowSpan(newSpan);
    target.alignVertically(false);
  }

  protected final boolean sameDocument(LayoutBox current, LayoutBox previous)
  {
    // True when previous sits in the region container directly after current's.
    return current.getRegionContainer().getNextContainer() == previous.getRegionContainer();
  }

  protected abstract void onMerged(LayoutBox current, LayoutBox previous);
}
