/*
 * Adjusts the base color mapper so that PDF spot colors keep their named colorant. Lightening and
 * darkening change only the tint, grayscale and invert leave spot colors unchanged, and colors
 * derived from CMYK sources are converted back to CMYK.
 */
package com.dallator.pdfreactor.support;

import com.dallator.lowagie.text.pdf.CMYKColor;
import com.dallator.lowagie.text.pdf.SpotColor;
import com.dallator.util.awt.ColorMapper;

import java.awt.Color;

public class SpotColorMapper extends ColorMapper {

  @Override
  public Color lighten(Color color) {
    if (color instanceof SpotColor) {
      // Halves the tint; for example, 0.8 becomes 0.4.
      return new SpotColor(((SpotColor)color).getPdfSpotColor(), ((SpotColor)color).getTint() * 0.5f);
    } else {
      return super.lighten(color);
    }
  }

  @Override
  public Color darken(Color color) {
    if (color instanceof SpotColor) {
      // Moves the tint halfway toward full; for example, 0.4 becomes 0.7.
      return new SpotColor(((SpotColor)color).getPdfSpotColor(), 0.5f + ((SpotColor)color).getTint() * 0.5f);
    } else {
      return super.darken(color);
    }
  }

  @Override
  public Color grayscale(Color color, int percent) {
    if (color instanceof SpotColor) {
      return color;
    } else {
      return super.grayscale(color, percent);
    }
  }

  @Override
  public Color invert(Color color) {
    if (color instanceof SpotColor) {
      return color;
    } else {
      return super.invert(color);
    }
  }

  @Override
  protected Color makeColor(Color sourceColor, int red, int green, int blue) {
    Color color = super.makeColor(sourceColor, red, green, blue);
    // The result of the RGB adjustment returns to CMYK when the source color was CMYK.
    return sourceColor instanceof CMYKColor ? PdfColorConverter.toCmyk(color) : color;
  }

}
