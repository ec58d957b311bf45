/*
 * Provides shared AWT drawing helpers: colour variants derived from a base colour, rectangle
 * outlines, arrows, dotted and dashed lines, tiled images and a return symbol. The colour methods
 * all pass through shiftColor or createColor, which keep the source colour's alpha and colour
 * space. The shape methods rebuild one GeneralPath held by the instance and fill it. This makes an
 * instance unsuitable for use by two threads at once, so getPainter hands each thread its own
 * Painter. The rectangle, line and image methods draw straight through Graphics fill and draw
 * calls.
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

/*****************************************************************************
* Encapsulates methods helping with various AWT related painting tasks.
*****************************************************************************/

public class Painter {

  /**
   * Reused by every path-based drawing method, each of which resets it first, so no shape carries
   * over into the next call.
   */
  protected GeneralPath path = new GeneralPath();

  public Painter() {
    super();
  }

  /**
   * Each thread that calls getPainter gets its own lazily created Painter, so the shared path is
   * not rebuilt by two threads through this accessor.
   */
  private static ThreadLocal painterHolder = new ThreadLocal() {
  
    protected Object initialValue() {
      return new Painter();
    }

  };
  
  public static Painter getPainter() {
    return (Painter)painterHolder.get();
  }
  
  /**
   * Shifts each channel down by up to 128, scaled by the truncated average brightness. For
   * (200,100,0) the average is 100, so alpha is about -0.392 and the shift is about -50, which
   * gives (150,50,0) after the blue channel is clamped. Black stays unchanged and white becomes
   * (127,127,127).
   */
  public Color getDarkerColor(Color color) {
    int red   = color.getRed();
    int green = color.getGreen();
    int blue  = color.getBlue();
    float alpha = -(int)average(red, green, blue)/255.0f;
    return shiftColor(color, red, green, blue, alpha);    
  }
 
  /**
   * Darker inputs are shifted up more. For (200,100,0) alpha is 1 - 100/255, about 0.608, so about
   * 78 is added and the result is (255,178,78) after clamping. Black becomes (128,128,128) and
   * white stays unchanged.
   */
  public Color getBrighterColor(Color color) {
    int red   = color.getRed();
    int green = color.getGreen();
    int blue  = color.getBlue();
    float alpha = 1.0f - (int)average(red, green, blue)/255.0f;
    return shiftColor(color, red, green, blue, alpha);    
  }

  /**
   * Luminance uses the 0.3/0.59/0.11 channel weights; the result is a neutral gray that keeps the
   * original alpha.
   */
  public Color getGrayColor(Color color, int saturation) {
    int pixel = color.getRGB();
    int lum = (int)(0.3 * ((pixel >> 16) & 0xff) + 0.59 * ((pixel >> 8) & 0xff) + 0.11 * (pixel & 0xff));
    // A third of the luminance is blended toward white by saturation percent: saturation 0 yields
    // lum/3, saturation 100 yields 255. With lum 150 and saturation 50 this gives 255 - 205*50/100
    // = 153. Saturation values outside 0..100 can push the result past the range, so it is clamped
    // below.
    int gray = 255 - (255 - (lum / 3)) * (100 - saturation) / 100;
    if (gray < 0) {
      gray = 0;
    }
    if (gray > 255) {
      gray = 255;
    }
    return createColor(color, gray, gray, gray);
  }
  
  public Color getInvertedColor(Color color) {
    return createColor(color, 255-color.getRed(),255-color.getGreen(),255-color.getBlue());
  }

  private float average(float r, float g, float b) {
    return (r + g + b)/3.0f;
  }
  
  /**
   * Adds the same offset of 128*alpha to all three channels, so hue differences are kept until a
   * channel hits 0 or 255 and is clamped.
   */
  private Color shiftColor(Color color, int red, int green, int blue, float alpha) {
    int r = Math.round(red + 128.0f * alpha);
    int g = Math.round(green + 128.0f * alpha);
    int b = Math.round(blue + 128.0f * alpha);
    return createColor(color,
                       Math.min(Math.max(r, 0), 255),
                       Math.min(Math.max(g, 0), 255),
                       Math.min(Math.max(b, 0), 255));
  }

