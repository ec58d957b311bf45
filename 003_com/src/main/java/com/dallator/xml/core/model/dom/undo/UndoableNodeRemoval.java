/*
 * Reverses a node removal: a deep clone of the removed node is kept, undo reinserts it at the
 * recorded child index, and redo removes it again and re-clones it.
 */
package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class UndoableNodeRemoval extends UndoableDOMMutation {

	private Node removedNode;

	public UndoableNodeRemoval(MutationEvent event, UndoableEditManager manager) {
		super(event, manager);
		// The clone is made at construction, from the event target, so it must be built while the
		// removed subtree is still intact.
		removedNode = ((Node)event.getTarget()).cloneNode(true);
	}

	@Override
	protected void onUndo(Node targetNode) {
		// The stored clone itself becomes the live child, so the field is cleared and redo makes a
		// fresh clone.
		targetNode.insertBefore(removedNode, targetNode.getChildNodes().item(nodeIndex));
		removedNode = null;
	}

	@Override
	protected void onRedo(Node targetNode) {
		Node node = targetNode.getChildNodes().item(nodeIndex);
		removedNode = node.cloneNode(true);
		targetNode.removeChild(node);
	}

	@Override
	protected void onDie() {
		removedNode = null;
	}

	@Override
	public Node getTargetNodeClone() {
		return removedNode;
	}
}
