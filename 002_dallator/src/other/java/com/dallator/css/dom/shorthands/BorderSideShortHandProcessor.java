/*
 * Expands four-sided shorthands into their longhands, with the names taken from
 * DIRECTION_PROPERTYNAMES_ALL[propertyType]. Up to four items that match the border property type,
 * or have numerical string code 3, are collected in order. The remaining sides are then filled
 * from FILL_INDEX. null is returned when no item is usable.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

class BorderSideShortHandProcessor extends DuplicatingShortHandProcessor {

	private final short propertyType;

	/**
	 * A missing slot k copies values[FILL_INDEX[k]]: one value [a] gives [a,a,a,a], two give
	 * [a,b,a,b], and three give [a,b,c,b].
	 */
	private static final int[] FILL_INDEX = new int[] {0, 0, 0, 1};
	
	BorderSideShortHandProcessor(String name,
			short propertyType) {
		super(name, ComputedCSSStyleDeclarationStatics.DIRECTION_PROPERTYNAMES_ALL[propertyType]);
		this.propertyType = propertyType;
	}

	NonOMProperty[] expandProperty(NonOMProperty property) {
		assert getName().equals(property.getName());
		NonOMProperty[] subProperties = null;
		CSSValueImpl cssValue = property.getValue();
		int numItems = cssValue.getLength();
		int numItemsUsuable = 0;
		CSSValueImpl[] values = new CSSValueImpl[4];
		// Items that do not match are skipped without using a slot; collection stops once four are
		// found.
		for (int i = 0; (i < numItems || i < 1) && numItemsUsuable < 4; i++) {
			CSSValueImpl cssValueItem = (numItems == 0 ? cssValue : (CSSValueImpl) cssValue.item(i));
			if (cssValueItem.isBorderPropertyType(propertyType)
					|| cssValueItem.isNumericalStringValue((short) 3)) {
				values[numItemsUsuable++] = cssValueItem;
			}
		}
		if (numItemsUsuable > 0) {
			// Missing sides take the value of their opposite side.
			for (; numItemsUsuable < 4; numItemsUsuable++) {
				values[numItemsUsuable] = values[FILL_INDEX[numItemsUsuable]];
			}
			String[] subPropertyNames = getPropertyNames();
			subProperties = new NonOMProperty[subPropertyNames.length];
			// Only slots 0..3 are written, so the name list must have at least four entries.
			for (int i = 0; i <= 3; i++) {
				subProperties[i] = property.copy(subPropertyNames[i], values[i]);
			}
		}
		return subProperties;
	}

}
