package com.dallator.xml.core.view.css.gradient;

import com.dallator.xml.core.view.css.CssLength;

import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * Models a radial gradient, which is rendered within an elliptical area.
 */
public final class RadialGradient extends Gradient {

  /** No shape is currently specified. */
  public static final int SHAPE_NONE = 0;
  /** The shape of the ellipse is adjusted to the element's size. */
  public static final int SHAPE_AUTO = 1;
  /** A circle is used as shape of the gradient. */
  public static final int SHAPE_CIRCLE = 2;
  /** An ellipse is used as shape of the gradient. */
  public static final int SHAPE_ELLIPSE = 3;

  /** No size mode is currently specified. */
  public static final int SIZE_UNSET = 0;
  /** Uses the smallest value of the possible distances between the ellipse's center and a side of the target area. */
  public static final int SIZE_CLOSEST_SIDE = 1;
  /** Uses the largest value of the possible distances between the ellipse's center and a side of the target area. */
  public static final int SIZE_FARTHEST_SIDE = 2;
  /** Uses the smallest value of the possible distances between the ellipse's center and a corner of the target area. */
  public static final int SIZE_CLOSEST_CORNER = 3;
  /** Uses the largest value of the possible distances between the ellipse's center and a corner of the target area. */
  public static final int SIZE_FARTHEST_CORNER = 4;

  private int shape;
  private int sizeMode;
  private CssLength startExtent;
  private CssLength endExtent;
  private CssLength radiusX, radiusY;

  /**
   * Creates a new radial gradient.
   *
   * By default, the gradient's shape is {@link #SHAPE_AUTO},
   * and the size mode is {@link #SIZE_FARTHEST_CORNER}.
   */
  public RadialGradient() {
    shape = SHAPE_AUTO;
    sizeMode = SIZE_FARTHEST_CORNER;
  }

  /**
   * Sets the gradient's shape in terms of an ellipse.
   *
   * @param shape One of {@link #SHAPE_AUTO}, {@link #SHAPE_CIRCLE}, {@link #SHAPE_ELLIPSE}, or {@link #SHAPE_NONE}
   */
  public void setShape(final int shape) {
    if (shape != this.shape) {
      this.shape = shape;
      // Every setter clears the cached paint, because each property changes the geometry.
      clearCache();
    }
  }

  /**
   * Retrieves the gradient's shape, which is used when this gradient is applied to a region.
   *
   * @return One of {@link #SHAPE_AUTO}, {@link #SHAPE_CIRCLE}, {@link #SHAPE_ELLIPSE}, or {@link #SHAPE_NONE}.
   */
  public int getShape() {
    return shape;
  }

  /**
   * Specifies how the ellipse bounds.
   * The size mode determines how the size of the ellipse that is used when applied to a region is computed.
   *
   * @param sizeMode One of {@link #SIZE_CLOSEST_SIDE}, {@link #SIZE_CLOSEST_CORNER},
   *                 {@link #SIZE_FARTHEST_SIDE}, {@link #SIZE_FARTHEST_CORNER}, or {@link #SIZE_UNSET}.
   */
  public void setSizeMode(final int sizeMode) {
    if (sizeMode != this.sizeMode) {
      this.sizeMode = sizeMode;
      clearCache();
    }
  }

  /**
   * Retrieves how the size of the gradient shape is computed when applying this gradient to a region.
   *
   * @return One of {@link #SIZE_CLOSEST_SIDE}, {@link #SIZE_CLOSEST_CORNER}, {@link #SIZE_FARTHEST_SIDE},
   *                 {@link #SIZE_FARTHEST_CORNER}, or {@link #SIZE_UNSET}.
   */
  public int getSizeMode() {
    return sizeMode;
  }

  /**
   * Sets the explicit size of the gradient shape.
   * This value defines the horizontal radius, and also the vertical radius if no end extent is set.
   *
   * @param extent The explicit size of the shape.
   */
  public void setStartExtent(final CssLength extent) {
    if (extent != startExtent) {
      startExtent = extent;
      clearCache();
    }
  }

  /**
   * Retrieves the explicit size of the gradient shape.
   *
   * @return The horizontal radius of the shape, or <i>null</i> if not set.
   */
  public CssLength getStartExtent() {
    return startExtent;
  }

  /**
   * Sets the explicit vertical radius of the gradient shape.
   * Without an end extent, the start extent is used for both directions.
   *
   * @param extent The vertical radius of the shape.
   */
  public void setEndExtent(final CssLength extent) {
    if (extent != endExtent) {
      endExtent = extent;
      clearCache();
    }
  }

  /**
   * Retrieves the explicit vertical radius of the gradient shape.
   *
   * @return The vertical radius of the shape, or <i>null</i> if not set.
   */
  public CssLength getEndExtent() {
    return endExtent;
  }

