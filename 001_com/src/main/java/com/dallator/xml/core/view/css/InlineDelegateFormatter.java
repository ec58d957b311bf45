/*
 * Lays out an inline box whose content is other inline boxes, by handing line breaking to those
 * children and wrapping each child fragment in an InlineDelegateFragment. resetForLayout must run
 * before computeNextLineFragment: it finds the enclosing InlineFormatter, whose last line box
 * gives the width still free, and clears the cursor made of currentNode and lastFragment. Each
 * computeNextLineFragment call resumes in the child that produced the previous fragment and moves
 * on to later siblings, or a pagination twin, once that child has no more. The min-size methods
 * answer the same questions from the children's side, and layout later sums the produced fragments
 * into the content size.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;

import java.awt.Rectangle;

/**
 * Formatter used with CSS.
 */

public class InlineDelegateFormatter extends Formatter implements FragmentFormatter {
    /**
     * Child whose fragments are currently being produced; it keeps its value between
     * computeNextLineFragment calls and is reassigned whenever lastFragment is null.
     */
    private BoxViewNode currentNode;
    /**
     * Enclosing formatter found by resetForLayout; its last line box supplies the remaining width,
     * so it is null until resetForLayout has run.
     */
    private InlineFormatter lineFormatter;
    /**
     * Wrapper returned by the previous computeNextLineFragment call; null means the next call
     * starts again at the first child.
     */
    private InlineDelegateFragment lastFragment;

    public InlineDelegateFormatter(BoxView boxView) {
        super(boxView);
        // Only inline views get this formatter registered as their fragment formatter;
        // cloneFormatter relies on this as well.
        if (boxView.isInline()) {
            ((InlineBoxView) boxView).fragmentFormatter = this;
        }
    }

    /**
     * Finds the nearest InlineFormatter, starting at this view and walking up
     * through its parents.
     * 
     * @return the nearest InlineFormatter containing this InlineBoxView.
     */
    private InlineFormatter findInlineFormatter() {
        // The walk starts at this view itself, so the result can be the view's own formatter if
        // that one reports itself as an inline formatter.
        BoxViewNode current = getView();
        while (!current.getFormatter().isInlineFormatter())
            current = current.getParent();
        return (InlineFormatter) current.getFormatter();
    }

    /**
     * Computes the minimum and maximum widths of this view's content by
     * delegating to {@link InlineFormatter}; the results are written into
     * <code>minMaxWidths</code>.
     */
    void computeMinMaxWidth(int[] minMaxWidths, int passedWidthType, int specialOfssets) {
        InlineFormatter.computeMinMaxWidthsOf(minMaxWidths, getView(), passedWidthType, 0, specialOfssets);
    }

    /**
     * Sets the content size of the view from its line fragments: the width is
     * the sum of their widths, the height the largest fragment height.
     * 
     * @param fillMode
     *                  not used
     * @param expectedWidth
     *               not used
     */
    public void layout(int fillMode, int expectedWidth) {
        InlineBoxView ibv = (InlineBoxView) getView();
        ibv.context.getLog().finer("Layout called in InlineDelegateFormatter");
        int width = 0;
        int height = 0;
        // Fragments may sit on different lines, yet their widths are added up: fragments 40 wide
        // by 12 high and 25 wide by 15 high give a 65 by 15 content box.
        for (LineFragment lf = ibv.firstLineFragment; lf != null; lf = lf.getNextLineFragment()) {
            width += lf.getWidth();
            height = Math.max(height, lf.getFragmentHeight());
        }
        Rectangle rect = ibv.getBoxData().getContent();
        rect.width = width;
        rect.height = height;
    }

    /**
     * Resets all data so that layout algorithm can start without errors from
     * scratch
     */
    public void resetForLayout() {
        InlineBoxView ibv = (InlineBoxView) getView();
        FloatFormatter floatFormatter = ibv.getFloatFormatter();
        if (floatFormatter != null) {
            // Floats are laid out again against the box width before the line formatter is looked
            // up and the cursor is cleared.
            floatFormatter.relayoutFloats(ibv, ibv.getBoxRectangle().width, ibv.floatState);
        }
        lineFormatter = findInlineFormatter();
        // Clearing these fields makes the next computeNextLineFragment call start from the first
        // child instead of continuing an earlier layout.
        ibv.lineSplitted = false;
        ibv.currentFragment = null;
        lastFragment = null;
        BoxViewNode node = ibv.getFirstNormalFlowChild();
        // Only the first normal-flow child is reset here, and only when it is inline.
        if ((node != null) && node.isInline()) {
            ((InlineBoxView) node).reset();
        }
    }

