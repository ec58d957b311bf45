/*
 * Deletes the content between a start caret range and an end caret range by climbing the block
 * structure around them. Each level goes to the matching deletion: list, table, table row, row
 * group, or a generic root deletion for anything else. doEdit picks one of four strategies by how
 * the blocks at the two ends relate. Once a strategy's main deletion succeeds, it keeps deleting
 * enclosing blocks upward until one fails. The kit, toolkits and block iterator are cached in
 * fields only while doEdit runs, and the five sub-operations are created on first use and reused
 * across runs.
 */
package com.dallator.edf.editop;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.lists.ListRootDeletion;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.RootDeleteOperation;
import com.dallator.edf.tables.RowDeleteOperation;
import com.dallator.edf.tables.TableRowGroupDeletion;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import java.util.List;

import org.w3c.dom.ranges.Range;

class ElementRangeDeletion extends EditOperation {
    private CaretRange startRange;
    private CaretRange endRange;
    /**
     * Mode passed to the sub-operations by the main deletion and by deleteUpwards; the extension
     * checks pass 2 instead.
     */
    private int options;
    /**
     * Handed to every sub-operation, as its selection, rows or formats depending on the operation.
     */
    private List nodes;

    /**
     * Set at the start of doEdit and set back to null by endExecution, so these are only valid
     * during a run.
     */
    private XMLEditorKit kit;
    private ListToolkit listToolkit;
    private TableToolkit tableToolkit;
    private BlockRangeFinder blockIterator;

    /**
     * Created lazily by the ensure methods with the kit of the current run and kept for later
     * runs.
     */
    private RootDeletionOperation cellOp;
    private ListRootDeletion listOp;
    private RootDeleteOperation tableOp;
    private RowDeleteOperation rowOp;
    private TableRowGroupDeletion groupOp;


    /**
     * Creates a ElementRangeDeletion instance.
     */
    public ElementRangeDeletion() {
        this(null);
    }

    /**
     * Creates a ElementRangeDeletion instance.
     */
    public ElementRangeDeletion(final XMLEditorKit kit) {
        super(kit, "Element Range Deletion");
    }


    public void setStartRange(final CaretRange startRange) {
        this.startRange = startRange;
    }

    public CaretRange getStartRange() {
        return startRange;
    }

    public void setEndRange(final CaretRange endRange) {
        this.endRange = endRange;
    }

    public CaretRange getEndRange() {
        return endRange;
    }

    public void setOptions(final int options) {
        this.options = options;
    }

    public int getOptions() {
        return options;
    }

    public void setNodes(final List nodes) {
        this.nodes = nodes;
    }

    public List getNodes() {
        return nodes;
    }

    @Override
	public void setEditorKit(final XMLEditorKit kit) {
        // Existing sub-operations are switched to the new kit too. Ones not yet created take the
        // run's kit when doEdit creates them.
        super.setEditorKit(kit);

        if (cellOp != null) cellOp.setEditorKit(kit);
        if (listOp != null) listOp.setEditorKit(kit);
        if (tableOp != null) tableOp.setEditorKit(kit);
        if (rowOp != null) rowOp.setEditorKit(kit);
        if (groupOp != null) groupOp.setEditorKit(kit);
    }


    @Override
	public void doEdit() {
        beginExecution();
        try {
            kit = getEditorKit();
            listToolkit = getListToolkit();
            tableToolkit = getTableToolkit();

            // Nothing happens unless a kit is set, both ranges exist, and the end of endRange lies
            // strictly after the start of startRange. Equal positions therefore delete nothing.
            if (kit != null && startRange != null && endRange != null &&
                    BoundaryPoint.compare(endRange.getEndContainer(), endRange.getEndOffset(),
                            startRange.getStartContainer(), startRange.getStartOffset()) > 0) {
                // Both ranges are normalized before their blocks are looked up.
                CaretRange.normalize(startRange, true);
                CaretRange.normalize(endRange, true);
                blockIterator = kit.getBlockLevelIterator();
                final CaretRange firstBlock = blockIterator.getBlockOf(startRange);
                final CaretRange lastBlock = blockIterator.getBlockOf(endRange);
                if (firstBlock != null && lastBlock != null) {
                    // If both ends share one block, deletion stays within it. Otherwise the code
                    // tries a block shared by endRange and the first block, then one shared by
                    // startRange and the last block, and finally the kit's common ancestor of both
                    // ranges. If none of these is found, nothing is deleted.
                    if (firstBlock.isSameRange((Range) lastBlock))
                        deleteWithin(firstBlock);
                    else {
                        final CaretRange endCommon = blockIterator.findCommonBlock(endRange, firstBlock, false);
                        if (endCommon != null)
                            deleteAcrossEnd(firstBlock, endCommon);
                        else {
                            final CaretRange startCommon = blockIterator.findCommonBlock(startRange, lastBlock, false);
                            if (startCommon != null)
                                deleteAcrossStart(lastBlock, startCommon);
                            else {
                                final CaretRange caElement = kit.getCAElement(startRange, endRange);
                                if (caElement != null)
                                    deleteCommonAncestor(caElement);
                            }
                        }
                    }
                }
            }
        }
        finally {
            // Runs even when a sub-operation throws, so the cached fields never outlive the call.
            endExecution();
        }
    }

