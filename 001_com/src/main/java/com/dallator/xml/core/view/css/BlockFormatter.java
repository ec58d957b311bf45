package com.dallator.xml.core.view.css;

import com.dallator.util.css.properties.ClearProperty;
import com.dallator.xml.core.view.css.floats.FloatFilterFactory;
import com.dallator.xml.core.view.css.iterator.ViewTreeIterator;
import com.dallator.xml.core.view.css.pagination.BreakAnalysisResult;
import com.dallator.xml.core.view.css.pagination.MasterBreakOperation;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;
import com.dallator.xml.core.view.css.pagination.ViewTreeMergeOperation;

import java.awt.Rectangle;

/**
 * A Formatter implementation that handles normal flow layout of boxes. It lays out the
 * child boxes in vertical order, each one below the preceding sibling box, and places
 * floated children through the float formatter.
 */

public class BlockFormatter extends FloatLayoutingFormatter {
    
    /**
     * Bottom limit for merging twinned content; starts unbounded and after each layout becomes
     * availableHeight plus the height used, e.g. 500 + 320 = 820.
     */
    private int layoutBottom = Integer.MAX_VALUE;

// ------------------------------------------------------------------------

    /**
     * Constructs a BlockFormatter
     * @param view the BoxView to format
     */
    public BlockFormatter(BoxView view) {
        super(view);
    }

// ------------------------------------------------------------------------

