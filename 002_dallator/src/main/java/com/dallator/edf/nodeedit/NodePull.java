/*
 * Moves a run of siblings, from startNode to endNode, into an adjacent sibling. Forward, the
 * target is the next sibling of endNode and the run goes before its first child. Otherwise the
 * target is the previous sibling of startNode and the run goes after its last child.
 * PullPositionTracker runs over the items before any node moves, because it reads the run's
 * indices and the target's child count from the unchanged tree. A reused document fragment holds
 * the run in transit, and parentNode and targetNode are set only during doEdit.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.util.dom.DomUtil;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

public class NodePull extends EditOperation {

    public NodePull() { this(null); }

    public NodePull(XMLEditorKit kit) { super(kit, "Node Pull"); }

    public void setStartNode(Node start) { startNode = start; }

    public Node getStartNode() { return startNode; }

    public void setEndNode(Node end) { endNode = end; }

    public Node getEndNode() { return endNode; }

    public void setForward(boolean flag) { forward = flag; }

    public boolean isForward() { return forward; }




    @Override
    public void doEdit() {

        initState();
        try {

            // endNode must not come before startNode; the move then walks back through endNode's
            // siblings until it reaches startNode.
            if(startNode != null && endNode != null &&
                DomUtil.compareOrder(endNode, startNode) >= 0) {
                XMLEditorKit kit = getEditorKit();
                parentNode = startNode.getParentNode();
                targetNode = 
                    (forward
                    ? endNode.getNextSibling()
                     : startNode.getPreviousSibling()); 
                // With no sibling on the chosen side, nothing moves.
                if(targetNode != null &&
                   (isSilent() ||  
                        (!kit.isRestrictedNode(targetNode,  
                            true, CssFlagMatcher.DEFAULT) &&
                         !kit.isRestrictedFragment(startNode, endNode, 
                            CssFlagMatcher.DEFAULT)))) {
                    ensureAdjuster();
                    positionAdjuster.applyTo(getItems());
                    Document doc = startNode.getOwnerDocument();
                    // The holder fragment is created once and recreated when its owner document is
                    // not that of the nodes.
                    if(fragment == null) { fragment = doc.createDocumentFragment(); }
                    else {
                        doc = startNode.getOwnerDocument();
                        if(fragment.getOwnerDocument() != doc) {
                            fragment = doc.createDocumentFragment();
                        }
                    }
                    // Collects from endNode backward, so the fragment holds the run reversed; pn
                    // is read first because appendChild detaches the node.
                    Node node = endNode;
                    while(node != null) {
                        Node pn = node.getPreviousSibling();
                        fragment.appendChild(node);
                        if(node == startNode) { break; }
                        node = pn;
                    }


                    if(forward) {

                        // Inserting the fragment's last child each time restores the original
                        // order in front of the target's original first child; if the target has
                        // no children, node is null and insertBefore appends.
                        node = targetNode.getFirstChild();
                        while(fragment.hasChildNodes()) {
                            targetNode.insertBefore(fragment.getLastChild(), node);
                        }
                    } else {
                        // Appending from the back likewise restores the order after the target's
                        // existing children.
                        while(fragment.hasChildNodes()) {
                            targetNode.appendChild(fragment.getLastChild());
                        }
                    }
   
                }
            }
        } finally {
            clearState();
        }
    }





    // helpers

    private void initState() {
    }

    private void clearState() {
        parentNode = null;
        targetNode = null;
    }


    private void ensureAdjuster() {
        if(positionAdjuster == null) { positionAdjuster = new PullPositionTracker(); }

    }


    final class PullPositionTracker extends SelectionTarget {

        @Override
        public void applyTo(List list) {
            // Cached positions are reset for each application and computed lazily from the tree
            // before the move.
            startPos = -2;
            endPos = -2;
            targetPos = -1;
            super.applyTo(list);
        }


        @Override
        protected void processRange() {
            Node container = getContainer();
            if(forward) {
                if(container == parentNode) {
                    int offset = getOffset();
                    // Forward, the run spans startPos up to endPos exclusive: with 2 and 4, offset
                    // 5 shifts to 3, offset 3 maps to target offset 1, and offset 2 moves only
                    // when anchored.
                    if(offset > getEndPos()) {
                        setOffset(offset - (getEndPos() - getStartPos()));
                    } else if(offset > getStartPos() ||
                              offset == getStartPos() && isAnchored()) {
                        setBoundary(targetNode, 
                            offset - getStartPos());
                    }
                } else if(container == targetNode) { 
                    // Target offsets grow by the run length because the run is placed in front of
                    // the target's children.
                    setOffset(getOffset() + (getEndPos() - getStartPos()));
                }
            } else {
                if(container == parentNode) {
                    int offset = getOffset();
                    // Backward, offset endPos moves into the target unless anchored. With
                    // targetPos 3 and startPos 2, offset 3 maps to target offset 4. Target offsets
                    // need no change, since the run follows the existing children.
                    if(offset > getEndPos() ||
                        offset == getEndPos() && isAnchored()) {
                        setOffset(offset - (getEndPos() - getStartPos()));
                    } else if(offset >= getStartPos()) { 
                        setBoundary(targetNode, 
                            getTargetPos() + (offset - getStartPos()));
                    }
                }
            }
        }

        private int getStartPos() {
            if(startPos == -2) { startPos = DomUtil.getChildIndex(startNode); }
            return startPos;
        }
        private int getEndPos() {
            // One past endNode's index, so endPos is exclusive.
            if(endPos == -2) { endPos = DomUtil.getChildIndex(endNode) + 1; }
            return endPos;
        }

        private int getTargetPos() {
            if(targetPos == -1) { targetPos = DomUtil.getChildCount(targetNode); }
            return targetPos;
        }

        private int startPos, endPos, targetPos;
    }


    Node startNode;
    Node endNode;
    boolean forward;

    Node parentNode;
    Node targetNode;

    private PullPositionTracker positionAdjuster;

    private DocumentFragment fragment;



}
