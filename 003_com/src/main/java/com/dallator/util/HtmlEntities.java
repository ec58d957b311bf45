package com.dallator.util;

import com.dallator.cyberneko.html.HTMLEntities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The named character entities of HTML 4 (the NekoHTML table), by name and by character.
 */
public final class HtmlEntities extends HTMLEntities {

    private static final Map<String, String> NAME_TO_CHAR;
    private static final Map<String, String> LENIENT_NAME_TO_CHAR;

    static {
        final Map<String, String> exact = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) ENTITIES).entrySet()) {
            exact.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        final Map<String, String> lenient = new HashMap<>(exact);
        for (Map.Entry<String, String> e : exact.entrySet()) {
            lenient.putIfAbsent(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            lenient.putIfAbsent(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
        }
        NAME_TO_CHAR = Collections.unmodifiableMap(exact);
        LENIENT_NAME_TO_CHAR = Collections.unmodifiableMap(lenient);
    }

    private HtmlEntities() {
    }

    /** Entity name to the character it stands for, e.g. "eacute" to "\u00e9". */
    public static Map<String, String> getNameToCharTable() {
        return NAME_TO_CHAR;
    }

    /**
     * The entity table for a parser: exact names, or with lenient set also the all lower and all
     * upper case spellings of each name (e.g. "NBSP").
     */
    public static Map<String, String> selectNameToCharMap(boolean lenient) {
        return lenient ? LENIENT_NAME_TO_CHAR : NAME_TO_CHAR;
    }

    /** The entity name of the character, or null when it has none. */
    public static String charToName(char c) {
        return get(c);
    }

    /** The code point of the named entity, or -1 when the name is unknown. */
    public static int nameToCodePoint(String name) {
        return name != null ? get(name) : -1;
    }

    /** The entity name of the character, or its numeric reference name ("#233") when it has none. */
    public static String fullCharToName(char c) {
        final String name = get(c);
        return name != null ? name : "#" + (int) c;
    }

    /**
     * The code point of a named entity or of a numeric reference name ("#233", "#xE9"), or -1.
     */
    public static int fullNameToCodePoint(String name) {
        if (name != null && name.length() > 1 && name.charAt(0) == '#') {
            try {
                final boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
                return Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return nameToCodePoint(name);
    }
}
