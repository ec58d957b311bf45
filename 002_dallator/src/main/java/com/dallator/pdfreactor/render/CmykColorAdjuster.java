/*
 * Wraps each color adjustment inherited from ArrowPainter so that a color that arrives as a
 * CMYKColor also leaves as CMYK. The superclass adjusts the color first, and ColorFactory.toCmyk
 * then converts the result; colors of any other class get the superclass result unchanged.
 */
package com.dallator.pdfreactor.render;

import com.dallator.lowagie.text.pdf.CMYKColor;
import com.dallator.util.awt.ArrowPainter;

import java.awt.Color;

/**
 * Converts adjusted colors back to CMYK when the original color was a CMYK color.
 */
public class CmykColorAdjuster extends ArrowPainter {

  @Override
  public Color adjustFill(Color color) {
    Color c = super.adjustFill(color);
    // The test looks at the incoming color, not the adjusted one, so the result is converted
    // whatever class the superclass returns.
    if (color instanceof CMYKColor) {
      c = ColorFactory.toCmyk(c);
    }
    return c;
  }

  @Override
  public Color adjustStroke(Color color) {
    Color c = super.adjustStroke(color);
    if (color instanceof CMYKColor) {
      c = ColorFactory.toCmyk(c);
    }
    return c;
  }

  @Override
  public Color adjustWithAlpha(Color color, int alpha) {
    Color c = super.adjustWithAlpha(color, alpha);
    if (color instanceof CMYKColor) {
      c = ColorFactory.toCmyk(c);
    }
    return c;
  }

  @Override
  public Color adjustBorder(Color color) {
    Color c = super.adjustBorder(color);
    if (color instanceof CMYKColor) {
      c = ColorFactory.toCmyk(c);
    }
    return c;
  }

}
