package com.dallator.pdfreactor.graphics;

import com.dallator.lowagie.text.Rectangle;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Used to collect the coordinates of quad shapes in order to draw them.
 */
public class QuadShape implements Shape {

  /** point 1 x coordinate */
  private float point1X;
  /** point 1 y coordinate */
  private float point1Y;
  /** point 3 x coordinate */
  private float point3X;
  /** point 3 y coordinate */
  private float point3Y;
  /** point 2 x coordinate */
  private float point2X;
  /** point 2 y coordinate */
  private float point2Y;
  /** point 4 x coordinate */
  private float point4X;
  /** point 4 y coordinate */
  private float point4Y;
  /** if the corners of the quad shape are axis aligned */
  private boolean axisAligned;
  /** the path representing the quad shape */
  private Path2D path;
  private float margin;
  /** the coordinates of the quad shape */
  private float[] coordinates;
  /** rectangle spanned by the first and second corners */
  private Rectangle bounds;

  /**
   * Creates a {@link QuadShape}.
   * 
   * @param rect
   *          the rectangle
   * @param transform
   *          the transform matrix
   */
  public QuadShape(Rectangle2D rect, AffineTransform transform) {
    computeCorners(rect, transform);
  }

  /**
   * Computes the corners of a rectangle by translating the given rectangle with
   * the given {@link AffineTransform}.
   * 
   * @param rect
   *          the rect to be translated
   * @param transform
   *          the transform to use
   */
  private void computeCorners(Rectangle2D rect, AffineTransform transform) {

    // Corner naming: 1 is x with y+height, 2 is x+width with y, 3 is x+width with y+height, 4 is x
    // with y. Going 1, 3, 2, 4 runs around the rectangle.
    Point2D p1 = new Point2D.Double(rect.getX(), rect.getY() + rect.getHeight());
    Point2D p2 = new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY());
    Point2D p3 = new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
    Point2D p4 = new Point2D.Double(rect.getX(), rect.getY());

    if (transform != null) {
      transform.transform(p1, p1);
      transform.transform(p4, p4);
      transform.transform(p3, p3);
      transform.transform(p2, p2);
    }

    point1X = (float) p1.getX();
    point1Y = (float) p1.getY();

    point3X = (float) p3.getX();
    point3Y = (float) p3.getY();

    point2X = (float) p2.getX();
    point2Y = (float) p2.getY();

    point4X = (float) p4.getX();
    point4Y = (float) p4.getY();

