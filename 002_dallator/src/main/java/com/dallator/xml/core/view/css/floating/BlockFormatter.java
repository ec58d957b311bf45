/*
 * Runs the layout of a block box in a fixed order. It updates the list item marker, prepares
 * pseudo-elements for a box with an inline formatting context that has no previous twin, and lays
 * out floats. It then calls the subclass's layoutBlockContent and finally walks the children.
 * Absolutely positioned children are laid out through the container stack, and inline children are
 * searched recursively for them. An abort state reported by a child is carried into this
 * formatter's abort state.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.bubble.BubbleData;

public abstract class BlockFormatter extends BoxLayouter2 {

    /**
     * Reset at the start of every layoutContent and then set from the float formatter's
     * isFormatted, so it always reflects the latest layout; it stays false when the box has no
     * float formatter.
     */
    private boolean floatFormatted = false;


    public BlockFormatter(BoxView ownerBox) {
        super(ownerBox);
    }

    /**
     * Performs layout of content: updates the list item marker, lays out the floats,
     * the block content and then the positioned and inline children.
     */
    @Override
    public void layoutContent(int contentWidth, int contentHeight) {
        BoxView ownerBox = getOwnerBox();
        ListItemMarker listItemMarker = ownerBox.getListItemMarker();
        if (listItemMarker != null) {
            listItemMarker.update();
        }

        // Pseudo-elements are prepared only for a box without a previous twin, so a continuation
        // box does not prepare them again.
        if (ownerBox.isInlineFormattingContext() && ownerBox.getPreviousTwin() == null) {
            ownerBox.getViewRoot().getPseudoElementToolkit().preparePseudoElements(ownerBox);
        }

        FloatFormatter floatFormatter = ownerBox.getFloatFormatter();
        floatFormatted = false;
        if (floatFormatter != null) {
            floatFormatter.layout(ownerBox, contentWidth, contentHeight);
            floatFormatted = floatFormatter.isFormatted();
        }

        // Floats are laid out before this point, so layoutBlockContent runs after them and the
        // children are walked last.
        setLayouting(true);
        setLayoutDone(false);
        layoutBlockContent(contentWidth, contentHeight);
        layoutChildren(getOwnerBox(), contentWidth, contentHeight);
    }

    abstract void layoutBlockContent(int contentWidth, int contentHeight);


    //##########################################################################
    //# Implementation
    //##########################################################################

    /**
     * Lays out positioned children and recurses into inline children.
     * Returns when all children are done or a child requests an abort.
     */
    private void layoutChildren(BoxView container, int contentWidth, int contentHeight) {
        // Saved so that a nested inline container can be set back to this state once its children
        // are done.
        short oldLayoutState = container.getLayoutState();
        boolean aborted = false;
        BoxView child = (BoxView)container.getFirstChild();
        // The walk stops at the first child for which isInsideLayoutedUndividableContainer(0) is
        // false, even if later siblings would pass.
        while (child != null && child.isInsideLayoutedUndividableContainer((short) 0)) {
            layoutFloatingChild(child, contentWidth, contentHeight);

            // State 1 from a direct child stops the walk with abort state 1, but only when the
            // owner itself is not inside a laid-out undividable container; otherwise it is
            // ignored. State 1 from a deeper child, and states 2 and 3, set abort state 2 and the
            // walk goes on.
            switch (child.getFormatter().getAbortState()) {

                case 1:
                    if (child.getParent() == getOwnerBox()) {
                        if (!getOwnerBox().isInsideLayoutedUndividableContainer((short) 0)) {
                            setAbortState((short) 1);
                            aborted = true;
                        }
                        break;
                    }
                    // fall through for indirect children
                case 2:
                case 3:
                    setAbortState((short) 2);
                    aborted = false;
                    break;
                default:
                    break;
            }
            if (aborted) {
                break;
            }

            child = (BoxView)child.getNextSibling();
        }

        // Only nested, non-absolute containers whose walk was not aborted are restored; the owner
        // box keeps whatever state its children left.
        if (!container.isAbsolutePositioned() && container != getOwnerBox() && !aborted) {
            // undo the state change made by the children
            if (container.getLayoutState() != oldLayoutState) {
                container.decreaseLayoutState(oldLayoutState);
            }
        }
    }

    /**
     * Lays out an absolutely positioned child, or the children of an inline child.
     */
    private void layoutFloatingChild(BoxView child, int contentWidth, int contentHeight) {
        // In paged media the height passed on is the containing block's surrounding area height
        // plus each non-auto top and bottom value; when both are auto, the top value is added
        // anyway, and a bubble adds its offset height. Example: area 500, top 20, bottom auto
        // gives 520.
        if (child.isAbsolutePositioned()) {
            // allow positioned boxes to grow incrementally in paged media
            if (getOwnerBox().getViewRoot().isPagedMedia()) {
                BoxView container = child.getContainingBlockBox();
                child.computeUsedValues();
                int containerHeight = container.getSurroundingAreaHeight();
                boolean topAuto = child.getPositionValues().top.isAuto();
                boolean bottomAuto = child.getPositionValues().bottom.isAuto();
                if (!topAuto) {
                    containerHeight += child.getPositionValues().top.value;
                }
                if (!bottomAuto) {
                    containerHeight += child.getPositionValues().bottom.value;
                }
                if ((bottomAuto) && (topAuto)) {
                    containerHeight += child.getPositionValues().top.value;
                }

                BubbleData bubbleStyle = child.getBubbleData();
                if (bubbleStyle != null) {
                    containerHeight += bubbleStyle.getOffsetHeight();
                }


                contentHeight = containerHeight;
            }

            getContainerStack().layoutSize(child, contentWidth, contentHeight);
        } else if (child.isInline()) {
            // Recursion with the inline child as container reaches positioned boxes nested inside
            // inline boxes.
            layoutChildren(child, contentWidth, contentHeight);  // for inline
        }
    }

    /**
     * @return the result of the float formatter for the last layout.
     */
    protected boolean isFloatFormatted() {
        return floatFormatted;
    }
}
