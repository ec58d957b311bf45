/*
 * Inserts a node at a block position, then repairs the blocks around it. doEdit runs a fixed
 * sequence: it may move the position out of an empty block, splits the block there with
 * BlockSplitter, and inserts the node with ChildInsertion. It then finds the outer blocks of the
 * inserted content, resets and cleans their formats, and post-formats inline fragments. Last, it
 * merges or deletes the leftover halves of the split block. Per-run state lives in fields that
 * clearState wipes in a finally block. The sub-edits are created lazily, reused across runs, and
 * all share affectedObjects as their tracked ranges.
 */
package com.dallator.edf.block;

import com.dallator.editor.XMLEditorKit;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.IterationMode;
import com.dallator.editor.BlockRangeFinder;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.format.FormatManager;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.inline.SingleNbspCleanup;
import com.dallator.edf.inline.LineBreakCleanup;
import com.dallator.edf.inline.InlineFormatting2;
import com.dallator.edf.inline.InlinePostFormatter;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.edf.rootblock.RootBlockFormatting;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * An operation inserting a node at a block position.
 *
 */
public class BlockInsertion extends PositionedEditOperation {

    /**
     * Action values for the split halves: MODE_NONE leaves the half alone, MODE_PARTIAL merges it
     * with the neighbouring paragraph, and MODE_FULL deletes it.
     */
    private final static int MODE_NONE = 0;

    private final static int MODE_PARTIAL = 1;

    private final static int MODE_FULL = 2;

    /**
     * Range of the inserted node. It is kept after doEdit so computeBlockRange can report it, and
     * it is only reset at the start of the next run.
     */
    private CaretRange insertedRange;

    /**
     * Selection produced by the split, or a copy of insertedRange when no split happened. Like
     * insertedRange, it survives clearState.
     */
    private CaretRange resultRange;

    private XMLEditorKit editorKit;

    private BlockRangeFinder blockIterator;

    /**
     * Shared list handed to every sub-edit as its tracked ranges. It holds the caller's items
     * list, resultRange and insertedRange.
     */
    private ArrayList<Object> affectedObjects;

    /**
     * First and second halves produced by BlockSplitter. Both stay null when the target block was
     * empty and no split ran.
     */
    private BlockRange startBlock;

    private BlockRange endBlock;

    /**
     * startBlockFull is isFullBlock(startBlock). endBlockPartial is the negation of
     * isFullBlock(endBlock).
     */
    private boolean startBlockFull;

    private boolean endBlockPartial;

    /**
     * Outer blocks of the inserted content, set by findCommonBlockRange. startParagraph and
     * endParagraph are the same blocks, trimmed so they no longer overlap the split halves.
     */
    private CaretRange rangeStart;

    private BlockRange startParagraph;

    private CaretRange rangeEnd;

    private BlockRange endParagraph;

    /**
     * True when rangeStart and rangeEnd are different blocks, so the formatting passes must walk
     * the blocks between them.
     */
    private boolean spansBlocks;

    private int startAction;

    private int endAction;

    /**
     * Scratch list reused by postFormatInlines and cleared after each run.
     */
    private ArrayList blockFragments;

    /**
     * Sub-edits are built on first use with the editor kit current at that moment. They are kept
     * for later runs, which is why setEditorKit forwards to them.
     */
    private ChildInsertion insertEdit;

    private BlockSplitter splitEdit;

    private BlockDeletionAction deleteEdit;

    private BlockMerger formatEdit;

    private BlockFormatAction paragraphFormatEdit;

    private SingleNbspCleanup clearEdit;

    private LineBreakCleanup inlineClearEdit;

    private InlineFormatting2 inlineEdit;

    private RootBlockFormatting rootBlockEdit;

    /**
     * Creates a new undefined block insertion operation.
     */
    public BlockInsertion() {
        // The cast picks the XMLEditorKit constructor. An editor kit must be set before doEdit,
        // because doEdit dereferences getEditorKit() right away.
        this((XMLEditorKit) null);
    }

