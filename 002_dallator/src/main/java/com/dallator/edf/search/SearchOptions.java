package com.dallator.edf.search;

/**
 * A container with attributes that are relevant to a text search.
 */
public class SearchOptions
{

    /**
     * A search option flag to search going backwards.
     */
    public static final int FLAG_BACKWARD = 0x1;

    /**
     * A search option flag to restart the search at the other end of the
     * text when no further match is found.
     */
    public static final int FLAG_WRAP_AROUND = 0x2;

    /**
     * A search option flag to match text exactly, instead of ignoring the case.
     * Applies to regular expression searches as well.
     */
    public static final int FLAG_MATCH_CASE = 0x4;

    /**
     * A search option flag to match whole words only.
     */
    public static final int FLAG_WHOLE_WORD = 0x8;

    /**
     * A search option flag to interpret the search text as a
     * {@link java.util.regex.Pattern Pattern}
     * regular expression.
     */
    public static final int FLAG_REGEX = 0x10;

    private final String searchText;
    private final String replaceText;
    private final boolean backward;
    private final boolean wrapAround;
    private final boolean matchCase;
    private final boolean wholeWord;
    private final boolean regex;

    /**
     * Creates a new search options container with default attributes.
     *
     * @param searchText the search text in the container.
     */
    public SearchOptions(final String searchText)
    {
        this(searchText, 0);
    }

    /**
     * Creates a new search options container with the specified attributes.
     *
     * @param searchText the search text in the container.
     * @param flags the available search attributes, as their combined values.
     */
    public SearchOptions(final String searchText, final int flags)
    {
        this(searchText, null, flags);
    }

    /**
     * Creates a new search options container with default attributes.
     *
     * @param searchText the search text in the container.
     * @param replaceText the replacement text in the container.
     */
    public SearchOptions(final String searchText, final String replaceText)
    {
        this(searchText, replaceText, 0);
    }

    /**
     * Creates a new search options container with the specified attributes.
     *
     * @param searchText the search text in the container.
     * @param replaceText the replacement text in the container.
     * @param flags the available search attributes, as their combined values,
     * taken from the
     * {@link #FLAG_BACKWARD}, {@link #FLAG_WRAP_AROUND},
     * {@link #FLAG_MATCH_CASE}, {@link #FLAG_WHOLE_WORD} and
     * {@link #FLAG_REGEX} search flags.
     */
    public SearchOptions(
            final String searchText, final String replaceText, final int flags)
    {
       this.searchText = searchText;
       this.replaceText = replaceText;
       // Flag bits are decoded once here; any bits other than the five defined flags are ignored.
       this.backward = isBackward(flags);
       this.wrapAround = isWrapAround(flags);
       this.matchCase = isMatchCase(flags);
       this.wholeWord = isWholeWord(flags);
       this.regex = isRegex(flags);
    }

    /**
     * Creates a new search options container with the specified attributes.
     *
     * @param searchText the search text in the container.
     * @param replaceText the replacement text in the container.
     * @param backward <code>true</code> to perform a backward search.
     * @param wrapAround <code>true</code> to restart the search from the start
     * or the end of the input text.
     * @param matchCase <code>true</code> to case-sensitive match the search
     * text.
     * @param wholeWord <code>true</code> to match whole words only.
     * @param regex <code>true</code> to interpret the search text as a
     * Java-style regular expression.
     */
    public SearchOptions(
            final String searchText, final String replaceText,
            final boolean backward, final boolean wrapAround,
            final boolean matchCase, final boolean wholeWord,
            final boolean regex)
    {
        this.searchText = searchText;
        this.replaceText = replaceText;
        this.backward = backward;
        this.wrapAround = wrapAround;
        this.matchCase = matchCase;
        this.wholeWord = wholeWord;
        this.regex = regex;
    }

    /**
     * Returns the search text string in the options.
     *
     * @return the search text.
     */
    public final String getSearchText()
    {
        return this.searchText;
    }

    /**
     * Returns the replacement text string in the options.
     *
     * @return the replacement text, or <code>null</code> if none was given.
     */
    public final String getReplaceText()
    {
        return this.replaceText;
    }

    /**
     * Returns whether a backward search is to be performed.
     *
     * @return <code>true</code> if a backward search is to be performed.
     */
    public final boolean isBackward()
    {
        return this.backward;
    }

    /**
     * Returns whether search is to restart from the beginning of the text.
     *
     * @return <code>true</code> if search is to restart from the beginning of
     * the text or from the end, depending on the 'backward' attribute.
     */
    public final boolean isWrapAround()
    {
        return this.wrapAround;
    }

    /**
     * Returns whether case-sensitive matching is to be performed.
     *
     * @return <code>true</code> if case-sensitive matching is to be performed.
     */
    public final boolean isMatchCase()
    {
        return this.matchCase;
    }

    /**
     * Returns whether only whole words are to be matched.
     *
     * @return <code>true</code> if whole words are to be matched.
     */
    public final boolean isWholeWord()
    {
        return this.wholeWord;
    }

    /**
     * Returns whether the search text is to be interpreted as a regular
     * expression.
     *
     * @return <code>true</code> if the search text is to be interpreted as a
     * regular expression.
     */
    public final boolean isRegex()
    {
        return this.regex;
    }

    /**
     * Returns whether the given combination of search flags define a backward
     * search.
     *
     * @param flags the search flags.
     * @return <code>true</code> to search backwards.
     */
    public static boolean isBackward(final int flags)
    {
        // Flags can be combined, for example FLAG_BACKWARD | FLAG_MATCH_CASE = 0x5 gives a
        // case-sensitive backward search.
        return (flags & FLAG_BACKWARD) != 0;
    }

    /**
     * Returns whether the given combination of search flags define a search
     * that wraps around the beginning or end of the search text.
     *
     * @param flags the search flags.
     * @return <code>true</code> to wrap around the beginning/end of text.
     */
    public static boolean isWrapAround(final int flags)
    {
        return (flags & FLAG_WRAP_AROUND) != 0;
    }

    /**
     * Returns whether the given combination of search flags define a search
     * that matches text exactly. If the flag is missing, the search must
     * ignore character case when determining matches.
     *
     * @param flags the search flags.
     * @return <code>true</code> to match text exactly.
     */
    public static boolean isMatchCase(final int flags)
    {
        return (flags & FLAG_MATCH_CASE) != 0;
    }

    /**
     * Returns whether the given combination of search flags define a search
     * that matches whole words only.
     *
     * @param flags the search flags.
     * @return <code>true</code> to match whole words only.
     */
    public static boolean isWholeWord(final int flags)
    {
        return (flags & FLAG_WHOLE_WORD) != 0;
    }

    /**
     * Returns whether the given combination of search flags define a search
     * that considers text tokens to be regular expressions.
     *
     * @param flags the search flags.
     * @return <code>true</code> to consider regular expressions.
     */
    public static boolean isRegex(final int flags)
    {
        return (flags & FLAG_REGEX) != 0;
    }

}
