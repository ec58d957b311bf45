/*
 * Sorts columns items into width (slot 0) or count (slot 1) for SimpleShortHandProcessor,
 * returning -1 for anything else.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;

import org.w3c.dom.css.CSSPrimitiveValue;

class ColumnsShortHandProcessor extends SimpleShortHandProcessor {

	private static final int COLUMNS_INVALID = -1;
	private static final int COLUMNS_LENGTH = 0;
	private static final int COLUMNS_COUNT = 1;

	ColumnsShortHandProcessor(String name, String[] propertyNames) {
		super(name, propertyNames);
	}

	int indexOf(CSSValueImpl cssValue) {
		// The number test comes first, so a bare number such as 3 becomes the count, while 12em
		// becomes the width.
		if (cssValue.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
			return COLUMNS_COUNT;
		} else if (cssValue.isLengthOrPercentage()) {
			return COLUMNS_LENGTH;
		} else {
			return COLUMNS_INVALID;
		}
	}

}
