package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.AWTToolkit;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * Helper-class that describes a corner in a rectangle.
 * Used for calculation of effective corner values from border radii.
 *
 */
final class Corner {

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

  /**
   * The x-coordinate of the first curve point.
   */
  public float cx1;

  /**
   * The y-coordinate of the first curve point.
   */
  public float cy1;

  /**
   * The x-coordinate of the second curve point.
   */
  public float cx2;

  /**
   * The y-coordinate of the second curve point.
   */
  public float cy2;

  /**
   * The corner's type.
   * If this is defined as RECTANGULAR then the corner has
   * no special form and can be described by <code>(x1/y1)</code> and <code>(x2/y2)</code>
   * If this is defined as START_ROUNDED then the corner is rounded and can be described
   * by <code>(x1/y1)</code>, <code>(x2/y2)</code> and the curve point <code>(cx1/cy1)</code>.
   * If this is defined as END_ROUNDED then the corner is rounded and can be described
   * by <code>(x1/y1)</code>, <code>(x2/y2)</code> and the curve point <code>(cx2/cy2)</code>
   * If this is defined as CURVE then the corner is properly rounded and can be
   * described by <code>(x1/y1)</code>, <code>(x2/y2)</code> and
   * the curve point <code>(cx2/cy2)</code>.
   */
  public CornerType type;

  /**
   * Creates a new corner instance.
   */
  public Corner() {
  }

  /**
   * Computes and sets the corner's attributes for a corner that is described
   * by the given start and end points and the distances between them.
   *
   * @param x1        the corner's x-coordinate
   * @param y1        the corner's y-coordinate
   * @param x2        the end of the horizontal line being merged by the corner with a vertical line at <code>y2</code>
   * @param y2        the end of the vertical line being merged by the corner with a horizontal line at <code>x2</code>
   * @param ellipse   the effective ellipse-parameters that have to be used
   *                  to describe the rounded corner. This ellipse is supposed to be
   *                  collapsed if there is no rounded corner
   * @param endRounded true if a corner reaching the ellipse's center should be END_ROUNDED
   *                  instead of CURVE
   */
  public void setCorner(float x1, float y1, float x2, float y2, QuarterEllipse ellipse, boolean endRounded) {
    // A zero radius on either axis yields a rectangular corner; the signs of the radii are only
    // consulted when both are non-zero.
    if (ellipse.radiusX == 0 || ellipse.radiusY == 0) /* no rounded corner */ {
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;

      this.cx1 = x1;
      this.cy1 = y1;
      this.cx2 = x2;
      this.cy2 = y2;

      type = CornerType.RECTANGULAR;
    } else {
      // The sign of each radius encodes the corner's position: positive x means left, positive y
      // means top, so radiusX = 5, radiusY = -5 gives a bottom-left corner.
      if (ellipse.radiusX > 0) {
        if (ellipse.radiusY > 0) {
          /* top-left-corner */
          computeCorner(x1, y1, x2, y2, ellipse, endRounded, -1, -1);
        } else {
          /* bottom-left-corner */
          computeCorner(x1, y1, x2, y2, ellipse, endRounded, -1, 1);
        }
      } else {
        if (ellipse.radiusY > 0) {
          /* top-right-corner */
          computeCorner(x1, y1, x2, y2, ellipse, endRounded, 1, -1);
        } else {
          /* bottom-right-corner */
          computeCorner(x1, y1, x2, y2, ellipse, endRounded, 1, 1);
        }
      }
    }
  }

