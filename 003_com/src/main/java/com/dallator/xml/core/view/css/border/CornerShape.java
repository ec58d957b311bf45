package com.dallator.xml.core.view.css.border;

/**
 * Flags to specify the shape of a border corner.
 */
enum CornerShape
{
    RECTANGULAR,

    /**
     * Start with a round side.
     */
    START_ROUNDED,

    /**
     * End with a round side.
     */
    END_ROUNDED,

    /**
     * Starting and ending with a round side.
     */
    CURVE;

    /**
     * Case-insensitive; unknown names give null instead of an exception. A null name throws
     * NullPointerException.
     */
    public static CornerShape fromName(String pName)
    {
        try {
            return CornerShape.valueOf(pName.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
