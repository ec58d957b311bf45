/*
 * Wraps another Pageable so that each page can be moved onto a chosen paper and scaled and aligned
 * into that paper's printable area. The printing system asks this wrapper for formats and
 * printables. getPageFormat swaps in the paper but keeps each page's orientation. getPrintable
 * hands out one shared PageRenderer, which transforms the graphics and then delegates to the
 * wrapped page's own printable. After each page is rendered, registered PageListeners are told the
 * highest page index reached so far. A pageable must be set before formats or printables are
 * requested.
 */
package com.dallator.util.awt;

import com.dallator.util.ListenerList;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.SwingConstants;

/**
 * A helper class for printing a <code>Pageable</code> object.
 */
public class PageablePrinter implements Pageable {

   /**
    * Only getNumberOfPages tolerates this being null; getPageFormat and printing call straight
    * through to it.
    */
   private Pageable pageable;
   /**
    * When null, the wrapped pageable's page formats are returned unchanged and no rescaling beyond
    * the scale mode takes place.
    */
   private Paper paper;
   /**
    * One renderer serves every page index because print receives the index as an argument.
    */
   private Printable printable;

   /**
    * Holds one of the SCALE_ constants; any other value leaves pages unscaled.
    */
   private int scaleMode = SCALE_IF_LARGER;
   /**
    * CENTER, LEFT or RIGHT are honoured; any other value puts the page at x 0 rather than at the
    * imageable X.
    */
   private int horizontalAlignment = SwingConstants.CENTER;
   private int verticalAlignment = SwingConstants.CENTER;
   /**
    * Starts at -1 so page 0 fires the first event. It is never reset, so a later print run on the
    * same instance reports only pages beyond the previous maximum.
    */
   private int lastPrintedPage = -1;

   public final static int SCALE_NEVER = 0;
   public final static int SCALE_IF_LARGER = 1;
   public final static int SCALE_IF_SMALLER = 2;
   public final static int SCALE_ALWAYS = 3;

   public PageablePrinter() {
   }

   public PageablePrinter(Pageable pageable) {
      setPageable(pageable);
   }

   public PageablePrinter(Pageable pageable, Paper paper) {
      setPageable(pageable);
      setPaper(paper);
   }

   public void setPageable(Pageable pageable) {
      this.pageable = pageable;
   }

   public final Pageable getPageable() {
      return pageable;
   }

   public void setPaper(Paper paper) {
      this.paper = paper;
   }

   public final Paper getPaper() {
      return paper;
   }

   public final int getHorizontalAlignment() {
      return horizontalAlignment;
   }

   public void setHorizontalAlignment(int alignment) {
      this.horizontalAlignment = alignment;
   }

   public void setScaleMode(int mode) {
      scaleMode = mode;
   }

   public int getScaleMode() {
      return scaleMode;
   }

   public final int getVerticalAlignment() {
      return verticalAlignment;
   }

   public void setVerticalAlignment(int alignment) {
      this.verticalAlignment = alignment;
   }

   // pageable implementation

   @Override
   public final int getNumberOfPages() {
      if (pageable != null) {
         return pageable.getNumberOfPages();
      } else
         return 0;
   }