    /**
     * Creates a new block insertion operation.
     *
     * @param editorKit the editor kit to work on.
     */
    public BlockInsertion(XMLEditorKit editorKit) {
        super(editorKit, "Block Insertion");
        startAction = MODE_NONE;
        endAction = MODE_NONE;
    }

    /**
     * Sets the editor kit to work on.
     *
     * @param editorKit the editor kit to work on.
     */
    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        // Forwards the kit only to sub-edits that already exist; ones built later take it from the
        // editorKit field.
        if (insertEdit != null) insertEdit.setEditorKit(editorKit);
        if (splitEdit != null) splitEdit.setEditorKit(editorKit);
        if (deleteEdit != null) deleteEdit.setEditorKit(editorKit);
        if (formatEdit != null) formatEdit.setEditorKit(editorKit);
        if (paragraphFormatEdit != null) paragraphFormatEdit.setEditorKit(editorKit);
        if (clearEdit != null) clearEdit.setEditorKit(editorKit);
        if (inlineClearEdit != null) inlineClearEdit.setEditorKit(editorKit);
        if (inlineEdit != null) inlineEdit.setEditorKit(editorKit);
        if (rootBlockEdit != null) rootBlockEdit.setEditorKit(editorKit);
    }

    /**
     * Returns the range of the inserted object.
     *
     * @return the inserted object range.
     */
    @Override
    public CaretRange computeBlockRange() {
        if (insertedRange != null) {
            // Returns a clone, so callers cannot move the stored range. It is null before any
            // successful insertion.
            return (CaretRange) insertedRange.cloneRange();
        } else {
            return null;
        }
    }

    /**
     * Returns a copy of the split or inserted range.
     */
    @Override
    public CaretRange getBlockRangeOrDefault() {
        if (resultRange != null) {
            return (CaretRange) resultRange.cloneRange();
        } else {
            return null;
        }
    }

    /**
     * Performs the insertion edit.
     */
    @Override
    public void doEdit() {
        // Clears the previous run's results first, so a run that inserts nothing reports null from
        // both getters.
        resetSelection();

        try {
            editorKit = getEditorKit();
            blockIterator = editorKit.getBlockLevelIterator();
            BoundaryPoint position = getPositionValue();
            // May move position in place before the split, so the split and the insertion both use
            // the adjusted point.
            adjustInsertionPoint(position);
            Node node = getTextNode();

            if (position != null && node != null) {

                // Must run before the split, because initSplitEdit hands this list to the
                // splitter.
                initAffectedList();

                // Returns the split position, the original position for an empty block, or null
                // when the split produced no position or selection. insertNodeAt ignores a null
                // point.
                BoundaryPoint insertion = splitBlocksForInsertion(position);
                insertNodeAt(insertion, node);

                // insertedRange stays null when the insertion was skipped, for example at a node
                // restricted for INSERT. All later steps are then skipped.
                if (insertedRange != null) {

                    // Added to the shared list so the sub-edits that run later receive it among
                    // their tracked ranges.
                    affectedObjects.add(insertedRange);

                    // Ordering matters here. computeActions reads startParagraph and endParagraph
                    // set by adjustBlockBoundaries, and needsInlineFormatting reads the actions.
                    // Merges and deletes come last, so the formatting passes still see the split
                    // halves.
                    findCommonBlockRange();
                    if (rangeStart != null && rangeEnd != null) {

                        adjustBlockBoundaries();
                        applyFormatsToSelection();

                        computeActions();
                        postFormatInlines();
                        applyRootFormatsToSelection();

                        applyPendingEdits();
                    }

                }

            }

        } finally {
            // Runs even if a sub-edit throws, so no block references leak into the next run.
            // insertedRange and resultRange are deliberately left for the getters.
            clearState();
        }
    }

    private void adjustInsertionPoint(BoundaryPoint position) {
        // Finds the innermost paragraph around the position and checks whether an empty block
        // element spans its whole contents. If it does, the position jumps to the paragraph start
        // when the empty node lies at or after the position, otherwise to the paragraph end.
        // Example: position at offset 2 of the paragraph with the empty node at index 0 gives a
        // negative compare, so the position moves to the end.
        if (position != null) {
            Node paragraph = findParagraph(position);
            if (paragraph != null) {
                BlockRange range = new BlockRange(editorKit);
                range.selectNodeContents(paragraph);
                Node node = findEmptyBlockNode(range);
                if (node != null) {
                    if (BoundaryPoint.compare(node.getParentNode(), DomUtil.indexOf(node), position.getNode(), position.getOffset()) >= 0) {
                        position.moveTo(range.getStartPosition());
                    } else {
                        position.moveTo(range.getEndPosition());
                    }
                }
            }
        }
    }

    /**
     * Returns the paragraph node around the specified position.
     */
    private Node findParagraph(BoundaryPoint position) {
        // Walks from the position's node up through its ancestors and returns the first paragraph
        // element, so the innermost one wins. Returns null when no ancestor is a paragraph.
        for (Node node = position.getNode(); node != null; node = node.getParentNode()) {
            if (editorKit.isParagraphElement(node)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns the node of the empty block covering the specified range.
     */
    private Node findEmptyBlockNode(BlockRange range) {
        if (range != null) {
            // Looks up the editable element at the range start. It is accepted only if it ends at
            // or before the range end and is an empty block element.
            CaretRange result = editorKit.getEditableElementIterator().getElementAt(range.getStartContainer(), range.getStartOffset(), ResizeFlags.STANDARD);
            if (result != null && BoundaryPoint.compare(range.getEndContainer(), range.getEndOffset(), result.getEndContainer(), result.getEndOffset()) >= 0 && editorKit.isEmptyBlockElement(result)) {
                return result.getSingleNode();
            }
        }
        return null;
    }

    /**
     * Splits the blocks at the specified position to prepare insertion.
     */
    private BoundaryPoint splitBlocksForInsertion(BoundaryPoint position) {
        if (position != null) {
            // Determines the block at the position. An empty block is returned unsplit, leaving
            // startBlock and endBlock null.
            BlockRange block = editorKit.getBlockToolkit().determineBlock(position);

            // return immediately for empty block
            if (block.isEmptyBlock())
                return position;

            // split blocks
            initSplitEdit();
            splitEdit.setSplitBlock(block);
            splitEdit.setSplitPosition(position);

            // Forces the split unless the position is at the block's first position; a block for
            // which isSingleNBSP2 is true is always force-split.
            splitEdit.setForceSplit(!block.isAtFirstPosition(position)
                    || block.isSingleNBSP2());
            splitEdit.setSilent(isSilent());

            // prepare splitter for partial block elements
            if (blockIterator.findMatchingContainer(block, IterationMode.FRAME_OPTIONS) != null) {
                // Paragraph mode and split stage 1 are used when the block has a container matched
                // by FRAME_OPTIONS, and 0 otherwise.
                splitEdit.setParagraphMode(1);
                splitEdit.setSplitStage(1);
            } else {
                splitEdit.setParagraphMode(0);
                splitEdit.setSplitStage(0);
            }

            // do the split
            splitEdit.doEdit();

            // Both the split position and the selection copy are needed. If either is missing,
            // null is returned and no node is inserted.
            BoundaryPoint result = splitEdit.getSplitPosition();
            CaretRange insertion = splitEdit.getSelectionCopy();
            if (result != null && insertion != null) {
                resultRange = insertion;
                affectedObjects.add(resultRange);
                startBlock = splitEdit.getFirstBlock();
                endBlock = splitEdit.getSecondBlock();
                startBlockFull = isFullBlock(startBlock);
                endBlockPartial = !isFullBlock(endBlock);
                return result;
            }
        }
        return null;
    }

    /**
     * Returns true if the specified block is a full block.
     */
    private boolean isFullBlock(final BlockRange block) {
        // A half counts as full only when isSingleNBSP2 holds and the block is not restricted
        // against DELETE.
        return block.isSingleNBSP2() && !editorKit.isRestrictedElement(block, false, CssFlagMatcher.DELETE);
    }

    private void insertNodeAt(BoundaryPoint insertion, Node node) {
        // A silent run skips the INSERT restriction check on the insertion node.
        if (insertion != null && node != null && (isSilent() || !editorKit.isRestrictedNode(insertion.getNode(), true, CssFlagMatcher.INSERT))) {
            // endBlock is attached only for the duration of the child insertion and detached right
            // after it. When no split ran, endBlock is null here.
            CaretRange.attach(endBlock, true);
            initInsertEdit();
            insertEdit.setTextNode(node);
            insertEdit.setPositionValue(insertion);
            insertEdit.doEdit();
            CaretRange.detach(endBlock);
            insertedRange = insertEdit.computeBlockRange();
            // Without a split there is no result range yet, so a copy of the inserted range
            // becomes the result and is tracked too.
            if (resultRange == null) {
                resultRange = new CaretRange(insertedRange);
                affectedObjects.add(resultRange);
            }
        }
    }

    /**
     * Sets rangeStart and rangeEnd only for a non-collapsed insertion whose first and last blocks
     * are the same or in document order, and whose first and last blocks have the same parent block.
     */
    private void findCommonBlockRange() {
        // A collapsed insertion leaves rangeStart and rangeEnd null, and doEdit then stops after
        // inserting.
        if (!insertedRange.getCollapsed()) {
            // The start point is looked up with the first flag false and the end point with it
            // true. The check below accepts the pair only if it is the same block or the end block
            // starts at or after the start block's end.
            CaretRange range1 = blockIterator.findBlockAtPosition(insertedRange.getStartPoint(), false, false);
            CaretRange range2 = blockIterator.findBlockAtPosition(insertedRange.getEndPoint(), true, false);
            if (range1 != null && range2 != null) {
                if (range1.isSameRange((Range) range2) || BoundaryPoint.compare(range2.getStartContainer(), range2.getStartOffset(), range1.getEndContainer(), range1.getEndOffset()) >= 0) {
                    CaretRange range3 = blockIterator.getBlockOf(range1);
                    // The parents of the first and last blocks must be equal.
                    CaretRange range4 = blockIterator.getBlockOf(range2);
                    if (range3 != null && range4 != null) {
                        if (range3.equals(range4)) {
                            rangeStart = range1;
                            rangeEnd = range2;
                        }
                    }
                }
            }
        }
    }

    private void adjustBlockBoundaries() {
        // Single-block case: startParagraph and endParagraph refer to the same object. It is
        // trimmed to end at startBlock's end and start at endBlock's start, then reset to the
        // default paragraph format if it lies on an element boundary.
        if (rangeStart.isSameRange((Range) rangeEnd)) {
            if (rangeStart instanceof BlockRange && rangeEnd instanceof BlockRange) {
                startParagraph = (BlockRange) rangeStart;
                endParagraph = (BlockRange) rangeStart;
                if (startBlock != null && DomDisplayUtils.intersects(startBlock, startParagraph)) {
                    startParagraph.setStartPoint(startBlock.getEndPosition());
                    endParagraph.setStartPoint(startBlock.getEndPosition());
                }
                if (endBlock != null && DomDisplayUtils.intersects(endParagraph, endBlock)) {
                    startParagraph.setEndPoint(endBlock.getStartPosition());
                    endParagraph.setEndPoint(endBlock.getStartPosition());
                }
                if (startParagraph.isElementBoundary()) {
                    CaretRange.attach(endBlock, true);
                    resetParagraphFormat(startParagraph);
                    endParagraph.setRange(startParagraph);
                    CaretRange.detach(endBlock);
                }
            }
        } else {
            // Multi-block case: each outer block is trimmed against its own split half and reset
            // when it lies on an element boundary. endBlock and rangeEnd stay attached during each
            // reset.
            spansBlocks = true;
            if (rangeStart instanceof BlockRange) {
                startParagraph = (BlockRange) rangeStart;
                if (startBlock != null && DomDisplayUtils.intersects(startBlock, startParagraph)) {
                    startParagraph.setStartPoint(startBlock.getEndPosition());
                }
                if (startParagraph.isElementBoundary()) {
                    CaretRange.attach(endBlock, true);
                    CaretRange.attach(rangeEnd, true);
                    resetParagraphFormat(startParagraph);
                    CaretRange.detach(endBlock);
                    CaretRange.detach(rangeEnd);
                }
            }
            if (rangeEnd instanceof BlockRange) {
                endParagraph = (BlockRange) rangeEnd;
                if (endBlock != null && DomDisplayUtils.intersects(endParagraph, endBlock)) {
                    endParagraph.setEndPoint(endBlock.getStartPosition());
                }
                if (endParagraph.isElementBoundary()) {
                    CaretRange.attach(endBlock, true);
                    resetParagraphFormat(endParagraph);
                    CaretRange.detach(endBlock);
                }
            }
            // Resets every paragraph strictly between rangeStart and rangeEnd that lies on an
            // element boundary. rangeEnd is attached during each reset because it is the loop's
            // stop marker.
            CaretRange range1 = blockIterator.findBlock(rangeStart, false);
            while (range1 != null && !range1.isSameRange((Range) rangeEnd)) {
                if (editorKit.isParagraph(range1) && ((BlockRange) range1).isElementBoundary()) {
                    CaretRange.attach(endBlock, true);
                    CaretRange.attach(rangeEnd, true);
                    resetParagraphFormat((BlockRange) range1);
                    CaretRange.detach(endBlock);
                    CaretRange.detach(rangeEnd);
                }
                range1 = blockIterator.findBlock(range1, false);
            }
        }
    }

    private void applyFormatsToSelection() {
        // Auto-update is switched on for both bounds before the cleanup edits run, and it is not
        // switched off again in this class.
        rangeStart.setAutoUpdate(true);
        rangeEnd.setAutoUpdate(true);

        // Spanning: rangeStart, each following sibling block up to rangeEnd, then rangeEnd itself.
        // Otherwise only rangeStart is processed.
        if (spansBlocks) {
            applyFormatsRecursively(rangeStart);
            CaretRange range = blockIterator.findNextBlock(rangeStart);
            while (range != null && !range.isSameRange((Range) rangeEnd)) {
                applyFormatsRecursively(range);
                range = blockIterator.findNextBlock(range);
            }
            applyFormatsRecursively(rangeEnd);
        } else {
            applyFormatsRecursively(rangeStart);
        }
    }

    /**
     * Depth first: the range itself is handled before each of its child blocks, and each child's
     * subtree is handled before the next sibling.
     */
    private void applyFormatsRecursively(Range range) {
        if (range != null) {
            applyFormatsToRange(range);
            CaretRange block = blockIterator.findFirstChildBlock(range);
            while (block != null) {
                applyFormatsRecursively(block);
                block = blockIterator.findNextBlock(block);
            }
        }
    }

    private void applyFormatsToRange(Range range) {
        if (range instanceof BlockRange) {
            BlockRange blockRange = (BlockRange) range;
            // Blocks without inline content get SingleNbspCleanup, working from the end; the
            // others get LineBreakCleanup.
            if (!blockRange.hasInlineContent2()) {
                initClearEdit();
                clearEdit.setBlock(blockRange);
                clearEdit.doEdit();
            } else {
                initInlineClearEdit();
                inlineClearEdit.setBlock(blockRange);
                inlineClearEdit.doEdit();
            }
        }

        // For every non-root range, the parent format of each root block format is applied
        // unconditionally. The cast assumes the range comes from the block iterator as a
        // CaretRange.
        if (!editorKit.isRootElement(range)) {
            int rootFormatCount = editorKit.getRootBlockFormatCount();
            if (rootFormatCount > 0) {
                initRootBlockEdit();
                rootBlockEdit.setRange((CaretRange) range);
                for (int i = 0; i < rootFormatCount; i++) {
                    FormatValue rootFormat = editorKit.getRootBlockFormat(i);
                    rootBlockEdit.setFormat(rootFormat.getParentFormat());
                    rootBlockEdit.doEdit();
                }
            }
        }
    }

    private void computeActions() {
        // The start half is merged when merging is enabled and a start paragraph exists; otherwise
        // it is deleted if isSingleNBSP2 holds. Example: merging off and startBlock single NBSP
        // gives MODE_FULL, so it is deleted later.
        if (startBlock != null) {
            if (isMergeBlocks() && startParagraph != null) {
                startAction = MODE_PARTIAL;
            } else {
                if (startBlock.isSingleNBSP2()) {
                    startAction = MODE_FULL;
                }
            }
        }
        if (endBlock != null) {
            // In the single-block case endParagraph aliases startParagraph, so endAction stays
            // MODE_NONE and only the start merge runs. The end half is merged only when the
            // insertion spans blocks.
            if (isMergeBlocks() && endParagraph != null) {
                if (spansBlocks) {
                    endAction = MODE_PARTIAL;
                }
            } else {
                if (endBlock.isSingleNBSP2()) {
                    endAction = MODE_FULL;
                }
            }
        }
    }

    private void postFormatInlines() {
        // Collects the inserted range's block fragments and applies each format list of the inline
        // post formatter to them. The fragments are processed from last to first, and blocks
        // filtered out by needsInlineFormatting are skipped.
        if (isInlinePostFormatting() && insertedRange != null) {
            initBlockFragments();
            blockFragments.clear();
            editorKit.collectBlockFragments(insertedRange, blockFragments);
            int fragmentCount = blockFragments.size();
            if (fragmentCount > 0) {
                InlinePostFormatter formatter = editorKit.getInlineToolkit().getInlinePostFormatter();
                if (formatter.hasFormats()) {

                    // rangeStart and rangeEnd are attached with false while the inline edits run,
                    // because needsInlineFormatting compares fragment blocks against them.
                    CaretRange.attach(rangeStart, false);
                    CaretRange.attach(rangeEnd, false);

                    int formatCount = formatter.getFormatListCount();
                    initInlineEdit();
                    inlineEdit.setSilent(isSilent());

                    for (int i = fragmentCount - 1; i >= 0; i--) {

                        BlockFragment fragment = (BlockFragment) blockFragments.get(i);

                        BlockRange block = fragment.getBlock();
                        if (needsInlineFormatting(block)) {

                            inlineEdit.setBlock(block);
                            inlineEdit.setRange(fragment.getFragment());

                            for (int fi = 0; fi < formatCount; fi++) {
                                applyInlineFormats(formatter.getFormatList(fi));
                            }
                        }
                    }

                    CaretRange.detach(rangeStart);
                    CaretRange.detach(rangeEnd);
                }
            }
        }
    }

    private void applyInlineFormats(FormatManager formats) {
        // Applies the formats of one manager in index order. It reuses inlineEdit with the block
        // and range the caller set.
        for (int i = 0, length = formats.getFormatCount(); i < length; i++) {

            FormatValue format = formats.getFormat(i);
            inlineEdit.setFormat(format);
            inlineEdit.doEdit();
        }
    }

    private void applyRootFormatsToSelection() {
        // Runs only when both bounds are root elements, the case applyFormatsToRange skips.
        if (rangeStart != null && rangeEnd != null && editorKit.isRootElement(rangeStart) && editorKit.isRootElement(rangeEnd)) {

            rangeStart.setAutoUpdate(true);
            rangeEnd.setAutoUpdate(true);

            if (spansBlocks) {
                applyRootFormats(rangeStart);
                CaretRange range = blockIterator.findNextBlock(rangeStart);
                while (range != null && !range.isSameRange((Range) rangeEnd)) {
                    applyRootFormats(range);
                    range = blockIterator.findNextBlock(range);
                }
                applyRootFormats(rangeEnd);
            } else {
                applyRootFormats(rangeStart);
            }
        }
    }

    private void applyRootFormats(CaretRange range) {
        // Applies only valid root formats whose current value on the range is non-null and empty.
        // Formats the range already carries are left alone.
        int rootFormatCount = editorKit.getRootBlockFormatCount();
        if (rootFormatCount > 0) {
            initRootBlockEdit();
            rootBlockEdit.setRange(range);
            for (int i = 0; i < rootFormatCount; i++) {
                FormatValue rootFormat = editorKit.getRootBlockFormat(i);
                if (rootFormat.isValid()) {
                    FormatValue value = editorKit.getFormatForElement(range, rootFormat);
                    if (value != null && value.isEmpty()) {
                        rootBlockEdit.setFormat(rootFormat);
                        rootBlockEdit.doEdit();
                    }
                }
            }
        }
    }

    private boolean needsInlineFormatting(BlockRange block) {
        if (block != null) {
            if (block.isSameRange((Range) rangeStart)) {
                // At rangeStart, the fragment is skipped only when the start half will be merged,
                // it is not full, and the block is single NBSP. The rangeEnd check mirrors this
                // with endBlockPartial. Other blocks are always formatted, and a null block never
                // is.
                return startAction != MODE_PARTIAL || startBlockFull || !block.isSingleNBSP2();
            } else {
                if (block.isSameRange((Range) rangeEnd)) {
                    return endAction != MODE_PARTIAL || !endBlockPartial || !block.isSingleNBSP2();
                } else {
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    private void applyPendingEdits() {
        // The start action runs before the end action. endBlock and rangeEnd stay attached through
        // it, so the end action still sees current ranges.
        if (startAction != MODE_NONE) {
            CaretRange.attach(endBlock, true);
            CaretRange.attach(rangeEnd, true);
            switch (startAction) {

                case MODE_PARTIAL:
                    // For a single-block insertion into a non-full start half on an element
                    // boundary, an element-boundary endBlock is reset to the default paragraph
                    // format before merging. reverse is set to startBlockFull.
                    if (!spansBlocks && !startBlockFull && startBlock.isElementBoundary()) {
                        if (endBlock != null && endBlock.isElementBoundary()) {
                            resetParagraphFormat(endBlock);
                        }
                    }
                    initFormatEdit();
                    formatEdit.setFirstBlock(startBlock);
                    formatEdit.setSecondBlock(startParagraph);
                    formatEdit.setReverse(startBlockFull);
                    formatEdit.doEdit();
                    break;

                case MODE_FULL:
                    // rangeStart is attached only while startBlock is deleted.
                    CaretRange.attach(rangeStart, true);
                    initDeleteEdit();
                    deleteEdit.setRange(startBlock);
                    deleteEdit.setQuiet(isSilent());
                    deleteEdit.doEdit();
                    CaretRange.detach(rangeStart);
                    break;
            }
            CaretRange.detach(endBlock);
            CaretRange.detach(rangeEnd);
        }

        if (endAction != MODE_NONE) {
            switch (endAction) {

                case MODE_PARTIAL:
                    // Mirrors the start merge. Here endParagraph is merged with endBlock, and
                    // reverse follows endBlockPartial.
                    if (!spansBlocks && endBlockPartial && startBlock.isElementBoundary()) {
                        if (endBlock != null && endBlock.isElementBoundary()) {
                            resetParagraphFormat(startBlock);
                        }
                    }
                    initFormatEdit();
                    formatEdit.setFirstBlock(endParagraph);
                    formatEdit.setSecondBlock(endBlock);
                    formatEdit.setReverse(endBlockPartial);
                    formatEdit.doEdit();
                    break;

                case MODE_FULL:
                    initDeleteEdit();
                    deleteEdit.setRange(endBlock);
                    deleteEdit.setQuiet(isSilent());
                    deleteEdit.doEdit();
                    break;
            }
        }
    }

    private void resetParagraphFormat(BlockRange block) {
        // Applies the block toolkit's default paragraph format. quiet follows the silent flag, and
        // a null block is ignored.
        if (block != null) {
            initParagraphFormatEdit();
            paragraphFormatEdit.setBlock(block);
            paragraphFormatEdit.setFormat(getBlockToolkit().getDefaultParagraphFormat());
            paragraphFormatEdit.setQuiet(isSilent());
            paragraphFormatEdit.doEdit();
        }
    }

    private void resetSelection() {
        insertedRange = null;
        resultRange = null;
    }

    private void clearState() {
        // Resets everything doEdit derives per run. The shared lists are cleared rather than
        // replaced, because the cached sub-edits hold the same affectedObjects instance.
        editorKit = null;
        blockIterator = null;
        startBlock = null;
        endBlock = null;
        startBlockFull = false;
        endBlockPartial = false;
        spansBlocks = false;
        startAction = MODE_NONE;
        endAction = MODE_NONE;

        rangeStart = null;
        startParagraph = null;
        rangeEnd = null;
        endParagraph = null;

        if (affectedObjects != null) affectedObjects.clear();

        if (blockFragments != null) blockFragments.clear();
    }

    private void initAffectedList() {
        if (affectedObjects == null) affectedObjects = new ArrayList<Object>();

        List items = getItems();
        // Adds the caller's items list itself as one element, not its contents.
        if (items != null) affectedObjects.add(items);
    }

    private void initBlockFragments() {
        if (blockFragments == null) blockFragments = new ArrayList();
    }

    private void initInsertEdit() {
        if (insertEdit == null) {
            insertEdit = new ChildInsertion(editorKit);
            insertEdit.setTrackedRanges(affectedObjects);
            // Inserter, merger, cleanups and root formatter are always silent. The splitter and
            // inline formatter take the run's silent flag per call, and the deleter's quiet flag
            // is set per call.
            insertEdit.setSilent(true);
        }
    }

    private void initSplitEdit() {
        if (splitEdit == null) {
            splitEdit = new BlockSplitter(editorKit);
            splitEdit.setTrackedRanges(affectedObjects);
        }
    }

    private void initDeleteEdit() {
        if (deleteEdit == null) {
            deleteEdit = new BlockDeletionAction(editorKit);
            deleteEdit.setTrackedRanges(affectedObjects);
            deleteEdit.setMode(2);
        }
    }

    private void initFormatEdit() {
        if (formatEdit == null) {
            formatEdit = new BlockMerger(editorKit);
            formatEdit.setTrackedRanges(affectedObjects);
            formatEdit.setSilent(true);
        }
    }

    private void initParagraphFormatEdit() {
        if (paragraphFormatEdit == null) {
            paragraphFormatEdit = new BlockFormatAction(editorKit);
            paragraphFormatEdit.setTrackedRanges(affectedObjects);
        }
    }

    private void initClearEdit() {
        if (clearEdit == null) {
            clearEdit = new SingleNbspCleanup(editorKit);
            clearEdit.setTrackedRanges(affectedObjects);
            clearEdit.setFromEnd(true);
            clearEdit.setSilent(true);
        }
    }

    private void initInlineClearEdit() {
        if (inlineClearEdit == null) {
            inlineClearEdit = new LineBreakCleanup(editorKit);
            inlineClearEdit.setTrackedRanges(affectedObjects);
            inlineClearEdit.setSilent(true);
        }
    }

    private void initInlineEdit() {
        if (inlineEdit == null) {
            inlineEdit = new InlineFormatting2(editorKit);
            inlineEdit.setTrackedRanges(affectedObjects);
        }
    }

    private void initRootBlockEdit() {
        if (rootBlockEdit == null) {
            rootBlockEdit = new RootBlockFormatting(editorKit);
            rootBlockEdit.setTrackedRanges(affectedObjects);
            rootBlockEdit.setSilent(true);
        }
    }
}
