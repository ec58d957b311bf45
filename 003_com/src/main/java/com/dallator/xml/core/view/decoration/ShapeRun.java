/*
 * Draws one Java2D shape with a given paint, filling it when no stroke is supplied and outlining
 * it with the stroke otherwise. Its extent is fixed at construction from the shape's bounds, so
 * the getters do no geometry work. While painting it overrides two rendering hints and then
 * restores them.
 */
package com.dallator.xml.core.view.decoration;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

final class ShapeRun extends DecorationShape {

  private final Shape shape;
  private final Paint paint;
  private final Stroke stroke;
  private final Rectangle2D bounds;

  public ShapeRun(Shape shape, Paint paint) {
    this.shape = shape;
    this.paint = paint;
    stroke = null;
    bounds = shape.getBounds2D();
  }

  /**
   * Bounds come from the stroked outline so line width counts; for a BasicStroke of width 2 around
   * a 10 by 10 rectangle the bounds grow by 1 on each side, giving 12 by 12.
   */
  public ShapeRun(Shape shape, Paint paint, Stroke stroke) {
    this.shape = shape;
    this.paint = paint;
    this.stroke = stroke;
    bounds = stroke.createStrokedShape(shape).getBounds2D();
  }

  @Override
  public float getMinX() {
    return (float) bounds.getMinX();
  }

  @Override
  public float getMinY() {
    return (float) bounds.getMinY();
  }

  @Override
  public float getMaxX() {
    return (float) bounds.getMaxX();
  }

  @Override
  public float getMaxY() {
    return (float) bounds.getMaxY();
  }

  @Override
  public final boolean isShape() {
    return true;
  }

  @Override
  public void paint(Graphics2D g) {
    // Nearest-neighbour interpolation and pure stroke control keep the geometry unadjusted while
    // drawing, and the previous values are saved so they can be put back below.
    Object oldInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    Object oldStrokeControl = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

    // Unlike the hints, the paint and stroke set here are not reset afterwards, so they stay on
    // the graphics for the caller.
    g.setPaint(paint);
    if (stroke != null) {
      g.setStroke(stroke);
      g.draw(shape);
    } else {
      g.fill(shape);
    }

    // A hint that was unset before, so read back as null, is not written back and keeps the value
    // set above.
    if (oldInterpolation != null) {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
    }
    if (oldStrokeControl != null) {
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, oldStrokeControl);
    }
  }

}
