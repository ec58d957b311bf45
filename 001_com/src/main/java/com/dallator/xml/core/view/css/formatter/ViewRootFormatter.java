/*
 * Places the page boxes of a view root in rows of displayedPagesInRow pages, separated by a page
 * margin and starting at the origin given by setXValue and setYValue. It then sizes the root's
 * content to cover them. Empty page boxes are detached during layout. For paged media with
 * centering enabled, a second pass lays the pages out again inside the widest row found by the
 * first pass and centres them horizontally.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Rectangle;

public class ViewRootFormatter extends Formatter {
    /** Default margin around the pages */
    public static final int PAGE_MARGIN_DEFAULT = 20;

    /**
     * Creates a new ViewRootFormatter object.
     */
    public ViewRootFormatter(BoxView view) {
        super(view);
    }

    public boolean isViewRootFormatter() {
        return true;
    }

    public Formatter cloneFormatter(BoxView accordingView) {
        return new ViewRootFormatter(accordingView);
    }

    /**
     * Only paged media without pile layout get a page margin, and other media show one page per
     * row.
     */
    public void layout(int innerWidth, int innerHeight) {
        ViewRoot viewRoot = (ViewRoot) getView();
        pileLayout = viewRoot.isPileLayout();
        displayedPagesInRow = (viewRoot.isPagedMedia() ? viewRoot.getDisplayedPagesInRow() : 1);

        pageMargin = ((viewRoot.isPagedMedia() && !pileLayout) ? computePageMargin() : 0);

        layoutPages(innerWidth, innerHeight, false);

        // The second pass uses the first pass's maxPageWidth as its width and keeps each page's
        // top.
        if (!pileLayout && viewRoot.isPagedMedia() && viewRoot.isCenteredPagesEnabled())
            layoutPages(maxPageWidth, innerHeight, true);
        }

    private void layoutPages(int innerWidth, int innerHeight, boolean centered) {
        ViewRoot viewRoot = (ViewRoot) getView();
        viewRoot.getBoxSize().width = innerWidth;

        BoxView current = (BoxView) viewRoot.getFirstChild();
        viewRoot.getCSSLayouter().setCurrentLayoutedChild(current);

        int x = xValue + pageMargin;
        int y = yValue + pageMargin;
        int columnWidth = 0;

        // Even with no pages, the root is as high as the origin plus two margins.
        int maxHeight = y + pageMargin;
        int maxWidth = Math.max(innerWidth, x + columnWidth + pageMargin);

        pageCount = 0;
        maxPageWidth = maxWidth;

        while ((current != null) && ! viewRoot.isAborted()) {
            if (centered)
                getLayouter().layout(current, computePageX(current, innerWidth), current.getTop(), innerWidth, innerHeight);
            else
                getLayouter().layout(current, x, y, innerWidth, innerHeight);

            // The next sibling is taken before a possible detachSingle of the current page.
            BoxView nextChild = (BoxView) current.getNextSibling();

            if (isEmptyPage(current)) {
                current.detachSingle();
            }
            else {
                columnWidth = current.getWidth();

                maxHeight = Math.max(maxHeight, y + current.getHeight() + pageMargin);
                pageCount++;

                // In pile layout x and y never advance, so every page is laid out at the same
                // origin.
                if (!pileLayout)
                {
                    // maxHeight already includes a margin, so the next row starts one margin below
                    // the lowest page bottom so far.
                    if (((pageCount % displayedPagesInRow) == 0)) {
                        // row complete
                        x = xValue + pageMargin;
                        y = maxHeight;
                    }
                    else {
                        x += columnWidth + pageMargin;                    }
                }

                // These use the advanced x with this page's width: with margin 20, origin 0 and
                // two 600 pixel pages per row, the first page sits at 20, x moves to 640 and the
                // width becomes 1260.
                maxPageWidth = Math.max(maxPageWidth, x + columnWidth + pageMargin);
                maxWidth = Math.max(maxWidth, x + columnWidth + pageMargin);
            }

            current = nextChild;
            viewRoot.getCSSLayouter().setCurrentLayoutedChild(current);
        }

        Rectangle boxSize = getView().getContent();
        boxSize.width = maxWidth;

        boxSize.height = maxHeight;
    }

    /**
     * Uses pageCount before the current page is counted. With two pages per row, even counts go
     * left of the centre and odd counts right, so a width of 1260, margin 20 and 600 pixel pages
     * give x values of 20 and 640; otherwise the page is centred.
     */
    private int computePageX(BoxView pageBox, int innerWidth) {
        int x;

        if (displayedPagesInRow == 2) {
            if ((pageCount % displayedPagesInRow) == 0)
                x = innerWidth / 2 - pageBox.getWidth() - pageMargin / 2;
            else
                x = innerWidth / 2 + pageMargin / 2;
        }
        else
            x = innerWidth / 2 - pageBox.getWidth() / 2;

        return x;
    }

    private boolean isEmptyPage(BoxView view) {
        boolean empty = false;

        if ((view != null) && view.isPageBox()) {
            PageBox pageBox = (PageBox) view;
            empty = (pageBox.getPageContentChild() == null) && ! pageBox.isDummyBreakPage();
        }

        return empty;
    }

    /**
     * Returns the recommended spacing between pages.
     *
     * @return the recommended spacing between pages.
     */
    private int computePageMargin() {
        // Scales the default with getCorePixel and rounds up.
        return (int) Math.ceil(((ViewRoot) getView()).getCorePixel((float) PAGE_MARGIN_DEFAULT));
    }

    /**
     * Sets the initial absolute x coordinate of the pages to the given
     * value.
     *
     * @param value The new xValue value
     */
    public void setXValue(int value) {
        this.xValue = value;
    }

    /**
     * Sets the initial absolute y coordinate of the pages to the given
     * value.
     *
     * @param value The new yValue value
     */
    public void setYValue(int value) {
        this.yValue = value;
    }

    private int xValue;
    private int yValue;

    //
    // Computed when layout is done
    //
    private int pageCount;
    private int pageMargin;
    private int maxPageWidth;
    private int displayedPagesInRow;

    private boolean pileLayout;
}
