/*
 * Walks merge candidates backwards from an anchor until one yields a box to continue from, stored
 * in found. For each anchor it records child and twin counts and tries findMergeTarget. It moves
 * on to the candidate from getMergeCandidate only when that attempt changed the box.
 * findMergeTarget pulls the next twin's leading content into the box via tryMerge. markDirty then
 * refreshes or merges again what was touched.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;

import java.util.Objects;

final class MergeBackwardSearch extends BreakAction
{
  private final MergeAnchor anchor;

  private LayoutBox found;

  public MergeBackwardSearch(ViewRoot layout, MergeAnchor anchor)
  {
    super(layout);
    this.anchor = Objects.requireNonNull(anchor);
  }

  public LayoutBox getFound()
  {
    return found;
  }

  @Override
  public void apply()
  {
    MergeAnchor current = anchor;

    while (current != null)
    {
      // Checked on each pass, so a long chain of candidates can be stopped.
      getRenderContext().checkAborted();
      LayoutBox box = current.getBox();

      // Diese Zahlen vorher (!) merken, Layout kann sie ändern:
      int oldChildCount = box.getChildCount();
      int oldTwinCount = box.getTwinCount();

      found = findMergeTarget(current);

      if (found != null)
      {
        break;
      }
      int childCount = box.getChildCount();
      int twinCount = box.getTwinCount();

      // Nur weitersuchen, wenn sich die Box verändert hat
      if (childCount <= oldChildCount && twinCount >= oldTwinCount)
      {
        break;
      }
      current = getFragmentBreaker().getMergeCandidate(box);
    }
  }

  private LayoutBox findMergeTarget(MergeAnchor current)
  {
    LayoutBox result = null;
    LayoutBox box = current.getBox();
    LayoutBox anderWurzelBox = box.getNextTwin();

    // Falls es an dieser Position nicht gespalten wurde, gibt es nichts zu
    // tun...
    if (anderWurzelBox != null && !(box.isTableRowGroup2() || box.isTableRow2()))
    {
      if (anderWurzelBox.hasContinuationMarker())
      {
        getRenderContext().getContextContinuationSearch().releaseDetached(anderWurzelBox);
      }

      LayoutBox anderWurzelBoxCan = anderWurzelBox.getFirstChild();

      // Content is pulled back only when the twin's first child is anonymous, textual, a column or
      // a page float anchor. In every other case, including an empty twin, only the column tails
      // are merged and result stays null.
      if (anderWurzelBoxCan == null || !(anderWurzelBoxCan.isAnonymous() || anderWurzelBoxCan.isTextual()
          || anderWurzelBoxCan.isColumn() || anderWurzelBoxCan.isPageFloatAnchor()))
      {
        getFragmentBreaker().mergeColumnTails(box);
      }
      else
      {
        result = tryMerge(anderWurzelBox, box.getLastChild(), anderWurzelBoxCan, current);

        if (result != null)
        {
          // Read before markDirty, since markDirty can leave result without a parent.
          LayoutBox equivalentResult = result.getPrevTwin2();
          markDirty(result);
          // Wurde result dabei ausgehängt, gilt der nächste Zwilling
          if (result.getParent() == null)
          {
            result = equivalentResult;
          }
        }
      }
    }
    return result;
  }

  private LayoutBox tryMerge(LayoutBox anderWurzelBox, LayoutBox lastGesamtKind, LayoutBox anderWurzelBoxCan,
      MergeAnchor current)
  {
    LayoutBox result = null;
    // Merges only when needsBreak reports no break for the box's last child (if any) or for the
    // twin's first child.
    if (anderWurzelBoxCan != null && ((lastGesamtKind == null || !getFragmentBreaker().needsBreak(lastGesamtKind, false))
        && !getFragmentBreaker().needsBreak(anderWurzelBoxCan, true)))
    {
      LayoutBox lastPiece = getFragmentBreaker().findLastMergeable(anderWurzelBoxCan);
      lastPiece.invalidateLayoutRecursive();

      // Taken before the split as a fallback, in case the moved result ends up detached.
      LayoutBox equivalentAnderWurzelBox = anderWurzelBoxCan.hasPrevTwin() ? anderWurzelBoxCan.getPrevTwin2()
          : anderWurzelBoxCan;

      SplitAfterBreaker action = new SplitAfterBreaker(current.getBox(), anderWurzelBoxCan, lastPiece);
      action.apply();
      result = action.getResult();

      markDirty(anderWurzelBox);
      if (result.isDetached())
      {
        result = equivalentAnderWurzelBox;
      }
    }
    return result;
  }

  private void markDirty(LayoutBox box)
  {
    // An emptied cell with a previous twin is merged again through MergeAfterStep. Other
    // non-generated, attached boxes get their subtree refreshed when layout is not paginated, or
    // when their page is in the tree and not yet laid out.
    if (box.isTableCell() && (!box.hasChildren()) && box.hasPrevTwin())
    {
      MergeAfterStep mergeAction = new MergeAfterStep(getRenderContext(),
          getFragmentBreaker().wrapCandidate(box.getPrevTwin2()));
      mergeAction.apply();
    }
    else if (!box.isGenerated())
    {
      if (!box.isDetached())
      {
        PageBox pageArea = box.getPageArea();

        if (!getRenderContext().isPaginated()
            || pageArea != null && pageArea.getParent() != null && !PageBox.isPageLaidOut(pageArea))
        {
          box.refreshSubtree(true);
        }
      }
    }
  }
}
