/*
 * Sorts list-style items into the type, position and image slots for SimpleShortHandProcessor,
 * returning -1 for unrecognized items.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;

class ListStyleShortHandProcessor extends SimpleShortHandProcessor {

	private static final int LIST_STYLE_INVALID = -1;
	private static final int LIST_STYLE_TYPE = 0;
	private static final int LIST_STYLE_POSITION = 1;
	private static final int LIST_STYLE_IMAGE = 2;

	private static final String[] PROPERTY_NAMES = new String[] {
		"list-style-type", "list-style-position", "list-style-image"};

	ListStyleShortHandProcessor() {
		super("list-style", PROPERTY_NAMES);
	}

	int indexOf(CSSValueImpl cssValue) {
		// The type test comes first, so a value that passes more than one test goes to
		// list-style-type.
		if (cssValue.isListStyleType()) {
			return LIST_STYLE_TYPE;
		} else if (cssValue.isListStylePosition()) {
			return LIST_STYLE_POSITION;
		} else if (cssValue.isImage()) {
			return LIST_STYLE_IMAGE;
		} else {
			return LIST_STYLE_INVALID;
		}
	}

}
