package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Cleans up the run of spaces and NBSPs around a position
 * within a block.
 */
public class NBSPCleanup extends EditOperation {
	
	private Block block;
	
	private BoundaryPoint position;
	
	/**
	 * Reused across runs; it is cleared at the start of each run and reversed so it lists elements
	 * in document order.
	 */
	ArrayList nbspElements;
	
	private NBSPNodeCleanup nodeCleanup;
	
	/**
	 * Creates the NBSPCleanup operation.
	 */
	public NBSPCleanup() {
		this(null);
	}
	
	/**
	 * Creates the NBSPCleanup operation.
	 * 
	 * @param editorKit the XMLEditorKit
	 */
	public NBSPCleanup(XMLEditorKit editorKit) {
		super(editorKit, "NBSP Cleanup");
	}

	// ------------------------------------------------------ Properties

	/**
	 * Sets the block in which the cleanup takes place.
	 * 
	 * @param block the block
	 */
	public void setBlock(Block block) {
		this.block = block;
	}
	
	/**
	 * Returns the block in which the cleanup takes place.
	 * @return Block
	 */
	public Block getBlock() {
		return block;
	}
	
	/**
	 * Sets the position.
	 * 
	 * @param position the position
	 * 
	 */
	public void setPosition(BoundaryPoint position) {
		this.position = position;
	}
	
	/**
	 * Sets the position.
	 * 
	 * @param node the position's node
	 * @param offset the position's offset
	 * @return the BoundaryPoint for the given node and offset
	 */
	public BoundaryPoint setPosition(Node node, int offset) {
		setPosition(new BoundaryPoint(node, offset));
		return position;
	}
	
	/**
	 * Gets the position.
	 * @return the position
	 */
	public BoundaryPoint getPosition() {
		return position;
	}
	
	/**
	 * Sets the position and determines the corresponding block.
	 * 
	 * @param position the position
	 * @return Block
	 */
	public Block setPositionAndBlock(BoundaryPoint position) {
		setPosition(position);
		setBlock(getEditorKit().getBlockToolkit().determineBlock(position));
		return block;
	}
	
	/* (non-Javadoc)
	 * @see com.dallator.edf.editop.EditOperation#performEditOperation()
	 */
	public void performEditOperation() {
		InlineToolkit inlineToolkit = getInlineToolkit();
		// A collapsed block has no content to clean, so it is skipped like a missing block or
		// position.
		if (block == null || position == null || block.getCollapsed() || inlineToolkit == null) {
			return;
		}
		
		if (nbspElements != null) {
			nbspElements.clear();
		}
		
		// move back to the first non-nbsp element
		BoundaryContainer e = block.getPreviousEditableElement(position);
		while (inlineToolkit.isSpaceOrNBSP(e) && (getIgnoreReadOnly() || !inlineToolkit.isRestrictedElement(e, RestrictionSet.NOT_EDITABLE))) {
			if (nbspElements == null) {
				nbspElements = new ArrayList();
			}
			nbspElements.add(e);
			e = block.getPreviousEditableElement(e.getStartContainer(), e.getStartOffset());
		}
		if (nbspElements != null) {
			// Backward collection yields reverse order; reversing before appending the forward run
			// gives one run in document order, e.g. "a_|_b" lists both spaces left to right.
			Collections.reverse(nbspElements);
		}
		
		// move forward to the first non-nbsp element
		e = block.getNextEditableElement(position);
		while (inlineToolkit.isSpaceOrNBSP(e) && (getIgnoreReadOnly() || !inlineToolkit.isRestrictedElement(e, RestrictionSet.NOT_EDITABLE))) {
			if (nbspElements == null) {
				nbspElements = new ArrayList();
			}
			nbspElements.add(e);
			e = block.getNextEditableElement(e.getEndContainer(), e.getEndOffset());
		}
		
		// No whitespace around the position means nothing to clean and the block stays unlocked.
		if (nbspElements == null || nbspElements.isEmpty()) {
			return;
		}
		
		// lock the block
		block.lock(false);
		
		// now cleanup these nodes
		if (nodeCleanup == null) {
			nodeCleanup = new NBSPNodeCleanup();
		}
		// The whole collected run is cleaned as one sequence starting at index 0.
		nodeCleanup.cleanup(0, nbspElements.size(), isAtLineStart());
		
		// unlock in the end
		block.unlock();
	}

	/**
	 * The run counts as starting a line when nothing precedes it, or a line break or plain space
	 * does.
	 */
	private boolean isAtLineStart() {
		if (!nbspElements.isEmpty()) {
			BoundaryContainer bc = (BoundaryContainer) nbspElements.get(0);
			BoundaryContainer prev = block.getPreviousEditableElement(bc.getStartContainer(), bc.getStartOffset());
			return prev == null || getEditorKit().isLineBreakElement(prev) || getInlineToolkit().isSpace(prev);
		}
		return false;
	}

	/**
	 * Implementation of NBSPCleanup using a nbspElements list
	 * of BoundaryContainer elements to access nodes.
	 */
	final class NBSPNodeCleanup extends AbstractNBSPCleanup {
		
		/* (non-Javadoc)
		 * @see com.dallator.edf.inline.AbstractNBSPCleanup#isNBSP(int)
		 */
		public boolean isNBSP(int index) {
			return getInlineToolkit().isNBSP((BoundaryContainer) nbspElements.get(index));
		}

		/* (non-Javadoc)
		 * @see com.dallator.edf.inline.AbstractNBSPCleanup#isSpace(int)
		 */
		public boolean isSpace(int index) {
			return getInlineToolkit().isSpace((BoundaryContainer) nbspElements.get(index));
		}

		/* (non-Javadoc)
		 * @see com.dallator.edf.inline.AbstractNBSPCleanup#replace(int, char)
		 */
		public void replace(int index, char ch) {
			BoundaryContainer bc = (BoundaryContainer) nbspElements.get(index);
			if (bc == null) {
				return;
			}
			CharacterData node = bc.getTextOrCDATAFragmentNode();
			if (node == null) {
				return;
			}
			// Each element stands for exactly one character, so one char at its start offset is
			// replaced in the underlying text node.
			node.replaceData(bc.getStartOffset(), 1, StringToolkit.createString(ch));
		}
		
	}
	
}
