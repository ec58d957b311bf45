package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * A <code>NodePull</code> object will move a sequence
 * of sibling nodes into an adjacent sibling. The sequence
 * is specified by its first and last node. The life cycle
 * of a <code>NodePull</code> object is as follows:
 * <ol>
 *     <li>Set the editor kit using the constructor
 *         or <code>setEditorKit()</code></li>
 *     <li>Set the first and last node to be moved</li>
 *     <li>Specify the insertion mode by calling
 *         <code>setInsertAfter</code></li>
 *     <li>Set the boundary container list using
 *         <code>setBoundaryContainerList()</code></li>
 *     <li>Call <code>performEditOperation()</code>
 *         (affected boundary points and selections
 *         will be adjusted)</li>
 * </ol>
 */
public class NodePull extends EditOperation
{
    
    Node                  startChild,
                          endChild;
    boolean               insertAfter;
    Node                  sourceParent,
                          targetParent;
    
    private Adjustment    adjustment;
    private DocumentFragment fragment;
    
    /**
     * Creates a new <code>NodePull</code> object without
     * a reference to an editor kit.
     */
    public NodePull()
    {
        this(null);
    }
    
    /**
     * Creates a new <code>NodePull</code> object with the
     * given <code>XMLEditorKit</code> object.
     */
    public NodePull(XMLEditorKit editorKit)
    {
        super(editorKit, "Node Pull");
    }

    /**
     * Sets the first child to be moved by this edit
     * operation.
     */
    public void setStartChild(Node startChild)
    {
        this.startChild = startChild;
    }
    
    /**
     * Returns the first child to be moved by this edit
     * operation.
     */
    public Node getStartChild()
    {
        return startChild;
    }
    
    /**
     * Sets the last child to be moved by this edit
     * operation.
     */
    public void setEndChild(Node endChild)
    {
        this.endChild = endChild;
    }
    
    /**
     * Returns the last child to be moved by this edit
     * operation.
     */
    public Node getEndChild()
    {
        return endChild;
    }
    
    /**
     * If <code>insertAfter</code> is set to <code>true</code>,
     * the nodes to be moved are inserted at the beginning of the
     * sibling following the last node. If it is set to
     * <code>false</code>, they are appended to the sibling
     * preceding the first node.
     */
    public void setInsertAfter(boolean insertAfter)
    {
        this.insertAfter = insertAfter;
    }
    
    /**
     * Returns <code>true</code> if the nodes to be moved will 
     * be inserted into the following sibling. Otherwise they
     * will be appended to the preceding sibling.
     */
    public boolean getInsertAfter()
    {
        return insertAfter;
    }
    
