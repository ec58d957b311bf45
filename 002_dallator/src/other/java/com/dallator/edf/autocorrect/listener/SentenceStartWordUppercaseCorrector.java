/*
 * Marks a finished word for capitalization when it is written entirely in lowercase and begins a
 * sentence. The replacement itself is left to StartWordUpperCaseCorrector under the name "Sentence
 * Start Word Correction".
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.autocorrect.word.WordFinishedEvent;
import com.dallator.util.StringUtils;
import com.dallator.util.text.TextRange;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

public class SentenceStartWordUppercaseCorrector extends StartWordUpperCaseCorrector {

  private static final String PRESENTATION_NAME = "Sentence Start Word Correction";

  public SentenceStartWordUppercaseCorrector(final XMLEditorKit kit) {
    super(kit, PRESENTATION_NAME);
  }

  protected boolean needsCorrection(WordFinishedEvent event) {
    TextRange currentWordRanage = event.getWordRange();
    ViewCharSequence acs = getEditorKit().getComponent().getViewCharSequence();
    CharSequence charSequence = acs.subSequence(currentWordRanage.index, currentWordRanage.getEnd());
    String currentWord = charSequence.toString();
    // An empty word range never needs correction.
    if (currentWord.length() == 0) {
      return false;
    }
    // Any character that is not lowercase, such as a digit, an apostrophe or a capital, rules the
    // word out: "hello" passes, while "don't" and "aB" do not.
    for (int i = currentWord.length() - 1; i >= 0; i--) {
      char currentCharacter = currentWord.charAt(i);
      if (!Character.isLowerCase(currentCharacter)) {
        return false;
      }
    }
    // The sentence-start test runs only after the lowercase check, at the word's first view index.
    return StringUtils.isAtSentenceStart(acs, currentWordRanage.index);
  }

}
