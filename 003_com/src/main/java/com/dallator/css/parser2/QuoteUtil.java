package com.dallator.css.parser2;

/**
 * Utility to unquote quoted strings.
 *
 */
public final class QuoteUtil {

    /**
     * Constructor of utility class.
     */
    private QuoteUtil() {
        // Methods are static, so no instance needed.
    }

    /**
     * Trims the string from both ends. The given character number from the beginning and from the ending are left out from
     * the result.
     *
     * @param input input
     * @param start count of characters to omit at start
     * @param end count of characters to omit at end
     * @return the remaining characters
     */
    public static String slice(StringBuilder input, int start, int end) {

        // Throws StringIndexOutOfBoundsException when start plus end exceeds the length. "abcdef"
        // with 1 and 2 gives "bcd".
        return input.substring(start, input.length() - end);

    }

    /**
     * Omits four characters at the start and one at the end, then returns the trimmed rest with leading and ending
     * double or single quotes removed.
     *
     * @param sb to cut quotes from
     * @return cutted string
     */
    public static String unquote(StringBuilder sb) {

        // "url( 'a.png' )" slices to " 'a.png' ", which trims to "'a.png'" and unquotes to
        // "a.png".
        String xxx = QuoteUtil.slice(sb, 4, 1).trim();
        if (xxx.length() == 0) {
            return xxx;
        }

        int length = xxx.length() - 1;
        char first = xxx.charAt(0);
        // Quotes are removed only as a matching pair; "'a\"" is returned unchanged.
        if ((first == '"' && xxx.charAt(length) == '"') || (first == '\'' && xxx.charAt(length) == '\'')) {
            return xxx.substring(1, length);
        }

        return xxx;

    }

}
