package com.dallator.util.styles.properties;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssUtil;
import com.dallator.util.css.CssValueMatcher;

import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.stylesheets.MediaList;

public class FontStyleProperty
{
	public static final String propertyName = "font-style";
	public static final short valueType = 4;

	public static final MediaList mediaList = CssUtil.visualMedia;

	public static final CssValueMatcher matcher = new ItalicMatcher();


	public static final boolean isValueType (short valueType)
	{
		return
			valueType == 4;
	}

	public static final boolean isItalicCode (short valueCode)
	{
		return
			valueCode == 234;
	}

	public static final boolean isObliqueCode (short valueCode)
	{
		return
			valueCode == 235;
	}

	/**
	 * Check the given CSSValue to be a valid <em>font-style: italic | oblique</em> declaration.
	 *
	 * @param cssValue The value to check. May be null.
	 * @return True if the given cssValue matches any one of the numerically represented
	 *     CSS values for <em>font-style: italic | oblique</em> or if the value matches
	 *     a primitive of type CSS_IDENT with the string "italic"/"oblique" (case-insensitive);
	 *       otherwise the method returns false.
	 */
	public static final boolean isItalicValue (CSSValue cssValue)
	{
		return
			matcher.matches (cssValue);
	}

	/**
	 * Engine values are matched by their numerical codes, and other DOM values by ident name.
	 */
	static final class ItalicMatcher implements CssValueMatcher
	{
		@Override
		public boolean matches (CSSValue cssValue)
		{
			if (cssValue == null)
				return false;

			// Engine values are decided only by their numerical code and never fall through to the
			// ident check.
			if (cssValue instanceof CSSValueImpl)
			 {
				short valueCode = ((CSSValueImpl)cssValue).getNumericalStringValue();
				return
					(valueCode == 234) ||
					(valueCode == 235);
			 }
			else
			if (cssValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE)
			 {
				CSSPrimitiveValue primitive = (CSSPrimitiveValue)cssValue;
				if (primitive.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT)
				 {
					String identValue = primitive.getStringValue();
					// equalsIgnoreCase lets "Italic" match; a null string returns false.
					return
						(identValue != null) &&
						(identValue.equalsIgnoreCase ("italic") ||
						 identValue.equalsIgnoreCase ("oblique"));
				 }
			 }

			return false;
		}
	 }
}
