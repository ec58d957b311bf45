package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.events.MutationNameEvent;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * A {@code NodeNameChangeEdit} : undoable operation working with node renaming.
 *
 */
public final class NodeNameChangeEdit extends MutationEdit
{
    /**
     * Namespace URI the node is given back on the next undo or redo.
     */
    private String prevNamespaceURI;

    /**
     * Node name the node is given back on the next undo or redo.
     */
    private String prevNodeName;

    /////////////////////////////////////////////////////////////////////////
    // Construction
    /////////////////////////////////////////////////////////////////////////

    /**
     * Construct a new edit for renaming a node.
     *
     * @param edit Event data
     * @param owner Controlling undoable edit manager.
     */
    public NodeNameChangeEdit(MutationEvent edit, UndoableEditManager owner)
    {
        super(edit, owner);
        // The event must be a MutationNameEvent. Any other MutationEvent throws ClassCastException
        // here.
        final MutationNameEvent event = (MutationNameEvent) edit;
        prevNamespaceURI = event.getPrevNamespaceURI();
        prevNodeName     = event.getPrevNodeName();
    }

    @Override
    protected void applyUndo(Node parent)
    {
        final org.w3c.dom.NodeList nodes = parent.getChildNodes();
        // The node is found by its position under parent, so the child list must match its state
        // when the edit was recorded.
        final Node changingNode = nodes.item(index);
        // The current name is read before renaming so it can be stored for the opposite step. Undo
        // and redo are the same swap.
        final String _prevNamespaceURI = changingNode.getNamespaceURI();
        final String _prevNodeName     = changingNode.getNodeName();

        // Apply the node renaming
        NodeUtils.renameNodeTo(changingNode, prevNamespaceURI, prevNodeName);

        // Prepare for redo
        prevNamespaceURI = _prevNamespaceURI;
        prevNodeName     = _prevNodeName;
    }

    @Override
    protected void applyRedo(Node parent)
    {
        final org.w3c.dom.NodeList nodes = parent.getChildNodes();
        // The same swap as applyUndo: each call exchanges the stored name with the node's current
        // one.
        final Node changingNode = nodes.item(index);
        final String _prevNamespaceURI = changingNode.getNamespaceURI();
        final String _prevNodeName     = changingNode.getNodeName();

        // Apply the node rename.
        NodeUtils.renameNodeTo(changingNode, prevNamespaceURI, prevNodeName);

        // Prepare for undo
        prevNamespaceURI = _prevNamespaceURI;
        prevNodeName     = _prevNodeName;
    }

    /**
     * Clears the change specific data of this edit.
     */
    @Override
    protected void clearData()
    {
         prevNamespaceURI = null;
         prevNodeName     = null;
    }

}
