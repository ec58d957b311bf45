/*
 * Splits a width, style and color shorthand, such as a border side or outline, into three
 * longhands by each item's border type. When no color is found, the third slot gets the literal
 * value ro-default, carrying the shorthand's importance flag.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

class BorderStyleShortHandProcessor extends SimpleShortHandProcessor {
    BorderStyleShortHandProcessor(String pName, String[] pPropertyNames) {
        super(pName, pPropertyNames);
    }

    int indexOf(CSSValueImpl pValue) {
        return pValue.getBorderType();
    }

    NonOMProperty[] expandProperty(NonOMProperty pProperty) {
        NonOMProperty[] rval = super.expandProperty(pProperty);
        if (rval[2] == null) {
            String longhandName = getPropertyNames()[2];
            
            rval[2] = new NonOMProperty(longhandName, "ro-default", pProperty.isImportant());
        }
        return rval;
    }
}
