/*
 * Deletes a block-level range from the editor's document, or checks whether it can be deleted, and
 * an integer mode picks which. doEdit resets result, acts on mode, and always ends in cleanup,
 * which drops the per-call kit and toolkit references and empties affectedNodes. The
 * sub-operations for node deletion, range deletion, node cutting and the inline deletability check
 * are created on first use and reused on later calls. Each one receives this same affectedNodes
 * list, so the list is cleared and refilled in place rather than replaced. setEditorKit forwards a
 * new kit to whichever sub-operations already exist.
 */
package com.dallator.edf.block;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.changes.ChangeList;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.inline.InlineDeletion;
import com.dallator.edf.nodeedit.NodeCutting;
import com.dallator.edf.nodeedit.NodeDeletion;
import com.dallator.edf.nodeedit.RangeDeletion;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeMatcher;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class BlockDeletionAction extends EditOperation {

    /**
     * Range to act on. computeDeletability casts it to BlockRange, so in modes 1 and 3 any other
     * Range type throws ClassCastException.
     */
    private Range range;

    private List fragments;

    /**
     * Chooses the branch in doEdit: 1 checks deletability, 2 deletes what getSingleNBSP finds or
     * else the range, and 3 runs the checker with its mode set to 2. Any other value does nothing.
     */
    private int mode;

    /**
     * Set to 3 at the start of every doEdit and assigned again only in mode 1, so modes 2 and 3
     * and a null range all leave it at 3.
     */
    private int result;

    // runtime data ---

    private XMLEditorKit currentKit;

    private BlockToolkit blockToolkit;

    // operation-specific fields ---

    private ArrayList affectedNodes;

    private NodeDeletion deleteOp;

    private RangeDeletion rangeDeleteOp;

    private NodeCutting styleOp;

    private InlineDeletion deletabilityChecker;

    private CaretRange rangeSelection;

    public BlockDeletionAction() {
        this(null);
    }

    public BlockDeletionAction(XMLEditorKit editorKit) {
        super(editorKit, "Block Deletion");
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setFragments(List fragmentList) {
        this.fragments = fragmentList;
    }

    public List getFragments() {
        return fragments;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (deleteOp != null) {
            deleteOp.setEditorKit(editorKit);
        }
        if (rangeDeleteOp != null) {
            rangeDeleteOp.setEditorKit(editorKit);
        }
        if (styleOp != null) {
            styleOp.setEditorKit(editorKit);
        }
        if (deletabilityChecker != null) {
            deletabilityChecker.setEditorKit(editorKit);
        }
    }

    public int getResult() {
        return result;
    }

    @Override
    public void doEdit() {
        // Reset first so that a value from an earlier run never carries over into this one.
        initResult();
        try {
            if (range != null) {
                currentKit = getEditorKit();
                blockToolkit = currentKit.getBlockToolkit();
                switch (mode) {
                    case 1:
                        checkDeletability();
                        break;
                    case 2:
                        deleteSingleNbsp();
                        break;
                    case 3:
                        computeDeletability(2);
                        break;
                }
            }
        } finally {
            // Placed in finally so that the references are dropped even when a sub-operation
            // throws.
            cleanup();
        }
    }

    /**
     * Turns the checker's space level into result. At level 1 the kit judges the range, and if its
     * answer is not 1 the checker runs again with mode 2 before result takes that answer. Level 2
     * gives 1 for a restriction container and 2 otherwise, and level 3 gives 3. Any other level
     * leaves the initial 3.
     */
    private void checkDeletability() {
        int spaceLevel = computeDeletability(1);
        switch (spaceLevel) {
            case 1:
                int checkResult = currentKit.determineDeletability(range, isSilent());
                if (checkResult != 1) {
                    computeDeletability(2);
                }
                result = checkResult;
                break;
            case 2:
                if (currentKit.isRestrictionContainer(range)) {
                    result = 1;
                } else {
                    result = 2;
                }
                break;
            case 3:
                result = 3;
                break;
        }
    }

    /**
     * The checker is reused, so its block, spanned range, silence, fragments and mode are all set
     * again before each run. It only keeps the affectedNodes list it was given when it was
     * created.
     */
    private int computeDeletability(int mode) {
        initAffectedNodes();
        BlockRange block = ((BlockRange) range);
        ensureDeletabilityChecker();
        deletabilityChecker.setBlock(block); // set runtime data
        deletabilityChecker.setSpannedRange(block.getSpannedRange());
        deletabilityChecker.setSilent(isSilent());
        deletabilityChecker.setRanges(fragments);
        deletabilityChecker.setMode(mode);
        deletabilityChecker.doEdit();
        return deletabilityChecker.getSpaceLevel();
    }

    /**
     * Deletes the node holding what getSingleNBSP finds. When the toolkit returns null, the whole
     * range is deleted instead.
     */
    private void deleteSingleNbsp() {
        initAffectedNodes();
        CaretRange nbspRange = blockToolkit.getSingleNBSP(range);
        if (nbspRange != null) {
            deleteNbspNode(nbspRange);
        } else {
            deleteRange();
        }
    }

    private void deleteNbspNode(CaretRange nbspRange) {
        final Node textNode = nbspRange.getNode();
        Node parentContainer = blockToolkit.getParagraphContainer(range);
        // deleteNode is the highest ancestor of the text node that still lies below the paragraph
        // container; see findTopmostChild.
        Node deleteNode = findTopmostChild(textNode, parentContainer);
        affectedNodes.add(range);
        if (isSilent() || !currentKit.isRestrictedNode(deleteNode, false, CssFlagMatcher.DELETE)) {
            // For an anonymous block only deleteNode is removed. For a paragraph element, the
            // paragraph must also pass the restriction check, and after the node is deleted the
            // paragraph is cut by styleOp.
            if (blockToolkit.isAnonymous(range)) {
                ensureDeleteOp();
                deleteOp.setTarget(deleteNode);
                // Cleared each time because deleteOp is shared with deleteRange, which sets change
                // nodes on it.
                deleteOp.setChangeNodes(null);
                deleteOp.doEdit();
            } else {
                Element paragraph = blockToolkit.getParagraphElement(range);
                if (paragraph != null
                        && (isSilent() || !currentKit.isRestrictedNode(paragraph, false, CssFlagMatcher.DELETE))) {
                    ensureDeleteOp();
                    deleteOp.setTarget(deleteNode);
                    deleteOp.setChangeNodes(null);
                    deleteOp.doEdit();
                    ensureStyleOp();
                    styleOp.setCutNode(paragraph);
                    styleOp.doEdit();
                }
            }
        }
    }

    private void deleteRange() {
        if (blockToolkit.isAnonymous(range)) {
            Node container = blockToolkit.getParagraphContainer(range);
            int startOffset = range.getStartOffset(), endOffset = range.getEndOffset();
            if (isSilent()
                    || !currentKit.isRestrictedFragment(container, startOffset, endOffset, CssFlagMatcher.DELETE)) {
                // The range is copied into a CaretRange that is tracked only while the deletion
                // runs. Its position is then copied back, so range ends up where the tracked copy
                // is after the DOM change.
                ensureRangeSelection();
                rangeSelection.copyFrom(range);
                rangeSelection.track(false);
                ensureRangeDeleteOp();
                rangeDeleteOp.setRange(range);
                rangeDeleteOp.doEdit();
                rangeSelection.untrack();
                rangeSelection.copyTo(range);
            }
        } else {
            Element paragraph = blockToolkit.getParagraphElement(range);
            if (paragraph != null && (isSilent() || !currentKit.isRestrictedNode(paragraph, false, CssFlagMatcher.DELETE))) {
                ensureRangeSelection();
                // A non-anonymous block removes its whole paragraph element and passes along the
                // change-list nodes found inside it.
                rangeSelection.selectNode(paragraph);
                rangeSelection.track(false);
                ensureDeleteOp();
                deleteOp.setTarget(paragraph);
                deleteOp.setChangeNodes(collectChangeNodes(paragraph));
                deleteOp.doEdit();
                rangeSelection.untrack();
                rangeSelection.copyTo(range);
            }
        }
    }

    /**
     * Returns null when node is null, has children, is root itself, or root is null. Otherwise it
     * climbs while DomUtil.isSingleChild holds and never steps onto root. Example: root P holds
     * only a span, the span holds only a b, and the b holds only a text node. Starting from the
     * text it moves to b, then to span, and stops because span's parent is P, so span is returned.
     */
    private Node findTopmostChild(Node node, Node root) {
        if (node != null && !node.hasChildNodes() && node != root && root != null) {
            while (DomUtil.isSingleChild(node)) { // climb upwards, stopping below root
                Node parent = node.getParentNode();
                if (parent == root) {
                    break;
                }
                node = parent;
            }
            return node;
        } else {
            return null;
        }
    }

    /**
     * Returns null when there is no change list, or when the iteration hands no node to the
     * collector, because NodeCollector creates its list lazily.
     */
    private List collectChangeNodes(Node container) {
        ChangeList changeList = currentKit.getChangeToolkit().getChangeList();
        if (changeList != null) { // collect change nodes within the container
            NodeCollector accumulator = new NodeCollector();
            changeList.iterate(new CaretRange(container), accumulator, false);
            return accumulator.nodes;
        } else {
            return null;
        }
    }

    private void initResult() {
        result = 3;
    }

    /**
     * The sub-operations keep the kit they were built with or were last given through
     * setEditorKit. Only the per-call references are cleared here.
     */
    private void cleanup() {
        currentKit = null;
        blockToolkit = null;
        if (affectedNodes != null) {
            affectedNodes.clear();
        }
        if (rangeSelection != null) {
            rangeSelection.release();
        }
    }

    /**
     * The list is cleared in place rather than reallocated because every sub-operation holds this
     * same list. The getItems list is added as one element, not as its contents.
     */
    private void initAffectedNodes() {
        if (affectedNodes == null) {
            affectedNodes = new ArrayList();
        } else {
            affectedNodes.clear();
        }
        List itemSource = getItems();
        if (itemSource != null) {
            affectedNodes.add(itemSource);
        }
    }

    /**
     * The sub-operations run silently because the restriction checks are made here before they are
     * called.
     */
    private void ensureDeleteOp() {
        if (deleteOp == null) {
            deleteOp = new NodeDeletion(currentKit);
            deleteOp.setItems(affectedNodes);
            deleteOp.setSilent(true);
        }
    }

    private void ensureRangeDeleteOp() {
        if (rangeDeleteOp == null) {
            rangeDeleteOp = new RangeDeletion(currentKit);
            rangeDeleteOp.setItems(affectedNodes);
            rangeDeleteOp.setSilent(true);
        }
    }

    private void ensureStyleOp() {
        if (styleOp == null) {
            styleOp = new NodeCutting(currentKit);
            styleOp.setItems(affectedNodes);
            styleOp.setSilent(true);
        }
    }

    /**
     * Not made silent here, because computeDeletability sets silence before each run.
     */
    private void ensureDeletabilityChecker() {
        if (deletabilityChecker == null) {
            deletabilityChecker = new InlineDeletion(currentKit);
            deletabilityChecker.setItems(affectedNodes);
        }
    }

    private void ensureRangeSelection() {
        if (rangeSelection == null) {
            rangeSelection = new CaretRange();
        }
    }

    /**
     * A matcher that records every node it is offered and returns false for each one, so it never
     * reports a match.
     */
    static final class NodeCollector implements NodeMatcher {

        public ArrayList nodes;

        @Override
        public boolean matches(Node node) {
            if (nodes == null) {
                nodes = new ArrayList();
            }
            nodes.add(node);
            return false;
        }

    }

}
