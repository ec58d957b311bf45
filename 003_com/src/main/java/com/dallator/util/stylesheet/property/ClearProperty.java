/*
 * Holds static constants and predicates for the clear property; each predicate compares a short
 * keyword code with fixed numbers, with no lookup or state.
 */
package com.dallator.util.stylesheet.property;

import com.dallator.css.CssProperty;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.stylesheets.MediaList;

public class ClearProperty {

    public static final String propertyName = CssProperty.CLEAR.toString();
    public static final short defaultValue = 1;
    public static final MediaList mediaList = CssValueUtil.visualMedia;

    public static final boolean isClearLeft(short value) {
        return value == 166;
    }

    public static final boolean isClearRight(short value) {
        return value == 164;
    }

    public static final boolean isClearBoth(short value) {
        // True for any of three codes, so a value that isClearLeft or isClearRight accepts also
        // passes here.
        return (value == 166 ||
                value == 164 ||
                value == 203);
    }

    public static final boolean isClearNone(short value) {
        return value == 1;
    }

}
