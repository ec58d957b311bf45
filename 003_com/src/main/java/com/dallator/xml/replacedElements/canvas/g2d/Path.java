/*
 * Builds a canvas-style path in device space. Each drawing call maps its user-space points through
 * the canvas state's current transform before appending them to a Path2D, while lastPoint keeps
 * the untransformed end point, or null while no subpath has begun. Arcs are approximated by cubic
 * Bezier segments from computeArcSegment, built in user space and transformed as a whole before
 * they are appended. getShape maps the stored path back through the inverse of a given transform,
 * or returns it unchanged when that transform is null; getBounds and isPointInPath use that. Only
 * beginPath discards geometry; every other call appends.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import org.w3c.dom.DOMException;

final class Path {

  private static final double TWO_PI = 2*Math.PI;
  private static final double HALF_PI = 0.5*Math.PI;

  private final CanvasContext2D canvas;
  private final Path2D.Double path = new Path2D.Double();
  /**
   * Held in user coordinates, while path holds device coordinates. Null means the path is empty,
   * which closePath and getShape check.
   */
  private Point2D.Double lastPoint;

  public Path(CanvasContext2D canvas) {
    this.canvas = canvas;
  }

  public void beginPath() {
    path.reset();
    lastPoint = null;
  }

  public void closePath() {
    if (lastPoint != null) {
      path.closePath();
    }
  }

  public Shape getShape(AffineTransform transform) {
    if (lastPoint != null) {
      if (transform == null) {
        transform = new AffineTransform();
      }
      try {
        // If the transform cannot be inverted, the catch falls through and the device-space path
        // is returned as is.
        return transform.createInverse().createTransformedShape(path);
      } catch (NoninvertibleTransformException ignore) {}
      return path;
    }
    return null;
  }

  public Rectangle getBounds() {
    Shape shape = getShape(null);
    if (shape != null) {
      return shape.getBounds();
    }
    return null;
  }

  public boolean isPointInPath(double x, double y) {
    Shape shape = getShape(null);
    if (shape != null) {
      return shape.contains(x, y);
    }
    return false;
  }

  public void moveTo(double x, double y) {
    Point2D.Double p = canvas.state.transformPoint(x, y);
    path.moveTo(p.x, p.y);
    lastPoint = new Point2D.Double(x, y);
  }

  public void lineTo(double x, double y) {
    // With no current subpath, the line's own end point becomes the start, giving a zero-length
    // first segment.
    ensureSubpath(x, y, false);
    Point2D.Double p = canvas.state.transformPoint(x, y);
    path.lineTo(p.x, p.y);
    lastPoint = new Point2D.Double(x, y);
  }

  public void quadraticCurveTo(double cpx, double cpy, double x, double y) {
    // On an empty path, the curve starts at its first control point.
    ensureSubpath(cpx, cpy, false);
    Point2D.Double pcp = canvas.state.transformPoint(cpx, cpy);
    Point2D.Double p = canvas.state.transformPoint(x, y);
    path.quadTo(pcp.x, pcp.y, p.x, p.y);
    lastPoint = new Point2D.Double(x, y);
  }

  public void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y) {
    ensureSubpath(cp1x, cp1y, false);
    Point2D.Double pcp1 = canvas.state.transformPoint(cp1x, cp1y);
    Point2D.Double pcp2 = canvas.state.transformPoint(cp2x, cp2y);
    Point2D.Double p = canvas.state.transformPoint(x, y);
    path.curveTo(pcp1.x, pcp1.y, pcp2.x, pcp2.y, p.x, p.y);
    lastPoint = new Point2D.Double(x, y);
  }

  public void arcTo(double x1, double y1, double x2, double y2, double radius) {
    // true is passed because lastPoint is read next. On an empty path, r then equals p1, so the
    // collinear test below adds only a line.
    ensureSubpath(x1, y1, true);

    Point2D.Double r = new Point2D.Double(lastPoint.x, lastPoint.y);
    Point2D.Double p1 = new Point2D.Double(x1, y1);
    Point2D.Double p2 = new Point2D.Double(x2, y2);
    // Coincident or collinear points leave no corner to round, so a straight line to (x1, y1) is
    // added instead.
    if ((r.x-p1.x)*(p2.y-p1.y)-(r.y-p1.y)*(p2.x-p1.x) == 0) {
      lineTo(x1, y1);
      return;
    }
    double pattern1 = r.distance(p1);
    double pattern2 = r.distance(p2);
    double pattern3 = p1.distance(p2);
    // The law of cosines gives theta, the corner angle at p1. For example, with r=(0,0),
    // p1=(10,0), p2=(10,10): a=(100+100-200)/200=0, theta=pi/2, alpha=pi/4 and beta=radius.
    double a = (pattern1*pattern1+pattern3*pattern3-pattern2*pattern2)/(2*pattern1*pattern3);
    double theta = Math.acos(a);
    double alpha = HALF_PI-0.5*theta;
    // beta is the distance from p1 along each ray to the tangent points; o1 is the one on the ray
    // toward r, which is (10-radius, 0) in the example.
    double beta = Math.tan(alpha)*radius;
    Point2D.Double m1 = new Point2D.Double((r.x-p1.x)/pattern1, (r.y-p1.y)/pattern1);
    Point2D.Double m2 = new Point2D.Double((p2.x-p1.x)/pattern3, (p2.y-p1.y)/pattern3);
    Point2D.Double o1 = new Point2D.Double(p1.x+m1.x*beta, p1.y+m1.y*beta);
    Point2D.Double m12;
    // Signed turn from m1 to m2, in (-pi, pi]; its sign picks which side of the corner the centre
    // lies on. In the example it is -pi/2, which puts the centre at (10-radius, radius).
    double gamma = angleBetween(m1, m2);

    // Adjust center of arc
    if (gamma < 0) {
      m12 = new Point2D.Double(m1.y, -m1.x);
    } else {
      m12 = new Point2D.Double(-m1.y,  m1.x);
    }

    Point2D.Double center = new Point2D.Double(o1.x+m12.x*radius, o1.y+m12.y*radius);
    // The arc sweeps 2*alpha, which equals pi-theta, as two alpha-wide segments around this angle.
    // In the example, rotation is 7pi/4, so the segments run from 3pi/2, which is o1, to 2pi,
    // which is (10, radius).
    double rotation = angleOf(new Point2D.Double(p1.x-center.x, p1.y-center.y));
    Path2D.Double path = new Path2D.Double();
    double[] pts = new double[8];
    path.moveTo(r.x, r.y);
    path.lineTo(o1.x, o1.y);
    if (gamma < 0) {
      computeArcSegment(center.x, center.y, radius, rotation-alpha, alpha, pts, false);
      path.curveTo(pts[2], pts[3], pts[4], pts[5], pts[6], pts[7]);
      computeArcSegment(center.x, center.y, radius, rotation, alpha, pts, false);
      path.curveTo(pts[2], pts[3], pts[4], pts[5], pts[6], pts[7]);
      lastPoint = new Point2D.Double(pts[6], pts[7]);
    } else {
      computeArcSegment(center.x, center.y, radius, rotation, alpha, pts, false);
      // Control points are taken in reverse order, so each segment is walked from its end back to
      // its start and the curve still leaves from o1.
      path.curveTo(pts[4], pts[5], pts[2], pts[3], pts[0], pts[1]);
      computeArcSegment(center.x, center.y, radius, rotation-alpha, alpha, pts, false);
      path.curveTo(pts[4], pts[5], pts[2], pts[3], pts[0], pts[1]);
      lastPoint = new Point2D.Double(pts[0], pts[1]);
    }
    path.transform(canvas.state.getTransform());
    // With connect set, the local path's leading moveTo becomes a line from the current point, so
    // the arc joins the current subpath.
    this.path.append(path, true);
  }

  public void arc(double x, double y, double radius, double startAngle, double endAngle, boolean anticlockwise) {
    if (radius < 0) {
      throw new DOMException(DOMException.INDEX_SIZE_ERR, "Radius cannot be negative");
    }
    double sweep;
    if (anticlockwise) {
      // sweep is measured in the drawing direction, so a positive value runs the way requested.
      sweep = startAngle-endAngle;
    } else {
      sweep = endAngle-startAngle;
    }
    while (sweep < -TWO_PI) {
      sweep += TWO_PI;
    }
    double alpha = 0;
    int n = 0;
    // A sweep of a full turn or more draws four quarter segments: alpha pi/2 plus three more.
    if (sweep >= TWO_PI || sweep <= -TWO_PI) {
      // Full circle
      alpha = HALF_PI;
      n = 3;
    } else if (sweep < 0) {
      // A negative sweep wraps to its positive equivalent. For example, -pi/2 becomes 3pi/2, which
      // gives n=3 and alpha=0, so the first segment is skipped.
      sweep = TWO_PI+sweep%TWO_PI;
      n = (int)Math.floor(sweep/HALF_PI);
      alpha = sweep-n*HALF_PI;
    } else if (sweep > 0) {
      // This keeps alpha in (0, pi/2]. For example, a sweep of 0.6pi gives n=1 and alpha=0.1pi,
      // and a sweep of pi gives n=1 and alpha=pi/2.
      n = (int)Math.ceil(sweep/HALF_PI)-1;
      alpha = sweep-n*HALF_PI;
    }

    Path2D.Double path = new Path2D.Double();
    double[] pts = new double[8];
    // Computed even when alpha is 0, because pts[0..1] supplies the arc's start point.
    computeArcSegment(x, y, radius, startAngle, alpha, pts, anticlockwise);
    path.moveTo(pts[0], pts[1]);
    if (sweep != 0) {
      if (alpha != 0) {
        path.curveTo(pts[2], pts[3], pts[4], pts[5], pts[6], pts[7]);
      }
      for (int n1 = 0; n1 < n; n1++) {
        double angle;
        if (anticlockwise) {
          angle = startAngle-(alpha+n1*HALF_PI);
        } else {
          angle = startAngle+(alpha+n1*HALF_PI);
        }
        computeArcSegment(x, y, radius, angle, HALF_PI, pts, anticlockwise);
        path.curveTo(pts[2], pts[3], pts[4], pts[5], pts[6], pts[7]);
      }
    }
    path.transform(canvas.state.getTransform());
    this.path.append(path, true);
    // pts[6..7] is the end of the last segment computed, in user space. For a zero sweep it is the
    // start point.
    lastPoint = new Point2D.Double(pts[6], pts[7]);
  }

  public void rect(double x, double y, double w, double h) {
    Point2D.Double p1 = canvas.state.transformPoint(x,   y);
    Point2D.Double p2 = canvas.state.transformPoint(x+w, y);
    Point2D.Double p3 = canvas.state.transformPoint(x+w, y+h);
    Point2D.Double p4 = canvas.state.transformPoint(x,   y+h);
    path.moveTo(p1.x, p1.y);
    path.lineTo(p2.x, p2.y);
    path.lineTo(p3.x, p3.y);
    path.lineTo(p4.x, p4.y);
    path.closePath();
    // Starting a new subpath at the rect's first corner lets later lineTo calls continue from (x,
    // y), matching lastPoint.
    path.moveTo(p1.x, p1.y);
    lastPoint = new Point2D.Double(x, y);
  }

  private void ensureSubpath(double x, double y, boolean updateLastPoint) {
    if (lastPoint == null) {
      Point2D.Double p = canvas.state.transformPoint(x, y);
      path.moveTo(p.x, p.y);
      if (updateLastPoint) {
        lastPoint = new Point2D.Double(x, y);
      }
    }
  }

  private double angleBetween(Point2D.Double a, Point2D.Double b) {
    double angleA = angleOf(a);
    double angleB = angleOf(b);
    double theta = positiveAngleDelta(angleA, angleB);
    if (theta > Math.PI) {
      theta = theta-TWO_PI;
    }
    return theta;
  }

  private double angleOf(Point2D.Double a) {
    // Result lies in [0, 2pi). For example, (-1,-1) gives asin(-1/sqrt 2) = -pi/4, and then
    // pi+pi/4 = 5pi/4.
    double theta = Math.asin(a.y/Math.sqrt(a.x*a.x+a.y*a.y));
    if (a.y >= 0) {
      if (a.x >= 0) {
        return +theta;
      }
      return Math.PI-(theta);
    } else {
      if (a.x >= 0) {
        return TWO_PI+theta;
      }
      return Math.PI-(theta);
    }
  }

  private double positiveAngleDelta(double angle1, double angle2) {
    // Counterclockwise delta from angle1 to angle2 in [0, 2pi), for example from 3pi/2 to pi/2
    // gives pi.
    if (angle2 >= angle1) {
      return angle2-angle1;
    } else {
      return TWO_PI-(angle1-angle2);
    }
  }


  // Computes the four points of a cubic Bezier curve approximating a circular arc segment
  private void computeArcSegment(double cx, double cy, double r, double startAngle, double sweepAngle, double[] points, boolean anticlockwise) {
    // The segment is built around its middle angle phi: the endpoints and control points are the
    // radius vector at phi rotated by plus or minus the half sweep. So pts[0..1] is always at
    // startAngle and pts[6..7] at the far end, in either direction.
    double halfSweep = sweepAngle/2;

    double cosD2 = Math.cos(halfSweep);
    double sinD2 = -Math.sin(halfSweep);

    double p1 = (4-cosD2)/3;
    double p2 = (1-cosD2)*(3-cosD2)/(3*sinD2);
    double p3 = p1;
    double p4 = -p2;
    double p5 = cosD2;
    double p6 = -sinD2;

    double phi;
    if (anticlockwise) {
      phi = startAngle-halfSweep;
    } else {
      phi = startAngle+halfSweep;
    }
    double x = r * Math.cos(phi);
    double y = r * Math.sin(phi);
    double x_0 = cx + cosD2*x - sinD2*y;
    double y_0 = cy + cosD2*y + sinD2*x;
    double x_1 = cx + p1*x - p2*y;
    double y_1 = cy + p1*y + p2*x;
    double x_2 = cx + p3*x - p4*y;
    double y_2 = cy + p3*y + p4*x;
    double x_3 = cx + p5*x - p6*y;
    double y_3 = cy + p5*y + p6*x;

    if (anticlockwise) {
      points[0] = x_3;
      points[1] = y_3;
      points[2] = x_2;
      points[3] = y_2;
      points[4] = x_1;
      points[5] = y_1;
      points[6] = x_0;
      points[7] = y_0;
    } else {
      points[0] = x_0;
      points[1] = y_0;
      points[2] = x_1;
      points[3] = y_1;
      points[4] = x_2;
      points[5] = y_2;
      points[6] = x_3;
      points[7] = y_3;
    }
  }

}
