/*
 * Reads a run of color stops from a computed CSS value list and appends them, in order, to a
 * gradient descriptor, resolving colors and lengths against the layout box. Subclasses parse the
 * leading gradient parameters first, then call parseColorStops at the offset where the stops
 * begin.
 */
package com.dallator.xml.core.view.gradient;

import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;

import java.awt.Color;

public class ColorStopParser extends ValueList {

	private final LayoutBox boxView;

	private final GradientDescriptor gradient;

	public ColorStopParser(ComputedValue[] values, LayoutBox boxView, GradientDescriptor gradient) {
		super(values);
		if (boxView == null) {
			throw new IllegalArgumentException("box view may not be null");
		}
		if (gradient == null) {
			throw new IllegalArgumentException("gradient may not be null");
		}
		this.boxView = boxView;
		this.gradient = gradient;
	}

	public LayoutBox getBoxView() {
		return boxView;
	}

	public GradientDescriptor getGradient() {
		return gradient;
	}

	/**
	 * Returns how many values the gradient parameters from offset on use; here only color stops
	 * (subclasses parse what comes before them first).
	 */
	public int measure(final int offset) {
		return parseColorStops(offset);
	}

	/**
	 * Each color may be followed by up to two lengths, and each length adds a stop with that
	 * color. For example, red 10% 40% blue adds (10%, red), (40%, red) and (null, blue) and
	 * returns 4. Fewer than two values reads nothing and returns 0.
	 */
	public int parseColorStops(int index) {
		int read = 0;
		if (getCount() > 1) {
			Color stopColor = getColor(index + read, boxView);
			while (stopColor != null) {
				read++;
				LengthValue position = getLengthOrPercentage(index + read, boxView);
				if (position != null) {
					read++;
				}
				gradient.addStop(new ColorStop(position, stopColor));
				position = getLengthOrPercentage(index + read, boxView);
				if (position != null) {
					gradient.addStop(new ColorStop(position, stopColor));
					read++;
				}
				stopColor = getColor(index + read, boxView);
			}
		}
		return read;
	}

}
