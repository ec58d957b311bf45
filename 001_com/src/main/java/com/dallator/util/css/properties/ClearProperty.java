package com.dallator.util.css.properties;

import com.dallator.util.css.CSSToolkit;

import com.dallator.w3c.dom.stylesheets.MediaList;

/**
 * Property 'clear'.
 *
 */
public class ClearProperty {

	/**
	 * The property name as such of the 'clear' property.
	 */
	public static final String NAME = "clear";

	/**
	 * Initial value: <i>none</i>
	 */
	public static final short INITIAL_VALUE = 1;

	/**
	 * Media groups supported by the 'clear' property.
	 */
	public static final MediaList MEDIA_GROUPS = CSSToolkit.MEDIA_GROUPS_VISUAL;

	/**
	 * Returns whether the given value indicates that left float wrapping is
	 * cleared.
	 * @param value the value to test.
	 * @return if clearing is <i>set</i> for left floats.
	 */
	public static final boolean isLeftCleared(short value) {
		// Only the numeric code 159 counts; that is the same code FloatProperty tests for left
		// floats, so both properties share one value table.
		return value == 159;
	}

	/**
	 * Returns whether the given value indicates that right float wrapping is
	 * cleared.
	 * @param value the value to test.
	 * @return if clearing is <i>set</i> for right floats.
	 */
	public static final boolean isRightCleared(short value) {
		// 157 matches the code FloatProperty uses for right floats.
		return value == 157;
	}

	/**
	 * Returns whether the given value indicates that left, right or both
	 * float wrappings are cleared.
	 * @param value the value to test.
	 * @return if clearing is <i>set</i> for left, right or both floats.
	 */
	public static final boolean isCleared(short value) {
		// 178 is accepted only here and by no single-side test, so it marks the value that clears
		// both sides.
		return value == 159 || value == 157 || value == 178;
	}

	/**
	 * Returns whether the given value indicates that neither left nor right
	 * float wrapping is cleared.
	 * @param value the value to test.
	 * @return if clearing is <i>not set</i> for either left or right floats.
	 */
	public static final boolean isNotCleared(short value) {
		// 1 is INITIAL_VALUE; any other code, including unknown ones, makes this false.
		return value == 1;
	}

}
