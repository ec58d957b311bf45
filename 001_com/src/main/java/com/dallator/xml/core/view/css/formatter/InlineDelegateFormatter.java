/*
 * Lays out an inline box by building its line fragments from its normal-flow children instead of
 * from its own content. Each computeNextLineFragment call asks the current child, or the previous
 * wrapper's sub-fragment, for its next piece and wraps it in a fragment of this view.
 * resetForLayout must run first: it finds the nearest ancestor whose content is inline and keeps
 * that ancestor's InlineFormatter, whose line data supplies the remaining width. currentChild and
 * lastFragment carry the position from one call to the next. When the children run out, content
 * may be pulled from the next twin through a merge operation.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineBoxViewFragment;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.LineFragment;
import com.dallator.xml.core.view.css.boxData.InlineData;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;

import java.awt.Rectangle;

/**
 * Formatter for inline boxes that delegates the computation of line fragments
 * to their normal flow children and wraps the children's fragments.
 */
public class InlineDelegateFormatter extends Formatter implements FragmentFormatter {

  /**
   * Child whose fragments are being wrapped; it moves forward past non-normal-flow siblings as
   * each child runs out of fragments.
   */
  private BoxViewNode currentChild;

  /**
   * Wrapper returned by the previous call; null means no fragment since the last reset, so the
   * next call starts at the first child.
   */
  private InlineDelegateFragment lastFragment;

  /**
   * Set in resetForLayout; its inline data gives the remaining width of the last line box used for
   * every child request.
   */
  private InlineFormatter inlineFormatter;

  public InlineDelegateFormatter(BoxView view) {
    super(view);
    // Only inline views register this formatter as their fragment formatter.
    if (view.isInline()) {
      ((InlineBoxView) view).setFragmentFormatter(this);
    }
  }

  private InlineFormatter findInlineAncestorFormatter() {
    BoxViewNode v = getView();
    // Climbs parents until one lays out its content inline; the cast below requires that view's
    // formatter to be an InlineFormatter.
    while (!v.isContentInline()) {
      v = v.getParent();
    }
    return (InlineFormatter) v.getFormatter();
  }

  @Override
  public void layout(int availableWidth, int availableHeight) {
    InlineBoxView view = (InlineBoxView) getView();
    view.getViewRoot().getLog().finer("Layout called in InlineDelegateFormatter");
    // Width is the sum of the fragment widths and height is the largest fragment height, e.g.
    // fragments 30x12 and 45x16 give a 75x16 content box.
    int maxWidth = 0;
    int lineHeight = 0;
    LineFragment fragment = view.getFirstInlineBoxViewFragment();
    while (fragment != null) {
      maxWidth += fragment.getWidth();
      lineHeight = Math.max(lineHeight, fragment.getFragmentHeight());
      fragment = fragment.getNextLineFragment();
    }
    Rectangle content = view.getBoxData().getContent();
    content.width = maxWidth;
    content.height = lineHeight;
  }

  @Override
  public void resetForLayout() {
    InlineBoxView view = (InlineBoxView) getView();

    // reset the float formatter of this view
    FloatFormatter floatFormatter = view.getFloatFormatter();

    if (floatFormatter != null) {
      floatFormatter.reset(view, view.getContainingBlock().width, view.getLastConsumedHeight());
    }

    // Must be set here, because computeNextLineFragment and skipNonNormalFlowBoxes dereference it.
    inlineFormatter = findInlineAncestorFormatter();

    // Clearing these three makes the next computeNextLineFragment start over from the first child.
    view.setLineSplitted(false);
    view.setCurrentInlineBoxViewFragment(null);
    lastFragment = null;

    // reset the first child if it is inline
    BoxViewNode firstChild = view.getFirstNormalFlowChild();
    // Only an inline first child is reset here; later children are not touched.
    if (firstChild != null && firstChild.isInline()) {
      InlineBoxView child = (InlineBoxView) firstChild;
      child.reset();
    }
  }

  @Override
  public InlineBoxViewFragment createInlineBoxViewFragment() {
    return new InlineDelegateFragment((InlineBoxView) getView());
  }

  @Override
  public boolean allowsLineBreakBefore() {
    InlineBoxView view = (InlineBoxView) getView();
    BoxViewNode child = view.getFirstNormalFlowChild();
    // No first child, or a non-inline one, imposes no constraint, so a break is allowed; otherwise
    // the first child's rule decides.
    if (child == null || child.isInline() == false) {
      return true;
    }
    return ((InlineBoxView) child).allowsLineBreakBefore();
  }

  @Override
  public boolean allowsLineBreakAfter() {
    InlineBoxView view = (InlineBoxView) getView();
    BoxViewNode child = view.getLastNormalFlowChild();
    // Same rule as allowsLineBreakBefore, applied to the last normal-flow child.
    if (child == null || child.isInline() == false) {
      return true;
    }
    return ((InlineBoxView) child).allowsLineBreakAfter();
  }

  @Override
  public int firstFragmentMinSize() {
    InlineBoxView view = (InlineBoxView) getView();
    BoxViewNode child = view.getFirstNormalFlowChild();
    assert (child == null || child.isInline());
    // With no child, the size comes from the view's own nextFirstFragmentMinSize.
    if (child != null) {
      return ((InlineBoxView) child).firstFragmentMinSize();
    } else {
      return view.nextFirstFragmentMinSize();
    }
  }

