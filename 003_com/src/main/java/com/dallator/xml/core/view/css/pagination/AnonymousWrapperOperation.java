/*
 * Splits an anonymous text block at a break. splitBox takes the text container around currentBox
 * and reuses its twin if that twin sits in the same undividable container. Otherwise it makes sure
 * the container's parent has a continuation, building one if needed, and places a FraternalSplit
 * copy of the text container in it. mergeSplit then moves anchorBox and its following siblings
 * into that copy.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.flex.FlexItem;

/**
 * Builds an aggregation of anonymous content.
 */
class AnonymousWrapperOperation extends BreakStrategy {

    /**
     * When null, mergeSplit moves nothing.
     */
    private BlockBox anchorBox;

    public AnonymousWrapperOperation( ViewRoot viewRoot ) {
        super( viewRoot );
    }

    @Override
    protected BlockBox splitBox( BlockBox currentBox ) {
        BlockBox textContainer = currentBox.getParent();
        // An existing twin in the same undividable container as currentBox is reused, so no new
        // copy is made.
        if ( textContainer.hasNextTwin() && isSameUndividableContainer( currentBox, textContainer.getNextTwin() ) ) {
            return textContainer.getNextTwin();
        } else {
            boolean hasNextTextBlock = textContainer.hasNextTwin();
            // Twin of the surrounding block context; it is null when that context has not been
            // split yet.
            BlockBox blockContext = textContainer.getParent().getNextTwin();

            if ( blockContext != null && isSameUndividableContainer( currentBox, blockContext ) ) {
                // Nothing to do, the existing block context continuation is used
            } else {
                // Splits the block context at the sibling after the text container, so the text
                // container stays in the origin and later siblings go to the continuation. It uses
                // this operation's break type and analysis result.
                ContinuationBuilder contBuilder = new ContinuationBuilder( getContext() );
                contBuilder.setContainer( textContainer.getParent() );
                contBuilder.setSplitPoint( textContainer.getNextSibling() );
                contBuilder.setBreakType( getBreakType() );
                contBuilder.setAnalysisResult( analysisResult );
                contBuilder.run();
                blockContext = contBuilder.getResult();

                // The twin is looked up again after the continuation is built, and reused when it
                // is in currentBox's undividable container.
                hasNextTextBlock = textContainer.hasNextTwin();
                if ( hasNextTextBlock && isSameUndividableContainer( currentBox, textContainer.getNextTwin() ) ) {
                    return textContainer.getNextTwin();
                }
            }

            // Create twin for anonymous text block
            FraternalSplit twinBuilder = new FraternalSplit( getContext() );
            twinBuilder.setSourceBox( textContainer );
            twinBuilder.run();
            BlockBox continuation = twinBuilder.getSplitCopy();
            if ( continuation != null ) {
                // The copy is inserted into the block context in DOM order and then restyled; a
                // null copy is returned as is and mergeSplit skips it.
                blockContext.insertInDomOrder( continuation, false );
                continuation.updateStyle();
            }
            return continuation;
        }
    }

    @Override
    protected void mergeSplit( BlockBox currentBox, BlockBox continuation ) {
        if ( continuation == null ) return;
        mergeIntoAnchor( continuation );
    }

    private void mergeIntoAnchor( BlockBox continuation ) {
        if ( anchorBox != null ) {
            // Moves the range from anchorBox to the last child of its parent, both included, into
            // the continuation.
            RangeOperation rs = new RangeOperation(
                continuation, anchorBox, anchorBox.getParent().getLastChild() );
            rs.run();
        }
    }

    public FlexItem getBlockContext() {
        // Assumes box was set through setBlockContext; any other box type makes the cast throw.
        return (FlexItem)box;
    }

    public void setBlockContext( FlexItem blockContext ) {
        box = blockContext;
    }

    public BlockBox resolveBox( BlockBox current ) {
        return current;
    }

    public void setAnchorBox( BlockBox anchorBox ) {
        this.anchorBox = anchorBox;
    }

}
