package com.dallator.xml.core.view.css.text;

/**
 * This is a basic interface for mapping characters to alternative overlay
 * characters for control purposes (most of the time).
 */

public interface OverlayMapper {
    /**
     * Shared stateless instances; both mappers return null for characters without an overlay.
     */
    public final static OverlayMapper DEFAULT_MAPPER = new DefaultMapper();
    
    public final static OverlayMapper HIGHLIGHT_MAPPER = new HighlightMapper();
    
    String getOverlayText(char c);
    
    /**
     * Default mapper.
     */
    public final static class DefaultMapper implements OverlayMapper {
        /**
         * Returns the corresponding overlay text to a character. E.g a non-breaking hyphen
         * will produce an overlay string of a soft hyphen.
         */
        @Override
        public String getOverlayText(char c) {
            switch (c) {
            case 0x2011:     // '\u2011' non-breaking hyphen
                return "\u00AD";            // soft hyphen
            default:
                return null;
            }
        }
    }
    
    /**
     * Highlight mapper.
     */
    public final static class HighlightMapper implements OverlayMapper {
        /**
         * Returns the corresponding highlight text for a whitespace or hyphen character. E.g
         * a space will produce an overlay string of a middot.
         */
        @Override
        public String getOverlayText(char c) {
            switch (c) {
            case 0x0020:     // space
                return "\u00B7";            // middot
            case 0x180E: // MONGOLIAN VOWEL SEPARATOR
            // These no-break spaces and U+180E all map to the same marker so they are told apart
            // from a plain space.
            case 0x2007:
            case 0x202F:
            case 0x00A0:
                return "\u00BA";            // modifier small o
            case 0x00AD:     // SOFT HYPHEN
                return "\u00AC";            // not-sign
            case 0x2011:     // non-breaking hyphen
                // Uses a distinct symbol so non-breaking hyphens are visibly told apart from
                // regular ones.
                return "\u2013";            // en-dash (to make a difference between regular and non-breaking hyphen)
            default:
                return null;
            }
        }
    }
 }