    /**
     * Creates the fragment type used for views of this formatter.
     * 
     * @return a new delegate fragment for this view
     */
    public InlineBoxViewFragment createInlineBoxViewFragment() {
        return new InlineDelegateFragment((InlineBoxView) getView());
    }

    public boolean allowsLineBreakBefore() {
        BoxViewNode firstChild = ((InlineBoxView) getView()).getFirstNormalFlowChild();
        // A missing or non-inline first child permits a break; otherwise the first inline child
        // decides.
        return (firstChild == null) || !firstChild.isInline() || ((InlineBoxView) firstChild).allowsLineBreakBefore();
    }

    public boolean allowsLineBreakAfter() {
        BoxViewNode lastChild = ((InlineBoxView) getView()).getLastNormalFlowChild();
        // Mirrors allowsLineBreakBefore, using the last normal-flow child.
        return (lastChild == null) || !lastChild.isInline() || ((InlineBoxView) lastChild).allowsLineBreakAfter();
    }

    public int firstFragmentMinSize() {
        InlineBoxView view = (InlineBoxView) getView();
        BoxViewNode firstChild = view.getFirstNormalFlowChild();
        assert ((firstChild == null) || firstChild.isInline());
        // With no children the view's own minimum size is used; otherwise the first child's first
        // fragment decides.
        return (firstChild != null) ? ((InlineBoxView) firstChild).firstFragmentMinSize() : view.ownMinSize();
    }

    public int nextFragmentMinSize() {
        InlineBoxView victim = (InlineBoxView) getView();
        InlineBoxView inlineBoxView;
        try {
            victim.getBoxData();
            // Before any fragment exists, the answer comes from the first child: either its next
            // split point or, for a child that cannot be split across lines, its whole width after
            // a relayout. It returns -1 when there is no child.
            if (lastFragment == null) {
                BoxView firstChildBoxView = (BoxView) getView().getFirstNormalFlowChild();
                if (firstChildBoxView != null) {
                    if (firstChildBoxView.isLineSplittable()) {
                        return ((InlineBoxView) firstChildBoxView).nextFragmentMinSize();
                    } else {
                        firstChildBoxView.relayout(firstChildBoxView.layoutMode);
                        return firstChildBoxView.getWidth();
                    }
                }
                return -1;
            } else {
                int minWidth = lastFragment.subFragment.nextFragmentMinSize();
                // A positive value means the current child can still produce another fragment, so
                // its minimum wins.
                if (minWidth > 0) return minWidth;
                inlineBoxView = (InlineBoxView) victim.getNextNormalFlowSibling();
                if (inlineBoxView == null) {
                    // With no next sibling, the view's next twin supplies the following content.
                    inlineBoxView = (InlineBoxView) victim.getNextTwin();
                }
                if (inlineBoxView == null) {
                    // Returns the non-positive value from the sub-fragment when nothing follows.
                    return minWidth;
                } else if (!inlineBoxView.formatter.supportsLineSplitting()) {
                    // A sibling that cannot be split is laid out again, so its full width is the
                    // minimum.
                    inlineBoxView.relayout(inlineBoxView.layoutMode);
                    return inlineBoxView.getWidth();
                }
            }
        } catch (ClassCastException ex) {
            // A sibling that is not an InlineBoxView fails the cast; it is logged and reported as
            // -1.
            getView().logException(ex);
            return -1;
        }
        // Reached only when the following view supports line splitting, so its first fragment
        // gives the minimum.
        return inlineBoxView.firstFragmentMinSize();
    }

    private static final int remainingWidthOf(InlineFormatter formatter) {
        // Requires the line formatter to have at least one line box.
        LineBox lastLineBox = formatter.getLastLineBox();
        return lastLineBox.getRemainingWidth();
    }

