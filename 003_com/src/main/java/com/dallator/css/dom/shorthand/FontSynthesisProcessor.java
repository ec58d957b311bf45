/*
 * Parses the font-synthesis keywords into two flags and sets the weight and style synthesis
 * longhands to auto or none from them. serialize turns the pair back into keywords.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;

import java.util.Map;

public class FontSynthesisProcessor extends ShorthandProperty {

	public FontSynthesisProcessor() {
		super(CssProperty.FONT_SYNTHESIS);
	}

	@Override
	void setInitialValues(ShorthandContext context) {
		boolean wght = false;
		boolean style = false;
		CssValueExt value = context.value;
		int count = value.getItemCount();
		for (int i = 0; i < count; i++) {
			CssValueExt cur = value.getItemAt(i);
			// Anything other than the listed keywords marks the context invalid. A repeated weight
			// or style keyword just sets its flag again.
			if (!cur.isIdent()) {
				context.markInvalid();
				return;
			}
			CssKeyword ident = cur.getIdentValue();
			if (ident == null) {
				context.markInvalid();
				return;
			}

			switch (ident) {
				case WEIGHT:
					wght = true;
					break;
				case STYLE:
					style = true;
					break;
				case NONE:
					// none is accepted only as the sole item.
					if (count > 1) {
						context.markInvalid();
						return;
					}
					break;
				default:
					context.markInvalid();
					return;
			}
		}

		CssProperty[] longhands = getLonghands();
		for (int i = 0; i < longhands.length; i++) {
			CssProperty longhand = longhands[i];
			CssKeyword ident = null;
			switch (longhand) {
				case FONT_SYNTHESIS_WEIGHT:
					ident = wght ? CssKeyword.AUTO : CssKeyword.NONE;
					break;
				case FONT_SYNTHESIS_STYLE:
					ident = style ? CssKeyword.AUTO : CssKeyword.NONE;
					break;

				// A longhand other than the two synthesis longhands marks the context invalid.
				default:
					context.markInvalid();
					return;
			}
			context.values[i] = context.factory.createIdent(ident);
		}
	}

	/**
	 * Serialize longhand values to {@code font-synthesis}.
	 */
	@Override
	String serialize(Map<CssProperty, String> value) {
		StringBuilder sb = new StringBuilder();
		// check longhands individually
		String wght = null;
		String v = value.get(CssProperty.FONT_SYNTHESIS_WEIGHT);
		// A missing or auto weight becomes the keyword weight; any other value is kept to compare
		// with style.
		if (v == null || v.equals(CssKeyword.AUTO.toString())) {
			sb.append(CssKeyword.WEIGHT);
		} else {
			wght = v;
		}
		// E.g. weight auto with style none yields just "weight", since a none style adds nothing.
		v = value.get(CssProperty.FONT_SYNTHESIS_STYLE);
		if (v == null || v.equals(CssKeyword.AUTO.toString())) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(CssKeyword.STYLE);
		} else if (v.equals(wght)) {
			// Equal non-auto values are written once, e.g. none and none give "none".
			sb.append(wght);
		} else if (wght != null || !v.equals(CssKeyword.NONE.toString())) {
			// a disabled style synthesis next to an enabled weight synthesis is expressed by "weight" alone
			return null;
		}
		if (sb.length() == 0) {
			sb.append(CssKeyword.NONE);
		}
		return sb.toString();
	}

}
