/*
 * Holds the display property's name, value type and empty media list, plus tests that each compare
 * a short keyword code with fixed numbers. The single-value tests each check one code, and the
 * grouped switch tests below reuse some of those codes. Changing a number in one test therefore
 * means checking the switches for the same number.
 */
package com.dallator.util.styles.properties;

import com.dallator.util.css.CssUtil;

import com.dallator.w3c.dom.stylesheets.MediaList;

public class DisplayProperty
{
	public static final String propertyName = "display";
	public static final short valueType = 209;

	public static final MediaList mediaList = CssUtil.emptyMedia;


	public static final boolean isInlineDisplay (short ident)
	{
		return
			ident == 209;
	}

	public static final boolean isBlockDisplay (short ident)
	{
		return
			ident == 210;
	}

	public static final boolean isInlineBlockDisplay (short ident)
	{
		return
			ident == 213;
	}

	public static final boolean isListItemDisplay (short ident)
	{
		return
			ident == 211;
	}

	public static final boolean isRunInDisplay (short ident)
	{
		return
			ident == 212;
	}

	public static final boolean isTableDisplay (short ident)
	{
		return
			ident == 214;
	}

	public static final boolean isInlineTableDisplay (short ident)
	{
		return
			ident == 215;
	}

	public static final boolean isTableCaptionDisplay (short ident)
	{
		return
			ident == 219;
	}

	public static final boolean isTableHeaderGroupDisplay (short ident)
	{
		return
			ident == 216;
	}

	public static final boolean isTableFooterGroupDisplay (short ident)
	{
		return
			ident == 217;
	}

	public static final boolean isTableRowGroupDisplay (short ident)
	{
		return
			ident == 218;
	}

	public static final boolean isTableCellDisplay (short ident)
	{
		return
			ident == 221;
	}

	public static final boolean isTableColumnGroupDisplay (short ident)
	{
		return
			ident == 220;
	}

	public static final boolean isTableColumnDisplay (short ident)
	{
		return
			ident == 222;
	}

	public static final boolean isNoneDisplay (short ident)
	{
		return
			ident == 223;
	}

	/**
	 * Only the code 1 passes here, a number that none of the single keyword tests above use.
	 */
	public static final boolean isIdentDisplay (short ident)
	{
		return
			ident == 1;
	}

	/**
	 * Returns true for the codes accepted by isInlineDisplay, isInlineBlockDisplay and
	 * isInlineTableDisplay. For example, 213 gives true while 210 gives false.
	 */
	public static final boolean isInlineLevelDisplay (short ident)
	{
		switch (ident)
		 {
			case 209:
			case 213:
			case 215:
				return true;

			default:
				return false;
		 }
	}

	/**
	 * Matches the codes of isBlockDisplay and isInlineBlockDisplay, so 213 passes both this test
	 * and isInlineLevelDisplay.
	 */
	public static final boolean isBlockContainerDisplay (short ident)
	{
		switch (ident)
		 {
			case 210:
			case 213:
				return true;

			default:
				return false;
		 }
	}

	public static final boolean isTableInternalDisplay (short ident)
	{
		switch (ident)
		 {
			case 214:
			case 215:
				return true;

			default:
				return false;
		 }
	}
}
