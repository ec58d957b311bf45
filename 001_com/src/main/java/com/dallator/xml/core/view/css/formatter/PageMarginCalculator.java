/*
 * Computes pixel rectangles for the margin boxes that surround a page's content area. The
 * constructor derives the content width and height from the trim size minus the page margins.
 * getMarginBoxBounds turns an integer area code into x, y, width and height through four parallel
 * switches, then shifts the origin by the page's surrounding area. The widths of the three boxes
 * along the top and bottom edges, and the heights of the three along the left and right edges, are
 * computed lazily and cached in four fields that the position and size switches share.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageMarginBox;

import java.awt.Rectangle;

/**
 * Calculates the bounds of the page margin boxes of a page box.
 */
final class PageMarginCalculator
{
    private final PageBox pageBox;
    /**
     * Width between the left and right page margins, from which each row's three widths are split;
     * for example, a trim width of 800 with margins of 100 and 100 gives 600.
     */
    private final int contentWidth;
    private final int contentHeight;
    /**
     * Filled by getTopSizes on first use and kept for the life of the object, so later changes to
     * the page box are not seen; the other three size fields follow the same rule.
     */
    private SizeValues topSizes;
    private SizeValues bottomSizes;
    private SizeValues leftSizes;
    private SizeValues rightSizes;

    /**
     * The trim size and margins of pageBox are read once here, so the content width and height
     * stay fixed for this calculator.
     */
    public PageMarginCalculator(PageBox pageBox)
    {
        this.pageBox = pageBox;
        contentWidth = pageBox.getTrimWidth() - pageBox.getMarginEdge().left.pixel - pageBox.getMarginEdge().right.pixel;
        contentHeight = pageBox.getTrimHeight() - pageBox.getMarginEdge().top.pixel - pageBox.getMarginEdge().bottom.pixel;
    }

    /**
     * Any code not handled by a switch yields 0 for that value. Only x and y are made relative by
     * subtracting the surrounding area offsets; width and height are used unchanged.
     */
    public final Rectangle getMarginBoxBounds(int marginBoxArea)
    {
        return new Rectangle((computeX(marginBoxArea) - pageBox.getSurroundingAreaLeft()), (computeY(marginBoxArea) - pageBox.getSurroundingAreaTop()), computeWidth(marginBoxArea), computeHeight(marginBoxArea));
    }

    /**
     * In a row, the first box starts at the left margin, the middle box starts after the first
     * box's width, and the last box ends at the right of the content area. For example, with left
     * margin 100, content 600 and top sizes 225/150/225, code 382 gets x 325 and code 383 gets x
     * 475.
     */
    private final int computeX(int marginBoxArea)
    {
        switch (marginBoxArea)
        {
            case 379:
            case 391:
                {
                    return 0;
                }
            case 380:
            case 385:
            case 386:
            case 387:
            case 392:
                {
                    return 0;
                }
            case 381:
            case 393:
                {
                    return pageBox.getMarginEdge().left.pixel;
                }
            case 382:
                {
                    return pageBox.getMarginEdge().left.pixel + getTopSizes().firstSize;
                }
            case 383:
                {
                    return pageBox.getMarginEdge().left.pixel + contentWidth - getTopSizes().lastSize;
                }
            case 384:
            case 388:
            case 389:
            case 390:
            case 396:
                {
                    // These codes start where the right margin begins; for example, trim width 800
                    // minus right margin 100 gives 700.
                    return pageBox.getTrimWidth() - pageBox.getMarginEdge().right.pixel;
                }
            case 394:
                {
                    return pageBox.getMarginEdge().left.pixel + getBottomSizes().firstSize;
                }
            case 395:
                {
                    return pageBox.getMarginEdge().left.pixel + contentWidth - getBottomSizes().lastSize;
                }
            case 438:
                {
                    return pageBox.getTrimWidth();
                }
        }
        return 0;
    }

    /**
     * The left codes 385 to 387 and the right codes 388 to 390 stack downward from the top margin
     * using the cached column heights: the middle box starts after the first box's height, and the
     * last box ends at the bottom of the content area.
     */
    private final int computeY(int marginBoxArea)
    {
        switch (marginBoxArea)
        {
            case 379:
            case 380:
            case 381:
            case 382:
            case 383:
            case 384:
            case 438:
                {
                    return 0;
                }
            case 385:
            case 388:
                {
                    return pageBox.getMarginEdge().top.pixel;
                }
            case 386:
                {
                    return pageBox.getMarginEdge().top.pixel + getLeftSizes().firstSize;
                }
            case 387:
                {
                    return pageBox.getMarginEdge().top.pixel + contentHeight - getLeftSizes().lastSize;
                }
            case 389:
                {
                    return pageBox.getMarginEdge().top.pixel + getRightSizes().firstSize;
                }
            case 390:
                {
                    return pageBox.getMarginEdge().top.pixel + contentHeight - getRightSizes().lastSize;
                }
            case 391:
            case 392:
            case 393:
            case 394:
            case 395:
            case 396:
                {
                    // These codes start where the bottom margin begins, at the trim height minus
                    // the bottom margin.
                    return (pageBox.getTrimHeight() - pageBox.getMarginEdge().bottom.pixel);
                }
        }
        return 0;
    }

