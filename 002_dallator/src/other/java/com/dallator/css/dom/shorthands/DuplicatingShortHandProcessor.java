/*
 * Expands a shorthand by giving every longhand the shorthand's whole value. The static
 * duplicateToAll is also reused by the background and border processors.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

class DuplicatingShortHandProcessor extends AbstractShortHandProcessor {

	DuplicatingShortHandProcessor(String name, String[] propertyNames) {
		super(name, propertyNames);
	}

	NonOMProperty[] expandProperty(NonOMProperty property) {
		assert getName().equals(property.getName());
		return duplicateToAll(property, getPropertyNames());
	}

	/**
	 * Returns one copy per name, each carrying the same value object, and never returns null. An
	 * empty name list yields an empty array.
	 */
	static NonOMProperty[] duplicateToAll(
			NonOMProperty property, String[] propertyNames) {
		int numProperties = propertyNames.length;
		NonOMProperty[] subProperties = new NonOMProperty[numProperties];
		CSSValueImpl value = property.getValue();
		for (int i = numProperties - 1; i >= 0; i--) {
			subProperties[i] = property.copy(propertyNames[i], value);
		}
		return subProperties;
	}

}