  /**
   * Builds the result from sRGB components in 0..255 while keeping the original's alpha.
   */
  private Color createColor(Color orig, int rp, int gp, int bp) {
    ColorSpace cs = orig.getColorSpace();        
    int alpha = orig.getAlpha();        
    // For a non-sRGB colour, the components are scaled to 0..1 and converted into that colour
    // space, so the result stays in the same space as the input.
    if (cs != null && !cs.isCS_sRGB()) {
      float[] newPixel = {(float)rp/255.0f, (float)gp/255.0f, (float)bp/255.0f};
      newPixel = cs.fromRGB(newPixel);
      return new Color(cs, newPixel, (float)alpha/255.0f);
    }
    return new Color(rp, gp, bp, alpha);
  }
  
  public void fillRectangle(Graphics graphics, Color color, Rectangle rect) {
    fillRectangle(graphics, rect.x, rect.y, rect.width, rect.height, color);
  }
  
  /**
   * A null colour leaves the graphics' current colour in effect.
   */
  public void fillRectangle(Graphics graphics, int x, int y, int width, int height, Color color) {
    if (color != null) {
      graphics.setColor(color);
    }
    graphics.fillRect(x, y, width, height);
  }

  public void drawRectangle(Graphics graphics, Rectangle rect, int thickness, Color color) {
    drawRectangle(graphics, rect.x, rect.y, rect.width, rect.height, thickness, color);
  }

  /**
   * Draws the border as four filled strips rather than a stroke, so it lies entirely inside the
   * rectangle. Thickness is capped by width and height. For example, a 10x6 rectangle with
   * thickness 8 uses 6, and the top strip then covers the whole area.
   */
  public void drawRectangle(Graphics graphics, int x, int y, int width, int height, int thickness, Color color) {
    if (width < thickness) {
      thickness = width;
    }
    if (height < thickness) {
      thickness = height;
    }
    if (color != null) {
      graphics.setColor(color);
    }
    
    graphics.fillRect(x, y, width, thickness);
    graphics.fillRect(x, y, thickness, height);
    graphics.fillRect(x + width - thickness, y, thickness, height);
    graphics.fillRect(x, y + height - thickness, width, thickness);
  }  

  /**
   * Builds the border as four trapezoids whose corners are cut diagonally, so adjoining sides meet
   * along a mitre with fractional coordinates. Unlike drawRectangle, a null colour is passed
   * straight to setColor.
   */
  public void drawFloatRectangle(Graphics2D g2, float x, float y, float width, float height, float thickness, Color color) {
    if (width < thickness) {
      thickness = width;
    }
    if (height < thickness) {
      thickness = height;
    }
    
    path.reset();
    path.moveTo(x, y);
    path.lineTo(x + width, y);
    path.lineTo(x + width - thickness, y + thickness);
    path.lineTo(x + thickness, y + thickness);
    path.closePath();
    
    path.moveTo(x + width, y);
    path.lineTo(x + width, y + height);
    path.lineTo(x + width - thickness, y + height - thickness);
    path.lineTo(x + width - thickness, y + thickness);
    path.closePath();

    path.moveTo(x + thickness, y + height - thickness);
    path.lineTo(x + width - thickness, y + height - thickness);
    path.lineTo(x + width, y + height);
    path.lineTo(x, y + height);
    path.closePath();

    path.moveTo(x, y);
    path.lineTo(x + thickness, y + thickness);
    path.lineTo(x + thickness, y + height - thickness);
    path.lineTo(x, y + height);
    path.closePath();

    g2.setColor(color);
    g2.fill(path);    
  }

  /**
   * Each arrow method fills a triangle inscribed in the given box, with its tip at the middle of
   * the named side.
   */
  public void drawArrowUp(Graphics2D g2, float x, float y, float width, float height, Color color) {
    path.reset();
    path.moveTo(x + width / 2f, y);
    path.lineTo(x + width, y + height);
    path.lineTo(x, y + height);
    path.closePath();
    g2.setColor(color);
    g2.fill(path);    
  }

  public void drawArrowDown(Graphics2D g2, float x, float y, float width, float height, Color color) {
    path.reset();
    path.moveTo(x, y);
    path.lineTo(x + width, y);
    path.lineTo(x + width / 2f, y + height);
    path.closePath();
    g2.setColor(color);
    g2.fill(path);    
  }

  public void drawArrowLeft(Graphics2D g2, float x, float y, float width, float height, Color color) {
    path.reset();
    path.moveTo(x, y + height / 2f);
    path.lineTo(x + width, y);
    path.lineTo(x + width, y + height);
    path.closePath();
    g2.setColor(color);
    g2.fill(path);        
  }

