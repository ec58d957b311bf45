/*
 * Expands flex-flow. indexOf classifies a keyword as a direction (0) or a wrap mode (1), matching
 * the longhand slots filled afterwards. After the inherited setInitialValues runs, any slot still
 * null gets row or nowrap.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;

import java.util.Map;

/**
 * Handler for {@code flex-flow}.
 */
public class FlexFlowProcessor extends IndexedValueHandler {

	private static final int NO_KEYWORD = -1;
	private static final int DIRECTION_KEYWORD = 0;
	private static final int WRAP_KEYWORD = 1;

	public FlexFlowProcessor() {
		super(CssProperty.FLEX_FLOW);
	}

	@Override
	int indexOf(CssValueExt value) {
		CssKeyword ident = value.getIdentValue();
		if (ident != null) {
			switch (ident) {
				case ROW:
				case ROW_REVERSE:
				case COLUMN:
				case COLUMN_REVERSE:
					return DIRECTION_KEYWORD;
				case NOWRAP:
				case WRAP:
				case WRAP_REVERSE:
					return WRAP_KEYWORD;
				default:
					break;
			}
		}

		// Non-identifiers and unrelated keywords both get -1.
		return NO_KEYWORD;
	}

	@Override
	void setInitialValues(ShorthandContext context) {
		super.setInitialValues(context);
		
		// A rejected value is left as it is, so defaults are not filled into it.
		if (context.isInvalid()) {
			return;
		}
		
		// Add missing values initial value
		for (int i = 0; i < context.values.length; i++) {
			// E.g. flex-flow: wrap-reverse leaves slot 0 null, so slot 0 becomes row.
			if (context.values[i] == null && i == 0) {
				context.values[i] = context.factory.createIdent(CssKeyword.ROW);
			} else if (context.values[i] == null && i == 1) {
				context.values[i] = context.factory.createIdent(CssKeyword.NOWRAP);
			}
		}
	}

	/**
	 * Serialize longhand values to {@code flex-flow}.
	 */
	@Override
	String serialize(Map<CssProperty, String> value) {
		// Passing true for dropKeywords skips the common-value check, so both longhands are always
		// written, e.g. "row nowrap".
		return serializeLonghands(this, value, true, false);
	}
}
