/*
 * Reads the optional direction at the start of a linear gradient's value list and then parses the
 * color stops that follow. The direction can be an angle, "to" with one side, or "to" with two
 * sides naming a corner. It is written into the LinearGradient target as an angle or a corner
 * constant. measure calls parseKeywordDirection, which tries parseAngle before the keyword forms.
 * The number of values it consumed moves the offset handed to the inherited parseColorStops, and
 * both counts are added together.
 */
package com.dallator.xml.core.view.gradient;

import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.gradient.LinearGradient.LinearDirection;

public final class GradientDirection extends ColorStopParser {

	/**
	 * Keyword tables passed to getKeyword, whose non-null result is used as the matched keyword.
	 */
	private static final String[] TO_KEYWORD= new String[] {"to"}, SIDE_NAMES= new String[] {"left", "right", "top", "bottom"};

	private final LinearGradient target;

	public GradientDirection(final ComputedValue[] sequence, final LayoutBox context, final LinearGradient target) {
		super(sequence, context, target);
		this.target= target;
	}

	@Override
	public int measure(final int offset) {
		// The result is the number of leading values taken by the direction; zero means there is
		// none, so the color stops begin right at offset.
		final int keywordCount= parseKeywordDirection(offset);
		if (keywordCount>0) {
			return keywordCount+parseColorStops(offset+keywordCount);
		}
		else {
			return parseColorStops(offset);
		}
	}

	private int parseKeywordDirection(final int offset) {
		int keywordCount= parseAngle(offset);
		if (keywordCount>0) {
			return keywordCount;
		}
		else if (getKeyword(offset, TO_KEYWORD)!=null) {
			// The keyword form needs a side right after "to"; a lone "to" consumes nothing and
			// returns 0.
			final String side1= getKeyword(offset+1, SIDE_NAMES);
			if (side1!=null) {
				// A corner is tried first. If the third value is not a side, or the pair names no
				// corner (such as "to left right"), the code falls back to the single side and
				// consumes only 2 values, so the third value goes to the stop parser.
				final String side2= getKeyword(offset+2, SIDE_NAMES);
				if (side2!=null) {
					final LinearDirection dir= toCorner(side1, side2);
					if (dir!=LinearDirection.UNDEFINED) {
						target.setDirection(dir);
						return 3;
					}
				}
				// For example, "to right" sets the angle to 90 and returns 2.
				final float sideAngle= sideToAngle(side1);
				if (!Float.isNaN(sideAngle)) {
					target.setAngle(sideAngle);
					return 2;
				}
			}
		}
		return 0;
	}

	private int parseAngle(final int offset) {
		final float angle= getAngle(offset);
		if (!Float.isNaN(angle)) {
			target.setAngle(angle);
			return 1;
		}
		return 0;
	}

	/**
	 * The order of the two sides does not matter: "left top" and "top left" both give TO_TOP_LEFT.
	 * Two sides on the same axis give UNDEFINED.
	 */
	private LinearDirection toCorner(final String side1, final String side2) {
		if (side1!=null && side2!=null) {
			if (side1.equalsIgnoreCase("left")) {
				if (side2.equalsIgnoreCase("top")) {
					return LinearDirection.TO_TOP_LEFT;
				}
				else if (side2.equalsIgnoreCase("bottom")) {
					return LinearDirection.TO_BOTTOM_LEFT;
				}
			}
			else if (side1.equalsIgnoreCase("right")) {
				if (side2.equalsIgnoreCase("top")) {
					return LinearDirection.TO_TOP_RIGHT;
				}
				else if (side2.equalsIgnoreCase("bottom")) {
					return LinearDirection.TO_BOTTOM_RIGHT;
				}
			}
			else if (side1.equalsIgnoreCase("top")) {
				if (side2.equalsIgnoreCase("left")) {
					return LinearDirection.TO_TOP_LEFT;
				}
				else if (side2.equalsIgnoreCase("right")) {
					return LinearDirection.TO_TOP_RIGHT;
				}
			}
			else if (side1.equalsIgnoreCase("bottom")) {
				if (side2.equalsIgnoreCase("left")) {
					return LinearDirection.TO_BOTTOM_LEFT;
				}
				else if (side2.equalsIgnoreCase("right")) {
					return LinearDirection.TO_BOTTOM_RIGHT;
				}
			}
		}
		return LinearDirection.UNDEFINED;
	}

	/**
	 * Angles start at top as 0 and step 90 degrees clockwise. NaN tells the caller the value is
	 * not a side.
	 */
	private float sideToAngle(final String side) {
		if (side!=null) {
			if (side.equalsIgnoreCase("top")) {
				return 0f;
			}
			else if (side.equalsIgnoreCase("right")) {
				return 90f;
			}
			else if (side.equalsIgnoreCase("bottom")) {
				return 180f;
			}
			else if (side.equalsIgnoreCase("left")) {
				return 270f;
			}
		}
		return Float.NaN;
	}
}
