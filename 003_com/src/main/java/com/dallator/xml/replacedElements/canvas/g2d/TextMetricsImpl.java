/*
 * Immutable value holder that returns, as a TextMetrics, the width and actual bounding-box
 * distances it was built with.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

final class TextMetricsImpl implements TextMetrics {

  /**
   * Advance width, kept separately from the four bounding-box distances and not derived from them.
   */
  private final double width;
  private final double ascent;
  private final double descent;
  private final double left;
  private final double right;

  /**
   * Width and bounding box distances from the text-align point and text-baseline line, as
   * measured, held unchanged.
   */
  public TextMetricsImpl(double width, double ascent, double descent, double left, double right) {
    this.width = width;
    this.ascent = ascent;
    this.descent = descent;
    this.left = left;
    this.right = right;
  }

  @Override
  public double getWidth() {
    return width;
  }

  @Override
  public double getActualBoundingBoxAscent() {
    return ascent;
  }

  @Override
  public double getActualBoundingBoxDescent() {
    return descent;
  }

  @Override
  public double getActualBoundingBoxLeft() {
    return left;
  }

  @Override
  public double getActualBoundingBoxRight() {
    return right;
  }

}
