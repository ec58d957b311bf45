/*
 * Splits a border corner radius, given as one value or as an array, into a horizontal radius, a
 * vertical radius and a mode. Each constructor computes the mode first; only mode 1 reads radii
 * from the input, and any other mode leaves both radii at VALUE_AUTO. hasRadius then reports
 * whether neither radius is a zero length or percentage.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;

final class CornerRadii {

    private final CSSValueImpl horizontalRadius;
    private final CSSValueImpl verticalRadius;
    private final short mode;

    /**
     * A value with two or more items supplies its first two items; a value of length 0 serves
     * itself as the horizontal radius, with vertical set to VALUE_AUTO.
     */
    public CornerRadii(CSSValueImpl list) {
        this.mode = parseMode(list);
        if (this.mode == 1) {
            if(list.getLength()>=2) {
                horizontalRadius = (CSSValueImpl) list.item(0);
                verticalRadius = (CSSValueImpl) list.item(1);
            } else if(list.getLength()==0) {
                    horizontalRadius = list;
                    verticalRadius = CSSStyleDeclarationImplStatics.VALUE_AUTO;
            } else {
                horizontalRadius = CSSStyleDeclarationImplStatics.VALUE_AUTO;
                verticalRadius = CSSStyleDeclarationImplStatics.VALUE_AUTO;
            }
        } else {
            horizontalRadius = CSSStyleDeclarationImplStatics.VALUE_AUTO;
            verticalRadius = CSSStyleDeclarationImplStatics.VALUE_AUTO;
        }
    }

    /**
     * Items past the second are ignored; a one-element array pairs its element with a VALUE_AUTO
     * vertical radius, and an empty array gives VALUE_AUTO for both.
     */
    public CornerRadii(CSSValueImpl[] list) {
        this.mode = parseMode(list);
        if (mode == 1) {
            if(list.length>=2) {
                horizontalRadius = list[0];
                verticalRadius = list[1];
            } else if(list.length==1) {
                    horizontalRadius = list[0];
                    verticalRadius = CSSStyleDeclarationImplStatics.VALUE_AUTO;
            } else {
                horizontalRadius = CSSStyleDeclarationImplStatics.VALUE_AUTO;
                verticalRadius = CSSStyleDeclarationImplStatics.VALUE_AUTO;
            }
        } else {
            horizontalRadius = CSSStyleDeclarationImplStatics.VALUE_AUTO;
            verticalRadius = CSSStyleDeclarationImplStatics.VALUE_AUTO;
        }
    }

    public short getMode() {
        return mode;
    }

    public CSSValueImpl getHorizontalRadius() {
        return horizontalRadius;
    }

    public CSSValueImpl getVerticalRadius() {
        return verticalRadius;
    }

    public boolean hasRadius() {
        // Values that are not lengths or percentages, such as VALUE_AUTO, count as a radius.
        // Example: 5px horizontal with 0 vertical gives false, because the vertical radius is a
        // zero length.
        return (!horizontalRadius.isLengthOrPercentage() || horizontalRadius.getFloatValue(horizontalRadius.getPrimitiveType()) != 0)
                && (!verticalRadius.isLengthOrPercentage() || verticalRadius.getFloatValue(verticalRadius.getPrimitiveType()) != 0);
    }

    /**
     * Only a one-element array can produce a mode other than 1.
     */
    private short parseMode(CSSValueImpl[] list) {
        if (list != null && list.length == 1) {
            return parseMode(list[0]);
        } else {
            return 1;
        }
    }

    // Mode 1 means explicit radii; identifiers 190 and 191 are returned as their own mode
    private short parseMode(CSSValueImpl value) {
        if (value != null && value.isIdentifier()) {
            short nsv = value.getNumericalStringValue();
            if (nsv == 190 || nsv == 191) {
                return nsv;
            }
        }
        return 1;
    }
}
