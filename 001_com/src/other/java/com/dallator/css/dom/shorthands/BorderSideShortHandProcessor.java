/*
 * Expands a shorthand of one to four values, such as margin or border-width, into its four
 * per-side longhands, named by the DIRECTION_PROPERTYNAMES_ALL row for the given side code. Items
 * that fail the check for that kind are skipped, and up to four accepted items are assigned in
 * order, with missing positions repeating earlier ones.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

class BorderSideShortHandProcessor extends DuplicatingShortHandProcessor {
    private final short side;

    /**
     * For each missing position, the index of the accepted value it repeats.
     */
    private static final int[] sourceIndices = { 0, 0, 0, 1 };

    BorderSideShortHandProcessor(String pName, short pSide) {
        super(pName, ComputedCSSStyleDeclarationStatics.DIRECTION_PROPERTYNAMES_ALL[pSide]);
        side = pSide;
    }

    NonOMProperty[] expandProperty(NonOMProperty pProperty) {
        assert getName().equals(pProperty.getName());

        NonOMProperty[] rval = null;

        CSSValueImpl value = pProperty.getValue();
        int cnt = value.getLength();
        int found = 0;

        CSSValueImpl[] values = new CSSValueImpl[4];

        for (int i = 0; (i < cnt || i < 1) && found < 4; i++) {
            CSSValueImpl elem = (cnt == 0) ? value : (CSSValueImpl) value.item(i);

            if (elem.isBorderPropertyType(side) || elem.isNumericalStringValue((short) 3)) {
                values[found++] = elem;
            }
        } // for i

        // Trace with two accepted items a and b: found is 2, slot 2 takes values[0] and slot 3
        // takes values[1], giving a b a b; with one item all four slots repeat it. With none, null
        // is returned.
        if (found > 0) {
			// found values
            for (; found < 4; found++) {
                // missing sides are copied from the given ones
                values[found] = values[sourceIndices[found]];
            }
            String[] names = getPropertyNames();
            rval = new NonOMProperty[names.length];
            for (int i = 0; i <= 3; i++) {
                rval[i] = pProperty.copy(names[i], values[i]);
            }
        }
        return rval;
    }
}
