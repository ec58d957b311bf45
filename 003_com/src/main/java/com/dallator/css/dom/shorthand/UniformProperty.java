package com.dallator.css.dom.shorthand;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;

import java.util.Map;

/**
 * Degenerate {@link ShorthandProperty} whose longhands all take the
 * shorthand's value unchanged.
 */
class UniformProperty extends ShorthandProperty {

	UniformProperty(final CssProperty shorthand) {
		super(shorthand);
	}

	@Override
	void setInitialValues(final ShorthandRegistry.ShorthandContext context) {
		applyToAll(context);
	}

	/**
	 * Apply the parsed shorthand value to every longhand.
	 */
	static void applyToAll(final ShorthandRegistry.ShorthandContext context) {
		// Each longhand gets its own value built from the parsed one; the slots are independent,
		// so the reverse loop order does not change the result.
		final int count = context.longhands.length;
		final CssValueExt parsed = context.value;
		for (int i = count - 1; i >= 0; i--) {
			context.values[i] = context.factory.createValue(parsed, context.longhands[i]);
		}
	}

	/**
	 * Return the common longhand value if every longhand has the same
	 * value; else return null.
	 */
	@Override
	String serialize(final Map<CssProperty, String> longhandData) {
		final CssProperty[] longhands = getLonghands();
		// A longhand missing from the map fails the equals test, so a partial set never
		// serializes.
		final String first = longhandData.get(longhands[0]);
		if (first == null) {
			return null;
		}
		for (int i = 1; i < longhands.length; i++) {
			if (!first.equals(longhandData.get(longhands[i]))) {
				return null;
			}
		}
		return first;
	}
}
