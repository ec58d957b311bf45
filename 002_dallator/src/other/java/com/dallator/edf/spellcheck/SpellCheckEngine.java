package com.dallator.edf.spellcheck;

/**
 * This Interface must be implemented by all spell check engines.
 */

public interface SpellCheckEngine
{
    /* option flags */

    public static final int OPTION_FIRST = 1;

    /**
     * Flags are powers of two, so several can be ORed together, as getOptions returns them.
     */
    public static final int OPTION_SECOND = 2;

    /**
     * Values 1, 2 and 4 take separate bits, so any mix can be told apart.
     */
    public static final int OPTION_THIRD = 4;


    /**
     * Returns an array of Strings that represent all supported languages of
     * the implemented dictionary.
     * 
     * @return A String[] array of supported languages.
     */
    public String[] listDictionaries();


    /**
     * Returns if String <code>word</code> is a valid word in the dictionary
     * for <code>lang</code>.
     * 
     * @param word
     *            String to check for
     * @param lang
     *            The language of the dictionary to check in (en, en_US,
     *            de_DE, fr_CH...)
     * @return whether the word is valid
     */
    public boolean isWordValid(String word, String lang);


    /**
     * Returns ORed flags of OPTION_ values.
     */
    public int getOptions();


    /**
     * Adds a word to a list.
     */
    public void addWordToList(String listIdentifier,
	String newWord,
	int languageIdentifier);


    /**
     * Removes a word from a list.
     */
    public void removeWordFromList(String listIdentifier,
	String newWord,
	int languageIdentifier);


    /**
     * Returns whether this engine is ready to check words.
     * 
     * @return whether the engine is ready
     */
    public boolean isReady();


    /**
     * Returns suggestions for <code>word</code> from the dictionary for
     * <code>lang</code>.
     * 
     * @param word
     * String to get suggestions for
     * @param lang
     * The language of the dictionary to use (en, en_US, de_DE, fr_CH...)
     * @return A String[] with the suggestions.
     */
    public String[] suggest(String word, String lang);


    /**
     * Returns the maximum number of suggestions for a word.
     */
    public int getSuggestionLimit();


    /**
     * Adds <code>word</code> to the dictionary that supports
     * <code>lang</code>.
     * 
     * @param word
     *            String that needs to be added.
     * @param lang
     *            String of language of <code>word</code>.
     * @param option
     *            Engine and dictionary dependent option.
     */
    public void addToDictionary(String word, String lang, String attributes,
	int option);


    /**
     * Removes <code>word</code> from the dictionary that supports
     * <code>lang</code>.
     * 
     * @param word
     *            String that needs to be removed from lang's dict.
     * @param lang
     *            String of language of <code>word</code>.
     * @param options
     *            Engine and dictionary dependent flags.
     */
    public void removeFromDictionary(String word, String lang,
	String attributes, int options);


    /**
     * Returns if a language is supported.
     * 
     * @param lang
     *            language string to check for.
     * @return whether <code>lang</code> is supported by engine or not.
     */
    public boolean isLanguageSupported(String lang);
    
    
    /**
     * Returns the name of the engine.
     * 
     * @return Name of the engine.
     */
    public String getEngineName();
}
