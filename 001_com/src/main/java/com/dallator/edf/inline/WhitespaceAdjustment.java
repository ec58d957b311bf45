package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.ranges.Range;

/**
 * Adjusts the whitespace around a range where a node was inserted.
 * This operation does not take an inserted node, instead it expects the
 * inline insertion to have taken place before starting it.
 */
public final class WhitespaceAdjustment extends EditOperation {

	private Block block;

	private Range range;
	
	private XMLEditorKit kit;
	
	private InlineToolkit inlineToolkit;
	
	/** 
	 * Ops
	 */
	private InlineInsertion inlineInsertion;

	private InlineDeletion inlineDeletion;
	
	private ArrayList containerList;
	
	/**
	 * Creates a WhitespaceAdjustment operation.
	 */
	public WhitespaceAdjustment() {
		this(null);
	}
	
	/**
	 * Creates a WhitespaceAdjustment operation.
	 * 
	 * @param editorKit the XMLEditorKit
	 */
	public WhitespaceAdjustment(XMLEditorKit editorKit) {
		super(editorKit, "Whitespace Adjustment");
	}

	// ------------------------------------------------------ Properties
	
	/**
	 * Sets the block which contains the range where a node
	 * was inserted.
	 *
	 * @param block Block to set
	 */
	public void setBlock(Block block) {
		this.block = block;
	}
	
	/**
	 * Returns the block which contains the range where a node
	 * was inserted.
	 *
	 * @return Block the block, or <code>null</code> if not set
	 */
	public Block getBlock() {
		return block;
	}

	/**
	 * Sets the range where a node was inserted.
	 *
	 * @param range Range
	 */
	public void setRange(Range range) {
		this.range = range;
	}
	
	/**
	 * Returns the range where a node was inserted.
	 *
	 * @return Range
	 */
	public Range getRange() {
		return range;
	}

	/**
	 * Sets the EditorKit.
	 * This method overrides EditOperation#setEditorKit(XMLEditorKit)
	 * in order to inform nested operations.
	 * 
	 * @param editorKit XMLEditorKit to set
	 */
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (inlineInsertion != null) {
			inlineInsertion.setEditorKit(editorKit);
		}
		if (inlineDeletion != null) {
			inlineDeletion.setEditorKit(editorKit);
		}
	}

	// ------------------------------------------------------ EditOperation API


	/**
	 * Removes superfluous whitespace before and after
	 * the range, and inserts a space before and after
	 * the range if necessary.
	 * 
	 * The inserted node can be found through getRange.
	 */
	public void performEditOperation() {
		beginAdjustment();
		try {
			kit = getEditorKit();
			inlineToolkit = getInlineToolkit();
			// Only acts when the range lies within the block; otherwise no whitespace is touched.
			if (block != null && range != null && inlineToolkit.contains(block, range, InlineToolkit.CONTENT_HANDLER, false)) {
				BoundaryContainer prevElem = block.getPreviousEditableElement(range.getStartContainer(), range.getStartOffset());
				BoundaryContainer nextElem = block.getNextEditableElement(range.getStartContainer(), range.getStartOffset());
				if (inlineToolkit.isSpaceOrNBSP(nextElem)) {
					// A whitespace after the range start is dropped when it would follow
					// whitespace, a bracket, a line break or the block start.
					if (inlineToolkit.isSpaceOrNBSP(prevElem) || 
					  inlineToolkit.isBracket(prevElem) || 
					  inlineToolkit.isLineBreakElement(prevElem) || 
					  prevElem == null) {
						deleteWhitespace(block, nextElem);
					}
				}
				else if (inlineToolkit.isLetterOrDigit(nextElem)) {
					// A missing space is inserted when letters or digits would otherwise run into
					// a preceding word or punctuation mark.
					if (inlineToolkit.isLetterOrDigit(prevElem) || 
					  inlineToolkit.isPunctuation(prevElem)) {
						insertSpace(block, nextElem.getStartBoundaryPoint(), false);
					}
				}
				// Neighbours are recomputed at the range end because the start-side edit may have
				// moved the DOM.
				prevElem = block.getPreviousEditableElement(range.getEndContainer(), range.getEndOffset());
				nextElem = block.getNextEditableElement(range.getEndContainer(), range.getEndOffset());
				if (inlineToolkit.isSpaceOrNBSP(prevElem)) {
					if (inlineToolkit.isSpaceOrNBSP(nextElem) || 
					  inlineToolkit.isBracket(nextElem) || 
					  inlineToolkit.isPunctuation(nextElem) || 
					  inlineToolkit.isLineBreakElement(nextElem) || 
					  nextElem == null) {
						deleteWhitespace(block, prevElem);
					}
				}
				else if (inlineToolkit.isLetterOrDigit(prevElem)) {
					if (inlineToolkit.isLetterOrDigit(nextElem)) {
						insertSpace(block, prevElem.getEndBoundaryPoint(), true);
					}
				}
			}
		}
		finally {
			endAdjustment();
		}
	}

	private void deleteWhitespace(Block block, BoundaryContainer elem) {
		prepareContainerList();
		// The range is added to the tracked containers so the nested edit keeps its boundaries up
		// to date.
		containerList.add(range);
		ensureWhitespaceDeletion();
		inlineDeletion.setBlock(block);
		inlineDeletion.setRange(elem);
		inlineDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
		inlineDeletion.performEditOperation();
	}
	
	private void insertSpace(Block block, BoundaryPoint position, boolean forward) {
		prepareContainerList();
		containerList.add(range);
		ensureSpaceInsertion();
		inlineInsertion.setBlock(block);
		inlineInsertion.setPosition(position);
		inlineInsertion.setNodeByString(StringToolkit.STRING_SPACE);
		// 1 and 2 are passed as the adjustment direction for forward and backward insertion
		// respectively.
		inlineInsertion.setAdjustmentDirection(forward ? 1 : 2);
		inlineInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
		inlineInsertion.performEditOperation();
	}

	private void beginAdjustment() {
	}

	private void endAdjustment() {
		kit = null;
		inlineToolkit = null;
		if (containerList != null) {
			containerList.clear();
		}
	}

	/**
	 * The list is cleared and refilled per edit, so it holds the caller's container list plus only
	 * the current range.
	 */
	private void prepareContainerList() {
		if (containerList == null) {
			containerList = new ArrayList();
		}
		else {
			containerList.clear();
		}
		List prev = getBoundaryContainerList();
		if (prev != null) {
			containerList.add(prev);
		}
	}
	
	private void ensureSpaceInsertion() {
		if (inlineInsertion == null) {
			inlineInsertion = new InlineInsertion(kit);
			// The nested operation keeps a reference to containerList, so the list is refilled in
			// place rather than replaced.
			inlineInsertion.setBoundaryContainerList(containerList);
			inlineInsertion.setNormalizePosition(false);
		}
	}
	
	private void ensureWhitespaceDeletion() {
		if (inlineDeletion == null) {
			inlineDeletion = new InlineDeletion(kit);
			inlineDeletion.setBoundaryContainerList(containerList);
		}
	}
	
}