    /**
     * Moves the nodes from the start child to the end child into
     * the adjacent sibling selected by the <code>insertAfter</code>
     * flag. Nothing happens if the start or end child is not set,
     * the end child precedes the start child, there is no such
     * sibling, or the ignoreReadOnly flag is <code>false</code> and
     * the sibling or the moved nodes are read-only.
     */
    public void performEditOperation()
    {
        prepare();
        try
        {
            // The end child must not come before the start child. compareSiblings is expected to
            // return a non-negative value for that order, including when both are the same node.
            if(startChild != null && endChild != null && 
               DOMToolkit.compareSiblings(endChild, startChild) >= 0)
            {
                XMLEditorKit editorKit = getEditorKit();
                sourceParent  = startChild.getParentNode();
                // The target is the sibling right after the sequence or right before it, so a
                // sequence at the edge of its parent has no target.
                targetParent  = insertAfter ? endChild.getNextSibling() : startChild.getPreviousSibling();
                if(targetParent != null)
                {
                    if(getIgnoreReadOnly() || 
                       (!editorKit.isRestrictedNode(targetParent, true, RestrictionSet.NOT_EDITABLE) && 
                        !editorKit.isRestrictedFragment(startChild, endChild, RestrictionSet.NOT_EDITABLE)))
                    {
                        ensureAdjustment();
                        // The adjustment runs before the nodes move, so the indexes it caches are
                        // the original positions in the source parent.
                        adjustment.check(getBoundaryContainerList());
                        // The fragment is reused only while it belongs to the same document,
                        // because nodes from another document could not be appended to it.
                        if(fragment == null)
                        {
                            fragment = startChild.getOwnerDocument().createDocumentFragment();
                        }
                        else
                        {
                            Document ownerDocument = startChild.getOwnerDocument();
                            if(fragment.getOwnerDocument() != ownerDocument)
                            {
                                fragment = ownerDocument.createDocumentFragment();
                            }
                        }
                        // collected in reverse order, so the last child of the fragment is the start child
                        for(Node node = endChild, next; node != null; node = next)
                        {
                            next = node.getPreviousSibling();
                            fragment.appendChild(node);
                            if(node == startChild)
                            {
                                break;
                            }
                        }
                        if(insertAfter)
                        {
                            Node insBefore = targetParent.getFirstChild();
                            // Taking the last child each time restores the original order, and
                            // every moved node goes in front of the target's original first child.
                            while(fragment.hasChildNodes())
                            {
                                targetParent.insertBefore(fragment.getLastChild(), insBefore);
                            }
                        }
                        else
                        {
                            while(fragment.hasChildNodes())
                            {
                                // Taking the last child of the reversed fragment appends the start
                                // child first, so document order is kept at the end of the target.
                                targetParent.appendChild(fragment.getLastChild());
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            clearParents();
        }
    }

    private void prepare()
    {
    }
    
    private void clearParents()
    {
        sourceParent  = null;
        targetParent  = null;
    }
    
    private void ensureAdjustment()
    {
        if(adjustment == null)
        {
            adjustment = new Adjustment();
        }
    }
    
    final class Adjustment extends AbstractAdjustment
    {
        
        private int cachedStartIndex,
                    cachedEndIndexPlusOne,
                    cachedTargetChildCount;
        
        public void check(List boundaryContainerList)
        {
            // -2 marks a missing start index, because -1 + 1 = 0 is a real value for the end index
            // plus one.
            cachedStartIndex        = -2;
            cachedEndIndexPlusOne   = -2;
            cachedTargetChildCount  = -1;
            super.check(boundaryContainerList);
        }
        
        protected void adjust()
        {
            Node container = getContainer();
            if(insertAfter)
            {
                if(container == sourceParent)
                {
                    int offset = getOffset();
                    // For example, if nodes 2..4 are moved (start index 2, end index plus one 5),
                    // offset 7 in the source becomes offset 4.
                    if(offset > getEndIndexPlusOne())
                    {
                        setOffset(offset - (getEndIndexPlusOne() - getStartIndex()));
                    }
                    else if(offset > getStartIndex() || 
                            (offset == getStartIndex() && 
                             isForwards()))
                    {
                        setValues(targetParent, offset - getStartIndex());
                    }
                }
                else if(container == targetParent)
                {
                    // The target's existing children shift right by the number of nodes inserted
                    // in front of them.
                    setOffset(getOffset() + (getEndIndexPlusOne() - getStartIndex()));
                }
            }
            else
            {
                if(container == sourceParent)
                {
                    int offset = getOffset();
                    // At the end of the range, the direction decides whether the point stays in
                    // the source or goes with the moved nodes.
                    if(offset > getEndIndexPlusOne() ||
                       (offset == getEndIndexPlusOne() && 
                        isForwards()))
                    {
                        setOffset(offset - (getEndIndexPlusOne() - getStartIndex()));
                    }
                    else if(offset >= getStartIndex())
                    {
                        // Moved nodes are placed after the target's original children. For
                        // example, with 4 target children, offset start+1 becomes offset 5.
                        setValues(targetParent, getTargetChildCount() + (offset - getStartIndex()));
                    }
                }
            }
        }

        private int getStartIndex()
        {
            if(cachedStartIndex == -2)
            {
                cachedStartIndex = DOMToolkit.indexOf(startChild);
            }
            return cachedStartIndex;
        }

        private int getEndIndexPlusOne()
        {
            if(cachedEndIndexPlusOne == -2)
            {
                cachedEndIndexPlusOne = DOMToolkit.indexOf(endChild) + 1;
            }
            return cachedEndIndexPlusOne;
        }
        
        private int getTargetChildCount()
        {
            if(cachedTargetChildCount == -1)
            {
                cachedTargetChildCount = DOMToolkit.getChildCount(targetParent);
            }
            return cachedTargetChildCount;
        }
        
    }
    
}
