package com.dallator.xml.replacedElements.canvas.g2d;

final class TextMetricsImpl implements TextMetrics {

  private final double width;

  /**
   * Width as measured, held unchanged.
   */
  public TextMetricsImpl(double width) {
    this.width = width;
  }

  @Override
  public double getWidth() {
    return width;
  }


}