    private void deleteWithin(final CaretRange block) {
        if (applyOperation(block, startRange, endRange, options))
            deleteUpwards(block);
    }

    private void deleteAcrossEnd(final CaretRange block, final CaretRange other) {
        // canExtendEnd is evaluated first because it already runs mode-2 deletions on the levels
        // around endRange. Only when it succeeds does the main deletion end at other itself;
        // otherwise it ends at the block before other.
        final boolean canExtendEnd = canExtendEnd(block, other);
        if (applyOperation(block, startRange, canExtendEnd ? other : blockIterator.findPreviousBlock(other), options))
            deleteUpwards(block);
    }

    private void deleteAcrossStart(final CaretRange block, final CaretRange other) {
        // The start side is tested the same way: on success the deletion starts at other,
        // otherwise at the block after it.
        if (applyOperation(block, canExtendStart(block, other) ? other : blockIterator.findNextBlock(other), endRange, options))
            deleteUpwards(block);
    }

    private void deleteCommonAncestor(final CaretRange block) {
        final CaretRange startCommon = blockIterator.findCommonBlock(startRange, block, false);
        final CaretRange endCommon = blockIterator.findCommonBlock(endRange, block, false);
        // Both sides need a common block. The start test runs before the end test, because Java
        // evaluates arguments left to right and both tests change the document.
        if (startCommon != null && endCommon != null)
            if (applyOperation(block,
                                canExtendStart(block, startCommon)
                                        ? startCommon
                                        : blockIterator.findNextBlock(startCommon),
                                canExtendEnd(block, endCommon)
                                        ? endCommon
                                        : blockIterator.findPreviousBlock(endCommon),
                                options))
                deleteUpwards(block);
    }


