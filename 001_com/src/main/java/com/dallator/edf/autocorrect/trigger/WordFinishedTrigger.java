/*
 * Watches editor kit actions and fires a WordFinishedEvent to the registered listeners when a word
 * has just been finished. A word counts as finished when a typed key ends in a character that is
 * not a letter or digit, when Return is pressed, or when the caret moves to the next or previous
 * table cell. The observer's filter records the caret dot for table cell moves. Its performed
 * method sets the state, calls analyzeAndTrigger and then resets the state to none. Enabling
 * registers that observer with the editor kit and disabling removes it, and the constructor
 * enables the trigger at once.
 */
package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.event.ActionEvent;
import java.text.BreakIterator;

import org.w3c.dom.Node;

/**
 * Word finished trigger
 *
 * @see com.dallator.edf.autocorrect.trigger.WordFinishedEvent
 *
 */
public class WordFinishedTrigger extends AbstractTrigger {

	/**
	 * analyzeAndTrigger switches on these states; because performed resets the state to STATE_NONE
	 * after each action, a call outside performed fires nothing.
	 */
	private static final short STATE_NONE = 0;
	private static final short STATE_KEY_TYPED = 1;
	private static final short STATE_RETURN = 2;
	private static final short STATE_OTHER_ACTION = 3;
	private static final short STATE_TABLE_CELL = 4;

	private boolean enabled = false;

	private BreakIterator wordIterator;
	private EditorKitActionObserver actionObserver = null;

	private short state = STATE_NONE;
	/**
	 * Action command of the last key-typed action; only a Return action clears it.
	 */
	private String typedText = null;
	/**
	 * Caret dot captured in filter for a table cell move, and null for any other action.
	 */
	private BoundaryPoint tableCellDot = null;

