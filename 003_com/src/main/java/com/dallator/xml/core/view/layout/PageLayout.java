/*
 * Lays out the view root's containers page by page, repeats the layout while the root asks for
 * relayout, then places the resulting pages in the view and sizes the root to fit them. setOffset
 * drives everything: one call to layoutPages, a reset of break state and page styles, up to
 * MAX_PASSES further layoutPages calls, and then arrangePages and updatePageSize. Each pass walks
 * the container chain through a shared current pointer held by the layout engine, and helper steps
 * may step back, insert or detach pages while the walk is in progress. Per-pass flags
 * (floatPlaced, pendingPageBreak, accumulatedHeight) are cleared at the start of each pass.
 * placedBoxes and passCount cover one whole setOffset call, and their values are reported to box
 * listeners and layout statistics.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.page.ContinuousContainer;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;

import java.util.BitSet;

/**
 * Lays out the containers of the view root, revalidates the layout in up to
 * {@link #MAX_PASSES} passes and arranges the resulting pages in the view.
 */
public final class PageLayout extends FlowBox {
    /**
     * Read once when the class loads: any value of this system property other than "true" (in any
     * letter case), including no value at all, leaves the initial layout page enabled.
     */
    public static final boolean initialLayoutPageEnabled = !"true".equalsIgnoreCase(System.getProperty("com.dallator.pdfreactor.disableInititalLayoutPage"));
    private static final int MAX_PASSES = 3;
    public static final float DEFAULT_SPACING = 20;
    /**
     * Cleared by startInitialPage once it has acted, and set again only by resetInitialPage.
     */
    private boolean initialPagePending = initialLayoutPageEnabled;

    private boolean pendingRootReset = false;
    private boolean floatPlaced;
    private boolean pendingPageBreak;
    /**
     * Holds one bit per sibling index of each container laid out during the current setOffset
     * call; it stays null when nothing was laid out.
     */
    private BitSet placedBoxes;
    private int passCount;

    /**
     * Despite its name, this holds the sum of page indices reported to the progress listener
     * during one pass.
     */
    private int accumulatedHeight;

    private final PageLayoutValidator floatLayout;

    public PageLayout(ViewRoot root) {
        super(root);

        this.floatLayout = new PageLayoutValidator(root);
    }

    @Override
    public BoxType createLayout() {
        return BoxType.VIEW_ROOT;
    }

    @Override
    public void setOffset(float pOffset) {
        ViewRoot root = getFormatContext();
        float availableWidth = root.getAvailableWidth();
        root.setExtraWidth(availableWidth);

        // Layout runs only when the root is not yet laid out, the available width is not negative
        // (a NaN width also passes this test) and a document is attached; in every other case only
        // the extra width is updated.
        if (!root.isLayouted() && !(availableWidth < 0) && root.getDocument() != null) {
            // The previous size is kept so listeners can be told whether the root changed size.
            float previousWidth = root.getOuterWidth2();
            float previousHeight = root.getOuterHeight();

            // These are reset once per call rather than per pass, so placedBoxes gathers
            // containers from the first layout and from every revalidation pass.
            placedBoxes = null;
            passCount = 0;

            if (root.isLayoutValid()) {
                root.setValidationPass(false);
            }

            // Revalidation only follows when the first pass actually found boxes to lay out.
            if (layoutPages() && !root.isAborted()) {
                restorePageState();

                updateRootBounds();

                root.clearBreakState();
                root.setRelayoutActive(true);
                root.setRevalidationActive(true);
                root.getModel().clearPageStyleCache();
                root.prepareRelayout();

                // revalidate the layout in up to MAX_PASSES passes
                for (int i = 0; i < MAX_PASSES && root.needsRelayout() && !root.isAborted(); i++) {
                    root.setValidationPass(true);

                    // On the last allowed pass change tracking is switched off, and the finally
                    // block switches it back on even if the pass throws.
                    if (i == MAX_PASSES - 1) {
                        root.setTrackingChanges(false);
                    }

                    try {
                        root.startRelayout();

                        layoutPages();
                        updateRootBounds();
                    } finally {
                        if (i == MAX_PASSES - 1) {
                            root.setTrackingChanges(true);
                        }
                        // This repeats the reset done before the loop, so every pass starts from
                        // the same cleared layout state, page style cache and relayout flags.
                        root.clearBreakState();
                        root.setRelayoutActive(true);
                        root.setRevalidationActive(true);
                        root.getModel().clearPageStyleCache();
                        root.prepareRelayout();
                    }
                }
            }

            arrangePages();
            updatePageSize();

            getMarkerPainter().refresh();

            // passCount includes the first layoutPages call, so it can reach MAX_PASSES + 1, which
            // is 4; the statistic keeps the largest value seen so far.
            root.statistics.layoutPasses = Math.max(passCount, root.statistics.layoutPasses);

            root.setRelayoutActive(false);
            root.setRevalidationActive(false);

            if (getBoxListenerList().hasListeners()) {
                // Exact float comparison: any change in outer width or height counts as a resize.
                boolean rootResized = previousWidth != root.getOuterWidth2() || previousHeight != root.getOuterHeight();
                getBoxListenerList().fireChange(new FlagBits(rootResized, placedBoxes));
            }
        }
    }

