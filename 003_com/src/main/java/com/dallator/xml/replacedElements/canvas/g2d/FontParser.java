package com.dallator.xml.replacedElements.canvas.g2d;

import java.awt.Font;

/**
 * Custom font parser for a canvas.
 */
public interface FontParser {

  /**
   * Parses a font and constructs an AWT font instance from an HTML/CSS font value.
   * If the font string cannot be parsed, <code>null</code> should be returned.
   *
   * @param font (String) HTML/CSS font value
   * @return (Font) AWT font instance
   */
  public Font parseFont(String font);

}
