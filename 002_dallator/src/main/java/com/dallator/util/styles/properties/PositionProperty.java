/*
 * Holds the position property's name, value type code and visual media list, with one code test.
 */
package com.dallator.util.styles.properties;

import com.dallator.util.css.CssUtil;

import com.dallator.w3c.dom.stylesheets.MediaList;

public class PositionProperty
{
	public static final String propertyName = "position";
	public static final short valueType = 308;

	public static final MediaList mediaList = CssUtil.visualMedia;


	/**
	 * True for any of the four listed codes; every other code, including the valueType 308, gives
	 * false.
	 */
	public static final boolean isPositionCode (short ident)
	{
		return
			(ident == 310) ||
			(ident == 309) ||
			(ident == 165) ||
			(ident == 311);
	}
}
