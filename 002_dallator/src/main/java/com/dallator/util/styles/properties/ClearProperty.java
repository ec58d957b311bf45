/*
 * Holds the clear property's name, value type and visual media list, with tests that compare a
 * keyword code against fixed numbers.
 */
package com.dallator.util.styles.properties;

import com.dallator.util.css.CssUtil;

import com.dallator.w3c.dom.stylesheets.MediaList;

public class ClearProperty
{
	public static final String propertyName = "clear";
	public static final short valueType = 1;

	public static final MediaList mediaList = CssUtil.visualMedia;


	public static final boolean isLeftClear (short ident)
	{
		return
			ident == 162;
	}

	public static final boolean isRightClear (short ident)
	{
		return
			ident == 160;
	}

	/**
	 * Accepts the codes of isLeftClear and isRightClear plus 184; any other code, including the 1
	 * tested by isIdentClear, gives false.
	 */
	public static final boolean isClearingFloat (short ident)
	{
		switch (ident)
		 {
			case 162:
			case 160:
			case 184:
				return true;

			default:
				return false;
		 }
	}

	public static final boolean isIdentClear (short ident)
	{
		return ident == 1;
	}
}
