/*
 * Splits the columns shorthand into width and count, sending plain numbers to the count and
 * lengths or percentages to the width.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;

import org.w3c.dom.css.CSSPrimitiveValue;

class ColumnsShortHandProcessor extends SimpleShortHandProcessor {
    private static final int COLUMN_INVALID = -1;

    private static final int COLUMN_WIDTH = 0;

    private static final int COLUMN_COUNT = 1;

    private static final String[] longhandNames = { "-ro-column-width", "-ro-column-count" };

    ColumnsShortHandProcessor() {
        super("-ro-columns", longhandNames);
    }

    /**
     * The plain number test comes first, so a unitless number always goes to the count; any other
     * kind of value returns -1.
     */
    int indexOf(CSSValueImpl pValue) {
        short pType = pValue.getPrimitiveType();
        if (pType == CSSPrimitiveValue.CSS_NUMBER) {
            return COLUMN_COUNT;
        } else {
            if (pValue.isLengthOrPercentage()) {
                return COLUMN_WIDTH;
            } else {
                return COLUMN_INVALID;
            }
        }
    }
}
