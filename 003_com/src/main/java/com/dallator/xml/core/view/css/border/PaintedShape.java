/*
 * Renders through the ClipShape paint method: with a stroke it outlines the shape under pure
 * stroke control, without one it fills the shape, and a null paint draws nothing. Only the shape
 * can be replaced after construction, and only from within the package.
 */
package com.dallator.xml.core.view.css.border;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import com.dallator.util.awt.ClipShape;

/**
 * Holds a shape together with the paint and optional stroke used to draw it.
 */
public final class PaintedShape implements ClipShape {

    private Shape shape;
    private final Paint paint;
    private final Stroke stroke;
    private final boolean antiAliased;

    public PaintedShape(Shape shape, Paint paint, boolean antiAliased) {
        this.shape = shape;
        this.paint = paint;
        this.stroke = null;
        this.antiAliased = antiAliased;
    }

    public PaintedShape(Shape shape, Paint paint, Stroke stroke, boolean antiAliased) {
        this.shape = shape;
        this.paint = paint;
        this.stroke = stroke;
        this.antiAliased = antiAliased;
    }

    void setShape(Shape shape) {
        this.shape = shape;
    }

    public Shape getShape() {
        return shape;
    }

    public Paint getPaint() {
        return paint;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public boolean isAntiAliased() {
        return antiAliased;
    }

    @Override
    public void paint(Graphics g) {
        if (this.paint != null) {
            final Graphics2D graphics2D = ((Graphics2D) g);
            graphics2D.setPaint(paint);
            if (stroke != null) {
                // Draw a line
                final Object oldStrokeControl = graphics2D.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
                graphics2D
                        .setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                graphics2D.setStroke(stroke);
                graphics2D.draw(shape);
                if (oldStrokeControl != null) {
                    graphics2D
                            .setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, oldStrokeControl);
                }
            } else {
                // Draw a filled area
                graphics2D.fill(shape);
            }
        }
    }

}
