/*
 * Rewrites a list-item value as the expression "list-item calc(n - 1)" for its single longhand;
 * serialize returns that longhand's stored string.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;

import java.util.Map;

public class ListItemValueShorthand extends ShorthandProperty {

	ListItemValueShorthand() {
		super(CssProperty.RO_LISTITEM_VALUE);
	}

	@Override
	void setInitialValues(ShorthandRegistry.ShorthandContext shadowContext) {
		CssValueExt integer = shadowContext.value;
		// The integer is spliced in through its string form, so 3 becomes "list-item calc(3 - 1)"
		// before it is parsed for the first longhand.
		CssValueExt value = shadowContext.factory.parseValue("list-item calc(" + integer + " - 1)", shadowContext.longhands[0]);
		shadowContext.values[0] = value;
	}

	@Override
	String serialize(Map<CssProperty, String> longhandValues) {
		return longhandValues.get(CssProperty.RO_LISTITEM_VALUE);
	}

}
