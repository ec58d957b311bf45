package com.dallator.util;

/**
 * The string utilities of {@link StringUtils} under the name some callers use, with the helpers
 * they call under other names.
 */
public class StringUtil extends StringUtils {

    public static final String EMPTY = "";

    /**
     * @return <code>o.toString()</code>, or an empty string for <code>null</code>.
     */
    public static String toNonNullString(Object o) {
        return toStringOrEmpty(o);
    }

    /**
     * @return <code>o.toString()</code>, or <code>null</code> for <code>null</code>.
     */
    public static String asString(Object o) {
        return toStringOrNull(o);
    }

    /**
     * @return true if the text is null or has zero length.
     */
    public static boolean isNullOrEmpty(CharSequence seq) {
        return isEmpty(seq);
    }
}
