package com.dallator.xml.core.view.css.text;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;

/**
 * This is a composite shadow object containing shadow paintables as well as meta data like the enclosing
 * boundaries and a ShadowDescriptor.
 */
public class ShadowElement implements Paintable {
    private final float boundsX1;
    private final float boundsY1;
    private final float boundsX2;
    private final float boundsY2;

    /**
     * Null when built from an empty list; paint() then throws, so callers must pass at least one
     * child.
     */
    private final ShadowPaintable[] paintables;
    
    private final FontRenderContext fontContext;
    private final ShadowDescriptor descriptor;
    
    private final ShadowImageFactory imageFactory;
    /**
     * Built on the first blurred paint and reused; the bounds, offset and descriptor must not
     * change afterwards.
     */
    private ShadowImage cachedImage;
    
    /**
     * Constructor to build up a composite shadow element from an
     * ArrayList of shadow paintable elements.
     *
     * @param x1 x coordinate of the upper left bounds point
     * @param y1 y coordinate of the upper left bounds point
     * @param x2 x coordinate of the lower right bounds point
     * @param y2 y coordinate of the lower right bounds point
     * @param shadowChildren array list of ShadowPaintable objects to be included in the shadow
     * @param fontContext font rendering context used for the shadow image
     * @param imageFactory factory for the blurred shadow image
     * @param descriptor describes a shadow object displayed around character sequences
     */
    public ShadowElement(float x1, float y1, float x2, float y2, ArrayList<ShadowPaintable> shadowChildren,
            FontRenderContext fontContext, ShadowImageFactory imageFactory, ShadowDescriptor descriptor) {
        this.boundsX1 = x1;
        this.boundsY1 = y1;
        this.boundsX2 = x2;
        this.boundsY2 = y2;
        this.paintables = toPaintableArray(shadowChildren);
        this.fontContext = fontContext;
        this.imageFactory = imageFactory;
        this.descriptor = descriptor;
    }

    /**
     * Paints the shadow directly if it has no blur, otherwise paints a cached blurred image.
     *
     * @see com.dallator.util.awt.Paintable#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g) {
        if (descriptor.getBlur() == 0) {
            for (int i=0; i<paintables.length; i++) {
                // Without blur each child paints itself translated by the offset, filled with the
                // shadow colour.
                paintables[i].paint(g, descriptor.getOffsetX(), descriptor.getOffsetY(), descriptor.getColor());
            }
        } else {
            if (cachedImage == null) {
                cachedImage = imageFactory.createShadowImage(boundsX1, boundsY1, boundsX2, boundsY2, paintables, fontContext, descriptor.getBlur(), descriptor.getOffsetX(), descriptor.getOffsetY(), descriptor.getColor());
            }
            cachedImage.paint(g);
        }
    }
    
    private ShadowPaintable[] toPaintableArray(ArrayList<ShadowPaintable> shadowChildren) {
        int length = shadowChildren.size();
        if (length > 0)
            return shadowChildren.toArray(new ShadowPaintable[length]);
        return null;
    }
}
