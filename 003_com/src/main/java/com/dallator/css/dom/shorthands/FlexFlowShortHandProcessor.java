/*
 * Expands flex-flow into flex-direction and flex-wrap by sorting each component by its keyword
 * code, then fills any slot left empty with row or nowrap.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

public class FlexFlowShortHandProcessor extends SimpleShortHandProcessor {

	private static final int INVALID_INDEX = -1;
	private static final int DIRECTION_INDEX = 0;
	private static final int WRAP_INDEX = 1;

	private static final CssProperty[] FLEX_FLOW_PARTS = new CssProperty[] {
			CssProperty.FLEX_DIRECTION, CssProperty.FLEX_WRAP };

	public FlexFlowShortHandProcessor() {
		super(CssProperty.FLEX_FLOW, FLEX_FLOW_PARTS);
	}

	/**
	 * Each listed keyword code selects the direction slot or the wrap slot; any other code gives
	 * -1.
	 */
	@Override
	int indexOfValue(CSSValueImpl value) {
		switch (value.getNumericalStringValue()) {
			case 444 :
			case 451 :
			case 455 :
			case 456 :
				return DIRECTION_INDEX;
			case 402 :
			case 461 :
			case 462 :
				return WRAP_INDEX;
			default :
				return INVALID_INDEX;
		}
	}

	@Override
	NonOMProperty[] expandProperty(NonOMProperty property) {
		NonOMProperty[] parts =
				super.expandProperty(property);
		// A null result from the superclass still becomes a full pair here, so this method never
		// returns null; in that case both slots get their defaults.
		if (parts == null) {
			parts = new NonOMProperty[2];
		}
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == null && i == 0) {
				parts[i] = new NonOMProperty(CssProperty.FLEX_DIRECTION,
						"row", property.isImportant());
			} else if (parts[i] == null && i == 1) {
				parts[i] = new NonOMProperty(CssProperty.FLEX_WRAP, "nowrap",
						property.isImportant());
			}
		}
		return parts;
	}

}
