package com.dallator.edf.autocorrect.word;

import com.dallator.editor.EditorAction;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.ActionContext;
import com.dallator.edf.action.ActionHandler;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.Strings;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.TextRange;
import com.dallator.util.textbreak.BreakIteratorFactory;
import com.dallator.xml.core.view.css.text.AbstractViewSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.event.ActionEvent;
import java.text.BreakIterator;

import org.w3c.dom.Node;

/**
 * Listens to editor actions and fires a CorrectionEvent for the word just finished when a
 * word-break character is typed, Return is pressed or the caret moves between table cells. The
 * state field is only meaningful during handleContext and is reset to STATE_NONE afterwards.
 */
public class WordCorrector extends AbstractCorrector {

  private static final short STATE_NONE = 0;
  private static final short STATE_TYPED = 1;
  private static final short STATE_RETURN = 2;
  private static final short STATE_LINE_BREAK = 3;
  private static final short STATE_TABLE_MOVE = 4;

  private boolean enabled = false;
  private BreakIterator iterator;
  private CorrectionHandler handler = null;
  private short state = STATE_NONE;
  private String pendingText = null;
  private BoundaryPoint lastPosition = null;


  /**
   * Creates a new word corrector.
   *
   * @param kit associated editor kit
   */
  public WordCorrector(XMLEditorKit kit) {
    super(kit);
    // Activation registers the action observer, so a new instance starts listening immediately.
    setActive(true);
  }

  /**
   * Returns true if the corrector should act on corrections involving the passed character.
   *
   * @return <code>true</code> if character breaks up words
   */
  protected boolean isWordBreak(char c) {
    // Any non-letter, non-digit character ends a word, including punctuation, spaces and the
    // no-break space.
    return !Character.isLetterOrDigit(c);
  }

  /**
   * Returns the text to process with the associated action. This is dependent on both the action and the associated
   * <code>ActionEvent</code>. May return null if no handler is available for the action.
   *
   * @param action action used to generate text
   * @param event  associated event data
   * @return text to process
   */
  protected String textForAction(EditorAction action, ActionEvent event) {
    if (action instanceof InlineToolkit.TypingAction && event != null) {
      return event.getActionCommand();
    } else if (action instanceof InlineToolkit.IndentAction) {
      return "    ";
    } else if (action instanceof InlineToolkit.LineBreakAction) {
      return "\n";
    } else if (action instanceof InlineToolkit.InsertTextAction) {
      // Unlike the typing branch, this one does not check for a null event.
      return event.getActionCommand();
    } else if (action instanceof InlineToolkit.InsertNBSPAction) {
      return "\u00A0";
    } else {
      return null;
    }
  }

  /**
   * Sets the active state of the corrector. If the corrector is currently inactive, the listeners will not be notified
   * upon a trigger event.
   *
   * @param active new active state
   */
  @Override
  public void setActive(boolean active) {
    // The guard keeps the handler from being registered twice or removed when it was never added.
    if (active != enabled) {
      enabled = active;
      if (enabled) {
        handler = new CorrectionHandler();
        getKit().addActionObserver(handler);
      } else {
        getKit().removeActionObserver(handler);
        handler = null;
      }
    }
  }

  /**
   * Returns <code>true</code> if the corrector is currently active.
   *
   * @return <code>true</code> if the corrector is active
   * @see #setActive(boolean)
   */
  @Override
  public boolean isActive() {
    return enabled;
  }

  /**
   * Processes automatic correction. This method takes the current state of the enclosing component to lookup the current
   * text and determine the context for correction (dependent upon the current pending action).
   */

  @Override
  public void correct() {
    switch (state) {
      case STATE_TYPED:
      case STATE_RETURN:
      case STATE_LINE_BREAK:

        if (getCaret().getDotElement() != null) {
          correctBlock(getCaret().getDotBlock());
        }

        break;
      case STATE_TABLE_MOVE:
        correctTableCell(lastPosition);
        break;
    }
  }

  private void correctTableCell(BoundaryPoint position) {

    TableToolkit tableToolkit = getKit().getTableToolkit();
    Node cell = null;

    if (position != null) {
      // A null cell means the caret did not land in a table cell, so nothing is corrected.
      cell = tableToolkit.getCell(position, 1);
    }

    if (cell != null) {
      AbstractViewSequence view = (AbstractViewSequence) getView();

      TextRange word;
      int offset = view.offsetOf(position);

      // The caret may sit on a break rather than inside a word. In that case step back to the
      // previous break and look for a word there.
      if ((word = Strings.findWordAt(view, offset, getIterator())) == null) {
        offset = Strings.findPreviousBreak(view, offset, getIterator());
        word = Strings.findWordAt(view, offset, getIterator());
      }

      if (word != null) {
        applyCorrection(view.startPointAt(word.index), word);
      }
    }
  }

  /**
   * Processes automatic correction on a given block. This method takes the current state of the enclosing component to
   * lookup the current text and determine the context for correction (dependent upon the current pending action).
   */
  private void correctBlock(BlockRange block) {
    BlockRange workingBlock = block;

    if (workingBlock != null) {
      // With pending text, the word is found just before the inserted text at the caret. On Return
      // with no pending text, the word is taken from the end of the paragraph left behind.
      if (pendingText != null && pendingText.length() > 0) {
        correctInBlock(workingBlock, getCaret().getDot(), false, state == STATE_LINE_BREAK);
      } else if (state == STATE_RETURN) {
        // process the block before the caret
        workingBlock = block.getPreviousParagraph();
        if (workingBlock != null) {
          correctInBlock(workingBlock, workingBlock.getEndPoint(), true, false);
        }
      }
    }
  }

