/*
 * Presents any Shape under the Shape interface while forcing even-odd filling: bounds and hit
 * tests pass straight through to the wrapped shape, and only the path iterators are wrapped so
 * code walking the outline sees the even-odd winding rule. Hit tests such as contains and
 * intersects therefore still follow the wrapped shape's own rule.
 */
package com.dallator.util.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ShapeWrapper implements Shape {
  /**
   * The constructor accepts null, in which case every method throws NullPointerException.
   */
  private final Shape shape;

  public ShapeWrapper(final Shape shape) {
    this.shape = shape;
  }

  @Override
  public Rectangle getBounds() {
    return shape.getBounds();
  }

  @Override
  public Rectangle2D getBounds2D() {
    return shape.getBounds2D();
  }

  @Override
  public boolean contains(final double x, final double y) {
    return shape.contains(x, y);
  }

  @Override
  public boolean contains(final Point2D point) {
    return shape.contains(point);
  }

  @Override
  public boolean intersects(final double x, final double y, final double w, final double h) {
    return shape.intersects(x, y, w, h);
  }

  @Override
  public boolean intersects(final Rectangle2D r) {
    return shape.intersects(r);
  }

  @Override
  public boolean contains(final double x, final double y, final double w, final double h) {
    return shape.contains(x, y, w, h);
  }

  @Override
  public boolean contains(final Rectangle2D r) {
    return shape.contains(r);
  }

  @Override
  public PathIterator getPathIterator(final AffineTransform at) {
    return new PathIteratorWrapper(shape.getPathIterator(at));
  }

  @Override
  public PathIterator getPathIterator(final AffineTransform at, final double flatness) {
    return new PathIteratorWrapper(shape.getPathIterator(at, flatness));
  }

  /** Delegates to the wrapped iterator but always reports the even-odd winding rule. */
  public static class PathIteratorWrapper implements PathIterator {
    private final PathIterator iterator;

    public PathIteratorWrapper(final PathIterator iterator) {
      this.iterator = iterator;
    }

    @Override
    public int getWindingRule() {
      // The wrapped iterator's rule is ignored while its segments pass through unchanged. For two
      // nested rectangles drawn in the same direction, non-zero filling covers the inner one,
      // whereas even-odd leaves it as a hole.
      return WIND_EVEN_ODD;
    }

    @Override
    public boolean isDone() {
      return iterator.isDone();
    }

    @Override
    public void next() {
      iterator.next();
    }

    @Override
    public int currentSegment(final float[] coords) {
      return iterator.currentSegment(coords);
    }

    @Override
    public int currentSegment(final double[] coords) {
      return iterator.currentSegment(coords);
    }
  }
}
