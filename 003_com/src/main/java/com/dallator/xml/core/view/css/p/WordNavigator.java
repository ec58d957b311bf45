package com.dallator.xml.core.view.css.p;

import com.ibm.icu.text.BreakIterator;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.text.TextSpan;

import java.util.Collection;

/**
 *
 * Word navigation over a text model.
 *
 */

public class WordNavigator {

  private TextModel model = null;

  private BreakIterator iterator = null;

  // ========================================================
  // Construction
  // ========================================================

  /**
   * Creates the word navigator for the given model.
   *
   * @param model
   *          The model with the content to navigate.
   */
  WordNavigator(TextModel model) {
    // One ICU word break iterator is kept per navigator and reused for every lookup.
    this.model = model;
    this.iterator = BreakIterator.getWordInstance();
  }

  // ========================================================
  // Word sizes
  // ========================================================

  /**
   * Provides the text of the word that the given position belongs to.
   *
   * @param p
   *          DomPosition to start searching for the start of a word from
   * @return The text from the start of the word to its end, or <code>null</code> if no
   *         word is found.
   */
  public String wordTextAt(DomPosition p) {
    if (p != null) {
      int wordStart = wordStartOffset(p);
      if (isValidOffset(wordStart)) {
        TextSpan span = this.wordAt(wordStart);
        if (span != null) {
          CharSequence seq = this.model.subSequence(wordStart, span.getEnd());
          if (seq != null) {
            return seq.toString();
          }
        }
      }
    }
    return null;
  }

  /**
   * Provides the start offset of the word that the given position belongs to.
   *
   * @param p
   *          DomPosition to start searching for the start of a word from
   * @return The start index of the word that the given position belongs to. If there is no
   *         word found, then the offset of the DomPosition in the model is returned.
   */
  public int wordStartOffset(DomPosition p) {
    // -32768 or any other offset outside 0..length()-1 is returned unchanged.
    int offset = this.model.indexOfPoint(p);
    if (isValidOffset(offset)) {
      TextSpan span = StringUtils.wordBounds(this.model, offset, this.iterator);
      if (span != null) {
        return span.index;
      }
    }
    return offset;
  }

  public DomPosition wordPositionAt(DomPosition p) {
    int offset = this.wordStartOffset(p);
    // Any negative result, such as -32768, means no position.
    if (offset > -1) {
      return this.wordStartPosition(offset);
    }
    return null;
  }

  /**
   * Provides the span of the word at or after the given offset.
   *
   * @param offset
   *          The offset to start searching for the start of a word from
   * @return The span of the word, or <code>null</code> if no word is found.
   */
  public TextSpan wordAt(int offset) {
    return this.findWord(offset, true);
  }

  /**
   * Seeks the word at the given offset, skipping whitespace in the given direction.
   *
   * @param offset
   *          The offset to start searching from
   * @return The span of the word, or <code>null</code> if no word is found.
   */
  public TextSpan findWord(int offset, boolean forward) {
    TextSpan result;
    if (forward) {
      int count = model.length();
      if (offset < count) {
        // Walk to the next non white-space character:
        while (offset < count && StringUtils.isWhitespaceOrNbsp((int) ((Fragment) model).charAt(offset))) {
          offset++;
        }
        result = StringUtils.wordBounds(this.model, offset, this.iterator);
        return result;
      }
    } else {
      if (offset > 0) {
        // Backward search starts at the character before the offset, so offset 0 gives null.
        offset--;
        // Walk to the previous non white-space character:
        while (offset > 0 && StringUtils.isWhitespaceOrNbsp((int) ((Fragment) model).charAt(offset))) {
          offset--;
        }
        result = StringUtils.wordBounds(this.model, offset, this.iterator);
        return result;
      }
    }
    return null;
  }

  /**
   * Checks whether the character directly after the given span is one of the given
   * characters.
   *
   * @param span
   *          The source span to start from
   * @param matchChars
   *          The characters to be searched.
   * @return The index after the character found, or -1 if none was found
   */
  public int matchAfter(TextSpan span, char matchChars[]) {
    int matchIndex = span.getEnd();
    int count = 1;
    // The model must hold at least one character after the span's end; then its index plus one is
    // returned on a match.
    if (this.model.length() >= (matchIndex + count)) {
      char checkChar = this.model.charAt(matchIndex);
      char mchar;
      for (int i = 0; i < matchChars.length; i++) {
        mchar = matchChars[i];
        if (checkChar == mchar) {
          return matchIndex + count;
        }
      }
    }
    return -1;
  }

  public DomPosition wordStartPosition(int offset) {
    TextSpan span = StringUtils.wordBounds(model, offset, iterator);
    if (span != null) {
      return model.startPoint(span.index);
    }
    return null;
  }

  public DomPosition wordEndPosition(int offset) {
    TextSpan span = StringUtils.wordBounds(model, offset, iterator);
    if (span != null) {
      return model.startPoint(span.getEnd());
    }
    return null;
  }

  /**
   * Finds the next word boundary.
   *
   * @param start
   *          The offset where to start from
   * @return the offset of the next word boundary
   */
  public int nextBoundary(int start) {
    return StringUtils.nextBoundary(model, start, iterator);
  }

  public DomPosition nextWordPosition(DomPosition from) {
    int offset = this.wordStartOffset(from);
    offset = this.nextBoundary(offset);
    // A boundary at offset 0 or below yields null.
    if (offset > 0) {
      return model.startPoint(offset);
    }
    return null;
  }

  /**
   * Finds the previous word boundary.
   *
   * @param offset
   *          The offset where to start from
   * @return the offset of the previous word boundary
   */
  public int previousBoundary(int offset) {
    return StringUtils.previousBoundary(model, offset, iterator);
  }

  /**
   * Finds the position of the word before the given offset.
   *
   * @param offset
   *          The offset where to start from
   * @return the DomPosition of the previous word boundary
   */
  public DomPosition wordPositionBefore(int offset) {
    // Boundaries here are searched on the whole string of the model.
    String text = model.toString();
    int start = StringUtils.previousBoundary(text, offset, iterator);
    TextSpan bounds = StringUtils.wordBounds(text, start, iterator);
    int end = start;
    // A boundary one character before the offset returns the position after that character.
    if (start + 1 == offset) {
      return model.endPoint(start);
    }
    // Unless the boundary is at 0, the caret goes to the end of the word found there.
    if (bounds != null && start != 0) {
      end = bounds.getEnd();
    }
    return model.startPoint(end);
  }

  // ========================================================
  // Other methods
  // ========================================================

  private boolean isValidOffset(int offset) {
    if (this.model != null) {
      // Only offsets inside the text are valid; an offset equal to length() is not.
      return offset >= 0 && offset < this.model.length();
    }
    return false;
  }

  public TextModel getModel() {
    return model;
  }

  /**
   * Collects the non-empty text fragments below the given fragment.
   */
  public static void collectTextFragments(Fragment segment,
      Collection<Fragment> target) {
    // Non-empty text fragments are added once; any other fragment is searched through its
    // children.
    if (segment.length() > 0 && segment instanceof TextBox2) {
      if (!target.contains(segment)) {
        target.add(segment);
      }
    } else {
      for (int i = 0; i < segment.childCount(); i++) {
        collectTextFragments(segment.childAt(i), target);
      }
    }
  }

}
