package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;

/**
 * A <code>NodeInsertion</code> object implements an edit operation for
 * inserting a new node into a DOM node hierarchy.
 * In contrast to <code>ChildInsertion</code>, the insertion position
 * may be in a character data node. In this case, the node is split
 * first using <code>TextSplit</code>.
 */
public class NodeInsertion extends AbstractInsertion
{
    
    private boolean        performed;
    private BoundaryContainer nodeRange;
    
    private TextSplit      textSplit;
    private ChildInsertion childInsertion;
    
    /**
     * Creates a new <code>NodeInsertion</code> object without
     * a reference to an editor kit.
     */
    public NodeInsertion()
    {
        this(null);
    }
    
    /**
     * Creates a new <code>NodeInsertion</code> object with the
     * given <code>XMLEditorKit</code> object.
     */
    public NodeInsertion(XMLEditorKit editorKit)
    {
        super(editorKit, "Node Insertion");
    }
    
    /**
     * Sets the given <code>XMLEditorKit</code> object to this
     * edit operation.
     */
    public void setEditorKit(XMLEditorKit newEditorKit)
    {
        super.setEditorKit(newEditorKit);
        // The helper operations are created lazily, so each one is only passed the new kit if it
        // already exists.
        if(textSplit != null)
        {
            textSplit.setEditorKit(newEditorKit);
        }
        if(childInsertion != null)
        {
            childInsertion.setEditorKit(newEditorKit);
        }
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
     * Returns a copy of the range of the inserted node.
     * Null is returned when no range has been created by this
     * edit operation.
     */
    public BoundaryContainer getNodeRange()
    {
        if(nodeRange != null)
        {
            return new BoundaryContainer(nodeRange);
        }
        return null;
    }
    
    /**
     * Performs the node insertion and splits character data
     * if required. Nothing happens if any of the following 
     * is true:
     * <ul>
     *     <li>The position has not been set</li>
     *     <li>The position is invalid</li>
     *     <li>The node to be inserted has not been set</li>
     *     <li>The ignoreReadOnly flag is <code>false</code> and
     *         the container of the insertion position is read-only</li>
     *     <li>The position is in a non-parent node that is not
     *         CDATA, text, or a comment</li>
     * </ul>
     * The boundary containers referenced by this edit operation
     * are adjusted.
     */
    public void performEditOperation()
    {
        // Clearing the flag and the range first means a failed run never reports the result of an
        // earlier run.
        resetState();
        BoundaryPoint position = getPosition();
        Node node = getNode();
        if(position != null && position.isValid() && node != null)
        {
            XMLEditorKit editorKit = getEditorKit();
            // With ignoreReadOnly false, a read-only container stops the whole operation,
            // including the text split.
            if(getIgnoreReadOnly() || 
               !editorKit.isRestrictedNode(position.getContainer(), true, 
                                           RestrictionSet.NOT_EDITABLE))
            {
                if(isCharacterData(position))
                {
                    ensureTextSplit();
                    textSplit.setPosition(position);
                    textSplit.setBoundaryContainerList(getBoundaryContainerList());
                    textSplit.setAdjustmentDirection(getAdjustmentDirection());
                    textSplit.performEditOperation();
                    // The text split moves the insertion point to its split boundary, which
                    // normally lies in the parent of the split node, so the parent-node check
                    // below runs on the new position.
                    position = textSplit.getSplitBoundary();
                }
                // This check runs after any split, so a position in a processing instruction or
                // another non-parent node falls through and leaves performed false.
                if(isParentNode(position))
                {
                    ensureChildInsertion();
                    childInsertion.setPosition(position);
                    childInsertion.setNode(node);
                    childInsertion.setBoundaryContainerList(getBoundaryContainerList());
                    childInsertion.setAdjustmentDirection(getAdjustmentDirection());
                    childInsertion.performEditOperation();
                    // The range comes from the child insertion, so it stays null when no child
                    // insertion ran.
                    nodeRange = childInsertion.getNodeRange();
                    performed = true;
                }
            }
        }
    }
    
    /**
     * Returns <code>true</code> if the position and the node
     * are set, the position has a container and, unless the
     * ignoreReadOnly flag is set, that container is not read-only.
     * Otherwise, <code>false</code> is returned.
     */
    public boolean canBePerformed()
    {
        // Unlike performEditOperation, this does not check whether the position is valid or
        // whether the container type can take a child, so true does not guarantee the insertion
        // happens.
        BoundaryPoint position = getPosition();
        Node node = getNode();
        if(position != null && node != null)
        {
            XMLEditorKit editorKit = getEditorKit();
            Node container = position.getContainer();
            if(container != null && (getIgnoreReadOnly() ||
                                     !editorKit.isRestrictedNode(
                                         container, true, 
                                         RestrictionSet.NOT_EDITABLE)))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Text, CDATA and comment containers count as character data because their offsets are
     * character offsets, not child indexes.
     */
    private static final boolean isCharacterData(BoundaryPoint position)
    {
        if(position != null)
        {
            Node container = position.getContainer();
            if(container != null)
            {
                switch(container.getNodeType())
                {
                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE:
                    case Node.COMMENT_NODE:
                        return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Only elements, documents and document fragments can take the inserted node as a child.
     */
    private static final boolean isParentNode(BoundaryPoint position)
    {
        if(position != null)
        {
            Node container = position.getContainer();
            if(container != null)
            {
                switch(container.getNodeType())
                {
                    case Node.ELEMENT_NODE:
                    case Node.DOCUMENT_NODE:
                    case Node.DOCUMENT_FRAGMENT_NODE:
                        return true;
                }
            }
        }
        return false;
    }
    
    private final void resetState()
    {
        performed  = false;
        nodeRange  = null;
    }
    
    private final void ensureTextSplit()
    {
        if(textSplit == null)
        {
            textSplit = new TextSplit(getEditorKit());
        }
    }
    
    private final void ensureChildInsertion()
    {
        if(childInsertion == null)
        {
            childInsertion = new ChildInsertion(getEditorKit());
        }
    }
    
}
