package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.LayoutBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.List;

/**
 * Break strategy that moves a preset list of boxes into the continuation; a null or empty list
 * moves nothing.
 */
public class FollowUpInserter extends BreakStrategy {
    @Override
    protected void mergeSplit(LayoutBox mergePoint, LayoutBox splitContinuation) {
        if (boxes != null && !boxes.isEmpty()) {
            ListRangeOperation listRangeOperation = new ListRangeOperation(splitContinuation, boxes);
            listRangeOperation.run();
        }
    }

    public void setContainer(LayoutBox container) {
        this.container = container;
    }

    public FollowUpInserter(ViewRoot viewRoot) {
        super(viewRoot);
    }

    public void setBoxes(List<LayoutBox> boxes) {
        this.boxes = boxes;
    }

    private List<LayoutBox> boxes;
}