    /**
     * Consumes the reset requested by startInitialPage: href groups are removed while the page
     * counter and string-set managers are disabled, and both managers are enabled again
     * afterwards.
     */
    private void restorePageState() {
        if (pendingRootReset) {
            getPageCounterManager().setEnabled(false);
            getStringSetManager().setEnabled(false);
            getHrefGroup().removeAll();

            getPageCounterManager().setEnabled(true);
            getStringSetManager().setEnabled(true);

            pendingRootReset = false;
        }
    }

    private void updateRootBounds() {
        // A nested view reports its parent root's page count, so only a root of its own sets the
        // "pages" counter to the number of pages laid out.
        if (getFormatContext().getParentRoot() == null) {
            getPageCounterManager().setPageCount(getFormatContext().getPageCount());
        }
    }

    /**
     * Runs one pass over the root's containers in sibling order and returns whether any box was
     * still unlaid. finishLayout and commitLayout run in both cases, and passCount grows even when
     * there is nothing to lay out.
     */
    private boolean layoutPages() {
        ViewRoot root = getFormatContext();
        passCount++;

        boolean hasLayoutWork = root.findBox(it -> !it.isLayouted()) != null;
        if (hasLayoutWork) {
            root.setWidth(0);
            root.setHeight(0);
            getFootnoteLayout().flushFootnotes();
            // the request that started this pass is taken once the footnotes are flushed
            root.setLayoutInvalid(false);
            root.resetPages();

            // These per-pass flags let layoutFloats request at most one trailing page per pass.
            floatPlaced = false;
            pendingPageBreak = false;
            accumulatedHeight = 0;

            removeBlankPages(root);

            getLayoutEngine().setCurrent(root.getFirstContainer());
            // The body can move the current pointer (stepping back, a continuation page, detached
            // pages). The advance at the end follows whatever container is current at that point.
            while (getLayoutEngine().getCurrent() != null && !root.isAborted()) {
                moveToNextBox();

                if (!getLayoutEngine().getCurrent().isInContentArea()) {
                    // For paginated output each container goes through the prepare, break,
                    // continuation and place steps twice. On the second run placeBox lays it out
                    // again only if it is no longer marked as laid out.
                    int count = getFormatContext().isPaginated() ? 2 : 1;
                    for (int i = 0; i < count; i++) {
                        prepareBox(getLayoutEngine().getCurrent());

                        applyPendingBreak(getLayoutEngine().getCurrent());
                        insertContinuation();
                        placeBox(getLayoutEngine().getCurrent());
                    }

                    layoutFloats();
                }

                updateProgress();
                removeEmptyPages();
                startInitialPage();
                insertBlankPage();

                getLayoutEngine().setCurrent(getLayoutEngine().getCurrent().getNextContainer());
            }
            getLayoutEngine().setCurrent(null);
            getFootnoteLayout().validateFootnotes();

            floatLayout.check();
        }

        root.finishLayout();
        root.commitLayout();
        return hasLayoutWork;
    }

