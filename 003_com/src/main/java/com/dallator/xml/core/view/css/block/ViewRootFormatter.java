/*
 * Lays out every page of the document in turn and places the pages one per row, two per row, or
 * piled, with a gap around them; the document size is then set from the extent of the placed
 * pages. When centered pages are enabled, a second pass reuses the widest row width and the
 * vertical offsets from the first pass to centre each page. During the loop, empty discardable
 * pages are detached, progress is reported, and an initial layout page may be inserted for named
 * pages. initialLayoutPending and initialLayoutInserted carry state across passes, and
 * refreshCounters acts on the latter.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.FormatterFactory.FormatterType;
import com.dallator.xml.core.view.css.floats.PageFloatArea;
import com.dallator.xml.core.view.css.pagination.TwinPuller;

public class ViewRootFormatter extends BaseFormatter {
  
  /** Whether the initial layout page is used. It is disabled by setting the system property
   * <code>com.dallator.pdfreactor.disableInititalLayoutPage</code> to <code>true</code>. */
  public static final boolean initialLayoutPageEnabled = !"true".equalsIgnoreCase(System.getProperty("com.dallator.pdfreactor.disableInititalLayoutPage"));

  /**
   * Page gap in core units; getPageGapPixels converts it to pixels and rounds up.
   */
  public static final int DEFAULT_PAGE_GAP = 20;
  
  /**
   * Set again by resetInitialLayoutPending; cleared once a page has been laid out.
   */
  private boolean initialLayoutPending = initialLayoutPageEnabled;
  private boolean initialLayoutInserted = false;

  private boolean pileLayout;
  /**
   * Gap in pixels placed around every page; it is zero for non-paged or pile layout.
   */
  private float columnOffset;
  /**
   * Widest row found in the last pass; the centered pass uses it as its width.
   */
  private float centeredWidth;
  
  public ViewRootFormatter(ViewRoot document) {
    super(document);
  }

  @Override
  public FormatterType getType() {
    return FormatterType.VIEW_ROOT;
  }
  
  @Override
  public void layout(float availibleHeight) {
    ViewRoot viewRoot = (ViewRoot)getBox();
    float availibleWidth = viewRoot.getLayoutWidth();
    
    if (viewRoot.isAborted()) {
      return;
    }
    
    pileLayout = viewRoot.isPileLayout();
    // The gap only applies to paged media that is not piled.
    columnOffset = (viewRoot.isPagedMedia() && !pileLayout) ? getPageGapPixels() : 0;
    
    /* First pass: Layout with page gaps */
    layoutPages(availibleWidth, availibleHeight, false);
    
    /* Second pass if enabled: Layout with centered pages */
    if (!pileLayout && viewRoot.isPagedMedia() && viewRoot.isCenteredPagesEnabled()) {
      // Has to run after the first pass, which sets centeredWidth and each page's y offset.
      layoutPages(centeredWidth, availibleHeight, true);
    }
  }
  

  private void layoutPages(float availibleWidth, float availibleHeight, boolean centered) {
    ViewRoot viewRoot = (ViewRoot)getBox();
    
    // The field columnOffset holds the gap between pages; the locals hold the current position.
    float rowOffset = this.columnOffset;
    float columnOffset = this.columnOffset;
    // The extent starts as a gap on each side. For example, a gap of 20 gives an initial height of
    // 40.
    float lastRowHeight = rowOffset + this.columnOffset;
    float maximumRowWidth = Math.max(availibleWidth, columnOffset + this.columnOffset);
    
    centeredWidth = maximumRowWidth;

    // In two-page rows, pages alternate between left and right starting from the first page's
    // side; right-to-left documents reverse which side opens a new row.
    boolean isTwoColumn = viewRoot.isPagedMedia() && viewRoot.getDisplayedPagesInRow() == 2;
    boolean isLeft = viewRoot.getCSSStyledDocument().isFirstPageLeft();
    boolean isRight = viewRoot.getCSSStyledDocument().isRightToLeft();

    PageContainerBox pageBox = (PageContainerBox) viewRoot.getFirstChild();

    BoxLayouter layouter = viewRoot.getCSSLayouter();
    layouter.setPageBox(pageBox);
    
    boolean first = true;
    int descdentCount = 0;
    
    while (pageBox != null && !viewRoot.isAborted()) {
      // Once a page has been laid out, the initial layout page is no longer pending.
      if (initialLayoutPending && !first) {
        PageBox lastPage = (PageBox) viewRoot.getLastChild();
        if (lastPage.getLastContentChild() != null) {
          lastPage.suppressName();
        }
        initialLayoutPending = false;
        initialLayoutInserted = true;
      }
      first = false;
      
      // If we are inside of a named page, we do not lay out anything.
      boolean isInNamedPage = PageBox.isInNamedPage(pageBox);
      // A named page that already has content causes an initial layout page to be inserted, and
      // layout moves to the preceding sibling.
      if (isInNamedPage && ((PageBox) pageBox).getLastContentChild() != null) {
        insertInitialLayoutPage();
        isInNamedPage = false;
        pageBox = (PageContainerBox) pageBox.getPreviousSibling();
        layouter.setPageBox(pageBox);
      }

      // Layout the current page box.
      if (!isInNamedPage) {
        // Up to three layout attempts; the first always runs and later ones only while the page
        // still needs layout. A warning follows if it still does.
        for (int i = 0; i < 3 && (i == 0 || pageBox.getLayoutState().isAtLeast(UpdateLevel.NEED_LAYOUT)); i++) {
          if (centered) {
            layouter.layoutPage(pageBox, centeringOffset(pageBox, availibleWidth, isTwoColumn, isLeft), pageBox.getBoxOffsetY(), availibleWidth);
          } else {
            layouter.layoutPage(pageBox, columnOffset, rowOffset, availibleWidth);
          }
        }
        
        if (pageBox.getLayoutState().isAtLeast(UpdateLevel.NEED_LAYOUT)) {
          viewRoot.getLog().warning("Could not layout page " + (pageBox.getIndex() + 1)); // $NON-NLS-1$
        }
      }
      
      // Progress is counted only during the first layout and only for real page boxes; descendants
      // add up across pages.
      if (viewRoot.getProgressMonitor() != null && !viewRoot.isInitialized() && !isInNamedPage && pageBox.isPageBox()) {
        PageBox currentWriterPage = (PageBox)pageBox;
        currentWriterPage.countDescendants();
        descdentCount += currentWriterPage.getDescendantCount();
        reportProgress(viewRoot, currentWriterPage, descdentCount);
      }
      
      // Proceed with the next page box.
      PageContainerBox nextPageBox = (PageContainerBox) pageBox.getNextSibling();

      // Detaches the whole run of discardable pages and continues with the first kept page, which
      // may be null and so ends the loop.
      if (isDiscardablePage(pageBox)) {
        // Detach this page and the discardable pages that follow it.
        PageContainerBox lastPage = pageBox;
        PageContainerBox newPage;
        do {
          newPage = lastPage.getNextPage();

          lastPage.detachSingle();

          lastPage = newPage;
        } while (isDiscardablePage(lastPage));
        // layout goes on with the first page kept, not with a detached one
        nextPageBox = lastPage;
      } else {
        /* Update document dimensions */
        float pageWidth = pageBox.getMarginBoxWidth();
        // The row height is the page bottom plus the gap. For example, with a gap of 20 and an
        // 800-high page in row 20, it becomes 840.
        lastRowHeight = Math.max(lastRowHeight, rowOffset + pageBox.getMarginBoxHeight() + this.columnOffset);
        if (!pileLayout) {
          // Stays in the row and moves right by page width plus gap; otherwise a new row starts at
          // the left gap below the tallest page so far.
          if (isTwoColumn && isLeft != isRight) {
            columnOffset += pageWidth + this.columnOffset;
          } else {
            columnOffset = this.columnOffset;
            rowOffset = lastRowHeight;
          }
        }
        
        centeredWidth = Math.max(centeredWidth, columnOffset + pageWidth + this.columnOffset);
        maximumRowWidth = Math.max(maximumRowWidth, columnOffset + pageWidth + this.columnOffset);

        // Alternates sides only for pages that are kept.
        if (isTwoColumn) {
          isLeft = !isLeft;
        }
      }

      pageBox = nextPageBox;
      layouter.setPageBox(nextPageBox);
    }
    
    viewRoot.updateContentWidth(maximumRowWidth);
    viewRoot.updateContentHeight(lastRowHeight);
  }
  
  
  /**
   * Inserts a new page before the last page of this document.
   */
  public void insertInitialLayoutPage() {
    // Does nothing unless the view root reports an initial layout page. Otherwise a page made from
    // the last page is inserted before it, and splitTwin is given the new page and the last page's
    // last content child.
    ViewRoot viewRoot = (ViewRoot)getBox();
    
    if (!viewRoot.hasInitialLayoutPage()) {
      return;
    }

    PageBox lastPage = (PageBox) viewRoot.getLastChild();
    PageBox initialLayoutPage = viewRoot.getViewFactory().createPageBox(lastPage);
    viewRoot.insertBefore(initialLayoutPage, lastPage);
    TwinPuller.splitTwin(initialLayoutPage, lastPage.getLastContentChild());
  }
  

  public void refreshCounters() {
    // Only after an insertion: auto-update of counters and named strings is switched off and on,
    // and the flag is cleared so this happens once.
    if (initialLayoutInserted) {
      ViewRoot viewRoot = (ViewRoot)getBox();

      viewRoot.getCounterManager().setAutoUpdateEnabled(false);
      viewRoot.getNamedStringManager().setAutoUpdateEnabled(false);
      viewRoot.getCounterManager().setAutoUpdateEnabled(true);
      viewRoot.getNamedStringManager().setAutoUpdateEnabled(true);
      
      initialLayoutInserted = false;
    }
  }
  
  
  /**
   * Uses the page gap. For example, with a width of 1400, a 600 page and a 20 gap: a left page
   * starts at 90, a right one at 710, and a single page at 400.
   */
  private float centeringOffset(BlockBox pageBox, float availibleWidth, boolean isTwoColumn, boolean isLeft) {
    if (isTwoColumn) {
      if (isLeft) {
        return availibleWidth / 2 - pageBox.getMarginBoxWidth() - columnOffset / 2;
      } else {
        return availibleWidth / 2 + columnOffset / 2;
      }
    } 
    
    return availibleWidth / 2 - pageBox.getMarginBoxWidth() / 2;
  }
  
  
  /**
   * Makes the initial layout page pending again for a new layout pass.
   */
  public void resetInitialLayoutPending() {
    this.initialLayoutPending = initialLayoutPageEnabled;   
  }
  
  
  /**
   * Checks whether the given page can be detached.
   * 
   * @param pageBox the page in question
   * @return <code>true</code> if the page is discardable.
   */
  private boolean isDiscardablePage(BlockBox pageBox) {
    if (pageBox == null || !pageBox.isPageBox()) {
      return false;
    }
    
    PageBox currentPage = (PageBox)pageBox;

    if (currentPage.getLastContentChild() != null) {
      return false;
    }
    
    if (currentPage.hasForcedBreak() 
        || currentPage.isRoLastPage2() 
        || (currentPage.getPreviousSibling() == null 
            && currentPage.getNextSibling() == null)) {
      
      return false;
    }
    
    PageFloatArea pfa = currentPage.getPageFloatArea();
    return (pfa == null || !pfa.hasChildren());
  }


  private int getPageGapPixels() {
    return (int) Math.ceil(((ViewRoot)getBox()).getCorePixel(DEFAULT_PAGE_GAP));
  }
  
  
  /**
   * Predicts the total as the page number divided by the share of boxes done, capped at 1, and
   * never below the current page count excluding the initial layout page. For example, page 3 with
   * 300 of 1200 boxes done predicts 12.
   */
  private void reportProgress(ViewRoot viewRoot, PageBox writerPage, int descendantCount) {
    int pageIndex = writerPage.getPageNumber();
    int totalPageCount = 0;
    
    double progressRatio = descendantCount / (double)viewRoot.getTotalNumberOfBoxes();
    if (progressRatio > 1) {
      progressRatio = 1;
    }
    
    int predictedPageCount = (int)Math.round(pageIndex / progressRatio);
    totalPageCount = Math.max(predictedPageCount, viewRoot.getPageCount() - (viewRoot.hasInitialLayoutPage() ? 1 : 0));
    
    viewRoot.getProgressMonitor().onChangeSecond(pageIndex, totalPageCount);
  }
  
}
