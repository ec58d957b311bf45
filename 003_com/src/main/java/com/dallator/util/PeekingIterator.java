package com.dallator.util;

import java.util.Iterator;

/**
 * An iterator that can also look ahead, replace the next element, or look back without advancing.
 */
public interface PeekingIterator extends Iterator {
    @Override
    boolean hasNext();

    @Override
    Object next();

    /**
     * Return the element at the next position without advancing the iterator.
     */
    Object peek();

    /**
     * Replace the element at the next position.
     */
    Object replace(Object replacement);

    /**
     * Return the element at the previous position.
     */
    Object previous();

    @Override
    void remove();
}
