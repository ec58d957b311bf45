/*
 * Expands list-style into position, image and type by sorting each item by its kind. Omitted
 * longhands are taken from the context resolver. A none keyword can stand for the image or the
 * type, so it is held back and only used where no explicit image or type appeared. serialize hands
 * the longhand strings to the shared helper.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.Map;

class ListStyleShorthand extends ShorthandProcessor {

	private static final CssProperty[] LONGHANDS = CssPropertyValidator.getShorthandLonghands(CssProperty.LIST_STYLE);

	public ListStyleShorthand() {
		super(CssProperty.LIST_STYLE);
	}

	@Override
	public CssProperty[] getLonghands() {
		return LONGHANDS;
	}

	@Override
	public void applyValues(ShorthandRegistry.ShorthandContext shorthandContext) {
		CssValueExt value = shorthandContext.value;
		CssValueExt listStyleImage = null;
		CssValueExt listStylePosition = null;
		CssValueExt listStyleType = null;
		CssValueExt none = null;
		// Items are classified in order, and a later item of the same kind overwrites an earlier
		// one. Items that fit no kind are ignored.
		for (int i = 0; i < value.getItemCount(); i++) {
			CssValueExt item = value.getItemAt(i);
			if (item.isIdentValue(CssKeyword.NONE)) {
				// none is not assigned yet because it may mean either "no image" or "no marker
				// type".
				none = item;
				continue;
			}
			if (item.isListStylePosition()) {
				listStylePosition = shorthandContext.factory.createValue(item, 
						CssProperty.LIST_STYLE_POSITION);
			} else if (item.isImage()) {
				listStyleImage = shorthandContext.factory.createValue(item, 
						CssProperty.LIST_STYLE_IMAGE);
			} else if (item.isStringOrIdent() || item.isFunction(CssFunction.SYMBOLS)) {
				listStyleType = shorthandContext.factory.createValue(item, 
						CssProperty.LIST_STYLE_TYPE);
			}
		}
		// Longhands the value left out fall back to the resolver: initial specified values for
		// declarations, or whatever the caller supplied for computed values.
		if (listStylePosition == null) {
			listStylePosition =
					shorthandContext.factory.createValue(shorthandContext
							.valueFor(CssProperty.LIST_STYLE_POSITION), CssProperty.LIST_STYLE_POSITION);
		}
		if (listStyleImage == null) {
			listStyleImage =
					shorthandContext.factory.createValue(none == null ? shorthandContext
							.valueFor(CssProperty.LIST_STYLE_IMAGE) : none, CssProperty.LIST_STYLE_IMAGE);
		}
		if (listStyleType == null) {
			listStyleType =
					shorthandContext.factory.createValue(none == null ? shorthandContext
							.valueFor(CssProperty.LIST_STYLE_TYPE) : none, CssProperty.LIST_STYLE_TYPE);
		}
		// The slots are read by index against the longhands array, so this order must match the
		// longhand order.
		shorthandContext.values[0] = listStylePosition;
		shorthandContext.values[1] = listStyleImage;
		shorthandContext.values[2] = listStyleType;
	}

	@Override
	String serialize(Map<CssProperty, String> longhandValues) {
		String str = serializeLonghands(this, longhandValues, true, false);
		return str;
	}

}
