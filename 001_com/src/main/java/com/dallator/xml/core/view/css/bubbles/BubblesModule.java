/*
 * Lays out and paints bubbles, the boxes that report isBubble. A box group collects them from the
 * view root. layoutBubbles sorts them by page and then by vertical position with their own shift
 * removed. It then walks them in order, pushing each one below the previous bubble on the same
 * page. In paged media it also centers each one horizontally on a page margin box. The shifts live
 * in each box's BubbleData, and every changed shift makes the box recompute its position, so
 * reading bounds after a setter reflects the new shift.
 */
package com.dallator.xml.core.view.css.bubbles;

import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageMarginBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.lists.AbstractCollectionBoxGroup;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BubblesModule {

    private ViewRoot viewRoot;
    /**
     * Membership is decided by BubblesBoxGroup.isMember; this class only reads the collected list.
     */
    private final BubblesBoxGroup bubblesGroup;
    private final BubblesComparator bubblesComparator = new BubblesComparator();

    public BubblesModule(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
        bubblesGroup = new BubblesBoxGroup(viewRoot);
    }

    public final boolean hasBubbles() {
        return !bubblesGroup.isEmpty();
    }

    /**
     * Zeroes the shifts of every shifted bubble so the next layout starts from the unshifted
     * positions.
     */
    public void resetBubbles() {
        if (hasBubbles()) {
            List bubbles = bubblesGroup.getBubbles();
            for (int i = 0, size = bubbles.size(); i < size; i++) {
                BlockBoxView node = (BlockBoxView)bubbles.get(i);
                if (node.getBubbleData().getBubbleDeltaY() != 0 || node.getBubbleData().getBubbleDeltaX() != 0) {
                    node.getBubbleData().setBubbleDeltaX(0);
                    node.getBubbleData().setBubbleDeltaY(0);
                    node.invalidateComputedPosition();
                }
            }
        }
    }

    /**
     * Sorting happens in place on the group's own list, and only when it is out of order. The
     * loop's order matters, because each bubble is placed against the one before it.
     */
    public void layoutBubbles() {
        if (!hasBubbles()) {
            return;
        }
        List bubbles = bubblesGroup.getBubbles();
        int size = bubbles.size();
        if (size <= 0) {
            return;
        }

        // Ensure ordering
        if (!bubblesGroup.isSorted(bubblesComparator)) {
            Collections.sort(bubbles, bubblesComparator);
        }

        BlockBoxView previous = null;
        for (int i = 0; i < size; i++) {
            BlockBoxView node = (BlockBoxView)bubbles.get(i);
            positionBubble(node, previous);
            previous = node;
        }
    }

    private void positionBubble(BlockBoxView node, BlockBoxView previous) {
        BubbleData bubbleData = node.getBubbleData();
        PageBox pageBox = null;
        boolean pagedMedia = viewRoot.isPagedMedia();
        if (pagedMedia) {
            pageBox = node.getPageBox();
        }

        // The first bubble, or the first on a new page, gets no vertical shift.
        if (previous == null || (pagedMedia && previous.getPageBox() != pageBox)) {
            bubbleData.setBubbleDeltaY(0);
        } else {
            Rectangle prevMargin = previous.getMarginBounds();
            Rectangle currentMargin = node.getMarginBounds();
            // Overlap with the previous bubble plus one pixel. If the previous box ends at 150 and
            // this one starts at 140, the shift grows by 11. If this one starts at 200, it is -49,
            // and the sum is clamped at 0 by the setter.
            int newDelta = (prevMargin.y + prevMargin.height) - currentMargin.y + 1;
            // Bounds are read again because a successful setter has just recomputed the position.
            if (bubbleData.setBubbleDeltaY(bubbleData.getBubbleDeltaY() + newDelta) && pagedMedia) {
                // Check that we are still on same page
                currentMargin = node.getMarginBounds();
                Rectangle pageBounds = pageBox.getContentBounds();
                // A bubble pushed past the bottom of the page content is handed to the view root
                // for deferred invalidation.
                if (currentMargin.y + currentMargin.height > pageBounds.y + pageBounds.height) {
                    // Defer invalidation
                    viewRoot.deferInvalidate(node, (short) 1);
                }
            }
        }

        if (pageBox != null) {
            // Center the bubble horizontally on that page margin box
            PageMarginBox side = pageBox.getPageMarginBox((short) 438);
            if (side != null) {
                Rectangle nodeBounds = node.getMarginBounds();
                Rectangle sideBounds = side.getMarginBounds();
                // The shift moves the box's horizontal center onto the center of the margin box
                // and adds to the existing X delta.
                int posX = sideBounds.x + sideBounds.width / 2;
                int deltaX = posX - (nodeBounds.x + nodeBounds.width / 2);
                bubbleData.setBubbleDeltaX(bubbleData.getBubbleDeltaX() + deltaX);
            }
        }
    }

    /**
     * Paints all bubbles through the view root.
     */
    public void paintBubbles(Graphics2D graphics, BoxView container) {
        // Painting is delegated so bubbles go through the same box-list painting as other boxes.
        if (!hasBubbles()) {
            return;
        }
        viewRoot.paintBoxList(graphics, container, bubblesGroup.getBubbles());
    }

    /**
     * Box group collecting all bubble boxes of the view.
     */
    private final static class BubblesBoxGroup extends AbstractCollectionBoxGroup {

        public BubblesBoxGroup(ViewRoot viewRoot) {
            super(viewRoot);
        }

        /**
         * Return true only if it's a box that is a bubble.
         * 
         * @see com.dallator.xml.core.view.css.lists.AbstractCollectionBoxGroup#isMember(BoxViewNode)
         */
        @Override
        public boolean isMember(BoxViewNode node) {
            // The view root itself is never a member, even if it would report being a bubble.
            if (node.isViewRoot() || !((BoxView)node).isBubble()) {
                return false;
            }
            return true;
        }

        public List<BlockBoxView> getBubbles() {
            // Returns the group's own collection, so sorting it reorders the group.
            return (List)super.getBoxGroupCollection();
        }

        /**
         * Checks ordering of bubbles.
         * 
         * @return true if group is sorted with the given comparator.
         */
        public boolean isSorted(BubblesComparator comparator) {
            // Single pass over adjacent pairs; empty and one-element lists count as sorted.
            List bubbles = getBubbles();
            int size = bubbles.size();
            if (size > 1) {
                BlockBoxView previous = (BlockBoxView)bubbles.get(0);
                BlockBoxView current;
                for (int i = 1; i < size; i++) {
                    current = (BlockBoxView)bubbles.get(i);
                    if (comparator.compare(previous, current) > 0) {
                        return false;
                    }
                    previous = current;
                }
            }
            return true;
        }
    }

    private class BubblesComparator implements Comparator<BoxView> {

        @Override
        public int compare(BoxView a, BoxView b) {
            assert a.isBubble();
            assert b.isBubble();

            // In paged media, bubbles on different pages are ordered by their pages first.
            if (viewRoot.isPagedMedia()) {
                PageBox pageBoxA = a.getPageBox();
                PageBox pageBoxB = b.getPageBox();
                if (pageBoxA != pageBoxB) {
                    assert pageBoxA != null && pageBoxB != null;
                    return pageBoxA.compareTo(pageBoxB);
                }
            }
            // The bubble's own Y delta is subtracted, so the shifts applied by layout do not
            // change the order between passes.
            int y1 = a.getMarginBounds().y - a.getBubbleData().getBubbleDeltaY();
            int y2 = b.getMarginBounds().y - b.getBubbleData().getBubbleDeltaY();

            int score = y1 - y2;
            if (score != 0) {
                return score;
            }
            // Equal vertical positions fall back to the boxes' own ordering.
            return a.compareTo(b);
        }
    }
}
