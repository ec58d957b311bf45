/*
 * Holds the position property's name, default code and visual media list, plus one predicate that
 * accepts four fixed codes.
 */
package com.dallator.util.stylesheet.property;

import com.dallator.css.CssProperty;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.stylesheets.MediaList;

public class PositionProperty {

    public static final String propertyName = CssProperty.POSITION.toString();
    public static final short defaultValue = 335;
    public static final MediaList mediaList = CssValueUtil.visualMedia;

    public static final boolean isPositionKeyword(short position) {
        // The default 335 is not among the four codes, so isPositionKeyword(defaultValue) is
        // false.
        return position == 337 ||
                position == 336 ||
                position == 179 ||
                position == 338;
    }

}
