/*
 * Narrows the three RGBColor channels to CssValueExt and adds an alpha channel.
 */
package com.dallator.css.dom;

import com.dallator.w3c.dom.css.RGBColor;

public interface RGBColorExt extends RGBColor {

	@Override
	public CssValueExt getRed();

	@Override
	public CssValueExt getGreen();

	@Override
	public CssValueExt getBlue();

	public CssValueExt getAlpha();

}
