package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

/**
 * A shortcut processor for short hands whose value items each apply to one
 * particular long hand.
 */
abstract class SimpleShortHandProcessor extends AbstractShortHandProcessor {

	SimpleShortHandProcessor(CssProperty shortHandName,
			CssProperty[] longhands) {
		super(shortHandName, longhands);
	}

	@Override
	NonOMProperty[] expandProperty(NonOMProperty shortHandProperty) {
		NonOMProperty[] longHands = null;

		CSSValueImpl shortHandValue = shortHandProperty.getValue();
		int valueCount = shortHandValue.getLength();

		// Unless the value has the numerical string value -2, duplicate it to all
		// long hands if the whole value does not apply to a single long hand.
		if (!shortHandValue.isNumericalStringValue((short) -2)) {
			// A result outside 0..longhands.length-1 means the whole value is not specific to
			// one long hand, so every long hand gets the full value instead.
			int longHandIndex = indexOfValue(shortHandValue);
			if (longHandIndex < 0 || longHandIndex >= longhands.length) {
				return DuplicatingShortHandProcessor.duplicateValue(shortHandProperty,
						longhands);
			}
		}

		// Convert each value item to a long hand.
		for (int valueIndex = 0; valueIndex < valueCount || valueIndex < 1; valueIndex++) {
			CSSValueImpl valueItem = valueCount == 0 ? shortHandValue
					: (CSSValueImpl) shortHandValue.item(valueIndex);

			// Proceed only, if the value item is a valid long hand.
			int longHandIndex = indexOfValue(valueItem);
			if (longHandIndex < 0 || longHandIndex >= longhands.length) {
				continue;
			}

			// Allocated lazily, so the result stays null when no item maps to a long hand; slots
			// for long hands with no item also stay null.
			if (longHands == null) {
				longHands = new NonOMProperty[longhands.length];
			}
			// A later item mapping to the same long hand overwrites the earlier one.
			longHands[longHandIndex] = shortHandProperty.copy(
					longhands[longHandIndex], valueItem);
		}

		return longHands;
	}

	/**
	 * Returns the index of the long hand name associated with a specific value
	 * item. If the value does only apply to one particular long hand property,
	 * that long hand shall be returned therefore. If not, an invalid index
	 * shall be returned (<code>&lt; 0</code> or
	 * <code>&gt;= this.longhands.length</code>).
	 */
	abstract int indexOfValue(CSSValueImpl shortHandValueItem);

}
