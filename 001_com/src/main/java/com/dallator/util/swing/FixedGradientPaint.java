/*
 * Fills shapes with a vertical gradient tied to the component's visible rectangle instead of the
 * bounds of the shape being painted. Each call to createContext rebuilds a cyclic GradientPaint
 * from the current visible area and hands it the painting work.
 */
package com.dallator.util.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

import javax.swing.JComponent;

public final class FixedGradientPaint implements Paint {

	private final JComponent component;
    private final Color startColor;
    private final Color endColor;

    public FixedGradientPaint(JComponent component, Color startColor, Color endColor) {
        this.component = component;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        Rectangle visibleRect = component.getVisibleRect();
        // The gradient runs from startColor at the visible top to endColor at three quarters of
        // the visible height. For example, y 0 and height 200 put endColor at y 150. Cyclic mode
        // then repeats the gradient past that point.
        GradientPaint gradientPaint = new GradientPaint(visibleRect.x, visibleRect.y, startColor, visibleRect.x, visibleRect.y + visibleRect.height * 3/4, endColor, true);
        PaintContext paintContext = gradientPaint.createContext(cm, deviceBounds, userBounds, xform, hints);
        return paintContext;
    }

    public int getTransparency() {
        return Paint.OPAQUE;
    }
}
