package com.dallator.xml.core.view.css.text;

import java.awt.Color;

/**
 * This is the basic data element for describing a shadow object displayed around or behind a view character
 * sequences. Instances of this class are quite lightweight.
 */
public final class ShadowDescriptor {
    /**
     * Offsets and blur are in whole units and immutable once constructed.
     */
    private final int offsetX;
    private final int offsetY;
    /**
     * A blur of 0 makes ShadowElement paint the shapes directly instead of building an image.
     */
    private final int blur;
    /**
     * Used as the fill paint when the shadow is painted.
     */
    private final Color color;
    
    /**
     * Constructor for creating a new ShadowDescriptor.
     * 
     * @param offsetX offsetX distance to the origin (dx)
     * @param offsetY offsetY distance to the origin (dy)
     * @param blur blur radius
     * @param color shadow color
     */
    public ShadowDescriptor(int offsetX, int offsetY, int blur, Color color) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.blur = blur;
        this.color = color;
    }

    /**
     * Returns the offsetX property. 
     */
    public int getOffsetX() {
        return offsetX;
    }

    /**
     * Returns the offsetY property.
     */
    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Returns the blur property.
     */
    public int getBlur() {
        return blur;
    }

    /**
     * Returns the color property.
     */
    public Color getColor() {
        return color;
    }
}
