/*
 * Holds one ready-made decoration shape with its paint and an optional stroke, and draws it onto a
 * Graphics2D. Bounds are computed once, at construction: from the stroked outline when a stroke is
 * given, otherwise from the bare shape.
 */
package com.dallator.xml.core.view.css.decoration;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

final class ShapeRun extends Decoration {

  private final Shape shape;
  private final Paint paint;
  private final Stroke stroke;
  private final Rectangle2D bounds;

  public ShapeRun(Shape shape, Paint paint) {
    this.shape = shape;
    this.paint = paint;
    this.stroke = null;
    this.bounds = shape.getBounds2D();
  }

  public ShapeRun(Shape shape, Paint paint, Stroke stroke) {
    this.shape = shape;
    this.paint = paint;
    this.stroke = stroke;
    // The stroked outline includes the line width; a horizontal line stroked at width 2 reaches 1
    // above and 1 below its path.
    this.bounds = stroke.createStrokedShape(shape).getBounds2D();
  }

  @Override
  public float getX() {
    return (float)bounds.getMinX();
  }

  @Override
  public float getY() {
    return (float)bounds.getMinY();
  }

  /**
   * Returns the right edge, maxX, not an extent; getHeight likewise returns the bottom edge, maxY.
   */
  @Override
  public float getWidth4() {
    return (float)bounds.getMaxX();
  }

  @Override
  public float getHeight() {
    return (float)bounds.getMaxY();
  }

  @Override
  public void paint(Graphics2D g) {

    // Nearest-neighbour interpolation and pure stroke control are set only for this draw. Each
    // previous hint is put back afterwards only if it was non-null; the paint and stroke are left
    // as set.
    Object saveInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION); // can be null
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    Object saveStroke = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL); // can be null
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    g.setPaint(paint);
    if (stroke != null) {
      g.setStroke(stroke);
      g.draw(shape);
    } else {
      g.fill(shape);
    }
    if (saveInterpolation != null) {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, saveInterpolation);
    }
    if (saveStroke != null) {
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, saveStroke);
    }
  }

}
