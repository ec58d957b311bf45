/*
 * Immutable pair of a gradient stop color and an optional position. A null position means the
 * stop's place is computed later from its neighbours, while a null color is rejected.
 */
package com.dallator.xml.core.view.css.gradients;

import com.dallator.xml.core.view.css.LengthProperty;

import java.awt.Color;

public final class ColorStop {

    private final LengthProperty position;
    private final Color color;

    public ColorStop(LengthProperty position, Color color) {
        if (color == null) throw new IllegalArgumentException("color may not be null");

        this.position = position;
        this.color = color;
    }

    public LengthProperty getPosition() {
        return position;
    }

    public Color getColor() {
        return color;
    }
}
