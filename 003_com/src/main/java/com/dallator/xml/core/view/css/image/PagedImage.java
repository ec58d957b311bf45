package com.dallator.xml.core.view.css.image;

import java.awt.Graphics2D;

/**
 * A {@link LoadedImage} that supports assignment of multiple or single pages to box
 * viewports.
 */
public interface PagedImage extends LoadedImage {

   /**
    * @return page width of the specified page and box
    */
   float getPageWidth(int pageNumber, String box);

   /**
    * @return page height of the specified page and box
    * @see #getPageWidth(int, String)
    */
   float getPageHeight(int pageNumber, String box);

   /**
    * Draws the page at the specified number to the graphics context.
    * 
    * @param page the number of the page to paint, starting with '1'.
    * @param context
    * @param x the context-specific x-position
    * @param y the context-specific y-position
    * @param width the context-specific width
    * @param height the context-specific height
    * @param clipBox the box of the page to draw
    */
   void paintPage(int page, Graphics2D context, float x, float y, float width,
         float height, String clipBox);

   /** The number of pages in this image. */
   int getPageCount();

   /**
    * By default pages carry no orientation of their own, so the image's default orientation
    * handling applies.
    */
   default ImageOrientation getPageOrientation(int pageIndex) {
      return null;
   }
}
