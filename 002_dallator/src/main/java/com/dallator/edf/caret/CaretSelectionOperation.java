package com.dallator.edf.caret;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.view.css.CaretPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for saving and restoring the current caret location and selection.
 */
public class CaretSelectionOperation extends CaretEditObserver {
	/**
	 * Operation on hold
	 */
	public static final int STATE_IDLE = 0;

	/**
	 * Operation is active, current caret will be stored in beforeEdit and restored
	 * in afterEdit
	 */
	public static final int STATE_SELECTING = 1;

	/**
	 * Default state: {@link #STATE_SELECTING}
	 */
	public static final int STATE_DEFAULT = 1;

	/**
	 * The dot is stored as it is
	 */
	public static final int MODE_NONE = 0;

	/**
	 * The dot is normalized and its bias set to true
	 */
	public static final int MODE_NORMALIZE = 1;

	/**
	 * The dot is normalized and its bias set to false
	 */
	public static final int MODE_NORMALIZE_ALT = 2;

	/**
	 * Starts in STATE_SELECTING, matching STATE_DEFAULT, so a new instance captures the caret on
	 * the first beforeEdit.
	 */
	private int state = STATE_SELECTING;
	private int mode = MODE_NONE;

	/**
	 * Private reference to current caret
	 */
	private Caret caret;

	/**
	 * List of edit operation items (positions and selections)
	 */
	private ArrayList pendingSelections;
	/**
	 * Snapshot taken in beforeEdit and consumed once by afterEdit; null means there is nothing to
	 * restore.
	 */
	private CaretSelection selectionDescriptor;

	/**
	 * Set the current state of the operation
	 *
	 * @see #getState()
	 * @param state new state for this operation
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Get the current state of the operation
	 *
	 * @see #setState(int)
	 * @return current state
	 */
	public int getState() {
		return state;
	}

	/**
	 * Set the current position mode of the edit operation
	 *
	 * @param mode new position mode
	 * @see #getMode()
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Get the current position mode of the edit operation
	 *
	 * @return current position mode
	 * @see #setMode(int)
	 */
	public int getMode() {
		return mode;
	}

	// **************************************************************
	// CaretEditObserver
	// **************************************************************

	/**
	 * Store the current caret location and selection before the edit operation occurs
	 *
	 * @param editOperation edit operation about to be executed
	 */
	@Override
	public void beforeEdit(EditOperation editOperation) {
		if (editOperation != null) {
			Caret caret = editOperation.getCaret();
			XMLEditorKit editorKit = editOperation.getEditorKit();
			// Outside STATE_SELECTING, or without a caret or editor kit, the stored state is
			// dropped so a later afterEdit restores nothing.
			if (state == STATE_SELECTING && caret != null && editorKit != null) {
				this.caret = caret;
				pendingSelections = new ArrayList();
				// The descriptor's dot and ranges are adjusted in place below, so the restore in
				// afterEdit sees the normalized, biased values.
				selectionDescriptor = caret.getSelectionDescriptor();

				// store dot location
				CaretPosition position = selectionDescriptor.getDot();
				if (position != null) {
					// normalize selection based on the current mode
					switch (mode) {
						case MODE_NORMALIZE:
							normalizeSelection(caret, position, false, editorKit);
							break;
						case MODE_NORMALIZE_ALT:
							normalizeSelection(caret, position, true, editorKit);
							break;
						case MODE_NONE:
						default:
							// do nothing
							break;
					}

					pendingSelections.add(position);
				}

				CaretRange[] rangeList = selectionDescriptor.getRangeList();
				if (rangeList != null) {
					// set the bias of the start and end points of each range
					for (int index = 0; index < rangeList.length; index++) {
						rangeList[index].setStartBias(true);
						rangeList[index].setEndBias(false);
					}
					pendingSelections.add(rangeList);
					// When ranges exist the dot is cleared, so afterEdit restores the range
					// selection rather than a lone dot.
					selectionDescriptor.setDot(null);
				}
			} else {
				pendingSelections = null;
				this.caret = null;
			}

			// Receives null when nothing was captured, which clears any items left from an earlier
			// edit.
			editOperation.setItems(pendingSelections);
		}
	}

	/**
	 * Normalize a position within the dot block of the caret and set its bias.
	 *
	 * @param caret      caret providing the dot block
	 * @param position   current position to adjust
	 * @param useEndNode the bias of the position is set to the opposite of this value
	 * @param editorKit  editor kit containing relevant block definitions
	 */
	private void normalizeSelection(Caret caret, BoundaryPoint position, boolean useEndNode, XMLEditorKit editorKit) {
		BlockRange blockDescriptor = caret.getDotBlock();
		if (blockDescriptor != null) {
			// Normalizes only when the caret has a dot block; the bias is set either way.
			editorKit.getInlineToolkit().normalizePosition(position, blockDescriptor, false);
		}
		// The bias is the inverse of useEndNode.
		position.setBias(!useEndNode);
	}

	/**
	 * Restore the caret location and selection after the edit operation has occured
	 *
	 * @param editOperation edit operation just executed
	 */
	@Override
	public void afterEdit(EditOperation editOperation) {
		if (editOperation != null) {
			if (caret != null && selectionDescriptor != null && state == STATE_SELECTING) {
				try {
					if (selectionDescriptor.hasRangeList()) {
						switch (selectionDescriptor.getSelectionType()) {
							// Selection type 1 is restored as a word selection around the start of
							// the first range; every other type restores the whole range list.
							case 1:
								caret.clear();
								caret.selectWord(selectionDescriptor.getRangeList()[0].getStart());
								break;
							default:
								caret.clear();
								caret.select(selectionDescriptor.getRangeList());
								break;
						}
					} else {
						CaretPosition position = selectionDescriptor.getDot();
						if (position != null) {
							caret.clear();
							caret.move(position.getNode(), position.getOffset());
						}
					}
				} finally {
					selectionDescriptor = null;
					pendingSelections = null;
					caret = null;
				}
			}

			// Items are cleared even when nothing was restored.
			editOperation.setItems((List) null);
		}
	}

}
