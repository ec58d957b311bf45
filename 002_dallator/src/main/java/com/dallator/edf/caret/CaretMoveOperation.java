package com.dallator.edf.caret;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionEditOp;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

/**
 * Observer that moves the caret after an edit, either by restoring the saved selection
 * (MODE_BLOCK) or by jumping to an end of a SelectionEditOp.
 */
public class CaretMoveOperation extends CaretEditObserver {

	/**
	 * No caret adjustment
	 */
	public static final int MODE_NONE = 0;

	/**
	 * Restore the caret location and selection stored before the edit
	 */
	public static final int MODE_BLOCK = 1;

	/**
	 * Move the caret to the first position of the edit operation
	 */
	public static final int MODE_WORD = 2;

	/**
	 * Move the caret to the last position of the edit operation
	 */
	public static final int MODE_ALL = 3;

	/**
	 * Default selection mode: {@link #MODE_WORD}
	 */

	public static final int MODE_DEFAULT = MODE_WORD;

	private int mode = MODE_DEFAULT;

	/**
	 * Created on first use in MODE_BLOCK and reused for every later edit.
	 */
	private CaretSelectionOperation caretSelectionOperation;


	/**
	 * Default constructor, uses {@link #MODE_DEFAULT}
	 */
	public CaretMoveOperation() {
	}

	/**
	 * Construct CaretMoveOperation with specified start mode
	 * @param mode start mode
	 */
	public CaretMoveOperation(int mode) {
		this.mode = mode;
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
		// Only MODE_BLOCK needs a snapshot; the other modes work from the positions of the
		// finished operation.
		if (mode == MODE_BLOCK){
			if (caretSelectionOperation == null) {
				caretSelectionOperation = new CaretSelectionOperation();
			}
			caretSelectionOperation.beforeEdit(editOperation);
		}
	}

	/**
	 * Adjust the current caret location after the edit operation has occured
	 *
	 * @param editOperation edit operation just executed
	 */
	@Override
	public void afterEdit(EditOperation editOperation) {
		if (mode == MODE_BLOCK){
			// Stays null if beforeEdit never ran in MODE_BLOCK, for example after switching modes
			// between the two calls.
			if (caretSelectionOperation != null){
				caretSelectionOperation.afterEdit(editOperation);
			}
		}else if (editOperation instanceof SelectionEditOp){
			Caret caret = editOperation.getCaret();
			if (caret != null){
				if (mode != MODE_NONE){
					SelectionEditOp selectOp = (SelectionEditOp)editOperation;
					switch (mode){
						case MODE_WORD:
							caret.move(
								expandToBlock(
									selectOp.getFirstPosition(),
									selectOp.getEditorKit()));
							break;

						case MODE_ALL:
							caret.move(
								expandToBlock(
									selectOp.getLastPosition(),
									selectOp.getEditorKit()));
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Compute the related range for the specified position
	 *
	 * @param position position to adjust
	 * @param editorKit editor kit containing relevant block definitions
	 * @return adjusted position, or null if position is null
	 */
	private BoundaryPoint expandToBlock(BoundaryPoint position, XMLEditorKit editorKit){
		if (position != null) {

			// The position is moved to the start of a range beginning here, or else to the end of
			// a range ending here; if neither exists it is kept as it is.
			BlockRange block = editorKit.getBlockToolkit().determineBlock(position);
			if (block.hasInlineContent2()) {
				CaretRange range = block.getRangeStartingAt(position);
				if (range != null) {
					return range.getStart();
				}
				range = block.getRangeEndingAt(position);
				if (range != null){
					return range.getEnd();
				}
			}

			// If the block is empty(i.e. no character position), we have to
			// deselect the related block(s).
			if( block.isEmptyBlock() ) {
				// See, if we have to get the first or the last character position
				// of the block
				CaretRange range = editorKit.getBlockLevelIterator().getFirstRange(block);
				if (range != null) {
					return range.getStart();
				}
				range = editorKit.getBlockLevelIterator().getLastRange(block);
				if (range != null){
					return range.getEnd();
				}
			}

			return position;
		}

		return null;
	}
}