    void layoutContents(int availableWidth, int availableHeight) {
        int maxWidth = availableWidth;                                          // The maximum childbox width
        int currentHeight = 0;                                                  // The current height occupied by processed siblings
        int previousHeight = 0;                                                 // The height before the current child was processed
        BoxView box = getView();
        BlockBoxView previous = null;
        BlockBoxView current = (BlockBoxView) box.getFirstBoxView();            // The current child being processed

        int bleedTop = 0;
        int bleedBottom = 0;
        final Rectangle contentBounds = getContentBounds();
        contentBounds.width = availableWidth;
        box.setHasBeenSplitted(false);
        setLayoutResult((short) 0);

        short result = 0;

        mainloop:
        while (true) {

            /*
             * The loop is based on this set of invariants:
             *
             * 1) let previous and current be normal_flow view nodes which are consecutive in tree order.
             * 2) focusing on CSS definitions, "collapse" the vertical margins of 'current'.
             * 3) apply the collapsed vertical margins to 'current'.
             * 4) perform layout and relayout of 'current' if necessary
             * 5) perform pagination breaks before 'current' if necessary
             * 6) advance the loop state: set previous = current.
             * 7) detach 'current' if it is an empty continuation of a twinned view node.
             * 8) advance the loop state: advance current->nextBoxView or
             *    activate twinned view nodes.
             */

            if (current == null) {
                // No more children: stop, or pull in content from a twinned continuation
                if (result != 0) {
                    setLayoutResult((short) 2);
                    break;
                }
                if (getLayoutResult() != 0) {
                    break;
                }
                // Reached only when every child is processed and no break or split was recorded;
                // pulls content from a following twin and lays it out as the next child.
                current = findMergeTarget(availableHeight, currentHeight, layoutBottom);
                if (current == null) {
                    setLayoutResult((short) 0);
                    break;
                }
                // A merge can return the child just handled; its height is then undone so it is
                // not counted twice.
                if (current == previous) {
                    currentHeight = previousHeight;
                }
            }
            previousHeight = currentHeight;
            int currentTop = current.bounds.y;

            /*
             * Invariant 2) Vertically collapse the margins at the top of the box *before*
             *  positioning the box.
             */

            /*
             * Invariant 1) Compute the used values of the child box prior to negotiating positions;
             * we need them for calculating the text sub-box width
             */
            if (current.getFloatType(true) == 0) {
                current.computeUsedValues();
            }

            // The collapsed top margin is added before positioning, so the child's y already
            // includes it.
            currentHeight += MarginCollapseToolkit.collapseMarginTop(box, current);

            // Invariant 3) Apply vertical collapsed top margin
            current.setPosition(0, currentHeight);

            FloatFormatter floatFormatter = box.getFloatFormatter();

            if (current.isNormalFlow() && floatFormatter != null) {
                assert current.isBlock();

                short clear = current.getClearValue();

                // Handle manual and float pagination breaks
                PaginationToolkit paginationToolkit = box.getViewRoot().getPaginationToolkit();
                // Breaks before the child are checked before clearance and float placement; if a
                // break is performed the loop ends and the rest goes on in another container.
                if (paginationToolkit.isBreakPossible(current) &&
                   paginationToolkit.isBreakEnvironment(box)) {
                    BreakAnalysisResult paginationBreak = paginationToolkit.isBreakRequired(box, current, true);
                    if (paginationBreak != null) {
                        MasterBreakOperation breakOperation = new MasterBreakOperation(box.getViewRoot());
                        breakOperation.setAnalysisResult(paginationBreak);
                        breakOperation.perform();
                        // Breaking before the first child, or outside the container being laid
                        // out, leaves nothing placed here, so this box reports incomplete layout
                        // and result 1.
                        if (current == box.getFirstBoxView() || 
                            !box.viewRoot.isCurrentLayoutedContainer(box.getUndividableContainer((short) 0))) {
                            setLayoutComplete(false);
                            setLayoutResult((short) 1);
                        }
                        break mainloop;
                    }
                    // A cleared box whose matching floats continue in a twin cannot clear them
                    // here, so it is broken before as well.
                    paginationBreak = findFloatClearBreak(current, clear);
                    if (paginationBreak != null) {
                        MasterBreakOperation breakOperation = new MasterBreakOperation(current.getViewRoot());
                        breakOperation.setAnalysisResult(paginationBreak);
                        breakOperation.perform();
                    }
                }

                // Clear values that move the box below floats
                switch(clear) {
                    case 157:
                    case 159:
                    case 178: {
                        // Clearance only moves the box down, never up, hence the max with the
                        // current height.
                        currentHeight = Math.max(currentHeight, floatFormatter.getClearance(current, clear));
                        break;
                    }
                }
            }

            switch (current.getFloatType(true)) {
                case 1: {
                    // Floats are placed through the float formatter and always count as fully laid
                    // out (result 0).
                    floatFormatter.placeFloat((FloatedBoxView)current, currentHeight, availableWidth,  /*inheritedVisibleWidth */ availableWidth, availableHeight);
                    result = 0;
                    break;
                } // CASE FLOATED

                case 0: {
                    // NB: The box IS positioned but possibly NOT fitted!

                    /* compute x padding and the new x offset from the left edge of the containing block
                     *  to the left margin edge of boxView according to the geometry manager:
                     */
                    /* BEWARE:
                     * The margins of the left and width REFER TO THE PARENT VIEW which is
                     *  the containing coordinate system of the childbox!
                     *  Thus we must not perform any rebasing on their values!
                     */

                    int xpadding = 0;
                    int cbwidth = availableWidth;
                    if (current.getFormatter().isTableFormatter() ||
                            current.isReplacedElement() ||
                            (current.isNormalFlow() && current.isBlockFormattingContext())) {
                        // If cb is, or establishes, a block formatting context
                        // adjust childbox's bounds.width to available, non-floating area.
                        FloatFormatter.FloatedWidths floatedWidths = floatFormatter.computeFloatWidths(box, current,currentHeight);
                        xpadding = floatedWidths.getLeftWidth();
                        int xenddist = floatedWidths.getRightWidth();
                        cbwidth = availableWidth - xpadding;
                        // When a left float leaves less width than the child's horizontal offset,
                        // the child moves below the float and gets the full width. A right float
                        // at least as wide as availableWidth skips this test.
                        if ((xpadding > 0) && (availableWidth > xenddist) &&
                                (availableWidth - xpadding - xenddist < current.getHorizontalOffset(availableWidth))) {
                            // If something has been taken from the left and the leftover space
                            // is to small for the childbox to be laid out there, we try to place
                            // the child under the float.
                            xpadding = 0;
                            currentHeight = Math.max(currentHeight, floatFormatter.getFloatExtent(current, true));
                            cbwidth = availableWidth;
                        }
                    }

                    if (!current.isAbsolutePositioned()) {
                        int childboxBottom = currentHeight;
                        // Handle float and forced pagination breaks
                        PaginationToolkit paginationToolkit = box.getViewRoot().getPaginationToolkit();

                        // The child's top before this pass is compared with its new top to decide
                        // whether content must be pulled from a twin; without a merge a twinned
                        // child is marked for relayout.
                        if (paginationToolkit.isPullNecessary(childboxBottom, currentTop, availableHeight, availableHeight)) {
                            MergeAnalysisResult mergeResult = paginationToolkit.isPullAllowed(current, box);
                            if (mergeResult != null) {
                                MasterMergeOperation mergeOperation = new MasterMergeOperation(box.getViewRoot());
                                mergeOperation.setAnalysisResult(mergeResult);
                                mergeOperation.perform();
                            } else if (current.hasNextTwin()) {
                                current.setLayoutStateInSubtree((short) 1);
                            }
                        }

                        final int remainingHeightExtent = getRemainingContentHeight(availableHeight);

                        // If this childbox was partially visible on the last page, fix this
                        if (current.getBottom() > remainingHeightExtent) {
                            current.setLayoutStateInSubtree((short) 1);
                        }

                        // The height limit handed to the child is measured from this box's top, so
                        // it is offset by currentHeight.
                        current.relayoutBounds(xpadding, currentHeight, cbwidth, availableHeight + currentHeight);

                        result = current.getFormatter().getLayoutResult();
                    }
                    break;
                } // CASE NONE

            } // End of switch

            switch (result) {
                case 1:
                    // A partial result (1) stays partial only for a direct child or when this box
                    // is in the container being laid out; otherwise it becomes a split (2).
                    if (current.getParent() == box) {
                        setLayoutResult((short) 1);
                        break;
                    }
                    UndividableContainerBox undividableBox = box.getUndividableContainer((short) 0);
                    if (!box.getViewRoot().isCurrentLayoutedContainer(undividableBox)) {
                        setLayoutResult((short) 1);
                        break;
                    }
                    // fall through
                case 2:
                case 3:
                    setLayoutResult((short) 2);
                    break;
                default: {
                    setLayoutResult((short) 0);
                    break;
                }
            }

            // Layouted child-box was currently only partially visible on available area
            if (getLayoutResult() == 1) {
                // Partial layout stops the loop at once; the content height is still updated
                // below.
                break;
            }

            // The child may have been detached during its own layout; handleChildLayout is then
            // skipped.
            if (current.viewRoot != null) {
                boolean stop = handleChildLayout(current, availableHeight, (short) 0);
                if (stop)
                    break mainloop;
                else {
                    if (current.isNormalFlow()) {
                        // Only normal-flow children move the running height; floats and absolutely
                        // positioned boxes do not.
                        currentHeight = current.getBottom();

                        maxWidth = Math.max(maxWidth, current.getWidth());
                    }

                    PaginationToolkit paginationToolkit = box.getViewRoot().getPaginationToolkit();
                    if (paginationToolkit.isBreakPossible(current) &&
                        paginationToolkit.isBreakEnvironment(box)) {
                        BreakAnalysisResult paginationBreak = paginationToolkit.isBreakRequired(box, current, false);
                        if (paginationBreak != null) {
                            MasterBreakOperation breakOperation = new MasterBreakOperation(box.getViewRoot());
                            breakOperation.setAnalysisResult(paginationBreak);
                            breakOperation.perform();
                            // A break after the child has to leave it as the last child here; the
                            // rest goes on in a continuation.
                            assert (current.getNextBoxView() == null);
                            setLayoutResult((short) 3);
                            break mainloop;
                        }
                    }
                }
            }

            previous = current;
            // An empty continuation twin is dropped and its height given back, so it takes no
            // space.
            if (isDetachableEmpty(current)) {
                // Current empty and has a previous twin
                current = (BlockBoxView)current.getNextBoxView();
                previous.detachSingle();
                currentHeight = previousHeight;
            } else {
                current = (BlockBoxView)current.getNextBoxView();
            }
        } // End of while

        // The height of a child-mgr depends on the extent of all boxes contained therein.
        contentBounds.width = maxWidth;
        updateContentHeight(currentHeight);

        // Kept for the next layout so merges do not pull content past this bottom.
        layoutBottom = availableHeight + currentHeight;
    }

// ------------------------------------------------------------------------

