/*
 * Adapts a plain Iterator of boxes to filtered iteration; a null element ends iteration just as
 * running out of elements does.
 */
package com.dallator.xml.core.view.css.traversal;

import com.dallator.xml.core.view.css.BlockBox;

import java.util.Iterator;

public class CollectionBoxIterator extends FilteredBoxIterator {

    private Iterator iterator;

    public CollectionBoxIterator(Iterator iterator, BoxFilter filter) {
        super(filter);
        this.iterator = iterator;
    }

    @Override
    BlockBox fetchNext() {
        return (BlockBox) (iterator.hasNext() ? iterator.next() : null);
    }
}
