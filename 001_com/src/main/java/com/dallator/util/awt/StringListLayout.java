/*
 * Collects text strings with their alignment boxes through append, then draws them all in paint.
 * The font and foreground current at append time are captured per string, so set them before each
 * append they should apply to. A padded clip rectangle is estimated when a string is appended and
 * lets paint skip strings outside the graphics clip. Baseline positions are computed lazily on
 * first paint and cached per string. paint saves the graphics font, colour and text-rendering
 * hints and restores them afterwards.
 */
package com.dallator.util.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/*****************************************************************************
* Layout for text strings that can be aligned in that they can be centered, stick on
* top to the bottom or aligned horizontally.
* If this class is used repeatedly inside of the same painting method the same
* instance can be reused.
*****************************************************************************/

public class StringListLayout implements Paintable {

  public static final int UNDEFINED = 0;
  public static final int CENTER = 1;
  public static final int TOP = 2;
  public static final int BOTTOM = 3;
  public static final int LEFT = 4;
  public static final int RIGHT = 5;

/**
* Default render context used as a substitute for missing render contexts. Implies antialiasing.
*/

  public static final FontRenderContext FONT_RENDER_CONTEXT_DEFAULT_VALUE =
             new FontRenderContext(null, true, false);

  private Font font;
  /**
   * Package-visible and read by PositionedString when measuring text, so changing it affects
   * strings appended afterwards.
   */
  FontRenderContext fontRenderContext = FONT_RENDER_CONTEXT_DEFAULT_VALUE;
  private Color foreground;
  private ArrayList positionedStrings;
  
  private StringPainter stringPainter;
  
  public void setFont(Font font) {
    this.font = font;
  }
  
  public Font getFont() {
    return font;
  }
  
  public void setFontRenderContext(FontRenderContext fontRenderContext) {
    this.fontRenderContext = fontRenderContext;
  }
  
  public FontRenderContext getFontRenderContext() {
    return fontRenderContext;
  }
  
  public void setForeground(Color foreground) {
    this.foreground = foreground;
  }
  
  public Color getForeground() {
    return foreground;
  }
  
  /**
   * Drops only the collected strings; font, render context and foreground stay set for later
   * appends.
   */
  public void clear() {
    if (positionedStrings != null) {
      positionedStrings.clear();
      positionedStrings = null;
    }
  }
  
  /**
   * Also resets the append-time settings to their defaults.
   */
  public void clearAll() {
    clear();
    font = null;
    fontRenderContext = FONT_RENDER_CONTEXT_DEFAULT_VALUE;
    foreground = null;
  }

  /**
   * Defaults to left alignment and vertical centring.
   */
  public void append(float x, float y, float width, float height, String text) {
    append(x, y, width, height, text, LEFT, CENTER);
  }

  public void append(float x, float y, float width, float height, String text, int horizontalAlignment, int verticalAlignment) {
    PositionedString positionedString = new PositionedString();
    positionedString.alignX = x;
    positionedString.alignY = y;
    positionedString.alignWidth = width;
    positionedString.alignHeight = height;
    positionedString.hAlign = horizontalAlignment;
    positionedString.vAlign = verticalAlignment;
    positionedString.foreground = foreground;
    positionedString.text = text;
    positionedString.font = font;
    // The clip estimate is computed immediately, using the font and render context in effect right
    // now.
    positionedString.computeClipRect();

    if (positionedStrings == null) {
      positionedStrings = new ArrayList();
    }
    positionedStrings.add(positionedString);      
  }

