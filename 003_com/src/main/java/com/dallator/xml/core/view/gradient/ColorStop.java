/*
 * Immutable pairing of a gradient stop's color, which the constructor requires, with an optional
 * position that stays null when the stop gave no length.
 */
package com.dallator.xml.core.view.gradient;

import com.dallator.xml.core.view.layout.LengthValue;

import java.awt.Color;

public final class ColorStop {

	private final LengthValue position;

	private final Color color;

	public ColorStop(LengthValue position, Color color) {
		if (color == null) {
			throw new IllegalArgumentException("color may not be null");
		}
		this.position = position;
		this.color = color;
	}

	public LengthValue getPosition() {
		return position;
	}

	public Color getColor() {
		return color;
	}

}
