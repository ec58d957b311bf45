package com.dallator.xml.replacedElements.canvas.g2d;

import java.awt.Color;

/**
 * Custom color parser for a canvas.
 */
public interface ColorParser {

  /**
   * Parses a color and constructs an AWT color instance from an HTML/CSS color value.
   * If the color string cannot be parsed, null should be returned.
   *
   * @param color (String) HTML/CSS color value
   * @return (Color) AWT color instance
   */
  public Color parseColor(String color);

}