    /**
     * Lays out the container with the page width, or the viewport width for non-page containers,
     * and records it as placed.
     */
    private void placeBox(Container2 container) {
        // A page is laid out at its own page width. Any other container, such as the continuous
        // one, uses the viewport width.
        float containerWidth = container.isPage2() ? ((PageBox) container).getPageWidth() : getFormatContext().getViewportWidth();
        container.setExtraWidth(containerWidth);

        // An already laid-out container keeps its layout, and only its extra width is refreshed.
        if (!container.isLayouted()) {
            if (placedBoxes == null) {
                placedBoxes = new BitSet();
            }
            placedBoxes.set(container.getSiblingIndex());

            getLayoutEngine().layoutBox(container, containerWidth, 0);

            floatLayout.checkPage(container);
        }
    }

    private void prepareBox(Container2 pBox) {
        if (pBox.isPage2()) {
            PageBox page = (PageBox) pBox;
            page.updatePageName();
        }
    }

    /**
     * Re-lays out a page whose state has changed after invalidating its style tree, and marks the
     * root's pages as changed. It returns true only in that case.
     */
    private boolean applyPendingBreak(Container2 pBox) {
        if (pBox.isPage2()) {
            PageBox page = (PageBox) pBox;
            if (page.hasStateChanged()) {
                pBox.invalidateStyleTree();
                pBox.layout();

                getFormatContext().markPagesChanged();

                return true;
            }
        }

        return false;
    }

    /**
     * Steps back to the previous container when the current page is already laid out and holds content.
     */
    private void moveToNextBox() {
        if (getLayoutEngine().getCurrent().isPage2()) {
            PageBox nextPage = (PageBox) getLayoutEngine().getCurrent();
            // The step back happens only for a page that is already laid out and holds child boxes
            // or footnotes. The page is split at its barrier first.
            if (PageBox.isPageLaidOut(nextPage) && hasContent(nextPage)) {
                getFragmentBreaker().splitAtPageBarrier(nextPage);

                // The rest of this iteration works on the previous container. The loop's final
                // advance then moves to whichever container follows it after the split.
                getLayoutEngine().setCurrent(nextPage.getPreviousContainer());
            }
        }
    }

    /**
     * setOffset never sets this flag again by itself, so the initial-page handling runs only once
     * unless this is called.
     */
    public void resetInitialPage() {
        initialPagePending = initialLayoutPageEnabled;
    }

    /**
     * A page counts as having content when it holds a child box or a footnote layout.
     */
    private boolean hasContent(PageBox page) {
        if (page.getFirstChildBox() != null) {
            return true;
        }
        return page.hasFootnoteLayout();
    }

    /**
     * Once a container follows the current one, marks the initial page as done if it has content
     * and requests a reset of the root state.
     */
    private void startInitialPage() {
        // Waits until the current container has a successor, so this never acts on the last
        // container of the chain.
        if (initialPagePending && getLayoutEngine().getCurrent().getNextContainer() != null) {
            PageBox page = getFormatContext().getInitialPage();
            // only for content pages
            if (page.getFirstChildBox() != null) {
                page.markLayoutDone();
            }

            initialPagePending = false;
            // restorePageState picks this up after the first pass of the next setOffset layout.
            pendingRootReset = true;
        }
    }

