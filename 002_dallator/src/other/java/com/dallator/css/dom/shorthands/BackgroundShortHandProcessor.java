/*
 * Splits a background value into its five longhands by classifying each item of the list. The
 * result starts as a copy of the default properties, and each classified item overwrites its slot.
 * Items that fit no category are ignored. null is returned when no item classified and the value's
 * numerical string code is not 3.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

class BackgroundShortHandProcessor extends AbstractShortHandProcessor {

	/**
	 * Each code doubles as an index into PROPERTY_NAMES and into the expanded array.
	 */
	private static final short BACKGROUND_INVALID = -1;
	private static final short BACKGROUND_COLOR = 0;
	private static final short BACKGROUND_IMAGE = 1;
	private static final short BACKGROUND_REPEAT = 2;
	private static final short BACKGROUND_ATTACHMENT = 3;
	private static final short BACKGROUND_POSITION = 4;

	private static final String[] PROPERTY_NAMES = 
			new String[] {"background-color", "background-image",
		"background-repeat", "background-attachment", "background-position"};

	private static final NonOMProperty[] DEFAULT_PROPERTIES =
			ComputedCSSStyleDeclarationStatics.getDefaultProperties(PROPERTY_NAMES);

	BackgroundShortHandProcessor() {
		super("background", PROPERTY_NAMES);
	}

	/**
	 * The first test that matches wins, so a value passing several tests is classed by the
	 * earliest, color before image, repeat, attachment and position.
	 */
	public final short getBackgroundType(CSSValueImpl cssValue) {
		if (cssValue.isColorOrTransparent()) {
			return BACKGROUND_COLOR;
		} else if (cssValue.isImage()) {
			return BACKGROUND_IMAGE;
		} else if (cssValue.isBackgroundRepeat()) {
			return BACKGROUND_REPEAT;
		} else if (cssValue.isBackgroundAttachment()) {
			return BACKGROUND_ATTACHMENT;
		} else if (cssValue.isBackgroundSinglePosition()) {
			return BACKGROUND_POSITION;
		} else {
			return BACKGROUND_INVALID;
		}
	}

	NonOMProperty[] expandProperty(NonOMProperty property) {
		assert getName().equals(property.getName());
		NonOMProperty[] expandedProperties = null;
		CSSValueImpl cssValue = property.getValue();
		int numItems = cssValue.getLength();
		// With numerical string code 3, every longhand first receives the whole value. Classified
		// items in the loop below can still overwrite single slots, and no defaults are copied in
		// that case.
		if (cssValue.isNumericalStringValue((short) 3)) {
			// Same value for all sub properties.
			expandedProperties = DuplicatingShortHandProcessor.duplicateToAll(property, PROPERTY_NAMES);
		}
		// The i < 1 bound makes the loop run once for a single non-list value (length 0), which is
		// then treated as its own only item.
		for (int i = 0; i < numItems || i < 1; i++) {
			CSSValueImpl item = numItems == 0 ? cssValue : (CSSValueImpl) cssValue.item(i);
			short type = getBackgroundType(item);
			if (type != BACKGROUND_INVALID) {
				// Two adjacent position items merge into one value, and i skips the second one.
				// E.g. items [red, left, top] yield color red and position "left top".
				if (type == BACKGROUND_POSITION && i + 1 < numItems) {
					CSSValueImpl nextItem = (CSSValueImpl) cssValue.item(i + 1);
					if (nextItem.isBackgroundSinglePosition()) {
						i++;
						item = new CSSValueImpl(item, nextItem);
					}
				}
				if (expandedProperties == null) {
					expandedProperties = copyProperties(DEFAULT_PROPERTIES);
				}
				// A later item of the same type replaces an earlier one.
				expandedProperties[type] = property.copy(PROPERTY_NAMES[type], item);

			}
		}
		return expandedProperties;
	}

}
