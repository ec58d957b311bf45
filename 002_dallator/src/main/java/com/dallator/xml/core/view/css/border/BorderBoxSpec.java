/*
 * Holds a box area together with x and y edge positions, border styles, colors, widths, an offset
 * length and an opaque flag. Every field is final and set once by the constructor, and the getters
 * return the stored references unchanged.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.Edge;

import java.awt.Rectangle;

public final class BorderBoxSpec {

    private final Rectangle area;
    private final Edge positionX;
    private final Edge positionY;
    private final BorderWidths gradient;
    private final BorderStyles radii;
    private final BorderColors colors;
    private final CssLength offset;
    private final boolean opaque;

    /**
     * Argument order differs from the field order: styles (radii) come before colors, and the
     * BorderWidths value (gradient) comes after them. Callers must match this order, because the
     * types differ.
     */
    public BorderBoxSpec(Rectangle area,
                         Edge positionX, Edge positionY,
                         BorderStyles radii, BorderColors colors, BorderWidths gradient, CssLength offset,
                         boolean opaque) {
        super();
        this.area = area;
        this.positionX = positionX;
        this.positionY = positionY;
        this.radii = radii;
        this.colors = colors;
        this.gradient = gradient;
        this.offset = offset;
        this.opaque = opaque;
    }

    public Rectangle getArea() {
        return area;
    }

    public Edge getPositionX() {
        return positionX;
    }

    public Edge getPositionY() {
        return positionY;
    }

    public BorderStyles getRadii() {
        return radii;
    }

    public BorderColors getColors() {
        return colors;
    }

    public BorderWidths getGradient() {
        return gradient;
    }

    public CssLength getOffset() {
        return offset;
    }

    /**
     * Returns the flag passed to the constructor; nothing here derives it from the colors or
     * styles.
     */
    public boolean isOpaque() {
        return opaque;
    }
}
