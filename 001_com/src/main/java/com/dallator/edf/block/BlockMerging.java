package com.dallator.edf.block;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.RangeExtraction;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.inline.InlineInsertion;
import com.dallator.edf.lists.ListCleanup;
import com.dallator.edf.lists.ListRootCleanup;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Merges two adjacent blocks. The table cells containing the blocks decide
 * whether the blocks are merged:<ul>
 * <li>If both blocks are in the same table cell or in no table cell, they will be merged.</li>
 * <li>If only one block is in a table cell, or the table cell of one block lies within the
 * table cell of the other, the block outside or in the outer cell is only merged into the
 * other block if it is visually all spaces (no text and no images). If that block is the
 * second block, the merge must also be backwards.</li>
 * <li>In all other cases nothing is done.</li></ul>
 */
public class BlockMerging extends EditOperation {
	/**
	 * The first block.
	 */
	private Block firstBlock;
	/**
	 * The second block.
	 */
	private Block secondBlock;
	/**
	 * If true, the first block is merged into the second block, else the second
	 * block is merged into the first block.
	 */
	private boolean forwards;
	/**
	 * True if the block merge was performed, else false.
	 */
	private boolean performed;
	/**
	 * The boundary between the two adjacent blocks. This is where
	 * the caret should be placed after the merge is finished.
	 */
	private BoundaryPoint mergeBoundary;
	/**
	 * The resulting block which contains the content of both blocks.
	 */
	private Block resultingBlock;
	/**
	 * The Editor Kit.
	 */
	private XMLEditorKit currentEditorKit;
	/**
	 * Used to delete nodes left over from block merging.
	 */
	private ChildDeletion childDeletion;
	/**
	 * Used to extract the content of a block to be merged.
	 */
	private RangeExtraction rangeExtraction;
	/**
	 * Used to combine the content of a block to be merged with the resulting block.
	 */
	private InlineInsertion inlineInsertion;
	/**
	 * Used to delete a block element held by a block to be deleted.
	 */
	private NodeCutting nodeCutting;
	/**
	 * Used to cleanup remaining list element markup from a block to be deleted.
	 */
	private ListCleanup listCleanup;
	/**
	 * Used to clean up a new empty list from a block to be deleted. 
	 */
	private ListRootCleanup listRootCleanup;
	/**
	 * Used to change the format of the resulting block if necessary.
	 */
	private BlockFormatting blockFormatting;
	/**
	 * Used to adjust boundary containers for the duration of this operation.
	 */
	private Adjustment adjustment;

	/**
	 * Creates an instance of <code>BlockMerging</code> without an <code>XMLEditorKit</code>.
	 */
	public BlockMerging() {
		this(null);
	}

	/**
	 * Creates an instance of <code>BlockMerging</code> with the specified <code>XMLEditorKit</code>.
	 * @param editorKit the <code>XMLEditorKit</code> to which this operation applies.
	 */
	public BlockMerging(final XMLEditorKit editorKit) {
		super(editorKit, "Block Merging");
	}

	/**
	 * Sets the first block of this block merging.
	 * @param block the first block of this block merging.
	 */
	public void setFirstBlock(final Block block) {
		this.firstBlock = block;
	}
	
	/**
	 * Returns the first block of this block merging.
	 * @return the first block of this block merging.
	 */
	public Block getFirstBlock() {
		return this.firstBlock;
	}

	/**
	 * Sets the second block of this block merging.
	 * @param block the second block of this block merging.
	 */
	public void setSecondBlock(final Block block) {
		this.secondBlock = block;
	}

	/**
	 * Returns the second block of this block merging.
	 * @return the second block of this block merging.
	 */
	public Block getSecondBlock() {
		return this.secondBlock;
	}

	/**
	 * Sets the direction of this block merging. 
	 * @param value the direction of this block merging.
	 */
	public void setForwards(final boolean value) {
		this.forwards = value;
	}
	
	/**
	 * Returns the direction of this block merging.
	 */
	public boolean getForwards() {
		return this.forwards;
	}
	
	/**
	 * Overridden to handle the cascading of the new editor kit to the
	 * integrated edit operations that will be used by this operation.
	 * @see com.dallator.edf.editop.EditOperation#setEditorKit(com.dallator.edf.XMLEditorKit)
	 */
	public void setEditorKit(final XMLEditorKit value) {
		super.setEditorKit(value);
		if (this.childDeletion != null){
			this.childDeletion.setEditorKit(value);
		}
		if (this.rangeExtraction != null){
			this.rangeExtraction.setEditorKit(value);
		}
		if (this.inlineInsertion != null){
			this.inlineInsertion.setEditorKit(value);
		}
		if (this.nodeCutting != null){
			this.nodeCutting.setEditorKit(value);
		}
		if (this.listCleanup != null){
			this.listCleanup.setEditorKit(value);
		}
		if (this.listRootCleanup != null){
			this.listRootCleanup.setEditorKit(value);
		}
		if (this.blockFormatting != null){
			this.blockFormatting.setEditorKit(value);
		}
	}