    private boolean applyOperation(final CaretRange block,
                                   final CaretRange from,
                                   final CaretRange to,
                                   final int mode) {
        // Any null argument gives false without touching the document. deleteUpwards relies on
        // this to stop when getBlockOf returns null.
        if (block != null && from != null && to != null) {
            // The first matching kind wins: list, table, table row, row group, then the generic
            // case. For the structural operations, from and to are reduced to their selected
            // nodes; the generic one receives them as ranges.
            if (listToolkit.isList(block)) {
                ensureListOp();
                listOp.setFirstItem(DomDisplayUtils.getSelectedNode(from));
                listOp.setLastItem(DomDisplayUtils.getSelectedNode(to));
                listOp.setItems(getItems());
                listOp.setSilent(isSilent());
                listOp.setSelection(nodes);
                // The list deletion always runs with mode 1 whatever the mode argument is, and
                // success means a result of 1.
                listOp.setMode(1);
                listOp.doEdit();
                if (listOp.getResult() == 1)
                    return true;
            } else if (tableToolkit.isTable(block)) {
                ensureTableOp();
                tableOp.setFirstItem(DomDisplayUtils.getSelectedNode(from));
                tableOp.setLastItem(DomDisplayUtils.getSelectedNode(to));
                tableOp.setItems(getItems());
                tableOp.setSilent(isSilent());
                tableOp.setMode(mode);
                tableOp.setSelection(nodes);
                tableOp.setOperation(1);
                tableOp.doEdit();
                if (tableOp.getDeletability() == 1)
                    return true;
            } else if (tableToolkit.isTableRow(block)) {
                ensureRowOp();
                rowOp.setFirstCell(DomDisplayUtils.getSelectedNode(from));
                rowOp.setLastCell(DomDisplayUtils.getSelectedNode(to));
                rowOp.setItems(getItems());
                rowOp.setSilent(isSilent());
                // Row deletion turns a mode of 3 into 1 and keeps every other mode.
                rowOp.setMode(mode == 3 ? 1 : mode);
                rowOp.setSelection(nodes);
                rowOp.setOperation(1);
                rowOp.doEdit();
                if (rowOp.getDeletability() == 1)
                    return true;
            } else if (tableToolkit.isTableGroup(block)) {
                ensureGroupOp();
                groupOp.setFirstRow(DomDisplayUtils.getSelectedNode(from));
                groupOp.setLastRow(DomDisplayUtils.getSelectedNode(to));
                groupOp.setItems(getItems());
                groupOp.setSilent(isSilent());
                groupOp.setMode(mode);
                groupOp.setRows(nodes);
                groupOp.setAction(1);
                groupOp.doEdit();
                if (groupOp.getResult() == 1)
                    return true;
            } else {
                ensureCellOp();
                cellOp.setStartPoint(from);
                cellOp.setEndPoint(to);
                cellOp.setItems(getItems());
                cellOp.setSilent(isSilent());
                cellOp.setFormats(nodes);
                cellOp.setMode(1);
                cellOp.doEdit();
                // After a result of 1, success is reported only for a table cell in mode 2.
                // Otherwise the deletion runs again with mode 3 and the method ends with false, so
                // outside that cell case this branch never lets deleteUpwards continue.
                if (cellOp.getResult() == 1) {
                    if (tableToolkit.isTableCell(block) && mode == 2)
                        return true;
                    else {
                        cellOp.setMode(3);
                        cellOp.doEdit();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Walks upward from the block of startRange and applies a mode-2 deletion at each level, from
     * the range below it to the level's last child block. The parameter other is only checked for
     * null.
     */
    private boolean canExtendStart(final CaretRange block, final CaretRange other) {
        if (block != null && other != null) {
            CaretRange firstLevel = blockIterator.getBlockOf(startRange);
            CaretRange lastBlock = startRange;
            while (firstLevel != null) {
                CaretRange currentBlock = firstLevel;
                final CaretRange nextBlock = blockIterator.getBlockOf(firstLevel);
                final boolean operationSuccess = applyOperation(firstLevel, lastBlock, blockIterator.findLastChildBlock(firstLevel), 2);
                // The loop ends at the level whose parent block is the target block, or at the
                // top, and returns that level's outcome. For example, with levels A then B under
                // block: A is deleted from startRange; B is then deleted from A if that succeeded,
                // or from the block after A if it failed; B's success is returned.
                if (nextBlock == null || nextBlock.isSameRange((Range) block))
                    return operationSuccess;
                else if (operationSuccess)
                    lastBlock = firstLevel;
                else
                    lastBlock = blockIterator.findNextBlock(currentBlock);
                firstLevel = nextBlock;
            }
        }

        return false;
    }

    /**
     * Mirror of canExtendStart on the end side: each level is deleted from its first child block
     * up to the range below it, and a failed level moves the end to the block before that level.
     */
    private boolean canExtendEnd(final CaretRange block, final CaretRange other) {
        if (block != null && other != null) {
            CaretRange firstLevel = blockIterator.getBlockOf(endRange);
            CaretRange lastBlock = endRange;
            while (firstLevel != null) {
                CaretRange currentBlock = firstLevel;
                final CaretRange nextBlock = blockIterator.getBlockOf(firstLevel);
                final boolean operationSuccess = applyOperation(firstLevel, blockIterator.findFirstChildBlock(firstLevel), lastBlock, 2);
                if (nextBlock == null || nextBlock.isSameRange((Range) block))
                    return operationSuccess;
                else if (operationSuccess)
                    lastBlock = firstLevel;
                else
                    lastBlock = blockIterator.findPreviousBlock(currentBlock);
                firstLevel = nextBlock;
            }
        }

        return false;
    }

    /**
     * Climbs one level per pass and deletes the child block as a one-block span, with from and to
     * both set to the child, inside its parent using the caller's options. It stops at the
     * document root, when there is no parent, or at the first failure.
     */
    private void deleteUpwards(CaretRange block) {
        while (block != null && !kit.isDocumentRoot(block)) {
            CaretRange from = block;
            CaretRange to = block;
            block = blockIterator.getBlockOf(block);
            if (!applyOperation(block, from, to, options))
                break;
        }
    }


    private void beginExecution() {
        // nothing to prepare
    }

    private void endExecution() {
        // Clearing these fields keeps kit and toolkit references only for the duration of a run.
        kit = null;
        listToolkit = null;
        tableToolkit = null;
        blockIterator = null;
    }


    /**
     * Reads the kit field, so the ensure methods are only meaningful inside doEdit, where it is
     * set.
     */
    private void ensureCellOp() {
        if (cellOp == null)
            cellOp = new RootDeletionOperation(kit);
    }

    private void ensureListOp() {
        if (listOp == null)
            listOp = new ListRootDeletion(kit);
    }

    private void ensureTableOp() {
        if (tableOp == null)
            tableOp = new RootDeleteOperation(kit);
    }

    private void ensureRowOp() {
        if (rowOp == null)
            rowOp = new RowDeleteOperation(kit);
    }

    private void ensureGroupOp() {
        if (groupOp == null)
            groupOp = new TableRowGroupDeletion(kit);
    }

}
