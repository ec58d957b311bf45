package com.dallator.edf.caret;

import com.dallator.edf.EditorComponent;
import com.dallator.util.swing.PageScrollerListener;
import com.dallator.util.swing.PageScrollerStartEvent;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JViewport;

/**
 * An implementation of <code>PageScrollerListener</code> that implements
 * interaction between page-scrolling and the caret.
 */
class PageScrollerListenerImpl
implements PageScrollerListener {

  //**************************************************************************************************
  // instance variables
  //**************************************************************************************************

  private Caret   caret;
  /**
   * When true, caret moves extend the selection instead of moving the caret.
   */
  private boolean select;
  /**
   * Set only by scrollingStart when the caret was visible; cleared by sessionEnd.
   */
  private boolean scrolling;

  /**
   * Horizontal caret position in component coordinates, kept across the scroll.
   */
  private float scrollStartX;
  /**
   * Caret distance from the viewport top, reapplied after scrolling ends.
   */
  private int   scrollOffsetY;


  //**************************************************************************************************
  // constructor
  //**************************************************************************************************

  public PageScrollerListenerImpl(Caret caret) {
    this.caret = caret;
  }


  //**************************************************************************************************
  // methods
  //**************************************************************************************************

  public void setSelect(boolean select) {
    this.select = select;
  }

  public boolean getSelect() {
    return select;
  }


  /**
   * If the current position is outside the view-port, moves or selects the
   * caret to a point inside the view-port, on the side given by the outcode.
   *
   */
  public void sessionStart(PageScrollerStartEvent event) {
    // Skipped while a scroll is tracked, so the saved position is not overridden.
    if (!scrolling) {
      BoxViewBoundary currentBoundary = caret.getCurrentBoundary(!event.isUp());

      EditorComponent component = caret.getComponent();
      ViewRoot viewRoot = component.getViewRoot();
      JViewport viewport = component.getViewport();
      if (currentBoundary != null && viewport != null) {
        // view-port rectangle, without zoom
        Rectangle rectU = component.removeZoom(viewport.getViewRect());
        // current boundary, without zoom
        Point pointU = viewRoot.getCssPoint(currentBoundary.getPosition());
        // recompute the position as a fraction of the view-port on each axis
        int outcode = rectU.outcode(pointU.x, pointU.y);
        // Outcode 0 means the caret is visible and stays where it is.
        if (outcode != 0) {
          boolean left  = (outcode & Rectangle2D.OUT_LEFT)!=0;
          boolean right = (outcode & Rectangle2D.OUT_RIGHT)!=0;
          float fracX = getEdgeFraction(left, right);
          boolean top    = (outcode & Rectangle2D.OUT_TOP)!=0;
          boolean bottom = (outcode & Rectangle2D.OUT_BOTTOM)!=0;
          float fracY = getEdgeFraction(top, bottom);

          // Example: an 600 px tall viewport at y=1200 with the caret above it gives 1200+600/6 =
          // 1300.
          double siftX = rectU.getX()+rectU.getWidth()*fracX;
          double siftY = rectU.getY()+rectU.getHeight()*fracY;
          // Rounded CSS pixels are converted back to core pixels before moving the caret.
          int x = (int)Math.floor(viewRoot.getCorePixel((int)Math.round(siftX)));
          int y = (int)Math.floor(viewRoot.getCorePixel((int)Math.round(siftY)));

          if (!select)  caret.  moveToPoint(x, y);
          else          caret.selectToPoint(x, y);
        }
      }
    }
  }


  public void sessionEnd() {
    if (scrolling) {
      scrolling = false;
      scrollStartX = 0;
      scrollOffsetY = 0;
    }
  }


  /**
   * Saves the current co-ordinates of the caret so they can be used to calculate
   * the caret position once the <CODE>PageScroller</CODE> has finished scrolling.
   *
   * <p> Only saves them if the current position is visible.
   *
   */
  public void scrollingStart(PageScrollerStartEvent event) {
    if (!scrolling) {
      BoxViewBoundary currentBoundary = caret.getCurrentBoundary(!event.isUp());

      EditorComponent component = caret.getComponent();
      JViewport viewport = component.getViewport();
      if (currentBoundary != null && viewport != null) {
        // view-port rectangle
        Rectangle viewRect = viewport.getViewRect();
        // scroll-pane position
        Point viewPosition = viewport.getViewPosition();

        // current boundary position
        Point point = component.makeAbsolute(currentBoundary.getPosition());
        // only keep absolute horizontal position and relative
        // vertical position within view-port
        // only do this if current boundary is currently visible
        if (viewRect.contains(point)) {
          // X is stored as a document coordinate so it survives horizontal scroll changes.
          this.scrollStartX = (float) component.getPoint(point).x;
          // Y is stored relative to the viewport, so after scrolling the caret keeps the same
          // screen height.
          this.scrollOffsetY = point.y - viewPosition.y;
          this.scrolling = true;
        }
      }
    }
  }


  public void scrollingEnd() {
    if (scrolling) {
      EditorComponent component = caret.getComponent();
      JViewport viewport = component.getViewport();
      if (viewport != null) {
        // recover original horizontal position
        Point absPoint = component.getPoint(new Point2D.Double(scrollStartX, 0.0));
        // saved relative vertical position within view-port
        Point viewPosition = viewport.getViewPosition();
        int scrollEndX = component.normalize(absPoint.x);
        // Example: new view y 2000 plus saved offset 150 puts the caret at 2150.
        int scrollEndY = component.normalize(viewPosition.y + scrollOffsetY);

        if (!select)  caret.  moveToPoint(scrollEndX, scrollEndY);
        else          caret.selectToPoint(scrollEndX, scrollEndY);
      }
    }
  }


  /**
   * Moves the caret to the start or end of the document.
   *
   */
  public void endReached(PageScrollerStartEvent event) {
    // Scrolling up past the top goes to document start, down goes to the end.
    if (event.isUp()) {
      if (select)  caret.selectDocumentStart(false);
      else         caret.  moveDocumentStart(false);
    } else {
      if (select)  caret.selectDocumentEnd(false);
      else         caret.  moveDocumentEnd(false);
    }
  }


  /**
   * Calculates caret position as a fractional distance along a tested edge.
   *
   * <p> Returns 1/6 if the point is beyond the start edge, 5/6 if beyond the
   * end edge, else 1/2.
   *
   * @param   startOut  whether beyond start edge
   * @param   endOut    whether beyond end edge
   * @return fraction along edge, 1/6, 1/2 or 5/6.
   *
   */
  private final float getEdgeFraction(boolean startOut, boolean endOut) {
    // Start wins when both flags are set.
    if (startOut)
      return 1/6f;
    else if (endOut)
      return 5/6f;
    else
      return 1/2f;
  }
}
