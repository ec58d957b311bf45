/*
 * Expands a shorthand by giving each of its longhands the shorthand's own value, as for overflow
 * into overflow-x and overflow-y.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

class DuplicatingShortHandProcessor extends AbstractShortHandProcessor {

	DuplicatingShortHandProcessor(CssProperty property,
			CssProperty... properties) {
		super(property, properties);
	}

	@Override
	NonOMProperty[] expandProperty(NonOMProperty property) {
		return duplicateValue(property, getLonghands());
	}

	static NonOMProperty[] duplicateValue(NonOMProperty property,
			CssProperty[] properties) {
		final int length = properties.length;
		final NonOMProperty[] result = new NonOMProperty[length];
		final CSSValueImpl value = property.getValue();
		// Slot i is named after properties[i], and every copy receives the same value object read
		// once above the loop.
		for (int i = length - 1; i >= 0; i--) {
			result[i] = property.copy(properties[i].toString(), value);
		}
		return result;
	}

}
