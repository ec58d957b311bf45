package com.dallator.xml.core.view.css.border;

/**
 * Helper-class that describes an elliptical quarter curve (aka quarter ellipse)
 *
 */
final class QuarterEllipse {

  /**
   * The center's x-coordinate if this ellipse is used to round a corner
   */
  float centerX;

  /**
   * The center's y-coordinate if this ellipse is used to round a corner
   */
  float centerY;

  /**
   * The x-radius if this ellipse is used to round a corner
   */
  float radiusX;

  /**
   * The y-radius if this ellipse is used to round a corner
   */
  float radiusY;

  /**
   * Constructs a new instance.
   */
  public QuarterEllipse() {
  }
}
