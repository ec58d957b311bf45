package com.dallator.edf.search;

import com.dallator.util.text.TextRange;

/**
 * A class that iterates over matches for a search string in a character
 * sequence.
 */
interface TextSearcher
{

    /**
     * Sets the input for a new sequence of searches.
     *
     * @param text the text to search in.
     * @param searchText the search text to look for.
     * @param matchCase if the search text must be matched case-sensitively.
     */
    void setInput(CharSequence text, String searchText, boolean matchCase);

    /**
     * Clears any internal state for this search engine.
     */
    void clear();

    /**
     * Attempts finding another match for the current search text, starting from
     * the specified position.
     *
     * @param position the position to start search at.
     * @param backward if a backward search is to be performed. When
     * <code>false</code>, a forward search is done from the specified position
     * to the end of the input string.
     * @return a text range for a match, or <code>null</code> if no match was
     * found.
     */
    TextRange find(int position, boolean backward);

}
