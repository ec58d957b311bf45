/*
 * A Set that interns elements: intern returns the instance already held for an equal element, or
 * stores and returns the given one. Elements are keys of a WeakHashMap whose values are weak
 * references to those same keys, so a held element can still be garbage-collected once nothing
 * else refers to it. Everything except add and intern delegates to the map's live key set.
 */
package com.dallator.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakCanonicalSet<E> implements Set<E> {
    private WeakCanonicalSet(WeakHashMap<E, WeakReference<E>> m) {
        canonicalMap = m;
        keySet = canonicalMap.keySet();
    }

    public WeakCanonicalSet(int initialCapacity, float loadFactor) {
        this(new WeakHashMap<E, WeakReference<E>>(initialCapacity, loadFactor));
    }

    public WeakCanonicalSet(int initialCapacity) {
        this(new WeakHashMap<E, WeakReference<E>>(initialCapacity));
    }

    public WeakCanonicalSet() { this(new WeakHashMap<E, WeakReference<E>>()); }

    /**
     * addAll runs before keySet is assigned, which is fine because add uses only canonicalMap.
     */
    public WeakCanonicalSet(Collection<? extends E> c) {
        canonicalMap = new WeakHashMap<E, WeakReference<E>>();
        addAll(c);
        keySet = canonicalMap.keySet();
    }

    /**
     * Returns true for any non-null element, whether or not an equal one was already present, and
     * false for null.
     */
    public boolean add(E el) { return intern(el) != null; }

    /**
     * Only this method locks the map. A present entry whose reference has been cleared is
     * overwritten with the given element, and null is returned as is.
     */
    public E intern(E el) {
        if (el != null) {
            synchronized (canonicalMap) {
                WeakReference<E> ref = canonicalMap.get(el);
                if (ref != null && ref.get() != null) {
                    return ref.get();
                } else {
                    canonicalMap.put(el, new WeakReference<E>(el));
                }
            }
            return el;
        }
        return el;
    }

    public boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e:c) changed |= add(e);
        return changed;
    }

    public void clear() { canonicalMap.clear(); }

    public boolean contains(Object el) { return keySet.contains(el); }

    public boolean containsAll(Collection<?> c) {
        return keySet.containsAll(c);
    }

    public boolean isEmpty() { return canonicalMap.isEmpty(); }

    public Iterator<E> iterator() { return keySet.iterator(); }

    public boolean remove(Object el) { return keySet.remove(el); }

    public boolean removeAll(Collection<?> c) { return keySet.removeAll(c); }

    public boolean retainAll(Collection<?> c) { return keySet.retainAll(c); }

    public int size() { return canonicalMap.size(); }

    public Object[] toArray() { return keySet.toArray(); }

    public <T> T[] toArray(T[] a) { return keySet.toArray(a); }

    public String toString() { return keySet.toString(); }

    /**
     * The value must be a WeakReference rather than the element itself, because a strong value
     * pointing at its own key would keep that key reachable in a WeakHashMap.
     */
    private final WeakHashMap<E, WeakReference<E>> canonicalMap;

    private final Set<E> keySet;
}
