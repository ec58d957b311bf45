/*
 * Expands place-content into align-content and justify-content through the inherited value-list
 * expansion. The one exception is a value with keyword code 395.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

public class PlaceContentShortHandProcessor extends ValueListShortHandProcessor {

	PlaceContentShortHandProcessor() {
		super(CssProperty.PLACE_CONTENT, CssProperty.ALIGN_CONTENT, CssProperty.JUSTIFY_CONTENT);
	}

	@Override
	protected NonOMProperty[] expandDuplicating(NonOMProperty property) {
		final CSSValueImpl value = property.getValue();
		
		// For code 395, align-content keeps the given value and justify-content becomes start,
		// with the shorthand's importance.
		if (value.isNumericalStringValue((short) 395)) {
			final NonOMProperty[] result = new NonOMProperty[2];
			
			result[0] = property.copy(CssProperty.ALIGN_CONTENT, value);
			result[1] = new NonOMProperty(CssProperty.JUSTIFY_CONTENT, "start", property.isImportant());
			
			return result;
		} else {
			return super.expandDuplicating(property);
		}
	}

}
