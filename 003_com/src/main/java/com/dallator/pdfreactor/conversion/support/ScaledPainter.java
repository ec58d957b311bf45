package com.dallator.pdfreactor.conversion.support;

import com.dallator.pdfreactor.conversion.AbstractConverter;
import com.dallator.pdfreactor.conversion2.Painter;
import com.dallator.util.font.RenderableFont;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The evaluation watermark of the image output: the product's head text with its build, scaled to
 * the length of the page's diagonal and drawn along it, from the bottom-left corner up.
 */
public class ScaledPainter implements Painter {

  private final Graphics2D graphics;
  private final float scale;
  private final Rectangle bounds;
  private final RenderableFont font;

  /**
   * @param bounds the page in device pixels; the graphics are already scaled by scale
   */
  public ScaledPainter(Graphics2D graphics, float scale, Rectangle bounds, RenderableFont font) {
    this.graphics = graphics;
    this.scale = scale;
    this.bounds = bounds;
    this.font = font;
  }

  @Override
  public void paint() {
    if (bounds == null || graphics == null || font == null) {
      return;
    }
    String text = AbstractConverter.HEAD_TEXT_WITH_BUILD;
    double pageWidth = bounds.getWidth() / scale;
    double pageHeight = bounds.getHeight() / scale;
    Rectangle2D textBounds = font.getLineBounds(text, graphics.getFontRenderContext());
    if (textBounds.getWidth() <= 0) {
      return;
    }
    double scaling = Math.sqrt(pageWidth * pageWidth + pageHeight * pageHeight) / textBounds.getWidth();

    AffineTransform saved = graphics.getTransform();
    graphics.translate(0, pageHeight);
    graphics.scale(scaling, scaling);
    graphics.rotate(-Math.atan2(pageHeight, pageWidth));
    // centres the line on the diagonal
    graphics.translate(0, -(textBounds.getY() + textBounds.getHeight() / 2));
    font.applyFont(graphics);
    graphics.setColor(new Color(96, 96, 96, 160));
    font.drawString(graphics, text, 0f, 0f);
    graphics.setTransform(saved);
  }

}
