/*
 * Pairs a shape with the paint, optional stroke and anti-alias flag used to draw it as a
 * Paintable. paint fills the shape when there is no stroke and outlines it with the stroke
 * otherwise, switching stroke control to pure for that draw.
 */
package com.dallator.xml.core.view.background;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

public final class PaintedShape implements Paintable {

    private Shape shape;
    private final Paint paint;
    private final Stroke stroke;
    private final boolean antiAlias;

    public PaintedShape(Shape shape, Paint paint, boolean antiAlias) {
        this(shape, paint, null, antiAlias);
    }

    public PaintedShape(Shape shape, Paint paint, Stroke stroke, boolean antiAlias) {
        this.shape = shape;
        this.paint = paint;
        this.stroke = stroke;
        this.antiAlias = antiAlias;
    }

    /**
     * Package-private, so only classes in this package can move the shape after construction.
     */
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

    public boolean isAntiAlias() {
        return antiAlias;
    }

    @Override
    public void paint(Graphics g) {
        // The cast throws when the Graphics is not a Graphics2D.
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(paint);
        if (stroke != null) {
            // The previous stroke-control hint is put back afterwards, but only when one was set;
            // the paint and stroke set on the graphics are left in place.
            Object strokeCtrl = g2.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.setStroke(stroke);
            g2.draw(shape);
            if (strokeCtrl != null) {
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, strokeCtrl);
            }
        } else {
            g2.fill(shape);
        }
    }
}
