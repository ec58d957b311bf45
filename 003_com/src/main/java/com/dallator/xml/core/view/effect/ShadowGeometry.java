/*
 * Holds a shadow's matrix, bounds, shape, clip shape and transform in package-visible fields,
 * stored exactly as given.
 */
package com.dallator.xml.core.view.effect;

import com.dallator.xml.core.util.FloatRect;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

final class ShadowGeometry {
  final AffineTransform matrix;
  final FloatRect bounds;
  final Shape shape;
  final Shape clipShape;
  final AffineTransform transform;

  public ShadowGeometry(AffineTransform matrix, FloatRect bounds, Shape shape, Shape clipShape, AffineTransform transform) {
    this.matrix = matrix;
    this.bounds = bounds;
    this.shape = shape;
    this.clipShape = clipShape;
    this.transform = transform;
  }
}
