/*
 * Mutable holder for two points, (x1, y1) and (x2, y2).
 */
package com.dallator.xml.core.view.background;

final class EdgeBounds {
  public float x1;
  public float y1;
  public float x2;
  public float y2;
}
