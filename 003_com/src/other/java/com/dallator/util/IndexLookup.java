package com.dallator.util;

/**
 * Lookup of element positions.
 */
public interface IndexLookup {
    /**
     * Finds a position of o; lastIndexOf below finds the last one.
     */
    int indexOf(Object o);

    int lastIndexOf(Object o);
}
