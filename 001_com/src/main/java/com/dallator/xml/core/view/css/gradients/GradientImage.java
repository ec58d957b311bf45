/*
 * Adapts a gradient descriptor to the Image interface so a gradient can be drawn where an image is
 * expected. It reports no intrinsic size. Drawing asks the descriptor for a paint sized to the
 * target box and fills that box with it.
 */
package com.dallator.xml.core.view.css.gradients;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.image.Image;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

public final class GradientImage implements Image {

    private final BoxView boxView;
    private final GradientDescriptor descriptor;

    public GradientImage(BoxView boxView, GradientDescriptor descriptor) {
        if (boxView == null) {
            throw new IllegalArgumentException("box view may not be null");
        }
        if (descriptor == null) {
            throw new IllegalArgumentException("gradient descriptor may not be null");
        }

        this.boxView = boxView;
        this.descriptor = descriptor;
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
     * Callers must check hasIntrinsicWidth first, and it is false here.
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
    public void draw(Graphics2D graphics, float x, float y, float width, float height) {
        Paint paint = descriptor.getPaint(x, y, width, height);
        // A null paint, as from a descriptor with no stops, leaves the area undrawn.
        if (paint != null) {
            graphics.setPaint(paint);
            graphics.fill(new Rectangle2D.Float(x, y, width, height));
        }
    }
}