    // Every new shape gets a margin of 2 that widens the bounds of a shape that is not axis
    // aligned.
    margin = 2;
    // True only when the corners still form an axis-aligned box with this corner naming after the
    // transform. It is compared exactly, with no tolerance.
    axisAligned = point1X == point4X && point2X == point3X && point1Y == point3Y && point2Y == point4Y;

  }

  /**
   * @return the {@link Path2D} representing the {@link QuadShape}.
   */
  public Path2D getPath() {
    if (path == null) {
      Path2D path = new Path2D.Float();
      path.moveTo(point1X, point1Y);
      path.lineTo(point3X, point3Y);
      path.lineTo(point2X, point2Y);
      path.lineTo(point4X, point4Y);
      path.closePath();
      this.path = path;
    }
    return path;
  }

  /**
   * Sets the margin. Used for bounds calculation.
   * 
   * @param margin
   *          the margin
   */
  public void setMargin(float margin) {
    this.margin = margin;
  }

  /**
   * @return the x coordinate of the first corner
   */
  public float getPoint1X() {
    return point1X;
  }

  /**
   * @return the y coordinate of the first corner
   */
  public float getPoint1Y() {
    return point1Y;
  }

  /**
   * @return the x coordinate of the second point
   */
  public float getPoint2X() {
    // The getter names and fields are crossed: point 2 and point 3 X values are swapped in the
    // getters, so getPoint2X returns the point3X field.
    return point3X;
  }

  /**
   * @return the y coordinate of the second point
   */
  public float getPoint3Y() {
    return point3Y;
  }

  /**
   * @return the x coordinate of the third point
   */
  public float getPoint3X() {
    return point2X;
  }

  /**
   * @return the y coordinate of the third point
   */
  public float getPoint2Y() {
    return point2Y;
  }

  /**
   * @return the x coordinate of the fourth point
   */
  public float getPoint4X() {
    return point4X;
  }

  /**
   * @return the y coordinate of the fourth point
   */
  public float getPoint4Y() {
    return point4Y;
  }

  /**
   * @return <code>true</code>, if the points of the quad are axis aligned.
   */
  public boolean isAxisAligned() {
    return axisAligned;
  }

  /**
   * @return the {@link Rectangle} spanned by the first and second corners
   */
  public Rectangle getRectangle() {
    if (bounds == null) {
      // Spans from corner 1 to corner 2, which are opposite corners.
      bounds = new Rectangle(point1X, point1Y, point2X, point2Y);
    }
    return bounds;
  }

  /**
   * @return <code>true</code>, if the quad shape is rotated
   */
  public boolean isRotated() {
    return point1X != point2X;
  }

  /**
   * @return the eight corner coordinates of the quad shape
   */
  public float[] getCoordinates() {
    if (coordinates == null) {
      // This order matches flattenQuads, so both build the same eight values for one rectangle.
      coordinates = new float[]{
          getPoint4X(),
          getPoint4Y(),
          getPoint3X(),
          getPoint2Y(),
          getPoint1X(),
          getPoint1Y(),
          getPoint2X(),
          getPoint3Y()};
    }
    return coordinates;
  }

  @Override
  public java.awt.Rectangle getBounds() {
    return getBounds2D().getBounds();
  }

  @Override
  public Rectangle2D getBounds2D() {
    if (!axisAligned) {
      float minX = Math.min(Math.min(point1X, point3X), Math.min(point2X, point4X)) - margin;
      float minY = Math.min(Math.min(point1Y, point3Y), Math.min(point2Y, point4Y)) - margin;
      float maxX = Math.max(Math.max(point1X, point3X), Math.max(point2X, point4X)) + margin;
      float maxY = Math.max(Math.max(point1Y, point3Y), Math.max(point2Y, point4Y)) + margin;
      return new Rectangle2D.Float(minX, minY, Math.abs(maxX - minX), Math.abs(maxY - minY));
    } else {
      // Axis-aligned bounds start at the x of corner 1 and the lower y of corners 1 and 4, and take
      // their size from the corner differences, with no margin.
      return new Rectangle2D.Float(point1X, Math.min(point1Y, point4Y), Math.abs(point2X - point4X), Math.abs(point2Y - point3Y));
    }

  }

  @Override
  public boolean contains(double x, double y) {
    return getPath().contains(x, y);
  }

  @Override
  public boolean contains(Point2D point) {
    return getPath().contains(point);
  }

  @Override
  public boolean intersects(double x, double y, double w, double h) {
    return getPath().intersects(x, y, w, h);
  }

  @Override
  public boolean intersects(Rectangle2D r) {
    return getPath().intersects(r);
  }

  @Override
  public boolean contains(double x, double y, double w, double h) {
    return getPath().contains(x, y, w, h);
  }

  @Override
  public boolean contains(Rectangle2D r) {
    return getPath().contains(r);
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at) {
    return getPath().getPathIterator(at);
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at, double flatness) {
    return getPath().getPathIterator(at, flatness);
  }

  /**
   * Flattens the quads of a bunch of rectangles.
   * 
   * @param rects
   *          the rects
   * @param transform
   *          the transform
   * @return a float array with the coordinates of the quads fitting the
   *         rectangles.
   */
  public static float[] flattenQuads(List<java.awt.Rectangle> rects, AffineTransform transform) {
    // Eight floats per rectangle, which is four x,y pairs. An empty list gives an empty array.
    float[] result = new float[rects.size() * 8];
    int counter = 0;
    for (java.awt.Rectangle r : rects) {
      QuadShape qs = new QuadShape(r, transform);
      result[counter++] = qs.getPoint4X();
      result[counter++] = qs.getPoint4Y();
      result[counter++] = qs.getPoint3X();
      result[counter++] = qs.getPoint2Y();
      result[counter++] = qs.getPoint1X();
      result[counter++] = qs.getPoint1Y();
      result[counter++] = qs.getPoint2X();
      result[counter++] = qs.getPoint3Y();
    }

    return result;
  }

}
