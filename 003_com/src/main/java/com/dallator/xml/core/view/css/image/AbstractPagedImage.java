package com.dallator.xml.core.view.css.image;

import java.awt.Graphics2D;

/**
 * Provides default implementations of {@link LoadedImage} methods for
 * {@link PagedImage}s, using the first page.
 */
public abstract class AbstractPagedImage implements PagedImage {

   @Override
   public float getWidth2() {
      return getPageWidth(1, "");
   }

   @Override
   public float getHeight2() {
      return getPageHeight(1, "");
   }

   @Override
   public void draw(Graphics2D g, float x, float y, float w, float h) {
      paintPage(1, g, x, y, w, h, "");
   }

   /**
    * Negative numbers count from the end; for 5 pages, -1 gives 5 and -5 gives 1. All results are
    * clamped to 1..pageCount.
    */
   protected int clampPage(int i) {
      int pages = getPageCount();
      if (i < 0) {
         i = pages + i + 1;
      }
      return Math.min(Math.max(i, 1), pages);
   }
}
