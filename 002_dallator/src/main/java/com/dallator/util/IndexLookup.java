/*
 * Reports the first and the last position at which an object occurs in some sequence.
 */
package com.dallator.util;

public interface IndexLookup {
    public int indexOf(Object obj);

    public int lastIndexOf(Object obj);
}
