package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Document;

/**
 * Edit operation that repairs a block whose last editable element is a line break, either by
 * appending an NBSP after it (fill) or by removing it (normalize).
 */
public class LineBreakCleanup extends EditOperation {
	
	/**
	 * Any mode other than MODE_FILL or MODE_NORMALIZE makes performEditOperation do nothing.
	 */
	public static final int MODE_UNDEFINED = 0;
	
	public static final int MODE_FILL = 1;
	
	public static final int MODE_NORMALIZE = 2;
	
	private Block block;
	
	/**
	 * Fill is the default, so a fresh instance appends an NBSP unless told otherwise.
	 */
	private int mode = MODE_FILL;
	
	private XMLEditorKit kit;

	private NodeInsertion nodeInsertion;
	
	private InlineInsertion inlineInsertion;
	
	private InlineDeletion inlineDeletion;
	
	/**
	 * Creates a LineBreakCleanup operation.
	 */
	public LineBreakCleanup() {
		this(null);
	}
	
	/**
	 * Creates a LineBreakCleanup operation.
	 * 
	 * @param editorKit the XMLEditorKit
	 */
	public LineBreakCleanup(XMLEditorKit editorKit) {
		super(editorKit, "Line Break Cleanup");
	}

	// ------------------------------------------------------ Properties
	
	/**
	 * Sets the block.
	 * This is the block which contains the linebreak that
	 * is checked.
	 * 
	 * @param block the block
	 */
	public void setBlock(Block block) {
		this.block = block;
	}
	
	/**
	 * Returns the block.
	 * This is the block which contains the linebreak that
	 * is checked.
	 * 
	 * @return Block
	 */
	public Block getBlock() {
		return block;
	}
	
	/**
	 * The cleanup mode to use to solve line break issues.
	 *  
	 * @see #MODE_UNDEFINED
	 * @see #MODE_FILL
	 * @see #MODE_NORMALIZE
	 * 
	 * @param mode int
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * The cleanup mode to use to solve line break issues.
	 *   
	 * @return int
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Sets the EditorKit.
	 * The EditorKit is forwarded to underlying nested operations.
	 * 
	 * @param editorKit the XMLEditorKit
	 */
	public void setEditorKit(XMLEditorKit editorKit) {
		// Nested operations are created lazily and reused, so an editor kit change must reach any
		// already created.
		super.setEditorKit(editorKit);
		if (nodeInsertion != null) {
			nodeInsertion.setEditorKit(editorKit);
		}
		if (inlineInsertion != null) {
			inlineInsertion.setEditorKit(editorKit);
		}
		if (inlineDeletion != null) {
			inlineDeletion.setEditorKit(editorKit);
		}
	}

	/* (non-Javadoc)
	 * @see com.dallator.edf.editop.EditOperation#performEditOperation()
	 */
	public void performEditOperation() {
		beginOperation();
		try {
			// The kit is cached only for the duration of one run and cleared in endOperation, so
			// the helpers below must not be called outside performEditOperation.
			kit = getEditorKit();
			// A missing block is not an error; the operation silently does nothing.
			if (block != null) {
				switch (mode) {
					case MODE_FILL : 
						fillLineBreak();
						break;
					case MODE_NORMALIZE : 
						normalizeLineBreak();
						break;
				}
			}
		}
		finally {
			endOperation();
		}
	}
	
