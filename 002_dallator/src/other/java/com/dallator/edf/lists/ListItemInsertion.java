package com.dallator.edf.lists;

import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockMerger;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.BlockNavigator;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.inline.SingleNbspCleanup;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A PositionedEditOperation that inserts a new list item.
 * Inside a list the list item at the position is split and the new node is inserted between the parts;
 * otherwise the new node is inserted into a list that is looked up or created.
 */
public class ListItemInsertion extends PositionedEditOperation {


    // Fields ---------------------------------------------

    /** The Editor kit */
    private XMLEditorKit editKit;

    /** The range of the inserted node */
    private CaretRange startRange;
    /** The range resulting from the split of the list item, or of the inserted list */
    private CaretRange endRange;

    /** Ranges and range lists passed to the inner operations */
    private java.util.ArrayList pending;

    private ListItemSplitEdit listEditOp;
    private CellMergeOperation listOp;
    private BlockMerger mergeOp;
    private DefaultTableConfig insertOp;

    private ChildInsertion splitOp;
    private SingleNbspCleanup joinOp;


    /**
     * Creates a new ListItemInsertion operation.
     */
    public ListItemInsertion() {
        this(null);
    }


    /**
     * Creates a new ListItemInsertion operation.
     */
    public ListItemInsertion(XMLEditorKit editor) {
        super(editor, "List Item Insertion");
    }


    /**
     * Sets the new EditorKit. All inner operations are linked to the same editor kit.
     */
    @Override
    public void setEditorKit(XMLEditorKit kit) {

        super.setEditorKit(kit);
        if (listEditOp != null) {
            listEditOp.setEditorKit(kit);
        }
        if (splitOp != null) {
            splitOp.setEditorKit(kit);
        }
        if (joinOp != null) {
            joinOp.setEditorKit(kit);
        }
        if (listOp != null) {
            listOp.setEditorKit(kit);
        }
        if (mergeOp != null) {
            mergeOp.setEditorKit(kit);
        }
        if (insertOp != null) {
            insertOp.setEditorKit(kit);
        }
    }


    // EditAction Methods ---------------------------------------------

    @Override
    public CaretRange computeBlockRange() {

        return startRange != null ? (CaretRange) startRange.cloneRange() : null;
    }


    @Override
    public CaretRange getBlockRangeOrDefault() {
        return endRange != null ? (CaretRange) endRange.cloneRange() : null;
    }


    /**
     * Performs the insertion.
     */
    @Override
    public void doEdit() {
        resetRanges();
        try {
            editKit = getEditorKit();

            BoundaryPoint sp = getPositionValue();
            Node text = getTextNode();
            if (sp == null || text == null) {
                return;
            }
            // A position inside a list item splits that item; anywhere else the new node goes into
            // a found or newly created list.
            BlockRange block = editKit.getBlockToolkit().determineBlock(sp);
            Node listItem = block.getListItem();
            if (listItem != null) {
                insertIntoList(sp, listItem, text);
            } else {
                insertIntoEmpty(block, sp, text);
            }
        } finally {
            // free all resources
            releaseResources();
        }
    }


