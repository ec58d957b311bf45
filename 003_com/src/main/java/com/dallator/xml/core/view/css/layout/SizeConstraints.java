/*
 * Plain holder for an element's CSS width, height, their limits and line height, plus a float
 * baseline and scale.
 */
package com.dallator.xml.core.view.css.layout;

import com.dallator.xml.core.view.css.CssValue;

/**
 * Groups size-related values of an element.
 */
public class SizeConstraints {
	public CssValue width;
	public CssValue height;
	public CssValue minWidth;
	public CssValue maxWidth;
	public CssValue minHeight;
	public CssValue maxHeight;
	public CssValue lineHeight;
	public float baseline;
	public float scale;
}
