/*
 * Pairs a gradient stop position with its color; both are fixed once built.
 */
package com.dallator.xml.core.view.css.gradient;

import com.dallator.xml.core.view.css.CssLength;

import java.awt.Color;

/**
 * <code>{@link ColorStop}</code> container to store gradient color stop information.
 */
public final class ColorStop {

    private final CssLength position;
    private final Color color;

    /**
     * The color is required and a null color throws IllegalArgumentException. The position may be
     * null.
     */
    public ColorStop(CssLength position, Color color) {
        super();
        if (color == null) {
            throw new IllegalArgumentException("color may not be null");
        }
        this.position = position;
        this.color = color;
    }

    public CssLength getPosition() {
        return position;
    }

    public Color getColor() {
        return color;
    }

}