    private void insertIntoList(BoundaryPoint sp, Node listItem, Node text) {

        ListToolkit toolkit = editKit.getListToolkit();
        if (toolkit.getListForListItem(listItem) != null) {
            ensurePending();
            // Step 1: Split the current item
            ensureListEdit();
            listEditOp.setSplitPoint(sp);
            listEditOp.doEdit();
            sp = listEditOp.getResultPoint();
            CaretRange r2 = listEditOp.getSplitRange();
            // If the split gives no point or range, the insertion stops with only the split done.
            if (sp == null || r2 == null) { // something went wrong - just abort.
                return;
            }
            endRange = r2;
            pending.add(endRange);
            Node firstItem = listEditOp.getSplitListItem();
            Node secondItem = listEditOp.getNewList();

            // Step 2: Insert the new node at the split point
            ensureSplitOp();
            splitOp.setPositionValue(sp);
            splitOp.setTextNode(text);
            splitOp.doEdit();
            startRange = splitOp.computeBlockRange();
            pending.add(startRange);


            // check if items can be merged afterwards.
            Node nxt = toolkit.getNextListItem(firstItem);
            Node prv = toolkit.getPreviousListItem(secondItem);
            // Merging is tried only when items remain between the two split halves, i.e. the
            // inserted node produced extra items.
            if (nxt != null && prv != null && nxt != secondItem) {
                // pre-handling, prepare joining of list items
                BlockRange rn = null;
                rn = findBlockAdjacent(nxt, false);
                if (rn != null) {
                    ensureJoinOp();
                    joinOp.setBlock(rn);
                    joinOp.setPreserveSpacing(getReplaceNbsp());
                    joinOp.doEdit();
                }
                rn = findBlockAdjacent(prv, true);
                if (rn != null) {
                    ensureJoinOp();
                    joinOp.setBlock(rn);
                    joinOp.setPreserveSpacing(getReplaceNbsp());
                    joinOp.doEdit();
                }
                // now attempt a merge
                BlockRange end1 = toolkit.getLastBlock(firstItem);
                BlockRange end2 = findTrailingBlock(end1);
                BlockRange bgn1 = toolkit.getFirstBlock(secondItem);
                BlockRange bgn2 = findLeadingBlock(bgn1);

                // deactivate these ranges while the list items are merged
                CaretRange.deactivate(end1, true);
                CaretRange.deactivate(end2, true);
                CaretRange.deactivate(bgn1, true);
                CaretRange.deactivate(bgn2, true);

                ensureListOp();
                listOp.setListItem(nxt);
                listOp.doEdit();

                // re-activate the blocks.
                CaretRange.reactivate(end1);
                CaretRange.reactivate(end2);
                CaretRange.reactivate(bgn1);
                CaretRange.reactivate(bgn2);

                // merge the blocks at the former item boundaries
                mergeBlocks(end1, end2, bgn1, bgn2);
            }
        }
    }


    private void mergeBlocks(BlockRange sel1, BlockRange sel2, BlockRange sel3, BlockRange sel4) {

        if (sel1 == null || sel2 == null || sel3 == null || sel4 == null) {
            return;
        }
        ensureMergeOp();
        mergeOp.setReverse(false);
        // If the second and fourth blocks touch, one merge is enough; otherwise the pairs 1+2 and
        // 4+3 are merged separately, with the later pair deactivated during the first merge.
        if (sel2.isAdjacentTo(sel4)) {
            // try the first ones
            mergeOp.setFirstBlock(sel1);
            mergeOp.setSecondBlock(sel2);
            mergeOp.doEdit();
        } else {
            // deactivate both ranges while the first pair is merged
            sel4.setDeactivated(true);
            sel3.setDeactivated(true);
            mergeOp.setFirstBlock(sel1);
            mergeOp.setSecondBlock(sel2);
            mergeOp.doEdit();
            sel4.activate();
            sel3.activate();
            // then merge 4 and 3
            mergeOp.setFirstBlock(sel4);
            mergeOp.setSecondBlock(sel3);
            mergeOp.doEdit();
        }
    }


    private void insertIntoEmpty(BlockRange block, BoundaryPoint sp, Node text) {

        Node lst = findOrCreateList(block, text);
        if (lst == null) {
            return;
        }
        // The text node is appended to the list before the list itself is inserted at the
        // position.
        lst.appendChild(text);
        ensurePending();
        ensureInsertOp();
        insertOp.setPositionValue(sp);
        insertOp.setTextNode(lst);
        insertOp.setReplaceNbsp(getReplaceNbsp());
        insertOp.doEdit();
        startRange = insertOp.computeBlockRange();
        endRange = insertOp.getBlockRangeOrDefault();
    }


    /**
     * Returns the list node that the block navigator finds for the reference node, or a new list element
     * if there is none and a list configuration is available.
     *
     * @param refNode A reference node
     */
    private Node findOrCreateList(BlockRange block, Node refNode) {

        BlockNavigator nav = getBlockRange();
        if (nav != null) {
            Node lst = nav.getParentBlock(refNode);
            if (lst != null) {
                return lst;
            }
        }
        ListStyleProvider config = editKit.getListConfig();
        if (config != null) {
            // A new list uses the configured default style as element name; with no configuration
            // nothing is inserted.
            return editKit.createElement(block.getParagraphContainer(), config.getDefaultStyle());
        }
        return null;
    }


