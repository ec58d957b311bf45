/*
 * Expands flex-flow into flex-direction and flex-wrap through the inherited keyword-to-slot
 * mapping. Any slot left empty is then filled with row or nowrap, and the shorthand's importance
 * is kept.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

public class FlexFlowShortHandProcessor extends SimpleShortHandProcessor {

	private final static int INVALID_INDEX = -1;
	private final static int ROW_INDEX = 0;
	private final static int COLUMN_INDEX = 1;

	private static final String[] longhandNames = { "flex-direction", "flex-wrap" };

	public FlexFlowShortHandProcessor() {
		super("flex-flow", longhandNames);
	} 

	@Override
	int mapKeywordToIndex(final CSSValueImpl value) {
		// Keyword codes map to slot 0 or slot 1. Any other code gives -1, which the inherited
		// expansion handles.
		switch(value.getNumericalStringValue()) {
		case 437:
		case 444:
		case 448:
		case 449:
			return ROW_INDEX;

		case 395:
		case 454:
		case 455:
			return COLUMN_INDEX;
			
		default:
			return INVALID_INDEX;
		}
	}

	@Override
	NonOMProperty[] expand(NonOMProperty property) {
		NonOMProperty[] valueArray = super.expand(property);
		
		// A null result from the inherited expansion becomes an empty pair, so both defaults below
		// are filled in.
		if (valueArray == null)
			valueArray = new NonOMProperty[2];

		for (int i = 0; i < valueArray.length; i++) {
			if (valueArray[i] == null && i == 0) {
				valueArray[i] = new NonOMProperty("flex-direction", "row", property.isImportant());
			} else if (valueArray[i] == null && i == 1) {
				valueArray[i] = new NonOMProperty("flex-wrap", "nowrap", property.isImportant());
			}
		}

		return valueArray;
	}
}
