package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * This class implements the merge operation for the <code>TableCellBoxView</code> class.
 * 
 * <p>Usage:<br>
 * 1) call the constructor with a valid <code>ViewRoot</code> instance<br>
 * 2) call <code>setCell()</code> with a valid <code>TableCellBoxView</code> instance<br>
 * 3) call <code>setDeleteTwin()</code><br>
 * 4) call <code>setSplitRow()</code><br>
 * 5) call <code>perform()</code><br>
 * 6) the result node is retrieved by calling <code>getResult()</code><br>
 *
 */class TableCellMerge extends MergeOperation {
    private boolean deleteTwin = false;
    private boolean splitRow = false;
    /**
     * Constructs a <code>TableCellMerge</code> object.
     * 
     * @param root the <code>ViewRoot</code> object
     */
    public TableCellMerge(ViewRoot root) {
        super(root);
    }

    /**
     * Moves all content of the next twin cell back into this cell; the result is the twin's former
     * first child, or null if the twin was empty.
     */
    public void performInternal() {
        TableCellBoxView cell = (TableCellBoxView)box;
        // The cell must have a next twin; otherwise the next line fails.
        TableCellBoxView twinCell = (TableCellBoxView)cell.getNextTwin();
        result = twinCell.getFirstChild();
        if (twinCell.hasChildren()) {
            PullOperation pullOp =
                new PullOperation(cell, twinCell.getFirstChild(),
                                  twinCell.getLastChild());
            pullOp.perform();
        }
        assert !twinCell.hasChildren();
        // The twin is removed only on request, and the used row span is then recomputed because
        // the cell covers the twin's rows again.
        if (isDeleteTwin()) {
            twinCell.detachSingle();
            cell.updateUsedRowSpan();
        }
    }
    /**
     * Retrieves the <code>TableCellBoxView</code> object to merge.
     * 
     * @return the <code>TableCellBoxView<code> object
     */
    public TableCellBoxView getCell() {
        return (TableCellBoxView)box;
    }
    /**
     * Defines the <code>TableCellBoxView</code> object to merge.
     * 
     * @param cell the cell of type <code>TableCellBoxView<code>
     */
    public void setCell(TableCellBoxView cell) {
        this.box = cell;
    }
    /**
     * Returns whether to delete the second twin instance or not.
     * 
     * @return true if the second twin instance must be deleted
     */
    public boolean isDeleteTwin() {
        return deleteTwin;
    }
    /**
     * Defines whether to delete the second twin instance or not.
     * 
     * @param deleteTwin true if the second twin instance must be deleted
     */
    public void setDeleteTwin(boolean deleteTwin) {
        this.deleteTwin = deleteTwin;
    }
    /**
     * Returns the split row flag.
     * 
     * @return the split row flag
     */
    public boolean isSplitRow() {
        return splitRow;
    }
    /**
     * Defines the split row flag.
     * 
     * @param splitRow the split row flag
     */
    public void setSplitRow(boolean splitRow) {
        this.splitRow = splitRow;
    }
    /**
     * Retrieves the result node, the former first child of the twin cell.
     * 
     * @return the viewnode object corresponding to the result
     */
    public BoxViewNode getResult() {
        return result;
    }
}
