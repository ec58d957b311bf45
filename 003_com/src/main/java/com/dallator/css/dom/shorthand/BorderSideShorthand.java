/*
 * Sorts each item of a single-side border shorthand into a longhand slot by its border type, with
 * a reordered mapping for outline, and serializes through the shared longhand helper.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;

import java.util.Map;

class BorderSideShorthand extends IndexedValueHandler {

	BorderSideShorthand(CssProperty propertyName) {
		super(propertyName);
	}

	@Override
	int indexOf(CssValueExt value) {
		short result = value.getBorderType();
		// Outline reverses the first and third slots: type 0 goes to 2, 2 goes to 0 and 1 stays.
		// auto, which has none of these types, goes to slot 1. Any other type is returned as is.
		if (getShorthand() == CssProperty.OUTLINE) {
			switch (result) {
			case 0:
				return 2;
			case 1:
				return 1;
			case 2:
				return 0;
			default:
				if (value.isIdentValue(CssKeyword.AUTO)) {
					// auto goes to the same index as a style value
					return 1;
				}
				break;
			}
		}
		return result;
	}

	@Override
	String serialize(Map<CssProperty, String> longhandValues) {
		return serializeLonghands(this, longhandValues, true, true);
	}

}
