/*
 * Lays out the bubble boxes of a view. It collects them through a group, sorts them by page,
 * position and box order, and links each bubble to the one before it. In paged media it then fits
 * the last bubble on each page inside the page content area. Fitting first takes the overflow from
 * the remaining room along the chain of linked bubbles, then shrinks bubble heights. clearBubbles
 * undoes lengths, offsets and compressions so that layoutBubbles can start again.
 */
package com.dallator.xml.core.view.css.bubble;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.MarginTypeBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.groups.AbstractGroup;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BubbleLayout {
    
    private ViewRoot context;
    
    /**
     * The group of all bubble boxes.
     */
    private final BubbleList bubbleList;
    
    /**
     * The comparator object that provides the ordering
     */
    private final BubbleOrder comparator = new BubbleOrder();
    
    public BubbleLayout(ViewRoot inContext) {
        this.context = inContext;
        this.bubbleList = new BubbleList(this.context);
    }

    public final boolean hasBubbles() {
        return !this.bubbleList.isEmpty();
    }

    public final BubbleList getBubbleList() {
        return this.bubbleList;
    }

    /**
     * Returns each bubble with a nonzero length or offset to its unlinked state. Bubbles already
     * at zero on both are skipped, so their remaining and target keep their values.
     */
    public void clearBubbles() {
        if (this.hasBubbles()) {
            List<BlockBox> bubbleList = this.getBubbleList().getBubbles();
            int bubbleCount = bubbleList.size();
            for (int i = 0; i < bubbleCount; ++i) {

                BlockBox bubble = bubbleList.get(i);
                BubbleData data = bubble.getBubbleData();
                if (   (data.getLength() == 0)
                    && (data.getOffset() == 0)) {
                    continue;
                }

                data.updateOffset(0);
                data.updateLength(0);
                data.setRemaining(-1);
                data.setBubbleTarget((BoxView) null);

                // A bubble compressed earlier is invalidated with code 1, so it is processed again
                // once its position value has been cleared on the next line.
                if (data.getPositionValue() != null) {
                    bubble.invalidate((short) 1);
                }
                data.setPositionValue((CssLength) null);
                bubble.invalidateComputedPosition();
            }
        }
    }
    
    public void layoutBubbles() {

        if (this.hasBubbles()) {

            List<BlockBox> bubbleList = this.getBubbleList().getBubbles();
            int bubbleCount = bubbleList.size();
            if (bubbleCount > 0 ) {

                // Sort the bubbles only if they are out of order
                if (!this.bubbleList.removeListener(this.comparator)) {
                    Collections.sort(bubbleList, this.comparator);
                }

                // Link each bubble to the one before it
                BlockBox bubble;
                BlockBox target = null;
                // Linking runs in sorted order. By the time a bubble measures its gap, the
                // previous bubble has had its length updated and its position recomputed.
                for (int i = 0; i < bubbleCount; ++i) {
                    bubble = bubbleList.get(i);
                    this.linkBubbles(bubble, target);
                    target = bubble;
                }
                
                // process each page (those with bubbles), starting with the last bubble on each
                if (this.context.isPagedMedia()) {
                    PageBox lastPage = null;
                    // The sort keeps each page's bubbles adjacent. Walking backwards, the
                    // page-change test therefore picks only the last bubble of each page.
                    for (int i = (bubbleCount - 1); i >= 0; --i) {
                        BlockBox pageBubble = bubbleList.get(i);
                        PageBox page = pageBubble.getPageBox();
                        if (  (page == lastPage)) {
                            continue;
                        }
                        lastPage = page;
                        this.positionOnPage(pageBubble, page);
                    }
                }
            }
        }
    }

    /**
     * delta is how far the bottom of the bubble's margin box lies below the bottom of the page
     * content area. Margin y 700 and height 120 against content y 50 and height 700 give 70. Only
     * what pushBubble cannot absorb reaches shiftBubble.
     */
    private void positionOnPage(BoxView iBubbleBox, PageBox iPage) {

        Rectangle bubbleContents = iBubbleBox.getMarginBounds();
        Rectangle iPageContentBox = this.getPageContentBounds(iPage);
        int delta = (int) (  bubbleContents.getY()
                       + bubbleContents.getHeight()
                       - iPageContentBox.getY()
                       - iPageContentBox.getHeight());

        if (delta > 0) {

            // push the lower bubble back
            delta -= this.pushBubble(iBubbleBox, delta);

            if (delta > 0) {

                // shrink the bubbles that still do not fit
                this.shiftBubble(iBubbleBox, delta);
            }
        }
    }

    /**
     * Shrinks a bubble's content height toward its min-height by up to delta and passes the rest
     * along the chain of targets. For example, height 100, min-height 80 and delta 30 give height
     * 80, and 10 is passed on. A bubble that already has a position value is not shrunk again and
     * passes on the whole delta.
     */
    private void shiftBubble(BoxView bubbleBox, int delta) {
        BubbleData bubbleData = bubbleBox.getBubbleData();
        Rectangle bubbleContents = bubbleBox.getContentBounds();
        int minHeight = bubbleBox.getMinHeightValue() != null
                                        ? bubbleBox.getMinHeightValue().value
                                        : 0;
        if (bubbleData.getPositionValue() == null) {
            if (bubbleContents.getHeight() > minHeight) {

                // Try to shrink it, otherwise it is left where it is
                int height = (int) Math.max(bubbleContents.getHeight() - delta, minHeight);
                delta = Math.max(delta - (int) (bubbleContents.getHeight() - height), 0);

                // Set up a length value to cause compression and reprocess it
                CssLength lengthValue = new CssLength(
                                    new CSSValueImpl(this.context.getCssPixel(height) + "px"),
                                    this.context.getCssPixelResolution(),
                                    this.context.getPixelConversionFactor());
                bubbleBox.getBubbleData().setPositionValue(lengthValue);
                // Deferral is switched on only around deferInvalidate, and the context's earlier
                // setting is restored afterwards.
                boolean deferrence = this.context.isPermitDeferrence();
                if (!deferrence) {
                    this.context.setPermitDeferrence(true);
                }
                this.context.deferInvalidate(bubbleBox, (short) 1);
                if (!deferrence) {
                    this.context.setPermitDeferrence(false);
                }
            }
        }
        if (bubbleData.getBubbleTarget() != null) {
            if (delta > 0) {
                this.shiftBubble(bubbleData.getBubbleTarget(), delta);
            }
        }
    }

    /*
     * Takes up to iSpace from the remaining room of the bubble, passes the excess on to the
     * bubble it is linked to and returns the amount taken.
     */
    private int pushBubble(BoxView iBubbleBox, int iSpace) {

        BubbleData bubbleData = iBubbleBox.getBubbleData();

        int remaining = bubbleData.getRemaining();
        int compression = 0;
        
            // Example: remaining 5 and iSpace 12 take 5, set remaining to 0 and push 7 to the
            // target. If the target has 3 left and no target of its own, it returns 3. This call
            // then returns 8, and this bubble's length drops by 8.
            if (iSpace > remaining) {
                int excess = iSpace - remaining;
                compression = remaining;
                bubbleData.setRemaining(0);
                BoxView link = bubbleData.getBubbleTarget();
                if (link != null) {
                    compression += this.pushBubble(link, excess);
                }
            }
            else {
                bubbleData.setRemaining(remaining - iSpace);
                compression = iSpace;
            }
            
            if (bubbleData.updateLength(bubbleData.getLength() - compression)) {
                Rectangle bubbleContents = iBubbleBox.getMarginBounds();
                Rectangle iPageContentBox = this.getPageContentBounds(iBubbleBox.getPageBox());
                if (  bubbleContents.y + bubbleContents.height
                     > iPageContentBox.y + iPageContentBox.height) {
                    this.context.deferInvalidate(iBubbleBox, (short) 1);
                }
            }
        return compression;
    }

    /**
     * Links the bubble to the previous bubble on the same page and sets its length and
     * remaining room from the gap between them.
     */
    private void linkBubbles(BlockBox bubbleBox, BlockBox other) {
        
        BubbleData bubbleData = bubbleBox.getBubbleData();
        PageBox page = null;

        boolean paged = this.context.isPagedMedia();
        if (paged) {
            page = bubbleBox.getPageBox();
        }
        // The first bubble, or the first bubble on a new page, starts a chain: length 0 and no
        // target. Its remaining room is the distance from the page content top to its margin top,
        // or 0 outside paged media.
        if (   (other == null)
            || ((paged) && (other.getPageBox() != page))) {
            bubbleData.updateLength(0);
            bubbleData.setBubbleTarget((BoxView) null);
            if (paged) {
                Rectangle itsMarginArea = bubbleBox.getMarginBounds();
                Rectangle iPageContentBox = this.getPageContentBounds(page);
                bubbleData.setRemaining(
                        itsMarginArea.y
                        - iPageContentBox.y);
            }
            else {
                bubbleData.setRemaining(0);
            }
        }
        else {
            bubbleData.setBubbleTarget(other);
            Rectangle otherMarginArea = other.getMarginBounds();
            Rectangle itsMarginArea = bubbleBox.getMarginBounds();
            // finalLength is the current length minus the gap between the previous margin bottom
            // and this margin top, less one core pixel. With previous bottom 150, this top 170, a
            // one-pixel value of 1 and length 0, it is -19, giving remaining 19 and length 0. With
            // length 30, it is 11, giving remaining 0 and length 11.
            int finalLength = bubbleData.getLength()
                       - (  itsMarginArea.y - this.context.getOneCorePixel()
                          - otherMarginArea.y
                          - otherMarginArea.height);
            bubbleData.setRemaining(- finalLength < 0 ? 0 : - finalLength);
            finalLength = finalLength > 0 ? finalLength : 0;
            if (bubbleData.updateLength(finalLength)) {
                if (paged) {
                    Rectangle marginArea = bubbleBox.getMarginBounds();
                    Rectangle iPageContentBox = this.getPageContentBounds(page);
                    if (  marginArea.y + marginArea.height
                         > iPageContentBox.y + iPageContentBox.height) {
                        this.context.deferInvalidate(bubbleBox, (short) 1);
                    }
                }
            }
        }

        // Shift the bubble horizontally by how far the margin box reaches beyond the page content
        if (page != null) {
            // The offset is how far the right edge of margin box 452 lies past the right edge of
            // the page content. Content x 50 and width 500 with a margin box at x 560 and width
            // 100 give 110. Outside paged media page stays null and the offset is left untouched.
            MarginTypeBox marginBox = page.findMarginBox((short) 452);
            if (marginBox != null) {
                Rectangle marginBoxBounds  = marginBox.getContentBounds();
                Rectangle pageContentBounds  = page.getContentBounds();
                bubbleData.updateOffset((int) (  (marginBoxBounds.getX() - pageContentBounds.getX())
                                           - pageContentBounds.getWidth()
                                           + marginBoxBounds.getWidth()));
            }
        }
    }

    /**
     * Returns the content bounds of the margin box 452 of the page, or the margin bounds
     * of the page if it has no such box.
     */
    private Rectangle getPageContentBounds(PageBox page) {
        
        if (page == null) {
            return null;
        }
        
        MarginTypeBox marginBox = page.findMarginBox((short) 452);
        if (marginBox != null) {
            return marginBox.getContentBounds();
        }
        return page.getMarginBounds();
    }
    
    /**
     * The group of bubble boxes. It can check whether the bubbles are already in
     * order, so that they only need to be sorted when they are not.
     */
    public static final class BubbleList extends AbstractGroup {

        public BubbleList(ViewRoot iRoot) {
            super(iRoot);
        }

        @Override
		public boolean matches(Box box) {
            // The root is excluded before the cast, so only non-root boxes reach BoxView.isBubble.
            return ((!box.isViewRoot()) && ((BoxView) box).isBubble());
        }

        public List<BlockBox> getBubbles() {
            return (List) super.getBoxes();
        }

        /**
         * Returns true when there are at most one bubble or each neighbouring pair compares less
         * than or equal. It returns false at the first pair where the earlier bubble compares
         * after the later one.
         */
        public boolean removeListener(BubbleOrder comparator) {
            List<BlockBox> bubbleList = this.getBubbles();
            int bubbleCount = bubbleList.size();
            if (bubbleCount > 1) {
                int index = 1;
                BlockBox previous = bubbleList.get(0);
                do {
                    BlockBox current = bubbleList.get(index++);
                    if (comparator.compare(previous, current) > 0) {
                        return false;
                    }
                    previous = current;
                } while (index < bubbleCount);
            }
            return true;
        }
    }
    
    /** Orders bubbles by page, then by position on the page, then by box order. */
    private class BubbleOrder implements Comparator<BoxView> {

        /**
         * @return a positive number if iOne comes after iOther.
         */
        @Override
        public int compare(BoxView iOne, BoxView iOther) {
            // These checks run only when assertions are enabled.
            assert (iOne.isBubble());
            assert (iOther.isBubble());

            // By page order
            if (BubbleLayout.this.context.isPagedMedia()) {
                PageBox one = iOne.getPageBox();
                PageBox other = iOther.getPageBox();
                if (one != other) {
                    assert (one != null && other != null);
                    return one.compareTo(other);
                }
            }
            
            // By position on the page
            int bubblePosition = (  iOne.getMarginBounds().y
                                  - iOne.getBubbleData().getLength())
                                 - (  iOther.getMarginBounds().y
                                    - iOther.getBubbleData().getLength());
               
            if (bubblePosition != 0) {
                return bubblePosition;
            }
            
            // By box order
            return iOne.compareTo(iOther);
        }
    }
}
