package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * This is a single undoable modification for a DOM node removal.
 */
public final class UndoableNodeRemoval extends UndoableDOMMutation {

    //--------------------------------------------------------------------------
    // Members

    /**
     * A copy of the removed node.
     */
    private Node removedNode;

    //--------------------------------------------------------------------------
    // Construction

    /**
     * Creates a new undoable removal operation for the given event and the given manager.
     *
     * @param e  a mutation event
     * @param manager  the manager to which the operation is assigned
     */
    public UndoableNodeRemoval(MutationEvent e, UndoableEditManager manager) {
        super(e, manager);
        // A deep copy is taken when the event fires, while the node is still present under its
        // parent.
        removedNode = ((Node)e.getTarget()).cloneNode(true);
    }

    //--------------------------------------------------------------------------
    // UndoableDOMMutation overrides

    /**
     * Undoes the mutation on the given parent node.
     *
     * @param d  the parent node of the mutated child
     */
    @Override
    protected void undoOn(Node d) {
        // An index past the last child yields null, and insertBefore then appends the node.
        d.insertBefore(removedNode, d.getChildNodes().item(childIndex));
        // Redo takes a new copy, so this one is not needed afterwards.
        removedNode = null; // free some memory
    }

    /**
     * Redoes the mutation on the given parent node.
     *
     * @param d  the parent node of the mutated child
     */
    @Override
    protected void redoOn(Node d) {
        Node n = d.getChildNodes().item(childIndex);
        // The copy must be taken before removal so the next undo can restore the node.
        removedNode = n.cloneNode(true);
        d.removeChild(n);
    }

    /**
     * Allows for releasing all extra-memory which was temporarily held for undo processing.
     */
    @Override
    protected void clearState() {
        removedNode = null;
    }

} // class UndoableNodeRemoval
