/*
 * Expands the font shorthand into seven longhands. A value not flagged as a system font is scanned
 * left to right. Before the font size, each component is classified by fontPartIndex and stored in
 * its slot, and unrecognized ones are ignored. Once a size is found, an optional line height may
 * follow, then the next component must be a string list, which is taken as the family and ends the
 * scan. The result is created on the first recognized component from DEFAULT_FONT_PARTS, so a
 * value with nothing recognized yields null.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CalcResult;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import java.util.EnumSet;
import java.util.Set;

public class FontShortHandProcessor extends AbstractShortHandProcessor {

	public static final short FONT_INVALID = -1;
	public static final short FONT_STYLE = 0;
	public static final short FONT_VARIANT = 1;
	public static final short FONT_WEIGHT = 2;
	public static final short FONT_STRETCH = 3;
	public static final short FONT_SIZE = 4;
	public static final short LINE_HEIGHT = 5;
	public static final short FONT_FAMILY = 6;

	/**
	 * The order must match the index constants above, since expandProperty uses them to index both
	 * this array and the result.
	 */
	private static final CssProperty[] FONT_PARTS =
			new CssProperty[] {
					CssProperty.FONT_STYLE, CssProperty.FONT_VARIANT,
					CssProperty.FONT_WEIGHT, CssProperty.FONT_STRETCH,
					CssProperty.FONT_SIZE, CssProperty.LINE_HEIGHT,
					CssProperty.FONT_FAMILY
			};

	private static final Set<CssUnit> CALC_TYPES =
			EnumSet.of(
					CssUnit.PX, CssUnit.INTEGER, CssUnit.NUMBER, CssUnit.RAD, CssUnit.DEG, CssUnit.GRAD, CssUnit.TURN
	);

	/**
	 * Must come after FONT_PARTS, which static initialization, running in textual order, reads
	 * here.
	 */
	private static final NonOMProperty[] DEFAULT_FONT_PARTS =
			ComputedCSSStyleDeclarationStatics.getDefaultProperties(FONT_PARTS);

	public FontShortHandProcessor() {
		super(CssProperty.FONT, FONT_PARTS);
	}

	/**
	 * Tests run in a fixed order and the first match wins, so a value that passes several tests
	 * goes to the earliest slot.
	 */
	private short fontPartIndex(CSSValueImpl value) {
		if (value.isFontStyle()) {
			return FONT_STYLE;
		}
		if (value.isFontVariant()) {
			return FONT_VARIANT;
		}
		if (value.isFontWeight()) {
			return FONT_WEIGHT;
		}
		if (value.isFontStretch()) {
			return FONT_STRETCH;
		}
		if (value.isFontSize()) {
			return FONT_SIZE;
		}
		if (value.isCalcFunction()) {
			final CalcValue calc = new CalcValue(value.getFunctionParamsLexicalUnit(),
					(short) 17,
					null,
					CALC_TYPES,
					96.0F,
					1.0F,
					(byte) 2);
			CalcResult result = calc.evaluate(0.0F);
			if (result.isInvalid()) {
				return FONT_INVALID;
			}
			// the type of the calc() result tells which font part it belongs to
			switch (result.getSACType()) {
				case 13 :
				case 14 :
					return FONT_WEIGHT;
				case 17 :
				case 23 :
					return FONT_SIZE;
				case 28 :
				case 29 :
				case 30 :
				case 9051 :
					return FONT_STYLE;
				default :
					return FONT_INVALID;
			}
		}
		return FONT_INVALID;
	}

	@Override
	NonOMProperty[] expandProperty(NonOMProperty property) {

		NonOMProperty[] parts = null;

		if (!property.getValue().isSystemFont()) {

			final CSSValueImpl value = property.getValue();

			int length = value.getLength();
			// 0: before the font size, 1: after the font size, 2: after the line height
			int state = 0;
			// The vpos < 1 term runs the body once for a single value of length 0, using the value
			// itself as the component.
			for (int vpos = 0; vpos < length || vpos < 1; vpos++) {
				CSSValueImpl component =
						length == 0 ? value : (CSSValueImpl) value.item(vpos);
				short partIndex = FONT_INVALID;
				if (state == 0) {
					// Components with keyword code 6 are skipped before the size without filling
					// any slot.
					if (component.getNumericalStringValue() == 6) {
						continue;
					}
					partIndex = fontPartIndex(component);
					if (partIndex == FONT_SIZE) {
						state++;
					}
				} else {
					if (state < 1) {
						return parts;
					}
					if (state == 1 && component.isFontLineHeight()) {
						partIndex = LINE_HEIGHT;
						state++;
					} else {
						if (!component.isStringList()) {
							// Invalid value, parsing stops here.
							return parts;
						}
						// Only the first lexical unit of the family component is wrapped into the
						// stored value.
						component =
								new CSSValueImpl(component.getFirstLexicalUnit());
						partIndex = FONT_FAMILY;
						// The font family is the last component, we are done.
						vpos = length;
					}
				}
				if (partIndex != FONT_INVALID) {
					if (parts == null) {
						// Slots that are never assigned afterwards keep the entries built from
						// DEFAULT_FONT_PARTS.
						parts = copyProperties(DEFAULT_FONT_PARTS);
					}
					parts[partIndex] = property.copy(FONT_PARTS[partIndex],
							component);
				}
			}
		}
		return parts;
	}
}
