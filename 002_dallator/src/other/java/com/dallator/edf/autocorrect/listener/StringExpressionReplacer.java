/*
 * Replaces typed expressions with text supplied by a subclass's getReplacement, locating them by
 * scanning back from a word end to the nearest whitespace. On each finished-word event it tries,
 * in order, the text ending at the previous word range, the text ending at the current word range,
 * and finally the current word range alone. The first hit is written through the editor kit and
 * consumes the event. The language passed to lookups comes from the element at the event's
 * boundary point. Each replacement is one edit, named either by the set presentation name or by a
 * generated one quoting the old and new text.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.autocorrect.word.WordFinishedEvent;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.TextRange;
import com.dallator.xml.core.model.style.AbstractStyleResolver;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class StringExpressionReplacer extends WordFinishedTriggerListener {
  private static final String PRESENTATION_PREFIX = "Expression Replaced: \"";
  private static final String PRESENTATION_SEPARATOR = "\" by \"";
  private static final String QUOTE = "\"";
  private static final String DEFAULT_LANGUAGE = "en";

  /**
   * Null until set; while null, each replacement gets a name built by
   * createImplicitPresentationName.
   */
  private String presentationName;

  public StringExpressionReplacer(XMLEditorKit editorKit) {
    super(editorKit);
  }

  /**
   * Scans backward from currentPosition - 1 down to index 1 and returns the index just after the
   * nearest whitespace or non-breaking space, else 0. Example: in "ab -->" scanning from 6, index
   * 2 is a space, so the result is 3.
   */
  private int findWordStart(int currentPosition, ViewCharSequence acs) {
    for (int i = currentPosition - 1; i > 0; i--) {
      char ch = acs.charAt(i);
      if (StringUtils.isWhitespaceOrNbsp(ch))
        return i + 1;
    }
    return 0;
  }

  public final void handleEvent(WordFinishedEvent event) {
    TextRange currentWordRanage = event.getWordRange();
    TextRange previousWordRange = event.getPreviousRange();
    if (currentWordRanage == null && previousWordRange == null)
      return;

    BoundaryPoint boundaryPoint = event.getBoundaryPoint();
    ViewCharSequence acs = getEditorKit().getComponent().getViewCharSequence();
    String language = getLanguage(boundaryPoint);
    boolean restrictedReplaced = false;
    // The previous range is tried only when its last character is not whitespace, so a range
    // ending in a space is skipped.
    if (previousWordRange != null && !StringUtils.isWhitespaceOrNbsp(acs.charAt(previousWordRange.getEnd() - 1))) {
      restrictedReplaced = replaceWordBeforeCaret(previousWordRange, acs, language);
    }
    // The current word is tried only if the previous-range attempt made no change and the range is
    // non-empty.
    if (!restrictedReplaced && currentWordRanage != null && currentWordRanage.count > 0) {
      restrictedReplaced = replaceWordOrFallback(currentWordRanage, previousWordRange, acs, language);
    }
    if (restrictedReplaced) {
      event.consume();
    }
  }

  public boolean isConsuming() {
    return true;
  }

  protected abstract String getReplacement(String word, String language);

  /**
   * @return the presentation name. When none was set by the application
   *         (retaining the default) <code>null</code> is returned
   */
  public String getPresentationName() {
    // Returns the set name, or null when none was set.
    return (presentationName != null) ? presentationName : null;
  }

  public void setPresentationName(String presentationName) {
    this.presentationName = presentationName;
  }

  private boolean replaceWordBeforeCaret(TextRange previousWordRange, ViewCharSequence acs, String language) {
    int wordEnd = previousWordRange.getEnd();
    int wordStart = findWordStart(wordEnd, acs);
    String wordBeforeCaret = acs.subSequence(wordStart, wordEnd).toString();
    String replacementText = getReplacement(wordBeforeCaret, language);
    if (replacementText != null) {
      TextRange replacementRange = new TextRange(wordStart, wordBeforeCaret.length());
      applyReplacement(wordBeforeCaret, replacementRange, replacementText);
      return true;
    }
    return false;
  }

  private boolean replaceWordOrFallback(TextRange currentWordRanage, TextRange previousWordRange, ViewCharSequence acs,
                                        String language) {
    int wordEnd = currentWordRanage.getEnd();
    // The lookup text may reach back past the word range to include preceding non-whitespace.
    // Example: in view text "a b-cd" with word range index 4 and count 2, wordEnd is 6 and start
    // is 2, so the lookup text is "b-cd".
    int wordStart = findWordStart(wordEnd, acs);
    String wordBeforeCaretOrCurrentWord = acs.subSequence(wordStart, wordEnd).toString();
    String replacementText = getReplacement(wordBeforeCaretOrCurrentWord, language);
    if (replacementText != null) {
      TextRange replacementRange = new TextRange(wordStart, wordBeforeCaretOrCurrentWord.length());
      applyReplacement(wordBeforeCaretOrCurrentWord, replacementRange, replacementText);
      return true;
    } else {
      // nothing found? try current word!
      String currentWord = acs.subSequence(currentWordRanage.index, currentWordRanage.getEnd()).toString();
      // Falls back to the bare word only when the extended text is longer; in the example above,
      // "cd" is looked up next.
      if (wordBeforeCaretOrCurrentWord.length() > currentWord.length()) {
        replacementText = getReplacement(currentWord, language);
        if (replacementText != null) {
          applyReplacement(currentWord, currentWordRanage, replacementText);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Example: "teh" replaced by "the" yields Expression Replaced: "teh" by "the" with the quotes
   * included.
   */
  protected String createImplicitPresentationName(String currentWord, String replacement) {
    StringBuffer buffy = new StringBuffer();
    buffy.append(PRESENTATION_PREFIX);
    buffy.append(currentWord);
    buffy.append(PRESENTATION_SEPARATOR);
    buffy.append(replacement);
    buffy.append(QUOTE);
    return buffy.toString();
  }

  private void applyReplacement(String stringotoBeReplaced, TextRange replacementRange, String replacement) {
    if (presentationName != null) {
      getEditorKit().replaceString(replacementRange.index, replacementRange.getEnd(), replacement, presentationName, 1);
    } else {
      String implicitPresentationName = createImplicitPresentationName(stringotoBeReplaced, replacement);
      getEditorKit().replaceString(replacementRange.index, replacementRange.getEnd(), replacement,
                                   implicitPresentationName, 1);
    }
  }

  // resolves the language of the element at the boundary point, falling back to the default language
  private String getLanguage(BoundaryPoint boundaryPoint) {
    // A null boundary point gives DEFAULT_LANGUAGE.
    if (boundaryPoint != null) {
      Element replacementTextElement = null;
      Node boundaryNode = boundaryPoint.getNode();
      if (boundaryNode instanceof Element) {
        replacementTextElement = (Element) boundaryNode;
      } else {
        // For a text node, the parent element decides; a parent that is not an element also gives
        // the default.
        Node boundaryParent = boundaryNode.getParentNode();
        if (boundaryParent != null && boundaryParent instanceof Element) {
          replacementTextElement = (Element) boundaryParent;
        } else {
          return DEFAULT_LANGUAGE;
        }
      }
      // Requires the view root's CSS document to be an AbstractStyleResolver in order to read the
      // element's language.
      return ((AbstractStyleResolver) getEditorKit().getComponent().getViewRoot().getCSSStyledDocument())
          .getLanguageOfElement(replacementTextElement);
    }
    return DEFAULT_LANGUAGE;
  }

}
