/*
 * Declares thesaurus lookups by word or category name in a given language, plus setting the active
 * language.
 */
package com.dallator.eong.thesaurus;

import java.util.Enumeration;
import java.util.Vector;

public interface ThesaurusLookup {

    /**
     * ThesaurusEngine returns one inner vector per category: the category name first, then its
     * synonyms.
     */
    public Vector getSuggestions(String srcWord, String language);

    public boolean setLanguage(String language);

    public Enumeration getCategories(String word, String language);

    public String getAntonym(String word, String language);

    public Enumeration getSynonyms(String  synoCategoryName, String language);
}
