/*
 * Expands the font shorthand into seven longhand slots and serializes them back. setInitialValues
 * first resets every slot, then walks the items with a state counter. Before the size, it
 * classifies style, variant, weight and stretch through classifyFontPart. After the size, it
 * accepts a slash and a line height, then gathers family names into the family slot. serialize
 * rebuilds the text without parts equal to normal, and gives null when size or family is missing.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CalcResult;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler for {@code font} shorthand.
 */
public class FontProcessor extends ShorthandProperty {

	/**
	 * Slot indices into context.values and the longhand array; they hold only while the validator
	 * lists the font longhands in this order.
	 */
	public static final short NO_INDEX = -1;
	public static final short STYLE_INDEX = 0;
	public static final short VARIANT_INDEX = 1;
	public static final short WEIGHT_INDEX = 2;
	public static final short STRETCH_INDEX = 3;
	public static final short SIZE_INDEX = 4;
	public static final short LINE_HEIGHT_INDEX = 5;
	public static final short FAMILY_INDEX = 6;

	private static final CssProperty[] FONT_LONGHANDS = CssPropertyValidator.getShorthandLonghands(CssProperty.FONT);

	private final static Set<CssUnit> NUMERIC_UNITS = EnumSet.of(CssUnit.PX, CssUnit.INTEGER, CssUnit.NUMBER, CssUnit.RAD,
		CssUnit.DEG, CssUnit.GRAD, CssUnit.TURN);

	public FontProcessor() {
		super(CssProperty.FONT, FONT_LONGHANDS);
	}

	/**
	 * The tests run in a fixed order and the first match wins, so a value passing several tests
	 * takes the earliest slot.
	 */
	private short classifyFontPart(CssValueExt value) {
		if (value.isFontStyle()) {
			return STYLE_INDEX;
		}
		if (value.isFontVariant()) {
			return VARIANT_INDEX;
		}
		if (value.isFontWeight()) {
			return WEIGHT_INDEX;
		}
		if (value.isFontStretch()) {
			return STRETCH_INDEX;
		}
		if (value.isFontSize()) {
			return SIZE_INDEX;
		}

		// A calc not matched above is evaluated once and dispatched by the unit of its result:
		// e.g. a pixel result goes to size, an angle to style, and a plain number to weight.
		if (value.isCalcFunction()) {
			// cheap calc evaluation for dispatching between style, weight and size
			CalcResult sizeProbe = new CalcValue(value.getCalcTree(), CssUnit.PX, null, NUMERIC_UNITS, 96f, 1f, (byte) 2)
				.evaluate(0f);
			if (!sizeProbe.isInvalid()) {
				CssUnit u = sizeProbe.getUnit();
				if (u != null) {
					switch (u) { 
						case PX: 
						case PERCENTAGE:
							return SIZE_INDEX;
						case RAD: 
						case GRAD: 
						case DEG: 
						case TURN:
							return STYLE_INDEX; 
						case INTEGER: 
						case NUMBER: 
							return WEIGHT_INDEX; 
						default: 
							// ignore
					}
				}
			}
		}
		// Unclassified values are then dropped without marking the context invalid.
		return NO_INDEX;
	}

