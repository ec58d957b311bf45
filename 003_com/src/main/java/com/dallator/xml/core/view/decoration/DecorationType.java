/*
 * Kinds of line decoration; parse maps a name in any letter case to a constant, or returns null
 * when no constant matches.
 */
package com.dallator.xml.core.view.decoration;

public enum DecorationType {
    UNDERLINE,
    SECONDARY_UNDERLINE,
    STRIKETHROUGH,
    OVERLINE;
    
    public static DecorationType parse(String s) {
        try {
            return valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