    /**
     * Adjusts the view's bounding rect height to encompass all currently laid out
     * normal flow children.
     * @param containerHeight the height occupied by the laid out children
     */
    private void updateContentHeight(int containerHeight) {
        BoxView div = getView();
        // seek the last normal flow childbox in the siblings set
        final BoxViewNode lastsibling = div.getLastNormalFlowBoxView();

        final Rectangle contentBounds = getContentBounds();
        if (lastsibling == null) {
            // height simply zero for empty div's
            contentBounds.height = 0;
        } else {
            // Height runs from the top to the last normal-flow child's bottom plus its collapsed
            // bottom margin; the containerHeight argument is not used for this.
            contentBounds.height = lastsibling.getBottom();

            // Add the area below the sibling up to the parents bottom edge to the bounding
            //  height of the parent.
            containerHeight = MarginCollapseToolkit.collapseMarginBottomForHeight(div, lastsibling);
            contentBounds.height += containerHeight;
        }

        // Set auto height to the real, finally known height
        if (div.heightProperty.isAuto() && !div.isColumnBox())
            div.heightProperty.setPixelValue(contentBounds.height);
    }

    /**
     * Returns true when the caller must stop its loop; the layout result is set on every path: 1
     * partial, 2 split or continued elsewhere, 0 go on.
     */
    protected final boolean handleChildLayout(final BoxView current, final int availableHeight, short containerType) {

        BoxView box = getView();
        if (box.viewRoot == null) {
            // The containing view tree itself has been detached during positioning of the child-box.
            // Stop formatting process
            setLayoutComplete(false);
            setLayoutResult((short) 1);
            return true;
        }

        // If the child-box has not been fully layouted during it's own layouting process
        if (!current.getFormatter().isLayoutComplete()) {
            // A twinned child whose parent is not this box carries on in another container, so
            // this box is split rather than partial.
            if(current.getParent() == box) {
                setLayoutComplete(false);
                setLayoutResult((short) 1);
            } else {
                // If currently layouted view node is a twinchild of this container-box,
                // layouting has to be continued in another container-box and this container-box has
                // to be collapsed.
                setLayoutResult((short) 2);
            }
            return true;
        }

        UndividableContainerBox undividableBox = box.getUndividableContainer(containerType);
        boolean isInCurrentContainer = box.getViewRoot().isCurrentLayoutedContainer(undividableBox);

        // Handle special layouting cases depending on the floating state of the childbox
        switch (current.getFloatType(true)) {
            case 0: {
                // A child that split its own layout ends this box's layout too, as a split.
                if(current.getFormatter().isSplitLayout()) {
                    setLayoutResult((short) 2);
                    return true;
                }
                break;
            }

            case 1: {
                // If the childbox is a floating, the box's container has to be in currently layouted rectangle
                if (undividableBox != null && !isInCurrentContainer) {
                    setLayoutComplete(false);
                    setLayoutResult((short) 1);
                    return true;
                }
                break;
            }

            default:
                break;
        }

        // Handle potential breaking points
        PaginationToolkit paginationToolkit = box.getViewRoot().getPaginationToolkit();
        if (paginationToolkit.isBreakEnvironment(box) && paginationToolkit.isBreakPossible(current)) {

            // If the child-box is at this container-box's nodelevel and is inside a currently layouted
            // undividable divisionbox,
            // try to find break possibilities in it.
            if (current.getParent() == box && isInCurrentContainer) {
                assert (current.isInsideLayoutedUndividableContainer(containerType));

                // Handle float and forced page breaks insert by the childbox
                BreakAnalysisResult analysisResult = paginationToolkit.isBreakNecessary(box, current, availableHeight, containerType);
                if (analysisResult != null) {
                    final BoxViewNode breakPoint = analysisResult.getBreakBox();
                    assert analysisResult.isBeforeBreak();
                    if (breakPoint != null) {
                        MasterBreakOperation operation = new MasterBreakOperation(breakPoint.getViewRoot());
                        operation.setAnalysisResult(analysisResult);
                        operation.perform();

                        // Invalidate the layout of the subtree at the break point
                        breakPoint.setLayoutStateInSubtree((short) 1);

                        // The break point is marked for relayout; breaking before the first child,
                        // or outside the laid-out container, puts nothing here, so the result is
                        // partial.
                        if (current == box.getFirstBoxView() || !box.isInsideLayoutedUndividableContainer(containerType)) {
                            setLayoutResult((short) 1);
                            setLayoutComplete(false);
                        } else {
                            setLayoutResult((short) 2);
                        }
                        return true;
                    }
                }
            } else {
                // A breakable child that is not a direct child here, or lies outside the current
                // container, ends layout as a split.
                setLayoutResult((short) 2);
                return true;
            }
        }
        setLayoutResult((short) 0);
        return false;
    }

// ------------------------------------------------------------------------

