/*
 * Merges two tables so that each row of one gains the cells of the matching row of the other.
 * doEdit first aligns the first groups of kinds 2, 1 and 3, then pads the shorter table with
 * cloned rows, and only then pairs rows, so that rows line up by position. For each pair,
 * ChildInsertion places the cells of one row after the last cell of the other. A ContentOperation
 * is then run on the table that supplied the cells. Nothing happens unless the toolkit reports
 * both nodes as tables.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

/**
 * Merges two tables side by side: the cells of each row of one table are
 * appended to the matching row of the other, which is then removed.
 */
class TableVerticalMerge extends EditOperation {
    private Node firstTable = null;
    private Node secondTable = null;
    /**
     * When true, firstTable receives the cells in mergeRows and secondTable is the one passed to
     * the final ContentOperation; false swaps the roles.
     */
    private boolean topFirst = true;

    public TableVerticalMerge(XMLEditorKit kit) {
        super(kit, "Table Vertical Merge");

    }

    @Override
    public void doEdit() {
        TableToolkit toolkit = getTableToolkit();
        if (toolkit.isTable(firstTable) && toolkit.isTable(secondTable)) {
            // Groups are aligned before equalizeGroups compares whole tables, so its padding only
            // covers what group alignment left unequal.
            mergeTableGroups(toolkit, firstTable, secondTable, (short) 2);
            mergeTableGroups(toolkit, firstTable, secondTable, (short) 1);
            mergeTableGroups(toolkit, firstTable, secondTable, (short) 3);
            equalizeGroups(toolkit, firstTable, secondTable);
            if (topFirst) {
                mergeRows(toolkit, firstTable, secondTable);
            } else {
                mergeRows(toolkit, secondTable, firstTable);
            }
        }

    }

    /**
     * Gives both tables the same length, measured by BoundaryPoint.nodeLength, in their first
     * group of groupType. When only one table has such a group, cloneGroupInto builds a matching
     * group in the other. When both have one and the lengths differ, the shorter group gets cloned
     * copies of its last child.
     */
    private void mergeTableGroups(TableToolkit toolkit, Node table1, Node table2, short groupType) {
        Node group1 = toolkit.getFirstTableGroup(table1, groupType);
        Node group2 = toolkit.getFirstTableGroup(table2, groupType);
        if (group1 == null && group2 == null) {
            return;
        } else if (group1 != null && group2 != null) {
            int cols1 = BoundaryPoint.nodeLength(group1);
            int cols2 = BoundaryPoint.nodeLength(group2);
            if (cols1 == cols2) {
                return;
            }
            int cols = 0;
            Node insertionPoint = null;
            if (cols1 > cols2) {
                cols = cols1 - cols2;
                // The shorter group is padded with copies of its last row, e.g. 5 against 3
                // inserts 2 copies... cols is set to the difference and passed to cloneRowCopies.
                insertionPoint = DomUtil.nodeAt(group2, cols2 - 1);
            } else if (cols1 < cols2) {
                cols = cols2 - cols1;
                // Mirror case: group1 is shorter, so its last child is the anchor.
                insertionPoint = DomUtil.nodeAt(group1, cols1 - 1);
            }
            TableRowInsertion insertion = new TableRowInsertion(getEditorKit());
            insertion.inheritItems(readItems());
            insertion.setAnchor(insertionPoint, true);
            // The clones of the anchor row are passed as one content node anchored at that row,
            // with selection of the inserted rows turned off.
            Node lastRow = getTableToolkit().cloneRowCopies(insertionPoint, cols);
            insertion.setContent(lastRow);
            insertion.setSelectInserted(false);
            insertion.doEdit();
        } else {
            if (group1 != null) {
                // group is passed as both source and length reference, so the new group ends with
                // as many rows as the original.
                cloneGroupInto(toolkit, group1, group1, table2);
            } else {
                cloneGroupInto(toolkit, group2, group2, table1);
            }
        }
    }

    /**
     * Whole-table padding: if the nodeLength values still differ, the shorter table gets the
     * difference as copies of the row picked by lastBodyRow. Example: lengths 4 and 2 insert 2
     * copies into the second table.
     */
    private void equalizeGroups(TableToolkit toolkit, Node table1, Node table2) {
        int cols1 = BoundaryPoint.nodeLength(table1);
        int cols2 = BoundaryPoint.nodeLength(table2);
        if (cols1 == cols2) {
            return;
        }
        TableRowInsertion insertion = new TableRowInsertion(getEditorKit());
        insertion.setSelectInserted(false);
        insertion.inheritItems(readItems());
        if (cols1 > cols2) {
            Node insertionPoint = lastBodyRow(toolkit, table2);
            insertion.setAnchor(insertionPoint, true);
            Node rowBase = getTableToolkit().cloneRowCopies(insertionPoint, cols1 - cols2);
            Node lastRow = rowBase;
            insertion.setContent(lastRow);
        } else if (cols1 < cols2) {
            Node insertionPoint = lastBodyRow(toolkit, table1);
            insertion.setAnchor(insertionPoint, true);
            Node rowBase = getTableToolkit().cloneRowCopies(insertionPoint, cols2 - cols1);
            Node lastRow = rowBase;
            insertion.setContent(lastRow);
        }
        insertion.doEdit();
    }