	/**
	 * Returns whether or not this block merge has been performed. If it
	 * has not been performed, the preconditions are not fulfilled. 
	 * @return whether or not this block merge has been performed.
	 */
	public boolean hasBeenPerformed() {
		return this.performed;
	}

	/**
	 * Returns the boundary at which the blocks were merged.
	 * After a call to <code>performEditOperation</code>, the caret should be placed
	 * at this boundary point.
	 * @return the boundary at which the blocks were merged.
	 */
	public BoundaryPoint getMergeBoundary() {
		if (mergeBoundary != null){
			return new BoundaryPoint(mergeBoundary);
		}
		else{
			return null;
		}
	}

	/**
	 * Returns the resulting block which contains the content of both blocks.
	 * @return the resulting block which contains the content of both blocks.
	 */
	public Block getResultingBlock() {
		if (this.resultingBlock != null){
			return new Block(this.resultingBlock, this.resultingBlock.getEditorKit());
		}
		return null;
	}
	
	/**
	 * Performs merging of the first and the second block.
	 */
	public void performEditOperation() {
		// Results from a previous run are cleared first, so a merge that fails its preconditions
		// reports performed as false and null boundary and block.
		this.resetState();
		try{
			this.currentEditorKit = this.getEditorKit();
			// Nothing is merged unless both blocks are set and the second block contains the first
			// editable element that follows the end of the first block.
			if (this.firstBlock != null
					&& this.secondBlock != null
					&& this.isAdjacent(this.firstBlock, this.secondBlock)){ 
				final BlockLevelIterator iterator = this.currentEditorKit.getBlockLevelIterator();
				final boolean firstSpace = this.firstBlock.isSpaceOnly();
				final Node firstTable = iterator.getAncestorNode(this.firstBlock, BlockLevelConfig.TABLE_CELLS);
				final boolean secondSpace = this.secondBlock.isSpaceOnly();
				final Node secondTable = iterator.getAncestorNode(this.secondBlock, BlockLevelConfig.TABLE_CELLS);
				// Only the first block is in a table cell, so the second block, outside any cell,
				// may only be merged backwards into the first, and only if it is space only.
				if (firstTable != null && secondTable == null){
					if (secondSpace && !this.forwards){
						this.mergeBlocks(this.forwards);
					}
				}
				else if (firstTable == null && secondTable != null){
					if (firstSpace){
						this.mergeBlocks(true);
					}
				}
				else{ // table = table or table = null
					// Both blocks are in different cells, or one is in a cell and the other is
					// not. When neither cell contains the other, no branch matches and nothing is
					// merged.
					if (firstTable != secondTable){ // table != table
						// The second block's cell encloses the first block's cell, so the second
						// block is the outer one and is merged backwards only when it is space
						// only.
						if (DOMToolkit.hasAncestorNode(firstTable, secondTable)){
							if (secondSpace && !this.forwards){
								this.mergeBlocks(this.forwards);
							}
						}
						else if (DOMToolkit.hasAncestorNode(secondTable, firstTable)){
							if (firstSpace){
								this.mergeBlocks(true);
							}
						}
					}
					else{ // table = table
						// Both blocks share the same cell, or neither is in a cell, so the
						// requested direction is used as is.
						this.mergeBlocks(this.forwards);
					}
				}
			}
		}
		finally{
			// The editor kit reference is cleared even when a nested operation throws.
			this.releaseEditorKit();
		}
	}
	
