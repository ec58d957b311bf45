/*
 * Adapts a Gradient to the LoadedImage interface so it can be painted like a background image. It
 * has no intrinsic size, so the caller supplies the rectangle. paint asks the gradient for a Paint
 * sized to that rectangle and fills it. Both the box and the gradient are required at
 * construction.
 */
package com.dallator.xml.core.view.css.gradient;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.raster.LoadedImage;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * <code>{@link BoxGradientPaint}</code> gradient background implementation.
 */
public final class BoxGradientPaint implements LoadedImage {

    private final BoxView box;
    private final Gradient gradient;

    public BoxGradientPaint(BoxView box, Gradient gradient) {
        if (box == null) {
            throw new IllegalArgumentException("box view may not be null");
        }
        if (gradient == null) {
            throw new IllegalArgumentException("gradient descriptor may not be null");
        }
        this.box = box;
        this.gradient = gradient;
    }

    @Override
    public boolean hasIntrinsicWidth() {
        return false;
    }

    @Override
    public boolean hasIntrinsicHeight() {
        return false;
    }

    /**
     * Always throws; callers are expected to check hasIntrinsicWidth, which returns false, before
     * calling this.
     */
    @Override
    public int getIntrinsicWidth() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getIntrinsicHeight() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void paint(Graphics2D g2d, float x, float y, float width, float height) {
        try {
            // A null paint, for example from a gradient without stops, leaves the area undrawn.
            final Paint p = gradient.getPaint(x, y, width, height);
            if (p != null) {
                g2d.setPaint(p);
                g2d.fill(new Rectangle2D.Float(x, y, width, height));
            }
        } catch (OutOfMemoryError e) {
            final ViewRoot viewRoot = box.getViewRoot();
            if (viewRoot != null) {
                viewRoot.getLog().warning("Gradient consumes too much memory and will be ignored");
            }
        }
    }
}