   @Override
   public final PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
      // A fresh format carries the replacement paper, and the orientation is copied from the
      // wrapped format for the same index.
      if (paper != null) {
         PageFormat pf = new PageFormat();
         pf.setPaper(paper);
         pf.setOrientation(pageable.getPageFormat(pageIndex).getOrientation());
         return pf;
      } else
         return pageable.getPageFormat(pageIndex);
   }

   @Override
   public final Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
      if (printable == null) {
         printable = new PageRenderer();
      }
      return printable;
   }

   final class PageRenderer implements Printable {

      @Override
      public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
         // A copy is used so the transform does not leak into the caller's graphics; it is
         // disposed in the finally block.
         Graphics2D g2 = (Graphics2D)g.create();
         try {
            // obtain specified page format
            PageFormat cpf = pageable.getPageFormat(pageIndex);
            // check if page dimension must be changed
            PageFormat newPf = getPageFormat(pageIndex);

            // change to specified page dimension
            g2.transform(computeTransform(cpf, newPf));

            // render the page with the original printable
            return pageable.getPrintable(pageIndex).print(g2, newPf, pageIndex);
         } finally {
            g2.dispose();
            // Reports only a new highest index. Repeated print calls for the same page stay
            // silent, and the event still fires when print throws or returns NO_SUCH_PAGE.
            if (pageIndex > lastPrintedPage) {
               lastPrintedPage = pageIndex;
               firePageChanged();
            }
         }
      }

      /**
       * Maps the original page's full size, margins included, into the destination's imageable
       * area. For example, with a 600x800 original, a 468x648 area and SCALE_IF_LARGER, hs is 0.78
       * and vs is 0.81. The scale becomes 0.78, the drawn size is 468x624, and when centred y is
       * the imageable Y plus 12.
       */
      private AffineTransform computeTransform(PageFormat original, PageFormat destination) {
         // get imageable size
         double iw = destination.getImageableWidth();
         double ih = destination.getImageableHeight();

         double ow = original.getWidth();
         double oh = original.getHeight();

         // check if scaling is necessary
         boolean hscale = false;
         boolean vscale = false;
         switch (scaleMode) {
            case SCALE_NEVER:
               hscale = vscale = false;
               break;
            case SCALE_IF_LARGER:
               hscale = ow > iw;
               vscale = oh > ih;
               break;
            case SCALE_IF_SMALLER:
               hscale = ow < iw;
               vscale = oh < ih;
               break;
            case SCALE_ALWAYS:
               hscale = vscale = true;
               break;
         }
         double hs = hscale ? iw / ow : 1;
         double vs = vscale ? ih / oh : 1;
         double sx;
         double sy;
         // The smaller factor is used for both axes to keep the aspect ratio. Under
         // SCALE_IF_SMALLER, a page narrower but taller than the area gets hs above 1 and vs of 1,
         // so it is not enlarged at all.
         sx = sy = Math.min(hs, vs);

         // build offset
         double x = 0;
         double y = 0;
         // Alignment values not listed leave the offset at 0.
         switch (getHorizontalAlignment()) {
            case SwingConstants.CENTER:
               x = destination.getImageableX() + (iw - (ow * sx)) / 2f;
               break;
            case SwingConstants.LEFT:
               x = destination.getImageableX();
               break;
            case SwingConstants.RIGHT:
               x = destination.getImageableX() + iw - (ow * sx);
               break;
         }
         switch (getVerticalAlignment()) {
            case SwingConstants.CENTER:
               y = destination.getImageableY() + (ih - (oh * sy)) / 2f;
               break;
            case SwingConstants.TOP:
               y = destination.getImageableY();
               break;
            case SwingConstants.BOTTOM:
               y = destination.getImageableY() + ih - (oh * sy);
               break;
         }

         // The resulting transform maps a point p to (sx*px + x, sy*py + y), so the page is scaled
         // first and then shifted.
         return new AffineTransform(sx, 0, 0, sy, x, y);
      }
   }

   // PageEvent stuff

   /**
    * Used to send notifications about the current printed page.
    */
   public class PageEvent {

      private int pageIndex;
      private int pageCount;

      public PageEvent(int pageIndex, int pageCount) {
         this.pageIndex = pageIndex;
         this.pageCount = pageCount;
      }

      /**
       * Gets the number of the currently printed page.
       * 
       * @return the current page
       */
      public int getPageIndex() {
         return pageIndex;
      }

      /**
       * Gets the total number of pages.
       * 
       * @return the total number of pages
       */
      public int getPageCount() {
         return pageCount;
      }

   }

   /**
    * Used to receive notifications about the current printed page.
    */
   public interface PageListener {

      /**
       * Is called whenever the page has changed.
       * 
       * @param event the page event
       */
      public void onPageChanged(PageEvent event);

   }

   /**
    * Created with the instance, so adding and removing need no null check.
    */
   private ListenerList listeners = new ListenerList();

   public void addPageListener(PageListener l) {
      listeners.add(l);
   }

   public void removePageListener(PageListener l) {
      listeners.remove(l);
   }

   private void firePageChanged() {
      // The event carries the highest index printed and the page count at the time of firing.
      PageEvent event = new PageEvent(lastPrintedPage, getNumberOfPages());
      listeners.fireEvent(event, new PageNotifier());
   }

   private class PageNotifier implements ListenerList.Notifier {
      @Override
      public void notifyListener(Object listener, Object event) {
         ((PageListener)listener).onPageChanged((PageEvent)event);
      }
   }
}
