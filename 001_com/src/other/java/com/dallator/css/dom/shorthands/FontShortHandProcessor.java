/*
 * Expands the font shorthand into style, variant, weight, size, line height and family by walking
 * the value list with a small state machine. Before a size, items are classified as style,
 * variant, weight or size; after the size an optional line height may follow, then the family
 * list, which ends the walk. Longhands left unset keep values from a copy of the defaults, and a
 * system font value is not expanded.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

public class FontShortHandProcessor extends AbstractShortHandProcessor {

    /**
     * The component constants double as indices into longhandNames and into the result array.
     */
    public static final short FONT_INVALID = -1;

    public static final short FONT_STYLE = 0;

    public static final short FONT_VARIANT = 1;

    public static final short FONT_WEIGHT = 2;

    public static final short FONT_SIZE = 3;

    public static final short LINE_HEIGHT = 4;

    public static final short FONT_FAMILY = 5;

    private static final String[] longhandNames = { "font-style", "font-variant", "font-weight", "font-size", "line-height", "font-family" };

    private static final NonOMProperty[] defaultProperties = ComputedCSSStyleDeclarationStatics.getDefaultProperties(longhandNames);

    public FontShortHandProcessor() {
        super("font", longhandNames);
    }

    private short getFontComponentType(CSSValueImpl pValue) {
        if (pValue.isFontStyle())
        {
            return FONT_STYLE;
        } else {
            if (pValue.isFontVariant())
            {
                return FONT_VARIANT;
            } else {
                if (pValue.isFontWeight())
                {
                    return FONT_WEIGHT;
                } else {
                    if (pValue.isFontSize())
                    {
                        return FONT_SIZE;
                    } else {
                        return FONT_INVALID;
                    }
                }
            }
        }
    }

    NonOMProperty[] expandProperty(NonOMProperty pProperty) {
        assert getName().equals(pProperty.getName());

        NonOMProperty[] rval = null;

        // Returns null for a system font, leaving the shorthand unexpanded.
        if (!pProperty.getValue().isSystemFont()) {
            CSSValueImpl value = pProperty.getValue();
            int cnt = value.getLength();
            
            // 0 reads items before the size, 1 follows the size, 2 follows the line height.
            int state = 0;
            
            // Trace for items [w, s, lh, f], a weight, size, line height and family list: w fills
            // slot 2 in state 0, s fills slot 3 and moves to state 1, lh fills slot 4 and moves to
            // state 2, and f fills slot 5 and ends the loop.
            for (int i = 0; i < cnt || i < 1; i++) {
                CSSValueImpl elem = (cnt == 0) ? value : (CSSValueImpl) value.item(i);
                short type = -1;
                switch (state) {
                    case 0:
                        // An item whose numerical string value is 4 is skipped without ending the
                        // walk.
                        if (elem.getNumericalStringValue() == 4) {
                            break;
                        }
                        // Unrecognized items in this state leave type at -1 and are dropped, so a
                        // family list that comes before any size is never stored.
                        type = getFontComponentType(elem);
                        if (type == FONT_SIZE) {
                            state++;
                        }
                        break;
                    case 1:
                    case 2:
                        // A line height is accepted only directly after the size, so another one
                        // in state 2 goes on to the family check.
                        if (state == 1 && elem.isFontLineHeight()) {
                            type = LINE_HEIGHT;
                            state++;
                            break;
                        }
                        // font_size or line_height in state1 or state2
                        if (elem.isStringList()) {
                            type = FONT_FAMILY;
                            elem = new CSSValueImpl(elem.getFirstLexicalUnit());
                            // Setting i to cnt ends the loop once this item is stored.
                            i = cnt;
                            break;
                        }
                        // else drop through!
                    default:
                        // no font-family follows: stop here
                        i = cnt;
                        // Any other item after the size ends the walk without being stored;
                        // continue skips the store below.
                        continue;
                }
                if (type != FONT_INVALID) {
                    if (rval == null) {
                        rval = cloneProperties(defaultProperties);
                    }
                    rval[type] = pProperty.copy(longhandNames[type], elem);
                }
            } // for i
        }
        return rval;
    }
}
