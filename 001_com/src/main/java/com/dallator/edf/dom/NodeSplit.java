package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

/**
 * A <code>NodeSplit</code> object will split an element
 * node. If <code>allowEmptyElements</code> is <code>false</code>,
 * both parts contain at least one child; a split position
 * before the first child or after the last one then only
 * yields a split boundary before or after the element.
 * The new node is a shallow clone of the original element
 * to which the editor kit's clone rules are applied.
 */
public class NodeSplit extends AbstractSplit
{
    
    Node                   createdNode;
    private Node           firstResultNode;
    private Node           secondResultNode;
    private BoundaryPoint  splitPoint; 
    private boolean        performed;
    private XMLEditorKit   editorKit;
    
    private Adjustment     adjustment;
    
    Node                   splitContainer;
    int                    containerChildCount,
                           splitOffset;
    Node                   splitParent;
    
    /**
     * Creates a new <code>NodeSplit</code> object without
     * a reference to an editor kit.
     */
    public NodeSplit()
    {
        this(null);
    }
    
    /**
     * Creates a new <code>NodeSplit</code> object with the
     * given <code>XMLEditorKit</code> object.
     */
    public NodeSplit(XMLEditorKit editorKit)
    {
        super(editorKit, "Node Split");
    }
    
    /**
     * Returns the new node, or null if no node has been added.
     */
    public Node getNewNode()
    {
        return createdNode;
    }
    
    /**
     * Returns the first part of the split node, or null
     * if this edit operation has not been done.
     */
    public Node getFirstNode()
    {
        return firstResultNode;
    }
    
    /**
     * Returns the second part of the split node, or null
     * if this edit operation has not been done.
     */
    public Node getSecondNode()
    {
        return secondResultNode;
    }
    
