package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * This is a single undoable modification for a DOM node insertion.
 */
public final class UndoableNodeInsertion extends UndoableDOMMutation {

    //--------------------------------------------------------------------------
    // Members

    /**
     * The inserted node, saved on undo so that it can be reinserted on redo.
     */
    private Node insertedNode;

    //--------------------------------------------------------------------------
    // Construction

    /**
     * Creates a new undoable node insertion for the given event and the given manager.
     *
     * @param e  a mutation event
     * @param manager  the manager to which the operation is assigned
     */
    public UndoableNodeInsertion(MutationEvent e, UndoableEditManager manager) {
        // No node is kept at insertion time; the child is copied only when undone.
        super(e, manager);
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
        // The inserted child is found by its recorded position under the parent, so siblings must
        // match the state after the insertion.
        Node n = d.getChildNodes().item(childIndex);
        // A deep copy is kept, so redo inserts a clone and not the removed node object.
        insertedNode = n.cloneNode(true);
        d.removeChild(n);
    }

    /**
     * Redoes the mutation on the given parent node.
     *
     * @param d  the parent node of the mutated child
     */
    @Override
    protected void redoOn(Node d) {
        // Inserting before null appends, so an index equal to the child count restores the node at
        // the end.
        d.insertBefore(insertedNode, d.getChildNodes().item(childIndex));
        // The copy is released after use; undo takes a fresh one.
        insertedNode = null;
    }

    /**
     * Allows for releasing all extra-memory which was temporarily held for undo processing.
     */
    @Override
    protected void clearState() {
        insertedNode = null;
    }

} // class UndoableNodeInsertion
