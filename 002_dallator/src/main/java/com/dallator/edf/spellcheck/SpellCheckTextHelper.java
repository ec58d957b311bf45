package com.dallator.edf.spellcheck;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.Strings;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.text.TextRange;
import com.dallator.util.textbreak.BreakIteratorFactory;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class for the Spell Checker. Contains methods used widely in
 * Spell Checker classes.
 */
class SpellCheckTextHelper {

  /**
   * The Spell Checker this helper works for.
   */
  private SpellChecker spellChecker;

  /**
   * Text visible in the editor. The Spell Checker works on the
   * text displayed in an editor.
   */
  private ViewCharSequence textView = null;

  /**
   * The break iterator is used to find the words in the text view.
   */
  private BreakIterator breakIterator = null;


  /**
   * Contructs a helper class for the given Spell Checker.
   *
   * @param spellChecker The Spell Checker to manipulate.
   */
  public SpellCheckTextHelper(SpellChecker spellChecker) {
    this.spellChecker = spellChecker;
    XMLEditorKit editor = spellChecker.getEditorKit();
    if (editor != null) {
      textView = editor.getComponent().getViewCharSequence();
      breakIterator = BreakIteratorFactory.getWordIterator();
    }
  }

  /**
   * Retrieves the language as defined for the given position.
   *
   * @param bp The position at which to return the
   * check language value.
   *
   * @return languageValue - The language in use at the provided
   * point.
   */
  String getLanguageAt(BoundaryPoint bp) {
    if (bp != null) {
      Node n = bp.getNode();
      if (n != null) {
        // A text node has no attributes, so the language comes from its parent element.
        if (DomUtil.isText(n)) {
          n = n.getParentNode();
        }
        if (DomUtil.isElement(n)) {
          return spellChecker.getElementSpellcheckValue((Element) n);
        }
      }
    }
    return null;
  }

  /**
   * Determines if spell checking has been turned off
   * at the given position.
   *
   * @param bp The position to check.
   *
   * @return boolean True if spell checking is set to none or step-over
   * at the given position.
   */
  boolean isSpellCheckDisabled(BoundaryPoint bp) {
    // bp must not be null here, unlike in getLanguageAt.
    Node n = bp.getNode();
    if (n != null) {
      if (DomUtil.isText(n)) {
        n = n.getParentNode();
      }
      return isNodeDisabled(n);
    }
    return false;
  }

  boolean isNodeDisabled(Node node) {
    String behaviour = spellChecker.getNodeSpellcheckValue(node);
    if (behaviour != null) {
      // "step-over" counts as disabled here as well; isStepOverNode tells it apart.
      return behaviour.equals("none") || behaviour.equals("step-over");
    }
    return false;
  }

  /**
   * Determines if spell checking has been turned off
   * at the given position.
   *
   * @param bp The position to check.
   *
   * @return boolean True if spell checking is set to none or step-over
   * at the given position.
   */
  boolean isDisabledAtPosition(BoundaryPoint bp) {
    Node n = bp.getNode();
    if (n != null) {
      if (DomUtil.isText(n)) {
        n = n.getParentNode();
      }
      return isNodeDisabled(n);
    }
    return false;
  }

  boolean isStepOverNode(Node n) {
    String behaviour = spellChecker.getNodeSpellcheckValue(n);
    if (behaviour != null) {
      return behaviour.equals("step-over");
    }
    return false;
  }

