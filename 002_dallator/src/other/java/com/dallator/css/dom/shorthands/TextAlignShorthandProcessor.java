/*
 * Splits text-align into text-align-all and text-align-last.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

public class TextAlignShorthandProcessor extends AbstractShortHandProcessor {

    TextAlignShorthandProcessor() {
        super("text-align", new String[]{"text-align-all", "text-align-last"});
    }

    @Override
    NonOMProperty[] expand(NonOMProperty property) {
        // Keyword code 374 sets both longhands to justify. Any other value goes to text-align-all
        // unchanged, with text-align-last reset to auto.
        switch (property.getNumericalStringValue()) {
            case 374:
                return new NonOMProperty[]{
                    property.copy("text-align-all", new CSSValueImpl("justify")),
                    property.copy("text-align-last", new CSSValueImpl("justify"))
                };
            default:
                return new NonOMProperty[]{
                    property.copy("text-align-all", property.getValue()),
                    property.copy("text-align-last", new CSSValueImpl("auto"))
                };
        }
    }

}
