package com.dallator.edf.spellcheck;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.Strings;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.text.TextRange;
import com.dallator.xml.core.view.css.text.AbstractViewSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import org.w3c.dom.Node;

/**
 * This class iterates over the document and returns the next Spelling
 * Error.
 */
public class MisspellingNavigator extends RangeTable {

  private SpellChecker spellChecker = null;

  private SpellCheckWordLocator searcher = null;

  private BoundaryPoint currentPosition = null;

  /**
   * Creates a Misspelling Navigator for the given spell checker.
   *
   * @param checker The Spell Checker whose document is iterated over.
   */
  public MisspellingNavigator(SpellChecker checker) {
    spellChecker = checker;
    searcher = new SpellCheckWordLocator(spellChecker);
    // The locator searches backward, so a point inside a word resolves to the start of that word.
    searcher.setBackward(true);
    // Only one range list is kept; beginCheck replaces it in slot 0.
    entries = new UncheckedRangeList[1];
  }

  /**
   * Creates a Misspelling Navigator for the given
   * spell checker and range.
   *
   * @param sc The Spell Checker whose document is iterated over.
   * @param caretRange The range to check in.
   *
   */
  public MisspellingNavigator(SpellChecker sc, CaretRange caretRange) {
    this(sc);
    if (caretRange != null) {
      beginCheck(caretRange);
    }
  }

  /**
   * Determine the next misspelled word from the current position.
   * The current position is updated as part of this call.
   *
   * @return The boundaryPoint for the next misspelled word, or null if
   * no more exist. <p/>
   */
  public BoundaryPoint findNextMisspelling() {
    CaretRange range = null;
    // The first call with no position starts at the document root and restricts the search to the
    // whole document.
    if (currentPosition == null){
      startFromBeginning();
    }
    do {
      // Every word that is visited is added as a checked range, so later calls skip it and the
      // loop ends once nothing unchecked is left.
      range = findStartAt(currentPosition);
      if (range != null) {
        ViewCharSequence vt = spellChecker.getViewCharSequence();
        int wordIndex = vt.offsetOf(range.getStartPoint());
        TextRange tr = Strings.findWordAt(
          vt, wordIndex, searcher.getBreakIterator());
        if (tr != null) {
          BoundaryPoint bp = vt.startPointAt(tr.index);
          SpellCheckWordLocator.WordLocation wl = searcher.locateWord(bp);
          CaretRange wordRange = wl.getRange();
          if (wordRange != null) {
            currentPosition = wordRange.getStartPoint();
            // Without an active range list nothing is recorded or returned, and the loop goes on
            // until findStartAt returns null.
            if (entries[0] != null && currentPosition != null) {
              addTextRange(wordRange);
              if (wl.isMisspelled()) {
                return getCurrentPosition();
              }
            }
          } else {
            addTextRange(range);
          }
        } else {
          addTextRange(range);
        }
      }
    }
    while (range != null);
    // Once it runs out, the position is cleared, so the next call starts again from the beginning.
    currentPosition = null;
    return null;
  }

  /**
   * Determine the previous misspelled word from the current position.
   * The current position is updated as part of this call.
   *
   * @return BoundaryPoint - The boundaryPoint for the previous misspelled
   * word, or null if no more exist. <p/>
   */
  public BoundaryPoint findPreviousMisspelling() {
    if (currentPosition == null) {
      startFromEnd();
    }
    CaretRange range =null;
    do {
      range = findEndAt(currentPosition);
      if (range != null) {
        ViewCharSequence vt = spellChecker.getViewCharSequence();
        int wordIndex = vt.offsetOf(range.getEndPoint());
        int nextWordIndex = Strings.findPreviousBreak(
          vt, wordIndex, searcher.getBreakIterator());
        BoundaryPoint bp = vt.startPointAt(nextWordIndex);
        // A break that lies exactly on the range end holds no word inside this range, so that
        // range is passed over.
        if (range.contains(bp) && !range.getEndPoint().equals(bp)) {
          SpellCheckWordLocator.WordLocation wl = searcher.locateWord(bp);
          CaretRange wordRange = wl.getRange();
          if (wordRange != null) {
            currentPosition = wordRange.getStartPoint();
            if (entries[0] != null && currentPosition != null) {
              addTextRange(wordRange);
              if (wl.isMisspelled()) {
                return getCurrentPosition();
              }
            }
          } else {
            addTextRange(range);
          }
        } else {
          addTextRange(range);
        }
      }
    }
    while (range != null);
    currentPosition = null;
    return null;
  }

  /**
   * Gets the current position of the navigator.
   *
   * @return BoundaryPoint The position in the document which has been
   * spell checked.
   */
  public BoundaryPoint getCurrentPosition() {
    return currentPosition;
  }

  /**
   * Retrieves the current word marked as spelled badly.
   *
   * @return String The current word to check.
   */
  public String getCurrentWord() {
    ViewCharSequence vcs = spellChecker.getViewCharSequence();
    // This cast assumes that the view sequence is an AbstractViewSequence.
    return ((AbstractViewSequence)vcs).getCaret().getWord(getCurrentPosition());
  }

  /**
   * Retrieves the current language of the position.
   *
   * @return String The current language in which the position should
   * be spell checked.
   */
  public String getCurrentLanguage() {
    SpellCheckTextHelper helper = spellChecker.getSpellHandler();
    if (helper != null) {
      BoundaryPoint bp = getCurrentPosition();
      if (bp != null) {
        return helper.getLanguageAt(bp);
      }
    }
    return null;
  }

  /**
   * Sets the current position of the navigator.
   * This resets the ranges data stored in the navigator, but maintains
   * all options set through the navigator API.
   *
   * @param bp The position to advance the navigator to.
   */

  public void setPosition(BoundaryPoint bp) {
    // The position is kept, but the range list is reset to the whole document, which drops any
    // earlier restriction.
    currentPosition = bp;
    XMLEditorKit xmd = spellChecker.getEditorKit();
    if (xmd != null && xmd.getDocument() != null) {
      CaretRange cr = new CaretRange();
      Node root = xmd.getDocumentRoot();
      cr.selectNode(root);
      beginCheck(cr);
    }
  }

  /**
   * Sets the spell checker to start checking from the first point
   * in the document.
   */
  public void startFromBeginning() {
    CaretRange cr = new CaretRange();
    XMLEditorKit xmd = spellChecker.getEditorKit();
    // This expects an editor kit to be present; with none it fails here, unlike setPosition.
    Node root = xmd.getDocumentRoot();
    cr.setStartBefore(root);
    setPosition(cr.getStartPoint());
  }

  /**
   * Sets the spell checker to start checking from the last point
   * in the document.
   */
  public void startFromEnd() {
    CaretRange cr = new CaretRange();
    XMLEditorKit xmd = spellChecker.getEditorKit();
    Node root = xmd.getDocumentRoot();
    cr.setEndAfter(root);
    setPosition(cr.getEndPoint());
  }

  /**
   * Restricts the search to the whole document again, keeping the
   * current position.
   */
  public void restartFromRoot() {
    XMLEditorKit xmd = spellChecker.getEditorKit();
    if (xmd != null && xmd.getDocument() != null) {
      CaretRange cr = new CaretRange();
      Node root = xmd.getDocumentRoot();
      cr.selectNode(root);
      beginCheck(cr);
    }
  }

  /**
   * Registers the given range as one to which this searcher should
   * restrict its search. This overrides any previous range.
   *
   * @param caretRange The range
   */
  public void beginCheck(CaretRange caretRange) {
    entries[0] = new UncheckedRangeList(spellChecker);
    entries[0].setRange(caretRange);
  }

}
