package com.dallator.xml.core.view.css.hyphenation;

import com.dallator.w3c.dom.css.CSSValue;

/**
 * Hyphenation engine interface.
 */
public interface HyphenationEngine
{

    /**
     * Break points of one word, addressed by index from 0 to length() - 1.
     */
    interface HyphenationBreak
    {
    
        int length();

        /**
         * Returns the offset of the break at that index, or -1 when the index is out of range.
         */
        int getHyphenationPoint(int index);

        /**
         * Gets the text at the specified preceding hyphenation index. Everything upto,
         * excluding, the index point is part of the return string.
         *
         * @param   index
         *              the hyphenation index.
         * @return  the pre-break text
         */
        String getPreHyphenText(int index);

        /**
         * Gets the text after the hyphenation point at that index, or null when the index is out
         * of range.
         */
        String getPostHyphenText(int index);
    }

    //------------------------------------------------------------------------

    /**
     * Performs hyphenation of the passed string.
     *
     * @param   language
     *              the language code for correct choice of hyphenation pattern
     *              tables.
     * @param   resource
     *              the resource object.
     * @param   word
     *              the word (or any char sequence) to be hyphenated.
     * @return  the hyphenation break object or <code>null</code> when the hyphenation
     *          failed.
     */
    HyphenationBreak hyphenate(String language, CSSValue resource,
        String word);
}