    /**
     * Codes in the left and right columns take the left or right margin as their width, while
     * codes 381 to 383 and 393 to 395 take their cached share of the content width.
     */
    private final int computeWidth(int marginBoxArea)
    {
        switch (marginBoxArea)
        {
            case 379:
            case 391:
                {
                    return pageBox.getBoxSize().width;
                }
            case 380:
            case 385:
            case 386:
            case 387:
            case 392:
                {
                    return pageBox.getMarginEdge().left.pixel;
                }
            case 381:
                {
                    return getTopSizes().firstSize;
                }
            case 382:
                {
                    return getTopSizes().middleSize;
                }
            case 383:
                {
                    return getTopSizes().lastSize;
                }
            case 384:
            case 388:
            case 389:
            case 390:
            case 396:
                {
                    return pageBox.getMarginEdge().right.pixel;
                }
            case 393:
                {
                    return getBottomSizes().firstSize;
                }
            case 394:
                {
                    return getBottomSizes().middleSize;
                }
            case 395:
                {
                    return getBottomSizes().lastSize;
                }
        }
        return 0;
    }

    /**
     * Codes in the top and bottom rows take the top or bottom margin as their height, column codes
     * take their cached share of the content height, and code 438 takes the height of the page's
     * margin rectangle.
     */
    private final int computeHeight(int marginBoxArea)
    {
        switch (marginBoxArea)
        {
            case 379:
            case 380:
            case 381:
            case 382:
            case 383:
            case 384:
                {
                    return pageBox.getMarginEdge().top.pixel;
                }
            case 385:
                {
                    return getLeftSizes().firstSize;
                }
            case 386:
                {
                    return getLeftSizes().middleSize;
                }
            case 387:
                {
                    return getLeftSizes().lastSize;
                }
            case 388:
                {
                    return getRightSizes().firstSize;
                }
            case 389:
                {
                    return getRightSizes().middleSize;
                }
            case 390:
                {
                    return getRightSizes().lastSize;
                }
            case 391:
            case 392:
            case 393:
            case 394:
            case 395:
            case 396:
                {
                    return pageBox.getMarginEdge().bottom.pixel;
                }
            case 438:
                {
                    return pageBox.getMarginRectangle().height;
                }
        }
        return 0;
    }

    /**
     * Built on first use from the boxes the page box gives for codes 381 to 383; computeWidthSizes
     * treats any of them that is null as absent.
     */
    private SizeValues getTopSizes()
    {
        if (topSizes == null)
        {
            topSizes = computeWidthSizes(pageBox.getPageMarginBox((short) 381), pageBox.getPageMarginBox((short) 382), pageBox.getPageMarginBox((short) 383), contentWidth);
        }
        return topSizes;
    }

    private SizeValues getBottomSizes()
    {
        if (bottomSizes == null)
        {
            bottomSizes = computeWidthSizes(pageBox.getPageMarginBox((short) 393), pageBox.getPageMarginBox((short) 394), pageBox.getPageMarginBox((short) 395), contentWidth);
        }
        return bottomSizes;
    }

    /**
     * Column boxes are measured by laying each of them out at the margin width, so the first call
     * also lays out boxes 385 to 387.
     */
    private SizeValues getLeftSizes()
    {
        if (leftSizes == null)
        {
            leftSizes = computeHeightSizes(pageBox.getPageMarginBox((short) 385), pageBox.getPageMarginBox((short) 386), pageBox.getPageMarginBox((short) 387), pageBox.getMarginEdge().left.pixel, contentHeight);
        }
        return leftSizes;
    }

    private SizeValues getRightSizes()
    {
        if (rightSizes == null)
        {
            rightSizes = computeHeightSizes(pageBox.getPageMarginBox((short) 388), pageBox.getPageMarginBox((short) 389), pageBox.getPageMarginBox((short) 390), pageBox.getMarginEdge().right.pixel, contentHeight);
        }
        return rightSizes;
    }

    /**
     * Sizes are distributed from the boxes' max widths only when a middle box exists. Otherwise
     * the content width is split between the first and last boxes, or given wholly to the single
     * box present, and an empty row leaves all three sizes at 0. For example, first and last boxes
     * alone with content 601 get 300 and 301.
     */
    private SizeValues computeWidthSizes(PageMarginBox firstBox, PageMarginBox middleBox, PageMarginBox lastBox, int contentSize)
    {
        SizeValues widths = new SizeValues();
        if (firstBox != null)
        {
            if (middleBox != null && lastBox != null)
            {
                distributeWidthSizes(firstBox, middleBox, lastBox, contentSize, widths);
            }
            else
            {
                if (middleBox != null)
                {
                    distributeWidthSizes(firstBox, middleBox, lastBox, contentSize, widths);
                }
                else
                {
                    if (lastBox != null)
                    {
                        widths.firstSize = contentSize / 2;
                        // The last box takes the remainder, so an odd width is not lost.
                        widths.lastSize = contentSize - widths.firstSize;
                    }
                    else
                    {
                        widths.firstSize = contentSize;
                    }
                }
            }
        }
        else
        {
            if (middleBox != null)
            {
                if (lastBox != null)
                {
                    distributeWidthSizes(firstBox, middleBox, lastBox, contentSize, widths);
                }
                else
                {
                    widths.middleSize = contentSize;
                }
            }
            else
            {
                if (lastBox != null)
                {
                    widths.lastSize = contentSize;
                }
            }
        }
        return widths;
    }