  /**
   * Autocorrect a block range based upon a pivot index inside the block of text. This method may also apply for the
   * ending point of the block, in which case the call should be parametrized as such.
   */
  private void correctInBlock(BlockRange block, BoundaryPoint pivot, boolean pivotAtEnd, boolean skipCorrectionSpan) {
    ViewCharSequence view = viewFor(block);
    int startOffset = viewStartOffset(view);
    int offset = view.offsetOf(pivot);
    // The character before the pivot is used, and the pending text is also skipped when the pivot
    // is the caret. Example: caret at 10 with pending "," gives 10-1-1=8, the last letter of the
    // word.
    int useOffset = offset - 1;

    if (!pivotAtEnd) {
      useOffset -= pendingText.length();
    }

    TextRange wordRange = Strings.findWordAt(view, useOffset, getIterator());

    if (wordRange != null) {
      TextRange correction = wordRange;

      if (!pivotAtEnd && !skipCorrectionSpan) {
        // Block-relative. The trigger span runs from the word start up to the caret, so it also
        // covers the typed break characters.
        correction = new TextRange(wordRange.index + startOffset, offset - wordRange.index);
      }

      // This converts the word index from block-relative to absolute in the whole view. The next
      // line subtracts startOffset again to get a block-local point.
      wordRange.index += startOffset;

      applyCorrection(view.startPointAt(wordRange.index - startOffset), wordRange, correction);
    }
  }

  /**
   * Applies a correction from the given word range. word span and correction span are assumed to be equal.
   *
   * @param wordStart absolute position of the word
   * @param wordRange range of the word relative to the block range start
   */
  private void applyCorrection(BoundaryPoint wordStart, TextRange wordRange) {
    applyCorrection(wordStart, wordRange, wordRange);
  }

  /**
   * Applies a correction for the given word range, with an optional span to be included in the correction.
   *
   * @param wordStart      absolute position of the word
   * @param wordRange      range of the word relative to the block range start
   * @param correctionSpan relative range of the block that is to be included in the correction
   */
  private void applyCorrection(BoundaryPoint wordStart, TextRange wordRange, TextRange correctionSpan) {
    CorrectionEvent event = new CorrectionEvent(getKit(), wordStart, wordRange, correctionSpan);
    Caret caret = getCaret();
    // The event carries the caret and selection as they were when correction fired, so listeners
    // can restore them.
    event.setEndPoint(caret.getDot());
    event.setRanges(caret.getSelectionList());
    dispatchEvent(event);
  }


  /**
   * Created lazily and reused across calls.
   */
  private BreakIterator getIterator() {
    if (iterator == null) {
      iterator = BreakIteratorFactory.getWordIterator();
    }

    return iterator;
  }

  /**
   * Returns the start offset of a view sequence.
   */
  private int viewStartOffset(ViewCharSequence view) {
    // This is the absolute offset in the full view where the block view begins.
    return getView().offsetOf(view.startPointAt(0));
  }

  /**
   * Handles actions according to their respective type in order to activate the correction mechanism.
   */
  private class CorrectionHandler implements ActionHandler {

    @Override
    public boolean handleEvent(EditorAction action, ActionEvent event) {
      // Table-cell moves are observed here, before the action runs, so lastPosition holds the
      // caret position in the cell being left.
      if (hasAnyListeners()) {

        if (action instanceof XMLEditorKit.MoveNextTableCellAction ||
            action instanceof XMLEditorKit.MovePreviousTableCellAction) {
          lastPosition = getCaret().getDot();
        } else {
          lastPosition = null;
        }

      }

      // Returning false lets the action proceed normally.
      return false;
    }

    /**
     * Handles a generic editor action context. This method activates the correction mechanism to process the action.
     *
     * @param context action context
     */
    @Override
    public void handleContext(final ActionContext context) {

      if (hasAnyListeners()) {

        final EditorAction action = context.getEditor();
        final String text = textForAction(action, context.getEvent());

        if (text != null) {
          if (action instanceof InlineToolkit.LineBreakAction) {
            state = STATE_LINE_BREAK;
          } else {
            state = STATE_TYPED;
          }

          pendingText = text;

          // Correction runs only when the inserted text ends with a word break, so typing inside a
          // word never triggers it.
          if (pendingText.length() > 0 && isWordBreak(pendingText.charAt(pendingText.length() - 1))) {
            correct();
          }
        } else if (action instanceof XMLEditorKit.ReturnKeyAction) {
          state = STATE_RETURN;
          pendingText = null;
          correct();
        } else if (action instanceof XMLEditorKit.MoveNextTableCellAction ||
            action instanceof XMLEditorKit.MovePreviousTableCellAction) {
          state = STATE_TABLE_MOVE;
          correct();
        }

        // The state is reset even when no branch matched, so a stale state cannot leak into a
        // later correct() call.
        state = STATE_NONE;
      }
    }
  }
}
