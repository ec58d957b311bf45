package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeMerging;
import com.dallator.edf.editop.AbstractMerge;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.StringToolkit;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * This class merges two tables. Before the merge, the column counts of the
 * adjoining rows are equalized.
 */
public class TableMerge extends AbstractMerge {

    //
    // Properties
    //

    /**
     * Contains the first table.
     */
    private Node firstTable;

    /**
     * Contains the second table.
     */
    private Node secondTable;

    /**
     * If true, both tables will be merged even if their node names differ.
     */
    private boolean mergeAlways;

    /**
     * Is set if the operation was performed.
     */
    private boolean performed;

    //
    // Members
    //

    /**
     * The active editor kit.
     */
    private XMLEditorKit activeKit;

    /**
     * Contains the table toolkit of the active document.
     */
    private TableToolkit tableToolkit;

    /**
     * The nested operations are created lazily with the kit active at that moment. setEditorKit
     * forwards later kit changes to any that already exist.
     */
    private NodeMerging nodeMerging;
    private NodeCutting nodeCutting;


    //
    // Constructors
    //

    /**
     * Creates a table merge operation without an explicit editor kit.
     *
     * @see #setEditorKit(com.dallator.edf.XMLEditorKit)
     */
    public TableMerge() {
        // An editor kit has to be set with setEditorKit before this operation is checked or
        // performed.
        this(null);
    }

    /**
     * Creates a table merge operation for the given editor kit.
     *
     * @param kit The editor kit which is used for the operation.
     * @see #setEditorKit(com.dallator.edf.XMLEditorKit)
     */
    public TableMerge(XMLEditorKit kit) {
        super(kit, "Table Merge");
    }

    //
    // Properties
    //

    /**
     * Sets the first table.
     *
     * @param firstTable The first table to merge. This can be every table type. However, if the
     *                   node names of the tables differ and the property <tt>mergeAlways</tt> is
     *                   set to false the operation cannot be performed.
     * @see #setMergeAlways(boolean)
     */
    public void setFirstTable(Node firstTable) {
        this.firstTable = firstTable;
    }

    /**
     * Returns the first table.
     *
     * @return The first table to merge.
     */
    public Node getFirstTable() {
        return firstTable;
    }

    /**
     * Sets the second table.
     *
     * @param secondTable The second table to merge. This can be every table type. However, if the
     *                    node names of the tables differ and the property <tt>mergeAlways</tt> is
     *                    set to false the operation cannot be performed.
     * @see #setMergeAlways(boolean)
     */
    public void setSecondTable(Node secondTable) {
        this.secondTable = secondTable;
    }

    /**
     * Returns the second table.
     *
     * @return The second table to merge.
     */
    public Node getSecondTable() {
        return secondTable;
    }

    /**
     * Sets the property <tt>mergeAlways</tt>. If this property is set to true, the tables
     * which are merged, do not need to have the same node name.
     *
     * @param mergeAlways If this is true, both tables will be merged even if their node names differ.
     */
    public void setMergeAlways(boolean mergeAlways) {
        this.mergeAlways = mergeAlways;
    }

    /**
     * Returns the property <tt>mergeAlways</tt>. If this property is set to true, the tables
     * which are merged, do not need to have the same node name.
     *
     * @return If this is true, both tables will be merged even if their node names differ.
     */
    public boolean isMergeAlways() {
        return mergeAlways;
    }

    //  Settings