    /**
     * Pairs rows by position from each table's first row and stops when either table runs out, so
     * extra rows of the longer table are left as they are. Each inserted cell becomes the anchor
     * for the next, which keeps row2's cell order. When row1 has no cells, the first cell goes to
     * position 0.
     */
    private void mergeRows(TableToolkit toolkit, Node table1, Node table2) {
        Node row1 = toolkit.getFirstRow(table1);
        Node row2 = toolkit.getFirstRow(table2);
        ChildInsertion childInsert = new ChildInsertion(getEditorKit());
        childInsert.inheritItems(readItems());
        while (row1 != null && row2 != null) {
            Node cell = toolkit.getFirstCell(row2);
            Node insertionPoint = toolkit.getLastCell(row1);
            while (cell != null) {
                if (insertionPoint != null) {
                    childInsert.setAnchor(insertionPoint, true);
                } else {
                    childInsert.setPosition(row1, 0);
                }
                childInsert.setContent(cell);
                insertionPoint = cell;
                // The next cell is read before doEdit runs, so the walk follows row2's order as it
                // stood before the insertion.
                cell = toolkit.getNextCell(cell);
                childInsert.doEdit();
            }
            row1 = toolkit.getNextRow(row1);
            row2 = toolkit.getNextRow(row2);
        }
        ContentOperation contentOp = new ContentOperation(getEditorKit());
        contentOp.inheritItems(readItems());
        // Runs only after every row pair is handled; in doEdit this is the table not chosen by
        // topFirst.
        contentOp.setTarget(table2);
        contentOp.doEdit();
    }

    /**
     * Picks the anchor row for padding. Without a group of kind 3 it is the table's last row;
     * otherwise it is getPreviousRow of that group's first child.
     */
    private Node lastBodyRow(TableToolkit toolkit, Node table) {
        Node bodyChild = toolkit.getFirstTableGroup(table, (short) 3);
        Node bodyRow;
        if (bodyChild == null) {
            bodyRow = toolkit.getLastRow(table);
        } else {
            // Kind 3 is the footer group: the row before its first child is used, i.e. the last
            // row ahead of the footer, so padding rows go in before the footer.
            bodyRow = toolkit.getPreviousRow(bodyChild.getFirstChild());
        }
        return bodyRow;
    }

    /**
     * Inserts a shallow clone of group, after applying the kit's clone rules, into table at
     * group's index. A clone of table's first row is inserted by TableRowInsertion anchored at
     * that row, then inserted again as the new group's first child. Finally nodeLength(otherGroup)
     * minus 1 more copies are added after it. Example: a source group of length 3 gives 1 + 2 = 3
     * rows.
     */
    private void cloneGroupInto(TableToolkit toolkit, Node group, Node otherGroup, Node table) {
        Node copy = group.cloneNode(false);
        getEditorKit().applyCloneRules(copy);
        ChildInsertion childInsert = new ChildInsertion(getEditorKit());
        childInsert.inheritItems(readItems());
        childInsert.setContent(copy);
        childInsert.setPosition(table, DomUtil.indexOf(group));
        childInsert.doEdit();

        Node rowProxy = toolkit.getFirstRow(table);
        TableRowInsertion insertion = new TableRowInsertion(getEditorKit());
        insertion.inheritItems(readItems());
        insertion.setSelectInserted(false);
        insertion.setAnchor(rowProxy, false);
        rowProxy = toolkit.cloneRowCopies(rowProxy, 1);
        insertion.setContent(rowProxy);
        insertion.doEdit();

        childInsert.inheritItems(readItems());
        childInsert.setContent(rowProxy);
        childInsert.setPosition(copy, 0);
        childInsert.doEdit();

        int cols = BoundaryPoint.nodeLength(otherGroup) - 1;
        insertion.inheritItems(readItems());
        insertion.setAnchor(rowProxy, true);
        insertion.setContent(toolkit.cloneRowCopies(rowProxy, cols));
        insertion.doEdit();

    }


    public void setFirstTable(Node firstTable) {
        this.firstTable = firstTable;
    }

    public void setSecondTable(Node secondTable) {
        this.secondTable = secondTable;
    }

    public void setTopFirst(boolean topFirst) {
        this.topFirst = topFirst;
    }
}
