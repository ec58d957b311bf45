/*
 * Maps a shorthand's value list onto its longhands by position, or copies a value that is not a
 * list to every longhand.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

public class ValueListShortHandProcessor extends AbstractShortHandProcessor {

	ValueListShortHandProcessor(final String name, final String... longhands) {
		super(name, longhands);
	}

	/**
	 * Subclasses can override this to change how a single value is spread.
	 */
	protected NonOMProperty[] duplicateToAllLonghands(final NonOMProperty property) {
		return DuplicatingShortHandProcessor.duplicate(property, longhands);
	}
	
	@Override
	NonOMProperty[] expand(final NonOMProperty property) {
		final CSSValueImpl value = property.getValue();

		if (!value.isValueList())
			return duplicateToAllLonghands(property);
		
		// A list with more items than there are longhands yields null.
		if (value.getLength() > longhands.length)
			return null;
			
		final NonOMProperty[] newProperties = new NonOMProperty[longhands.length];

		// Item i is assigned to longhand i, so "a b" gives a to the first longhand and b to the
		// second.
		for (int i = 0; i < newProperties.length; i++) {
			newProperties[i] = property.copy(longhands[i], (CSSValueImpl)value.item(i));
		}
		
		return newProperties;
	}

}
