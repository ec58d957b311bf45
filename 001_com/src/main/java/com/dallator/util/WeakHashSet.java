/*
 * Holds a set of objects without keeping them alive: elements are keys of a WeakHashMap, each
 * mapped to a WeakReference to itself, and entries vanish once their key is no longer strongly
 * reachable. addObject returns the instance already stored for an equal object, so callers can
 * share one copy; the other Set methods delegate to the map's key-set view.
 */
package com.dallator.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Implementation of the Set interface that uses a WeakHashMap to store its
 * objects. So whenever an object, contained in this Set, has no strong 
 * references holding, this object will be removed via the Garbage Collector.
 *
 */

public class WeakHashSet
        implements Set {

    private final WeakHashMap map;
    /**
     * A live view, so removals and iteration through it act on the map itself.
     */
    private final Set keySet; // keySet directly on top of the map

    private WeakHashSet(WeakHashMap map) {
        this.map = map;
        keySet = this.map.keySet();
    }

    public WeakHashSet(int initialCapacity, float loadFactor) {
        this(new WeakHashMap(initialCapacity, loadFactor));
    }

    public WeakHashSet(int initialCapacity) {
        this(new WeakHashMap(initialCapacity));
    }

    public WeakHashSet() {
        this(new WeakHashMap());
    }

    public WeakHashSet(Collection copyThis) {
        map = new WeakHashMap();
        addAll(copyThis);
        keySet = map.keySet();
    }

    /**
     * True for any non-null argument, including one already present; false only for null.
     */
    public boolean add(Object o) {
        return addObject(o) != null;
    }

    /**
     * Wrapping the value in a WeakReference keeps the map value from strongly holding its own key,
     * which would stop the entry from ever being cleared. Null is ignored and returned as is; a
     * stored equal element whose reference was cleared is overwritten by o.
     */
    public Object addObject(Object o) {
        if (o != null) {
            Object exists = map.get(o);
            if (exists != null) {
                Object value = ((WeakReference) exists).get();
                if (value != null) {
                    return value;
                }
            }
            map.put(o, new WeakReference(o));
        }

        return o;
    }

    public boolean addAll(Collection collection) {
        boolean result = false;

        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            result |= add(iterator.next());
        }

        return result;
    }

    public void clear() {
        map.clear();
    }

    public boolean contains(Object o) {
        return keySet.contains(o);
    }

    public boolean containsAll(Collection collection) {
        return keySet.containsAll(collection);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Iterator iterator() {
        return keySet.iterator();
    }

    public boolean remove(Object o) {
        return keySet.remove(o);
    }

    public boolean removeAll(Collection collection) {
        return keySet.removeAll(collection);
    }

    public boolean retainAll(Collection collection) {
        return keySet.retainAll(collection);
    }

    /**
     * May shrink between calls as the collector clears keys.
     */
    public int size() {
        return map.size();
    }

    public Object[] toArray() {
        return keySet.toArray();
    }

    public Object[] toArray(Object[] target) {
        return keySet.toArray(target);
    }

    public String toString() {
        return keySet.toString();
    }
}