  @Override
  public int nextFragmentMinSize() {
    int fragmentMinSize = -1;

    InlineBoxView view = (InlineBoxView) getView();
    // Before any fragment: a splittable first child reports its own minimum; an unsplittable one
    // is laid out at its layout width and its whole width is returned; no child gives -1.
    if (lastFragment == null) {
      BoxView firstChild = (BoxView) getView().getFirstNormalFlowChild();
      if (firstChild != null) {
        if (firstChild.isLineSplittable()) {
          return ((InlineBoxView) firstChild).nextFragmentMinSize();
        }
        getChildLayouter().layout(firstChild, firstChild.getLayoutWidth());
        return firstChild.getWidth();
      } else {
        return -1;
      }
    } else {
      // After a fragment, a positive minimum from the current sub-fragment wins; otherwise the
      // next normal-flow sibling, or failing that the next twin, supplies it.
      fragmentMinSize = lastFragment.getSubFragment().nextFragmentMinSize();
      if (fragmentMinSize > 0) {
        return fragmentMinSize;
      }
      InlineBoxView nextView = (InlineBoxView) view.getNextNormalFlowSibling();
      if (nextView == null) {
        nextView = (InlineBoxView) view.getNextTwin();
      }
      if (nextView == null) {
        return fragmentMinSize;
      }
      // An unsplittable next view is laid out and contributes its full margin box width.
      if (!nextView.getFormatter().supportsLineSplitting()) {
        getChildLayouter().layout(nextView, nextView.getLayoutWidth());
        return nextView.getMarginBoxWidth();
      } else {
        return nextView.firstFragmentMinSize();
      }
    }
  }

  private static final int getLastLineRemainingWidth(InlineData d) {
    return d.getLastLineBox().getRemainingWidth();
  }

  @Override
  public LineFragment computeNextLineFragment(int availableWidth, boolean isBreakable,
                                              int lastChar, byte minimalSplit) {
    InlineBoxView view = (InlineBoxView) getView();
    InlineData data = inlineFormatter.getView().getInlineData();
    // Callers must pass exactly the remaining width of the ancestor's last line box; that width is
    // read again from the line box for every child request below.
    assert (availableWidth == getLastLineRemainingWidth(data));
    assert (lastFragment == null || lastFragment.getSubFragment() != null);

    LineFragment fragment = null;
    if (lastFragment == null) {
      currentChild = skipNonNormalFlowBoxes(view.getFirstChild());
      // The first child is used only if it is inline and in normal flow; otherwise fragment stays
      // null and the loop moves on to later siblings.
      if (currentChild != null && currentChild.isInline() && currentChild.isNormalFlow()) {
        fragment =
            ((InlineBoxView) currentChild).computeFirstLineFragment(getLastLineRemainingWidth(data),
                                                                    isBreakable,
                                                                    lastChar,
                                                                    minimalSplit);
      }
    } else {
      fragment = lastFragment.getSubFragment().computeNextLineFragment(getLastLineRemainingWidth(
          data), isBreakable, lastChar, minimalSplit);
    }
    // Each pass advances to the next normal-flow sibling until one yields a fragment or nothing
    // remains.
    while (currentChild != null && fragment == null) {
      currentChild = skipNonNormalFlowBoxes(currentChild.getNextSibling());
      if (currentChild == null) {
        // at end of block, pull from following block if allowed
        MergeAnalysisResult analysisResult = getView().getViewRoot().getPaginationToolkit().isPullAllowed(
            null, view);
        // A non-null analysis result means content of the next twin may be pulled into this view.
        if (analysisResult != null) {
          // there is an element to pull. It is the first normal flow child of the next twin
          currentChild = view.getNextTwin();
          currentChild = (BoxViewNode) currentChild.getFirstNormalFlowChild();
          MasterMergeOperation mergeOperation = new MasterMergeOperation(view.getViewRoot());
          mergeOperation.setAnalysisResult(analysisResult);
          mergeOperation.perform();
          // now, current child is properly set
        }
        if (currentChild == null) {
          // do we have no more children and no more fragments to pull?
          // if so, we have the last line fragment of this element
          if (lastFragment != null) {
            // No child and nothing to pull: the previous wrapper becomes the view's last fragment
            // and null ends the sequence.
            lastFragment.setLastInView();
          }
          return null;
        }
      }
      // Non-inline children yield no fragment, so the loop goes on past them.
      if (currentChild.isInline()) {
        fragment = ((InlineBoxView) currentChild).computeFirstLineFragment(getLastLineRemainingWidth(data),
                                                                           isBreakable,
                                                                           lastChar,
                                                                           minimalSplit);
      }
    }
    if (fragment == null) {
      return null;
    }
    InlineDelegateFragment myFragment = (InlineDelegateFragment) view.initializeNextFragment();
    // The child's fragment becomes the wrapper's sub-fragment unless both are the same object.
    if (myFragment != fragment) {
      myFragment.setSubFragment(fragment);
    }
    // The wrapper is last in this view only when the child's fragment is last in its own view and
    // no normal-flow sibling follows the current child.
    if (fragment.isLastViewFragment() && (currentChild == null || currentChild.getNextNormalFlowSibling() == null)) {
      myFragment.setLastInView();
    }
    // Kept so that the next call continues from this wrapper's sub-fragment.
    lastFragment = myFragment;
    return myFragment;
  }

  private final BoxViewNode skipNonNormalFlowBoxes(BoxViewNode child) {
    // Delegates to the ancestor inline formatter, so resetForLayout must have run first.
    return inlineFormatter.checkForNonNormalFlowBoxes(child, true);
  }

  @Override
  public boolean supportsLineSplitting() {
    return true;
  }

  @Override
  public boolean isInlineDelegateFormatter() {
    return true;
  }

  @Override
  public Formatter cloneFormatter(BoxView box) {
    // The constructor also registers the clone as fragment formatter when the box is inline.
    InlineDelegateFormatter cloneFormatter = new InlineDelegateFormatter(box);
    box.setFormatter(cloneFormatter);
    return cloneFormatter;
  }
}
