/*
 * Splits a list-valued shorthand by position, so that the list item at index i becomes the value
 * of long hand i; a value that is not a list is copied whole to every long hand instead.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

public class ValueListShortHandProcessor extends AbstractShortHandProcessor {

	ValueListShortHandProcessor(CssProperty shortHandName, CssProperty ... longhandNames) {
		super(shortHandName, longhandNames);
	}
	
	protected NonOMProperty[] expandDuplicating(NonOMProperty shortHandProperty) {
		return DuplicatingShortHandProcessor.duplicateValue(shortHandProperty, longhands);
	}

	@Override
	NonOMProperty[] expandProperty(NonOMProperty shortHandProperty) {
		CSSValueImpl value = shortHandProperty.getValue();
		
		if (!value.isValueList()) {
			return expandDuplicating(shortHandProperty);
		}

		// A list with more items than there are long hands cannot be mapped, so null is returned.
		if (value.getLength() > longhands.length) {
			return null;
		}
		
		// For example, a two-item list and two long hands give one item to each.
		NonOMProperty[] longHands = new NonOMProperty[longhands.length];
		for (int longHandIndex=0; longHandIndex<longHands.length; ++longHandIndex) {
			longHands[longHandIndex] = shortHandProperty.copy(longhands[longHandIndex], (CSSValueImpl)value.item(longHandIndex));
		}
		return longHands;
	}
	
}
