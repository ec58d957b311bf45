/*
 * Capitalizes the first letter of a finished word when a subclass's needsCorrection accepts it.
 * Only that one character is replaced, as an edit named by the presentation name given at
 * construction. The event is consumed only when a change was made.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.autocorrect.word.WordFinishedEvent;
import com.dallator.util.text.TextRange;

public abstract class StartWordUpperCaseCorrector extends WordFinishedTriggerListener {

  private String presentationName;

  public StartWordUpperCaseCorrector(XMLEditorKit editorKit, String presentationName) {
    super(editorKit);
    this.presentationName = presentationName;
  }

  public void handleEvent(WordFinishedEvent event) {
    if (!needsCorrection(event)) {
      return;
    }
    TextRange currentWordRanage = event.getWordRange();
    CharSequence acs = getEditorKit().getComponent().getViewCharSequence();
    CharSequence charSequence = acs.subSequence(currentWordRanage.index, currentWordRanage.getEnd());
    String currentWord = charSequence.toString();
    String capitalizedWord = capitalizeFirstLetter(currentWord);
    // Null means the first character has no distinct uppercase form. For example, "é" becomes "É",
    // but "1st" stays as it is and the event is not consumed.
    if (capitalizedWord != null) {
      replaceFirstLetter(currentWord, currentWordRanage, capitalizedWord);
      event.consume();
    }
  }

  public boolean isConsuming() {
    return true;
  }

  protected abstract boolean needsCorrection(WordFinishedEvent event);

  /**
   * Requires a non-empty word, since it reads the first character unconditionally.
   */
  private String capitalizeFirstLetter(String word) {
    StringBuffer buffy = new StringBuffer(word);
    char firstCharacter = word.charAt(0);
    char upperCase = Character.toUpperCase(firstCharacter);
    if (firstCharacter != upperCase) {
      buffy.setCharAt(0, upperCase);
      return buffy.toString();
    } else {
      return null;
    }
  }

  private void replaceFirstLetter(String word, TextRange wordRange, String correctWord) {
    int index = wordRange.index;

    // Replaces the range [index, index+1) with the single capitalized character, so the rest of
    // the word is left untouched.
    getEditorKit().replaceString(
      index, index + 1, correctWord.substring(0, 1), presentationName, 1);
  }

}