	/**
	 * Executes the actual block merging.
	 * @param forwards the directionality of this block merging.
	 */
	private void mergeBlocks(final boolean forwards){
		final Block removedBlock;
		if (forwards){
			this.resultingBlock = this.secondBlock;
			removedBlock = this.firstBlock;
		}
		else{
			this.resultingBlock = this.firstBlock;
			removedBlock = this.secondBlock;
		}
		// This reads the field, not the parameter, so when performEditOperation forces a forward
		// merge the initial boundary still follows the requested direction. It is replaced later
		// by the insertion position.
		if (this.forwards){
			this.mergeBoundary = this.secondBlock.getStartBoundaryPoint();
		}
		else{
			this.mergeBoundary = this.firstBlock.getEndBoundaryPoint();
		}
		// A restricted result block is still accepted when the removed block is unrestricted and
		// space only, because no visible content is inserted into it.
		final boolean resultRestricted = !this.getIgnoreReadOnly() && this.currentEditorKit.isRestrictedElement(this.resultingBlock, true, RestrictionSet.NO_INSERTION);
		final boolean removedRestricted = !this.getIgnoreReadOnly() && this.currentEditorKit.isRestrictedElement(removedBlock, false, RestrictionSet.NO_DELETION);
		if (!resultRestricted && !removedRestricted
			|| resultRestricted && !removedRestricted && removedBlock.isSpaceOnly()){
			// An anonymous result next to an anonymous sibling is made a default paragraph first,
			// so the two anonymous runs stay separate after the merge.
			if (this.resultingBlock.isAnonymous()
					&& this.hasAnonymousSibling(removedBlock, forwards)){
				removedBlock.lock(true);
				this.ensureBlockFormatting();
				this.blockFormatting.setBlock(this.resultingBlock);
				this.blockFormatting.setBoundaryContainerList(this.getBoundaryContainerList());
				this.blockFormatting.setFormat(this.getBlockToolkit().getDefaultParagraphFormat());
				this.blockFormatting.performEditOperation();
				removedBlock.unlock();
			}
			final Node listItem = removedBlock.getListItem();
			// Boundaries inside the gap between the blocks are moved before any DOM change, while
			// the block start and end points still describe that gap.
			this.adjustRangeBoundaries(forwards);
			// A single NBSP placeholder in the removed block is deleted together with its wrapper
			// ancestors, so it is not carried into the resulting block.
			final BoundaryContainer nbsp = removedBlock.getSingleNBSP();
			if (nbsp != null){
				final Node deletableParent = this.findDeletableAncestor(nbsp.getFragmentNode(), removedBlock.getBlockContainer());
				if (deletableParent != null){
					this.resultingBlock.lock(true);
					removedBlock.lock(false);
					this.ensureChildDeletion();
					this.childDeletion.setNode(deletableParent);
					this.childDeletion.setBoundaryContainerList(this.getBoundaryContainerList());
					this.childDeletion.performEditOperation();
					this.resultingBlock.unlock();
					removedBlock.unlock();
				}
			}
			// The result block is locked in one direction and the removed block in the other, so
			// their boundaries stay put while content between them is extracted.
			this.resultingBlock.lock(true);
			removedBlock.lock(false);
			this.ensureRangeExtraction();
			this.rangeExtraction.setBoundaryContainerList(this.getBoundaryContainerList());
			this.rangeExtraction.setRange(new BoundaryContainer(removedBlock));
			this.rangeExtraction.performEditOperation();
			this.resultingBlock.unlock();
			removedBlock.unlock();
			this.ensureInlineInsertion();
			this.inlineInsertion.setBlock(this.resultingBlock);
			// The extracted content goes to the start of the result when merging forwards and to
			// its end when merging backwards.
			this.inlineInsertion.setPosition(this.resultingBlock.getBoundaryPoint(forwards));
			this.inlineInsertion.setNode(this.rangeExtraction.getExtraction());
			this.inlineInsertion.setBoundaryContainerList(this.getBoundaryContainerList());
			this.inlineInsertion.setAdjustmentDirection(forwards ? 1 : 2);
			this.inlineInsertion.performEditOperation();
			// The caret boundary becomes the insertion position, which lies between the old and
			// the inserted content.
			this.mergeBoundary = this.inlineInsertion.getPosition();
			// Cleanup runs only when extraction has emptied the removed block. Otherwise performed
			// stays false even though content has moved.
			if (removedBlock.isEmpty()){
				// An anonymous block has no own element, so only a real block element is cut.
				if (!removedBlock.isAnonymous()){
					final Element removedElement = removedBlock.getBlockElement();
					this.mergeBoundary.lock(forwards);
					this.resultingBlock.lock(true);
					removedBlock.selectNode(removedElement);
					removedBlock.lock(false);
					this.ensureNodeCutting();
					this.nodeCutting.setBoundaryContainerList(this.getBoundaryContainerList());
					this.nodeCutting.setNode(removedElement);
					this.nodeCutting.performEditOperation();
					this.mergeBoundary.unlock();
					this.resultingBlock.unlock();
					removedBlock.unlock();
				}
				if (this.canFormatAsDefaultParagraph()){
					removedBlock.lock(true);
					this.mergeBoundary.lock(forwards);
					this.ensureBlockFormatting();
					this.blockFormatting.setBlock(this.resultingBlock);
					this.blockFormatting.setBoundaryContainerList(this.getBoundaryContainerList());
					this.blockFormatting.setFormat(this.getBlockToolkit().getEmptyParagraphFormat());
					this.blockFormatting.performEditOperation();
					removedBlock.unlock();
					this.mergeBoundary.unlock();
				}
				// The nearest ancestor of the emptied container that has only one child is
				// deleted, up to the document root, so no empty wrapper chains are left behind.
				this.mergeBoundary.lock(forwards);
				this.resultingBlock.lock(true);
				this.ensureChildDeletion();
				this.childDeletion.setNode(
						this.findDeletableAncestor(
								removedBlock.getBlockContainer(),
								this.currentEditorKit.getDocumentRoot()));
				this.childDeletion.setBoundaryContainerList(this.getBoundaryContainerList());
				this.childDeletion.performEditOperation();
				// The list item is read before the DOM changes start, because the removed block
				// may no longer resolve to it after cutting.
				if (listItem != null){
					this.ensureListCleanup();
					this.listCleanup.setListItem(listItem);
					this.listCleanup.setBoundaryContainerList(this.getBoundaryContainerList());
					this.listCleanup.setIgnoreReadOnly(this.getIgnoreReadOnly());
					this.listCleanup.performEditOperation();
				}
				this.ensureListRootCleanup();
				this.listRootCleanup.setPosition(removedBlock.getStartPosition());
				this.listRootCleanup.setBoundaryContainerList(this.getBoundaryContainerList());
				this.listRootCleanup.setIgnoreReadOnly(this.getIgnoreReadOnly());
				this.listRootCleanup.performEditOperation();
				this.mergeBoundary.unlock();
				this.resultingBlock.unlock();
				this.performed = true;
			}
		}
	}

