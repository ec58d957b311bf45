package com.dallator.util.css.properties;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CSSToolkit;

import org.w3c.dom.Element;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.stylesheets.MediaList;

/**
 * Property 'float'.
 *
 */
public class FloatProperty {

	/**
	 * The property name as such of the 'float' property.
	 */
	public static final String NAME = "float";

	/**
	 * Initial value: <i>none</i>
	 */
	public static final short INITIAL_VALUE = 1;

	/**
	 * Media groups supported by the 'float' property.
	 */
	public static final MediaList MEDIA_GROUPS = CSSToolkit.MEDIA_GROUPS_ALL;

	/**
	 * Returns whether the given value for the 'float' property is <i>left</i>.
	 * @param value the value to test.
	 * @return if float <i>set</i> to <i>left</i>.
	 */
	public static final boolean isLeftFloated(short value) {
		return value == 166;
	}

	/**
	 * Returns whether the given value for the 'float' property is <i>right</i>.
	 * @param value the value to test.
	 * @return if float <i>set</i> to <i>right</i>.
	 */
	public static final boolean isRightFloated(short value) {
		return value == 164;
	}

	/**
	 * Returns whether the given value for the 'float' property is <i>footnote</i>.
	 * @param value the value to test.
	 * @return if float <i>set</i> to <i>footnote</i>.
	 */
	public static final boolean isFootnoteFloated(short value) {
		// 412 is a keyword beyond the left and right values shared with 'clear', so isCleared has
		// no counterpart for it.
		return value == 412;
	}

	/**
	 * Returns whether the given value for the 'float' property is either <i>left</i>,
	 * <i>right</i> or <i>footnote</i>.
	 * @param value the value to test.
	 * @return if float <i>set</i> to <i>left</i>, <i>right</i> or <i>footnote</i>.
	 */
	public static final boolean isAnyFloat(short value) {
		// Accepts exactly the three codes tested by isLeftFloated, isRightFloated and
		// isFootnoteFloated; the initial value 1 yields false.
		switch (value) {
			case 164:
			case 166:
			case 412:
				return true;
			default:
				return false;
		}
	}

	public static final boolean isFloated(CSSValue value, short floatValue) {
		if (value != null) {
			if (value instanceof CSSValueImpl) {
				// CSSValueImpl already carries the keyword as a numeric code, so it is compared
				// directly without reading the string.
				return ((CSSValueImpl) value).getNumericalStringValue() == floatValue;
			} else {
				if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
					CSSPrimitiveValue v = (CSSPrimitiveValue) value;
					if (v.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
						String ident = v.getStringValue();
						// Plain DOM values are mapped from their identifier text to the same
						// numeric code space; non-identifier primitives and value lists fall
						// through to false.
						return ident != null && CSSPropertyConstantsUtil.getCSSNumericalValue(ident) == floatValue;
					}
				}
			}
		}
		return false;
	}
	
	public static final boolean isFloated(CSSStyleDeclaration style, short floatValue) {
		if (style != null) {
			// Reads the value by NAME from whatever declaration is passed, so a non-computed style
			// only sees what it declares itself.
			CSSValue value = style.getPropertyCSSValue(NAME);
			if (value != null) {
				return isFloated(value, floatValue);
			}
		}
		return false;
	}
	
	public static final boolean isFloated(Element element, String pseudoElement, ViewCSS computedStyleResolver, short floatValue) {
		// The resolver must not be null; its computed style may be null, which the overload turns
		// into false.
		return isFloated(computedStyleResolver.getComputedStyle(element, pseudoElement), floatValue);
	}

}
