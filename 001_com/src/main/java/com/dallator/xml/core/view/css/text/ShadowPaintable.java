package com.dallator.xml.core.view.css.text;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.Paint;

/**
 * Any Paintable which is able to paint a shadow which must:
 * <ul>
 * <li>be able to be painted with a translation and a given paint</li>
 * <li>know about and be able to report its bounds to a container of ShadowPaintables</li>
 * </ul>
 */
public interface ShadowPaintable extends Paintable {
    /**
     * Returns the minimum x value of the bounds.
     */
    float getBoundsX1();
    
    /**
     * Returns the minimum y value of the bounds.
     */
    float getBoundsY1();
    
    /**
     * Returns the maximum x value of the bounds.
     */
    float getBoundsX2();

    /**
     * Returns the maximum y value of the bounds.
     */
    float getBoundsY2();
    
    /**
     * Paints this element translated by the given offset using the given paint.
     *
     * @param g graphics to paint on
     * @param dx x translation
     * @param dy y translation
     * @param fillPaint paint to use
     */
    void paint(Graphics g, float dx, float dy, Paint fillPaint);
}
