/*
 * Continues a floated box across a break. splitBox treats the container's parent as the float and
 * reuses the float's next twin when that twin is in the same undividable container as the
 * container. Otherwise a ContinuationBuilder in float-only mode builds the continuation.
 * mergeSplit then moves the trailing box and its later siblings into the continuation.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

class FloatContinuation extends BreakStrategy {
    @Override
    protected BlockBox splitBox(BlockBox container) {
        BlockBox floated = container.getParent();
        if (floated.hasNextTwin() && isSameUndividableContainer(container, floated.getNextTwin())) {
            return floated.getNextTwin();
        } else {
            ContinuationBuilder continuationBuilder = new ContinuationBuilder(getContext());
            continuationBuilder.setContainer(floated);
            // With no split point and floatOnly set, the builder moves no boxes itself; the
            // trailing boxes are moved by this class.
            continuationBuilder.setSplitPoint(null);
            continuationBuilder.floatOnly = true;
            continuationBuilder.setBreakType(getBreakType());
            continuationBuilder.setAnalysisResult(analysisResult);
            continuationBuilder.run();
            return continuationBuilder.getResult();
        }
    }

    @Override
    protected BlockBox splitBox(BlockBox splitBox, BlockBox lastUndividableContainer, boolean allowParentSplit) {
        return defaultSplitBox(splitBox, lastUndividableContainer, allowParentSplit, true);
    }

    @Override
    protected void mergeSplit(BlockBox mergePoint, BlockBox splitContinuation) {
        if (splitContinuation == null) {
            return;
        }
        insertTrailing(splitContinuation);
    }

    private void insertTrailing(BlockBox splitCopy) {
        // Without a trailing box nothing moves; otherwise the range runs from it to its parent's
        // last child.
        if (trailingBox != null) {
            RangeOperation fr = new RangeOperation(splitCopy, trailingBox, trailingBox.getParent().getLastChild());
            fr.run();
        }
    }

    public BlockBox getContainer() {
        return box;
    }

    public void setContainer(BlockBox container) {
        this.box = container;
    }

    public BlockBox passThrough(BlockBox mergeNeighbour) {
        // Returns its argument unchanged.
        return mergeNeighbour; // pass through
    }

    public FloatContinuation(ViewRoot viewRoot1) {
        super(viewRoot1);
    }

    public void setTrailingBox(BlockBox trailingBox) {
        this.trailingBox = trailingBox;
    }

    private BlockBox trailingBox;
}
