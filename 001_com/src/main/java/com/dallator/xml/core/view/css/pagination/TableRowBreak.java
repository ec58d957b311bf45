package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableFormatter;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * This class implements the advanced break operation for the <code>TableRowBoxView</code> class.
 * 
 * <p>Usage:<br>
 * 1) call the constructor with a valid <code>ViewRoot</code> instance<br>
 * 2) call <code>setRow()</code> with a valid <code>TableRowBoxView</code> instance<br>
 * 3) call <code>perform()</code><br>
 *
 */class TableRowBreak extends AdvancedBreakOperation {
    /**
     * Constructs a <code>TableRowBreak</code> object within the specified <code>ViewRoot</code> instance.
     * 
     * @param root the <code>ViewRoot</code> object
     */
    public TableRowBreak(ViewRoot root) {
        super(root);
    }

    /**
     * Breaks the parent row group just after this row, so the next sibling row starts the twin
     * group.
     */
    protected BoxViewNode getParentTwin(BoxViewNode node) {
        TableRowGroupBreak rowGroupBreak =
            new TableRowGroupBreak(getViewRoot());
        rowGroupBreak.setRowGroup((TableRowGroupBoxView)node.getParent());
        // When this row is the last one, the moved row is null.
        rowGroupBreak.setMovedRow((TableRowBoxView)node.getNextSibling());
        rowGroupBreak.setContainerType(getContainerType());
        rowGroupBreak.setSplitSpanningCells(false);
        rowGroupBreak.perform();
        return rowGroupBreak.getResult();
    }

    /**
     * Creates twins for the row's cells in the twin row, then rebuilds the cell matrix, since the
     * cells have changed.
     */
    protected void doPostProcessing(BoxViewNode node,
                                    BoxViewNode breakChild,
                                    BoxViewNode twin) {
        //give the cells of the row their twins in the twin row
        splitCellTwins((TableRowBoxView)node, twin);
        TableRowBoxView row = (TableRowBoxView)node;
        TableFormatter tableFormatter = 
            row.getTableFormatter();
        tableFormatter.getMatrix().computeCellMatrix();
    }
    /**
     * Each cell that has no twin in the twin row gets one, inserted in column order after the
     * previously handled twin.
     */
    private void splitCellTwins(TableRowBoxView node, BoxViewNode twin) {
        TableRowBoxView nodeRow = (TableRowBoxView)node;
        BoxViewNode prevSibling = null;
        for (int i = 0; i < nodeRow.getColumnCount(); i++) {
            TableCellBoxView cell = nodeRow.getCell(i);
            // Empty matrix slots, such as positions covered by spanning cells, are skipped.
            if (cell == null) {
                continue;
            }
            TableCellBoxView twinCell = (TableCellBoxView)cell.getNextTwin();
            if (twinCell == null || twinCell.getParent() != twin) {
                BoxViewNode nextSibling;
                if (prevSibling != null)
                    nextSibling = prevSibling.getNextSibling();
                else
                    nextSibling = twin.getFirstChild();
                BasicBreakOperation breakOp =
                    new BasicBreakOperation(cell, false);
                breakOp.perform(); //create twin
                twinCell = (TableCellBoxView)breakOp.getTwin();
                twin.insertBefore(twinCell, nextSibling);
                nodeRow.setHasBeenSplitted(true);
                BoxViewNode nextTwin = twinCell.getNextTwin();
                // When a spanning cell already had a later twin in this row or group, that twin's
                // content is pulled into the new twin and the two are merged, so only one twin
                // remains.
                if (cell.getRowSpan() > 1 &&
                    nextTwin != null && ((twinCell.getRow() == nextTwin.getParent()) ||
                    (twinCell.getRow().getParent() == nextTwin.getParent().getParent()))) {
                    //a later twin of the spanning cell is folded into the new twin
                    if (nextTwin.hasChildren())
                        new PullOperation(twinCell, nextTwin.getFirstChild(),
                                          nextTwin.getLastChild()).perform();
                    BasicMergeOperation mergeOp =
                        new BasicMergeOperation(getViewRoot());
                    mergeOp.setBox(twinCell);
                    mergeOp.perform();
                }
            }
            // Used row spans are recomputed for both halves, including cells that already had a
            // twin.
            prevSibling = twinCell;
            cell.updateUsedRowSpan();
            twinCell.updateUsedRowSpan();
        }
    }

    /**
     * Retrieves the <code>TableRowBoxView</code> object to break.
     * 
     * @return the <code>TableRowBoxView<code> object
     */
    public TableRowBoxView getRow() {
        return (TableRowBoxView)box;
    }
    /**
     * Defines the <code>TableRowBoxView</code> object to break.
     * 
     * @param row the row of type <code>TableRowBoxView<code>
     */
    public void setRow(TableRowBoxView row) {
        this.box = row;
    }
}
