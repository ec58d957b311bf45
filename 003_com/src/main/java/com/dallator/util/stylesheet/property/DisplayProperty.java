/*
 * Turns short display codes into yes/no tests with no state: each single predicate compares its
 * argument with one fixed code, and the three grouping predicates at the end accept small sets of
 * those same codes through switch statements. Callers pass a numeric code resolved elsewhere, and
 * a code that no predicate lists makes every predicate return false.
 */
package com.dallator.util.stylesheet.property;

import com.dallator.css.CssProperty;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.stylesheets.MediaList;

public class DisplayProperty {

    //
    // Publics
    //

    public static final String propertyName = CssProperty.DISPLAY.toString();
    /**
     * The default equals the code isBlock accepts, so an unset display passes isBlock and
     * isBlockLike.
     */
    public static final short defaultValue = 230;
    public static final MediaList mediaList = CssValueUtil.defaultMedia;

    public static final boolean isBlock(short value) {
        return value == 230;
    }

    public static final boolean isInline(short value) {
        return value == 231;
    }

    public static final boolean isInlineBlock(short value) {
        return value == 234;
    }

    public static final boolean isRunIn(short value) {
        return value == 232;
    }

    public static final boolean isListItem(short value) {
        return value == 233;
    }

    public static final boolean isTableRow(short value) {
        return value == 235;
    }

    public static final boolean isTableRowGroup(short value) {
        return value == 236;
    }

    public static final boolean isTableCaption(short value) {
        return value == 240;
    }

    public static final boolean isTableCell(short value) {
        return value == 237;
    }

    public static final boolean isTableColumn(short value) {
        return value == 238;
    }

    public static final boolean isTableColumnGroup(short value) {
        return value == 239;
    }

    public static final boolean isMarker(short value) {
        return value == 242;
    }

    public static final boolean isNoneDisplay(short value) {
        return value == 241;
    }

    public static final boolean isInlineTable(short value) {
        return value == 243;
    }

    public static final boolean isTableFooterGroup(short value) {
        return value == 244;
    }

    public static final boolean isContentsDisplay(short value) {
        // Tests for 1, the same code ClearProperty and FloatProperty use as their default, rather
        // than a number near the other display codes.
        return value == 1;
    }

    /**
     * Code 234 (isInlineBlock) and code 236 (isTableRowGroup) also count, so one value can be
     * block-like and also inline-like or table-like.
     */
    public static final boolean isBlockLike(short value) {
        switch (value) {
            case 230:
            case 234:
            case 236:
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts the inline and inline-block codes; 234 also appears in isBlockLike.
     */
    public static final boolean isInlineLike(short value) {
        switch (value) {
            case 231:
            case 234:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the row and row-group codes count; 237 (isTableCell) and the column codes return false
     * here.
     */
    public static final boolean isTableLike(short value) {
        switch (value) {
            case 235:
            case 236:
                return true;
            default:
                return false;
        }
    }

}
