package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Document;

/**
 * If the block doesn't have content, one NBSP will be inserted
 * on the desired block side (according to the forwards property).
 */
public class SingleNBSPCleanup extends EditOperation {

	private Block block;

	private boolean forwards;
	
	private boolean applyInlineFormats;
	
	private boolean performed;
	
	private InlineInsertion inlineInsertion;
	
	/**
	 * Constructor SingleNBSPCleanup.
	 */
	public SingleNBSPCleanup() {
		this(null);
	}
	
	/**
	 * Constructor SingleNBSPCleanup.
	 * @param editorKit XMLEditorKit
	 */
	public SingleNBSPCleanup(XMLEditorKit editorKit) {
		super(editorKit, "Single NBSP Cleanup");
	}

	// ------------------------------------------------------ Properties

	/**
	 * Sets the block.
	 *
	 * @param block Block to set
	 */
	public void setBlock(Block block) {
		this.block = block;
	}
	
	/**
	 * Returns the block.
	 *
	 * @return Block the block, or <code>null</code> if not set
	 */
	public Block getBlock() {
		return block;
	}

	/**
	 * Sets the forwards.
	 * 
	 * This parameter defines whether the NBSP should be
	 * inserted either at the start or the end of the block.
	 *
	 * @param forwards boolean to set
	 */
	public void setForwards(boolean forwards) {
		this.forwards = forwards;
	}

	/**
	 * Returns the forwards.
	 *
	 * @return boolean
	 */
	public boolean getForwards() {
		return forwards;
	}
	
	/**
	 * Sets the applyInlineFormats property.
	 * 
	 * @param applyInlineFormats boolean
	 */
	public void setApplyInlineFormats(boolean applyInlineFormats) {
		this.applyInlineFormats = applyInlineFormats;
	}
	
	/**
	 * Returns the applyInlineFormats property.
	 * 
	 * @return boolean
	 */
	public boolean getApplyInlineFormats() {
		return applyInlineFormats;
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
	}

	/**
	 * Gets the performed flag.
	 * This flag indicates whether the NBSP was inserted
	 * by the last run of this operation.
	 *
	 * @return the performed flag
	 */
	public boolean hasBeenPerformed() {
		return performed;
	}

	/**
	 * Inserts an &nbsp; if the block has no inline content.
	 */
	public void performEditOperation() {
		// Reset first so hasBeenPerformed reports only this run, even when it returns early.
		performed = false;
		// A block that already has inline content is left alone; the NBSP only fills an empty
		// block.
		if (block == null || block.hasInlineContent()) {
			return;
		}
		
		Document owner = RangeToolkit.getOwnerDocument(block);
		
		if (inlineInsertion == null) {
			inlineInsertion = new InlineInsertion(getEditorKit());
			// Position normalization is turned off so the NBSP lands exactly at the block boundary
			// chosen below.
			inlineInsertion.setNormalizePosition(false);
		}
		inlineInsertion.setBlock(block);
		inlineInsertion.setNode(owner.createTextNode(StringToolkit.STRING_NBSP));
		// forwards puts the NBSP at the block start, otherwise at its end.
		if (forwards) {
			inlineInsertion.setPosition(block.getStartBoundaryPoint());
		}
		else {
			inlineInsertion.setPosition(block.getEndBoundaryPoint());
		}
		inlineInsertion.setApplyInlineFormats(applyInlineFormats);
		inlineInsertion.setBoundaryContainerList(getBoundaryContainerList());
		inlineInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
		inlineInsertion.performEditOperation();

		// The nested insertion may decline, e.g. because of restrictions, so performed mirrors its
		// result instead of assuming success.
		if (inlineInsertion.hasBeenPerformed()) {		
			performed = true; 		
		}
	}

}
