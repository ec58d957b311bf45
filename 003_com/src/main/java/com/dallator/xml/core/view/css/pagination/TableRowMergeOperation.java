/*
 * Merges a row with its continuation twin. The continuation's own next twin is first split through
 * TableRowSplitter, and each origin cell with a twin is then merged through one shared CellMerger.
 * The continuation row is afterwards detached when PageBreakResolver finds only twin children,
 * otherwise its cells are refreshed. The origin's cells are refreshed only when it has a previous
 * twin and still has a view root. currentBox is always the origin.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.util.List;

/**
 * Merges a pair of row twins maintaining cell twins.
 */
class TableRowMergeOperation extends AbstractBoxOperation {

    public TableRowMergeOperation( ViewRoot viewRoot ) {
        super( viewRoot );
    }

    public void setRow( TableRowBox2 row ) {
        box = row;
    }

    public TableRowBox2 getRow() {
        return (TableRowBox2)box;
    }

    public BlockBox getCurrentBox() {
        return currentBox;
    }

    @Override
    public void execute() {

        TableRowBox2 origin = getRow();
        currentBox = origin;
        // The origin must have a next twin; a null continuation makes the next call throw.
        TableRowBox2 continuationRow = (TableRowBox2)origin.getNextTwin();

        // Split the spilled row of the continuation first
        TableRowBox2 spilledTwinRow = (TableRowBox2)continuationRow.getNextTwin();
        // Split before the cells merge, so the row after the continuation is settled first.
        if ( spilledTwinRow != null ) {
            TableRowSplitter split = new TableRowSplitter( getContext() );
            split.setRow( spilledTwinRow );
            split.run();
        }

        // Merge all cell twins
        detachCellTwins( origin );

        // Remove or refresh the continuation row
        if ( continuationRow.getViewRoot() != null) {
            if ( PageBreakResolver.hasOnlyTwinChildren( continuationRow ) )
            {
                continuationRow.detachRecursively();
            } else {
                continuationRow.refreshCells();
            }
        }

        if ( origin.hasPreviousTwin() && origin.getViewRoot() != null) {
            origin.refreshCells();
        }
    }

    private void detachCellTwins( TableRowBox2 origin ) {
        // One merger is reused; setCell comes before each run, so every cell with a twin is merged
        // in row order.
        CellMerger merger = new CellMerger( getContext() );
        List<TableCellBox> origins = origin.getCells();
        for ( int o = 0; o < origins.size(); o++ ) {
            TableCellBox cell = origins.get( o );
            if ( cell.hasNextTwin() ) {
                merger.setCell( cell );
                merger.run();
            }
        }
    }

}
