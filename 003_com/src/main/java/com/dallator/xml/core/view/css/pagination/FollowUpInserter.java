/*
 * Break operation that, in mergeSplit, moves a given list of boxes into the continuation with a
 * ListRangeOperation; a null or empty list moves nothing.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.List;

public class FollowUpInserter extends BreakStrategy {
    @Override
    protected void mergeSplit(BlockBox mergePoint, BlockBox splitContinuation) {
        if (boxes != null && !boxes.isEmpty()) {
            ListRangeOperation listRangeOperation = new ListRangeOperation(splitContinuation, boxes);
            listRangeOperation.run();
        }
    }

    public void setContainer(BlockBox container) {
        this.box = container;
    }

    public FollowUpInserter(ViewRoot viewRoot) {
        super(viewRoot);
    }

    public void setBoxes(List<BlockBox> boxes) {
        this.boxes = boxes;
    }

    private List<BlockBox> boxes;
}
