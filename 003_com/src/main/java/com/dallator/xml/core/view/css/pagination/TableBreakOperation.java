/*
 * Pulls content of twins back into their origins. execute starts only when box has a next twin,
 * then visits children first and the box itself last. splitAtTwin handles each box by kind: rows
 * go to TableRowMergeOperation, row groups to EmptyGroupRemover, and other boxes have their twin's
 * children moved back by splitRowPair, which then collapses emptied ancestors. currentBox records
 * the cell where a twin lay in another row, or the first child taken from a twin.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

/**
 * Pulls the content of twins back into their origins, recursing through the box tree.
 */
class TableBreakOperation extends AbstractBoxOperation {

    public TableBreakOperation( ViewRoot viewRoot ) {
        super( viewRoot );
    }

    public void setBox( BlockBox box ) {
        this.box = box;
    }

    public BlockBox getBox() {
        return box;
    }

    public BlockBox getCurrentBox() {
        return currentBox;
    }

    @Override
    public void execute() {
        if ( box.hasNextTwin() ) {
            breakRowsRecursive( box );
        }
    }

    private void breakRowsRecursive( BlockBox current ) {
        // Only boxes with a next twin, or rows, are descended into. A box without a twin ends that
        // branch, so its descendants are not visited.
        if ( current.hasNextTwin() || current.isTableRow() ) {
            BlockBox child = current.getFirstChild();
            while ( child != null ) {
                breakRowsRecursive( child );
                child = child.getNextSibling();
            }
            splitAtTwin( current );
        }
    }

    private void splitAtTwin( BlockBox box ) {
        BlockBox twin = box.getNextTwin();
        if ( twin != null ) {
            // A cell whose twin lies in a different row box is not merged here; it is only
            // recorded in currentBox.
            if ( box.isTableCell() && ((TableCellBox)box).getRowBox() != ((TableCellBox)twin).getRowBox() ) {
                currentBox = box;
                return;
            }

            if ( box.isTableRow() ) {
                TableRowMergeOperation mergeOperation = new TableRowMergeOperation( getContext() );
                mergeOperation.setRow( (TableRowBox2)box );
                mergeOperation.run();
            } else if ( box.isTableRowGroup() ) {
                EmptyGroupRemover groupRemover = new EmptyGroupRemover( getContext() );
                groupRemover.setRowGroup( (RowGroupBox)box );
                groupRemover.run();
            } else {
                splitRowPair( box, twin );
            }
        }
    }

    private void splitRowPair( BlockBox box, BlockBox twin ) {
        // Mark as dirty to force layout work
        twin.invalidate( UpdateLevel.NEED_LAYOUT );

        // Inline text formatting contexts take over the text length of their twin
        if ( box.isInline() && box.isTextFormattingContext() ) {
            // The origin takes over the twin's text limit. For example, a twin limit of 120 sets
            // the box's limit to 120, and the box's ancestors are then marked for layout.
            int startIndex = twin.getTextData().getLimit();
            box.getTextData().setLimit( startIndex );
            invalidateAncestors( box, UpdateLevel.NEED_LAYOUT );
        }

        if ( twin.isBlockFormattingContext() ) {
            // Continuation markers are removed from a twin that is a block formatting context,
            // since its content moves back.
            getContext().getContinuationMarkersManager().removeMarkers( twin );
        }

        // Runs only for a box with a previous twin; the returned start marker is not used.
        if ( box.hasPreviousTwin() ) getContext().getContinuationMarkersManager().getStartMarker( box );

        // Move content from twin to box
        if ( twin.hasChildren() ) {
            // Records the first moved child before TwinPuller changes the tree.
            currentBox = twin.getFirstChild();
            // When the twin sits under another parent inside a named page, only the unbreakable
            // run at its start is pulled back; otherwise all of its children are pulled.
            BlockBox endBox = startsNewPage(box, twin)
                ? advancePastUnbreakable( twin.getFirstChild() )
                : twin.getLastChild();
            TwinPuller puller = new TwinPuller( box, twin.getFirstChild(), endBox );
            puller.run();
        }

        // Runs even when the twin had no children, so an empty twin can still be merged or
        // removed.
        collapseEmptyAncestors( box );
    }

    private boolean startsNewPage(BlockBox origin, BlockBox twin) {
        // True when origin and twin have different parents and the twin is inside a named page.
        return origin.getParent() != twin.getParent()
                && PageBox.isInNamedPage(twin);
    }
}
