/*
 * Reverses a rename of a child node by swapping names: each undo or redo renames the child at the
 * recorded index to the stored namespace URI and name. It then stores the names the child had just
 * before, so undo and redo can alternate any number of times with one pair of fields.
 */
package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.events.MutationNameEvent;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class UndoableNodeRenaming extends UndoableDOMMutation {
	private String prevNamespaceUri;
	private String prevNodeName;

	/**
	 * The event is cast to MutationNameEvent, so this constructor accepts only rename events.
	 */
	public UndoableNodeRenaming(MutationEvent event, UndoableEditManager manager) {
		super(event, manager);
		// Memorize prev settings to exchange in redo/undo
		prevNamespaceUri = ((MutationNameEvent)event).getPrevNamespaceURI();
		prevNodeName = ((MutationNameEvent)event).getPrevNodeName();
	}

	@Override
	protected void onUndo(Node targetNode) {
		// The child is looked up by index under the target node, so the tree must be back in the
		// state it had at rename time.
		Node childNode = targetNode.getChildNodes().item(nodeIndex);
		// Memorize prev settings to exchange in redo/undo
		final String namespaceUri = childNode.getNamespaceURI();
		final String nodeName = childNode.getNodeName();
		// Rename child to prev
		NodeUtils.renameNodeTo(childNode, prevNamespaceUri, prevNodeName);
		// Now child has prev data
		prevNamespaceUri = namespaceUri;
		prevNodeName = nodeName;
	}

	@Override
	protected void onRedo(Node targetNode) {
		// Same exchange as in undo
		Node childNode = targetNode.getChildNodes().item(nodeIndex);
		final String namespaceUri = childNode.getNamespaceURI();
		final String nodeName = childNode.getNodeName();
		NodeUtils.renameNodeTo(childNode, prevNamespaceUri, prevNodeName);
		prevNamespaceUri = namespaceUri;
		prevNodeName = nodeName;
	}

	@Override
	protected void onDie() {
		// Dropping both names ends the edit; after this call undo and redo must not run.
		prevNamespaceUri = null;
		prevNodeName = null;
	}

}
