/*
 * Splits a place-* value into two slices, one per longhand. findSplitIndex chooses where the first
 * longhand's part ends, and sliceValue turns each slice into a single value or a space list. A
 * value with only one part is copied to both longhands. Serialization collapses to one value when
 * both longhands match.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.StyleValueFactory;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.Map;

/**
 * Shorthand property handler class for {@code place-items}, {@code place-self}
 * and {@code place-content}.
 */
public class PlaceProcessor extends ShorthandProcessor {

	/**
	 * Longhands in the validator's order: slot 0 takes the first slice and slot 1 the rest.
	 */
	final CssProperty[] longhands;

	PlaceProcessor(final CssProperty subProperty) {
		super(subProperty);
		longhands = CssPropertyValidator.getShorthandLonghands(subProperty);
	}

	@Override
	public CssProperty[] getLonghands() {
		return longhands;
	}

	@Override
	public void applyValues(ShorthandContext context) {
		CssValueExt value = context.value;
		int count = value.getItemCount();
		int split = findSplitIndex(value);
		// E.g. "center", or "first baseline" (split 2 of 2 items), sets both longhands to the same
		// value.
		if (split >= count) {
			// single value applies to both properties
			context.values[0] = sliceValue(value, 0, count, context.factory, context.longhands[0]);
			// For place-content only, a shared baseline becomes start for justify-content.
			context.values[1] = adjustBaseline(
				longhands[1], sliceValue(value, 0, count, context.factory, context.longhands[1]), context.factory
			);
		} else {
			context.values[0] = sliceValue(value, 0, split, context.factory, context.longhands[0]);
			context.values[1] = sliceValue(value, split, count, context.factory, context.longhands[1]);
		}

	}

	/**
	 * E.g. "center end" splits at 1, while "safe center end", "legacy left" and "left legacy"
	 * split at 2.
	 */
	private int findSplitIndex(CssValueExt value) {
		int count = value.getItemCount();
		if (count < 2) {
			return count;
		}
		CssKeyword first = value.getItemAt(0).getIdentValue();
		CssKeyword second = value.getItemAt(1).getIdentValue();

		if (first == CssKeyword.FIRST || first == CssKeyword.LAST || first == CssKeyword.SAFE || first == CssKeyword.UNSAFE) {
			return 2;
		}

		if (isLegacyPair(first, second) || isLegacyPair(second, first)) {
			return 2;
		}

		return 1;
	}

	private boolean isLegacyPair(CssKeyword first, CssKeyword second) {
		return first == CssKeyword.LEGACY && (second == CssKeyword.LEFT || second == CssKeyword.CENTER || second == CssKeyword.RIGHT);
	}

	private CssValueExt sliceValue(CssValueExt value, int start, int stop, StyleValueFactory factory, CssProperty target) {
		int delta = stop - start;
		// A single item is returned on its own rather than wrapped in a one-element list.
		if (delta <= 1) {
			return factory.ensureValue(value.getItemAt(start));
		}
		CssValueExt[] result = new CssValueExt[delta];
		for (int i = 0; i < delta; i++) {
			result[i] = value.getItemAt(start + i);
		}
		return factory.createValueList(result, false, target);
	}

	private CssValueExt adjustBaseline(CssProperty target, CssValueExt baselineValue, StyleValueFactory factory) {
		if (getShorthand() == CssProperty.PLACE_CONTENT && target == CssProperty.JUSTIFY_CONTENT && baselineValue.isIdentValue(CssKeyword.BASELINE)) {
			return factory.createIdent(CssKeyword.START);
		}
		
		return baselineValue;
	}

	/**
	 * Serialize longhand values to shorthand property.
	 */
	@Override
	String serialize(Map<CssProperty, String> value) {
		// Passing false for dropKeywords lets equal longhands serialize as one value, e.g. center
		// and center give "center".
		return serializeLonghands(this, value, false, false);
	}

}