	/**
	 * Returns if a block is adjacent to another block. This method is necessary because
	 * two neighbored block elements do not always represent two blocks, particularly 
	 * not in tables and lists.
	 */
	private boolean isAdjacent(final Block block, final Block otherBlock){
		if (block != null && otherBlock != null){
			// Adjacency is tested structurally rather than through sibling elements, because table
			// and list markup can put neighbouring elements in separate blocks.
			return RangeToolkit.contains(otherBlock,
					this.currentEditorKit.getEditableElementIterator().next(block.getEndPosition(), EditableElementConfig.ALL));
		}
		return false;
	}

	/**
	 * Adjusts boundaries in ranges influenced by this block merge operation.
	 */
	private void adjustRangeBoundaries(boolean forwards){
		// A forward merge covers the range from the first block's start to the second block's
		// start, a backward merge the range from the first block's end to the second block's end.
		// Boundaries inside that range are moved to its far end in the merge direction.
		this.ensureAdjustment();
		if (forwards){
			this.adjustment.setStart(this.firstBlock.getStartContainer(), this.firstBlock.getStartOffset());
			this.adjustment.setEnd(this.secondBlock.getStartContainer(), this.secondBlock.getStartOffset());
		}
		else{
			this.adjustment.setStart(this.firstBlock.getEndContainer(), this.firstBlock.getEndOffset());
			this.adjustment.setEnd(this.secondBlock.getEndContainer(), this.secondBlock.getEndOffset());
		}
		this.adjustment.setDirection(forwards);
		this.adjustment.check(this.getBoundaryContainerList());
	}

	/**
	 * Returns if the specified block has an anonymous sibling in a specified direction.
	 */
	private boolean hasAnonymousSibling(final Block block, final boolean forwards){
		if (block != null){
			final BoundaryContainer sibling = this.currentEditorKit.getBlockLevelIterator().getSibling(block, forwards);
			if (sibling instanceof Block){
				return ((Block)sibling).isAnonymous();
			}
		}
		return false;
	}

	/**
	 * Returns true if the resulting block is a default paragraph and the only
	 * block within its table cell.
	 */
	private boolean canFormatAsDefaultParagraph(){
		final Block block = this.resultingBlock;
		// Both conditions must hold: the result must be a default paragraph and the only block in
		// its table cell.
		return this.getBlockToolkit().isDefaultParagraph(block, true)
				&& this.currentEditorKit.getBlockLevelIterator().isOnlyChild(block, BlockLevelConfig.TABLE_CELLS);
	}

