package com.dallator.util.styles.properties;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssUtil;

import org.w3c.dom.Element;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.stylesheets.MediaList;

public class FloatProperty
{
	public static final String propertyName = "float";
	public static final short valueType = 1;

	public static final MediaList mediaList = CssUtil.emptyMedia;


	public static final boolean isLeftFloat (short ident)
	{
		return
			ident == 162;
	}

	public static final boolean isRightFloat (short ident)
	{
		return
			ident == 160;
	}

	public static final boolean isInlineFloat (short ident)
	{
		return
			ident == 380;
	}

	/**
	 * The same codes as isLeftFloat, isRightFloat and isInlineFloat combined.
	 */
	public static final boolean isFloatKeyword (short ident)
	{
		switch (ident)
		 {
			case 160:
			case 162:
			case 380:
				return true;

			default:
				return false;
		 }
	}

	/**
	 * Matches the given cssValue to a <em>float</em> keyword code.
	 * 
	 * @return True if the numeric string value of the given cssValue
	 *    exactly matches the given code or if the given cssValue is of Type CSS_IDENT
	 *    and its numerical CSS value equals the given code; otherwise false.
	 */
	public static final boolean matchesFloat (CSSValue cssValue, short floatCode)
	 {
		if (cssValue == null)
			return false;

		// An engine value with a numerical code is decided only by that code, even if its ident
		// text would map differently.
		if (cssValue instanceof CSSValueImpl)
		 {
			return ((CSSValueImpl)cssValue).getNumericalStringValue() == floatCode;
		 }
		else if (cssValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE)
		 {
			CSSPrimitiveValue primitive = (CSSPrimitiveValue)cssValue;
			if (primitive.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT)
			 {
				String idValue = primitive.getStringValue();
				// The ident text is turned into its numerical code so that it can be compared with
				// floatCode.
				return
					(idValue != null) &&
					(CSSPropertyConstantsUtil.getCSSNumericalValue (idValue) == floatCode);
			 }
		 }

		return false;
	 }

	/**
	 * Matches the value of the <em>float</em> property of the given cssStyle to the given floating keyword code.
	 * 
	 * @return True if calling {@link #matchesFloat matchesFloat (cssValue, floatCode)} with the cssValue
	 *    of {@code cssStyle.getPropertyCSSValue("float")} returns true; otherwise false.
	 */
	public static final boolean matchesFloat (CSSStyleDeclaration cssStyle, short floatCode)
	 {
		if (cssStyle != null)
		 {
			CSSValue cssValue = cssStyle.getPropertyCSSValue (propertyName);
			if (cssValue != null)
				return matchesFloat (cssValue, floatCode);
		 }

		return false;
	 }

	/**
	 * Matches the value of the <em>float</em> property of the given element's computed style to the given floating keyword code.
	 * 
	 * @return True if calling {@link #matchesFloat (CSSStyleDeclaration, short)} with the 
	 *    computed style of the given element returns true; otherwise false.
	 */
	public static final boolean matchesFloat (Element element, String pseudoMode, ViewCSS css, short floatCode)
	 {
		// css must not be null; a null computed style yields false.
		return matchesFloat (css.getComputedStyle (element, pseudoMode), floatCode);
	 }
}
