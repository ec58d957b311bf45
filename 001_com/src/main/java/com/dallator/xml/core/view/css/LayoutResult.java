/*
 * Defines short codes for where a layout split falls relative to a box, and turns a code into a
 * word for log messages.
 */
package com.dallator.xml.core.view.css;

class LayoutResult {
    public static final short SPLIT_NONE = 0;
    public static final short SPLIT_BEFORE = 1;
    public static final short SPLIT_INSIDE = 2;
    public static final short SPLIT_AFTER = 3;

    public static String getLocationMessage(final short location) {
        switch (location) {
            case SPLIT_NONE:
                return "none";
            case SPLIT_BEFORE:
                return "before";
            case SPLIT_INSIDE:
                return "inside";
            case SPLIT_AFTER:
                return "after";
            default:
                // Unknown codes keep their number, for example 7 gives "unknown (7)".
                return "unknown (" + location + ")";
        }
    }
}
