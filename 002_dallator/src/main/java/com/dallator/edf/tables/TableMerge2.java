/*
 * Joins a source table onto a target table. doEdit first checks the pair with isMergeable. If the
 * check passes, it cuts one kind of group out of the target, evens out the column totals of the
 * source's last row and the target's first row, and hands both tables to a CellMerger. The kit and
 * toolkit fields are filled at the start of doEdit or canMerge and cleared in a finally block, so
 * the private helpers only work while one of those calls is running. The CellMerger and
 * NodeCutting helpers are built on first use, run silently and are kept across calls; setEditorKit
 * passes a new kit to whichever of them already exists.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.TableEditOperation;
import com.dallator.edf.nodeedit.CellMerger;
import com.dallator.edf.nodeedit.NodeCutting;
import com.dallator.util.Strings;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class TableMerge2 extends TableEditOperation {

    private Node sourceTable;

    private Node targetTable;

    private boolean ignoreNames;

    /**
     * Set to true only after a run that passed isMergeable and reached the end of the merge; reset
     * at the start of every doEdit.
     */
    private boolean merged;

    /**
     * Only valid during doEdit or canMerge; releaseToolkit sets this and toolkit back to null.
     */
    private XMLEditorKit kit;

    private TableToolkit toolkit;

    /**
     * Both helpers are null until first needed and then reused, keeping the kit they were built
     * with unless setEditorKit replaces it.
     */
    private CellMerger cellMerger;

    private NodeCutting groupRemover;

    public TableMerge2() {
        this(null);
    }

    public TableMerge2(final XMLEditorKit kit) {
        super(kit, "Table Merge");
    }

    public void setSourceTable(final Node sourceTable) {
        this.sourceTable = sourceTable;
    }

    public Node getSourceTable() {
        return sourceTable;
    }

    public void setTargetTable(final Node targetTable) {
        this.targetTable = targetTable;
    }

    public Node getTargetTable() {
        return targetTable;
    }

    public void setIgnoreNames(final boolean ignoreNames) {
        this.ignoreNames = ignoreNames;
    }

    public boolean isIgnoreNames() {
        return ignoreNames;
    }

    @Override
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);

        if(cellMerger != null) {
            cellMerger.setEditorKit(kit);
        }

        if(groupRemover != null) {
            groupRemover.setEditorKit(kit);
        }
    }

    /**
     * Reports the outcome of the latest doEdit; canMerge does not touch it.
     */
    public boolean isMerged() {
        return merged;
    }

    @Override
    public void doEdit() {
        // Cleared before anything else, so a failed check or an exception leaves merged false.
        resetMerged();

        try {
            kit = getEditorKit();
            toolkit = getTableToolkit3();

            if(isMergeable()) {
                // Groups are cut from the target before its grid is built for balancing. Balancing
                // has to come before the cell merge so that the two edge rows span the same number
                // of columns.
                removeTableGroups(targetTable);
                balanceColumns(sourceTable, targetTable);
                mergeTables(sourceTable, targetTable);

                merged = true;
            }
        } finally {
            // Runs even when a step throws, so the kit and toolkit fields never outlive the call.
            releaseToolkit();
        }
    }

    /**
     * Runs the same check as doEdit without editing anything or changing merged; it needs the same
     * temporary kit and toolkit, which are released afterwards.
     */
    public boolean canMerge() {
        final boolean returnValue;

        try {
            kit = getEditorKit();
            toolkit = getTableToolkit3();
            returnValue = isMergeable();
        } finally {
            releaseToolkit();
        }

        return returnValue;
    }

    private void removeTableGroups(final Node table) {
        // Only groups matching this type code are removed; the code is passed unchanged to the
        // toolkit for both the first and the next lookups.
        final short TYPE = 4;
        Node group = toolkit.getFirstTableGroup(table, (short)TYPE);

        if(group != null) {
            ensureGroupRemover();
            // Items are refreshed once, and the same remover then cuts each group in turn.
            groupRemover.updateItems(readItems());

            while(group != null) {
                // The next group is found before the current one is cut, so the walk never has to
                // step from a node that has just been removed.
                final Node next = toolkit.getNextTableGroup(group, (short)TYPE);

                groupRemover.setCutNode(group);
                groupRemover.doEdit();
                group = next;
            }
        }
    }

    // this works in columns, given colspan in one of the tables and alignment of column boundaries.
    private void balanceColumns(final Node sourceTable,
                                final Node targetTable) {
        // The source table's last row is compared with the target table's first row, the rows that
        // meet when the tables are joined.
        final TableGrid firstGrid =
            new TableGrid(toolkit, sourceTable);
        final Node lastRow = toolkit.getLastRow(sourceTable);
        final List firstCells = firstGrid.getRowNodes(toolkit.getRowIndex(lastRow));
        final TableGrid secondGrid =
            new TableGrid(toolkit, targetTable, 0);
        final List secondCells = secondGrid.getRowNodes(0);
        final Iterator firstIt = firstCells.iterator();
        int firstSize = 0;

        // Each non-null grid entry adds the span the toolkit reads for it; null entries add
        // nothing.
        while(firstIt.hasNext()) {
            final Node cell = (Node)firstIt.next();

            if(cell != null) {
                firstSize += toolkit.getColumnSpanByAttr(cell);
            }
        }

        final Iterator secondIt = secondCells.iterator();
        int secondSize = 0;

        while(secondIt.hasNext()) {
            final Node cell = (Node)secondIt.next();

            if(cell != null) {
                secondSize += toolkit.getColumnSpanByAttr(cell);
            }
        }

        // Only the narrower row is widened, by the difference. Example: a source row totalling 3
        // and a target row totalling 5 sends the source cells to spreadColumnSpan with size 3 and
        // reference 5.
        if(firstSize != secondSize) {
            if(firstSize < secondSize) {
                spreadColumnSpan(firstCells, firstSize, secondSize);
            } else {
                spreadColumnSpan(secondCells, secondSize, firstSize);
            }
        }
    }

    private void spreadColumnSpan(final List cells,
                                  final int size,
                                  final int referenceSize) {
        final int diff = referenceSize - size;
        // The gap is handed out per cell, so it is split by the number of cells that have a
        // column. An empty row gives a division by zero. Example: going from 3 to 8 gives diff 5,
        // span 1 and remainder 2, so the last two cells get 2 each and the first gets 1; two
        // cells of span 2 going to 8 get 2 each.
        int cellCount = 0;
        for(int cnt = 0; cnt < cells.size(); cnt++) {
            final Node cell = (Node)cells.get(cnt);
            // Cells without a column are left out of the count, just as the loop below skips them,
            // so the count matches the cells that actually receive span.
            if(cell != null && toolkit.getColumnForCell(cell) != null) {
                cellCount++;
            }
        }
        int remainder = diff % cellCount;
        int span = diff / cellCount;

        for(int cnt = cells.size() - 1; cnt > -1; cnt--) {
            final Node cell = (Node)cells.get(cnt);

            if(cell != null) {
                final List column =
                    toolkit.getColumnForCell(cell);

                if(column != null) {
                    // span goes up by one while some remainder is left and comes back down
                    // afterwards, so the cells that get no remainder receive the plain quotient.
                    if(remainder > 0) {
                        span++;
                    }

                    // The extra span is added to every cell of that cell's column, not only to the
                    // one in the compared row, so the columns of the whole table widen together.
                    for(int columnCnt = 0; columnCnt < column.size(); columnCnt++) {
                        final Node columnCell = (Node)column.get(columnCnt);

                        if(columnCell != null) {
                            final int currentSpan =
                                toolkit.getColumnSpanByAttr(columnCell);

                            toolkit.setColumnSpan(columnCell, currentSpan + span);
                        }
                    }

                    if(remainder > 0) {
                        remainder--;
                        span--;
                    }
                }
            }
        }
    }

    private void mergeTables(final Node sourceTable,
                             final Node targetTable) {
        // insert a merge operation
        ensureCellMerger();
        cellMerger.setSourceTable(sourceTable);
        cellMerger.setTargetTable(targetTable);
        // The merger gets both tables and the current merge setting and does the actual moving of
        // cells.
        cellMerger.setMergeEnabled(isMergeEnabled());
        cellMerger.updateItems(readItems());
        cellMerger.doEdit();
    }

    /**
     * True only when both nodes are tables, they are different nodes, neither is restricted for
     * merging, and their element names match under ignoresCase unless ignoreNames is set. It needs
     * kit and toolkit to be set.
     */
    private boolean isMergeable() {
        return toolkit.isTable(sourceTable) &&
               toolkit.isTable(targetTable) &&
               (isSilent() ||
                (!kit.isRestrictedNode(sourceTable, // don't merge from a restricted
                                       false,
                                       CssFlagMatcher.MERGE_SOURCE_FLAG) &&
                 !kit.isRestrictedNode(targetTable, // or to a restricted
                                       false,
                                       CssFlagMatcher.MERGE_TARGET_FLAG))) &&
               sourceTable != targetTable &&
               (ignoreNames ||
                Strings.stringsEqual(sourceTable.getNodeName(),
                                     targetTable.getNodeName(),
                                     ignoresCase()));
    }

    private void resetMerged() {
        merged = false;
    }

    private void releaseToolkit() {
        kit = null;
        toolkit = null;
    }

    /**
     * Built with the kit that is current at first use and set silent, like the group remover.
     */
    private void ensureCellMerger() {
        if(cellMerger == null) {
            cellMerger = new CellMerger(kit);
            cellMerger.setSilent(true);
        }
    }

    private void ensureGroupRemover() {
        if(groupRemover == null) {
            groupRemover = new NodeCutting(kit);
            groupRemover.setSilent(true);
        }
    }
}
