/*
 * Finds the literal search text in a character sequence, keeping the text, search string and case
 * flag from setInput until clear drops them. find looks forward or backward from a position and
 * reports a hit as a range as long as the search text.
 */
package com.dallator.edf.search;

import com.dallator.util.Strings;
import com.dallator.util.text.TextRange;

/**
 * A {@link TextSearcher} implementation that searches for a literal string.
 */
final class LiteralTextSearcher implements TextSearcher
{
    private CharSequence text;
    private String searchText;
    private boolean matchCase;

    @Override
    public void setInput(final CharSequence text, final String searchText, final boolean matchCase)
    {
        this.text = text;
        this.searchText = searchText;
        this.matchCase = matchCase;
    }

    @Override
    public void clear()
    {
        this.text = null;
        this.searchText = null;
    }

    @Override
    public TextRange find(final int position, final boolean backward)
    {
        int index = backward ?
                Strings.lastIndexOfString(this.text, position, this.searchText, this.matchCase) :
                Strings.indexOfString(this.text, position, this.searchText, this.matchCase);
        // A result of -1 means no occurrence, reported to callers as null.
        if (index != -1 )
            return new TextRange(index, this.searchText.length());
        return null;
    }

}