  /**
   * Sets the horizontal position of the gradient's center.
   *
   * @param radiusX The center position in x-direction.
   */
  public void setRadiusX(final CssLength radiusX) {
    if (radiusX != this.radiusX) {
      this.radiusX = radiusX;
      clearCache();
    }
  }

  /**
   * Retrieves the horizontal position of the gradient's center.
   *
   * @return The center position in x-direction.
   */
  public CssLength getRadiusX() {
    return radiusX;
  }

  /**
   * Sets the vertical position of the gradient's center.
   *
   * @param radiusY The center position in y-direction.
   */
  public void setRadiusY(final CssLength radiusY) {
    if (radiusY != this.radiusY) {
      this.radiusY = radiusY;
      clearCache();
    }
  }

  /**
   * Retrieves the vertical position of the gradient's center.
   *
   * @return The center position in y-direction.
   */
  public CssLength getRadiusY() {
    return radiusY;
  }

  @Override
  protected Paint createPaint(final float x, final float y, final float width, final float height) {
    switch (getStopCount()) {
    case 0:
      return null;
    case 1:
      getStop(0).getColor();
      break;
    }

    Ellipse2D.Float ellipse = computeBounds(x, y, width, height);
    Point2D.Float center = new Point2D.Float((float) ellipse.getCenterX(), (float) ellipse.getCenterY());
    float radiusXAbs = (float) ellipse.getWidth() / 2f;
    float radiusYAbs = (float) ellipse.getHeight() / 2f;
    // The paint is built as a circle of the larger radius, squeezed by the transform into the
    // ellipse.
    float radius = Math.max(radiusXAbs, radiusYAbs);
    AffineTransform transform = new AffineTransform();
    // Scaling happens about the center: translate there, scale, then translate back.
    transform.translate(center.getX(), center.getY());
    if (radiusYAbs < radiusXAbs) {
      transform.scale(1, radiusYAbs / radiusXAbs);
    }
    else if (radiusXAbs < radiusYAbs) {
      transform.scale(radiusXAbs / radiusYAbs, 1);
    }
    transform.translate(-center.getX(), -center.getY());

    // Repeating gradients cycle through the paint, so the stops are reflected into one period;
    // otherwise the part before 0 is cut off.
    ColorStops colorStops = new ColorStops(this, radius, isRepeating() ? ColorStops.MODE_REFLECT : ColorStops.MODE_REPEAT);

    // If all color stops share one color, return it as single color.
    if (colorStops.isSingleColor()) {
      // A single color avoids building a gradient paint at all.
      return colorStops.getColors()[0];
    }

    // If the gradient has no size, use the average color instead.
    if (isZeroRadius(colorStops)) {
      // A zero length cannot go into RadialGradientPaint, so the averaged color is used instead.
      return colorStops.getAverageColor();
    }

    return new RadialGradientPaint(
        center, colorStops.getLength(), center,
        colorStops.getPositions(),
        colorStops.getColors(),
        isRepeating() ? MultipleGradientPaint.CycleMethod.REPEAT : MultipleGradientPaint.CycleMethod.NO_CYCLE,
        MultipleGradientPaint.ColorSpaceType.SRGB, transform);
  }

  private Ellipse2D.Float computeBounds(float x, float y, float width, float height) {
    // Despite the names, radiusX and radiusY resolve to the center offset inside the box.
    float radiusXRel = resolveLength(radiusX, width);
    float radiusYRel = resolveLength(radiusY, height);
    float xRel = x + radiusXRel;
    float yRel = y + radiusYRel;
    boolean circle = resolveShape() == SHAPE_CIRCLE;
    float radiusXAbs = resolveRadius(width, height, radiusXRel, radiusYRel, circle, false);
    float radiusYAbs = resolveRadius(width, height, radiusXRel, radiusYRel, circle, true);

    Ellipse2D.Float ellipse = new Ellipse2D.Float(
                xRel - radiusXAbs,
                yRel - radiusYAbs,
                radiusXAbs * 2,
                radiusYAbs * 2);
    return ellipse;
  }

  private float resolveLength(CssLength radius, float max) {
    float length;
    if (radius != null) {
      radius.setReferenceLength(max);
      length = radius.getResolvedValue();
    }
    else {
      // initialize to 50%
      length = max / 2;
    }
    return length;
  }

  private int resolveShape() {
    int resolvedShape = shape;
    if (shape == SHAPE_AUTO) {
      // Shape auto becomes a circle only when a single extent is set; otherwise it is an ellipse.
      if (startExtent != null && endExtent == null) {
        resolvedShape = SHAPE_CIRCLE;
      }
      else {
        resolvedShape = SHAPE_ELLIPSE;
      }
    }
    return resolvedShape;
  }