	/**
	 * Fills the block, ensuring there is an editable element
	 * after the last element if it is a marked line-break.
	 * This is done by appending a &nbsp; at the end of the block.
	 */
	private void fillLineBreak() {
		// Only the last editable element is checked; a line break elsewhere in the block is left
		// alone.
		BoundaryContainer linebreak = block.getLastEditableElement();
		if (!kit.isLineBreakElement(linebreak)) {
			return;
		}
		
		BoundaryPoint endBoundaryPoint = block.getEndBoundaryPoint();
		// Unless read-only restrictions are ignored, an end container that forbids insertion
		// aborts the fill without changing anything.
		if (!getIgnoreReadOnly() && kit.isRestrictedNode(endBoundaryPoint.getContainer(), true, RestrictionSet.NO_INSERTION)) {
			return;
		}
		
		// The block is locked around the nested insertion and unlocked afterwards; if the
		// insertion throws, the unlock is skipped.
		block.lock(false);
		
		Document owner = RangeToolkit.getOwnerDocument(linebreak);
		ensureNodeInsertion();
		nodeInsertion.setPosition(endBoundaryPoint);
		// A fresh text node is created per run, so repeated runs never share a DOM node.
		nodeInsertion.setNode(owner.createTextNode(StringToolkit.STRING_NBSP));
		nodeInsertion.setBoundaryContainerList(getBoundaryContainerList());
		nodeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
		nodeInsertion.performEditOperation();
		
		block.unlock();
	}
	
	/**
	 * Normalizes the block, ensuring there is an editable element
	 * before the marked line-break, if there is no other editable element.
	 *     
	 * The line-break is locked and a &nbsp; is inserted at its
	 * end point, then the line-break range is deleted.
	 */
	private void normalizeLineBreak() {
		// Returns early unless the block ends in a line break, so both branches below may assume
		// linebreak is one.
		BoundaryContainer linebreak = block.getLastEditableElement();
		if (!kit.isLineBreakElement(linebreak)) {
			return;
		}
		BoundaryContainer prevElement = block.getPreviousEditableElement(linebreak.getStartContainer(), linebreak.getStartOffset());
		// A null previous element, or one that is itself a line break, falls into the else branch
		// where an NBSP replaces the line break.
		if (prevElement != null && !kit.isLineBreakElement(prevElement)) {
			// there is a non-line-break element before the linebreak,
			// so the line-break range is simply deleted
			ensureInlineDeletion();
			inlineDeletion.setBlock(block);
			inlineDeletion.setRange(linebreak);
			inlineDeletion.setBoundaryContainerList(getBoundaryContainerList());
			inlineDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
			inlineDeletion.performEditOperation();
		}
		else {
			// Insert must come before delete: inserting at the line break's end point only works
			// while the line break still exists.
			Document owner = RangeToolkit.getOwnerDocument(linebreak);
			// everything before is only line-break elements,
			// so we lock the linebreak
			linebreak.lock(true);
			// and then insert a text node &nbsp; at its end point
			ensureInlineInsertion();
			inlineInsertion.setBlock(block);
			inlineInsertion.setPosition(linebreak.getEndBoundaryPoint());
			inlineInsertion.setNode(owner.createTextNode(StringToolkit.STRING_NBSP));
			inlineInsertion.setBoundaryContainerList(getBoundaryContainerList());
			inlineInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
			inlineInsertion.performEditOperation();
			// finally the line-break range is deleted
			ensureInlineDeletion();
			inlineDeletion.setBlock(block);
			inlineDeletion.setRange(linebreak);
			inlineDeletion.setBoundaryContainerList(getBoundaryContainerList());
			inlineDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
			inlineDeletion.performEditOperation();
		}
	}
	
	/**
	 * Performs initializations at the begin of the operation.
	 */
	private void beginOperation() {
	}
	
	/**
	 * Removes resources at the end of the operation.
	 */
	private void endOperation() {
		// Dropping the kit reference keeps the reused operation from holding the kit between runs.
		kit = null;
	}
	
	private void ensureNodeInsertion() {
		if (nodeInsertion == null) {
			nodeInsertion = new NodeInsertion(kit);
		}
	}

	private void ensureInlineInsertion() {
		if (inlineInsertion == null) {
			inlineInsertion = new InlineInsertion(kit);
		}
	}

	private void ensureInlineDeletion() {
		if (inlineDeletion == null) {
			inlineDeletion = new InlineDeletion(kit);
		}
	}
	
}
