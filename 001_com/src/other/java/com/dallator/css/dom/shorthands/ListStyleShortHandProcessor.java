/*
 * Splits list-style into type, position and image, classifying each item by the first of these
 * checks it passes.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;

class ListStyleShortHandProcessor extends SimpleShortHandProcessor {
    private static final int STYLE_INVALID = -1;

    private static final int STYLE_TYPE = 0;

    private static final int STYLE_POSITION = 1;

    private static final int STYLE_IMAGE = 2;

    private static final String[] longhandNames = { "list-style-type", "list-style-position", "list-style-image" };

    ListStyleShortHandProcessor() {
        super("list-style", longhandNames);
    }

    /**
     * The order of checks settles overlaps: an item accepted as a list style type is never tested
     * as a position or image, and an item matching none returns -1.
     */
    int indexOf(CSSValueImpl pValue) {
        if (pValue.isListStyleType()) {
            return STYLE_TYPE;
        } else {
            if (pValue.isListStylePosition()) {
                return STYLE_POSITION;
            } else {
                if (pValue.isImage()) {
                    return STYLE_IMAGE;
                } else {
                    return STYLE_INVALID;
                }
            }
        }
    }
}
