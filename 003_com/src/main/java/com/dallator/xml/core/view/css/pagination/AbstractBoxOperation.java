/*
 * Base for operations that pull content from a box's twin back into the box. Subclasses store
 * their target in box and report progress or a result through currentBox. advancePastUnbreakable
 * finds how far a run of siblings must stay together, which tells a caller how much to move.
 * collapseEmptyAncestors then walks up from the changed box, removing empty column pages and
 * merging empty twins until an ancestor needs neither.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;

abstract class AbstractBoxOperation extends LayoutOperation {

    /**
     * Target of the operation; subclasses assign it through their own setters before running.
     */
    protected BlockBox box;
    /**
     * Result or progress marker that subclasses expose through getters; the methods in this class
     * use a same-named local or parameter instead.
     */
    protected BlockBox currentBox;

    public AbstractBoxOperation( ViewRoot viewRoot ) {
        super( viewRoot );
    }

    /**
     * Returns the last box of the run starting at startBox that cannot be split. If startBox has
     * no next sibling, startBox itself is returned.
     */
    protected final BlockBox advancePastUnbreakable( BlockBox startBox ) {
        // This local shadows the field, so the currentBox field is not changed here.
        BlockBox currentBox = startBox;
        BlockBox nextBox = currentBox.getNextSibling();
        // The walk stops only at the first pair of siblings that are both in-flow blocks and not
        // generated, anonymous, caption-related, undividable, region or multi-column, with no
        // forced break after the current box or before the next one. Any other pair counts as
        // joined, so the run extends one box.
        while ( nextBox != null && ( (!currentBox.isBlock() || !nextBox.isBlock())
            || currentBox.isDOMGeneratedContent() || nextBox.isDOMGeneratedContent()
            || currentBox.isAnonymous() || nextBox.isAnonymous()
            || currentBox.isAnonymousCaptionContainer() || nextBox.isAnonymousCaptionContainer()
            || currentBox.isCaptionedContent() || nextBox.isCaptionedContent()
            || currentBox.isTableCaption() || nextBox.isTableCaption()
            || !currentBox.isNormalFlow() || !nextBox.isNormalFlow()
            || currentBox.isUndividableContainerBox() || nextBox.isUndividableContainerBox()
            || currentBox.isRegionFormattingContext() || nextBox.isRegionFormattingContext()
            || currentBox.isMultiColumnFormattingContext() || nextBox.isMultiColumnFormattingContext()
            || getPaginationToolkit().isForcedBreakAt( currentBox, false )
            || getPaginationToolkit().isForcedBreakAt( nextBox, true ) ) )
        {
            currentBox = nextBox;
            nextBox = nextBox.getNextSibling();
        }
        return currentBox;
    }

    /**
     * Walks up from the box, removing empty next columns and merging cells whose next twin is
     * empty, and stops at the first ancestor where neither applies.
     */
    protected final void collapseEmptyAncestors( BlockBox currentBox ) {
        while ( currentBox != null ) {
            if ( currentBox.isUndividableContainerBox() ) {
                // Undividable containers are assumed to be PageContainerBox here; the cast throws
                // otherwise.
                PageContainerBox page = (PageContainerBox)currentBox;
                // Only column containers are collapsed; a page-level container ends the walk.
                if ( page.getBreakType() != PageContainerBox.BreakType.COLUMN ) return;
                PageContainerBox nextColumn = page.getNextPage();
                if ( nextColumn != null && !nextColumn.hasChildren()  ) {
                    nextColumn.detachSingle();
                } else {
                    return;
                }
            } else if ( currentBox.hasNextTwin()
                    && !currentBox.getNextTwin().hasChildren()) {
                TableCellMerger mergeOperation = new TableCellMerger( getContext() );
                mergeOperation.setCell( currentBox );
                mergeOperation.run();
            } else {
                return;
            }
            // Each step that collapsed something continues with the parent, so nested empty
            // columns and empty cell twins are all removed in one call.
            currentBox = currentBox.getParent();
        }
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append( this.getClass().getSimpleName() );
        stringBuilder.append( "[box=" );
        stringBuilder.append( box );
        stringBuilder.append( "]" );
        return stringBuilder.toString();
    }

}
