/*
 * Maps one keyword of a break shorthand onto its single longhand. On input, always becomes page;
 * on output, page or avoid-page are turned back into always or avoid.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;

import java.util.Map;

public class BreakProcessor extends ShorthandProperty {

	BreakProcessor(final CssProperty shorthand) {
		super(shorthand);
	}

	@Override
	void setInitialValues(ShorthandContext context) {
		CssValueExt value = context.value;
		// Anything but an identifier marks the context invalid and leaves the longhand slot unset.
		if (!value.isIdent()) {
			context.markInvalid();
			return;
		}
		if (value.isIdentValue(CssKeyword.ALWAYS)) {
			context.values[0] = context.factory.createIdent(CssKeyword.PAGE);
		} else {
			context.values[0] = context.factory.createValue(value, context.longhands[0]);
		}
	}

	@Override
	String serialize(Map<CssProperty, String> value) {
		String v = value.get(subProperties[0]);
		// should never happen as long all longhands are set
		if (v == null) {
			// A missing longhand gives null, meaning no shorthand text.
			return null;
		}

		if (v.equals(CssKeyword.PAGE.toString())) {
			return CssKeyword.ALWAYS.toString();
		}
		if (v.equals(CssKeyword.AVOID_PAGE.toString())) {
			return CssKeyword.AVOID.toString();
		}
		// other values are mapped directly to specified value
		return v;
	}

}
