package com.dallator.util.css.properties;

import com.dallator.util.StringToolkit;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.css.CSSValueSet;

import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.stylesheets.MediaList;

/**
 * Property 'font-weight'.
 *
 */
public class FontWeightProperty {

	/**
	 * The property name as such of the 'font-weight' property.
	 */
	public static final String NAME = "font-weight";

	/**
	 * Initial value: <i>normal</i>
	 */
	public static final short INITIAL_VALUE = 4;

	/**
	 * Media groups supported by the 'font-weight' property.
	 */
	public static final MediaList MEDIA_GROUPS = CSSToolkit.MEDIA_GROUPS_VISUAL;

	/** A value set to test whether the bold weight is set. */
	public static final CSSValueSet BOLD_SET = new BoldSet();

	/**
	 * Returns whether the given value indicates that the <code>normal</code>
	 * type face weight is set.
	 * @param value the value to test.
	 * @return if the font weight is <i>set</i> as normal.
	 */
	public static final boolean isNormal(short value) {
		return value == 4;
	}

	/**
	 * Returns whether the given value indicates that the <code>bold</code>
	 * type face weight is set.
	 * @param value the value to test.
	 * @return if the bold font weight is <i>set</i> as bold.
	 */
	public static final boolean isBold(short value) {
		return value == 232;
	}

	/**
	 * Returns whether the given value indicates that the <code>bolder</code>
	 * type face weight is set.
	 * @param value the value to test.
	 * @return if the weight is <i>set</i> as <code>bolder</code>.
	 */
	public static final boolean isBolder(short value) {
		return value == 233;
	}

	/**
	 * Returns whether the given value indicates that the <code>lighter</code>
	 * type face weight is set.
	 * @param value the value to test.
	 * @return if the weight is <i>set</i> as <code>lighter</code>.
	 */
	public static final boolean isLighter(short value) {
		return value == 231;
	}

	/**
	 * Returns whether the given property value indicates that the
	 * <code>bold</code> font weight is set.
	 * @param propertyValue the property value to test.
	 * @return if the bold font weight is <i>set</i> as bold.
	 */
	public static final boolean isBold(CSSValue propertyValue) {
		// Unlike isBold(short), this also treats numeric weights above 550 as bold, so 600 to 900
		// match and 500 does not.
		return BOLD_SET.contains(propertyValue);
	}

	/**
	 * A test for property values denoting the <code>bold</code> weight.
	 */
	static final class BoldSet implements CSSValueSet {

		/**
		 * Returns whether this set contains the given value. Specifically, if the
		 * given value is <i>bold</i> or a number greater than 550.
		 * @param propertyValue the value to test.
		 * @return if this set contains the given value.
		 */
		public boolean contains(CSSValue propertyValue) {
			// There is no CSSValueImpl shortcut here; every value is judged by its primitive type,
			// so keywords such as 'bolder' never match.
			if (propertyValue != null && propertyValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
				CSSPrimitiveValue primitiveValue = (CSSPrimitiveValue) propertyValue;
				switch (primitiveValue.getPrimitiveType()) {
					case CSSPrimitiveValue.CSS_IDENT:
						// The third argument presumably makes the match ignore case, as with
						// font-style; any other identifier is not bold.
						return StringToolkit.stringEquals(primitiveValue.getStringValue(), "bold", true);
					case CSSPrimitiveValue.CSS_NUMBER:
						// The comparison is strict: 550 itself is not bold, but 551 is.
						return primitiveValue.getFloatValue(CSSPrimitiveValue.CSS_NUMBER) > 550f;
				}
			}
			return false;
		}

	}
}