  private float resolveRadius(float width, float height, float relX, float relY, boolean resolveCircle, boolean resolveY) {
    CssLength ext = selectExtent(resolveY);
    float radius;
    if (ext != null) {
      if (resolveCircle) {
        // For a circle, a percentage extent is taken of the smaller box side.
        ext.setReferenceLength(Math.min(width, height));
      }
      else {
        ext.setReferenceLength(resolveY ? height : width);
      }
      radius = ext.getResolvedValue();
    }
    else {
      switch(sizeMode) {
      case SIZE_CLOSEST_SIDE:
        radius = linearRadius(width, height, relX, relY, resolveCircle, resolveY, false);
        break;
      case SIZE_FARTHEST_SIDE:
        radius = linearRadius(width, height, relX, relY, resolveCircle, resolveY, true);
        break;
      case SIZE_CLOSEST_CORNER:
        radius = ellipticalRadius(width, height, relX, relY, resolveCircle, resolveY, false);
        break;
      case SIZE_FARTHEST_CORNER:
        radius = ellipticalRadius(width, height, relX, relY, resolveCircle, resolveY, true);
        break;
      default:
        // SIZE_UNSET, or any unknown mode, gives radius 0, which ends in the average color.
        radius = 0;
      }
    }
    return radius;
  }

  private CssLength selectExtent(boolean resolveY) {
    CssLength ext;
    if (resolveY && endExtent != null) {
      ext = endExtent;
    }
    else {
      ext = startExtent;
    }
    return ext;
  }

  private float linearRadius(float width, float height, float relX, float relY, boolean resolveCircle, boolean resolveY, boolean far) {
    float radius;
    if (resolveCircle) {
      // A circle takes the smaller of the two side distances for closest-side and the larger
      // for farthest-side.
      radius = far ? Math.max(
          edgeDistance(width, relX, far),
          edgeDistance(height, relY, far)) : Math.min(
          edgeDistance(width, relX, far),
          edgeDistance(height, relY, far));
    }
    else {
      radius = resolveY ? edgeDistance(height, relY, far) : edgeDistance(width, relX, far);
    }
    return radius;
  }

  private float ellipticalRadius(float width, float height, float relX, float relY, boolean resolveCircle, boolean resolveY, boolean far) {
    float radius, edgeDistX, edgeDistY, eccentricity, length, direction;
    if (resolveCircle) {
      edgeDistX = edgeDistance(width, relX, far);
      edgeDistY = edgeDistance(height, relY, far);
      // For a circle, the corner distance is the hypotenuse; for example, sides 30 and 40 give 50.
      radius = (float) Math.sqrt(edgeDistX * edgeDistX + edgeDistY * edgeDistY);
    }
    else {
      edgeDistX = edgeDistance(width, relX, far);
      edgeDistY = edgeDistance(height, relY, far);
      boolean inverse = edgeDistY > edgeDistX;
      if (inverse) {
        // Eccentricity is taken of the ellipse whose semi-axes are the two edge distances.
        eccentricity = (float) Math.sqrt(edgeDistY * edgeDistY - edgeDistX * edgeDistX) / edgeDistY;
      }
      else {
        eccentricity = (float) Math.sqrt(edgeDistX * edgeDistX - edgeDistY * edgeDistY) / edgeDistX;
      }
      // the ellipse keeps the aspect ratio of the edge distances and passes through the corner
      edgeDistX = edgeDistance(width, relX, far);
      edgeDistY = edgeDistance(height, relY, far);
      if (inverse) {
        // Scales that ellipse so that it passes through the corner while keeping its eccentricity.
        length = (float) Math.sqrt((edgeDistY * edgeDistY + edgeDistX * edgeDistX - edgeDistY * edgeDistY * eccentricity * eccentricity) / (1 - eccentricity * eccentricity));
      }
      else {
        length = (float) Math.sqrt((edgeDistY * edgeDistY + edgeDistX * edgeDistX - edgeDistX * edgeDistX * eccentricity * eccentricity) / (1 - eccentricity * eccentricity));
      }
      // the shorter direction uses the minor axis
      if (resolveY ^ inverse) {
        direction = length * (float) Math.sqrt(1 - eccentricity * eccentricity);
      }
      else {
        direction = length;
      }
      radius = direction;
    }
    return radius;
  }

  private float edgeDistance(float max, float rel, boolean far) {
    float dist;
    // Near the start of the axis, the near edge is at 0 and the far edge at max; this is mirrored
    // past the middle.
    if (rel < max / 2f) {
      dist = far ? (max - rel) : rel;
    }
    else {
      dist = far ? rel : (max - rel);
    }
    return dist;
  }

  private boolean isZeroRadius(ColorStops colorStops) {
    return colorStops.getLength() == 0;
  }
}
