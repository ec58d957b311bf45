/*
 * Parses the font shorthand with a small state machine. Before the size, style, variant, weight
 * and size items are classified. After the size, an optional line-height may follow, and the first
 * string-list item is taken as the family and ends the parse. System fonts are not expanded, and
 * null is returned when nothing classified. Otherwise the result starts from copied defaults.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

public class FontShortHandProcessor extends AbstractShortHandProcessor {

	public static final short FONT_INVALID = -1;
	public static final short FONT_STYLE = 0;
	public static final short FONT_VARIANT = 1;
	public static final short FONT_WEIGHT = 2;
	public static final short FONT_SIZE = 3;
	public static final short LINE_HEIGHT = 4;
	public static final short FONT_FAMILY = 5;

	private static final String[] PROPERTY_NAMES = new String[] {
		"font-style", "font-variant", "font-weight", "font-size",
		"line-height", "font-family"};

	private static final NonOMProperty[] DEFAULT_PROPERTIES =
		ComputedCSSStyleDeclarationStatics.getDefaultProperties(PROPERTY_NAMES);

	public FontShortHandProcessor() {
		super("font", PROPERTY_NAMES);
	}

	private short getFontComponentType(CSSValueImpl cssValueItem) {
		if (cssValueItem.isFontStyle()) {
			return FONT_STYLE;
		} else if (cssValueItem.isFontVariant()) {
			return FONT_VARIANT;
		} else if (cssValueItem.isFontWeight()) {
			return FONT_WEIGHT;
		} else if (cssValueItem.isFontSize()) {
			return FONT_SIZE;
		} else {
			return FONT_INVALID;
		}
	}

	NonOMProperty[] expandProperty(NonOMProperty property) {
		assert getName().equals(property.getName());
		NonOMProperty[] expandedProperties = null;
		if (property.getValue().isSystemFont()) {
			// System fonts are not expanded.
		} else {
			CSSValueImpl cssValue = property.getValue();
			int numItems = cssValue.getLength();
			// 0 = size not yet seen, 1 = just after the size, 2 = after the line-height.
			int state = 0;
			for (int i = 0;
					i < numItems || i < 1; i++) {
				CSSValueImpl cssValueItem =
					numItems == 0 ? cssValue : (CSSValueImpl)
								cssValue.item(i);
				short type = FONT_INVALID;
				// In state 0, an item that fits no category leaves type invalid and parsing
				// continues with the next item.
				if (state == 0) {
					// Items of numerical string value 4 are skipped before the font size.
					if (cssValueItem.getNumericalStringValue() == 4) {
						continue;
					} else {
						type = getFontComponentType(cssValueItem);
						if (type == FONT_SIZE) {
							state++;
						}
					}
				} else if (state >= 1) {
					// Line-height is accepted only directly after the size. E.g. items style,
					// size, number, family move the state 0 → 1 → 2 and then end at the family.
					if (state == 1 && cssValueItem.isFontLineHeight()) {
						type = LINE_HEIGHT;
						state++;
					} else if (cssValueItem.isStringList()) {
						// The family value is rebuilt from the item's first lexical unit.
						cssValueItem = new CSSValueImpl(cssValueItem.getFirstLexicalUnit());
						type = FONT_FAMILY;
						// Setting i to numItems ends the loop after the family.
						i = numItems;
					} else {
						// Any other item after the size stops parsing, keeping the slots already
						// set.
						break;
					}
				} else {
					break;
				}
				if (type != FONT_INVALID ) {
					if (expandedProperties == null) {
						expandedProperties = copyProperties(DEFAULT_PROPERTIES);
					}
					expandedProperties[type] =
						property.copy(PROPERTY_NAMES[type], cssValueItem);
				}
			}
		}
		return expandedProperties;
	}

}
