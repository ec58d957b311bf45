/*
 * Lays out the root's child boxes, usually pages, in rows. Each child is placed at a running x and
 * y, empty page boxes are detached, x advances by the page width plus a margin, and a new row
 * starts after pagesPerRow pages. layout sets pileLayout, pagesPerRow and pageMargin before
 * calling layoutPages, and layoutPages resets pageIndex and totalWidth for each pass. When
 * centered pages are enabled, a second pass reuses the first pass's totalWidth as the bounds and
 * moves each page horizontally through computePageX.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.boxData.ViewRootData;

import java.awt.Rectangle;

/**
 * Formats the root view.
 */
public class ViewRootFormatter extends Formatter {
  
  //########## CONSTANTS #################################################
  
  public static final int PAGE_MARGIN_DEFAULT = 20;
  
  //########## CONSTRUCTORS ##############################################

  /**
   * Constructor 
   * @param view the view to format
   */
  public ViewRootFormatter(BoxView view) {
    super(view);
  }
  
  //########## FORMATING ################################################

  public boolean isViewRootFormatter() {
    return true;
  }
  
  public Formatter cloneFormatter(BoxView viewTwin) {
    return new ViewRootFormatter(viewTwin);
  }

  public void layout(int boundsWidth, int boundsHeight) {
    ViewRoot view = (ViewRoot)getView();
    pileLayout = view.isPileLayout();
    // Media that is not paged gets one page per row and no margin, and pile layout also drops the
    // margin.
    pagesPerRow = (view.isPagedMedia())? view.getDisplayedPagesInRow() : 1;
    pageMargin = (view.isPagedMedia() && !pileLayout)? getPageMarginPixels() : 0;
    layoutPages(boundsWidth, boundsHeight, false);
    if(!pileLayout && view.isPagedMedia() && view.isCenteredPagesEnabled()) {
      // The second pass keeps each page's y and only recomputes x, centred within the width found
      // in the first pass.
      layoutPages(totalWidth, boundsHeight, true);
    }
  }

  private void layoutPages(int boundsWidth, int boundsHeight, boolean centeredPages) {
    ViewRoot view = (ViewRoot)getView();
    ViewRootData viewRootData = view.getViewRootData();
    view.mediaRectangle.width=boundsWidth;
    BoxView currentChild = (BoxView)view.getFirstChild();
    // The view's current child is updated on each step and ends as null once every child is
    // processed.
    view.setCurrentLayoutedChild(currentChild);
    int xPosition = viewRootData.getXValue();
    // The starting y comes from getYValue, separate from the x offset.
    int yPosition = viewRootData.getYValue();
    
    int currentPageX = xPosition + pageMargin;
    int currentPageY = yPosition + pageMargin;
    int totalWidth = Math.max(boundsWidth, currentPageX+pageMargin);
    int totalHeight = currentPageY + pageMargin;
    pageIndex = 0;
    this.totalWidth = totalWidth;
    // An aborted view stops placement, leaving the remaining children where they were.
    while(currentChild!=null && !view.isAborted()) {
      if(centeredPages) { // correct x for centered pages 
        int centeredX = computePageX(currentChild, boundsWidth);
        currentChild.relayoutBounds(centeredX, currentChild.getTop(), boundsWidth, boundsHeight);
      } else {
        currentChild.relayoutBounds(currentPageX, currentPageY, boundsWidth, boundsHeight);
      }
      // The next sibling is read before the current child can be detached.
      BoxView newChild = (BoxView)currentChild.getNextSibling();
      // An empty page is a page box with no content child that is not a dummy break page; it is
      // removed and does not count toward pageIndex.
      if(isEmptyPageBox(currentChild)) {
        currentChild.detachSingle();
      } else {
        int pageWidth = currentChild.getWidth();
        totalHeight = Math.max(totalHeight, currentPageY + currentChild.getHeight() + pageMargin);  
        pageIndex++;
        // In pile layout x and y never advance, so every page is placed at the same position.
        if(!pileLayout) {
          // With 2 pages per row, pageIndex becomes 2 after the second page, so x resets and y
          // moves to the bottom of the tallest page so far plus the margin.
          if(pageIndex % pagesPerRow == 0) { // -- new row --
            currentPageX = xPosition+pageMargin;
            currentPageY=totalHeight;
          } else { // -- add pages in one row --
            currentPageX+= pageWidth+pageMargin;
          }
        }
        // The field holds the result for the centred pass, and the local sets this pass's content
        // width.
        this.totalWidth = Math.max(this.totalWidth, currentPageX+pageWidth+pageMargin);
        totalWidth = Math.max(totalWidth, currentPageX+pageWidth+pageMargin);
      }
      currentChild = newChild;
      view.setCurrentLayoutedChild(currentChild);
    }
    Rectangle contentBounds = getContentBounds();
    contentBounds.width = totalWidth;
    contentBounds.height = totalHeight;
  }

  /**
   * With two pages per row, a left page (even pageIndex) ends half a margin left of centre and a
   * right page starts half a margin right of it. For width 1000, page width 400 and margin 20,
   * that gives 90 and 510; any other count centres the page, giving 300.
   */
  private int computePageX(BoxView currentChild, int boundsWidth) {
    if(pagesPerRow==2) {
      if(pageIndex % pagesPerRow == 0) { 
        return boundsWidth/2-currentChild.getWidth()-pageMargin/2;
      } else {
        return boundsWidth/2+pageMargin/2;
      }
    } else {
      return boundsWidth/2-currentChild.getWidth()/2;
    }
  }

  private boolean isEmptyPageBox(BoxView currentChild) {
    if(currentChild!=null && currentChild.isPageBox()) {
      PageBox pageBox = (PageBox)currentChild;
      return pageBox.getPageContentChild()==null && !pageBox.isDummyBreakPage(); 
    }
    return false;
  }

  private int getPageMarginPixels() {
    ViewRoot view = (ViewRoot)getView();
    // The default margin is converted with getCorePixel and rounded up to whole pixels.
    int pixel = (int)Math.ceil(view.getCorePixel(PAGE_MARGIN_DEFAULT));
    return pixel;
  }

  //########## FIELDS ####################################################
  
  private boolean pileLayout;
  /**
   * Pages placed side by side before wrapping to a new row.
   */
  private int pagesPerRow;
  /**
   * Space around and between pages; 0 in pile layout or for media that is not paged.
   */
  private int pageMargin;
  private int pageIndex;// -- number of laid out pages
  /**
   * Widest right edge reached in the latest pass, used as the bounds width of the centred pass.
   */
  private int totalWidth;
  
}
