package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.util.List;

/**
 * Splits a table row and creates continuation cells in the next row.
 */
class RowSplitOperation extends BreakStrategy {

    public RowSplitOperation( ViewRoot viewRoot ) {
        super( viewRoot );
    }

    public void setRow( TableRowBox2 row ) {
        box = row;
    }

    public TableRowBox2 getRow() {
        return (TableRowBox2)box;
    }

    @Override
    protected BlockBox splitBox( BlockBox currentBox ) {
        // The row group is split right after the row, so the following rows of its section start
        // the group's twin, which receives the row's twin.
        TableRowBox2 row = (TableRowBox2)currentBox;
        BoxBuilder builder = new BoxBuilder( getContext() );
        builder.setRowGroup( row.getSection() );
        builder.setRow( row.getNextSiblingRow() );
        builder.setBreakType( getBreakType() );
        builder.setAnalysisResult( analysisResult );
        builder.run();
        return builder.getResult();
    }

    @Override
    protected void mergeSplit( BlockBox currentBox, BlockBox continuation ) {
        // A null continuation means no split took place, so there is nothing to merge.
        if ( continuation == null ) return;

        TableRowBox2 origin = (TableRowBox2)currentBox;
        TableRowBox2 countinuationRow = (TableRowBox2)continuation;

        // Step 1: Split off new row fragment for each cell in block
        splitRows( origin, countinuationRow );

        // Step 2: Refresh origin twins and spilled row with new boxes
        origin.refreshCells();
        // Both rows are refreshed after splitting, because cells were added to the continuation
        // and row spans changed on the origin.
        countinuationRow.refreshCells();
    }

    private void splitRows( TableRowBox2 origin, TableRowBox2 countinuationRow ) {
        List<TableCellBox> cells = origin.getCells();

        // Tracks the previous cell's twin in the continuation row, so new twins keep the same
        // left-to-right order as the origin cells.
        TableCellBox twinCell = null;
        for ( int c = 0; c < cells.size(); c++ ) {
            TableCellBox currentCell = cells.get( c );

            // Find existing continuation twin cell, if any
            TableCellBox nextCell = (TableCellBox)currentCell.getNextTwin();

            // When no cell twin, create a new one and insert into box and DOM
            if (nextCell == null || nextCell.getRow() != countinuationRow) {
                // The first missing twin goes at the front of the continuation row; later ones go
                // right after the previous cell's twin.
                BlockBox insertBefore = twinCell == null ?
                        countinuationRow.getFirstChild() : twinCell.getNextSibling();

                // Create reset copy for table cell
                FraternalSplit cellCopy = new FraternalSplit( getContext() );
                cellCopy.setSourceBox( currentCell );
                cellCopy.run();
                nextCell = (TableCellBox)cellCopy.getSplitCopy();

                // Copy subtree into next row
                countinuationRow.insertBefore( nextCell, insertBefore );

                // The copy is styled only after insertion, so its style is resolved in its new
                // parent.
                nextCell.updateStyle();

                // Adjust row spans
                int oldRowSpan = rowSpanOf( currentCell, origin );
                // For a cell spanning rows, e.g. starting at row index 3 and split at row 5, the
                // origin keeps span 3 (5-3+1); if the full span was 4, the twin gets 4-3+1 = 2.
                int spilledRowSpan = currentCell.getRowSpan();
                currentCell.setRowSpan( oldRowSpan );
                nextCell.setRowSpan( spilledRowSpan - oldRowSpan + 1 );

                // Without separated borders the split cell drops its bottom decoration
                boolean isSeparated = !currentCell.getTable().getSharedTableData().isBorderCollapsed();
                if ( !isSeparated ) currentCell.clearBoxDecorationBottom();

                origin.setHasBeenSplit( true );

                // Merge a following twin in the same row into the new cell
                TableCellBox twinCellNext = (TableCellBox)nextCell.getNextTwin();
                // Only a twin in the same row box is merged; twins in later rows are left as they
                // are.
                if ( twinCellNext != null && nextCell.getRowBox() == twinCellNext.getRowBox() ) {
                    if ( twinCellNext.hasChildren() ) {
                        // Content is pulled before merging, so the twin's children end up in the
                        // new cell and are not lost when the twin goes away.
                        new TwinPuller(nextCell, twinCellNext.getFirstChild(), twinCellNext.getLastChild()).run();
                    }
                    TableCellMerger twinMerger = new TableCellMerger( getContext() );
                    twinMerger.setCell( nextCell );
                    twinMerger.run();
                }
            }
            // Set even when an existing twin was reused, so the next insertion point follows it.
            twinCell = nextCell;
        }
    }

    private int rowSpanOf( TableCellBox cell, TableRowBox2 row ) {
            // Counts rows from the cell's starting row through this row inclusive, e.g. start 2
            // and row 4 gives 3.
            return row.getIndex() - cell.getRow().getIndex() + 1;
    }

}
