/*
 * Joins a table row group with its next twin by pulling the twin's rows back, detaching the
 * emptied twin, and rejoining a row that was split across the boundary through TableRowMerge.
 * Cells in the joined row whose previous twin lies in the same group are then merged through
 * TableCellMerge, and the used row-span of the cells in the row above is refreshed. The table's
 * cell matrix is recomputed on both exit paths. setRowGroup must be called before perform, and
 * getResult gives the earliest row the merge touched, or null.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

class TableRowGroupMerge
        extends MergeOperation {

    public TableRowGroupMerge(final ViewRoot viewRoot) {
        super(viewRoot);
    }

    /**
     * The row group must have a next twin, because secondPart is dereferenced without a check.
     */
    public void performInternal() {
        TableRowGroupBoxView rowGroup = getRowGroup();
        TableRowGroupBoxView secondPart = (TableRowGroupBoxView) rowGroup.getNextTwin();
        // Read before the pull, so it still names the last row of the first part when it is
        // compared with the twin of nextRow.
        TableRowBoxView lastRow = (TableRowBoxView) rowGroup.getLastChild();
        TableRowBoxView nextRow = (TableRowBoxView) secondPart.getFirstChild();
        // An empty second part has no rows to pull, so nextRow stays null and only the detach, the
        // group cleanup and the matrix update run.
        if (nextRow != null) {
            PullOperation pullRows = new PullOperation(rowGroup, nextRow, secondPart.getLastChild());
            pullRows.perform();
        }
        BoxViewNode parent = secondPart.getParent();
        // Every row must have been pulled, because detaching a non-empty part would drop its rows
        // with it.
        assert !secondPart.hasChildren();
        secondPart.detachSingle();
        // remove the remaining row groups if none of them is a body group
        if (parent.hasChildren()) {
            TableRowGroupBoxView group = (TableRowGroupBoxView) parent.getFirstChild();
            boolean foundGroup = false;
            // The scan stops at the first body group. If the parent holds only two groups that are
            // not body groups, foundGroup stays false and both of them are detached.
            while (group != null && !foundGroup) {
                foundGroup = group.isTableBodyGroup();
                group = (TableRowGroupBoxView) group.getNextSibling();
            }
            if (!foundGroup) {
                while (parent.hasChildren()) {
                    BoxViewNode child = parent.getFirstChild();
                    child.detachSingle();
                }
            }
        }

        // If the first pulled row continues the old last row, TableRowMerge moves its contents
        // into lastRow and removes nextRow, so nextRow is pointed at lastRow first.
        if (lastRow.hasNextTwin() && lastRow.getNextTwin() == nextRow) {
            // move row contents up and discard second row
            nextRow = lastRow;
            TableRowMerge mergeRow = new TableRowMerge(getViewRoot());
            mergeRow.setRow(lastRow);
            mergeRow.perform();
        }
        // result starts at the joined row and can only move up to an earlier row while the cells
        // are merged.
        result = nextRow;
        if (nextRow == null) {
            rowGroup.getTableFormatter().getMatrix().computeCellMatrix();
            return;
        }
        // merge spanning cells
        TableCellBoxView firstCell = (TableCellBoxView) nextRow.getFirstChild();
        TableCellMerge mergeCell = new TableCellMerge(getViewRoot());
        mergeCell.setSplitRow(false);
        mergeCell.setDeleteTwin(true);
        // The next sibling is read before merging, so the walk does not rely on firstCell's links
        // after TableCellMerge runs.
        while (firstCell != null) {
            TableCellBoxView nextCell = (TableCellBoxView) firstCell.getNextSibling();
            TableCellBoxView twin = (TableCellBoxView) firstCell.getPreviousTwin();
            // Only twins in the same row group are merged. A spanning cell whose first part sits
            // in row 3 while result is row 5 moves result back to row 3.
            if (twin != null && twin.getRow().getParent() == firstCell.getRow().getParent()) {
                // merge twin cell
                if (twin.getRow().getRowNumber() < ((TableRowBoxView) result).getRowNumber()) {
                    result = twin.getRow();
                }
                mergeCell.setCell(twin);
                mergeCell.perform();
            }
            firstCell = nextCell;
        }
        // update the used row-span of the cells in the row above
        TableRowBoxView lastRowOfFirstPart = (TableRowBoxView) nextRow.getPreviousSibling();
        if (lastRowOfFirstPart != null) {
            int col = 0;
            // The index advances by each cell's column span, so a cell spanning 2 columns at
            // column 0 moves the index to 2. Empty slots and cells without a view root advance it
            // by 1.
            while (col < lastRowOfFirstPart.getColumnCount()) {
                TableCellBoxView cell = (TableCellBoxView) lastRowOfFirstPart.getChild(col);
                if (cell == null || cell.getViewRoot() == null) {
                    col++;
                    continue;
                }
                cell.updateUsedRowSpan();
                col += cell.getColumnSpan();
            }
        }
        rowGroup.getTableFormatter().getMatrix().computeCellMatrix();
    }

    public TableRowGroupBoxView getRowGroup() {
        return (TableRowGroupBoxView) box;
    }

    public void setRowGroup(TableRowGroupBoxView rowGroup) {
        box = rowGroup;
    }

    public TableRowBoxView getResult() {
        return (TableRowBoxView) result;
    }

}