    /**
     * Detaches removable pages, stepping back to the previous container each time.
     */
    private void removeEmptyPages() {
        // The first sibling is never removable, so the loop stops at the first page at the latest.
        // A null current also ends it.
        while (isRemovableBox(getLayoutEngine().getCurrent())) {
            Container2 removeBox = getLayoutEngine().getCurrent();
            getLayoutEngine().setCurrent(removeBox.getPreviousContainer());
            removeBox.detachFromParent();
        }
    }

    private boolean isRemovableBox(Container2 pBox) {
        if (pBox != null && pBox.isPage2()) {
            PageBox page = (PageBox) pBox;
            return !page.isFirstSibling() && page.isPlainPage();
        }
        return false;
    }

    /**
     * When output is paginated, each page flagged as a valid blank page is detached, and both
     * neighbours are invalidated recursively so this pass lays them out again.
     */
    private void removeBlankPages(ViewRoot root) {
        if (getFormatContext().isPaginated()) {
            PageBox next;
            for (PageBox pBox = root.getFirstPage(); pBox != null; pBox = next) {
                // The successor is read before a possible detach, so the walk still reaches the
                // page after a removed one.
                next = pBox.getNextContainer();
                if (pBox.hasFlag(BoxFlag.VALID_BLANK_PAGE)) {
                    if (next != null) {
                        next.invalidateLayoutRecursive();
                    }
                    PageBox previous = pBox.getPreviousContainer();
                    if (previous != null) {
                        previous.invalidateLayoutRecursive();
                    }
                    pBox.detachFromParent();
                }
            }
        }
    }

    /**
     * Fires progress value update after each page.
     */
    private void updateProgress() {
        // Progress is reported only during a layout that is not yet valid, only for pages outside
        // the content area, and only when a listener is registered.
        if (!getFormatContext().isLayoutValid() && getLayoutEngine().getCurrent().isPage2() && !getLayoutEngine().getCurrent().isInContentArea()) {
            SizeListener progress = getFormatContext().getProgressListener();
            if (progress == null) {
                return;
            }

            PageBox pBox = (PageBox) getLayoutEngine().getCurrent();
            pBox.updatePageIndex();

            accumulatedHeight += pBox.getPageIndex();

            double percent = accumulatedHeight / (double) getFormatContext().getProgressTotal();
            if (percent > 1) {
                percent = 1;
            }
            int maxPage = getFormatContext().getPageCount() - (getFormatContext().hasExtraPage() ? 1 : 0);
            int pageCount = pBox.getPageNumber();

            // Estimated total is the page number divided by the fraction done, but never below
            // maxPage. For example, an accumulated 50 against a total of 200 gives 0.25, so page 5
            // estimates 20; with maxPage 12 the listener receives 5 and 20.
            progress.notifyReset(pageCount, Math.max((int) Math.round(pageCount / percent), maxPage));
        }
    }

    /**
     * When the footnote layout needs a special layout for this page and has a matching footnote, a
     * new page modelled on the previous page is inserted before it. The footnote area then moves
     * to the new page.
     */
    private void insertContinuation() {
        if (getLayoutEngine().getCurrent().isPage2()) {
            PageBox page = (PageBox) getLayoutEngine().getCurrent();
            if (getFootnoteLayout().needsSpecialLayout(page) && getFootnoteLayout().hasMatchingFootnote(page)) {
                PageBox previousPage = page.getPreviousContainer();
                if (previousPage != null) {
                    PageBox continuedPage = getBoxTreeBuilder().createPage(previousPage);
                    getFormatContext().insertPageBefore(continuedPage, page);

                    continuedPage.layout();

                    getFootnoteLayout().moveAreaTo(page, continuedPage);
                    // Making the new page current means the following placeBox call in layoutPages
                    // acts on it instead of the original page.
                    getLayoutEngine().setCurrent(continuedPage);
                }
            }
        }
    }

