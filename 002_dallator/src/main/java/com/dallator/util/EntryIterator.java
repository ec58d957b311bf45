/*
 * Iterates the keys of a key-to-value mapping while exposing the entry under the cursor, so its
 * value can be read or replaced, or the entry removed.
 */
package com.dallator.util;

import java.util.Iterator;

public interface EntryIterator extends Iterator {
    public boolean hasNext();

    public Object next();

    public Object currentKey();

    public Object replaceCurrentValue(Object newValue);

    public Object currentValue();

    public void remove();
}