    /**
     * Returns the block at the start or the end of the given list item, descending into nested lists.
     */
    private BlockRange findBlockAdjacent(Node node, boolean after) {

        if (node == null) {
            return null;
        }
        CaretRange nb = editKit.getBlockLevelIterator().edgeIn(node, after);
        if (nb == null) {
            if (after) {
                // With no block inside the node, an empty range at its end or start is used
                // instead.
                return new BlockRange(node, BoundaryPoint.maxOffset(node), editKit);
            } else {
                return new BlockRange(node, 0, editKit);
            }
        } else if (nb instanceof BlockRange) {
            return (BlockRange) nb;
        } else {
            Node list = nb.getNode();
            if (getListToolkit().isList(list)) {
                // Descends into a nested list, taking its last item for the start edge and its
                // first item for the end edge.
                return findBlockAdjacent(getListToolkit().getListItem(list, !after), after);
            }
        }
        return null;
    }


    /**
     * Finds a trailing block.
     * This may be either a block or an inline item.
     *
     * @param blockStart The block that groups all items to be checked.
     */
    private BlockRange findTrailingBlock(BlockRange blockStart) {

        if (blockStart == null) {
            return null;
        }
        CaretRange nb = editKit.getEditableElementIterator().nextFrom(blockStart.getEndContainer(),
                blockStart.getEndOffset(), ResizeFlags.STANDARD);
        if (isInlineBoundary(nb)) {
            return new BlockRange(nb.getEndContainer(), nb.getEndOffset(), editKit);
        }
        return null;
    }


    /**
     * Finds a leading block.
     * This may be either a block or an inline item.
     *
     * @param blockEnd The block that groups all items to be checked.
     */
    private BlockRange findLeadingBlock(BlockRange blockEnd) {

        if (blockEnd == null) {
            return null;
        }
        CaretRange nb = editKit.getEditableElementIterator().previousFrom(blockEnd.getStartContainer(),
                blockEnd.getStartOffset(), ResizeFlags.STANDARD);
        if (isInlineBoundary(nb)) {
            return new BlockRange(nb.getStartContainer(), nb.getStartOffset(), editKit);
        }
        return null;
    }


    /**
     * Checks if the boundary is located either at a block node, at an inline node, or at generated content.
     */
    private boolean isInlineBoundary(Range dn) {

        // Only CaretRange instances are accepted; other Range types fail the cast.
        CaretRange nb = (CaretRange) dn;
        if (null == nb || !nb.isValid()) {
            return false;
        }
        if (nb.isBlockBoundary()) { // block boundary
            return true;
        }

        // Nodes that are nested inside inline elements and nodes that are located in a text node require separate checks.
        Node node = nb.getBoundaryNode();
        if (nb.isBeforeNode()) { // If before boundary
            return (editKit.isInline(node) && (editKit.isReplacedElement(node) || editKit.isGeneratedContent(node)));
        } else {
            return (editKit.isGeneratedContentBeforeInline(node) || editKit.isGeneratedContentAfterInline(node));
        }
    }


    private void resetRanges() {
        startRange = null;
        endRange = null;
    }


    private void releaseResources() {

        editKit = null;
        if (pending != null) {
            pending.clear();
        }
    }


    /**
     * Every call adds the current items list to pending, so repeated calls in one edit add it
     * repeatedly; pending is cleared on release.
     */
    private void ensurePending() {
        if (pending == null) {
            pending = new java.util.ArrayList();
        }
        List items = getItems();
        if (items != null) {
            pending.add(items);
        }
    }


    private void ensureListEdit() {
        if (listEditOp == null) {
            // Inner operations share the pending list so the ranges collected here are kept up to
            // date during their edits.
            listEditOp = new ListItemSplitEdit(editKit);
            listEditOp.setItems(pending);
            listEditOp.setForced(true);
        }
    }


    private void ensureSplitOp() {
        if (splitOp == null) {
            splitOp = new ChildInsertion(editKit);
            splitOp.setItems(pending);
        }
    }


    private void ensureJoinOp() {
        if (joinOp == null) {
            joinOp = new SingleNbspCleanup(editKit);
            joinOp.setItems(pending);
        }
    }


    private void ensureListOp() {
        if (listOp == null) {
            listOp = new CellMergeOperation(editKit);
            listOp.setItems(pending);
        }
    }


    private void ensureMergeOp() {
        if (mergeOp == null) {
            mergeOp = new BlockMerger(editKit);
            mergeOp.setItems(pending);
        }
    }


    private void ensureInsertOp() {
        if (insertOp == null) {
            insertOp = new DefaultTableConfig(editKit);
            insertOp.setItems(pending);
        }
    }

}
