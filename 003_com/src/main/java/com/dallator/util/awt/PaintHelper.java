/*
 * Provides colour derivations (darken, lighten, grey, invert) and routines that fill frames,
 * triangles, arrows, dot and bar rows, and tiled images. Derived colours go through makeColor,
 * which keeps the source colour's alpha and its non-sRGB colour space. The path-based fill methods
 * all reuse the one GeneralPath held by the instance and reset it on each call. getInstance
 * therefore hands each thread its own instance.
 */
package com.dallator.util.awt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * A helper class for painting tasks.
 */
public class PaintHelper {

   /**
    * Every path-based method resets and rebuilds this before filling. Two callers must not use one
    * instance at the same time.
    */
   protected GeneralPath path = new GeneralPath();
   /**
    * Each thread lazily gets its own helper, so the shared path is never touched by two threads
    * through getInstance.
    */
   private static ThreadLocal<PaintHelper> threadInstance = new ThreadLocal<PaintHelper>() {
      @Override
      protected PaintHelper initialValue() {
         return new PaintHelper();
      }
   };

   public static PaintHelper getInstance() {
      return threadInstance.get();
   }

   /**
    * Shifts every channel down by 128 times the truncated channel average divided by 255, so
    * brighter colours darken more. For example, (200,100,0) has an average of 100, giving a shift
    * of about -50 and the result (150,50,0) after clamping.
    */
   public Color darken(Color c) {
      int r = c.getRed(), g = c.getGreen(), b = c.getBlue();
      return this.shiftColor(c, r, g, b, -((int)(average(r, g, b)) / 255f));
   }

   /**
    * Shifts every channel up by 128 times (1 - average/255), so darker colours lighten more. Black
    * becomes (128,128,128), and white is unchanged.
    */
   public Color lighten(Color c) {
      int r = c.getRed(), g = c.getGreen(), b = c.getBlue();
      return this.shiftColor(c, r, g, b, 1 - ((int)(average(r, g, b)) / 255f));
   }

   public Color grayscale(Color c, int percent) {
      int rgb = c.getRGB();
      // The weighted luma is blended towards white: percent 100 gives 255 (white) and percent 0
      // gives the luma itself. For black at 50 percent the result is 128.
      int gray = 255 - (255 - (int)(0.3 * ((rgb >> 16) & 0xff) + 0.59 * ((rgb >> 8) & 0xff) + 0.11 * (rgb & 0xff))) * (100 - percent)/100;
      // The clamps cover percent values outside 0..100; for example, a percent of 200 would push
      // gray above 255.
      if (gray < 0) gray = 0;
      if (gray > 255) gray = 255;
      return makeColor(c, gray, gray, gray);
   }

   /**
    * Routed through makeColor so the alpha and colour space of c are kept.
    */
   public Color invert(Color c) {
      return makeColor(c, 255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue());
   }
   
   private float average(float r, float g, float b) {
      return (r + g + b) / 3f;
   }

   /**
    * The channel offset is amount times 128, and each channel is clamped to 0..255 before the
    * colour is built.
    */
   private Color shiftColor(Color c, int r, int g, int b, float amount) {
      r = Math.round(r + 128f * amount);
      g = Math.round(g + 128f * amount);
      b = Math.round(b + 128f * amount);
      return makeColor(c, Math.min(Math.max(r, 0), 255), Math.min(Math.max(g, 0), 255), Math.min(Math.max(b, 0), 255));
   }

   /**
    * The r, g and b values are treated as sRGB. For a non-sRGB space they are converted with
    * fromRGB, and the alpha is copied from the source either way.
    */
   protected Color makeColor(Color source, int r, int g, int b) {
      ColorSpace cs = source.getColorSpace();
      int a = source.getAlpha();
      if (cs != null && !cs.isCS_sRGB()) {
         float[] rgb = new float[]{(float)r / 255f, (float)g / 255f, (float)b / 255f};
         return new Color(cs, cs.fromRGB(rgb), (float)a / 255f);
      } else
         return new Color(r, g, b, a);
   }

   public void fillRect(Graphics g, Color color, Rectangle area) {
      fillRectArea(g, area.x, area.y, area.width, area.height, color);
   }

   /**
    * A null color keeps whatever colour the graphics already has.
    */
   public void fillRectArea(Graphics g, int x, int y, int width, int height, Color color) {
      if (color != null) {
         g.setColor(color);
      }
      g.fillRect(x, y, width, height);
   }

   public void drawFrame(Graphics g, Rectangle area, int widthAndHeight, Color color) {
      drawFrameArea(g, area.x, area.y, area.width, area.height, widthAndHeight, color);
   }

   /**
    * The thickness is clamped to the width and height, and the border is drawn as four strips:
    * top, left, right and bottom. For a width of 10 and a thickness of 3, the right strip starts
    * at x + 7.
    */
   public void drawFrameArea(Graphics g, int x, int y, int width, int height, int widthAndHeight, Color color) {
      if (width < widthAndHeight) widthAndHeight = width;
      if (height < widthAndHeight) widthAndHeight = height;
      if (color != null) {
         g.setColor(color);
      }
      g.fillRect(x, y, width, widthAndHeight);
      g.fillRect(x, y, widthAndHeight, height);
      g.fillRect(x + width - widthAndHeight, y, widthAndHeight, height);
      g.fillRect(x, y + height - widthAndHeight, width, widthAndHeight);
   }

