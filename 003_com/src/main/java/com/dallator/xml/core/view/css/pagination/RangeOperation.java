/*
 * Moves a range of sibling boxes into a new parent, the adopter, and repairs the state around
 * them. execute collects the siblings, places them, detaches a row-group adopter from layout and
 * marks a multi-column source as split inside. It then invalidates style and layout for the moved
 * boxes and their new ancestors. afterAdopt adjusts row groups and tables after the move, and
 * attach rejoins twins that end up side by side, merging same-row cell twins of moved rows.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.block.BreakPosition;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.util.List;

/**
 * Move subtree into new parent.
 */
public class RangeOperation extends ChildAdopter {

    public RangeOperation( BlockBox newParent, BlockBox startBox, BlockBox endBox ) {
        super( true, newParent, startBox, endBox );
    }

    @Override
    public void execute() {

        List<BlockBox> siblings = collectSiblings( getAdoptedFirst(), getAdoptedLast() );
        // A null or empty range returns early, so nothing is moved or invalidated.
        if ( siblings == null || siblings.isEmpty() ) return;

        BlockBox adopter = getAdopter();

        applyRange( adopter, siblings );

        // Done after placement so the row group's layout data is discarded with the new rows in
        // it.
        if ( adopter.isTableRowGroup() ) ((RowGroupBox)adopter).detachFromLayout();

        // A multi-column context that keeps children after losing some gets its last remaining
        // child marked SPLIT_INSIDE, so its content is treated as continuing past it.
        if (getLoosingParent().isMultiColumnFormattingContext() && getLoosingParent().hasChildren()) {
            getLoosingParent().getLastChild().getFormatter().setBreakPosition(BreakPosition.SPLIT_INSIDE);
        }

        invalidateRange( siblings );
    }

    private void applyRange( BlockBox adopter, List<BlockBox> boxes ) {
        BlockBox first = boxes.get( 0 );
        BlockBox last = boxes.get( boxes.size() - 1 );
        // Column boxes entering a multi-column context go through prependAdopted; every other
        // range goes through placeAdopted.
        if ( adopter.isMultiColumnFormattingContext() && first.isColumnBox() ) {
            prependAdopted( adopter, boxes );
        } else {
            placeAdopted( adopter, first, last, boxes );
        }
    }

    @Override
    protected void afterAdopt( List<BlockBox> subtree ) {
        // When rows leave a row group, the adopter is assumed to be a row group too and every
        // moved box a TableRowBox2; other types make the casts throw.
        BlockBox loosingParent = getLoosingParent();
        if ( loosingParent.isTableRowGroup() ) {
            RowGroupBox origin = (RowGroupBox)loosingParent;
            RowGroupBox continuation = (RowGroupBox)getAdopter();
            // Read before any detaching, so it reflects where the continuation sits.
            boolean isInsidePage = PageBox.isInNamedPage( continuation );
            origin.detachFromLayout();

            if ( !isInsidePage ) continuation.detachFromLayout();

            // Mark last row as dirty
            if ( origin.getLastRow() != null ) origin.getLastRow().invalidateLayout();

            // Clear row layout, when the continuation is not inside a page
            if ( !isInsidePage ) {
                // Outside a page, every moved row loses its layout, and so does the twin of the
                // last moved row.
                for ( BlockBox row : subtree ) {
                    ((TableRowBox2)row).invalidateLayout();
                }

                // Mark spilled row of the last moved row as dirty
                TableRowBox2 lastSpilledRow = (TableRowBox2)subtree.get( subtree.size() - 1 );
                if ( lastSpilledRow.getNextTwin() != null) ((TableRowBox2)lastSpilledRow.getNextTwin()).invalidateLayout();
            }
        } else if ( loosingParent.isTable() ) {

            // Update collapsed border information of both merged tables;
            ((TableBox)loosingParent).resetBorderModel();
            ((TableBox)getAdopter()).resetBorderModel();
        }
    }

    private void invalidateRange( List<BlockBox> subtree ) {

        // One moved box needing style is enough to mark the adopter NEED_STYLE once.
        boolean dirtyStyle = false;
        for ( BlockBox next : subtree ) {
            if ( next.needsStyle() ) {
                dirtyStyle = true;
                break;
            }
        }

        if ( dirtyStyle ) getAdopter().invalidate( UpdateLevel.NEED_STYLE );

        // Mark the whole adopter subtree and its ancestors for layout
        getAdopter().setLayoutStateInSubtree( UpdateLevel.NEED_LAYOUT );

        // Ancestors of the adopter are marked as well, so the next layout pass reaches the new
        // subtree.
        invalidateAncestors( getAdopter(), UpdateLevel.NEED_LAYOUT );

        for ( int s = 0; s < subtree.size(); s++ ) {

            BlockBox subBox = subtree.get( s );

            // Process range, when twins are directly attached to the adopter
            BlockBox twin = subBox.getNextTwin();
            // BreakTwins only runs when a moved box and its next twin share the same parent.
            if ( twin != null && twin.getParent() == subBox.getParent() ) {
                BreakTwins operation = new BreakTwins( subBox );
                LayoutTask layoutTask = new LayoutTask( subBox.getViewRoot() );
                layoutTask.setPositionInfo( operation );
                layoutTask.execute();
            }

            // Invalidate origin builder box up to and including formatting context
            if ( subBox.isBlockFormattingContext() || subBox.isTable() ) {

                subBox.setLayoutStateInSubtree( UpdateLevel.NEED_LAYOUT );
            } else {

                BlockBox boxToClear = subBox;
                subBox.setLayoutState( UpdateLevel.NEED_LAYOUT );
                while ( boxToClear != null ) {

                    boxToClear.setLayoutState( UpdateLevel.NEED_LAYOUT );
                    boxToClear = boxToClear.getParent();
                }
            }
        }
    }

    @Override
    protected void attach( BlockBox subBox ) {
        if ( subBox.isTableRow() ) {
            TableRowBox2 row = (TableRowBox2)subBox;

            LayoutTask layoutTask = new LayoutTask( getContext() );
            layoutTask.setPositionInfo( new BreakTwins( row ) );
            layoutTask.run();

            // Merge twin cells into owner
            TableCellBox cell = row.getFirstCell();
            while ( cell != null ) {
                // The next twin is read before merging, and the loop moves on with getNextCell, so
                // it continues along the row after a merge.
                TableCellBox next = (TableCellBox)cell.getNextTwin();
                if ( next != null && cell.getRowBox() == next.getRowBox() ) {
                    CellMerger merger = new CellMerger( row.getViewRoot() );
                    merger.setCell( cell );
                    merger.run();
                }
                cell = cell.getNextCell();
            }

        } else if ( subBox.hasNextTwin() && subBox.getParent() == subBox.getNextTwin().getParent() ) {
            LayoutTask layoutTask = new LayoutTask( getContext() );
            layoutTask.setPositionInfo( new BreakTwins( subBox ) );
            layoutTask.run();
        }
    }

}
