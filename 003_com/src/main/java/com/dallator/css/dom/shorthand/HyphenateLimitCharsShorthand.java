/*
 * Expands hyphenate-limit-chars into three longhands from one to three items, repeating or
 * defaulting the missing ones. serialize shortens the text again by dropping values that can be
 * inferred.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.Map;

public class HyphenateLimitCharsShorthand extends ShorthandProcessor {

	private static final CssProperty[] LONGHANDS = CssPropertyValidator.getShorthandLonghands(CssProperty.HYPHENATE_LIMIT_CHARS);

	public HyphenateLimitCharsShorthand() {
		super(CssProperty.HYPHENATE_LIMIT_CHARS);
	}

	@Override
	public CssProperty[] getLonghands() {
		return LONGHANDS;
	}

	@Override
	protected void applyValues(ShorthandRegistry.ShorthandContext context) {
		CssValueExt value = context.value;
		int numItems = value.getItemCount();
		// One to as many items as there are longhands are accepted; an empty value or extra items
		// make the declaration invalid.
		if (numItems > LONGHANDS.length) {
			context.markInvalid();
			return;
		} else if (numItems == 0) {
			context.markInvalid();
			return;
		}
		context.values[0] = context.factory.createValue(value.getItemAt(0), context.longhands[0]);
		// Missing items are filled in: one item gives auto for both later slots, and two items
		// copy the second into both. For example "6 2" gives 6, 2, 2 and "6" gives 6, auto, auto.
		if (numItems == 1) {
			context.values[1] = context.factory.createIdent(CssKeyword.AUTO);
			context.values[2] = context.factory.createIdent(CssKeyword.AUTO);
		} else if (numItems == 2) {
			context.values[1] = context.factory.createValue(value.getItemAt(1), context.longhands[1]);
			context.values[2] = context.factory.createValue(value.getItemAt(1), context.longhands[2]);
		} else {
			context.values[1] = context.factory.createValue(value.getItemAt(1), context.longhands[1]);
			context.values[2] = context.factory.createValue(value.getItemAt(2), context.longhands[2]);
		}
	}

	@Override
	String serialize(Map<CssProperty, String> longhandValues) {
		StringBuilder result = new StringBuilder();
		// The word length always comes first. Both later values are written when they differ, one
		// when they match and are not auto, and none when both are auto. So 6 2 2 serializes as "6
		// 2", and 6 auto auto serializes as "6".
		result.append(longhandValues.get(CssProperty.RO_HYPHENATE_WORD_LENGTH));
		String hyphenateBefore = longhandValues.get(CssProperty.HYPHENATE_BEFORE);
		String hyphenateAfter = longhandValues.get(CssProperty.HYPHENATE_AFTER);
		if (!hyphenateBefore.equals(hyphenateAfter)) {
			result.append(" ").append(hyphenateBefore).append(" ").append(hyphenateAfter);
		} else if (!hyphenateBefore.equals(CssKeyword.AUTO.toString())) {
			result.append(" ").append(hyphenateBefore);
		}
		return result.toString();
	}

}
