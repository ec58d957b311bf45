/*
 * Expands a shorthand by giving every longhand the shorthand's own value, so border-radius sets
 * the same value on all four corners. duplicateValue is also used by the background and border
 * processors to spread one value over a list of names.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

class DuplicatingShortHandProcessor extends AbstractShortHandProcessor {
    DuplicatingShortHandProcessor(String pName, String[] pPropertyNames) {
        super(pName, pPropertyNames);
    }

    NonOMProperty[] expandProperty(NonOMProperty pProperty) {
        assert getName().equals(pProperty.getName());

        return duplicateValue(pProperty, getPropertyNames());
    }

    /**
     * Returns an array of the same length and order as pPropertyNames, each entry a copy of
     * pProperty under that longhand name with the shorthand's value.
     */
    static NonOMProperty[] duplicateValue(NonOMProperty pProperty, String[] pPropertyNames) {
        final int cnt = pPropertyNames.length;
        final NonOMProperty[] rval = new NonOMProperty[cnt];
        final CSSValueImpl value = pProperty.getValue();
        for (int i = cnt - 1; i >= 0; i--) {
            rval[i] = pProperty.copy(pPropertyNames[i], value);
        }
        return rval;
    }
}
