package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.events.MutationNameEvent;

/**
 * This is a single undoable modification for a DOM node renaming.
 */
public final class UndoableNodeRenaming extends UndoableDOMMutation {

    //--------------------------------------------------------------------------
    // Members

    /**
     * The previous name space.
     */
    private String prevNamespaceUri;

    /**
     * The previous node name.
     */
    private String prevNodeName;

    //--------------------------------------------------------------------------
    // Construction

    /**
     * Creates a new undoable renaming operation for the given event and the given manager.
     *
     * @param e  a mutation event
     * @param manager  the manager to which the operation is assigned
     */
    public UndoableNodeRenaming(MutationEvent e, UndoableEditManager manager) {
        super(e, manager);
        // The cast assumes DOMElementNameChanged events implement MutationNameEvent; any other
        // event type throws here.
        MutationNameEvent nameEvent = (MutationNameEvent)e;
        prevNamespaceUri = nameEvent.getPrevNamespaceURI();
        prevNodeName = nameEvent.getPrevNodeName();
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
        // The renamed node is found by its position under the parent, so siblings must match the
        // state at that point.
        Node n = d.getChildNodes().item(childIndex);
        // The current name is saved before renaming, so after this call the fields hold the name
        // redo needs.
        String tempNamespaceUri = n.getNamespaceURI();
        String tempNodeName = n.getNodeName();
        DomUtil.renameNode(n, prevNamespaceUri, prevNodeName);
        prevNamespaceUri = tempNamespaceUri;
        prevNodeName = tempNodeName;
    }

    /**
     * Redoes the mutation on the given parent node.
     *
     * @param d  the parent node of the mutated child
     */
    @Override
    protected void redoOn(Node d) {
        // The same swap as undo: the fields always hold the name to apply next, so undo and redo
        // alternate.
        Node n = d.getChildNodes().item(childIndex);
        String tempNamespaceUri = n.getNamespaceURI();
        String tempNodeName = n.getNodeName();
        DomUtil.renameNode(n, prevNamespaceUri, prevNodeName);
        prevNamespaceUri = tempNamespaceUri;
        prevNodeName = tempNodeName;
    }

    /**
     * Allows for releasing all extra-memory which was temporarily held for undo processing.
     */
    @Override
    protected void clearState() {
        // Clearing both names leaves nothing for later undo or redo to rename to.
        prevNamespaceUri = null;
        prevNodeName = null;
    }

} // class UndoableNodeRenaming
