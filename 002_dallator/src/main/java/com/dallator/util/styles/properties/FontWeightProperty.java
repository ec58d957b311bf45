package com.dallator.util.styles.properties;

import com.dallator.util.Strings;
import com.dallator.util.css.CssUtil;
import com.dallator.util.css.CssValueMatcher;

import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.stylesheets.MediaList;

public class FontWeightProperty
{
	public static final String propertyName = "font-weight";
	public static final short valueType = 4;

	public static final MediaList mediaList = CssUtil.visualMedia;

	/**
	 * Shared stateless instance that backs isBoldValue.
	 */
	public static final CssValueMatcher matcher = new BoldMatcher();


	public static final boolean isValueType (short valueType)
	{
		return
			valueType == 4;
	}

	/**
	 * The codes compared here are numerical CSS value constants of the engine.
	 */
	public static final boolean isBolderCode (short valueCode)
	{
		return
			valueCode == 238;
	}

	public static final boolean isBoldCode (short valueCode)
	{
		return
			valueCode == 239;
	}

	public static final boolean isLighterCode (short valueCode)
	{
		return
			valueCode == 237;
	}

	/**
	 * Check the given CSSValue to be a valid <em>font-weight: bold</em> declaration.
	 * 
	 * @param cssValue The value to check. May be null.
	 * @return True if the value matches a primitive of type CSS_IDENT with the
	 *    string "bold" (case-insensitive), or if the cssValue matches a primitive
	 *    of type CSS_NUMBER with a value > 550; otherwise the method returns false.
	 */
	public static final boolean isBoldValue (CSSValue cssValue)
	{
		return
			matcher.matches (cssValue);
	}

	/**
	 * Only a primitive ident "bold" or a number above 550 counts, so "bolder" and numbers like 500
	 * do not match.
	 */
	static final class BoldMatcher implements CssValueMatcher
	{
		@Override
		public boolean matches (CSSValue cssValue)
		{
			if (cssValue == null)
				return false;

			if (cssValue.getCssValueType() != CSSValue.CSS_PRIMITIVE_VALUE)
				return false;

			CSSPrimitiveValue primitive = (CSSPrimitiveValue)cssValue;
			switch (primitive.getPrimitiveType())
			 {
				case CSSPrimitiveValue.CSS_IDENT:
					return Strings.stringsEqual (primitive.getStringValue(), "bold", true);

				case CSSPrimitiveValue.CSS_NUMBER:
					// 550 is the threshold: 600 matches, 500 does not.
					return (primitive.getFloatValue (CSSPrimitiveValue.CSS_NUMBER) > 550f);

				default:
					return false;
			 }
		}
	 }
}
