package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

/**
 * Short hand processor that splits an alignment value into two longhand
 * properties. Takes into account that some values (like baseline) consist of
 * two keywords.
 */
public class AlignShortHandProcessor extends ShortHandProcessor {

	private final CssProperty start;

	private final CssProperty end;

	AlignShortHandProcessor(final CssProperty shortHand, final CssProperty start, final CssProperty end) {
		super(shortHand);
		this.start = start;
		this.end = end;
	}

	/**
	 * Resolves the shorthand. If the value can be split, the first part is
	 * applied to the start property and the rest to the end property. If it
	 * cannot be split, the whole value is applied to both properties.
	 */
	@Override
	public NonOMProperty[] resolveShortHandProperty(final NonOMProperty prop) {
		final NonOMProperty[] result = new NonOMProperty[2];
		final CSSValueImpl value = prop.getValue();
		final int length = value.getItemCount();
		final int splitPos = splitIndex(value);
		// A single item, or no split point, gives the whole value to both longhands, with the end
		// value passed through adjustValue.
		if (splitPos >= length) {
			result[0] = prop.copy(this.start, sliceValue(value, 0, length));
			result[1] = prop.copy(this.end, adjustValue(this.end, sliceValue(value, 0, length)));
		}
		else {
			// For example, with three items and splitPos 2, the start property gets items 0 to 1
			// and the end property gets item 2.
			result[0] = prop.copy(this.start, sliceValue(value, 0, splitPos));
			result[1] = prop.copy(this.end, sliceValue(value, splitPos, length));
		}
		return result;
	}

	/**
	 * Finds the index position where the value is split between start and end
	 * value
	 * 
	 * @param value
	 *            The value that is to be split
	 * @return The index position
	 */
	private int splitIndex(final CSSValueImpl value) {
		final int length = value.getItemCount();
		// Two-keyword first values, and baseline combined with the listed modifiers in either
		// order, make the split at index 2. Otherwise the split is at index 1.
		if (length >= 2) {
			final short first = value.getItemAt(0).getNumericalStringValue();
			final short second = value.getItemAt(1).getNumericalStringValue();
			if (first == 471
					|| first == 472
					|| first == 473
					|| first == 474
					|| isBaselineAlignment(first, second)
					|| isBaselineAlignment(second, first)) {
				return 2;
			}
			return 1;
		}
		// For zero or one items this equals length, which sends the caller to the branch that
		// applies the whole value to both properties.
		return length;
	}

	/**
	 * Checks if two constant represent a legal combination for setting baseline alignment.
	 * 
	 * @param value1
	 *            One of the two possible constant string values
	 * @param value2
	 *            The other constant string value
	 * @return <code>true</code> if the combination is legal for baseline
	 *         alignment
	 */
	private boolean isBaselineAlignment(final short value1, final short value2) {
		return value1 == 468
				&& (value2 == 166
						|| value2 == 167 || value2 == 164);
	}

	/**
	 * Slices a given CSSValueImpl by given delimiters
	 * 
	 * @param from
	 *            Start position
	 * @param to
	 *            End position
	 * @return The new CSSValueImpl representing the slice of the value. If
	 *         <code>to - from &lt;= 1</code>, the method returns the single
	 *         item at position <code>from</code> instead of a list of values.
	 */
	private CSSValueImpl sliceValue(final CSSValueImpl value, final int from, final int to) {
		final int length = to - from;
		// Zero or one items return the single item rather than a list. This relies on from being a
		// valid index.
		if (length <= 1) {
			return value.getItemAt(from);
		}
		final CSSValueImpl[] values = new CSSValueImpl[length];
		for (int i = 0; i < length; ++i) {
			values[i] = value.getItemAt(from + i);
		}
		return new CSSValueImpl(values, false);
	}

	/**
	 * Some values might not be valid for all properties. Thus, they can be adjusted if needed.
	 * 
	 * @param property Property that holds the value
	 * @param value The value that might want to be transformed.
	 * @return The (optionally) transformed value
	 */
	private CSSValueImpl adjustValue(final CssProperty property, final CSSValueImpl value) {
		// Only for place-content, when the value is a single matching keyword applied to
		// justify-content, is it replaced with 'start'.
		if (this.getProperty() == CssProperty.PLACE_CONTENT && property == CssProperty.JUSTIFY_CONTENT
				&& value.isNumericalStringValue((short) 395)) {
			return new CSSValueImpl("start");
		}
		return value;
	}

}
