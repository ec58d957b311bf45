package com.dallator.xml.core.view.css.border;

/**
 * Describes the bounds to be used when computing the corners of a rectangle with radii
 *
 */
final class Bounds {

  /**
   * The top-left corner's x-coordinate
   */
  public float x1;

  /**
   * The top-left corner's y-coordinate
   */
  public float y1;

  /**
   * The bottom-right corner's x-coordinate
   */
  public float x2;

  /**
   * The bottom-right corner's y-coordinate
   */
  public float y2;
}
