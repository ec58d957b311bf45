/*
 * Splits a computed background-size into a keyword and two side values for
 * BackgroundImageLayout.setSize. A lone cover or contain becomes the keyword with both sides auto;
 * anything else gives keyword NONE and up to two sides, with missing sides filled as auto. One
 * constructor reads the items of a single computed value, the other an array.
 */
package com.dallator.xml.core.view.background;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.InitialValues;

final class BackgroundSizeValues {

    private final CssKeyword sizeKeyword;
    private final ComputedValue firstValue;
    private final ComputedValue secondValue;

    /**
     * With no items both sides are auto; with exactly one item the value itself, not its item,
     * becomes the first side.
     */
    public BackgroundSizeValues(ComputedValue value) {
        sizeKeyword = parseSizeKeyword(value);
        if (sizeKeyword == CssKeyword.NONE) {
            if (value.getItemCount() >= 2) {
                firstValue = value.getItemAt(0);
                secondValue = value.getItemAt(1);
            } else if (value.getItemCount() == 1) {
                firstValue = value;
                secondValue = InitialValues.autoIdent;
            } else {
                firstValue = InitialValues.autoIdent;
                secondValue = InitialValues.autoIdent;
            }
        } else {
            firstValue = InitialValues.autoIdent;
            secondValue = InitialValues.autoIdent;
        }
    }

    /**
     * Same rules over an array; only a one-element array can give cover or contain, so [cover,
     * auto] gives NONE with cover as the first side, which setSize then ignores.
     */
    public BackgroundSizeValues(ComputedValue[] values) {
        sizeKeyword = parseSizeKeyword(values);
        if (sizeKeyword == CssKeyword.NONE) {
            if (values.length >= 2) {
                firstValue = values[0];
                secondValue = values[1];
            } else if (values.length == 1) {
                firstValue = values[0];
                secondValue = InitialValues.autoIdent;
            } else {
                firstValue = InitialValues.autoIdent;
                secondValue = InitialValues.autoIdent;
            }
        } else {
            firstValue = InitialValues.autoIdent;
            secondValue = InitialValues.autoIdent;
        }
    }

    public CssKeyword getSizeKeyword() {
        return sizeKeyword;
    }

    public ComputedValue getFirstValue() {
        return firstValue;
    }

    public ComputedValue getSecondValue() {
        return secondValue;
    }

    /**
     * False when either side is a length or percentage equal to 0 in its own unit; sides of other
     * kinds such as auto count as non-zero, so 0px with auto gives false.
     */
    public boolean hasNonZeroLength() {
        return (!firstValue.isLengthOrPercentage() || firstValue.getFloatValue(firstValue.getUnit()) != 0)
                && (!secondValue.isLengthOrPercentage() || secondValue.getFloatValue(secondValue.getUnit()) != 0);
    }

    private CssKeyword parseSizeKeyword(ComputedValue[] values) {
        // A null array, or one with other than one element, gives NONE.
        if (values != null && values.length == 1) {
            return parseSizeKeyword(values[0]);
        }
        return CssKeyword.NONE;
    }

    private CssKeyword parseSizeKeyword(ComputedValue value) {
        if (value != null && value.isIdent()) {
            CssKeyword ident = value.getIdentValue();
            if (ident == CssKeyword.COVER || ident == CssKeyword.CONTAIN) {
                return ident;
            }
        }
        return CssKeyword.NONE;
    }
}
