/*
 * Splits a container at a caret position through a NodeSplit sub-operation. findSplitPoint turns
 * the caret position into a split point. A position inside a block is used as is. A position on a
 * block boundary is used only when expand-to-block is on, and then it moves to a boundary of the
 * adjacent block chosen from its neighbours. The point's node must be a container. Unless silent,
 * both that node and its parent container must pass the restriction check with CssFlagMatcher.e.
 * After a successful split, the left and right nodes and the caret target are copied from the
 * sub-operation. canSplit repeats the checks without editing.
 */
package com.dallator.edf.container;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CaretEditOperation;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.nodeedit.NodeSplit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ContainerSplit extends CaretEditOperation {



	// -----------------------------------------------------------------
	// Variables
	// -----------------------------------------------------------------

	private Node leftNode;
	private Node rightNode;
	/**
	 * Set true only when the inner split reports success; reset by both doEdit and canSplit.
	 */
	private boolean split;

	/**
	 * Holds the caret target reported by the inner split, not a DOM range.
	 */
	private BoundaryPoint range;

	private XMLEditorKit kit;
	private ContainerToolkit toolkit;

	private NodeSplit insertOp;

	
	// -----------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------
	
	public ContainerSplit() {
		this(null);
	}
	
	public ContainerSplit(XMLEditorKit editorKit) {
		super(editorKit, "Container Split");
	}


		
	// -----------------------------------------------------------------
	// Properties
	// -----------------------------------------------------------------
	
	@Override
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (insertOp!=null) insertOp.setEditorKit(editorKit);
	}

	
	public Node getLeftNode() {
		return leftNode;
	}
	
	public Node getRightNode() {
		return rightNode;
	}
	
	@Override
	public BoundaryPoint computeTargetPosition() {
		// Returns a copy so callers cannot move the stored point.
		return range!=null ? new BoundaryPoint(range) : null;
	}


	// -----------------------------------------------------------------
	// Operation
	// -----------------------------------------------------------------
	
	public boolean isSplit() {
		return split;
	}
	
	@Override
	public void doEdit() {
		resetState();		
		try {			
			kit = getEditorKit();
			toolkit = getContainerToolkit();
			if (kit==null || toolkit==null) return;
			
			// The same flag goes to findSplitPoint and, as the newline setting, to the inner
			// split.
			boolean ignoreVerticalPos = getInsertNewline();
			BoundaryPoint position = findSplitPoint(getPosition(), ignoreVerticalPos);
			if (position==null) return;
			
			Node node = position.getNode();
			// The node at the split point itself must be a container, not just something inside
			// one.
			if (!toolkit.isContainer(node)) return;

			Node container = kit.getBlockLevelIterator().getParentContainer(node);			
			if (!isSilent() && (
				   kit.isRestrictedNode(node, false, CssFlagMatcher.e) ||
				   kit.isRestrictedNode(container, true, CssFlagMatcher.e))) return;

			ensureInsertOp();
			insertOp.setPosition(position);
			insertOp.setInsertNewline(ignoreVerticalPos);
			insertOp.setAudible(readItems());
			insertOp.doEdit();
			
			// On failure, every result keeps the value resetState gave it.
			if (insertOp.isSplit()) {
				leftNode = insertOp.getLeftNode();
				rightNode = insertOp.getRightNode();
				range = insertOp.computeTargetPosition();
				split = true;
			}

		} finally {
			releaseState();
		}
	}
	
	
	public boolean canSplit() {
		// Resetting here also clears the results of an earlier doEdit.
		resetState();		
		try {			
			kit = getEditorKit();
			toolkit = getContainerToolkit();
			if (kit==null || toolkit==null) return false;
			
			boolean ignoreVerticalPos = getInsertNewline();
			BoundaryPoint position = findSplitPoint(getPosition(), ignoreVerticalPos);
			if (position==null) return false;

			Node node = position.getNode();
			if (!toolkit.isContainer(node)) return false;

			Node container = kit.getBlockLevelIterator().getParentContainer(node);			
			if (!isSilent() && (
				   kit.isRestrictedNode(node, false, CssFlagMatcher.e) ||
				   kit.isRestrictedNode(container, true, CssFlagMatcher.e))) return false;
			return true;

		} finally {
			releaseState();
		}
	}
	


	// -----------------------------------------------------------------
	// Private Helpers
	// -----------------------------------------------------------------
	
	private BoundaryPoint findSplitPoint(BoundaryPoint position, boolean ignoreVerticalPos) {
		BlockRangeFinder finder = kit.getBlockLevelIterator();
		// The block at the position is looked up twice, first with the leading flag false, then
		// true. A missing block on either lookup means there is no split point.
		CaretRange previousBlock = finder.findBlockAtPosition(position, false, false);
		if (previousBlock==null) return null;
		
		CaretRange nextBlock = finder.findBlockAtPosition(position, true, false);
		if (nextBlock==null) return null;
		
		if (!nextBlock.containsRange((Range)previousBlock)) {
			// position falls into the middle of a block 
			return position;
		}

		// At a boundary, the split point comes from getBoundaryPoint with its first flag true if a
		// block precedes previousBlock, else with it false if one follows. A lone block, or
		// expand-to-block being off, gives null.
		if (getExpandToBlock()) {
			// position is at the block bounds
			if (finder.findPreviousBlock(previousBlock)!=null) {
				return kit.getBoundaryPoint(previousBlock, true, false);
			} else if (finder.findNextBlock(previousBlock)!=null) {
				return kit.getBoundaryPoint(previousBlock, false, false);
			}
		} 
		return null;
	}
	
	private void resetState() {
		this.leftNode = null;
		this.rightNode = null;
		this.split = false;
		this.range = null;
	}
	
	private void releaseState() {
		this.kit = null;
		this.toolkit = null;
	}
	
	private void ensureInsertOp() {
		if (insertOp==null) {
			insertOp = new NodeSplit(kit);
			// The inner split always runs silent, since the restriction checks are made here.
			insertOp.setSilent(true);
		}
	}
	
}