  public void drawArrowRight(Graphics2D g2, float x, float y, float width, float height, Color color) {
    path.reset();
    path.moveTo(x, y);
    path.lineTo(x + width, y + height / 2f);
    path.lineTo(x, y + height);
    path.closePath();
    g2.setColor(color);
    g2.fill(path);        
  }

  /**
   * Four centred rows 7, 5, 3 and 1 pixels wide, starting one row above labelY, form a small
   * downward triangle under labelX.
   */
  public void drawSimpleArrowDown(Graphics graphics, int labelX, int labelY, Color color) { 
    graphics.setColor(color);
    graphics.fillRect(labelX - 3, labelY - 1, 7, 1);
    graphics.fillRect(labelX - 2, labelY, 5, 1);
    graphics.fillRect(labelX - 1, labelY + 1, 3, 1);
    graphics.fillRect(labelX, labelY + 2, 1, 1);
  }

  /**
   * Draws num+1 dots spread so the first starts at x and the last ends at x+width. For width 60
   * and dotwidth 4, num is 5 and totalPadding is 56, which puts dots at offsets 0, 11, 22, 33, 44
   * and 56.
   */
  public void drawHorizontalDottedLine(Graphics graphics, Color color, int x, int y, int width, int dotwidth) {
    graphics.setColor(color);
    int num = width / dotwidth / 3;
    if (num > 0) {
      int totalPadding = width - dotwidth;
      for (int i = 0; i <= num; i++) {
        graphics.fillOval(x + i * totalPadding / num, y, dotwidth, dotwidth);
      }
    } else {
      // When the line is shorter than three dot widths, only the two end dots are drawn.
      graphics.fillOval(x, y, dotwidth, dotwidth);
      graphics.fillOval(x + width - dotwidth, y, dotwidth, dotwidth);
    }
  }

  public void drawVerticalDottedLine(Graphics graphics, Color color, int x, int y, int dotwidth, int height) {
    graphics.setColor(color);
    int num = height / dotwidth / 3;
    if (num > 0) {
      int totalPadding = height - dotwidth;
      for (int i = 0; i <= num; i++) {
        graphics.fillOval(x, y + i * totalPadding / num, dotwidth, dotwidth);
      }
    } else {
      graphics.fillOval(x, y, dotwidth, dotwidth);
      graphics.fillOval(x, y + height - dotwidth, dotwidth, dotwidth);
    }               
  }

  /**
   * Dashes are four dashWidths long and the line is dashWidth thick. For width 100 and dashWidth
   * 2, num = 100/8/2 = 6 and totalPadding is 92, so seven dashes start at 0, 15, 30, 46, 61, 76
   * and 92, and the last one ends exactly at 100.
   */
  public void drawHorizontalDashedLine(Graphics graphics, Color color, int x, int y, int width, int dashWidth) {
    graphics.setColor(color);
    int num = width / (dashWidth * 4) / 2;
    if (num > 0) {
      int totalPadding = width - dashWidth *4;
      for (int i = 0; i <= num; i++) {
        graphics.fillRect( x + i * totalPadding / num, y, dashWidth * 4, dashWidth);
      }
    } else {
      // When too short for two dash periods, a solid bar spans the full width.
      graphics.fillRect(x, y, width, dashWidth);
    }
  }

  public void drawVerticalDashedLine(Graphics graphics, Color color, int x, int y, int dashWidth, int height) {
    graphics.setColor(color);
    int num = height / (dashWidth * 4) / 2;
    if (num > 0) {
      int totalPadding = height - dashWidth * 4;
      for (int i = 0; i <= num; i++) {
        graphics.fillRect(x, y + i * totalPadding / num, dashWidth, dashWidth * 4);
      }
    } else {
      graphics.fillRect(x, y, dashWidth, height);
    }
  }

