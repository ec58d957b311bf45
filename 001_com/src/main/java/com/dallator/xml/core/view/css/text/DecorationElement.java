package com.dallator.xml.core.view.css.text;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * This is a single shadow element containing a shape as well
 * as meta data like the enclosing boundaries. For reference to generic Paintables, bounds etc. see
 * the ShadowPaintable interface.
 */
public final class DecorationElement implements ShadowPaintable {
    /**
     * The paint given here is used only by paint(Graphics); the shadow overload takes its own
     * paint.
     */
    private final Paint fillPaint;
    private final Shape shape;
    private final Rectangle2D bounds;
    private final Stroke stroke;
    
    /**
     * Creates a new DecorationElement with a specific raw paint as well as a basic shape.
     *
     * @param   fillPaint paint for filling the shape
     * @param   shape the inner Shape instance to paint
     */
    public DecorationElement(Paint fillPaint, Shape shape) {
        this.fillPaint = fillPaint;
        this.shape = shape;
        // Bounds are taken once here; a later change to a mutable shape is not reflected. A null
        // shape throws here.
        this.bounds = shape.getBounds2D();
        // A null stroke makes paint() fill the shape instead of outlining it.
        this.stroke = null;
    }
    
    /**
     * Creates a new DecorationElement with a specific paint as well as a shape containing vector
     * drawing code and a stroke value for stroking the shape.
     *
     * @param   fillPaint paint for filling the shape
     * @param   shape the inner Shape instance to draw using the Stroke prameter
     * @param   stroke the stroke parameter
     */
    public DecorationElement(Paint fillPaint, Shape shape, Stroke stroke) {
        this.fillPaint = fillPaint;
        this.shape = shape;
        this.bounds = shape.getBounds2D();
        this.stroke = stroke;
    }
    
    /**
     * @see com.dallator.util.awt.Paintable#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g) {
        paint(g, 0.0f, 0.0f, fillPaint);
    }

    /**
     * @see com.dallator.xml.core.view.css.text.ShadowPaintable#paint(java.awt.Graphics, float, float, java.awt.Paint)
     */
    @Override
    public void paint(Graphics g, float dx, float dy, Paint fillPaint) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(fillPaint);
        // The transform is saved only when a translation is applied, so an untranslated paint
        // leaves it alone.
        AffineTransform tx = dx == 0.0f && dy == 0.0f ? null : g2.getTransform();
        if (tx != null) {
            g2.translate(dx, dy);
        }
        if (stroke != null) {
            // The stroke is set and not restored, so it stays on the caller's graphics.
            g2.setStroke(stroke);
            g2.draw(shape);
        } else {
            g2.fill(shape);
        }
        if (tx != null) {
            // Restores the saved transform so the offset does not leak into later painting on the
            // same graphics.
            g2.setTransform(tx);
        }
    }

    /**
     * @see com.dallator.xml.core.view.css.text.ShadowPaintable#getBoundsX1()
     */
    @Override
    public float getBoundsX1() {
        return (float) bounds.getMinX();
    }

    /**
     * @see com.dallator.xml.core.view.css.text.ShadowPaintable#getBoundsY1()
     */
    @Override
    public float getBoundsY1() {
        return (float) bounds.getMinY();
    }

    /**
     * @see com.dallator.xml.core.view.css.text.ShadowPaintable#getBoundsX2()
     */
    @Override
    public float getBoundsX2() {
        return (float) bounds.getMaxX();
    }

    /**
     * @see com.dallator.xml.core.view.css.text.ShadowPaintable#getBoundsY2()
     */
    @Override
    public float getBoundsY2() {
        return (float) bounds.getMaxY();
    }
}
