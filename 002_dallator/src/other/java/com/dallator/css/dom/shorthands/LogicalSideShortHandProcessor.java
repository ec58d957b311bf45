/*
 * Splits one shorthand value into the two longhands from getLonghands. A single value is copied to
 * both. For a list, the first item goes to the first longhand and the second item to the second.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

/**
 * Short hand processor that splits a value into two longhands.
 */
class LogicalSideShortHandProcessor extends DuplicatingShortHandProcessor {

	LogicalSideShortHandProcessor(final String name, final String nameLeftRight, final String nameTopBottom) {
		super(name, nameLeftRight, nameTopBottom);
	}

	@Override
	NonOMProperty[] expand(final NonOMProperty property) {
		NonOMProperty[] result = new NonOMProperty[2];
		final CSSValueImpl value = property.getValue();
		final int length = value.getLength();
		final String[] valueNames = getLonghands();
		
		// Any list items beyond the second are ignored.
		result[0] = property.copy(valueNames[0], (length == 0) ? value : (CSSValueImpl)value.item(0));
		result[1] = property.copy(valueNames[1], (length == 0) ? value : (CSSValueImpl)value.item(1));
		
		return result;
	}
}
