/*
 * Places the view root's page boxes in rows of pagesPerRow, with a gap around and between them,
 * and detaches pages that have neither flow nor positioned content. In pile layout the gap is zero
 * and positions never advance, so every page starts at the origin. When centering is enabled, a
 * second pass reuses the widest span from the first pass as the width and moves each page
 * horizontally, keeping its vertical position. Each pass sets the view root's content size to the
 * extent it covered.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.PageBox;

import java.awt.Rectangle;

public class PageSpreadFormatter extends BoxLayouter2 {


    /**
     * Start offset of the first page, set from outside through setOriginX and setOriginY.
     */
    private int originX, originY;
    public static final int PIXEL_GAP = 20;
    private int pageGap;
    private int pagesPerRow;
    private int pageIndex;
    private boolean partOfPile;
    /**
     * Widest right edge plus gap seen in the last pass; the centering pass uses it as its
     * container width.
     */
    private int spanWidth;

    public PageSpreadFormatter(BoxView ownerBox) {
        super(ownerBox);
    }

    @Override
    public BoxLayouter2 newFormatter(BoxView ownerBox) {
        return new PageSpreadFormatter(ownerBox);
    }

    //##########################################################################
    //# Implementation
    //##########################################################################


    @Override
    public void layoutContent(int containerWidth, int containerHeight) {

        ViewRoot viewRoot = (ViewRoot)getOwnerBox();
        partOfPile = viewRoot.isPileLayout();
        pagesPerRow = viewRoot.isPagedMedia() ? viewRoot.getDisplayedPagesInRow() : 1;
        // Outside paged media there is one page per row and no gap.
        pageGap = (viewRoot.isPagedMedia() && !partOfPile) ? getPageGapPixels() : 0;

        layoutPages(containerWidth, containerHeight, false);

        // relayout with centered pages
        if (!partOfPile && viewRoot.isPagedMedia() && viewRoot.isCenteredPagesEnabled()) {
            layoutPages(spanWidth, containerHeight, true);
        }
    }

    private void layoutPages(int containerWidth, int containerHeight, boolean updateCenteredPagesLocation) {
        ViewRoot viewRoot = (ViewRoot)getOwnerBox();

        viewRoot.getBoxSize().width = containerWidth;
        BoxView nextPageBox = (BoxView)viewRoot.getFirstChild();
        viewRoot.getCSSLayouter().prepare(nextPageBox);

        int startX = originX;
        int startY = originY;
        int x = startX + pageGap;
        int y = startY + pageGap;
        // The width is at least the container width. Example: origin 0, gap 20 and width 800 give
        // x = y = 20, width max(800, 40) = 800 and height 40.
        int originXEff = Math.max(containerWidth, x + pageGap);
        int originYEff = y + pageGap;
        pageIndex  = 0;
        spanWidth = originXEff;

        while (nextPageBox != null && !viewRoot.isAborted()) {

            // In the centering pass, pageIndex still counts the non-empty pages placed before this
            // one, which getPageOffset needs to pick the left or right slot.
            if (updateCenteredPagesLocation) {
                // center horizontally, keep the vertical position
                getContainerStack().layoutBounds(nextPageBox, getPageOffset(nextPageBox, containerWidth), nextPageBox.getTop(), containerWidth, containerHeight);
            } else {
                getContainerStack().layoutBounds(nextPageBox, x, y, containerWidth, containerHeight);
            }

            // the next page is taken before an empty page is detached
            BoxView tmp = nextPageBox;
            nextPageBox = (BoxView)tmp.getNextSibling();

            // An empty page is removed and leaves pageIndex and the next position unchanged.
            if (isEmptyPage(tmp)) {
                tmp.detachSingle();
            } else {
                int pageWidth = tmp.getWidth();
                originYEff = Math.max(originYEff, y + tmp.getHeight() + pageGap);

                pageIndex++;
                if (!partOfPile) {
                    // After every pagesPerRow pages, x returns to the row start and y drops below
                    // the tallest page so far. Example: two per row, width 400, gap 20: pages at x
                    // 20 and 440, then the third at x 20.
                    if (pageIndex % pagesPerRow == 0) {
                        x = startX + pageGap;
                        y = originYEff;
                    } else {
                        x += pageWidth + pageGap;
                    }
                }

                spanWidth = Math.max(spanWidth, x + pageWidth + pageGap);
                originXEff = Math.max(originXEff, x + pageWidth + pageGap);

            }
            viewRoot.getCSSLayouter().prepare(nextPageBox);
        }

        // update viewRoot
        Rectangle viewRootContent = getOwnerBox().getContent();
        // Sets the view root content size to the widest and lowest extents reached.
        viewRootContent.width = originXEff;
        viewRootContent.height = originYEff;
    }





    /**
     * Computes the horizontal position of a centered page.
     *
     * @param containerWidth the available width
     */
    private int getPageOffset(BoxView pageBox, int containerWidth) {
        // With two per row, an even pageIndex puts the page left of the centre and an odd one
        // right, splitting the gap. Example: width 1000, page 400, gap 20: left at 90, right at
        // 510. A single page per row sits at 500 - 200 = 300.
        if (pagesPerRow == 2) {
            if (pageIndex % pagesPerRow == 0) {
                return containerWidth / 2 - pageBox.getWidth() - pageGap / 2;
            }
            return containerWidth / 2 + pageGap / 2;
        }
        return containerWidth / 2 - pageBox.getWidth() / 2;
    }


    /**
     * @return whether the box is a page box without flow content and without
     *         positioned content
     */
    private boolean isEmptyPage(BoxView boxView) {
        if (boxView != null && boxView.isPageBox()) {
            PageBox pageBox = (PageBox)boxView;
            return pageBox.getFlowContent() == null &&
                   !pageBox.hasPositionedContent();
        }
        return false;
    }


    private int getPageGapPixels() {
        // Rounded up so that a fractional pixel gap never shrinks.
        return (int)Math.ceil(((ViewRoot)getOwnerBox()).getCorePixel((float) PIXEL_GAP));
    }
    
    public void setOriginX(int originX) {
        this.originX = originX;
    }

    public void setOriginY(int originY) {
        this.originY = originY;
    }    
}
