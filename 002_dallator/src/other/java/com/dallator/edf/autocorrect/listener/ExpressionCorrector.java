/*
 * Looks up replacements for finished words, first from the component's auto-correct engine and
 * then from an internal table keyed by word and language. The engine is fetched lazily at each
 * public entry point, so the kit's component must be reachable when these are first called rather
 * than at construction. Additions and removals go to the engine only when its flags are positive.
 * The internal table takes an addition only when the engine yields nothing back, and it always
 * takes removals. Unless case sensitivity is on, words are lowercased both when stored and when
 * looked up, so the setting must not change between the two.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.autocorrect.AutoCorrector;
import com.dallator.util.Log;

import java.util.HashMap;

public class ExpressionCorrector extends StringExpressionReplacer {

  /**
   * Language key whose entry serves any language that lacks its own entry; getStoredReplacement
   * falls back to it.
   */
  public static final String WILDCARD_KEY = "";

  private Log log = null;
  private AutoCorrector autoCorrectEngine = null;
  private boolean internalStorageEnabled = true;
  private boolean caseSensitive = false;
  private boolean keepFirstLetterUpperCase = true;
  /**
   * Maps each word to a map from language key to replacement text.
   */
  private HashMap replacements;

  public ExpressionCorrector(XMLEditorKit editorKit) {
    this(editorKit, true);
  }

  public ExpressionCorrector(XMLEditorKit editorKit, boolean addDefaultValues) {
    super(editorKit);
    replacements = new HashMap();
    if (addDefaultValues) {
      // Six symbol replacements are stored under WILDCARD_KEY without consulting the engine. They
      // land in the table because internal storage is enabled at this point.
      addDefaultReplacements();
    }
  }

  private void ensureEngine() {
    if (autoCorrectEngine == null) {
      autoCorrectEngine = getEditorKit().getComponent().getAutoCorrectEngine();
    }
  }

  private void addDefaultReplacements() {
    storeReplacement("-->", "\u2192", WILDCARD_KEY);
    storeReplacement("<--", "\u2190", WILDCARD_KEY);
    storeReplacement("(c)", "\u00a9", WILDCARD_KEY);
    storeReplacement("(r)", "\u00ae", WILDCARD_KEY);
    storeReplacement("(tm)", "\u2122", WILDCARD_KEY);
    storeReplacement(":-)", "\u263a", WILDCARD_KEY);
  }

  public void addReplacement(String word, String replacement, String language,
                             int matchType) {
    ensureEngine();
    if (!caseSensitive) {
      word = word.toLowerCase();
    }
    String replacementValue = null;
    // The engine path requires getFlags() > 0; with no engine or zero flags, only the internal
    // table is written.
    if (autoCorrectEngine != null && autoCorrectEngine.getFlags() > 0) {
      try {
        addToEngine(word, replacement, language, matchType);
        // Reading the word back confirms the engine accepted it; a null result or an exception
        // makes the entry fall back to internal storage.
        replacementValue = getEngineReplacement(word, language);
      } catch (RuntimeException e) {
        if (log != null)
          log.throwable(e);
      }
    }
    if (replacementValue == null) {
      storeReplacement(word, replacement, language);
    }
  }

  public void removeReplacement(String word, String replacement, String language,
                                int matchType) {
    ensureEngine();
    if (!caseSensitive) {
      word = word.toLowerCase();
    }
    if (autoCorrectEngine != null && autoCorrectEngine.getFlags() > 0) {
      try {
        removeFromEngine(word, replacement, language, matchType);
      } catch (RuntimeException e) {
        if (log != null)
          log.throwable(e);
      }
    }
    // Removes from the internal table even when storage is disabled; an emptied inner map stays
    // under the word key.
    removeStoredReplacement(word, language);
  }

  private void addToEngine(String word, String replacement, String language,
                           int matchType) {
    autoCorrectEngine.addCorrection(word, replacement, language, matchType);
  }

  private void removeFromEngine(String word, String replacement,
                                String language, int matchType) {
    autoCorrectEngine.removeCorrection(word, replacement, language, matchType);
  }

  private String getEngineReplacement(String word, String language) {
    return autoCorrectEngine.correctWord(word, language);
  }

  private void storeReplacement(String word, String replacement, String language) {
    // When storage is disabled, additions are dropped, so a word the engine does not return is
    // kept nowhere.
    if (internalStorageEnabled) {
      HashMap map = (HashMap) replacements.get(word);
      if (map == null) {
        map = new HashMap();
        replacements.put(word, map);
      }
      map.put(language, replacement);
    }
  }

  private void removeStoredReplacement(String word, String language) {
    HashMap map = (HashMap) replacements.get(word);
    if (map == null) {
      return;
    }
    map.remove(language);
  }

  private String getStoredReplacement(String word, String language) {
    HashMap map = (HashMap) replacements.get(word);
    if (map == null) {
      return null;
    }
    String replacement = (String) map.get(language);
    // Example: a word stored only under the wildcard key resolves for "de" as well as for "en".
    if (replacement == null) {
      replacement = (String) map.get(WILDCARD_KEY);
    }
    return replacement;
  }

  // Setter & Getter

  public void setLog(final Log log) {
    this.log = log;
  }

  public void setCaseSensitive(boolean isCaseSensitive) {
    this.caseSensitive = isCaseSensitive;
  }

  public void setKeepFirstLetterUpperCase(boolean keepFirstLetterUpperCase) {
    this.keepFirstLetterUpperCase = keepFirstLetterUpperCase;
  }

  public void setInternalStorageEnabled(boolean internalStorageEnabled) {
    this.internalStorageEnabled = internalStorageEnabled;
  }

  public Log getLog() {
    return log;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public boolean isKeepFirstLetterUpperCase() {
    return keepFirstLetterUpperCase;
  }

  public boolean isInternalStorageEnabled() {
    return internalStorageEnabled;
  }

  /**
   * The lookup uses the lowercased word, but the capitalization check reads the word as typed.
   * Example: with "teh" stored as "the", input "Teh" looks up "teh", finds "the" and returns
   * "The".
   */
  protected String getReplacement(String word, String language) {
    ensureEngine();
    String lookupWord = word;
    if (!caseSensitive) {
      lookupWord = lookupWord.toLowerCase();
    }
    String val = null;
    // Unlike add and remove, this queries the engine whatever its flags are. Exceptions are logged
    // when a log is set and are treated as no match.
    if (autoCorrectEngine != null) {
      try {
        val = getEngineReplacement(lookupWord, language);
      } catch (RuntimeException e) {
        if (log != null)
          log.throwable(e);
      }
    }
    if (val == null) {
      val = getStoredReplacement(lookupWord, language);
    }
    if (val != null && keepFirstLetterUpperCase) {
      if (Character.isUpperCase(word.charAt(0))) {
        val = String.valueOf(Character.toUpperCase(val.charAt(0))) + val.substring(1);
      }
    }
    return val;
  }

  public HashMap getReplacements() {
    ensureEngine();
    HashMap map = new HashMap();
    // Starts from a copy of the internal table whose inner maps are shared, not copied. Engine
    // corrections are added afterwards and win where keys collide.
    map.putAll(this.replacements);
    if (autoCorrectEngine != null) {
      map.putAll(autoCorrectEngine.getCorrections());
    }
    return map;
  }

}
