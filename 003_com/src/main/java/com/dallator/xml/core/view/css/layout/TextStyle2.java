package com.dallator.xml.core.view.css.layout;

import com.dallator.xml.core.view.css.CssValue;

import java.awt.Color;

/**
 * Holds a weight, a color and start and end values.
 */
public class TextStyle2 {
	/**
	 * Style weight used unless a caller assigns another.
	 */
	public static final short DEFAULT_WEIGHT = 1;

	public short weight = DEFAULT_WEIGHT;
	public Color color;
	public CssValue start;
	public CssValue end;

}