    public boolean isBlockFormatter() {
        return true;
    }

    public Formatter cloneFormatter(BoxView owner) {
        BlockFormatter formatter = new BlockFormatter(owner);
        // The clone is also set as the owner's formatter, so calling this replaces the owner's
        // current formatter.
        owner.formatter = formatter;
        return formatter;
    }

// ------------------------------------------------------------------------

    private BreakAnalysisResult findFloatClearBreak(BoxView current, short clear) {
        BoxView box = getView();
        // Only cleared boxes in a tree with floats need the check; the first matching float with a
        // next twin gives a break before current.
        if (box.viewRoot.hasFloats() && ClearProperty.isCleared(clear)) {
            // Check if clear will be hindered by floats which need twinning
            ViewTreeIterator iterator = box.getFloatFormatter().iterateFloats(current, (short) -1,
                                                                                          FloatFilterFactory.getFilter(clear));
            FloatedBoxView floatedBox = (FloatedBoxView)iterator.getNext();
            while (floatedBox != null) {
                if (floatedBox.hasNextTwin()) {
                    return new BreakAnalysisResult(current, (short) 0);
                }
                floatedBox = (FloatedBoxView)iterator.getNext();
            }
        }
        return null;
    }

    /**
     * Empty continuation twins may be detached; an empty table cell is kept while this box's
     * parent still has a next twin.
     */
    private boolean isDetachableEmpty(final BoxViewNode view) {
        return ((view != null) &&
                view.hasPreviousTwin() &&
                !view.hasChildren() &&
                (!view.isTableCell() ||
                 !(getView().getParent().hasNextTwin())));
    }