  /**
   * Draws the image once at (ox, oy) or tiles it along either axis so that tiles stay aligned with
   * that origin. Output is limited to dest and the current clip. Nothing is drawn for empty dest
   * or non-positive image sizes.
   */
  public void paintImageBlock(Graphics2D g2d,
                              Rectangle dest,
                              Image image, 
                              boolean tileX, boolean tileY, 
                              int ox, int oy, 
                              int imgWidth, int imgHeight) {
    if (dest.width <= 0 || dest.height <= 0) {
      return;
    }
    if (imgWidth <= 0 || imgHeight <= 0) {
      return;
    }
      
    Rectangle clip = g2d.getClipBounds();
    if (clip != null) {
      // The intersection is written back into dest, so the caller's rectangle is narrowed to the
      // clip.
      Rectangle2D.intersect(dest, clip, dest);
      if (dest.height <= 0 || dest.width <= 0) {
        return;
      }
    }
    
    int startX;
    int endTilesX;         
    if (tileX) {
      // Picks the tile start at or left of dest.x that is congruent to ox modulo imgWidth. With ox
      // 37, dest.x 25 and width 10, the remainder 2 becomes -8, which gives a start of 17. With ox
      // 0, the remainder -5 (Java keeps the dividend's sign) gives 20.
      startX = (ox - dest.x) % imgWidth;
      if (startX > 0) {
        startX -= imgWidth;
      }
      startX += dest.x;
      // Counts the tiles needed to reach the right edge. Starting at 20 with dest.x 25 and width
      // 30, ceil(35/10) = 4 tiles cover up to 60.
      endTilesX = (int)Math.ceil((double)(dest.x + dest.width - startX) / (double)imgWidth);
    } else {
      startX = ox;
      endTilesX = 1;
    }
      
    int startY;
    int endTilesY;         
    if (tileY) {
      startY = (oy - dest.y) % imgHeight;
      if (startY > 0) {
        startY -= imgHeight;
      }
      startY += dest.y;
      endTilesY = (int)Math.ceil((double)(dest.y + dest.height - startY) / (double)imgHeight);
    } else {
      startY = oy;
      endTilesY = 1;
    }
    
    // Drawing happens on a clipped copy that is disposed afterwards, so the caller's clip and
    // state are left untouched.
    Graphics2D copy = (Graphics2D)g2d.create();
    copy.clipRect(dest.x, dest.y, dest.width, dest.height);
    for (int y = 0; y < endTilesY; y++) {
      for (int x = 0; x < endTilesX; x++) {
        copy.drawImage(image, startX + x * imgWidth, startY + y * imgHeight, imgWidth, imgHeight, null);
      }
    }
    copy.dispose();
  }

  /**
   * Fills a left-pointing arrow whose tip is at x on the vertical centre line. A shaft leads right
   * into a riser of width arrowHeight that rises to the top edge of the head.
   */
  public void drawReturnSymbol(Graphics2D g2, float x, float y, float extra,
                               float height, float arrowHeadHeight, float arrowHeight, Color color) {
    // The head spans 1.5 times its depth vertically, and the whole symbol is 2.5*arrowHeadHeight
    // wide. With arrowHeadHeight 4 and arrowHeight 2, the head is 6 tall, the shaft 4 long and the
    // total width 10.
    float arrowHeadWidth = arrowHeadHeight * 1.5f;
    float arrowBodyWidth = arrowHeadHeight * 1.5f - arrowHeight;
    float arrowHalfHeadHeight = arrowHeadWidth / 2;
      
    path.reset();
    path.moveTo(x, y + height / 2f);
    path.lineTo(x + arrowHeadHeight, y + height / 2f - arrowHeadWidth / 2);
    path.lineTo(x + arrowHeadHeight, y + height / 2f - arrowHeight / 2);
    path.lineTo(x + arrowHeadHeight + arrowBodyWidth, y + height / 2f - arrowHeight / 2);
    path.lineTo(x + arrowHeadHeight + arrowBodyWidth, y + height / 2f - arrowHalfHeadHeight);
    path.lineTo(x + arrowHeadHeight + arrowBodyWidth + arrowHeight, y + height / 2f - arrowHalfHeadHeight);
    path.lineTo(x + arrowHeadHeight + arrowBodyWidth + arrowHeight, y + height / 2f + arrowHeight / 2f);
    path.lineTo(x + arrowHeadHeight, y + height / 2f + arrowHeight / 2f);
    path.lineTo(x + arrowHeadHeight, y + height / 2f + arrowHeadWidth / 2);
    path.closePath();
    g2.setColor(color);
    g2.fill(path);    
  }
  
  /**
  * Determines whether the color is visible which is true if it is not null and if its alpha greater 0.
  */
  public static boolean isVisibleColor(Color color) {
    return color != null && color.getAlpha() > 0;
  }

}
