package com.dallator.util.css.properties;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CSSToolkit;

import org.w3c.dom.Element;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.stylesheets.MediaList;

/**
 * Accessors for the '-ro-replacedelement' property, whose useful value is a non-empty string; the
 * identifier value 'none' (code 1, the initial value) means no class.
 */
public class ReplacedElementProperty {

	public static final String NAME = "-ro-replacedelement";

	/**
	 * Initial value: <i>none</i>
	 */
	public static final short INITIAL_VALUE = 1;

	public static final MediaList MEDIA_GROUPS = CSSToolkit.MEDIA_GROUPS_ALL;

	/**
	 * Returns the given property as a string, if any.
	 * Note: <code>identifier</code> values are ignored.
	 * @param propertyValue the property value to test and return.
	 * @return the value of the property as a string, if any, or <code>null</code>.
	 */
	public static final String getClassString(CSSValue propertyValue) {
		if (propertyValue != null) {
			// A CSSValueImpl holding code 1 stops here; other CSSValueImpl values still go on to
			// the string check below.
			if (propertyValue instanceof CSSValueImpl && ((CSSValueImpl) propertyValue).getNumericalStringValue() == 1) {
				return null;
			} else if (propertyValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
				// Values may be CSSValueImpl instances or plain primitive values.
				CSSPrimitiveValue primitiveValue = (CSSPrimitiveValue) propertyValue;
				// Only string values are returned; identifiers and numbers yield null, as the
				// method comment states.
				if (primitiveValue.getPrimitiveType() == CSSPrimitiveValue.CSS_STRING) {
					String className = primitiveValue.getStringValue();
					// An empty string is treated like no value at all, so callers only ever see
					// null or a non-empty name.
					return className != null && className.length() > 0 ? className : null;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the given style declaration's property as a string, if any.
	 * Note: <code>identifier</code> values are ignored.
	 * @param style the style declaration to test.
	 * @return the value of the property as a string, if any, or <code>null</code>.
	 */
	public static final String getClassString(CSSStyleDeclaration style) {
		if (style != null) {
			CSSValue value = style.getPropertyCSSValue(NAME);
			if (value != null) {
				return getClassString(value);
			}
		}
		return null;
	}

	public static final String getClassString(Element element, String pseudoElement, ViewCSS computedStyleResolver) {
		// The resolver must not be null; a null computed style yields null.
		return getClassString(computedStyleResolver.getComputedStyle(element, pseudoElement));
	}

}