   /**
    * Builds the border as four trapezoids with mitred corners, so the sides meet along diagonals
    * instead of overlapping as in drawFrameArea. The thickness is clamped the same way.
    */
   public void fillFrameOutline(Graphics2D g, float x, float y, float width, float height, float widthAndHeight, Color color) {

      if (width < widthAndHeight) widthAndHeight = width;
      if (height < widthAndHeight) widthAndHeight = height;

      path.reset();
      // top
      path.moveTo(x, y);
      path.lineTo(x + width, y);
      path.lineTo(x + width - widthAndHeight, y + widthAndHeight);
      path.lineTo(x + widthAndHeight, y + widthAndHeight);
      path.closePath();
      // right
      path.moveTo(x + width, y);
      path.lineTo(x + width, y + height);
      path.lineTo(x + width - widthAndHeight, y + height - widthAndHeight);
      path.lineTo(x + width - widthAndHeight, y + widthAndHeight);
      path.closePath();
      // bottom
      path.moveTo(x + widthAndHeight, y + height - widthAndHeight);
      path.lineTo(x + width - widthAndHeight, y + height - widthAndHeight);
      path.lineTo(x + width, y + height);
      path.lineTo(x, y + height);
      path.closePath();
      // left
      path.moveTo(x, y);
      path.lineTo(x + widthAndHeight, y + widthAndHeight);
      path.lineTo(x + widthAndHeight, y + height - widthAndHeight);
      path.lineTo(x, y + height);
      path.closePath();

      g.setColor(color);
      g.fill(path);

   }

   /**
    * The apex is at the top centre and the base runs along the bottom edge; the down, left and
    * right variants rotate this shape.
    */
   public void fillUpTriangle(Graphics2D g, float x, float y, float width, float height, Color color) {
      path.reset();
      path.moveTo(x + width / 2f, y);
      path.lineTo(x + width, y + height);
      path.lineTo(x, y + height);
      path.closePath();
      g.setColor(color);
      g.fill(path);
   }

    public void fillDownTriangle(Graphics2D g, float x, float y, float width, float height, Color color) {
      path.reset();
      path.moveTo(x, y);
      path.lineTo(x + width, y);
      path.lineTo(x + width / 2f, y + height);
      path.closePath();
      g.setColor(color);
      g.fill(path);
   }

     public void fillLeftTriangle(Graphics2D g, float x, float y, float width, float height, Color color) {
        path.reset();
        path.moveTo(x, y + height/2f);
        path.lineTo(x + width, y);
        path.lineTo(x + width, y + height);
        path.closePath();
        g.setColor(color);
        g.fill(path);
   }

     public void fillRightTriangle(Graphics2D g, float x, float y, float width, float height, Color color) {
        path.reset();
        path.moveTo(x, y);
        path.lineTo(x + width, y + height/2f);
        path.lineTo(x, y + height);
        path.closePath();
        g.setColor(color);
        g.fill(path);
   }

   /**
    * Paints a small downward-pointing triangle centred on x, with rows 7, 5, 3 and 1 pixels wide
    * starting one row above y.
    */
   public void drawDropMark(Graphics g, int x, int y, Color color) {
      g.setColor(color);
      g.fillRect(x - 3, y - 1, 7, 1);
      g.fillRect(x - 2, y, 5, 1);
      g.fillRect(x - 1, y + 1, 3, 1);
      g.fillRect(x, y + 2, 1, 1);
   }

   /**
    * Places count + 1 dots evenly from x to x + width - length. For example, a width of 30 and a
    * length of 3 give a count of 3, a range of 27 and dots at offsets 0, 9, 18 and 27. With a
    * count of 0, only the two end dots are drawn.
    */
   public void drawDotsRow(Graphics g, Color color, int x, int y, int width, int length) {
      g.setColor(color);
      int count = width / length / 3;
      if (count > 0) {
         int range = width - length;
         for (int i = 0; i <= count; i++)
            g.fillOval(x + (i * range / count), y, length, length);
      } else {
         g.fillOval(x, y, length, length);
         g.fillOval(x + width - length, y, length, length);
      }
   }


   /**
    * Same spacing rule as drawDotsRow, applied down the height instead of across the width.
    */
   public void drawDotsColumn(Graphics g, Color color, int x, int y, int length, int height) {
      g.setColor(color);
      int count = height / length / 3;
      if (count > 0) {
         int range = height - length;
         for (int i = 0; i <= count; i++)
            g.fillOval(x, y + (i * range / count), length, length);
      } else {
         g.fillOval(x, y, length, length);
         g.fillOval(x, y + height - length, length, length);
      }
   }


