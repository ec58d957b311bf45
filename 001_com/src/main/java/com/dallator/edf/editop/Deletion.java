/*
 * Deletes one range or a list of ranges from an XML document, either removing content outright or,
 * when change tracking supplies a recorder, handing each range to a ChangeInsertion instead. For
 * each non-collapsed range it builds an ElementRange and may adjust word separators. It then
 * removes the inline fragments of the first and last blocks, deletes the whole elements between
 * them, merges the two edge blocks and cleans up the tracked changes it collected first. The
 * helper operations are created lazily and all share innerBoundaryContainerList, which is refilled
 * for each range. Across all ranges it records the earliest and latest caret positions, readable
 * through the collapsed-position getters after performEditOperation returns.
 */
package com.dallator.edf.editop;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockMerging;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.changes.ChangeCleanup;
import com.dallator.edf.changes.ChangeCollector;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.inline.InlineDeletion;
import com.dallator.edf.inline.WordSeparatorAdjuster;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeSet;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class Deletion extends AbstractDeletion {

    private boolean adjustWordSeparators;

    /**
     * Defaults to true and is forwarded to InlineDeletion for each edge-block fragment.
     */
    private boolean normalizeSpaces = true;

    private boolean preservePseudoContent;

    /**
     * Defaults to 3; resolvePreserveType may replace that value by 2 for a single call, and the
     * result is passed to ElementRangeDeletion.
     */
    private int tablePreserveType = 3;

    /**
     * Earliest caret candidate seen across all ranges of the current call; reset at the start of
     * performEditOperation and left in place afterwards so callers can read it.
     */
    private BoundaryPoint collapsedStartPosition;

    /**
     * Latest caret candidate seen across all ranges of the current call, kept the same way as the
     * start position.
     */
    private BoundaryPoint collapsedEndPosition;

    /**
     * Copied from the inherited getter at the start of each call and nulled in clearState, so the
     * helpers only run while performEditOperation is active; blockToolkit is handled the same way.
     */
    private XMLEditorKit editorKit;

    private BlockToolkit blockToolkit;

    /**
     * Read-only comment nodes for the current range set; the existing list is passed back into
     * collectReadOnlyCommentNodes, and it is cleared but kept after each call.
     */
    private List readOnlyNodes;

    /**
     * The same instance is handed to every helper that takes a boundary list, so it is cleared and
     * refilled rather than replaced; a new list would leave those helpers holding the old one.
     */
    private ArrayList innerBoundaryContainerList;

    /**
     * Each helper is created at most once per instance and reused across ranges and calls;
     * setEditorKit keeps their editor kit in step with this operation's.
     */
    private InlineDeletion inlineDeletion;

    private ElementRangeDeletion elementRangeDeletion;

    private BlockMerging blockMerging;

    private ChangeInsertion changeInsertion;

    private ChangeCleanup changeCleanup;

    private WordSeparatorAdjuster wordSeparatorAdjuster;

    /**
     * Passes a null editor kit; performEditOperation skips all work while getEditorKit returns
     * null.
     */
    public Deletion() {
        this(null);
    }

    public Deletion(XMLEditorKit inEditorKit) {
        super(inEditorKit, "Deletion");
    }

    public void setAdjustWordSeparators(boolean inAdjustWordSeparators) {
        adjustWordSeparators = inAdjustWordSeparators;
    }

    public boolean getAdjustWordSeparators() {
        return adjustWordSeparators;
    }

    public void setNormalizeSpaces(boolean inNormalizeSpaces) {
        normalizeSpaces = inNormalizeSpaces;
    }

    public boolean getNormalizeSpaces() {
        return normalizeSpaces;
    }

    public void setPreservePseudoContent(boolean inPreservePseudoContent) {
        preservePseudoContent = inPreservePseudoContent;
    }

    public boolean getPreservePseudoContent() {
        return preservePseudoContent;
    }

    public void setTablePreserveType(int inPreserveType) {
        tablePreserveType = inPreserveType;
    }

    public int getTablePreserveType() {
        return tablePreserveType;
    }

    /**
     * Forwards the new kit to every helper already created; helpers created later take the kit
     * copied at the start of performEditOperation.
     */
    public void setEditorKit(XMLEditorKit inEditorKit) {
        super.setEditorKit(inEditorKit);
        if (inlineDeletion != null) {
            inlineDeletion.setEditorKit(inEditorKit);
        }
        if (elementRangeDeletion != null) {
            elementRangeDeletion.setEditorKit(inEditorKit);
        }
        if (blockMerging != null) {
            blockMerging.setEditorKit(inEditorKit);
        }
        if (changeInsertion != null) {
            changeInsertion.setEditorKit(inEditorKit);
        }
        if (changeCleanup != null) {
            changeCleanup.setEditorKit(inEditorKit);
        }
        if (wordSeparatorAdjuster != null) {
            wordSeparatorAdjuster.setEditorKit(inEditorKit);
        }
    }

    /**
     * Earliest caret position recorded by the last performEditOperation, or null if no range
     * produced one.
     */
    public BoundaryPoint getCollapsedStartPosition() {
        return collapsedStartPosition;
    }

    public BoundaryPoint getCollapsedEndPosition() {
        return collapsedEndPosition;
    }

    /**
     * A single range takes precedence over the range list. Read-only comment nodes and the table
     * preserve type are computed once for the whole set before any deletion. clearState runs in
     * finally, so even an exception drops the kit references and empties the shared lists, while
     * the collapsed positions stay readable.
     */
    public void performEditOperation() {
        resetCollapsedPositions();
        try {
            editorKit = getEditorKit();
            blockToolkit = getBlockToolkit();
            if (editorKit != null && blockToolkit != null) {
                Range singleRange = getRange();
                if (singleRange != null) {
                    RangeSet rangeSet = new RangeSet(singleRange);
                    readOnlyNodes = (List) editorKit.getCommentToolkit().collectReadOnlyCommentNodes(rangeSet, readOnlyNodes, true);
                    deleteRange(singleRange, resolvePreserveType(rangeSet));
                }
                else {
                    Range[] ranges = getRangeList();
                    if (ranges != null) {
                        RangeSet rangeSet = new RangeSet(ranges);
                        readOnlyNodes = (List) editorKit.getCommentToolkit().collectReadOnlyCommentNodes(rangeSet, readOnlyNodes, true);
                        int preserveType = resolvePreserveType(rangeSet);
                        // Ranges are deleted from the last array entry to the first; for ranges in
                        // document order, later content changes before any earlier range is
                        // touched.
                        for (int i = ranges.length - 1; i >= 0; i--) {
                            deleteRange(ranges[i], preserveType);
                        }
                    }
                }
            }
        }
        finally {
            clearState();
        }
    }

    private void deleteRange(Range inRange, int inPreserveType) {
        if (inRange != null) {
            // A collapsed range deletes nothing and only offers its own boundaries as collapsed
            // positions.
            if (inRange.getCollapsed()) {
                updateCollapsedStart(BoundaryPoint.create(inRange, true));
                updateCollapsedEnd(BoundaryPoint.create(inRange, false));
            }
            else {
                // The range joins the refilled shared list, so the helpers see it next to the
                // caller's boundary containers.
                initBoundaryContainerList();
                innerBoundaryContainerList.add(inRange);
                ElementRange elementRange = new ElementRange(editorKit, inRange);
                // Word separator adjustment may move the end of inRange, so it runs before the
                // recorder check and before any fragment is taken.
                adjustRangeWordSeparators(elementRange, inRange);
                Recorder recorder = determineRecorder();
                if (recorder != null) { // Change tracking
                    // The whole range goes to ChangeInsertion and none of the deletion steps below
                    // run; the range's own boundaries become the collapsed candidates.
                    ensureChangeInsertion();
                    changeInsertion.setRange(new BoundaryContainer(inRange));
                    changeInsertion.setRecorder(recorder);
                    changeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
                    changeInsertion.performEditOperation();
                    updateCollapsedStart(BoundaryPoint.create(inRange, true));
                    updateCollapsedEnd(BoundaryPoint.create(inRange, false));
                }
                else { // Just delete
                    // Order matters: changes are collected while the content still exists, the
                    // edge fragments are removed before the elements between them, and merging
                    // then joins what is left of the first and last blocks.
                    elementRange.lock();
                    Block firstBlock = elementRange.getStartBlock(true);
                    Block lastBlock = elementRange.getEndBlock(false);
                    ArrayList changes = collectChanges(inRange);
                    deleteInlineRange(firstBlock, elementRange.getStartFragment(true));
                    deleteInlineRange(lastBlock, elementRange.getEndFragment(false));
                    deleteElementRange(elementRange.getStartElement(true), elementRange.getEndElement(true), inPreserveType);
                    mergeBlocks(inRange, firstBlock, lastBlock);
                    cleanupChanges(changes);
                    // A merge sets both positions from its boundary; they are computed from the
                    // surrounding blocks only when no merge ran and no earlier range set them.
                    if (collapsedStartPosition == null) {
                        updateCollapsedStart(computeCollapsedPosition(inRange, false));
                    }
                    if (collapsedEndPosition == null) {
                        updateCollapsedEnd(computeCollapsedPosition(inRange, true));
                    }
                }
            }
        }
    }

    /**
     * Runs only when both this operation's flag and the inline toolkit's flag are on. Element
     * range type 1 adjusts the start block against inRange and points the start fragment back at
     * the adjusted range; types 3, 6 and 7 adjust the end block's fragment and copy its end into
     * inRange. Any other type is left untouched.
     */
    private void adjustRangeWordSeparators(ElementRange inElementRange, Range inRange) {
        if (adjustWordSeparators && editorKit.getInlineToolkit().getAdjustWordSeparators()) {
            switch (inElementRange.getType()) {
                case 1:
                    ensureWordSeparatorAdjuster();
                    wordSeparatorAdjuster.adjust(inElementRange.getStartBlock(true), inRange);
                    BoundaryContainer startFragment = inElementRange.getStartFragment(true);
                    startFragment.setRange(inRange);
                    break;
                case 3:
                case 6:
                case 7:
                    BoundaryContainer endFragment = inElementRange.getEndFragment(true);
                    ensureWordSeparatorAdjuster();
                    wordSeparatorAdjuster.adjust(inElementRange.getEndBlock(true), endFragment);
                    inRange.setEnd(endFragment.getEndContainer(), endFragment.getEndOffset());
                    break;
            }
        }
    }

    /**
     * Skipped when the block or the fragment is null. After the inline deletion the block is
     * passed to BoundaryContainer.lock with true.
     */
    private void deleteInlineRange(Block inBlock, Range inRange) {
        if (inBlock != null && inRange != null) {
            ensureInlineDeletion();
            inlineDeletion.setBlock(inBlock);
            inlineDeletion.setRange(inRange);
            inlineDeletion.setReadOnlyNodes(readOnlyNodes);
            inlineDeletion.setNormalizeRange(getNormalizeRange());
            inlineDeletion.setNormalizeSpaces(normalizeSpaces);
            inlineDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
            inlineDeletion.performEditOperation();
            BoundaryContainer.lock(inBlock, true);
        }
    }

    /**
     * Skipped unless both boundary elements exist; the preserve type is the one resolved once for
     * the whole range set.
     */
    private void deleteElementRange(BoundaryContainer inStartElement, BoundaryContainer inEndElement, int inPreserveType) {
        if (inStartElement != null && inEndElement != null) {
            ensureElementRangeDeletion();
            elementRangeDeletion.setStartElement(inStartElement);
            elementRangeDeletion.setEndElement(inEndElement);
            elementRangeDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
            elementRangeDeletion.setTablePreserveType(inPreserveType);
            elementRangeDeletion.setReadOnlyNodes(readOnlyNodes);
            elementRangeDeletion.performEditOperation();
        }
    }

    /**
     * The merge runs forwards only when isDeletableSpaceBlock accepts the first block. Its merge
     * boundary is offered to both collapsed positions, so for a lone range both end up at that
     * boundary.
     */
    private void mergeBlocks(Range inRange, Block inFirstBlock, Block inLastBlock) {
        if (inFirstBlock != null && inLastBlock != null) {
            ensureBlockMerging();
            blockMerging.setFirstBlock(inFirstBlock);
            blockMerging.setSecondBlock(inLastBlock);
            blockMerging.setForwards(isDeletableSpaceBlock(inFirstBlock));
            blockMerging.setIgnoreReadOnly(getIgnoreReadOnly());
            blockMerging.performEditOperation();
            updateCollapsedStart(blockMerging.getMergeBoundary());
            updateCollapsedEnd(blockMerging.getMergeBoundary());
        }
    }

    /**
     * Returns null when the change toolkit has no collector; otherwise the changes inside the
     * normalized range.
     */
    private ArrayList collectChanges(Range inRange) {
        ArrayList result = null;
        ChangeToolkit changeToolkit = editorKit.getChangeToolkit();
        ChangeCollector changeCollector = changeToolkit.getChangeCollector();
        if (changeCollector != null && inRange != null) {
            result = (ArrayList) changeCollector.collect(changeToolkit.getNormalizedRange(inRange));
        }
        return result;
    }

    /**
     * Known collapsed positions are added to the shared boundary list that ChangeCleanup holds
     * before it runs; the list given to it may be null when no collector exists.
     */
    private void cleanupChanges(List inChangeList) {
        if (collapsedStartPosition != null) {
            innerBoundaryContainerList.add(collapsedStartPosition);
        }
        if (collapsedEndPosition != null) {
            innerBoundaryContainerList.add(collapsedEndPosition);
        }
        ensureChangeCleanup();
        changeCleanup.setChangeList(inChangeList);
        changeCleanup.performEditOperation();
    }

    /**
     * Example: with the default 3 and every row of one table covered, the result is 2; with 3 and
     * a partial selection, or with any other setting, the value is returned unchanged.
     */
    private int resolvePreserveType(RangeSet inRangeSet) {
        if (tablePreserveType == 3 && isWholeTableSelected(inRangeSet)) {
            return 2;
        }
        else {
            return tablePreserveType;
        }
    }

    /**
     * True only if the first range's start and the last range's end lie in the same table and
     * every row from getFirstRow through getNextRow is fully selected; an empty set, two different
     * tables or a table without rows give false.
     */
    private boolean isWholeTableSelected(RangeSet inRangeSet) {
        if (inRangeSet != null && !inRangeSet.isEmpty()) {
            Range firstRange = inRangeSet.getFirstRange();
            Range lastRange = inRangeSet.getLastRange();
            if (firstRange != null && lastRange != null) {
                TableToolkit tableToolkit = editorKit.getTableToolkit();
                Node startTable = tableToolkit.getTableForTableItem(firstRange.getStartContainer());
                Node endTable = tableToolkit.getTableForTableItem(lastRange.getEndContainer());
                if (startTable != null && startTable == endTable) {
                    Node row = tableToolkit.getFirstRow(startTable);
                    if (row != null) {
                        while (row != null) {
                            if (!isRowFullySelected(row, inRangeSet, tableToolkit)) {
                                return false;
                            }
                            row = tableToolkit.getNextRow(row);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks that the set covers the span from each edge cell's child index in its parent: cells
     * at indexes 0 and 4 give the span 0 to 5. A row without cells counts as not selected.
     */
    private boolean isRowFullySelected(Node inRow, RangeSet inRangeSet, TableToolkit inTableToolkit) {
        if (inRow != null) {
            Node firstCell = inTableToolkit.getFirstCell(inRow);
            if (firstCell != null) {
                Node lastCell = inTableToolkit.getLastCell(inRow);
                if (lastCell != null) {
                    return inRangeSet.contains(firstCell.getParentNode(), DOMToolkit.indexOf(firstCell), lastCell.getParentNode(), DOMToolkit.indexOf(lastCell) + 1);
                }
            }
        }
        return false;
    }

    /**
     * A space-only block is deletable unless preservePseudoContent is on and the block is
     * protected, or the editor kit restricts it with NO_DELETION; a block with other content gives
     * false.
     */
    private boolean isDeletableSpaceBlock(Block inBlock) {
        if (inBlock != null && inBlock.isSpaceOnly()) {
            if (preservePseudoContent && isProtectedBlock(inBlock)) {
                return false;
            }
            else if (editorKit.isRestrictedElement(inBlock, false, RestrictionSet.NO_DELETION)) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }
    }

    /**
     * By operator precedence this is true when the edit root is a list item (given a list
     * toolkit), or when a non-anonymous block has generated content before its element.
     */
    private boolean isProtectedBlock(Block inBlock) {
        if (inBlock != null) {
            ListToolkit listToolkit = editorKit.getListToolkit();
            return listToolkit != null && listToolkit.isListItem(inBlock.getEditRoot()) || !inBlock.isAnonymous() && editorKit.isGeneratedContentBefore(inBlock.getBlockElement());
        }
        else {
            return false;
        }
    }

    /**
     * Keeps the smallest point offered and ignores null, so with several ranges the start ends at
     * the earliest candidate: a stored point comparing greater than the new one is replaced.
     */
    private void updateCollapsedStart(BoundaryPoint inBoundaryPoint) {
        if (inBoundaryPoint != null) {
            if (collapsedStartPosition == null) {
                collapsedStartPosition = inBoundaryPoint;
            }
            else {
                if (collapsedStartPosition.compareTo(inBoundaryPoint) > 0) {
                    collapsedStartPosition = inBoundaryPoint;
                }
            }
        }
    }

    /**
     * Keeps the largest point offered and ignores null, so the end ends at the latest candidate
     * across all ranges.
     */
    private void updateCollapsedEnd(BoundaryPoint inBoundaryPoint) {
        if (inBoundaryPoint != null) {
            if (collapsedEndPosition == null) {
                collapsedEndPosition = inBoundaryPoint;
            }
            else {
                if (inBoundaryPoint.compareTo(collapsedEndPosition) > 0) {
                    collapsedEndPosition = inBoundaryPoint;
                }
            }
        }
    }

    /**
     * With inForwards false the search starts at the range start, with true at its end. A
     * block-level element is looked for first in direction inForwards, then the other way: a Block
     * yields its editable element's boundary, or the range point if it has none, and any other
     * element counts only if it is an empty block element. Failing that, the editable element
     * iterator is tried, previous then next when forwards, next then previous when backwards, and
     * the range point itself is the last resort.
     */
    private BoundaryPoint computeCollapsedPosition(Range inRange, boolean inForwards) {
        BoundaryPoint boundaryPoint = BoundaryPoint.create(inRange, !inForwards);
        BoundaryContainer previous = editorKit.getBlockLevelIterator().getElement(boundaryPoint, inForwards, false);
        if (previous instanceof Block) {
            BoundaryContainer editableElement = ((Block) previous).getEditableElement(boundaryPoint, !inForwards);
            return (editableElement != null ? editableElement.getBoundaryPoint(!inForwards) : boundaryPoint);
        }
        else if (previous != null) {
            BoundaryPoint emptyPosition = emptyBlockPosition(previous, inForwards);
            if (emptyPosition != null) {
                return emptyPosition;
            }
        }
        BoundaryContainer next = editorKit.getBlockLevelIterator().getElement(boundaryPoint, !inForwards, false);
        if (next instanceof Block) {
            BoundaryContainer editableElement = ((Block) next).getEditableElement(boundaryPoint, inForwards);
            return (editableElement != null ? editableElement.getBoundaryPoint(inForwards) : boundaryPoint);
        }
        else if (next != null) {
            BoundaryPoint emptyPosition = emptyBlockPosition(next, !inForwards);
            if (emptyPosition != null) {
                return emptyPosition;
            }
        }
        if (inForwards) {
            previous = editorKit.getEditableElementIterator().previous(inRange.getEndContainer(), inRange.getEndOffset(), EditableElementConfig.ALL);
            if (previous != null) {
                return previous.getEndBoundaryPoint();
            }
            next = editorKit.getEditableElementIterator().next(inRange.getEndContainer(), inRange.getEndOffset(), EditableElementConfig.ALL);
            if (next != null) {
                return next.getStartBoundaryPoint();
            }
        }
        else {
            next = editorKit.getEditableElementIterator().next(inRange.getStartContainer(), inRange.getStartOffset(), EditableElementConfig.ALL);
            if (next != null) {
                return next.getStartBoundaryPoint();
            }
            previous = editorKit.getEditableElementIterator().previous(inRange.getStartContainer(), inRange.getStartOffset(), EditableElementConfig.ALL);
            if (previous != null) {
                return previous.getEndBoundaryPoint();
            }
        }
        return boundaryPoint;
    }

    /**
     * Returns null for anything but an empty block element, so the caller keeps searching.
     */
    private BoundaryPoint emptyBlockPosition(BoundaryContainer inEmptyBlock, boolean inForward) {
        if (editorKit.isEmptyBlockElement(inEmptyBlock)) {
            return inEmptyBlock.getBoundaryPoint(!inForward);
        }
        return null;
    }

    /**
     * Called only at the start of performEditOperation, so the results outlive clearState.
     */
    private void resetCollapsedPositions() {
        collapsedStartPosition = null;
        collapsedEndPosition = null;
    }

    /**
     * The lists are emptied rather than dropped because the helpers keep references to
     * innerBoundaryContainerList.
     */
    private void clearState() {
        editorKit = null;
        blockToolkit = null;
        if (readOnlyNodes != null) {
            readOnlyNodes.clear();
        }
        if (innerBoundaryContainerList != null) {
            innerBoundaryContainerList.clear();
        }
    }

    /**
     * Clears the shared list in place, then adds the caller's boundary container list to it as a
     * single element when present.
     */
    private void initBoundaryContainerList() {
        if (innerBoundaryContainerList == null) {
            innerBoundaryContainerList = new ArrayList();
        }
        else {
            innerBoundaryContainerList.clear();
        }
        List boundaryContainerList = getBoundaryContainerList();
        if (boundaryContainerList != null) {
            innerBoundaryContainerList.add(boundaryContainerList);
        }
    }

    private void ensureInlineDeletion() {
        if (inlineDeletion == null) {
            inlineDeletion = new InlineDeletion(editorKit);
            inlineDeletion.setBoundaryContainerList(innerBoundaryContainerList);
        }
    }

    private void ensureElementRangeDeletion() {
        if (elementRangeDeletion == null) {
            elementRangeDeletion = new ElementRangeDeletion(editorKit);
            elementRangeDeletion.setBoundaryContainerList(innerBoundaryContainerList);
        }
    }

    private void ensureBlockMerging() {
        if (blockMerging == null) {
            blockMerging = new BlockMerging(editorKit);
            blockMerging.setBoundaryContainerList(innerBoundaryContainerList);
        }
    }

    private void ensureChangeInsertion() {
        if (changeInsertion == null) {
            changeInsertion = new ChangeInsertion(editorKit);
            changeInsertion.setBoundaryContainerList(innerBoundaryContainerList);
            // Every change this helper inserts gets the type "ro-edf-deletion".
            changeInsertion.setType("ro-edf-deletion");
        }
    }

    private void ensureChangeCleanup() {
        if (changeCleanup == null) {
            changeCleanup = new ChangeCleanup(editorKit);
            changeCleanup.setBoundaryContainerList(innerBoundaryContainerList);
        }
    }

    /**
     * Unlike the other helpers, the adjuster is given no boundary list.
     */
    private void ensureWordSeparatorAdjuster() {
        if (wordSeparatorAdjuster == null) {
            wordSeparatorAdjuster = new WordSeparatorAdjuster(editorKit);
        }
    }

}
