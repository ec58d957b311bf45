package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * A <code>NodeRenaming</code> object implements an edit
 * operation that changes the name of a node. The life 
 * cycle of a <code>NodeRenaming</code> object is as follows:
 * <ol>
 *     <li>Set the editor kit using the constructor or
 *         <code>setEditorKit</code>.</li>
 *     <li>Set the node to be renamed</li>
 *     <li>Set the new node name using
 *         <code>setNodeName()</code>.</li>
 *     <li>Set the boundary container list using
 *         <code>setBoundaryContainerList()</code></li>
 *     <li>Call <code>performEditOperation()</code>
 *         (affected boundary points and selections
 *         will be adjusted)</li>
 * </ol>
 */
public class NodeRenaming extends EditOperation
{
    
    Node                   targetNode;
    String                 newNodeName;
    private boolean        performed;
    Node                   renamedNode;
    
    private Adjustment     adjustment;
    
    /**
     * Creates a new <code>NodeRenaming</code> object without
     * a reference to an editor kit.
     */
    public NodeRenaming()
    {
        this(null);
    }
    
    /**
     * Creates a new <code>NodeRenaming</code> object with the
     * given <code>XMLEditorKit</code> object.
     */
    public NodeRenaming(XMLEditorKit editorKit)
    {
        super(editorKit, "Node Renaming");
    }
    
    /**
     * Sets the node to be renamed.
     */
    public void setNode(Node targetNode)
    {
        this.targetNode = targetNode;
    }
    
    /**
     * Returns the node to be renamed.
     */
    public Node getNode()
    {
        return targetNode;
    }
    
    /**
     * Sets the new node name.
     */
    public void setNodeName(String newNodeName)
    {
        this.newNodeName = newNodeName;
    }
    
    /**
     * Returns the new node name.
     */
    public String getNodeName()
    {
        return newNodeName;
    }
    
    /**
     * Returns <code>true</code> if this edit operation has
     * been performed.
     */
    public boolean hasBeenPerformed()
    {
        return performed;
    }
    
    /**
     * Returns the renamed node. If the last run did not rename
     * the node, the node to be renamed is returned.
     */
    public Node getRenamedNode()
    {
        return renamedNode;
    }
    
    /**
     * Replaces the node with a node using the new name.
     */
    public void performEditOperation()
    {
        resetState();
        XMLEditorKit editorKit = getEditorKit();
        // With ignoreReadOnly false, the node alone is checked, not its subtree.
        if(targetNode != null && 
           (getIgnoreReadOnly() || 
            !editorKit.isRestrictedNode(targetNode, false, 
                                        RestrictionSet.NOT_EDITABLE)))
        {
            Node     parent  = targetNode.getParentNode();
            String   oldName = targetNode.getNodeName();
            // A node without a parent cannot be replaced in place. An equal name means nothing to
            // do, and a null new name counts as different.
            if(parent != null && 
               oldName != null &&
               !oldName.equals(newNodeName))
            {
                // rename may return a different node object, and the namespace URI of the old node
                // is kept.
                renamedNode = DOMToolkit.rename(targetNode, 
                                                targetNode.getNamespaceURI(), 
                                                newNodeName);
                ensureAdjustment();
                // This adjustment runs after the rename, because it needs renamedNode to redirect
                // points that pointed at the old node.
                adjustment.check(getBoundaryContainerList());
                performed = true;
            }
        }
    }
    
    /**
     * Returns <code>true</code> if all conditions that are
     * checked by <code>performEditOperation</code> are
     * fullfilled. This implies that <code>performEditOperation</code>
     * would perform as specified. Otherwise, <code>false</code>
     * is returned.
     */
    public boolean canBePerformed()
    {
        XMLEditorKit editorKit = getEditorKit();
        if(targetNode != null && 
           (getIgnoreReadOnly() || 
            !editorKit.isRestrictedNode(targetNode, false, 
                                        RestrictionSet.NOT_EDITABLE)))
        {
            Node     parent  = targetNode.getParentNode();
            String   oldName = targetNode.getNodeName();
            if(parent != null && 
               oldName != null &&
               !oldName.equals(newNodeName))
            {
                return true;
            }
        }
        return false;
    }
   
    private final void resetState()
    {
        performed = false;
        // renamedNode starts as the target, so getRenamedNode returns the original node when no
        // rename happens.
        renamedNode  = targetNode;
    }
    
    private final void ensureAdjustment()
    {
        if(adjustment == null)
        {
            adjustment = new Adjustment();
        }
    }
    
    final class Adjustment extends AbstractAdjustment
    {
        
        protected void adjust()
        {
            // Offsets stay the same, which assumes the renamed node has the same children in the
            // same order.
            if(getContainer() == targetNode)
            {
                setContainer(renamedNode);
            }
        }
        
    }
    
}
