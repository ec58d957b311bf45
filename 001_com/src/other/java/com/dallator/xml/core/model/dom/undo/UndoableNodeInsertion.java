/*
 * Undoes a node insertion by removing the child at childIndex from the parent and keeping a deep
 * clone of it. Redo reinserts that clone at the same index and drops the reference.
 */
package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class UndoableNodeInsertion extends UndoableDOMMutation {

    private Node insertedNode;

    public UndoableNodeInsertion(MutationEvent event, UndoableEditManager editManager) {
        super(event, editManager);
    }

    protected void handleUndo(Node parentNode) {
        // keep a copy of the inserted node for redo
        Node childNode = parentNode.getChildNodes().item(childIndex);
        insertedNode = childNode.cloneNode(true);
        parentNode.removeChild(childNode);
    }

    protected void handleRedo(Node parentNode) {
        // If childIndex equals the child count, item returns null and insertBefore appends the
        // node at the end.
        parentNode.insertBefore(insertedNode, parentNode.getChildNodes().item(childIndex));
        insertedNode = null;
    }

    protected void handleDie() {
        insertedNode = null;
    }
}