  public void paint(Graphics graphics) {
    if (positionedStrings != null) {
      
      Graphics2D g2d = (Graphics2D)graphics;
      
      Rectangle clip = graphics.getClipBounds();
      Font originalFont = graphics.getFont();
      Color originalForeground = graphics.getColor();
      Object originalTextAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
      // Text antialiasing uses a hint value from AWTToolkit, and fractional metrics follow the
      // layout's render context, so drawing matches how the text was measured.
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, AWTToolkit.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
      Object originalFractionalMetrics = g2d.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
      g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, 
                           fontRenderContext.usesFractionalMetrics() ? RenderingHints.VALUE_FRACTIONALMETRICS_ON : RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
      // The StringPainter is created on first paint and reused on later calls.
      if (stringPainter == null) {
        stringPainter = new StringPainter();
      }
      int numPositionedStrings = positionedStrings.size();
      for (int i = 0; i < numPositionedStrings; i++) {
        PositionedString positionedString = (PositionedString)positionedStrings.get(i);
        // Strings whose padded estimate misses the clip are skipped; without a clip, every string
        // is drawn.
        if (clip == null || clip.intersects(positionedString.clipX, positionedString.clipY, positionedString.clipWidth, positionedString.clipHeight)) {
          Font stringFont = positionedString.font;
          if (stringFont != null) {
            g2d.setFont(stringFont);
          } else {
            // With no font captured at append time, the graphics' current font is recorded so the
            // string can still be measured for positioning.
            positionedString.font = g2d.getFont();
          }
          Color foreground = getActualForeground(i, positionedString.foreground);
          if (foreground != null) {
            g2d.setColor(foreground);
          } else {
            // A null foreground falls back to the colour the graphics had on entry.
            g2d.setColor(originalForeground);
          }
          stringPainter.drawString(g2d, positionedString.text, positionedString.getTextX(), positionedString.getTextY());
        }
      }
      g2d.setFont(originalFont);
      g2d.setColor(originalForeground);
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, originalTextAntialiasing);
      g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, originalFractionalMetrics);
    }
  }
  
  /**
   * Hook for subclasses to vary the colour by string index; by default it returns the colour
   * captured at append.
   */
  protected Color getActualForeground(int index, Color foreground) {
    return foreground;
  }

  /**
   * One appended string, its alignment box, and the geometry derived from them.
   */
  final class PositionedString {
    
    public float alignX;
    public float alignY;
    public float alignWidth;
    public float alignHeight;
    
    public float clipX;
    public float clipY;
    public float clipWidth;
    public float clipHeight;

    public String text;
    public int hAlign;
    public int vAlign;
    public Font font;
    public Color foreground;

    /**
     * Set once the baseline is computed; later field changes do not trigger a recomputation.
     */
    private boolean textMetricsComputed;
    private float textX;
    private float textY;

    public PositionedString() {
    }
    
    /**
     * Estimates the string's extent generously as text length times the widest character. It pads
     * one maximum character width on each side and one maximum character height above and below.
     * For maxChar width 10, five characters and LEFT at x 100, this gives clipX 90 and width 70.
     * It is skipped while text or font is null, which leaves the clip fields at zero.
     */
    public void computeClipRect() {
      if (text != null && font != null && fontRenderContext != null) {
        Rectangle2D maxCharBounds = font.getMaxCharBounds(fontRenderContext);
        LineMetrics lineMetrics = font.getLineMetrics(text, fontRenderContext);
        
        clipX = horizontalOrigin((float)maxCharBounds.getWidth() * text.length()) - (float)maxCharBounds.getWidth();
        clipY = verticalOrigin(lineMetrics) - lineMetrics.getAscent() - lineMetrics.getLeading() / 2 - (float)maxCharBounds.getHeight();
        clipWidth = (float)maxCharBounds.getWidth() * (text.length() + 2);
        clipHeight = lineMetrics.getHeight() + (float)maxCharBounds.getHeight() * 2;
      }
    }

    private void computeTextBounds() {
      if (!textMetricsComputed && text != null) {
        textMetricsComputed = true;
        // Uses the real string width and line metrics, unlike the clip estimate, to place the
        // drawing origin.
        Rectangle2D stringBounds = font.getStringBounds(text, fontRenderContext);
        LineMetrics lineMetrics = font.getLineMetrics(text, fontRenderContext);
        textX = horizontalOrigin((float)stringBounds.getWidth());
        textY = verticalOrigin(lineMetrics);
      }      
    }

    public float getTextX() {
      computeTextBounds();
      return textX;
    }
    
    public float getTextY() {
      computeTextBounds();
      return textY;
    }
    
    private float horizontalOrigin(float textWidth) {
      switch (hAlign) {
        case LEFT: return alignX;
        case RIGHT: return alignX + alignWidth - textWidth;
        // Centres within the box, rounding up. Box width 100 and text width 37 give an offset of
        // ceil(31.5) = 32.
        case CENTER: return alignX + (float)Math.ceil((alignWidth - textWidth) / 2f);
        default: return alignX;
      }
    }

    /**
     * Returns the baseline y. TOP places the ascent plus half the leading below alignY; BOTTOM
     * places the full line height above the box bottom.
     */
    private float verticalOrigin(LineMetrics lineMetrics) {
      switch (vAlign) {
        case TOP: return alignY + lineMetrics.getAscent() + lineMetrics.getLeading() / 2f;
        case BOTTOM: return alignY + alignHeight - lineMetrics.getHeight() + lineMetrics.getAscent() + lineMetrics.getLeading() / 2f;
        // Centres the ascent-to-descent span. With alignY 0, height 20, ascent 12 and descent 4,
        // the baseline is ceil(28/2) = 14, so the glyphs span 2 to 18. UNDEFINED and other values
        // centre the same way.
        case CENTER: return alignY + (float)Math.ceil((alignHeight + lineMetrics.getAscent() - lineMetrics.getDescent()) / 2f);
        default: return alignY + (float)Math.ceil((alignHeight + lineMetrics.getAscent() - lineMetrics.getDescent()) / 2f);
      }
    }

  }

}
