/*
 * Models the area of one box corner that an Extent defines. It holds an outer rectangle
 * (left/top/right/bottom), inner coordinates that mark where the rounding ends, and a type naming
 * the shape. init sets all of this and must run before createShape, getPoint or appendCurve, which
 * branch on the type and the chosen corner. createShape closes a full area through ShapeFactory or
 * a GeneralPath with GraphicsUtil Bézier segments. getPoint and appendCurve give the points and
 * curve pieces a caller needs to stitch several corners into one outline. Instances are mutable
 * and can be reinitialised.
 */
package com.dallator.xml.core.view.background;

import com.dallator.util.awt.GraphicsUtil;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

final class CornerPath {
  public float left;
  public float top;
  public float right;
  public float bottom;
  public float innerLeft;
  public float innerTop;
  public float innerRight;
  public float innerBottom;
  public CornerType type;
  /**
   * Stays null for rectangular corners; getPoint and appendCurve only switch on it for rounded
   * types.
   */
  private Corner corner = null;

  public CornerPath() {
  }

  /**
   * A zero radius on either axis gives a plain rectangle. Otherwise the signs of radiusX and
   * radiusY pick the corner. A positive radius means the centre sits before the edge on that axis,
   * so the expected sign passed on is -1. For example, positive x with positive y selects
   * BOTTOM_RIGHT with signs (-1, -1).
   */
  public void init(float left, float top, float right, float bottom, Extent ext, boolean border) {
    if (ext.radiusX == 0 || ext.radiusY == 0) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;

      innerLeft = left;
      innerTop = top;
      innerRight = right;
      innerBottom = bottom;

      type = CornerType.RECTANGULAR;

      corner = null;
    } else if (ext.radiusX > 0) {
      if (ext.radiusY > 0) {
        computeCorner(left, top, right, bottom, ext, border, -1, -1);
        corner = Corner.BOTTOM_RIGHT;
      } else {
        computeCorner(left, top, right, bottom, ext, border, -1, 1);
        corner = Corner.TOP_RIGHT;
      }
    } else {
      if (ext.radiusY > 0) {
        computeCorner(left, top, right, bottom, ext, border, 1, -1);
        corner = Corner.BOTTOM_LEFT;
      } else {
        computeCorner(left, top, right, bottom, ext, border, 1, 1);
        corner = Corner.TOP_LEFT;
      }
    }
  }

  // x and y are the signs the corner origin must have relative to the edges to lie inside the corner
  private void computeCorner(float left, float top, float right, float bottom, Extent corner, boolean border,
                             float x, float y) {
    // dx and dy place the corner origin against the right and bottom edges. If both signs match
    // the expected ones, the origin lies strictly inside, so the outer area ends at the origin and
    // the inner area runs from the origin to the old right/bottom. For example, with edges 0..10,
    // origin (6,6) and signs (-1,-1), this gives outer 0..6 and inner 6..10. Math.signum gives 0
    // for an origin exactly on an edge, which never matches ±1.
    final float dx = corner.originX - right;
    final float sx = Math.signum(dx);
    final float dy = corner.originY - bottom;
    final float sy = Math.signum(dy);
    if (sx == x && sy == y) {
      this.left = left;
      this.top = top;
      this.right = corner.originX;
      this.bottom = corner.originY;
      innerLeft = corner.originX;
      innerTop = corner.originY;
      innerRight = right;
      innerBottom = bottom;
      // A border corner keeps its straight start and only rounds at the end, while a background
      // corner is one curve.
      type = border ? CornerType.END_ROUNDED : CornerType.CURVE;
    } else {
      // When the first test fails, the origin is checked against the left and top edges. If it is
      // inside those, the shape becomes START_ROUNDED, and the outer area is cut at the origin
      // only on the axis where the right/bottom test still matched. If both tests fail, the corner
      // falls back to a full rectangle.
      final float adx = corner.originX - left;
      final float sax = Math.signum(adx);
      final float ady = corner.originY - top;
      final float say = Math.signum(ady);
      if (sax == x && say == y) {
        if (sx == x) {
          this.left = left;
          this.top = top;
          this.right = corner.originX;
          this.bottom = bottom;
          innerLeft = corner.originX;
          innerTop = corner.originY;
          innerRight = right;
          innerBottom = bottom;
          type = CornerType.START_ROUNDED;
        } else if (sy == y) {
          this.left = left;
          this.top = top;
          this.right = right;
          this.bottom = corner.originY;
          innerLeft = corner.originX;
          innerTop = corner.originY;
          innerRight = right;
          innerBottom = bottom;
          type = CornerType.START_ROUNDED;
        } else {
          this.left = left;
          this.top = top;
          this.right = right;
          this.bottom = bottom;
          innerLeft = corner.originX;
          innerTop = corner.originY;
          innerRight = right;
          innerBottom = bottom;
          type = CornerType.START_ROUNDED;
        }
      } else {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        innerLeft = left;
        innerTop = top;
        innerRight = right;
        innerBottom = bottom;
        type = CornerType.RECTANGULAR;
      }
    }
  }

  public boolean isRounded() {
    return type != CornerType.RECTANGULAR;
  }

  /**
   * START_ROUNDED runs up the left side to innerTop and curves to innerLeft on the top edge.
   * END_ROUNDED mirrors this at the bottom-right. CURVE joins an outer curve and an inner curve
   * into one closed region.
   */
  public Shape createShape(ShapeFactory shapeFactory) {
    switch (type) {
      case RECTANGULAR:
        return shapeFactory.rectangle(left, top, right, bottom);
      case START_ROUNDED: {
        final GeneralPath path = new GeneralPath();
        path.moveTo(left, bottom);
        path.lineTo(left, innerTop);
        GraphicsUtil.appendBezierSegment(left, innerTop, innerLeft, top, true, path);
        path.lineTo(right, top);
        path.lineTo(right, bottom);
        path.closePath();
        return path;
      }
      case END_ROUNDED: {
        final GeneralPath path = new GeneralPath();
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.lineTo(right, innerBottom);
        GraphicsUtil.appendBezierSegment(right, innerBottom, innerRight, bottom, false, path);
        path.lineTo(left, bottom);
        path.closePath();
        return path;
      }
      case CURVE: {
        final GeneralPath path = new GeneralPath();
        path.moveTo(left, bottom);
        GraphicsUtil.appendBezierSegment(left, bottom, right, top, true, path);
        path.lineTo(right, innerBottom);
        GraphicsUtil.appendBezierSegment(right, innerBottom, innerRight, bottom, false, path);
        path.closePath();
        return path;
      }
    }

    return null;
  }

  /**
   * Fills the result passed in when there is one, so callers can reuse one point. endPoint chooses
   * the start or end of the corner, and axisX chooses which edge's point is wanted for rounded
   * corners. RECTANGULAR and END_ROUNDED always give the outer corners, and the end of
   * START_ROUNDED is its inner bottom-right.
   */
  public Point2D.Float getPoint(Point2D.Float result, boolean endPoint, boolean axisX) {
    if (result == null) {
      result = new Point2D.Float();
    }

    switch (type) {
      case RECTANGULAR:
      case END_ROUNDED:
        if (endPoint) {
          result.setLocation(right, bottom);
        } else {
          result.setLocation(left, top);
        }
        return result;
      case START_ROUNDED:
        if (endPoint) {
          result.setLocation(innerRight, innerBottom);
          return result;
        }
        break;
      case CURVE:
        break;
      default:
        return null;
    }

    if (endPoint) {
      // Diagonal corners share a layout. TOP_LEFT and BOTTOM_RIGHT give (innerLeft, innerBottom)
      // for X and (innerRight, innerTop) for Y, and the other pair swaps them.
      switch (corner) {
        case TOP_LEFT:
        case BOTTOM_RIGHT:
          if (axisX) {
            result.setLocation(innerLeft, innerBottom);
          } else {
            result.setLocation(innerRight, innerTop);
          }
          return result;
        case TOP_RIGHT:
        case BOTTOM_LEFT:
          if (axisX) {
            result.setLocation(innerRight, innerTop);
          } else {
            result.setLocation(innerLeft, innerBottom);
          }
          return result;
        default:
          break;
      }
    } else {
      switch (corner) {
        case TOP_LEFT:
        case BOTTOM_RIGHT:
          if (axisX) {
            result.setLocation(left, innerTop);
          } else {
            result.setLocation(innerLeft, top);
          }
          return result;
        case TOP_RIGHT:
        case BOTTOM_LEFT:
          if (axisX) {
            result.setLocation(innerLeft, top);
          } else {
            result.setLocation(left, innerTop);
          }
          return result;
        default:
          break;
      }
    }
    return null;
  }

  /**
   * START_ROUNDED falls through on purpose into the CURVE case, but only forward. Forward draws
   * the outer curve from left/innerTop to innerLeft/top; reverse draws the inner curve. Returns
   * true only when a segment was appended, so callers must draw their own edge for false.
   */
  @SuppressWarnings({"MagicConstant", "fallthrough"})
  public boolean appendCurve(Path2D result, boolean reverse) {
    switch (type) {
      case START_ROUNDED:
        if (reverse) {
          return false;
        }
      case CURVE:
        if(reverse) {
          switch(corner) {
            case TOP_LEFT:
            case BOTTOM_RIGHT:
              GraphicsUtil.appendBezierSegment(innerLeft, innerBottom, innerRight, innerTop, false, result);
              break;
            case TOP_RIGHT:
            case BOTTOM_LEFT:
              GraphicsUtil.appendBezierSegment(innerRight, innerTop, innerLeft, innerBottom, true, result);
              break;
          }
        } else {
          switch(corner) {
            case TOP_LEFT:
            case BOTTOM_RIGHT:
              GraphicsUtil.appendBezierSegment(left, innerTop, innerLeft, top, true, result);
              break;
            case TOP_RIGHT:
            case BOTTOM_LEFT:
              GraphicsUtil.appendBezierSegment(innerLeft, top, left, innerTop, false, result);
              break;
          }
        }
        return true;
    }

    return false;
  }

  /**
   * Says which part of the outer rectangle is rounded: none, its start, its end, or a single
   * curve.
   */
  private enum CornerType {
    RECTANGULAR,
    START_ROUNDED,
    END_ROUNDED,
    CURVE,
  }

  private enum Corner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
  }
}
