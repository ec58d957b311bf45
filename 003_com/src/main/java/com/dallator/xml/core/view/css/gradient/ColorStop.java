/*
 * Pairs a gradient color with a CSS position. The color is required and rejected when null, while
 * a null position is accepted and stored as given.
 */
package com.dallator.xml.core.view.css.gradient;

import com.dallator.xml.core.view.css.CssValue;

import java.awt.Color;

public final class ColorStop {

  private final CssValue position;

  private final Color color;

  public ColorStop(CssValue position, Color color) {
    if (color == null) {
      throw new IllegalArgumentException("color may not be null");
    }
    this.position = position;
    this.color = color;
  }

  public CssValue getPosition() {
    return position;
  }

  public Color getColor() {
    return color;
  }
}
