/*
 * Unwraps a node: removes cutNode from its parent and moves its children into the parent where it
 * stood, in order. Unless silent, doEdit checks restrictions on the parent and on cutNode. It then
 * runs CutPositionTracker over the items before touching the DOM, because the tracker reads
 * cutNode's index and child count from the unchanged tree. parentNode is set only during doEdit.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.util.dom.DomUtil;

import java.util.List;

import org.w3c.dom.Node;

public class NodeCutting extends EditOperation { 

    public NodeCutting() { this(null); }

    public NodeCutting(XMLEditorKit kit) { super(kit, "Node Cutting"); }

    public void setCutNode(Node node) { cutNode = node; }

    public Node getCutNode() { return cutNode; }

    /**
     * True only when the latest doEdit performed the cut.
     */
    public boolean isCut() { return cut; }




    @Override
    public void doEdit() {

        resetCut();
        try {
            if(cutNode != null) {
                XMLEditorKit kit = getEditorKit(); 
                parentNode = cutNode.getParentNode();
                if(parentNode != null &&
                   (isSilent() ||  
                    !kit.isRestrictedNode(parentNode,   
                        true, CssFlagMatcher.DEFAULT) &&
                    !kit.isRestrictedNode(cutNode,   
                        false, CssFlagMatcher.DEFAULT) &&
                    !kit.isRestrictedNode(cutNode,   
                        true, CssFlagMatcher.DEFAULT))) {
                    ensureAdjuster();
                    positionAdjuster.applyTo(
                        getItems());
                        // The next sibling is captured before removal, and the children go in
                        // front of it, or at the end when it is null: A, C(x, y), B becomes A, x,
                        // y, B.
                        Node child = cutNode.getNextSibling();
                        parentNode.removeChild(cutNode);
                        // Each insertBefore moves the first child out of cutNode, so the loop ends
                        // once cutNode is empty.
                        while(cutNode.hasChildNodes()) {
                            parentNode.insertBefore(cutNode.getFirstChild(),
                                child);
                        }
                        cut = true;
                    }
                }
            } finally {
                clearParent();
            }
        }

    private final void resetCut() { cut = false; }

    private final void clearParent() { parentNode = null; }

    private final void ensureAdjuster() {
        if(positionAdjuster == null) { positionAdjuster = new CutPositionTracker(); }
    }




    final class CutPositionTracker extends SelectionTarget {

        @Override
        public void applyTo(List items) {
            // Cached values are reset for each application and recomputed lazily from the tree as
            // it stands then.
            cutIndex = -2;
            cutCount = -1;
            super.applyTo(items);
        }


        @Override
        protected void processRange() {


            Node container = getContainer();
            if(container == cutNode) {
                // A boundary inside cutNode maps to the parent offset cutIndex plus its own
                // offset.
                setBoundary(parentNode, getOffset() + getCutIndex());
            } else if(container == parentNode) {
                int offset = getOffset();
                // Offsets after the cut node shift by the child count minus one: at index 1 with
                // two children, offset 2 becomes 3. Offsets up to cutIndex stay.
                if(offset > getCutIndex()) { 
                    setOffset(offset + getCutCount() - 1);
                }
            }
        }

        private int getCutIndex() {
            if(cutIndex == -2) { cutIndex = DomUtil.getChildIndex(cutNode); }
            return cutIndex;
        }
        private int getCutCount() {
            if(cutCount == -1) { cutCount = DomUtil.getChildCount(cutNode); }
            return cutCount;
        }

        private int cutIndex, cutCount;
    }


        Node cutNode;
    private boolean cut;

    Node parentNode;

    private CutPositionTracker positionAdjuster;





    
}