  /**
   * Computes and sets the corner's attributes for a corner that is described
   * by the given start and end points and the distances between them.
   * This is called by <code>setCorner</code> for corners that actually are rounded.
   *
   * @param x1        the corner's x-coordinate
   * @param y1        the corner's y-coordinate
   * @param x2        the end of the horizontal line being merged by the corner with a vertical line at <code>y2</code>
   * @param y2        the end of the vertical line being merged by the corner with a horizontal line at <code>x2</code>
   * @param ellipse   the effective ellipse-parameters that have to be used
   *                  to describe the rounded corner
   * @param endRounded true if a corner reaching the ellipse's center should be END_ROUNDED
   *                  instead of CURVE
   * @param sx        either -1 or +1 depending on the corner's position at the corresponding
   *                  side of the rectangle
   * @param sy        either -1 or +1 depending on the corner's position at the corresponding
   *                  side of the rectangle
   */
  private void computeCorner(float x1, float y1, float x2, float y2, QuarterEllipse ellipse, boolean endRounded, float sx, float sy) {
    // The signum values are compared with sx and sy to see on which side of each end point the
    // ellipse center lies; a center exactly on an end point gives 0 and never matches.
    float ecx = Math.signum(ellipse.centerX - x2);
    float ecy = Math.signum(ellipse.centerY - y2);
    // The center lies beyond the end point (x2/y2) in the corner's direction, so the end point is
    // moved to the center and the curve runs from there to (x2/y2).
    if (ecx == sx && ecy == sy) {
      /* special case: end-rounded */
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = ellipse.centerX;
      this.y2 = ellipse.centerY;
      this.cx1 = ellipse.centerX;
      this.cy1 = ellipse.centerY;
      this.cx2 = x2;
      this.cy2 = y2;
      type = endRounded ? CornerType.END_ROUNDED : CornerType.CURVE;
    } else {
      // The start point (x1/y1) is tested the same way; if the center is not beyond it either, the
      // ellipse does not reach this corner.
      ecx = Math.signum(ellipse.centerX - x1);
      ecy = Math.signum(ellipse.centerY - y1);
      if (ecx == sx && ecy == sy) {
        ecx = Math.signum(ellipse.centerX - x2);
        // The center lies beyond x2 horizontally, so the corner is cut at the center's
        // x-coordinate.
        if (ecx == sx) {
          /* special case: start-rounded */
          this.x1 = x1;
          this.y1 = y1;
          this.x2 = ellipse.centerX;
          this.y2 = y2;
          this.cx1 = ellipse.centerX;
          this.cy1 = ellipse.centerY;
          this.cx2 = x2;
          this.cy2 = y2;
          type = CornerType.START_ROUNDED;
        } else {
          ecy = Math.signum(ellipse.centerY - y2);
          // Only the y-axis passes the end point, so the corner is cut at the center's
          // y-coordinate instead.
          if (ecy == sy) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = ellipse.centerY;
            this.cx1 = ellipse.centerX;
            this.cy1 = ellipse.centerY;
            this.cx2 = x2;
            this.cy2 = y2;
            type = CornerType.START_ROUNDED;
          } else {
            /* the ellipse's center lies beyond both ends of the corner */
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.cx1 = ellipse.centerX;
            this.cy1 = ellipse.centerY;
            this.cx2 = x2;
            this.cy2 = y2;
            this.type = CornerType.START_ROUNDED;
          }
        }
      } else {
        /* corner is rectangular */

        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;

        this.cx1 = x1;
        this.cy1 = y1;
        this.cx2 = x2;
        this.cy2 = y2;

        type = CornerType.RECTANGULAR;
      }
    }
  }

  /**
   * Indicates whether this corner is rounded.
   *
   * @return true iff the corner is rounded in any way
   */
  public boolean isRounded() {
    return type != CornerType.RECTANGULAR;
  }

  /**
   * Creates a corner-shape from the given shapefactory's data.
   *
   * @param factory the shapefactory used for creating rectangular corner-shapes
   * @return a shape fitting all the corner's parameters
   */
  public Shape createShape(ShapeFactory factory) {
    // A null type, as after the no-argument constructor, throws a NullPointerException here.
    switch (type) {
      case RECTANGULAR:
        return factory.createRectangle(this.x1, this.y1, this.x2, this.y2);
      case START_ROUNDED: {
        GeneralPath path = new GeneralPath();
        // The path runs up the x1 side to cy1, arcs over to (cx1/y1), then closes along the x2
        // side, so cx1 and cy1 must lie between the corner's end points.
        path.moveTo(this.x1, this.y2);
        path.lineTo(this.x1, this.cy1);
        AWTToolkit.circleArcTo(this.x1, this.cy1, this.cx1, this.y1, true, path);
        path.lineTo(this.x2, this.y1);
        path.lineTo(this.x2, this.y2);
        path.closePath();
        return path;
      }
      case END_ROUNDED: {
        GeneralPath path = new GeneralPath();
        path.moveTo(this.x1, this.y1);
        path.lineTo(this.x2, this.y1);
        path.lineTo(this.x2, this.cy2);
        AWTToolkit.circleArcTo(this.x2, this.cy2, this.cx2, this.y2, false, path);
        path.lineTo(this.x1, this.y2);
        path.closePath();
        return path;
      }
      // Unlike the other cases, the first arc spans the whole corner from (x1/y2) to (x2/y1)
      // before the second arc to (cx2/y2).
      case CURVE: {
        GeneralPath path = new GeneralPath();
        path.moveTo(this.x1, this.y2);
        AWTToolkit.circleArcTo(this.x1, this.y2, this.x2, this.y1, true, path);
        path.lineTo(this.x2, this.cy2);
        AWTToolkit.circleArcTo(this.x2, this.cy2, this.cx2, this.y2, false, path);
        path.closePath();
        return path;
      }
      // Only reachable if a constant is added to CornerType without a case here.
      default:
        return null;
    }
  }
}
