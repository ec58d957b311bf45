package com.dallator.util.css.properties;

import com.dallator.util.css.CSSToolkit;

import com.dallator.w3c.dom.stylesheets.MediaList;

/**
 * Property 'position'.
 *
 */
public class PositionProperty {

	/**
	 * The property name as such of the 'position' property.
	 */
	public static final String NAME = "position";

	/**
	 * Initial value: <i>static</i>
	 */
	public static final short INITIAL_VALUE = 298;

	/**
	 * Media groups supported by the 'position' property.
	 */
	public static final MediaList MEDIA_GROUPS = CSSToolkit.MEDIA_GROUPS_VISUAL;

	/**
	 * Returns whether the given value for the 'position' property indicates
	 * that the position is <i>absolute</i>, <i>margin</i> or <i>relative</i>.
	 * @param value the value to test.
	 * @return if position <i>set</i> to <i>absolute</i>, <i>margin</i> or <i>relative</i>.
	 */
	public static final boolean isPositioned(short value) {
		// Any other code, including the initial value 298 (static), yields false.
		return value == 300 || value == 299 || value == 162;
	}

}
