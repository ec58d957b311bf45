package com.dallator.xml.core.view.css.decoration;

/**
 * Used to replace single <code>char</code> values by substitute strings.
 *
 */
public interface CharSubstitution {

    /**
     * A standard implementation replacing non-breaking hyphens by soft hyphens.
     */
    CharSubstitution HYPHEN_MAPPER = new NonBreakingHyphenMapper();

    /**
     * A standard implementation replacing selected whitespace characters by marked characters.
     */
    CharSubstitution WHITESPACE_MAPPER = new WhitespaceMarker();


    /**
     * Lookup the replacement mapped for the given value. Returns <code>null</code> if none should be applied.
     *
     * @param ch the original character
     * @return a <code>{@link String}</code> if a substitute applies, <code>null</code> otherwise
     */
    String substitute(char ch);


    /**
     * Marks selected whitespace characters and hyphens by visible characters.
     */
    final class WhitespaceMarker implements CharSubstitution {

        /**
         * Each mapped char becomes a single visible char. null tells the caller to keep the
         * original.
         */
        @Override
        public String substitute(final char ch) {
            switch (ch) {
                case '\u00ad':
                    return "\u00ac";
                case ' ':
                    return "\u00b7";
                case '\u00a0':
                case '\u180e':
                case '\u202f':
                case '\u2007':
                    return "\u00ba";
                case '\u2011':
                    return "\u2013";
                default:
                    return null;
            }
        }
    }


    /**
     * Marks non-breaking hyphens as soft hyphens.
     */
    final class NonBreakingHyphenMapper implements CharSubstitution {

        /**
         * Only U+2011 is mapped, to the soft hyphen U+00AD. Every other char returns null.
         */
        @Override
        public String substitute(char ch) {
            switch (ch) {
                case '\u2011':
                    return "\u00ad";
                default:
                    return null;
            }
        }
    }


}
