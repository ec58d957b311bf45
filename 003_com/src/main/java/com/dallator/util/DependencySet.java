package com.dallator.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set of dependent objects, compared by identity. Dependency sets are themselves kept in other
 * dependency sets while their content changes, so equality and hash code are those of the set
 * instance, not of its content.
 */
public class DependencySet<T> extends AbstractSet<T> {

    private final Map<T, Boolean> items = new IdentityHashMap<T, Boolean>();

    @Override
    public boolean add(T item) {
        return items.put(item, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object item) {
        return items.remove(item) != null;
    }

    @Override
    public boolean contains(Object item) {
        return items.containsKey(item);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return items.keySet().iterator();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean equals(Object other) {
        return this == other;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
