package com.dallator.xml.core.view.css.text;

/**
 * Types of supported draw methods for characters.
 */
public enum DrawMethod {
    DRAW_STRING, 
    DRAW_ATTRIBUTED_STRING,
    DRAW_GLYPH_VECTOR;
    
    /**
     * Returns the draw method for the given name (case-insensitive) or null if there is none.
     */
    public static DrawMethod valueOfSave(String name) {
        // name must not be null; toUpperCase gives the case-insensitive match, e.g. "draw_string"
        // yields DRAW_STRING.
        try {
            return valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
