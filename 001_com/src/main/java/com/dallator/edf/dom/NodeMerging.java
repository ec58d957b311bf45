package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractMerge;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

/**
 * A <code>NodeMerging</code> object performs an edit operation
 * that merges two adjacent sibling elements.
 */
public class NodeMerging extends AbstractMerge
{
    
    Node                   firstNode;
    Node                   secondNode;
    private boolean        performed;
    Node                   deletedParent;
    
    private Adjustment     adjustment;
    
    /**
     * Creates a new <code>NodeMerging</code> object without
     * a reference to an editor kit.
     */
    public NodeMerging()
    {
        this(null);
    }
    
    /**
     * Creates a new <code>NodeMerging</code> object with the
     * given <code>XMLEditorKit</code> object.
     */
    public NodeMerging(XMLEditorKit editorKit)
    {
        super(editorKit, "Node Merging");
    }
    
    /**
     * Sets the first node to be merged with the second
     * node. If the <code>preserveFirst</code> flag is
     * true, the first node is preserved. Otherwise it is
     * removed.
     */
    public void setFirstNode(Node firstNode)
    {
        this.firstNode = firstNode;
    }
    
    /**
     * Returns the first node to be merged with the second
     * node. If the <code>preserveFirst</code> flag is
     * true, the first node will be preserved. Otherwise 
     * it will be removed.
     */
    public Node getFirstNode()
    {
        return firstNode;
    }
    
    /**
     * Sets the second node to be merged with the first node.
     * If the <code>preserveFirst</code> flag is true, the second
     * node will be removed. Otherwise it will be preserved.
     */
    public void setSecondNode(Node secondNode)
    {
        this.secondNode = secondNode;
    }
    