	public WordFinishedTrigger(XMLEditorKit kit) {
		super(kit);
		this.setEnabled(true);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dallator.edf.autocorrect.trigger.AbstractTrigger#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean b) {
		// The guard keeps repeated calls with the same value from adding a second observer or
		// removing a null one.
		if (b != enabled) {
			enabled = b;
			if (enabled) {
				actionObserver = new EditorKitActionObserver();
				getEditorKit().addActionObserver(actionObserver);
			} else {
				getEditorKit().removeActionObserver(actionObserver);
				actionObserver = null;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dallator.edf.autocorrect.trigger.AbstractTrigger#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dallator.edf.autocorrect.trigger.AbstractTrigger#analyzeAndTrigger()
	 */
	@Override
	public void analyzeAndTrigger() {
		switch (state) {
		case STATE_TABLE_CELL:
			analyzeTableCell(tableCellDot);
			break;
		case STATE_KEY_TYPED:
		case STATE_RETURN:
		case STATE_OTHER_ACTION:
			// Without a dot element no block is analyzed and nothing fires.
			if (getCaret().getDotElement() != null) {
				analyzeBlock(getCaret().getDotBlock());
			}
			break;
		default:
			break;
		}
	}

	private void analyzeTableCell(BoundaryPoint dot) {
		TableToolkit tableToolkit = getEditorKit().getTableToolkit();
		Node tableCell = null;
		if (dot != null) {
			tableCell = tableToolkit.getCell(dot, 1);
		}
		if (tableCell != null) {
			AbstractViewCharSequence viewCharSequence = (AbstractViewCharSequence) getViewCharSequence();
			int firstIndexForBoundaryPoint = viewCharSequence
					.getFirstIndexForBoundaryPoint(dot);
			// If no word is found at the dot's index, the search falls back to the word at the
			// start that getPreviousWord returns.
			Span currentWord = StringToolkit.getCurrentWord(viewCharSequence,
					firstIndexForBoundaryPoint, getWordIterator());
			if (currentWord == null) {
				currentWord = StringToolkit.getCurrentWord(viewCharSequence,
						StringToolkit.getPreviousWord(viewCharSequence,
								firstIndexForBoundaryPoint, getWordIterator()),
						getWordIterator());
			}
			if (currentWord != null) {
				// The start point is the one before the word's first index, and the same span
				// serves as both word span and trigger span.
				BoundaryPoint boundaryPointBefore = viewCharSequence
						.getBoundaryPointBefore(currentWord.index);
				notifyWordFinished(boundaryPointBefore, currentWord);
			}
		}
	}

	private void analyzeBlock(Block block) {
		if (block != null) {

			BoundaryPoint dot = getCaret().getDot();
			// For a typed key, the word ends just before the typed text in the caret's block. On
			// Return the word is instead taken from the end of the previous block.
			if (typedText != null && typedText.length() > 0) {
				analyzeBlockRange(block, dot, false);
			} else if (state == STATE_RETURN) {
				Block previousBlock = block.getPreviousBlock();
				if (previousBlock != null) {
					analyzeBlockRange(previousBlock, previousBlock.getEndBoundaryPoint(), true);
				}
			}
		}
	}

	private void analyzeBlockRange(Block block, BoundaryPoint endBoundaryPoint, boolean isReturnKey) {
		ViewCharSequence viewCharSequence = getViewCharSequenceForBlock(block);
		// Offset of the block's sub-sequence inside the whole view sequence, found by mapping the
		// block's index 0 back into the full sequence; it turns block-local indices into
		// whole-sequence ones.
		int startIndex = getStartIndex(viewCharSequence);
		int firstIndexForBoundaryPoint = viewCharSequence
				.getFirstIndexForBoundaryPoint(endBoundaryPoint);
		// Example: block "cat." with the caret at local index 4 and typedText "." gives checkEnd =
		// 4 - 1 - 1 = 2, which falls inside "cat". On Return, checkEnd is the last index of the
		// previous block.
		int checkEnd = firstIndexForBoundaryPoint - 1;
		if (!isReturnKey) {
			checkEnd -= typedText.length();  // The typed text is already inserted, so skip its length
		}
		Span currentWord = StringToolkit.getCurrentWord(viewCharSequence,
				checkEnd, getWordIterator());
		if (currentWord != null) {
			Span spanWithTrigger = currentWord;
			if (!isReturnKey) {
				// The span with trigger sign reaches up to the caret, including the typed text
				spanWithTrigger = new Span(currentWord.index + startIndex, firstIndexForBoundaryPoint - currentWord.index);
			}
			// The shift must follow the trigger span above, which needs the local index. On
			// Return, spanWithTrigger is this same object, so it is shifted too.
			currentWord.index = currentWord.index + startIndex;
			// Subtracting startIndex again gives the local index, since the boundary point is
			// looked up in the block's own sequence.
			BoundaryPoint bp = viewCharSequence.getBoundaryPointAfter(currentWord.index - startIndex);
			notifyWordFinishedWithTrigger(bp, currentWord, spanWithTrigger);
		}
	}

	/**
	 * Notifies listeners
	 *
	 * @param boundaryPoint
	 * @param currentWord
	 */
	private void notifyWordFinished(BoundaryPoint boundaryPoint,
			Span currentWord) {
		notifyWordFinishedWithTrigger(boundaryPoint, currentWord, currentWord);
	}

	private void notifyWordFinishedWithTrigger(BoundaryPoint boundaryPoint,
			Span currentWord, Span currentWordWithTriggerSign) {
		WordFinishedEvent event = new WordFinishedEvent(getEditorKit(),
				boundaryPoint, currentWord, currentWordWithTriggerSign);
		Caret caret = getCaret();
		// The caret dot and selection are captured when the event fires, before any listener
		// handles it.
		event.setInitialCaretDot(caret.getDot());
		event.setInitialSelection(caret.getSelectionList());
		fireEvent(event);
	}

	/**
	 * Returns the word iterator. Created the first time this method is called.
	 *
	 * @return
	 */
	private BreakIterator getWordIterator() {
		if (wordIterator == null) {
			wordIterator = BreakIteratorFactory.getWordInstance();
		}
		return wordIterator;
	}

	/**
	 * Return the start index of te passed view character sequence
	 *
	 * @param viewCharSequence
	 * @return
	 */
	private int getStartIndex(ViewCharSequence viewCharSequence) {
		BoundaryPoint bp = viewCharSequence.getBoundaryPointBefore(0);
		ViewCharSequence viewCharSequence2 = getViewCharSequence();
		int index = viewCharSequence2.getFirstIndexForBoundaryPoint(bp);
		return index;
	}

	/**
	 * Observes the actions of the editor kit
	 */
	private class EditorKitActionObserver implements ActionObserver {

		/*
		 * (non-Javadoc)
		 *
		 * @see com.dallator.edf.action.ActionObserver#filter(com.dallator.edf.XMLAction,
		 *      java.awt.event.ActionEvent)
		 */
		public boolean filter(XMLAction action, ActionEvent ev) {
			if (hasRegisteredListener()) {
				if (action instanceof XMLEditorKit.MoveNextTableCellAction
						|| action instanceof XMLEditorKit.MovePreviousTableCellAction) {
					// The dot is kept only for table cell moves, so a stale dot from an earlier
					// move is never analyzed. filter always returns false.
					tableCellDot = getCaret().getDot();
				} else {
					tableCellDot = null;
				}
			}
			return false;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.dallator.edf.action.ActionObserver#performed(com.dallator.edf.action.ActionPerformedEvent)
		 */
		public void performed(ActionPerformedEvent ev) {
			if (hasRegisteredListener()) {
				XMLAction action = ev.getAction();
				// Analysis runs only when the last typed character is not a letter or digit.
				// Typing "a" just stores typedText, while a space after "cat" fires for "cat".
				if (action instanceof InlineToolkit.DefaultKeyTypedAction) {
					state = STATE_KEY_TYPED;
					ActionEvent actionEvent = ev.getActionEvent();
					if (actionEvent != null && hasRegisteredListener()) {
						typedText = actionEvent.getActionCommand();
						if (typedText.length() > 0) {
							char charAt = typedText
									.charAt(typedText.length() - 1);
							if (!(Character.isLetterOrDigit(charAt))) {
								analyzeAndTrigger();
							}
						}
					}
				} else if (action instanceof XMLEditorKit.ReturnKeyAction) {
					state = STATE_RETURN;
					typedText = null;
					analyzeAndTrigger();
				} else if (action instanceof XMLEditorKit.MoveNextTableCellAction
						|| action instanceof XMLEditorKit.MovePreviousTableCellAction) {
					state = STATE_TABLE_CELL;
					analyzeAndTrigger();
				}
				// Resetting here makes every state last only for the action that set it.
				state = STATE_NONE;
			}
		}
	}
}