    private void distributeWidthSizes(PageMarginBox firstBox, PageMarginBox middleBox, PageMarginBox lastBox, int contentSize, SizeValues widths)
    {
        // middleBox is non-null on every path that reaches here; the first or last box may be null
        // and then counts as width 0 through maxWidthOf.
        centerSizes(firstBox, middleBox, lastBox, maxWidthOf(firstBox, contentSize), maxWidthOf(middleBox, contentSize), maxWidthOf(lastBox, contentSize), contentSize, widths, middleBox.getWidthComputedValue());
    }

    private int maxWidthOf(PageMarginBox box, int contentSize)
    {
        // An absent box contributes 0, so the larger of the first and last boxes decides the
        // scaling in centerSizes.
        return box != null ? box.computeMaxWidth(contentSize) : 0;
    }

    /**
     * Follows the same cases as computeWidthSizes, but the distributed case measures boxes by
     * their laid-out height at fullWidth instead of by a max width.
     */
    private SizeValues computeHeightSizes(PageMarginBox firstBox, PageMarginBox middleBox, PageMarginBox lastBox, int fullWidth, int contentSize)
    {
        SizeValues heights = new SizeValues();
        if (firstBox != null)
        {
            if (middleBox != null && lastBox != null)
            {
                distributeHeightSizes(firstBox, middleBox, lastBox, fullWidth, contentSize, heights);
            }
            else if (middleBox != null)
            {
                distributeHeightSizes(firstBox, middleBox, lastBox, fullWidth, contentSize, heights);
            }
            else if (lastBox != null)
            {
                heights.firstSize = contentSize / 2;
                heights.lastSize = contentSize - heights.firstSize;
            }
            else
            {
                heights.firstSize = contentSize;
            }
        }
        else
        {
            if (middleBox != null)
            {
                if (lastBox != null)
                {
                    distributeHeightSizes(firstBox, middleBox, lastBox, fullWidth, contentSize, heights);
                }
                else
                {
                    heights.middleSize = contentSize;
                }
            }
            else
            {
                if (lastBox != null)
                {
                    heights.lastSize = contentSize;
                }
            }
        }
        return heights;
    }

    private void distributeHeightSizes(PageMarginBox firstBox, PageMarginBox middleBox, PageMarginBox lastBox, int fullWidth, int contentSize, SizeValues heights)
    {
        centerSizes(firstBox, middleBox, lastBox, layoutHeightOf(firstBox, fullWidth), layoutHeightOf(middleBox, fullWidth), layoutHeightOf(lastBox, fullWidth), contentSize, heights, middleBox.getHeightComputedValue());
    }

    private int layoutHeightOf(PageMarginBox box, int fullWidth)
    {
        if (box != null)
        {
            // Layout runs first, so the height read next reflects this width.
            box.getViewRoot().getCSSLayouter().layout(box, fullWidth);
            return box.getHeight();
        }
        return 0;
    }

    /**
     * The side boxes always get equal halves of what the middle box leaves, whatever their own
     * sizes are. The first box takes the floor and the last box the remainder, so the three sizes
     * always sum to contentValue.
     */
    private void centerSizes(PageMarginBox firstBox, PageMarginBox middleBox, PageMarginBox lastBox, int firstValue, int middleValue, int lastValue, int contentValue, SizeValues sizes, LengthProperty middleSize)
    {
        if (middleSize.isAuto())
        {
            // An auto middle size (width in a row, height in a side column) is scaled as if both
            // side boxes were as large as the larger one.
            // For example, content 600, middle 100, first 50, last 150 gives 600/(100+300)=1.5, so
            // the middle is ceil(150)=150, first (600-150)/2=225, last 225.
            float quotient = (float) contentValue / (float) (middleValue + (Math.max(firstValue, lastValue) * 2));
            sizes.middleSize = (int) Math.ceil(middleValue * quotient);
        }
        else
        {
            // A fixed middle size is used as measured, without scaling.
            sizes.middleSize = middleValue; // user defined fix value;
        }
        // For example, content 601 and middle 150 leave 451, so the first box gets 225 and the
        // last box 226.
        sizes.firstSize = (contentValue - sizes.middleSize) / 2;
        sizes.lastSize = contentValue - sizes.middleSize - sizes.firstSize;
    }

    /**
     * Holds the three pixel sizes of one row or column; a size is left at 0 where no branch
     * assigns it.
     */
    static final class SizeValues
    {
        public int firstSize;
        public int middleSize;
        public int lastSize;
    }
}