	/**
	 * Returns a deletable ancestor of the specified node.
	 */
	private Node findDeletableAncestor(final Node start, final Node stop){
		Node result = start;
		// Only a childless start node that differs from stop can be deleted. Otherwise null is
		// returned and no deletion is made.
		if (result != null && !result.hasChildNodes()
				&& result != stop
				&& stop != null){
			Node parent;
			// The walk climbs while the node is an only child and stops below stop. For text
			// inside b inside p, with stop p, the result is b.
			while (DOMToolkit.isOnlyChild(result)){
				parent = result.getParentNode();
				if (parent == stop){
					break;
				}
				result = parent;
			}
			return result;
		}
		return null;
	}

	/**
	 * Resets the state of this operation.
	 */
	private void resetState() {
		this.performed = false;
		this.mergeBoundary = null;
		this.resultingBlock = null;
	}

	/**
	 * Clears references to the editor kit.
	 */
	private void releaseEditorKit() {
		this.currentEditorKit = null;
	}

	/**
	 * Ensures that the child deletion used by this class is initialized and configured.
	 */
	private void ensureChildDeletion(){
		if (this.childDeletion == null){
			this.childDeletion = new ChildDeletion(this.currentEditorKit);
			// Nested operations ignore read only, because performEditOperation has already checked
			// the restrictions.
			this.childDeletion.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Ensures that the range extraction used by this class is initialized and configured.
	 */
	private void ensureRangeExtraction(){
		if (this.rangeExtraction == null){
			this.rangeExtraction = new RangeExtraction(this.currentEditorKit);
			this.rangeExtraction.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Ensures that the inline insertion used by this class is initialized and configured.
	 */
	private void ensureInlineInsertion(){
		if (this.inlineInsertion == null){
			this.inlineInsertion = new InlineInsertion(this.currentEditorKit);
			this.inlineInsertion.setNormalizePosition(false);
			this.inlineInsertion.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Ensures that the node cutting used by this class is initialized and configured.
	 */
	private void ensureNodeCutting(){
		if (this.nodeCutting == null){
			this.nodeCutting = new NodeCutting(this.currentEditorKit);
			this.nodeCutting.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Ensures that the list cleanup used by this class is initialized and configured.
	 */
	private void ensureListCleanup(){
		if (this.listCleanup == null){
			this.listCleanup = new ListCleanup(this.currentEditorKit);
		}
	}

	/**
	 * Ensures that the list root cleanup used by this class is initialized and configured.
	 */
	private void ensureListRootCleanup(){
		if (this.listRootCleanup == null){
			this.listRootCleanup = new ListRootCleanup(this.currentEditorKit);
		}
	}
	
	/**
	 * Ensures that the block formatting used by this class is initialized and configured.
	 */
	private void ensureBlockFormatting(){
		if (this.blockFormatting == null){
			this.blockFormatting = new BlockFormatting(this.currentEditorKit);
			this.blockFormatting.setIgnoreReadOnly(true);
		}
	}
	
	/**
	 * Ensures that the adjustment used by this class is initialized and configured.
	 */
	private void ensureAdjustment(){
		if (this.adjustment == null){
			this.adjustment = new Adjustment();
		}
	}
	
		/**
		 * Adjusts boundary containers as a result of a block merging operation.
		 */
		static final class Adjustment extends AbstractAdjustment {
			/**
			 * The range whose contained boundaries are moved to its start or end.
			 */
			public final BoundaryContainer range;
			/**
			 * True if the adjustment is in forward direction, else false.
			 */
			public boolean forwards;

			/**
			 * Creates an instance of <code>Adjustment</code>.
			 */
			public Adjustment(){
				super();
				this.range = new BoundaryContainer();
			}

			/**
			 * @see com.dallator.edf.editop.AbstractAdjustment#adjust()
			 */
			protected void adjust() {
				// A boundary point inside the range is moved to the range end when forwards is
				// true, otherwise to the range start.
				if (RangeToolkit.contains(this.range, this.getContainer(), this.getOffset())){
					if (this.forwards){
						this.setValues(this.range.getEndContainer(), this.range.getEndOffset());
					}
					else{
						this.setValues(this.range.getStartContainer(), this.range.getStartOffset());
					}
				}
			}
			
			/**
			 * Sets the start values of this adjustment.
			 * @param container the start container of this adjustment.
			 * @param offset the start offset of this adjustment.
			 */
			void setStart(final Node container, final int offset){
				this.range.setStart(container, offset);
			}

			/**
			 * Sets the end values of this adjustment.
			 * @param container the end container of this adjustment.
			 * @param offset the end offset of this adjustment.
			 */
			void setEnd(final Node container, final int offset){
				this.range.setEnd(container, offset);
			}

			/**
			 * Sets the direction of this adjustment.
			 * @param forwards the direction of this adjustment.
			 */
			void setDirection(final boolean forwards){
				this.forwards = forwards;
			}

		}
}
