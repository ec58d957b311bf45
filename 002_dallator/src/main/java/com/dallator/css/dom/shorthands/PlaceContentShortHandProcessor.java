package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

public class PlaceContentShortHandProcessor extends ValueListShortHandProcessor {

	PlaceContentShortHandProcessor() {
		super("place-content", "align-content", "justify-content");
	}

	@Override
	protected NonOMProperty[] duplicateToAllLonghands(NonOMProperty property) {
		final CSSValueImpl value = property.getValue();
		
		// This one keyword id sets align-content only, while justify-content becomes "start"
		// instead of a copy.
		if (value.isNumericalStringValue((short) 388)) {
			final NonOMProperty[] result = new NonOMProperty[2];
			
			result[0] = property.copy("align-content", value);
			result[1] = new NonOMProperty("justify-content", "start", property.isImportant());
			
			return result;
		} else {
			return super.duplicateToAllLonghands(property);
		}
	}

}