	@Override
	void setInitialValues(ShorthandContext context) {
		// A system font keyword leaves the value slots untouched.
		if (context.value.isSystemFont()) {
			return;
		}

		CssValueExt fontShorthandValue = context.value;
		// The items with the slash and commas between them as operator items (getItemAt leaves them out)
		List<CssValueExt> fontItems = fontShorthandValue.isValueList() ? fontShorthandValue.getValueList(false) : List.of(fontShorthandValue);
		int itemCount = fontItems.size();
		int currentPart = 0;
		// Longhands not named in the shorthand keep a default: computed styles take the initial
		// value, specified styles take what forSpecifiedStyle returns.
		applyInheritOrInitial(context);
		List<CssValueExt> familyList = new ArrayList<CssValueExt>();
		for (int i = 0; i < itemCount; i++) {
			CssValueExt item = context.factory.ensureValue(fontItems.get(i));
			short index = NO_INDEX;
			if (currentPart == 0) {
				if (item.isIdentValue(CssKeyword.NORMAL)) {
					// Note: ignoring normal here, this is for "any other value suppresses normal" logic
					continue;
				}

				index = classifyFontPart(item);
				// Reaching the size switches to state 1; only after that are the slash, line
				// height and families considered.
				if (index == SIZE_INDEX) {
					// size
					currentPart = 1;
				}
			} else if (currentPart >= 1) {
				// retrieve font parts
				if (item.getOperator() == CssValueExt.OperatorType.SLASH && currentPart == 1) {
					currentPart = 2;
					continue;
				} else if (currentPart == 3 && item.getOperator() == CssValueExt.OperatorType.COMMA) {
					// just usual list handling
					continue;
				}
				// E.g. in "12px / 1.5 serif", 1.5 goes to line-height and the state becomes 3;
				// without a slash, the next item is read as a family instead.
				if (currentPart == 2 && (item.isNumber() || item.isLengthOrPercentage() || item.isIdentValue(CssKeyword.NORMAL))) {
					index = LINE_HEIGHT_INDEX;
					currentPart = 3;
				} else if (item.isStringOrIdent()) {
					currentPart = 3;
					// Consecutive unquoted identifiers form one family, e.g. Times New Roman
					// becomes one space-separated list. The item that ends the run is skipped by
					// the loop increment, which is how a following comma is passed over.
					if (!item.isString()) {
						// try to harvest ident value list

						List<CssValueExt> identValues = new ArrayList<CssValueExt>();
						identValues.add(item);
						while (i < itemCount - 1) {
							i++;
							item = fontItems.get(i);
							item = context.factory.ensureValue(item);
							
							if (item.isIdent()) {
								identValues.add(item);
							} else {
								break;
							}
						}
						if (identValues.size() > 1) {
							// add identifiers as value list
							familyList.add(
								context.factory.createValueList(identValues.toArray(new CssValueExt[identValues.size()]), false, context.longhands[FAMILY_INDEX])
							);
						} else {
							familyList.add(identValues.get(0));
						}
						continue;
					}
					familyList.add(item);
					continue;
				} else {
					// Any other item ends parsing, and later items are ignored.
					break;
				}
			}
			if (index != NO_INDEX) {
				context.values[index] = context.factory.createValue(item, context.longhands[index]);
			}
		}

		// Several families are combined with the list flag set to true, while an identifier run
		// above uses false.
		if (!familyList.isEmpty()) {
			if (familyList.size() > 1) {
				// we have a list of font families
				context.values[FAMILY_INDEX] = context.factory.createValueList(
					familyList.toArray(new CssValueExt[familyList.size()]), true, context.longhands[FAMILY_INDEX]
				);
			} else {
				context.values[FAMILY_INDEX] = context.factory.createValue(familyList.get(0), context.longhands[FAMILY_INDEX]);
			}
		}
	}

	/**
	 * Serialize longhand values to {@code font}. Note that this is not simply done
	 * by gathering all longhand values: longhands set to {@code normal} are left out,
	 * while font size and font family are mandatory.
	 */
	@Override
	String serialize(Map<CssProperty, String> value) {
		// E.g. style italic, weight bold, size 12px, line height 1.5, family serif and the rest
		// normal give "italic bold 12px / 1.5 serif".
		StringBuilder sb = new StringBuilder();
		// check longhands individually
		String v = value.get(CssProperty.FONT_STYLE);
		if (v != null && !v.equals(CssKeyword.NORMAL.toString())) {
			sb.append(v).append(" ");
		}
		v = value.get(CssProperty.FONT_VARIANT);
		if (v != null && !v.equals(CssKeyword.NORMAL.toString())) {
			sb.append(v).append(" ");
		}
		v = value.get(CssProperty.FONT_WEIGHT);
		if (v != null && !v.equals(CssKeyword.NORMAL.toString())) {
			sb.append(v).append(" ");
		}
		v = value.get(CssProperty.FONT_STRETCH);
		if (v != null && !v.equals(CssKeyword.NORMAL.toString())) {
			sb.append(v).append(" ");
		}
		v = value.get(CssProperty.FONT_SIZE);
		if (v == null) { // mandatory
			return null;
		}
		sb.append(v);
		v = value.get(CssProperty.LINE_HEIGHT);
		if (v != null && !v.equals(CssKeyword.NORMAL.toString())) {
			sb.append(" / ").append(v);
		}
		v = value.get(CssProperty.FONT_FAMILY);
		if (v == null) {
			// mandatory
			return null;
		}
		sb.append(" ").append(v);

		return sb.toString();
	}

}
