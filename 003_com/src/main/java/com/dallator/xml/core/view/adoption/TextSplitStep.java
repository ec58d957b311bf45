/*
 * Cuts the inline content chain at a pending box so that what follows is laid out in another flow.
 * splitNode recurses through delegate fragments to their sub-fragment and clears each
 * next-fragment link. An inline text box loses its next logical box, and its parent is re-flowed
 * from its next sibling. A text fragment is cut at the offset from computeSplitOffset. At or past
 * the end of its owner's text the owner is unlinked. An owner with a next twin gets its offset
 * adjusted. Otherwise the owner is split into two boxes at that offset.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.inline.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.inline.InlineDelegateFragment;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.InlineTextFragment;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.inline.TextWrapper;
import com.dallator.xml.core.view.page.FlowType;

final class TextSplitStep extends BreakAction
{
  private LayoutBox pending;

  private FlowType placement;

  public TextSplitStep(ViewRoot layout)
  {
    super(layout);
  }

  public void setPending(LayoutBox waiting)
  {
    this.pending = waiting;
  }

  public LayoutBox getPending()
  {
    return this.pending;
  }

  public void setPlacement(FlowType mode)
  {
    this.placement = mode;
  }

  public FlowType getPlacement()
  {
    return this.placement;
  }

  @Override
  public void apply()
  {
    splitNode(pending);
  }

  private void splitNode(LayoutBox node)
  {
    if (node instanceof InlineDelegateFragment)
    {
      InlineDelegateFragment delegate = (InlineDelegateFragment) node;
      delegate.clearNextFragment();
      splitNode(delegate.getSubFragment());
    }
    else if (node instanceof InlineTextBox)
    {
      InlineTextBox itb = (InlineTextBox) node;
      itb.setNextLogicalBox((LayoutBox) null);

      BoxLayoutDispatcher action = new BoxLayoutDispatcher(getRenderContext());
      action.setBox(itb.getParent());
      action.setNextBox(itb.getNextSibling());
      // Only this branch uses placement, while the text fragment branches always re-flow with
      // NEXT.
      action.setOwner(placement);
      action.apply();
    }
    else if (node instanceof InlineTextFragment)
    {
      InlineTextFragment fragment = (InlineTextFragment) node;
      InlineTextBox parent = fragment.getOwner();
      fragment.clearNextFragment();

      int wie = computeSplitOffset(fragment);

      // wie is an offset in the node's text; the box's text runs from its start index on
      if (wie >= parent.getPseudoContent().getTotalIndent() + parent.getPseudoContent().getTextWithLoad().length())
      {
        parent.setNextLogicalBox((LayoutBox) null);

        BoxLayoutDispatcher adapter = new BoxLayoutDispatcher(getRenderContext());
        adapter.setBox(parent.getParent());
        adapter.setNextBox(parent.getNextSibling());
        adapter.setOwner(FlowType.NEXT);
        adapter.apply();
      }
      else if (parent.hasNextTwin())
      {
        OffsetAdjuster adjuster = new OffsetAdjuster(getRenderContext());
        adjuster.setWrapper((TextWrapper) parent.getLayoutNode());
        adjuster.setOffset(wie);
        adjuster.apply();
      }
      else
      {
        // An offset at or before the owner's start would leave the first box with no text, so it
        // is rejected.
        if (wie <= parent.getPseudoContent().getStart())
        {
          throw new IllegalArgumentException("Invalid offset '" + wie + "' for split.");
        }

        // The new box takes the text from wie on, and the original keeps the part before it.
        InlineTextBox secondBox = (InlineTextBox) getFragmentBreaker().insertBoxOf(parent, false);
        parent.getPseudoContent().setEnd(wie);
        secondBox.getPseudoContent().setStart(wie);

        parent.getParent().insertAfter(secondBox, parent);
        secondBox.layout();

        BoxLayoutDispatcher adapter = new BoxLayoutDispatcher(getRenderContext());
        adapter.setBox(parent.getParent());
        adapter.setNextBox(secondBox);
        adapter.setOwner(FlowType.NEXT);
        adapter.layout();
      }
    }
  }

  private int computeSplitOffset(InlineTextFragment fragment)
  {
    // The offset is the fragment's start plus its text length, plus the soft hyphens TextHelper
    // counts from the last character, plus the line break for a DOCUMENT break. Example: start 10
    // and text "ab" with no soft hyphens gives 12, then 13. A text ending in \r\n of length 4
    // gives 14, then 16.
    int result = fragment.getStartOffset() + fragment.getText().length();
    result = result + TextHelper.countSoftHyphens(fragment.getOwner(), result - 1, true);
    if (fragment.getBreakOptions() == LayoutBox.BreakKind.DOCUMENT)
    {
      if (fragment.getText().endsWith("\r\n"))
      {
        result = result + 2;
      }
      else
      {
        result++;
      }
    }
    return result;
  }
}
