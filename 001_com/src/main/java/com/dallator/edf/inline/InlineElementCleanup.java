/*
 * Merges neighbouring similar inline elements around one element, or around both ends of a range,
 * within a block. performEditOperation sets the scope to cleanupRange if it is set, otherwise to
 * the whole block, and unlocks the block before cleaning each target with cleanupNode. cleanupNode
 * walks back to the earliest mergeable previous sibling. mergeSiblings then folds each following
 * mergeable sibling into that element through one reused NodeMerging, and re-cleans the first
 * element's former last child. The block's start and end lock types are saved first and set back
 * afterwards; editorKit and scope hold values for one call only and are cleared in endEdit.
 */
package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.NodeMerging;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class InlineElementCleanup extends EditOperation {
    // -> INSTANCE VARIABLES
    private Block block;
    /**
     * node and range are alternative targets: each setter clears the other, and
     * performEditOperation checks range first.
     */
    private Element node;
    private Range range;
    /**
     * Optional narrower area for the cleanup; when null, containment checks use the whole block.
     */
    private BoundaryContainer cleanupRange;
    // <--

    // -> TEMPORARY VARIABLES
    private XMLEditorKit editorKit;
    /**
     * Nodes outside this scope are neither cleaned nor merged, both in cleanupNode and in
     * isMergeable.
     */
    private BoundaryContainer scope;
    /**
     * Created lazily in ensureMerging and kept across runs, unlike editorKit and scope.
     */
    private NodeMerging nodeMerging;
    // <--

    // -> CONSTRUCTORS
    public InlineElementCleanup() {
        this(null);
    }

    public InlineElementCleanup(XMLEditorKit editorKit) {
        super(editorKit, "Inline Element Cleanup");
    }
    // <--

    // -> PROPERTY ACCESS
    public void setBlock(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public void setNode(Element node) {
        this.node = node;
        range = null;
    }

    public Element getNode() {
        return node;
    }

    public void setRange(Range range) {
        this.range = range;
        node = null;
    }

    public Range getRange() {
        return range;
    }

    public void setCleanupRange(BoundaryContainer cleanupRange) {
        this.cleanupRange = cleanupRange;
    }

    public BoundaryContainer getCleanupRange() {
        return cleanupRange;
    }

    /**
     * The cached NodeMerging was built with the earlier kit, so it is switched to the new one as
     * well.
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (nodeMerging != null) {
            nodeMerging.setEditorKit(editorKit);
        }
    }
    // <--

    // -> EDIT METHODS
    public void performEditOperation() {
        startEdit();

        try {
            // Without a block nothing is cleaned, but endEdit still runs from the finally clause.
            if (block != null) {
                editorKit = getEditorKit();
                if (cleanupRange != null) {
                    scope = cleanupRange;
                } else {
                    scope = block;
                }

                // The lock types are read before lock(false) overwrites them, so they can be set
                // back after the merges.
                byte startLockType = block.getStartLockType();
                byte endLockType = block.getEndLockType();
                block.lock(false);

                if (range != null) {
                    // Each end resolves to the element after its boundary, or failing that the one
                    // before it; the two ends may give the same element or null.
                    Element startNode = findElementNear(range.getStartContainer(), range.getStartOffset());
                    Element endNode = findElementNear(range.getEndContainer(), range.getEndOffset());
                    cleanupNode(startNode);
                    cleanupNode(endNode);
                }
                else if (node != null) {
                    cleanupNode(node);
                }

                block.setStartLockType(startLockType);
                block.setEndLockType(endLockType);
            }
        } finally {
            endEdit();
        }
    }

    private void cleanupNode(Node node) {
        // Only editable (unless read-only is ignored), non-replaced elements inside the scope are
        // cleaned; anything else is left untouched.
        if (DOMToolkit.isElementNode(node) && RangeToolkit.containsNode(scope, node)
            && !editorKit.isReplacedElement(node)
                && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(node, false, RestrictionSet.NOT_EDITABLE))) {

            // jump to the first sibling in line
            Node firstNode = node;
            Node previousNode = node.getPreviousSibling();
            // Every candidate is compared with the starting node, so for siblings
            // <b>a</b><b>b</b><b>c</b> starting at the third, firstNode ends on the first.
            while (isMergeable(node, previousNode)) {
                firstNode = previousNode;
                previousNode = previousNode.getPreviousSibling();
            }

            // Merging starts from the leftmost sibling so the whole run collapses into that one
            // element.
            mergeSiblings((Element) firstNode);
        }
    }

    private void mergeSiblings(Element node) {
        if (node != null && node.getParentNode() != null) {
            // Captured before any merge, so it is the element that ended the first node's own
            // content, where merged-in content now follows.
            Node lastChild = node.getLastChild();

            boolean mergeOccurred = false;
            Node nextNode = node.getNextSibling();
            while (isMergeable(node, nextNode)) {
                Node siblingNode = nextNode;
                // The next sibling is read before merging, so the loop never relies on
                // siblingNode's position after it was merged away.
                nextNode = nextNode.getNextSibling();

                ensureMerging();
                nodeMerging.setFirstNode(node);
                nodeMerging.setSecondNode(siblingNode);
                // Each merge receives this operation's boundary container list.
                nodeMerging.setBoundaryContainerList(getBoundaryContainerList());
                nodeMerging.performEditOperation();
                mergeOccurred = true;
            }

            // Re-cleaning runs only after at least one merge and only from an element child, so
            // for <b><i>x</i></b><b><i>y</i></b> the inner i elements get a chance to merge too.
            if (mergeOccurred && lastChild != null && lastChild.getNodeType() == Node.ELEMENT_NODE) {
                cleanupNode(lastChild);
            }
        }
    }

    /**
     * A candidate must be similar to node (case handling from isIgnoreCase), and must not be
     * replaced, a line break or generated content. It must also be editable unless read-only is
     * ignored, and lie inside scope.
     */
    private boolean isMergeable(Node node, Node mergeableNode) {
        return DOMToolkit.isSimilarNode(node, mergeableNode, isIgnoreCase())
                && !editorKit.isReplacedElement(mergeableNode)
                && !editorKit.isLineBreakElement(mergeableNode)
                && !editorKit.isGeneratedContent(mergeableNode)
                && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(mergeableNode, false, RestrictionSet.NOT_EDITABLE))
                && RangeToolkit.containsNode(scope, mergeableNode);
    }

    /**
     * Prefers the node after the boundary and falls back to the node before it; returns null if
     * neither is an element.
     */
    private Element findElementNear(Node container, int position) {
        Node node = BoundaryPoint.getFirstNodeAfter(container, position);
        if (DOMToolkit.isElementNode(node)) {
            return (Element) node;
        } else {
            node = BoundaryPoint.getFirstNodeBefore(container, position);
            if (DOMToolkit.isElementNode(node)) {
                return (Element) node;
            }
        }
        return null;
    }
    // <--

    // -> HELPER METHODS
    private void startEdit() {
        // do nothing
    }

    /**
     * Drops the per-call references so no kit or scope is held between runs; nodeMerging is kept
     * for reuse.
     */
    private void endEdit() {
        editorKit = null;
        scope = null;
    }

    /**
     * Configured once with setPreserveFirst(true), which mergeSiblings relies on as it keeps
     * merging later siblings into the same first node.
     */
    private void ensureMerging() {
        if (nodeMerging == null) {
            nodeMerging = new NodeMerging(editorKit);
            nodeMerging.setPreserveFirst(true);
            nodeMerging.setIgnoreReadOnly(true);
        }
    }
    // <--
}