    /**
     * Lays out the last page once more and requests a page after it when its content no longer fits.
     */
    private void layoutFloats() {
        Container2 current = getLayoutEngine().getCurrent();
        // Runs at most once per layoutPages call (floatPlaced), and only for print output with page
        // breaks enabled. It applies only to a page with no following page, or whose next page is
        // done and has no content.
        if (current.isPage2() && canBreakAfter((PageBox) current)) {
            if (!floatPlaced && !((PageBox) current).isLayoutDone() && getFormatContext().getModel().isPrintMedia() && getFormatContext().isPageBreakEnabled()) {
                floatPlaced = true;

                PageBox page = (PageBox) current;
                float height = 0;
                // The content height is the bottom of the first child's margin box, or 0 for an
                // empty page. It is measured before the page is reset.
                if (page.getFirstChildBox() != null) {
                    height = page.getFirstChildBox().getMarginRectangle().getBottom();
                }
                // Overflow is judged against the content area as laid out before the reset, using
                // a tolerance-based comparison.
                boolean overflow = FloatTolerance.isGreaterThan(height, page.getContentRectangle().getBottom());

                getFormatContext().resetPage(page);
                placeBox(page);
                // A trailing page is requested only if the content did not overflow before and,
                // after re-layout, either a non-empty or unfinished page now follows or the same
                // height now overflows. For example, height 700 against a bottom of 720 before and
                // 690 after leads to resetPages, another placement and pendingPageBreak.
                if (!overflow && (!canBreakAfter(page) || FloatTolerance.isGreaterThan(height, page.getContentRectangle().getBottom()))) {
                    getFormatContext().resetPages();
                    placeBox(page);

                    pendingPageBreak = true;
                }
            }
        }
    }

    /**
     * Because && binds tighter than ||, this is true when no page follows, or when the next page
     * is done and has no content.
     */
    private boolean canBreakAfter(PageBox pPage) {
        PageBox next = pPage.getNextContainer();
        return next == null || next.isLayoutDone() && !hasContent(next);
    }

    /**
     * Appends a page after the last page when one was requested.
     */
    private void insertBlankPage() {
        // The request is honoured only on the last container, and only if that container is a
        // page. The new page becomes the next container, so the loop's advance lays it out in the
        // same pass.
        if (pendingPageBreak && getLayoutEngine().getCurrent().getNextContainer() == null) {
            if (getLayoutEngine().getCurrent().isPage2()) {
                pendingPageBreak = false;
                PageBox blankPage = (PageBox) getLayoutEngine().getCurrent();
                PageBox masterPage = getBoxTreeBuilder().createPage(blankPage);
                getFormatContext().insertPageAfter(masterPage, blankPage);

                getFormatContext().resetPage(masterPage);
            }
        }
    }

