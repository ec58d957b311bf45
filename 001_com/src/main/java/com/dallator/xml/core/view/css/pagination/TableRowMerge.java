/*
 * Joins a table row with its next twin: each column's cell that still has a next twin is merged
 * with it through TableCellMerge, with twin deletion on, and the second row, which must now be
 * empty, is detached. setRow is required before perform, and getResult returns the first row.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

class TableRowMerge
        extends MergeOperation {

    public TableRowMerge(final ViewRoot viewRoot) {
        super(viewRoot);
    }

    public void performInternal() {
        TableRowBoxView row = getRow();
        result = row;
        TableRowBoxView secondPart = (TableRowBoxView) row.getNextTwin();
        mergeCells(row, secondPart);
        assert !secondPart.hasChildren();
        secondPart.detachSingle();
    }

    private void mergeCells(TableRowBoxView firstRow, TableRowBoxView secondRow) {
        TableCellMerge mergeCells = new TableCellMerge(getViewRoot());
        mergeCells.setDeleteTwin(true);
        mergeCells.setSplitRow(true);
        // The matrix is rebuilt first so that getCell(i) matches the current layout. Every column
        // index is then visited, and empty slots, detached cells and cells without a twin are
        // skipped.
        firstRow.getTableFormatter().getMatrix().computeCellMatrix();
        int i = 0;
        while (i < firstRow.getColumnCount()) {
            TableCellBoxView cell = firstRow.getCell(i);
            if (cell != null && cell.getViewRoot() != null && cell.hasNextTwin()) {
                mergeCells.setCell(cell);
                mergeCells.perform();
            }
            i++;
        }
    }

    public TableRowBoxView getRow() {
        return (TableRowBoxView) box;
    }

    public void setRow(TableRowBoxView row) {
        this.box = row;
    }

    public BoxViewNode getResult() {
        return result;
    }

}
