/*
 * Holds a clip together: the transform, bounding rectangle and shape, stored as given by reference
 * in final fields.
 */
package com.dallator.xml.core.view.css.paint;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

final class ClipState {
  final AffineTransform transform;
  final Rectangle bounds;
  final Shape shape; 

  public ClipState(AffineTransform transform, Rectangle bounds, Shape shape) {
    this.transform = transform;
    this.bounds = bounds;
    this.shape = shape;
  }
}
