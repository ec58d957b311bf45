package com.dallator.edf.spellcheck;

/**
 * Interface for spell check engines to be plugged into the XMLEditorKit.
 */
public interface SpellCheckEngine {
    
    /**
     * This setting makes learned data to be persisted in a common repository, i.e. inside the engine's directory.
     */
    public static final int PERSISTANCE_APPLICATION_DICTIONARY = 1;

    /**
     * This setting makes learned data to be persisted in a user-specific personal dictionary.
     */
    public static final int PERSISTANCE_PERSONAL_DICTIONARY = 2;

    /**
     * This setting lets learned data exist only inside a temporary persistance area.
     */
    public static final int PERSISTANCE_TEMPORARY_SESSION_DICTIONARY = 4;
    
    /**
     * Returns an array of all available language codes for this spell check engine.
     */
    public String[] getSupportedLanguages();
    
    /**
     * Checks if a word is misspelled.
     * @param word
     * @param language
     */
    public boolean isMisspelledWord(String word, String language);
    
    /**
     * Queries if it is possible to forward words to the engine so they won't appear 
     * as misspelled in the future.
     */
    public int allowsWordLearning();

    /**
     * Forwards a valid word to the spell engine so it can be excluded from the misspelled words.
     * @param word
     * @param language 
     * @param persistance either {@link #PERSISTANCE_APPLICATION_DICTIONARY} or {@link #PERSISTANCE_PERSONAL_DICTIONARY}
     */
    public void learnWord(String word, String language, int persistance);
    
    /**
     * Remove a learned word
     * @param word
     * @param language 
     * @param persistance either {@link #PERSISTANCE_APPLICATION_DICTIONARY} or {@link #PERSISTANCE_PERSONAL_DICTIONARY}
     */
    public void unlearnWord(String word, String language, int persistance);
    
    /**
     * Queries if this spell check engine provides spelling suggestions for misspelled words.
     */
    public boolean hasSuggestions();
    
    /**
     * Generates a list of suggestions for a given misspelled word.
     * @param word
     * @param language 
     */
    public String[] getSuggestions(final String word, String language);
    
    /**
     * Queries if it is possible to forward suggestion so the engine can use it in later computations. 
     * @return PERSISTANCE_APPLICATION_DICTIONARY, PERSISTANCE_PERSONAL_DICTIONARY or PERSISTANCE_TEMPORARY_SESSION_DICTIONARY
     */
    public int allowsSuggestionLearning();
    
    /**
     * Forwards manually preferred words to the engine. Words
     * can be provided by the user via custom dialogs or by the toolbar controls.
     * @param word
     * @param suggestion
     * @param language 
     * @param persistance either {@link #PERSISTANCE_APPLICATION_DICTIONARY} or {@link #PERSISTANCE_PERSONAL_DICTIONARY}
     * @see #getSuggestions(String, String)
     */
    public void learnSuggestion(String word, String suggestion, String language, int persistance);

    /**
     * Unlearns a manually preferred word
     * @param word
     * @param suggestion
     * @param language 
     * @param persistance either {@link #PERSISTANCE_APPLICATION_DICTIONARY} or {@link #PERSISTANCE_PERSONAL_DICTIONARY}
     */
    public void unlearnSuggestion(String word, String suggestion,
            String language, int persistance);

    /**
     * Forwards a language code to the engine so it can identify the language that is used for spell checking.
     * @param language
     * @return <code>true</code> if the language could be set, <code>false</code> otherwise.
     */
    public boolean setLanguage(String language);
    
    /**
     * Gets the language currently used for spell checking.
     * @return the language in use
     */
    public String getLanguage();
}