    /**
     * Returns a copy of the new split boundary point, or null
     * if the node has not been split.
     */
    public BoundaryPoint getSplitBoundary()
    {
        if(splitPoint != null)
        {
            return new BoundaryPoint(splitPoint);
        }
        return null;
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
     * Splits the element node that is the container of the
     * position. If the <code>insertAfter</code> flag is set, the
     * new node receives the children from the position's offset
     * on and is inserted after the element. Otherwise it receives
     * the children before the offset and is inserted before the
     * element, and the position's offset is set to 0.
     * Nothing happens if any of the following is true:
     * <ul>
     *     <li>The position has not been set</li>
     *     <li>The container of the split position
     *         is not an element node or has no parent</li>
     *     <li>The offset does not allow a split and is neither
     *         at the start nor at the end of the element</li>
     *     <li>The ignoreReadOnly flag is <code>false</code> and
     *         the container or its parent is read-only</li>
     * </ul>
     * If the offset is at the start or the end but does not allow
     * a split, only the split boundary is placed before or after
     * the element. All boundary points referenced by this
     * <code>EditOperation</code> object are adjusted.
     */
    public void performEditOperation()
    {
        resetState();
        try
        {
            editorKit = getEditorKit();
            BoundaryPoint position    = getPosition();
            boolean       insertAfter = isInsertAfter();
            if(position != null)
            {
                splitContainer = position.getContainer();
                if(splitContainer != null && 
                   splitContainer.getNodeType() == Node.ELEMENT_NODE)
                {
                    splitParent = splitContainer.getParentNode();
                    if(splitParent != null)
                    {
                        containerChildCount = DOMToolkit.getChildCount(splitContainer);
                        splitOffset  = position.getOffset();
                        // containerChildCount and splitOffset have to be set before this call,
                        // because isOffsetValid reads the fields.
                        if(isOffsetValid())
                        {
                            if(getIgnoreReadOnly() ||
                               (!editorKit.isRestrictedNode(splitParent, true, RestrictionSet.NOT_EDITABLE) &&
                                !editorKit.isRestrictedNode(splitContainer, true, RestrictionSet.NOT_EDITABLE)))
                            {
                                createdNode = splitContainer.cloneNode(false);
                                editorKit.applyCloneRules(createdNode);
                                ensureAdjustment();
                                // The adjustment uses the original child positions, so it runs
                                // before any child is moved.
                                adjustment.check(getBoundaryContainerList());
                                if(insertAfter)
                                {
                                    // When allowEmptyElements is true and the offset equals the
                                    // child count, item returns null, so the clone stays empty.
                                    Node splitNode = splitContainer.getChildNodes().item(splitOffset);
                                    if(splitNode != null)
                                    {
                                        Node child = splitContainer.getLastChild();
                                        while(child != null)
                                        {
                                            // Moving children from the end into the front of the
                                            // clone keeps their order, and the loop stops after
                                            // the child at the split offset.
                                            createdNode.insertBefore(child, createdNode.getFirstChild());
                                            if(child == splitNode)
                                            {
                                                break;
                                            }
                                            child = splitContainer.getLastChild();
                                        }
                                    }
                                    splitParent.insertBefore(createdNode, splitContainer.getNextSibling());
                                    ensureSplitPoint();
                                    splitPoint.setAfter(splitContainer);
                                    firstResultNode  = splitContainer;
                                    secondResultNode = createdNode;
                                }
                                else
                                {
                                    // With offset 0 this is item(-1), which gives null, so the
                                    // clone stays empty. Otherwise the children up to offset-1
                                    // move, last first.
                                    Node child = splitContainer.getChildNodes().item(splitOffset - 1);
                                    while(child != null)
                                    {
                                        Node previous = child.getPreviousSibling();
                                        createdNode.insertBefore(child, createdNode.getFirstChild());
                                        child = previous;
                                    }
                                    splitParent.insertBefore(createdNode, splitContainer);
                                    // The remaining children now start at index 0, so the caller's
                                    // position is reset to offset 0.
                                    position.setOffset(0);
                                    ensureSplitPoint();
                                    splitPoint.setBefore(splitContainer);
                                    firstResultNode  = createdNode;
                                    secondResultNode = splitContainer;
                                }
                                performed = true;
                            }
                        }
                        else if(splitOffset == 0)
                        {
                            ensureSplitPoint();
                            splitPoint.setBefore(splitContainer);
                            performed = true;
                        }
                        else if(splitOffset == containerChildCount)
                        {
                            ensureSplitPoint();
                            splitPoint.setAfter(splitContainer);
                            performed = true;
                        }
                    }
                }
            }
        }
        finally
        {
            clearState();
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
        // This calls resetState, so checking also clears the results of an earlier
        // performEditOperation.
        resetState();
        try
        {
            editorKit = getEditorKit();
            BoundaryPoint position = getPosition();
            if(position != null)
            {
                splitContainer = position.getContainer();
                if(splitContainer != null &&
                   splitContainer.getNodeType() == Node.ELEMENT_NODE)
                {
                    splitParent  = splitContainer.getParentNode();
                    if(splitParent != null)
                    {
                        containerChildCount = DOMToolkit.getChildCount(splitContainer);
                        splitOffset    = position.getOffset();
                        if(isOffsetValid())
                        {
                            if(getIgnoreReadOnly() ||
                               (!editorKit.isRestrictedNode(splitParent, true, RestrictionSet.NOT_EDITABLE) &&
                                !editorKit.isRestrictedNode(splitContainer, true, RestrictionSet.NOT_EDITABLE)))
                            {
                                return true;
                            }
                        }
                        else if(splitOffset == 0 ||
                                splitOffset == containerChildCount)
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        finally
        {
            clearState();
        }
    }
    
    private boolean isOffsetValid()
    {
        if(isAllowEmptyElements())
        {
            // Offsets at the very start and end are allowed here and give an empty first or second
            // part.
            return splitOffset >= 0 && splitOffset <= containerChildCount;
        }
        else
        {
            return splitOffset > 0 && splitOffset < containerChildCount;
        }
    }
    
    private final void resetState()
    {
        createdNode      = null;
        firstResultNode  = null;
        secondResultNode = null;
        splitPoint       = null;
        performed        = false;
    }
    
    private final void clearState()
    {
        editorKit = null;
        splitContainer = null;
        splitParent = null;
    }
    
    private final void ensureAdjustment()
    {
        if(adjustment == null)
        {
            adjustment = new Adjustment();
        }
    }
    
    private final void ensureSplitPoint()
    {
        if(splitPoint == null)
        {
            splitPoint = new BoundaryPoint();
        }
    }
    
    final class Adjustment extends AbstractAdjustment
    {
        
        private int cachedContainerIndex;
        
        public void check(List boundaryContainerList)
        {
            cachedContainerIndex = -2;
            super.check(boundaryContainerList);
        }
        
        protected void adjust()
        {
            Node container = getContainer();
            if(NodeSplit.this.isInsertAfter())
            {
                if(container == splitContainer)
                {
                    int offset = getOffset();
                    // Points at or after the split offset move into the new node, rebased to start
                    // at zero. A point exactly at the split moves only when adjusting forwards.
                    if(offset > splitOffset ||
                       (offset == splitOffset && 
                        isForwards()))
                    {
                        setValues(createdNode, offset - splitOffset);
                    }
                }
                else if(container == splitParent)
                {
                    int offset = getOffset();
                    // The new node goes in after the container, so only offsets past the
                    // container's index shift right.
                    if(offset > getContainerIndex())
                    {
                        setOffset(offset + 1);
                    }
                }
            }
            else
            {
                if(container == splitContainer)
                {
                    int offset = getOffset();
                    if(offset < splitOffset ||
                       (offset == splitOffset && 
                        !isForwards()))
                    {
                        // The children before the split move into the new node and keep their
                        // offsets.
                        setContainer(createdNode);
                    }
                    else
                    {
                        setOffset(offset - splitOffset);
                    }
                }
                else if(container == splitParent)
                {
                    int offset = getOffset();
                    // The new node goes in before the container, so an offset equal to the
                    // container's index stays before the new node.
                    if(offset > getContainerIndex())
                    {
                        setOffset(offset + 1);
                    }
                }
            }
        }
        
        private int getContainerIndex()
        {
            if(cachedContainerIndex == -2)
            {
                cachedContainerIndex = DOMToolkit.indexOf(splitContainer);
            }
            return cachedContainerIndex;
        }
        
        /**
         * Any value other than 0 and 1 counts as backwards.
         */
        protected boolean isForwards()
        {
            // 0 keeps the default behaviour, 1 means forwards
            int adjustmentDirection = NodeSplit.this.getAdjustmentDirection();
            if(adjustmentDirection == 0)
            {
                return super.isForwards();
            }
            else
            {
                return adjustmentDirection == 1;
            }
        }
        
    }
    
}
