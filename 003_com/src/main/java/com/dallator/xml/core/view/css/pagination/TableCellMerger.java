/*
 * Joins a box with its next twin when that twin holds only twin children. Formatting-context boxes
 * first lose their continuation markers, and then the twin is detached. For table cells, the row
 * span is widened before the detach; afterwards the row is invalidated and the twin's former row
 * group is taken out of layout.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;

class TableCellMerger extends AbstractBoxOperation {
    public void setCell(BlockBox cell) {
        this.box = cell;
    }

    public BlockBox getCell() {
        return box;
    }

    @Override
    protected void execute() {
        if (box.isBlockFormattingContext()) {
            getContext().getContinuationMarkersManager().removeMarkers(box);
        }

        BlockBox nextTwin = box.getNextTwin();
        // Nothing is merged when there is no next twin or it holds other than twin children.
        if (nextTwin != null && PageBreakResolver.hasOnlyTwinChildren(nextTwin)) {
            //Handle TableCell
            if (box.isTableCell()){
                TableCellBox tableCellBoxA = (TableCellBox)box;
                tableCellBoxA.setRowSpan(mergedRowspan(tableCellBoxA, (TableCellBox)nextTwin));
            }
            // remember the twin's row group before the twin is detached
            RowGroupBox rowGroupToLayout = nextTwin.isTableCell() ? ((TableCellBox)nextTwin).getRowBox() : null;
            nextTwin.detachRecursively();
            if (box.isTableCell()){
                TableCellBox tableCellBoxA = (TableCellBox)box;
                tableCellBoxA.invalidateRow();
            }
            // update the twin's former row group if it is still attached
            if (rowGroupToLayout != null && rowGroupToLayout.getViewRoot() != null) {
                rowGroupToLayout.detachFromLayout();
            }
        }


    }

    private int mergedRowspan(TableCellBox cellA, TableCellBox cellB) {
        // Adds both spans and subtracts one when the second cell's row has a previous twin: spans
        // 2 and 2 give 3 then, and 4 otherwise.
        int span = cellA.getRowSpan() + cellB.getRowSpan();
        if (cellB.getRow().hasPreviousTwin()) {
            span--;
        }
        return span;
    }

    public TableCellMerger(ViewRoot viewRoot) {
        super(viewRoot);
    }
}