  /**
   * Returns the word at the given position.
   *
   * @param bp The Boundary Point to retrieve the word from.
   *
   * @return String The word at the given Boundary Point.
   */
  String getWordAt(BoundaryPoint bp) {
    if (textView != null && bp != null) {
      // The text runs from the start of the word at bp to the end of the first word found from
      // there, or the end of a later word when bp is not in a word.
      int startWordIndex = getWordStartOffset(bp);
      if (isValidOffset(startWordIndex)) {
        TextRange range = findWordRange(textView, startWordIndex);
        if (range != null) {
          CharSequence sequence = textView.subSequence(
            startWordIndex, range.getEnd());
          if (sequence != null) {
            return sequence.toString();
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the location of the beginning of the word displayed
   * at the given Boundary Point. If there is no word at that point,
   * the offset of the point itself is returned.
   *
   * @param start The boundary point to get the start of the word for.
   *
   * @return int The start character location of the word, or -1 if
   * there is no text view.
   */
  int getWordStartOffset(BoundaryPoint start) {
    if (textView != null) {
      int startIndex = textView.offsetOf(start);
      // Offsets outside the sequence are returned unchanged, so callers can get an offset equal to
      // the length or a negative one.
      if (isValidOffset(startIndex)) {
        TextRange tr = Strings.findWordAt(
          textView, startIndex, breakIterator);
        if (tr != null) {
          startIndex = tr.index;
        }
      }
      return startIndex;
    }
    return -1;
  }

  /**
   * Finds the start of the word at the given Boundary Point.
   *
   * @param start The location to find the word from.
   *
   * @return BoundaryPoint The location of the word.
   *
   */
  BoundaryPoint getNextWordPoint(BoundaryPoint start) {
    int startIndex = getWordStartOffset(start);
    if (startIndex > -1) {
      return getWordStartPoint(startIndex);
    }
    return null;
  }

  /**
   * Finds the word at the given location in the character sequence. If
   * there is no word at that location, the first word after it is
   * searched.
   *
   * @param vcs The character sequence to search.
   * @param offset The location to start from.
   * @return TextRange Bounds of the word found, or null if there is none.
   */
  TextRange findWordRange(ViewCharSequence vcs, int offset) {
    TextRange tr = Strings.findWordAt(
      vcs, offset, BreakIteratorFactory.getWordIterator());
    // Moves forward one character at a time until a word is found or the end is reached; at the
    // end, tr may still be null.
    while (tr == null && offset < vcs.length()) {
      offset++;
      tr = Strings.findWordAt(
        vcs, offset, BreakIteratorFactory.getWordIterator());
    }
    return tr;
  }

  BoundaryPoint getWordStartPoint(int start) {
    if (textView != null) {
      TextRange tr = Strings.findWordAt(textView, start, breakIterator);
      if (tr != null) {
        return textView.startPointAt(tr.index);
      }
    }
    return null;
  }

  BoundaryPoint getWordEndPoint(int start) {
    if (textView != null) {
      TextRange tr = Strings.findWordAt(textView, start, breakIterator);
      if (tr != null) {
        return textView.startPointAt(tr.getEnd());
      }
    }
    return null;
  }

  /**
   * Gets the next word break from the given character offset.
   *
   * @param target The character offset to start from.
   *
   * @return int The offset of the break, or -1 if there is no text view.
   */
  int getNextWordBoundary(int target) {
    if (textView != null) {
      return Strings.findNextBreak(textView, target, breakIterator);
    }
    return -1;
  }

  /**
   * Returns the BoundaryPoint at the word break found from the start
   * of the word held at the given BoundaryPoint.
   *
   * @param bp The BoundaryPoint containing the word.
   *
   * @return BoundaryPoint The point at the word break, or null if there
   * is none.
   */
  BoundaryPoint getPreviousWordPoint(BoundaryPoint bp) {
    if (textView != null) {
      int target = getWordStartOffset(bp);
      // Despite the name, this uses the next break after the start of the word.
      int index = getNextWordBoundary(target);
      // A break at offset 0 counts as none.
      if (index > 0) {
        return textView.startPointAt(index);
      }
    }
    return null;
  }


  /**
   * Gets the previous word break from the given character offset.
   *
   * @param target The character offset to start from.
   *
   * @return int The offset of the break, or -1 if there is no text view.
   */
  int getPreviousBoundary(int target) {
    if (textView != null) {
      return Strings.findPreviousBreak(textView, target, breakIterator);
    }
    return -1;
  }

  /**
   * Finds the word preceding the given offset.
   *
   * @param offset The location to find the preceding word from.
   *
   * @return BoundaryPoint The location of the preceding word.
   *
   */
  BoundaryPoint getWordPointBefore(int offset) {
    if (textView != null) {
      String str = textView.toString();
      int start = Strings.findPreviousBreak(str, offset, breakIterator);
      TextRange tr = Strings.findWordAt(str, start, breakIterator);
      int startIndex = start;
      // A break just one character before offset yields the end point of that character.
      if (start + 1 == offset) {
        return textView.endPointAt(start);
      }
      // At offset 0 the break itself is used, not the end of the word there.
      if (tr != null && startIndex != 0) {
        startIndex = tr.getEnd();
      }
      BoundaryPoint nextWord = textView.startPointAt(startIndex);
      return nextWord;
    }
    return null;
  }

  private boolean isValidOffset(int startWordIndex) {
    if (textView != null) {
      return (startWordIndex >= 0) && (startWordIndex < textView.length());
    }
    return false;
  }


}
