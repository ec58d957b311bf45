/*
 * Holds a deep clone of the removed node, taken when the removal event arrives. Undo reinserts
 * that clone at childIndex, and redo removes the child again after cloning it for the next undo.
 */
package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class UndoableNodeRemoval extends UndoableDOMMutation {

    private Node removedNode;

    public UndoableNodeRemoval(MutationEvent event, UndoableEditManager editManager) {
        super(event, editManager);
        // clone the node;
        // actually remove it on redo, and reinsert it on undo
        removedNode = ((Node)event.getTarget()).cloneNode(true);
    }

    protected void handleUndo(Node parentNode) {
        parentNode.insertBefore(removedNode, parentNode.getChildNodes().item(childIndex));
        removedNode = null;
    }

    protected void handleRedo(Node parentNode) {
        // The node reinserted on undo is live in the tree, so redo takes a new clone of whatever
        // now sits at childIndex.
        Node childNode = parentNode.getChildNodes().item(childIndex);
        removedNode = childNode.cloneNode(true);
        parentNode.removeChild(childNode);
    }

    protected void handleDie() {
        removedNode = null;
    }
}
