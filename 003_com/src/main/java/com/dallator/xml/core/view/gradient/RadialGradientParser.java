/*
 * Parses radial gradient arguments from a computed value list into a RadialGradient, in a fixed
 * order: shape or size, then an "at" position, then color stops. Each step returns how many values
 * it consumed, so the next step starts right after them. Setters run as soon as a part is
 * recognized, so recognized values stay on the gradient even when later parts are absent. parse
 * returns the total consumed.
 */
package com.dallator.xml.core.view.gradient;

import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;

public final class RadialGradientParser extends ColorStopParser {

	private static final String[] AT_KEYWORDS = { "at" };

	private static final String[] SHAPE_KEYWORDS = { "circle", "ellipse" };

	private static final String[] SIZE_KEYWORDS = {
		"closest-corner", "closest-side", "farthest-corner", "farthest-side"
	};

	/**
	 * This is the same object the superclass holds, kept with the RadialGradient type so the
	 * radial setters are reachable.
	 */
	private final RadialGradient gradient;

	public RadialGradientParser(ComputedValue[] values, LayoutBox boxView, RadialGradient gradient) {
		super(values, boxView, gradient);
		this.gradient = gradient;
	}

	public int parse(int index) {
		int read = 0;
		read += parseShapeOrSize(index + read);
		read += parsePosition(index + read);
		read += parseColorStops(index + read);
		return read;
	}

	/**
	 * Accepts a shape keyword followed by radii or a size keyword, or radii or a size keyword
	 * followed by an optional shape. For example, "circle 20px" reads 2, "20px 10px ellipse" reads
	 * 3 and "closest-side" reads 1. Radii are tried before the size keyword.
	 */
	private int parseShapeOrSize(int index) {
		int read = 0;
		final int shapeKeywords = parseShapeKeyword(index);
		if (shapeKeywords > 0) {
			read += shapeKeywords;
			final int radii = parseRadii(index + read);
			if (radii > 0) {
				read += radii;
			} else {
				final int sizeKeywords = parseSizeKeyword(index + read);
				if (sizeKeywords > 0) {
					read += sizeKeywords;
				}
			}
		} else {
			final int radii = parseRadii(index + read);
			if (radii > 0) {
				read += radii;
				read += parseShapeKeyword(index + read);
			} else {
				final int sizeKeywords = parseSizeKeyword(index + read);
				if (sizeKeywords > 0) {
					read += sizeKeywords;
					read += parseShapeKeyword(index + read);
				}
			}
		}
		return read;
	}

	/**
	 * "at left 30%" reads 3 and sets the center to (0%, 30%). "at center" reads 2 and uses 50% for
	 * both axes. An "at" without a valid position reads 0, so the keyword is left for the
	 * color-stop step.
	 */
	private int parsePosition(int index) {
		int read = 0;
		final String atKeyword = getKeyword(index + read, AT_KEYWORDS);
		if (atKeyword != null) {
			final LengthValue x = getBackgroundPosition(index + read + 1, getBoxView());
			if (x != null) {
				final LengthValue y = getBackgroundPosition(index + read + 2, getBoxView());
				if (y != null) {
					gradient.setCenterX(x);
					gradient.setCenterY(y);
					read += 3;
				} else {
					gradient.setCenterX(x);
					gradient.setCenterY(x);
					read += 2;
				}
			}
		}
		return read;
	}

	/**
	 * Only circle or ellipse sets the shape and counts 1; any other value reads 0 and changes
	 * nothing.
	 */
	private int parseShapeKeyword(int index) {
		int read = 0;
		final String shapeKeyword = getKeyword(index + read, SHAPE_KEYWORDS);
		if (shapeKeyword != null) {
			if (shapeKeyword.equalsIgnoreCase("circle")) {
				gradient.setShape(RadialGradient.RadialShape.CIRCLE);
				read++;
			} else if (shapeKeyword.equalsIgnoreCase("ellipse")) {
				gradient.setShape(RadialGradient.RadialShape.ELLIPSE);
				read++;
			}
		}
		return read;
	}

	/**
	 * One value sets only firstRadius and leaves secondRadius as it was. On a fresh gradient with
	 * AUTO shape, that single radius later resolves to a circle.
	 */
	private int parseRadii(int index) {
		int read = 0;
		final LengthValue position = getLengthOrPercentage(index + read, getBoxView());
		if (position != null) {
			read++;
			final LengthValue secondPositionValue = getLengthOrPercentage(index + read, getBoxView());
			if (secondPositionValue != null) {
				read++;
				gradient.setFirstRadius(position);
				gradient.setSecondRadius(secondPositionValue);
			} else {
				gradient.setFirstRadius(position);
			}
		}
		return read;
	}

	/**
	 * farthest-side maps to the FARTHEST_SIZE constant; an unrecognized value reads 0 and keeps
	 * the current size.
	 */
	private int parseSizeKeyword(int index) {
		int read = 0;
		final String sizeKeyword = getKeyword(index + read, SIZE_KEYWORDS);
		if (sizeKeyword != null) {
			if (sizeKeyword.equalsIgnoreCase("closest-corner")) {
				gradient.setSize(RadialGradient.RadialSize.CLOSEST_CORNER);
				read++;
			} else if (sizeKeyword.equalsIgnoreCase("closest-side")) {
				gradient.setSize(RadialGradient.RadialSize.CLOSEST_SIDE);
				read++;
			} else if (sizeKeyword.equalsIgnoreCase("farthest-corner")) {
				gradient.setSize(RadialGradient.RadialSize.FARTHEST_CORNER);
				read++;
			} else if (sizeKeyword.equalsIgnoreCase("farthest-side")) {
				gradient.setSize(RadialGradient.RadialSize.FARTHEST_SIZE);
				read++;
			}
		}
		return read;
	}

}
