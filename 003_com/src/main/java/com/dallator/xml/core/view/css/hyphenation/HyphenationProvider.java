package com.dallator.xml.core.view.css.hyphenation;

import com.dallator.w3c.dom.css.CSSValue;

/**
 * A HyphenationProvider provides hyphenation information for text (words).
 */
public interface HyphenationProvider {

    /**
     * Offsets handed out here are relative to the word passed to hyphenate, so callers that
     * trimmed leading non-letters must add that prefix length back themselves.
     */
    interface HyphenationPoints {

        /**
         * Get offset of hyphenation point.
         * 
         * @param index A value from 0 to <code>pointCount - 1</code>, inclusive.
         * @return Position of hyphenation point, relative to the beginning of the provided word,
         *         starting from 0, or -1 if <code>index</code> is out of bounds.
         */
        public int getPoint( final int index );

        /**
         * Get the text preceding the hyphenation point at given index.
         * 
         * Corresponds to <code>word.substring(0, getPoint(index))</code>.
         * 
         * @param index A value from 0 to <code>pointCount - 1</code>, inclusive.
         * @return Text preceding hyphenation point at given index or <code>null</code>
         *         if <code>index</code> is out of bounds.
         */
        public String getPreText( final int index );

        /**
         * Get the text following the hyphenation point at given index.
         * 
         * Corresponds to <code>word.substring(getPoint(index))</code>.
         * 
         * @param index A value from 0 to <code>pointCount - 1</code>, inclusive.
         * @return Text following hyphenation point at given index or <code>null</code> if
         *         <code>index</code> is out of bounds.
         */
        public String getPostText( final int index );

        /**
         * Get the number of hyphenation points.
         * 
         * @return Count of available hyphenation points in word.
         */
        public int getPointCount();

    }

    /**
     * Return hyphenation points for word.
     * 
     * @param language Language tag
     * @param resource The hyphenation resource.
     * @param word The word to hyphenate.
     * @return A {@link HyphenationPoints} object describing the hyphenation points of the word.
     */
    public HyphenationPoints hyphenate( final String language, final CSSValue resource, final String word );

}