   /**
    * Each bar is 4 * height long and count is width / (4*height) / 2. A width of 80 and a height
    * of 2 give 6 bars at offsets 0, 14, 28, 43, 57 and 72. Without room for that, one bar fills
    * the whole width.
    */
   public void drawBarsRow(Graphics g, Color color, int x, int y, int width, int height) {
      g.setColor(color);
      int count = width / (height * 4) / 2;
      if (count > 0) {
         int range = width - (height*4);
         for (int i = 0; i <= count; i++)
            g.fillRect(x + (i * range / count), y, height * 4, height);
      } else {
         g.fillRect(x, y, width, height);
      }
   }


   /**
    * Here height is the bar thickness and width is the column's vertical extent; each bar is
    * height wide and 4 * height tall.
    */
   public void drawBarsColumn(Graphics g, Color color, int x, int y, int height, int width) {
      g.setColor(color);
      int count = width / (height * 4) / 2;
      if (count > 0) {
         int range = width - (height*4);
         for (int i = 0; i <= count; i++)
            g.fillRect(x, y + (i * range / count), height, height * 4);
      } else {
         g.fillRect(x, y, height, width);
      }
   }


   /**
    * Returns early for empty bounds or image size. Note that dstbounds is intersected with the
    * clip in place, so the caller's rectangle is changed.
    */
   public void tileImage(Graphics2D g2, Rectangle dstbounds, Image image, boolean tileHorizontal, boolean tileVertical, int anchorX, int anchorY, int imageWidth, int imageHeight) {
      if ((dstbounds.width<=0)||(dstbounds.height<=0)) return;
      if ((imageWidth<=0)||(imageHeight<=0)) return;

      Rectangle clip = g2.getClipBounds();
      if (clip!=null) {
         Rectangle2D.intersect(dstbounds, clip, dstbounds);
         if ((dstbounds.height<=0)||(dstbounds.width<=0)) return;
      }

      int startX;
      int tilesX;
      if (tileHorizontal) {
         // Java's % keeps the sign of the dividend, so a positive offset is pulled back by one
         // tile so that the first tile starts at or before the area's left edge. For example,
         // anchor 5, x 0 and width 16 give a start of -11.
         int offset = (anchorX - dstbounds.x)%imageWidth;
         if (offset>0) offset-=imageWidth;
         startX = dstbounds.x+offset;
         tilesX = (int)Math.ceil((double)((dstbounds.x+dstbounds.width)-startX)/(double)imageWidth);
      } else {
         // On an axis that is not tiled, the image is drawn once at the anchor, even if that lies
         // outside the area; the clip trims it.
         startX = anchorX;
         tilesX = 1;
      }

      int startY;
      int tilesY;
      if (tileVertical) {
         int offset = (anchorY - dstbounds.y)%imageHeight;
         if (offset>0) offset-=imageHeight;
         startY = dstbounds.y+offset;
         tilesY = (int)Math.ceil((double)((dstbounds.y+dstbounds.height)-startY)/(double)imageHeight);
      } else {
         startY = anchorY;
         tilesY = 1;
      }

      // A copy is used so the extra clip does not affect the caller's graphics; it is disposed
      // after drawing.
      g2 = (Graphics2D)g2.create();
      g2.clipRect(dstbounds.x, dstbounds.y, dstbounds.width, dstbounds.height);

      for (int y=0;y<tilesY;y++) {
         for (int x=0;x<tilesX;x++) {
            g2.drawImage(image, startX+x*imageWidth, startY+y*imageHeight, imageWidth, imageHeight, null);
         }
      }
      g2.dispose();
   }

   /**
    * Fills a left-pointing arrow whose tip is at x on the vertical centre line. The head is
    * barLength long and 1.5 * barLength tall. A shaft of barThickness runs right, ending in a stub
    * that rises to 0.75 * barLength above the centre. The total length is 2.5 * barLength; for
    * example, barLength 10 and thickness 2 reach x + 25.
    */
   public void fillArrowShape(Graphics2D g, float x, float y, float width, float height, float barLength, float barThickness, Color color) {
     float hsl = barLength * 1.5f;
     float hsw = barLength * 1.5f - barThickness;
     float hsh = hsl / 2f;

     path.reset();

     path.moveTo(x, y + height/2);

     path.lineTo(x + barLength, y + height/2 - hsl/2);

     path.lineTo(x + barLength, y + height/2 - barThickness/2);
     path.lineTo(x + barLength + hsw, y + height/2 - barThickness/2);

     path.lineTo(x + barLength + hsw, y + height/2 - hsh);
     path.lineTo(x + barLength + hsw + barThickness, y + height/2 - hsh);

     path.lineTo(x + barLength + hsw + barThickness, y + height/2 + barThickness/2);
     path.lineTo(x + barLength, y + height/2 + barThickness/2);

     path.lineTo(x + barLength, y + height/2 + hsl/2);
     
     path.closePath();

     g.setColor(color);
     g.fill(path);
   }


   /**
    * A null colour counts as invisible.
    */
   public static boolean isVisible(Color color) {
      return color != null && color.getAlpha() > 0;
   }


   /**
    * A null colour counts as not opaque, and so does any alpha below 255.
    */
   public static boolean isOpaque(Color color) {
      return color != null && color.getAlpha() == 255;
   }

}
