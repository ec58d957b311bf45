/*
 * Expands the text-align shorthand into two long hands, text-align-all and text-align-last, always
 * returning both in that order.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

public class TextAlignShorthandProcessor extends AbstractShortHandProcessor {

	TextAlignShorthandProcessor() {
		super(CssProperty.TEXT_ALIGN, new CssProperty[] { CssProperty.TEXT_ALIGN_ALL, CssProperty.TEXT_ALIGN_LAST });
	}

	@Override
	NonOMProperty[] expandProperty(NonOMProperty shortHandProperty) {
		switch (shortHandProperty.getNumericalStringValue()) {
		// A justify value sets both long hands to justify, so the last line is justified too.
		case 381 : // justify
			return new NonOMProperty[] {
				shortHandProperty.copy(CssProperty.TEXT_ALIGN_ALL, new CSSValueImpl("justify")),
				shortHandProperty.copy(CssProperty.TEXT_ALIGN_LAST, new CSSValueImpl("justify"))
			};
		// Any other value goes unchanged to text-align-all, while text-align-last is reset to
		// auto.
		default :
			return new NonOMProperty[] {
				shortHandProperty.copy(CssProperty.TEXT_ALIGN_ALL, shortHandProperty.getValue()),
				shortHandProperty.copy(CssProperty.TEXT_ALIGN_LAST, new CSSValueImpl("auto"))
			};
		}
	}
}
