/*
 * Builds an AWT linear gradient paint for a box from either an angle or a corner direction.
 * createPaint turns the direction into radians and finds the two points where the gradient line,
 * through the box centre, reaches the box edge on opposite sides. It then hands the stops to
 * ColorStops, which supplies a single color or positions, colors and a radius used to shorten the
 * line. The setters clear the inherited paint cache only when a value actually changes.
 */
package com.dallator.xml.core.view.css.gradient;

import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public final class LinearGradient extends GradientDescriptor {

  public enum Direction {
    UNDEFINED,
    MANUAL,
    TO_TOP_RIGHT,
    TO_BOTTOM_RIGHT,
    TO_BOTTOM_LEFT,
    TO_TOP_LEFT;
  }

  /**
   * The default of 180 degrees is used as is when direction is MANUAL. It gives pi radians, so the
   * paint runs from the top centre to the bottom centre of the box.
   */
  private float angle = 180;

  private Direction direction = Direction.MANUAL;

  public void setAngle(float angle) {
    if (angle != this.angle) {
      this.angle = angle;
      clearCache();
    }
  }

  public float getAngle() {
    return angle;
  }

  public void setDirection(Direction direction) {
    if (direction != this.direction) {
      this.direction = direction;
      clearCache();
    }
  }

  public Direction getDirection() {
    return direction;
  }

  @Override
  protected Paint createPaint(float x, float y, float width, float height) {
    switch (getStopCount()) {
      case 0:
        return null;
      case 1:
        ColorStop stop = getStop(0);
        stop.getColor();
      default:
    }
    float angleRadians = computeAngle(x, y, width, height);

    Point2D.Float point1 = computeEndPoint(x, y, width, height, angleRadians);
    // The opposite end lies at the angle plus pi. The paint runs from this point, point2, towards
    // point1.
    Point2D.Float point2 = computeEndPoint(x, y, width, height, (float) (angleRadians + Math.PI));

    float deltaX = point1.x - point2.x;
    float deltaY = point1.y - point2.y;
    float gradientLength = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

    ColorStops colorStops = new ColorStops(this, gradientLength, isRepeating() ? ColorStops.Spread.MIN_TO_MAX : ColorStops.Spread.DISABLED);
    if (colorStops.hasSingleColor()) {
      return colorStops.getColors()[0];
    }
    else {
      float scaleFactor = colorStops.getRadius() / gradientLength;

      point1.x = point2.x + deltaX * scaleFactor;
      point1.y = point2.y + deltaY * scaleFactor;

      // LinearGradientPaint rejects equal start and end points, so a zero-length line falls back
      // to the average color.
      if (pointsEqual(point2, point1, colorStops)) {
        return colorStops.averageColor();
      }
      else {
        return new LinearGradientPaint(point2, point1, colorStops.getPositions(), colorStops.getColors(), isRepeating() ? MultipleGradientPaint.CycleMethod.REPEAT : MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, new AffineTransform());
      }
    }
  }

  /**
   * Corner directions are derived from the box proportions, measured clockwise from straight up.
   * For example, TO_TOP_RIGHT on a 100 by 100 box gives pi/2 - atan2(100, 100) = pi/4, which is 45
   * degrees.
   */
  private float computeAngle(float x, float y, float width, float height) {
    switch (direction) {
      case TO_TOP_RIGHT:
        return (float) (0.5 * Math.PI - Math.atan2(width, height));
      case TO_BOTTOM_RIGHT:
        return (float) (0.5 * Math.PI - Math.atan2(-width, height));
      case TO_BOTTOM_LEFT:
        return (float) (0.5 * Math.PI - Math.atan2(-width, -height));
      case TO_TOP_LEFT:
        return (float) (2.5 * Math.PI - Math.atan2(width, -height));
      default:
        return (float) Math.toRadians(angle);
    }
  }

  /**
   * Projects the half diagonal onto the gradient direction to get the distance yp from the centre
   * to the end point, then splits yp into x and y offsets. Screen y grows downward, so deltaY is
   * subtracted. For 180 degrees on a 100 by 50 box, yp comes out at about 25, the half height,
   * which places the point at the bottom centre.
   */
  private Point2D.Float computeEndPoint(float x, float y, float width, float height, float angleRadians) {
    float halfWidth = width / 2.0f;
    float halfHeight = height / 2.0f;
    float diagonalLength = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
    float remainder = (float) (angleRadians % (0.5 * Math.PI));

    if (remainder < 0) {
      remainder = (float) (2 * Math.PI - remainder);
    }

    float alpha = (float) Math.atan2(halfHeight, halfWidth);
    float remainder2;
    if ((int) (angleRadians / (0.5 * Math.PI)) % 2 != 0) {
      remainder2 = alpha - remainder;
    }
    else {
      remainder2 = (float) (0.5 * Math.PI) - alpha - remainder;
    }

    float yp = (float) (Math.cos(remainder2) * diagonalLength);
    float x2 = (float) (0.5 * Math.PI - angleRadians);
    float deltaX = (float) (Math.cos(x2) * yp);
    float deltaY = (float) (Math.sin(x2) * yp);
    return new Point2D.Float(x + halfWidth + deltaX, y + halfHeight - deltaY);
  }

  private boolean pointsEqual(Point2D.Float point1, Point2D.Float point2, ColorStops colorStops) {
    return point1.equals(point2);
  }

}
