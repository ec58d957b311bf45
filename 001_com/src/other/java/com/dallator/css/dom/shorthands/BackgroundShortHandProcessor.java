/*
 * Splits a background shorthand value into its five longhands by classifying each item of the
 * value list as color, image, repeat, attachment or position. Slots start from a copy of the
 * default properties, so longhands not named in the value keep their defaults, and a later item of
 * the same kind replaces an earlier one. Two adjacent single positions are merged into one
 * compound position value.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

class BackgroundShortHandProcessor extends AbstractShortHandProcessor {
    /**
     * The kind constants double as indices into longhandNames and into the result array.
     */
    private static final short BACKGROUND_INVALID = -1;

    private static final short BACKGROUND_COLOR = 0;

    private static final short BACKGROUND_IMAGE = 1;

    private static final short BACKGROUND_REPEAT = 2;

    private static final short BACKGROUND_ATTACHMENT = 3;

    private static final short BACKGROUND_POSITION = 4;

    private static final String[] longhandNames = { "background-color", "background-image", "background-repeat", "background-attachment", "background-position" };

    private static final NonOMProperty[] defaultProperties = ComputedCSSStyleDeclarationStatics.getDefaultProperties(longhandNames);

    BackgroundShortHandProcessor() {
        super("background", longhandNames);
    }

    /**
     * Checks run in a fixed order, so a value that passes more than one test is classified by the
     * first test it passes.
     */
    public final short getBackgroundType(CSSValueImpl pValue) {
        if (pValue.isColorOrTransparent()) {
            return BACKGROUND_COLOR;
        } else {
            if (pValue.isImage()) {
                return BACKGROUND_IMAGE;
            } else {
                if (pValue.isBackgroundRepeat()) {
                    return BACKGROUND_REPEAT;
                } else {
                    if (pValue.isBackgroundAttachment()) {
                        return BACKGROUND_ATTACHMENT;
                    } else {
                        if (pValue.isBackgroundSinglePosition()) {
                            return BACKGROUND_POSITION;
                        } else {
                            return BACKGROUND_INVALID;
                        }
                    }
                }
            }
        }
    }

    NonOMProperty[] expandProperty(NonOMProperty pProperty) {
        assert getName().equals(pProperty.getName());

        NonOMProperty[] rval = null;

        CSSValueImpl value = pProperty.getValue();
        int cnt = value.getLength();

        // a numerical string value is copied to every longhand
        if(value.isNumericalStringValue((short) 3)){
            rval = DuplicatingShortHandProcessor.duplicateValue(pProperty, longhandNames);
        }
        
        // A value of length 0 is a single value rather than a list, so the loop runs once on the
        // value itself.
        for (int i = 0; i < cnt || i < 1; i++) {
            CSSValueImpl elem = (cnt == 0) ? value : (CSSValueImpl) value.item(i);
            short type = getBackgroundType(elem);

            if (type != BACKGROUND_INVALID) {
                // Trace: for items [c, p1, p2] where c is a color and p1 and p2 are single
                // positions, i=0 fills slot 0, then at i=1 p2 is merged in, i++ skips it, and the
                // pair goes to slot 4.
                if (type == BACKGROUND_POSITION && i + 1 < cnt) {
                    CSSValueImpl elem2 = (CSSValueImpl) value.item(i + 1);
                    if (elem2.isBackgroundSinglePosition()) {
                        // combine the next value as a compound image position
                        i++;
                        elem = new CSSValueImpl(elem, elem2);
                    }
                }
                if (rval == null) {
                    // Cloned so that writing a slot does not change the shared static defaults.
                    rval = cloneProperties(defaultProperties);
                }
                rval[type] = pProperty.copy(longhandNames[type], elem);
            }
        }
        return rval;
    }
}
