/*
 * Reverses a node insertion by removing the inserted child of the target node and keeping a deep
 * clone of it, so redo can put the copy back at the same child index.
 */
package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class UndoableNodeInsertion extends UndoableDOMMutation {

	private Node insertedNode;

	public UndoableNodeInsertion(MutationEvent event, UndoableEditManager manager) {
		super(event, manager);
	}

	@Override
	protected void onUndo(Node targetNode) {
		Node node = targetNode.getChildNodes().item(nodeIndex);
		// The clone is taken before removal so that redo still has a full copy of the subtree.
		insertedNode = node.cloneNode(true);
		targetNode.removeChild(node);
	}

	@Override
	protected void onRedo(Node targetNode) {
		// If nodeIndex equals the child count, item returns null and insertBefore appends the node
		// at the end.
		targetNode.insertBefore(insertedNode, targetNode.getChildNodes().item(nodeIndex));
		insertedNode = null;
	}

	@Override
	protected void onDie() {
		insertedNode = null;
	}

	@Override
	public Node getTargetNodeClone() {
		return insertedNode;
	}
}