    private BlockBoxView findMergeTarget(final int availableHeight, final int currentHeight, final int layoutBottom) {
        BoxView box = getView();
        MergeAnalysisResult result;
        BlockBoxView mergedTwin = null;

        PaginationToolkit paginationToolkit = box.getViewRoot().getPaginationToolkit();
        // At most one merge succeeds, as canContinueMerge stops once a twin is returned; null
        // means nothing left to merge.
        while (canContinueMerge(box, mergedTwin)
               && (result = paginationToolkit.isMergeAllowed(box, availableHeight, currentHeight, layoutBottom)) != null) {
            mergedTwin = (BlockBoxView)performMerge(box.getViewRoot(), result);
        }
        return mergedTwin;
    }

    private boolean canContinueMerge(BoxViewNode view, BoxViewNode mergedTwin) {
        // Merging needs a next twin, or an undividable container box that has a next sibling.
        return mergedTwin == null && (view.getNextTwin() != null ||
                (view.isUndividableContainerBox() && view.getNextSibling() != null));
    }

    private BoxViewNode performMerge(ViewRoot root, MergeAnalysisResult result) {
        ViewTreeMergeOperation mergeOperation = new ViewTreeMergeOperation(root);
        mergeOperation.setAnalysisResult(result);
        mergeOperation.perform();
        return mergeOperation.getResult();
    }

// ------------------------------------------------------------------------

}
