package com.dallator.edf.autocorrect.listener;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.autocorrect.word.WordFinishedEvent;
import com.dallator.util.StringUtils;
import com.dallator.util.text.TextRange;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

/**
 * This class works as an trigger listener to correct all words starting with two uppercase
 * characters and a third lowercase character.
 */
public class WordStartCapsLockCorrector extends WordFinishedTriggerListener {

  public WordStartCapsLockCorrector(XMLEditorKit editorKit) {
    super(editorKit);
  }

  public void handleEvent(WordFinishedEvent event) {
    TextRange currentWordRanage = event.getWordRange();
    ViewCharSequence acs = getEditorKit().getComponent().getViewCharSequence();
    CharSequence charSequence = acs.subSequence(currentWordRanage.index, currentWordRanage.getEnd());
    String currentWord = charSequence.toString();
    if (!isCapsLockWord(currentWord)) {
      return;
    }
    String correctWord = fixCapsLockWord(currentWord);
    applyWordStartCorrection(currentWord, currentWordRanage, correctWord);
    event.consume();
  }

  public boolean isConsuming() {
    return true;
  }

  /**
   * Determines if the specified word is a capslock-word: it has more than two characters,
   * consists of letters only, starts with two uppercase characters and continues with a
   * lowercase character.
   *
   * @param word word to check
   * @return <code>true</code> if the specified word is a capslock-word; <code>false</code> else
   */
  private boolean isCapsLockWord(String word) {
    // Example: "HEllo" qualifies, while "HE", "HEL" and "HE1lo" do not.
    return
      word.length() > 2 && 
      !StringUtils.anyMatch(word, new StringUtils.CharPredicate() { 
        public boolean matches(char ch) { return !Character.isLetter(ch); }
      }) && 
      Character.isUpperCase(word.charAt(0)) && 
      Character.isUpperCase(word.charAt(1)) &&
      Character.isLowerCase(word.charAt(2));
  }

  private String fixCapsLockWord(String currentWord) {
    String correctWord = currentWord;
    if (currentWord.length() > 2) {
      char char1 = currentWord.charAt(0);
      char char2 = currentWord.charAt(1);
      boolean allRestLowerCase = true;
      int pos = 2;
      // Stops at the first character that is not lowercase; in that case the word is returned
      // unchanged.
      while (pos < currentWord.length() && allRestLowerCase) {
        char cur = currentWord.charAt(pos);
        boolean isLowerCase = Character.isLowerCase(cur);
        allRestLowerCase = allRestLowerCase && isLowerCase;
        pos++;
      }
      if (Character.isUpperCase(char1) && Character.isUpperCase(char2) && allRestLowerCase) {
        StringBuffer buffy = new StringBuffer();
        char lowercaseChar2 = Character.toLowerCase(char2);
        buffy.append(char1);
        buffy.append(lowercaseChar2);
        // Example: "HEllo" becomes "Hello"; only the second letter is lowered.
        buffy.append(currentWord.substring(2, currentWord.length()));
        correctWord = buffy.toString();
      }
    }
    return correctWord;
  }

  private void applyWordStartCorrection(String currentWord, TextRange wordRange, String correctWord) {
    StringBuffer buffy = new StringBuffer();
    buffy.append("Word Start Corrected: \"");
    buffy.append(currentWord);
    buffy.append("\" to \"");
    buffy.append(correctWord);
    buffy.append("\"");
    String presentationName = buffy.toString();
    getEditorKit().replaceString(
        wordRange.index, wordRange.getEnd(), correctWord, presentationName, 1);
  }

}
