/*
 * Splits the table around the caret into two tables. doEdit computes the split point and the row
 * under it, and refuses restricted tables unless the operation is silent. It then runs
 * FormattingCleaner in single-row mode so that no row span crosses that row. A NodeSplit first
 * cuts a row group if the position lies in one, then cuts the table when the resulting position's
 * node is the table. On success the two halves and the split point are kept, and if copyGroups is
 * set, groups from the first half are cloned into the second. canSplit repeats the checks without
 * editing, and both methods clear the kit and toolkit in a finally block.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CaretEditOperation;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.edf.nodeedit.NodeSplit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class TableSplit extends CaretEditOperation {

    public TableSplit() {
        this(null);
    }

    public TableSplit(XMLEditorKit editorKit) {
        super(editorKit, "Table Split");
    }

    /*
     * Public Methods
     */

    /**
     * Whether table groups will be copied into the new half.
     */
    public void setCopyGroups(boolean value) {
        copyGroups = value;
    }

    public boolean isCopyGroups() {
        return copyGroups;
    }

    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (tableSplitOp != null) {
            tableSplitOp.setEditorKit(editorKit);
        }
        if (rowSpanSplitOp != null) {
            rowSpanSplitOp.setEditorKit(editorKit);
        }
        if (groupCloneOp != null) {
            groupCloneOp.setEditorKit(editorKit);
        }
    }

    public Node getFirstPart() {
        return firstPart;
    }

    public Node getSecondPart() {
        return secondPart;
    }

    @Override
    public BoundaryPoint computeTargetPosition() {
        // Wraps the split point in a new BoundaryPoint instead of returning the stored field.
        // Returns null until a split succeeds.
        if (splitPoint != null) {
            return new BoundaryPoint(splitPoint);
        }
        return null;
    }

    /**
     * @return <code>true</code> if the last edit split the table.
     */
    public boolean isSplitDone() {
        return splitDone;
    }

    @Override
    public void doEdit() {
        // Clears the results of any earlier run, so a failed run reports no split and no parts.
        resetState();
        try {
            editorKit = getEditorKit();
            tableToolkit = getTableToolkit();

            // adjust (move) insertion point to target position
            boolean splitBlock = getInsertNewline();
            BoundaryPoint pos = getPosition();
            pos = computeSplitPoint(pos, splitBlock);
            // computeSplitPoint also sets rowNode. Without a row under the caret there is nothing
            // to split.
            if ((pos == null) || (rowNode == null)) {
                return;
            }

            // do nothing if scope is read-only
            Node table = tableToolkit.getTableForRow(rowNode);
            // Restriction is checked on the table for table splits, and the check is skipped when
            // the operation is silent.
            if ((table == null)
                    || ((!isSilent()) && editorKit.isRestrictedNode(table, false,
                            CssFlagMatcher.TABLE_SPLIT))) {
                return;
            }

            // split row spans
            ensureRowSpanSplitOp();
            rowSpanSplitOp.setRow(rowNode);
            rowSpanSplitOp.updateItems(readItems());
            // Before the table is cut, cells spanning into rowNode from earlier rows are shortened
            // and continued in rowNode, so no span crosses the split.
            rowSpanSplitOp.setSingleRow(true);
            rowSpanSplitOp.doEdit();

            // compute table row split point first
            Node curNode = pos.getNode();
            // If the position is in a row group, that group is split first. The next step then
            // works from the target position that this split reports.
            if (tableToolkit.isTableRowGroup(curNode)) {
                ensureTableSplitOp();
                tableSplitOp.setPosition(pos);
                tableSplitOp.setInsertNewline(splitBlock);
                tableSplitOp.updateItems(readItems());
                tableSplitOp.doEdit();

                pos = tableSplitOp.computeTargetPosition();
            }

            if (pos != null) {
                // do not split any further if not inside outer table scope
                curNode = pos.getNode();
                // Only a position whose node is the table itself gets the table-level split;
                // otherwise the edit ends without a result.
                if (tableToolkit.isTable(curNode)) {
                    ensureTableSplitOp();
                    tableSplitOp.setPosition(pos);
                    tableSplitOp.setInsertNewline(splitBlock);
                    tableSplitOp.updateItems(readItems());
                    tableSplitOp.doEdit();
                    // The parts, the split point and the done flag are set only when the node
                    // split reports that it split.
                    if (tableSplitOp.isSplit()) {
                        firstPart = tableSplitOp.getLeftNode();
                        secondPart = tableSplitOp.getRightNode();
                        splitPoint = tableSplitOp.computeTargetPosition();
                        if (copyGroups) {
                            copyTableGroups();
                        }
                        splitDone = true;
                    }
                }
            }
        }
        finally {
            releaseToolkit();
        }
    }

    /**
     * Pre-check to determine whether split is legal.
     */
    public boolean canSplit() {
        // Runs the same checks as doEdit without changing the document. Only rowNode is reset
        // here, and it stays set afterwards.
        rowNode = null;
        try {
            editorKit = getEditorKit();
            tableToolkit = getTableToolkit();

            // adjust (move) insertion point to target position
            boolean splitBlock = getInsertNewline();
            BoundaryPoint pos = getPosition();
            pos = computeSplitPoint(pos, splitBlock);
            if ((pos == null) || (rowNode == null)) {
                return false;
            }

            // do nothing if scope is read-only
            Node table = tableToolkit.getTableForRow(rowNode);
            return (table != null)
                    && ((isSilent()) || !editorKit.isRestrictedNode(table, false,
                            CssFlagMatcher.TABLE_SPLIT));
        }
        finally {
            releaseToolkit();
        }
    }

    /*
     * Private Methods
     */

    private BoundaryPoint computeSplitPoint(BoundaryPoint pos, boolean splitBlock) {
        // Returns pos unchanged when its head and tail block ranges differ. When the ranges are
        // equal and expand-to-block is on, it moves to the boundary of the tail range on the side
        // that has a neighbouring block, preferring the next block. Otherwise it returns null. As
        // a side effect, rowNode is set to the tail range's enclosing node when the head range is
        // a table row.
        CaretRange tailRange = editorKit.getBlockLevelIterator().getBlockRange(pos, false,
                false);
        if (tailRange != null) {
            CaretRange headRange = editorKit.getBlockLevelIterator().getBlockRange(pos, true, false);
            if (headRange != null) {
                if (tableToolkit.isTableRow(headRange)) {
                    rowNode = DomDisplayUtils.getEnclosingNode(tailRange);
                }

                // check whether head and tail differ at all
                if (!headRange.isEqualTo((Range) tailRange)) {
                    return pos;
                }

                // compute auto-expand if enabled
                if (getExpandToBlock()) {
                    if (editorKit.getBlockLevelIterator().getNextBlock(tailRange) != null) {
                        return editorKit.getBoundaryPoint(tailRange, true, false);
                    }
                    if (editorKit.getBlockLevelIterator().getPreviousBlock(tailRange) != null) {
                        return editorKit.getBoundaryPoint(tailRange, false, false);
                    }
                }
            }
        }

        return null;
    }

    private void copyTableGroups() {
        // Copying needs both halves. The groups found with the two type codes are deep-cloned, run
        // through the kit's clone rules and inserted into the second part with target index 0.
        if ((firstPart != null) && (secondPart != null)) {
            Node body = tableToolkit.getFirstTableGroup(firstPart,
                    (short) 3);
            if (body != null) {
                ensureGroupCloneOp();
                groupCloneOp.updateItems(readItems());
                groupCloneOp.setTarget(secondPart, 0);
                Node clone = body.cloneNode(true);

                // apply custom clone logic
                editorKit.applyCloneRules(clone);

                groupCloneOp.setContent(clone);
                groupCloneOp.doEdit();
            }

            Node footer = tableToolkit.getFirstTableGroup(firstPart,
                    (short) 2);
            if (footer != null) {
                ensureGroupCloneOp();
                groupCloneOp.updateItems(readItems());
                groupCloneOp.setTarget(secondPart, 0);
                Node clone = footer.cloneNode(true);

                // apply custom clone logic
                editorKit.applyCloneRules(clone);

                groupCloneOp.setContent(clone);
                groupCloneOp.doEdit();
            }
        }
    }

    private void resetState() {
        firstPart = null;
        secondPart = null;
        splitDone = false;
        splitPoint = null;
        rowNode = null;
    }

    private void releaseToolkit() {
        editorKit = null;
        tableToolkit = null;
    }

    private void ensureTableSplitOp() {
        if (tableSplitOp == null) {
            // Created once, marked silent, and reused for both the row-group split and the
            // table-level split.
            tableSplitOp = new NodeSplit(editorKit);
            tableSplitOp.setSilent(true);
        }
    }

    private void ensureRowSpanSplitOp() {
        if (rowSpanSplitOp == null) {
            // Created silent and reused across runs; doEdit sets single-row mode and the row on it
            // each time.
            rowSpanSplitOp = new FormattingCleaner(editorKit);
            rowSpanSplitOp.setSilent(true);
        }
    }

    private void ensureGroupCloneOp() {
        if (groupCloneOp == null) {
            groupCloneOp = new ChildInsertion(editorKit);
            groupCloneOp.setSilent(true);
        }
    }

    /*
     * Members
     */

    /**
     * Boolean flag to get/set copyGroups.
     */
    private boolean copyGroups = true;

    /**
     * The editor kit the action operates on.
     */
    private XMLEditorKit editorKit;

    /**
     * The toolkit providing DOM table query methods.
     */
    private TableToolkit tableToolkit;

    /**
     * Node that will be the first result of the split.
     */
    private Node firstPart;

    /**
     * Node that will be the second result of the split.
     */
    private Node secondPart;

    /**
     * Node split operation.
     */
    private NodeSplit tableSplitOp;

    /**
     * Row span splitting operation.
     */
    private FormattingCleaner rowSpanSplitOp;

    /**
     * A single silent insertion, reused for both copied groups.
     */
    private ChildInsertion groupCloneOp;

    /**
     * True only after a successful table-level split in the current run.
     */
    private boolean splitDone;

    /**
     * Target position reported by the table-level split.
     */
    private BoundaryPoint splitPoint;

    /**
     * The node containing the table row.
     */
    private Node rowNode;

}
