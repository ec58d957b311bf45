package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.SpotColor2;

/**
 * Returns the input color as is.
 * 
 */
public class IdentityConverter extends ColorConverter {
	/**
	 * Returns the same instance for any type, spot colors included. targetSpace is left null.
	 */
	@Override
	public SpotColor2 convert(SpotColor2 input) {
		return input;
	}
}
