/*
 * Steps from a starting box through iterateNextBoxView when the direction is NEXT, and through
 * iteratePreviousBoxView otherwise. The first fetch moves off the starting box, so that box is
 * never returned.
 */
package com.dallator.xml.core.view.css.traversal;

import com.dallator.xml.core.view.css.BlockBox;

public class SiblingBoxIterator extends FilteredBoxIterator {

    private BlockBox current;
    private short direction;

    public SiblingBoxIterator(short direction, BlockBox box, BoxFilter filter) {
        super(filter);
        current = box;

        this.direction = direction;
    }


    @Override
    BlockBox fetchNext() {
        current = (direction == BoxIterator.NEXT ? current.iterateNextBoxView() : current.iteratePreviousBoxView());
        return current;
    }
}