    public LineFragment computeNextLineFragment(int parentWidth, boolean parentHasUndefinedWidth, int relativeAmount,
            byte bidiLevel) {
        InlineBoxView view = (InlineBoxView) getView();
        // Every child call below reads the remaining width from the line formatter again instead
        // of reusing parentWidth.
        assert parentWidth == remainingWidthOf(lineFormatter);
        assert (lastFragment == null) || (lastFragment.subFragment != null);
        LineFragment nextSubFragment = null;
        if (lastFragment == null) {
            // The first child goes through the line formatter's non-normal-flow check; only an
            // inline, normal-flow result is asked for a fragment.
            currentNode = checkForNonNormalFlow(view.getFirstChild());
            if ((currentNode != null) && currentNode.isInline() && currentNode.isNormalFlow()) {
                nextSubFragment = ((InlineBoxView) currentNode).computeFirstLineFragment(remainingWidthOf(lineFormatter),
                        parentHasUndefinedWidth, relativeAmount, bidiLevel);
            }
        } else {
            nextSubFragment = lastFragment.subFragment.computeNextLineFragment(remainingWidthOf(lineFormatter),
                    parentHasUndefinedWidth, relativeAmount, bidiLevel);
        }

        // A null sub-fragment means the current child produced nothing, so the loop moves to the
        // next checked sibling until one yields a fragment or the children run out.
        while ((currentNode != null) && (nextSubFragment == null)) {
            currentNode = checkForNonNormalFlow(currentNode.getNextSibling());
            if (currentNode == null) {
                // Out of siblings: if pagination permits pulling content, the loop continues with
                // the next twin's first normal-flow child, read before the merge operation runs.
                MergeAnalysisResult result = getView().getViewRoot().getPaginationToolkit().isPullAllowed(null, view);
                if (result != null) {
                    currentNode = view.getNextTwin();
                    currentNode = currentNode.getFirstNormalFlowChild();
                    MasterMergeOperation mergeOperation = new MasterMergeOperation(view.getViewRoot());
                    mergeOperation.setAnalysisResult(result);
                    mergeOperation.perform();
                }
                if (currentNode == null) {
                    if (lastFragment != null) {
                        // Flags the previous wrapper as the view's final fragment, because this
                        // call returns no further fragment.
                        lastFragment.setLastInView();
                    }
                    // end of this inline formatter's children, don't create new fragment, exit
                    return null;
                }
            }
            // Non-inline siblings leave nextSubFragment null, so the loop steps past them.
            if (currentNode.isInline()) {
                nextSubFragment = ((InlineBoxView) currentNode).computeFirstLineFragment(remainingWidthOf(lineFormatter),
                        parentHasUndefinedWidth, relativeAmount, bidiLevel);
            }
        }

        if (nextSubFragment == null) {
            return null;
        }
        InlineDelegateFragment fragment = (InlineDelegateFragment) view.initializeNextFragment();
        // If initializeNextFragment hands back the sub-fragment itself, it is not wired as its own
        // delegate.
        if (fragment != nextSubFragment) {
            fragment.subFragment = nextSubFragment;
        }
        // The wrapper is last only when its sub-fragment ends its child and no normal-flow sibling
        // follows that child.
        if (nextSubFragment.isLastViewFragment()) {
            if ((currentNode == null) || (currentNode.getNextNormalFlowSibling() == null)) {
                fragment.setLastInView();
            }
        }
        lastFragment = fragment;
        return fragment;
    }

    private final BoxViewNode checkForNonNormalFlow(final BoxViewNode node) {
        return lineFormatter.checkForNonNormalFlowBoxes(node, true);
    }

    protected void computeAbsolutePosition() {
        InlineBoxView inlineBoxView = (InlineBoxView) getView();
        // A view split across lines needs positions computed per fragment; an unsplit view uses
        // the general computation.
        if (inlineBoxView.isLineSplitted()) {
            inlineBoxView.computeSplitAbsolutePosition();
        } else {
            super.computeAbsolutePosition();
        }
    }

    public boolean supportsLineSplitting() {
        return true;
    }

    public boolean isInlineDelegateFormatter() {
        return true;
    }

    public Formatter cloneFormatter(BoxView newView) {
        InlineDelegateFormatter clone = new InlineDelegateFormatter(newView);
        // The constructor has already registered the clone as fragment formatter when newView is
        // inline; this also installs it as the view's formatter.
        newView.installFormatter(clone);
        return clone;
    }
}
