/*
 * Iterates over at most one element, with null meaning empty, and passes the returned element to
 * an optional consumer on remove.
 */
package com.dallator.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

public final class SingleValueIterator<T> implements Iterator<T> {
    // FIELDS
    private final Consumer<T> consumer;
    private T pending;
    private T lastReturned;

    public SingleValueIterator() {
        this(null);
    }

    public SingleValueIterator(T pending) {
        this(pending, null);
    }

    public SingleValueIterator(T pending, Consumer<T> consumer) {
        this.lastReturned = null;
        this.pending = pending;
        this.consumer = consumer;
    }

    @Override
    public boolean hasNext() {
        return pending != null;
    }

    // PUBLIC BEHAVIOR

    @Override
    public T next() {
        if (pending != null) {
            lastReturned = pending;
            T ret = pending;
            // Clearing pending makes hasNext false after the single element.
            pending = null;
            return ret;
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        if (consumer == null) {
            // With no consumer the default remove throws UnsupportedOperationException, so the
            // lines below are not reached.
            Iterator.super.remove();
        }
        if (lastReturned == null) {
            throw new IllegalStateException();
        }

        consumer.accept(lastReturned);
        // Reset so a second remove without another next throws.
        lastReturned = null;
    }
}