    /**
     * Returns the second node to be merged with the first node.
     * If the <code>preserveFirst</code> flag is true, the second
     * node will be removed. Otherwise it will be preserved.
     */
    public Node getSecondNode()
    {
        return secondNode;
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
     * Returns the node that is preserved: the first node if the
     * <code>preserveFirst</code> flag is <code>true</code>,
     * otherwise the second node.
     */
    public Node getNodeToBePreserved()
    {
        if(isPreserveFirst())
        {
            return firstNode;
        }
        else
        {
            return secondNode;
        }
    }
    
    /**
     * Returns the node that is removed: the second node if the
     * <code>preserveFirst</code> flag is <code>true</code>,
     * otherwise the first node.
     */
    public Node getNodeToBeDeleted()
    {
        if(isPreserveFirst())
        {
            return secondNode;
        }
        else
        {
            return firstNode;
        }
    }
    
    /**
     * Removes the node that is not preserved from its parent node
     * and moves its children into the node that is preserved.
     * Nothing happens if any of the following is true:
     * <ul>
     *     <li>One or both of the nodes have not been set</li>
     *     <li>At least one of the nodes is not an element node</li>
     *     <li>The nodes are not immediate siblings</li>
     *     <li>The ignoreReadOnly flag is <code>false</code> and
     *         the node to be preserved or the node to be deleted
     *         is read-only</li> 
     * </ul>
     */
    public void performEditOperation()
    {
        resetState();
        try
        {
            // Both nodes must be elements and direct siblings in the order first, then second.
            if(firstNode != null && secondNode != null && 
               firstNode.getNodeType() == Node.ELEMENT_NODE && 
               secondNode.getNodeType() == Node.ELEMENT_NODE && 
               firstNode.getNextSibling() == secondNode)
            {
                XMLEditorKit editorKit   = getEditorKit();
                Node         toPreserve = getNodeToBePreserved();
                Node         toDelete   = getNodeToBeDeleted();
                // The preserved node is checked with its subtree, because it receives new
                // children. The deleted node is checked only by itself.
                if(getIgnoreReadOnly() || 
                   (!editorKit.isRestrictedNode(toPreserve, true, 
                                                RestrictionSet.NOT_EDITABLE) && 
                    !editorKit.isRestrictedNode(toDelete, false, 
                                                RestrictionSet.NOT_EDITABLE)))
                {
                    // The parent is stored before removal because the adjustment compares
                    // containers against it and uses the sibling index from before the removal.
                    deletedParent = toDelete.getParentNode();
                    ensureAdjustment();
                    // The boundary points are adjusted before the DOM changes, because the cached
                    // child count and sibling index have to describe the original tree.
                    adjustment.check(getBoundaryContainerList());
                    deletedParent.removeChild(toDelete);
                    if(isPreserveFirst())
                    {
                        while(toDelete.hasChildNodes())
                        {
                            toPreserve.appendChild(toDelete.getFirstChild());
                        }
                    }
                    else
                    {
                        // Children of the deleted node go in front of the preserved node's
                        // original first child. If it had no children, refChild is null and
                        // insertBefore appends them.
                        Node refChild = toPreserve.getFirstChild();
                        while(toDelete.hasChildNodes())
                        {
                            toPreserve.insertBefore(toDelete.getFirstChild(), refChild);
                        }
                    }
                    performed = true;
                }
            }
        }
        finally
        {
            // The parent is cleared even after an exception, so the node is not kept referenced
            // between runs.
            clearDeletedParent();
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
        if(firstNode != null && secondNode != null && 
           firstNode.getNodeType() == Node.ELEMENT_NODE && 
           secondNode.getNodeType() == Node.ELEMENT_NODE && 
           firstNode.getNextSibling() == secondNode)
        {
            XMLEditorKit editorKit   = getEditorKit();
            Node         toPreserve = getNodeToBePreserved();
            Node         toDelete   = getNodeToBeDeleted();
            return (getIgnoreReadOnly() || 
                    (!editorKit.isRestrictedNode(toPreserve, true, 
                                                 RestrictionSet.NOT_EDITABLE) && 
                     !editorKit.isRestrictedNode(toDelete, false, 
                                                 RestrictionSet.NOT_EDITABLE)));
        }
        return false;
    }
    
    private final void resetState()
    {
        performed = false;
    }
    
    private final void clearDeletedParent()
    {
        deletedParent = null;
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
        
        private int cachedFirstChildCount,
                    cachedSecondIndex;
        
        public void check(List boundaryContainerList)
        {
            // -1 and -2 are markers meaning "not computed yet", because -1 can be a valid return
            // value of an index lookup.
            cachedFirstChildCount = -1;
            cachedSecondIndex     = -2;
            super.check(boundaryContainerList);
        }
        
        protected void adjust()
        {
            Node container = getContainer();
            if(NodeMerging.this.isPreserveFirst())
            {
                if(container == secondNode)
                {
                    // A point inside the removed second node moves into the first node, shifted
                    // past the first node's original children. For example, with 3 children in the
                    // first node, offset 2 in the second node becomes offset 5 in the first.
                    setValues(firstNode, getFirstChildCount() + getOffset());
                }
                else if(container == deletedParent)
                {
                    int offset = getOffset();
                    // Points in the parent after the removed node shift left by one. A point just
                    // before the removed node moves to the end of the first node's original
                    // children.
                    if(offset > getSecondIndex())
                    {
                        setOffset(offset - 1);
                    }
                    else if(offset == getSecondIndex())
                    {
                        setValues(firstNode, getFirstChildCount());
                    }
                }
            }
            else
            {
                if(container == firstNode)
                {
                    // A point in the removed first node keeps its offset, because those children
                    // go to the front of the second node in the same order.
                    setContainer(secondNode);
                }
                else if(container == secondNode)
                {
                    // The second node's own children shift right by the number of children moved
                    // in front of them.
                    setOffset(getOffset() + getFirstChildCount());
                }
                else if(container == deletedParent)
                {
                    int offset = getOffset();
                    if(offset > getSecondIndex())
                    {
                        setOffset(offset - 1);
                    }
                    else if(offset == cachedSecondIndex)
                    {
                        setValues(secondNode, getFirstChildCount());
                    }
                }
            }
        }
        
        private int getFirstChildCount()
        {
            if(cachedFirstChildCount == -1)
            {
                cachedFirstChildCount = DOMToolkit.getChildCount(firstNode);
            }
            return cachedFirstChildCount;
        }
        
        private int getSecondIndex()
        {
            if(cachedSecondIndex == -2)
            {
                cachedSecondIndex = DOMToolkit.indexOf(secondNode);
            }
            return cachedSecondIndex;
        }
        
    }
    
}
