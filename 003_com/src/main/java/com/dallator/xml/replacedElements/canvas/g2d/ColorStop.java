/*
 * Immutable offset and parsed AWT color pair, created by BaseGradient.addColorStop after it
 * validates both.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

import java.awt.Color;

/**
 * Holds one gradient color stop.
 */
final class ColorStop {

  /**
   * Not range-checked here; BaseGradient only passes offsets within 0 to 1.
   */
  private final double offset;
  private final Color color;

  public ColorStop(double offset, Color color) {
    this.offset = offset;
    this.color = color;
  }

  public double getOffset() {
    return offset;
  }

  public Color getColor() {
    return color;
  }

}
