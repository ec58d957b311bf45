package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * This class implements the advanced break operation for the <code>TableCellBoxView</code> class.
 * Cells spanning more than one used row break their row group; other cells break their row.
 * 
 * <p>Usage:<br>
 * 1) call the constructor with a valid <code>ViewRoot</code> instance<br>
 * 2) call <code>setCell()</code> with a valid <code>TableCellBoxView</code> instance<br>
 * 3) call <code>perform()</code><br>
 *
 */class TableCellBreak extends AdvancedBreakOperation {
    private boolean rowGroupSplit = false;
    /**
     * Constructs a <code>TableCellBreak</code> object within the specified <code>ViewRoot</code> instance.
     * 
     * @param root the <code>ViewRoot</code> object
     */
    public TableCellBreak(ViewRoot root) {
        super(root);
    }

    /**
     * Returns the node that receives the second half of the cell, or null when the cell is not
     * split in two.
     */
    protected BoxViewNode getParentTwin(BoxViewNode node) {
        TableCellBoxView cell = (TableCellBoxView)node;
        // Empty dummy cells, and spanning cells that already have a following twin, are left
        // whole.
        if (cell.isEmptyDummyCell() ||
            ((cell.getRowSpan() > 1) && cell.hasNextTwin()))
            //then the box will not be split in two halves
            return null;
        // A cell covering several used rows cannot be split by breaking one row, so the row group
        // is broken at the row after the span instead.
        if (cell.getUsedRowSpan() > 1) {
            //rowSpanning cells cover > 1 row, so split row group
            TableRowBoxView nextRow = getRowAfterSpan(cell);
            if (nextRow != null) {
                TableRowGroupBoxView rowGroup =
                    (TableRowGroupBoxView)cell.getRow().getParent();
                TableRowGroupBreak rowGroupBreak =
                    new TableRowGroupBreak(getViewRoot());
                rowGroupBreak.setRowGroup(rowGroup);
                rowGroupBreak.setMovedRow(nextRow);
                rowGroupBreak.setSplitSpanningCells(true);
                rowGroupBreak.setContainerType(getContainerType());
                rowGroupBreak.perform();
                assert nextRow == null ||
                rowGroupBreak.getResult().getFirstChild() ==
                    nextRow;
                // Tells doPostProcessing that the group break already handled spanning cells, so
                // it does not run SpanningCellsBreak again.
                rowGroupSplit = true;
                return rowGroupBreak.getResult().getFirstChild();
            }
            // No row after the span means there is nothing to move, so the cell is not split.
            return null;
        } else {
            // Single-row cell: break its row, and the twin row becomes the new parent of the
            // cell's second half.
            TableRowBreak rowBreak = new TableRowBreak(getViewRoot());
            rowBreak.setRow((TableRowBoxView)node.getParent());
            rowBreak.setContainerType(getContainerType());
            rowBreak.perform();
            return rowBreak.getResult();
        }
    }

    protected void doPostProcessing(BoxViewNode node,
                                    BoxViewNode breakChild,
                                    BoxViewNode twin) {
        if (node != twin) {
            moveChildren(node, breakChild, twin);
            if (!rowGroupSplit) {
                SpanningCellsBreak spanningComp =
                    new SpanningCellsBreak(getViewRoot());
                spanningComp.setBox((TableRowBoxView)twin.getParent());
                spanningComp.perform();
                // This reset only runs when the flag is already false; after a row group split the
                // flag stays true for later calls on this instance.
                rowGroupSplit = false;
            }
        }
        TableCellBoxView cell = (TableCellBoxView)node;
        // The cell matrix is rebuilt on every call, even when node equals twin and nothing was
        // moved.
        cell.getTableFormatter().getMatrix().computeCellMatrix();
    }
    /**
     * Walks forward to the next row belonging to the same group or group series as the cell's row,
     * skipping rows of other groups.
     */
    private TableRowBoxView getRowAfterSpan(TableCellBoxView cell) {
        TableRowBoxView row = cell.getRow();
        TableRowGroupBoxView currentGroup = (TableRowGroupBoxView)cell.getRow().getParent();
        // Starting at 1 makes the loop stop at the first matching row, so e.g. rows of a footer in
        // between are passed over.
        int span = 1;
        do {
            row = row.getNextRow();
            if (row != null &&
                ((TableRowGroupBoxView)row.getParent()).isSameGroup(currentGroup))
                span--; //a next row in the same group or series
        } while (span > 0 && row != null);
        // Callers only reach here for cells spanning more than one used row, so a following row is
        // expected.
        assert row != null;
        if (row.getParent() != cell.getRow().getParent()) {
        }
        return row;
    }
    /**
     * Retrieves the <code>TableCellBoxView</code> object to split.
     * 
     * @return the <code>TableCellBoxView<code> object
     */
    public TableCellBoxView getCell() {
        return (TableCellBoxView)box;
    }
    /**
     * Defines the <code>TableCellBoxView</code> object to break.
     * 
     * @param cell the cell of type <code>TableCellBoxView<code>
     */
    public void setCell(TableCellBoxView cell) {
        this.box = cell;
    }
    /**
     * Retrieves the moved child of type <code>BoxViewNode</code> of the break operation.
     * 
     * @return the moved child
     */
    public BoxViewNode getMovedChild() {
        return movedChild;
    }
    /**
     * Defines the moved child of type <code>BoxViewNode</code> of the break operation.
     * 
     * @param movedChild the moved child of type <code>BoxViewNode</code>
     */
    public void setMovedChild(BoxViewNode movedChild) {
        this.movedChild = movedChild;
    }
}
