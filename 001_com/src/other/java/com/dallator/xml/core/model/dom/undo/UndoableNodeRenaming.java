package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.d.b_2;
import org.w3c.dom.events.MutationEvent;

/**
 * Note that the only valid info *when* the mutation occurs is the previous name;
 * this previous name becomes the current name after the rename operation has been performed.
 */
public final class UndoableNodeRenaming extends UndoableDOMMutation {

    private String prevNamespaceURI;
    private String prevNodeName;

    public UndoableNodeRenaming(MutationEvent event, UndoableEditManager editManager) {
        super(event, editManager);
        b_2 renamingEvent = (b_2)event;
        prevNamespaceURI = renamingEvent.getPrevNamespaceURI();
        prevNodeName = renamingEvent.getPrevNodeName();
    }

    /**
     * Undo and redo both swap the stored name with the node's current name, so each step stores
     * what the following step must restore.
     */
    protected void handleUndo(Node parentNode) {
        Node childNode = parentNode.getChildNodes().item(childIndex);
        String namespaceURI = childNode.getNamespaceURI();
        String nodeName = childNode.getNodeName();
        // After this rename the node carries the previous name, and the name it had before is
        // saved for the reverse step.
        DOMToolkit.rename(childNode, prevNamespaceURI, prevNodeName);
        prevNamespaceURI = namespaceURI;
        prevNodeName = nodeName;
    }

    protected void handleRedo(Node parentNode) {
        Node childNode = parentNode.getChildNodes().item(childIndex);
        String namespaceURI = childNode.getNamespaceURI();
        String nodeName = childNode.getNodeName();
        // Same swap as undo: applying the stored name restores the renamed state.
        DOMToolkit.rename(childNode, prevNamespaceURI, prevNodeName);// actually switches names
        prevNamespaceURI = namespaceURI;
        prevNodeName = nodeName;
    }

    protected void handleDie() {
        prevNamespaceURI = null;
        prevNodeName = null;
    }
}