    /**
     * Sets the given editor kit, which should be used for the operation
     * and passes it on to the nested merging and cutting operations.
     *
     * @param kit The editor kit which is used for the operation.
     */
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);

        if (nodeMerging != null) {
            nodeMerging.setEditorKit(kit);
        }

        if (nodeCutting != null) {
            nodeCutting.setEditorKit(kit);
        }
    }


    //  Perform and check helper

    /**
     * Returns true, if the two tables of this operation have already
     * been merged with each other.
     *
     * @return True, if this operation has already been performed.
     */
    public boolean hasBeenPerformed() {
        return performed;
    }


    /**
     * {@inheritDoc}
     */
    public void performEditOperation() {
        // Cleared first, so a run that fails canMerge or throws part way reports false.
        resetPerformed();
        try {
            // Extract members from the operation.
            activeKit = getEditorKit();
            tableToolkit = getTableToolkit();

            // The document changes only when canMerge holds. The steps run in this order: cut the
            // second table's groups, widen the narrower adjoining row, then merge the nodes.
            // performed is set only after all three return.
            if (canMerge()) {
                cutTableGroups(secondTable);
                equalizeColumns(firstTable, secondTable);
                mergeNodes(firstTable, secondTable);
                performed = true;
            }
        }
        finally {
            // Runs even on an exception, so the kit and toolkit are never kept between calls. The
            // nested operations keep their own kit.
            releaseResources();
        }
    }


    /**
     * {@inheritDoc}
     */
    public boolean canBePerformed() {
        // Unlike performEditOperation, this leaves the performed flag as it is.
        try {
            activeKit = getEditorKit();
            tableToolkit = getTableToolkit();

            return canMerge();
        }
        finally {
            releaseResources();
        }
    }

    //  Helper

    /**
     * Cuts each table group of the given table with the node cutting operation.
     *
     * @param node The second table node to cut into groups.
     */
    private void cutTableGroups(Node node) {
        Node group = tableToolkit.getFirstTableGroup(node, (short) 4);
        if (group != null) {
            ensureNodeCutting();
            nodeCutting.setBoundaryContainerList(getBoundaryContainerList());

            Node next;
            for (; group != null; group = next) {
                // Get next table group before cutting.
                next = tableToolkit.getNextTableGroup(group, (short) 4);

                // Cutting can change where group sits in the tree, which is why its successor was
                // read beforehand.
                nodeCutting.setNode(group);
                nodeCutting.performEditOperation();
            }
        }
    }


    /**
     * Equalizes the number of columns of the two tables, by resizing the cells
     * appropriately.
     *
     * @param firstNode  The first (destination) table to merge.
     * @param secondNode The second (source) table to merge.
     */
    private void equalizeColumns(Node firstNode, Node secondNode) {
        // Get the particular rows of the tables.
        List lastRow = new TableMatrix(tableToolkit, firstNode).getCellsOfRow(tableToolkit.rowIndexOf(tableToolkit.getLastRow(firstNode)));
        // Only the two rows that meet after the merge are compared: the last row of the first
        // table and row 0 of the second.
        List firstRow = new TableMatrix(tableToolkit, secondNode, 0).getCellsOfRow(0);

        // Count the overall column number of each row.
        int firstColumnNumber = 0;
        int secondColumnNumber = 0;

        // Null matrix entries are skipped, and each cell counts with its colspan attribute, so a
        // cell spanning 3 adds 3.
        for (Iterator iterator = lastRow.iterator(); iterator.hasNext();) {
            Node cell = (Node) iterator.next();
            if (cell != null) {
                firstColumnNumber += tableToolkit.getColumnSpanByAttr(cell);
            }
        }

        for (Iterator iterator = firstRow.iterator(); iterator.hasNext();) {
            Node cell = (Node) iterator.next();
            if (cell != null) {
                secondColumnNumber += tableToolkit.getColumnSpanByAttr(cell);
            }
        }

        // Only the narrower row is widened, and equal counts change nothing. If the first row sums
        // to 4 and the second to 6, lastRow is spread from 4 to 6.
        if (firstColumnNumber != secondColumnNumber) {
            if (firstColumnNumber < secondColumnNumber) {
                spreadColumnSpans(lastRow, firstColumnNumber, secondColumnNumber);
            } else {
                spreadColumnSpans(firstRow, secondColumnNumber, firstColumnNumber);
            }
        }
    }


    /**
     * Spreads the column spans of a given row to another value.
     *
     * @param row            The row to modify.
     * @param oldColumnSpans The old column span number of the given row.
     * @param newColumnSpans The new column span number of the given row.
     */
    private void spreadColumnSpans(List row, int oldColumnSpans, int newColumnSpans) {
        Node cell;
        List column;
        // Example with three single-span cells, old 3 and new 8: the difference is 5, multiplier
        // 1, remainder 2. Walking from the right, the columns of the last two cells gain 2 spans
        // each and the first column gains 1, adding 5 in total.
        int columnSpanDivisor = newColumnSpans - oldColumnSpans;

        // The difference is shared among the cells which have a column, not among the spans.
        int cellCount = 0;
        for (int j = 0; j < row.size(); j++) {
            cell = (Node) row.get(j);
            if (cell != null && tableToolkit.getColumnForCell(cell) != null) {
                cellCount++;
            }
        }
        if (cellCount == 0) {
            return;
        }

        // The (integral) number of column spans added to each cell.
        int multiplier = columnSpanDivisor / cellCount;

        // If there is a remainder from the division just made, this must be equalized
        // by inserting an additional column span into a couple of columns.
        int modulo = columnSpanDivisor % cellCount;

        // Walk through the row in reverse order.
        for (int j = row.size() - 1; j > -1; j--) {
            cell = (Node) row.get(j);
            if (cell != null) {
                // The whole column is widened, not just this cell, so the table's other rows stay
                // aligned with the changed row. Cells without a column are skipped and use none of
                // the remainder.
                column = tableToolkit.getColumnForCell(cell);
                if (column != null) {
                    // While a remainder is left, this column gets one additional column span.
                    if (modulo > 0) {
                        multiplier++;
                    }

                    // Spread the column spans in each cell of the column.
                    for (int l = 0; l < column.size(); l++) {
                        Node spannedCell = (Node) column.get(l);
                        if (spannedCell != null) {
                            tableToolkit.setColumnSpan(spannedCell, tableToolkit.getColumnSpanByAttr(spannedCell) + multiplier);
                        }
                    }

                    // Restore the multiplier and consume one unit of the remainder.
                    if (modulo > 0) {
                        multiplier--;
                        modulo--;
                    }
                }
            }
        }
    }

    /**
     * Merges the two tables with each other.
     *
     * @param firstNode  The first (destination) table to merge.
     * @param secondNode The second (source) table to merge.
     */
    private void mergeNodes(Node firstNode, Node secondNode) {
        ensureNodeMerging();
        nodeMerging.setFirstNode(firstNode);
        nodeMerging.setSecondNode(secondNode);
        // The inherited settings are handed over on every call, because the nested merge object is
        // reused between runs.
        nodeMerging.setPreserveFirst(isPreserveFirst());
        nodeMerging.setBoundaryContainerList(getBoundaryContainerList());

        nodeMerging.performEditOperation();
    }

    /**
     * Checks if merging these tables is allowed. This is the case, if both
     * nodes are tables, they are not restricted (unless read-only is ignored), they are
     * different nodes and (unless <tt>mergeAlways</tt> is set) their node names are equal.
     *
     * @return true if merging is allowed, otherwise false.
     */
    private boolean canMerge() {
        // The first table must allow insertion and the second must allow deletion, since the
        // second is the source and the first the destination. getIgnoreReadOnly skips both checks.
        // The identity test keeps a table from being merged with itself. Unless mergeAlways is
        // set, the names are compared using isIgnoreCase.
        return (tableToolkit.isTable(firstTable)
                && tableToolkit.isTable(secondTable)
                && (getIgnoreReadOnly() || (!activeKit.isRestrictedNode(firstTable, false, RestrictionSet.NO_INSERTION)
                && !activeKit.isRestrictedNode(secondTable, false, RestrictionSet.NO_DELETION)))
                && firstTable != secondTable
                && (mergeAlways
                || StringToolkit.stringEquals(firstTable.getNodeName(), secondTable.getNodeName(), isIgnoreCase())));
    }


    /**
     * Resets the performed flag.
     */
    private void resetPerformed() {
        performed = false;
    }


    /**
     * Releases all resources.
     */
    private void releaseResources() {
        activeKit = null;
        tableToolkit = null;
    }

    //  Accessor

    /**
     * Makes sure that there is a node merging.
     */
    private void ensureNodeMerging() {
        if (nodeMerging == null) {
            nodeMerging = new NodeMerging(activeKit);
            // Restrictions were already checked in canMerge, or deliberately ignored, so the
            // nested merge does not check them again.
            nodeMerging.setIgnoreReadOnly(true);
        }
    }

    /**
     * Makes sure that there is a node cutting.
     */
    private void ensureNodeCutting() {
        if (nodeCutting == null) {
            nodeCutting = new NodeCutting(activeKit);
            // Read-only checks are left to canMerge here as well.
            nodeCutting.setIgnoreReadOnly(true);
        }
    }
}