    /**
     * Sets the root's size from its pages or its continuous container. In spread view it also
     * places every page. Nothing changes after an abort.
     */
    private void arrangePages() {
        if (getFormatContext().isAborted()) {
            return;
        }

        if (!getFormatContext().isPaginated()) {
            // not paginated: take the size of the continuous container
            ContinuousContainer continuous = getFormatContext().getContinuousContainer();
            // Without a continuous container the root keeps its current size.
            if (continuous != null) {
                getFormatContext().setWidth(continuous.getOuterWidth2());
                getFormatContext().setHeight(continuous.getOuterHeight());
            }
        } else {
            float maxPageWidth = 0;
            float maxPageHeight = 0;
            if (getFormatContext().isSpreadView()) {
                // pages centered with spacing, one or two per row
                for (PageBox pBox = getFormatContext().getFirstPage(); pBox != null; pBox = pBox.getNextContainer()) {
                    maxPageWidth = Math.max(maxPageWidth, pBox.getOuterWidth2());
                }
                boolean columns = getFormatContext().getPagesPerRow() == 2;

                float spacing = getFormatContext().toDeviceUnits(DEFAULT_SPACING);
                spacing = (float) Math.ceil(spacing);

                // With spacing 20 and a widest page of 600, two columns need 20+600+20+600+20 =
                // 1260 and one column needs 640. The result is raised to the viewport width if
                // that is larger.
                float contentWidth = columns ? (spacing + maxPageWidth + spacing + maxPageWidth + spacing) : (spacing + maxPageWidth + spacing);
                contentWidth = Math.max(contentWidth, getFormatContext().getViewportWidth());
                // height is the top of the current row. rowHeight is the bottom of the tallest
                // page placed in the row plus one spacing, and it starts at two spacings.
                float height = spacing;
                float rowHeight = height + spacing;
                boolean columnIsLeftPage = getFormatContext().getPageSettings().isRtl();
                boolean currentLeft = getFormatContext().getPageSettings().isFirstPageLeft();
                for (PageBox pBox = getFormatContext().getFirstPage(); pBox != null; pBox = pBox.getNextContainer()) {
                    float x = computeOffset(pBox, contentWidth, columns, currentLeft, spacing);
                    pBox.setOffsets(x, height);

                    rowHeight = Math.max(rowHeight, height + pBox.getOuterHeight() + spacing);
                    // With one column every page starts a new row. With two columns the row
                    // advances only after the page on the row's end side (left when right-to-left).
                    if (!columns || currentLeft == columnIsLeftPage) {
                        height = rowHeight;
                    }
                    if (columns) {
                        currentLeft = !currentLeft;
                    }
                }
                getFormatContext().setWidth(contentWidth);
                // With one column, spacing 20 and two pages 800 high, the pages sit at y 20 and
                // 840, and the final height is 1660, including the spacing below the last row.
                getFormatContext().setHeight(rowHeight);
            } else {
                // Outside spread view pages are not positioned here. The root takes the largest
                // width and the largest height, which may come from different pages.
                for (PageBox pBox = getFormatContext().getFirstPage(); pBox != null; pBox = pBox.getNextContainer()) {
                    maxPageWidth = Math.max(maxPageWidth, pBox.getOuterWidth2());
                    maxPageHeight = Math.max(maxPageHeight, pBox.getOuterHeight());
                }
                getFormatContext().setWidth(maxPageWidth);
                getFormatContext().setHeight(maxPageHeight);
            }
        }
    }

    /**
     * With two columns, a left page ends spacing/2 left of centre and a right page starts
     * spacing/2 right of it. For example, width 1260, spacing 20 and a 600-wide page give x 20 for
     * a left page and 640 for a right page. With one column the page is centred.
     */
    private float computeOffset(LayoutBox box, float contentWidth, boolean columns, boolean currentLeft, float spacing) {
        if (columns) {
            if (currentLeft) {
                return contentWidth / 2.0f - spacing / 2.0f - box.getOuterWidth2();
            } else {
                return contentWidth / 2.0f + spacing / 2.0f;
            }
        } else {
            return contentWidth / 2.0f - box.getOuterWidth2() / 2.0f;
        }
    }

    /**
     * After validating bounds, a paginated root is fitted to its pages and a continuous one to its
     * content. Nothing happens after an abort.
     */
    private void updatePageSize() {
        ViewRoot root = getFormatContext();
        if (root.isAborted()) {
            return;
        }

        if (root.isPaginated()) {
            root.validateBounds();
            root.fitToPages();
        } else {
            root.validateBounds();
            root.fitToContent();

            // grow to the content bounds when they exceed the current size
            FloatRect pBounds = root.getContentBounds();
            // When either content dimension exceeds the view, both width and height are replaced
            // by the content bounds, and then bounds are validated and fitted once more.
            if (pBounds.width > root.getViewWidth() || pBounds.height > root.getViewHeight()) {
                root.setWidth(pBounds.width);
                root.setHeight(pBounds.height);

                root.validateBounds();
                root.fitToContent();
            }
        }
    }
}
