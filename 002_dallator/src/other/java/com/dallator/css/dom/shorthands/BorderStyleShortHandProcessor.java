/*
 * Splits width/style/color shorthands such as border sides, outline and column rules, using
 * SimpleShortHandProcessor with getBorderType as the slot index. If no color item was found, the
 * third slot receives the literal value "ro-default" with the shorthand's !important flag.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

class BorderStyleShortHandProcessor extends SimpleShortHandProcessor {

	BorderStyleShortHandProcessor(String name,
			String[] propertyNames) {
		super(name, propertyNames);
	}

	int indexOf(CSSValueImpl cssValue) {
		return cssValue.getBorderType();
	}

	NonOMProperty[] expandProperty(NonOMProperty property) {
		NonOMProperty[] expandedProperties = super.expandProperty(property);
		// In every instance in this document the third name is a color longhand.
		if (expandedProperties[2] == null) {
			String defaultPropertyName = getPropertyNames()[2];
			expandedProperties[2] = new NonOMProperty(
					defaultPropertyName, "ro-default",
					property.isImportant());
		}
		return expandedProperties;
	}



}
