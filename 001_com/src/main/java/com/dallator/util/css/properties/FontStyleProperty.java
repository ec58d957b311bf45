package com.dallator.util.css.properties;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.css.CSSValueSet;

import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.stylesheets.MediaList;

/**
 * Property 'font-style'.
 *
 */
public class FontStyleProperty {

	/**
	 * The property name as such of the 'font-style' property.
	 */
	public static final String NAME = "font-style";

	/**
	 * Initial value: <i>normal</i>
	 */
	public static final short INITIAL_VALUE = 4;

	/**
	 * Media groups supported by the 'font-style' property.
	 */
	public static final MediaList MEDIA_GROUPS = CSSToolkit.MEDIA_GROUPS_VISUAL;

	/** A value set to test whether the italic or oblique style is set. */
	public static final CSSValueSet ITALIC_SET = new ItalicSet();

	/**
	 * Returns whether the given value indicates that the <code>normal</code>
	 * type face style is set.
	 * @param value the value to test.
	 * @return if the italic font style is <i>set</i> to <code>normal</code>.
	 */
	public static final boolean isNormal(short value) {
		return value == 4;
	}

	/**
	 * Returns whether the given value indicates that the <code>italic</code>
	 * type face style is set.
	 * @param value the value to test.
	 * @return if the italic font style is <i>set</i> to <code>italic</code>.
	 */
	public static final boolean isItalic(short value) {
		return value == 259;
	}

	/**
	 * Returns whether the given value indicates that the <code>oblique</code>
	 * type face style is set.
	 * @param value the value to test.
	 * @return if the italic font style is <i>set</i> to <code>oblique</code>.
	 */
	public static final boolean isOblique(short value) {
		return value == 260;
	}

	/**
	 * Returns whether the given property value indicates that the
	 * <code>italic</code> or <code>oblique</code> font style is set.
	 * @param propertyValue the property value to test.
	 * @return if the italic font style is <i>set</i> as italic or as oblique.
	 */
	public static final boolean isItalic(CSSValue propertyValue) {
		// Delegates to ITALIC_SET, so both italic and oblique count as italic here, unlike the
		// short overload, which tests 228 only.
		return ITALIC_SET.contains(propertyValue);
	}
	
	/**
	 * A test for property values denoting the <code>italic</code> style.
	 */
	static final class ItalicSet implements CSSValueSet {

		/**
		 * Returns whether this set contains the given value. Specifically, if the
		 * given value is <i>italic</i> or <i>oblique</i>.
		 * @param value the value to test.
		 * @return if this set contains the given value.
		 */
		public boolean contains(CSSValue value) {
			if (value != null) {
				if (value instanceof CSSValueImpl) {
					short numericalValue = ((CSSValueImpl) value).getNumericalStringValue();
					// 228 and 229 are the same codes tested by isItalic(short) and
					// isOblique(short).
					return numericalValue == 259 || numericalValue == 260;
				} else if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
					CSSPrimitiveValue primitiveValue = (CSSPrimitiveValue) value;
					if (primitiveValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
						String ident = primitiveValue.getStringValue();
						// The identifier comparison ignores case, so "Italic" and "OBLIQUE" both
						// match; null or other identifiers give false.
						return ident != null && (ident.equalsIgnoreCase("italic") || ident.equalsIgnoreCase("oblique"));
					}
				}
			}
			return false;
		}

	}
}
