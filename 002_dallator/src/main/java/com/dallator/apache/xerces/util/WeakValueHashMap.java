/*
 * Maps keys to values that are reachable only through weak references, so a value can be garbage
 * collected while its key is still mapped. Each key in an inner HashMap points to a WeakValueEntry
 * whose WeakValueReference is registered with a shared reference queue. When a value is collected
 * its reference lands on that queue, and most operations first call expungeStaleEntries to drop
 * the matching keys. The key, value and entry views are created on first use, cached, and all walk
 * the inner map through EntryIterator, which also discards entries whose value reads null.
 */
package com.dallator.apache.xerces.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

// a HashMap with weak values
public class WeakValueHashMap implements Map {

    /**
     * Inner map from key to WeakValueEntry; values are held here only through weak references.
     */
    final Map map;
    /**
     * Every WeakValueReference is registered with this queue; clear swaps in a new one, so
     * references made before clear are never polled.
     */
    ReferenceQueue referenceQueue = new ReferenceQueue();
    /**
     * View caches, built on first request and reused afterwards.
     */
    transient volatile Set entrySet = null;
    transient volatile Set keySet = null;
    transient volatile Collection values = null;


    public WeakValueHashMap() {
        this.map = new HashMap();
    }


    public WeakValueHashMap(int initialCapacity) {
        this.map = new HashMap(initialCapacity);
    }


    public WeakValueHashMap(int initialCapacity, float loadFactor) {
        this.map = new HashMap(initialCapacity, loadFactor);
    }


    public WeakValueHashMap(Map map) {
        // Sized to the source map, then each value is wrapped by put.
        this.map = new HashMap(map.size());
        putAll(map);
    }


    /**
     * Drains the queue and removes a key only if its entry still holds the very reference that was
     * cleared. Example: put(k,a) then put(k,b) leaves a's reference stale; when a is collected
     * that reference is polled, but the entry now holds b's reference, so k stays mapped.
     */
    private void expungeStaleEntries() {
        WeakValueEntry.WeakValueReference weakValue;
        while ((weakValue = (WeakValueEntry.WeakValueReference) referenceQueue.poll()) != null) {
            WeakValueEntry entry = weakValue.getEntry();
            if (entry.valueReference == weakValue) {
                Object key = entry.getKey();
                entry.dissolve();
                map.remove(key);
            }
        }
    }


    /**
     * Does not expunge, so it can report a key whose value was collected but not yet drained.
     */
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }


    public boolean containsValue(Object value) {
        expungeStaleEntries();
        Iterator entries = map.values().iterator();
        // A null argument matches entries whose value was stored as null or has already been
        // collected, since both read back as null.
        if (value == null) {
            while (entries.hasNext()) {
                if (((Map.Entry) entries.next()).getValue() == null) {
                    return true;
                }
            }
        } else {
            while (entries.hasNext()) {
                if (value.equals(((Map.Entry) entries.next()).getValue())) {
                    return true;
                }
            }
        }
        return false;
    }


    public Object get(Object key) {
        Object result = null;
        expungeStaleEntries();
        // Null is returned both for an absent key and for a key whose value was collected.
        WeakValueEntry entry = (WeakValueEntry) map.get(key);
        if (entry != null) {
            result = entry.getValue();
        }
        return result;
    }


    public Object put(Object key, Object value) {
        expungeStaleEntries();
        WeakValueEntry entry = (WeakValueEntry) map.get(key);
        // An existing entry is reused: setValue attaches a fresh reference and returns the
        // previous value, which may already be null.
        if (entry != null) {
            return entry.setValue(value);
        } else {
            map.put(key, new WeakValueEntry(key, value));
            return null;
        }
    }


    public void putAll(Map map) {
        Iterator i = map.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            put(entry.getKey(), entry.getValue());
        }
    }


    public Object remove(Object key) {
        expungeStaleEntries();
        WeakValueEntry entry = (WeakValueEntry) map.remove(key);
        if (entry == null) {
            return null;
        }
        Object result = entry.getValue();
        // Clearing the reference makes the identity check in expungeStaleEntries fail later, so a
        // queued reference from this removed entry cannot remove a newer entry stored under the
        // same key.
        entry.dissolve();
        return result;
    }


    Map.Entry removeEntry(Object o) {
        Map.Entry e;
        expungeStaleEntries();
        if (!(o instanceof Map.Entry)) {
            return null;
        } else {
            // The argument itself is used as the lookup key in the inner map.
            e = (Map.Entry) map.remove(o);
            if (e == null) {
                return null;
            } else {
                WeakValueEntry.class.cast(e).dissolve();
                return e;
            }
        }
    }


    public void clear() {
        // Old entries need no dissolve here: their references go to the discarded queue and are
        // never polled.
        referenceQueue = new ReferenceQueue();
        map.clear();
    }


    public int size() {
        // Values collected after this drain are still counted until the next call.
        expungeStaleEntries();
        return map.size();
    }


    public boolean isEmpty() {
        return size() == 0;
    }


    public Set keySet() {
        expungeStaleEntries();
        if (keySet == null) {
            keySet = new KeySet();
        }
        return keySet;
    }


    public Collection values() {
        expungeStaleEntries();
        if (values == null) {
            values = new ValuesCollection();
        }
        return values;
    }


    public Set entrySet() {
        expungeStaleEntries();
        if (entrySet == null) {
            entrySet = new EntrySet();
        }
        return entrySet;
    }


    /**
     * Copies through the iterator, so entries whose values are already collected are skipped
     * before toArray.
     */
    static final ArrayList asList(Collection c) {
        ArrayList list = new ArrayList(c.size());
        Iterator i = c.iterator();
        while (i.hasNext()) {
            list.add(i.next());
        }
        return list;
    }


    /**
     * While a value is held in nextValue or currentValue it is strongly reachable, so it cannot be
     * collected between hasNext, next and the caller's use.
     */
    class EntryIterator implements Iterator {

        final Iterator iter = map.values().iterator();
        WeakValueEntry nextEntry = null;
        WeakValueEntry lastReturned = null;
        Object nextValue = null;
        Object currentValue = null;


        public boolean hasNext() {
            // Skips forward to the next live value, dissolving and removing dead entries through
            // the iterator so the inner map is not modified behind it.
            while (nextValue == null) {
                if (iter.hasNext()) {
                    nextEntry = (WeakValueEntry) iter.next();
                    nextValue = nextEntry.getValue();
                    if (nextValue == null) {
                        nextEntry.dissolve();
                        iter.remove();
                    }
                } else {
                    return false;
                }
            }
            return true;
        }


        public Object next() {
            return nextEntry();
        }


        protected Map.Entry nextEntry() {
            // Calling next without hasNext still works; it throws only when no live entry remains.
            if (nextValue == null && !hasNext()) {
                throw new NoSuchElementException();
            }
            lastReturned = nextEntry;
            nextEntry = null;
            currentValue = nextValue;
            nextValue = null;
            return lastReturned;
        }


        public void remove() {
            // remove is allowed once per next call, as lastReturned is reset below.
            if (lastReturned == null) {
                throw new IllegalStateException();
            }
            lastReturned.dissolve();
            iter.remove();
            lastReturned = null;
            currentValue = null;
        }
    }


    class EntrySet extends AbstractSet {

        public Iterator iterator() {
            return new EntryIterator();
        }


        /**
         * Passes the argument to the inner map's containsValue, which compares it against the
         * WeakValueEntry objects.
         */
        public boolean contains(Object o) {
            return map.containsValue(o);
        }


        public boolean remove(Object o) {
            return removeEntry(o) != null;
        }


        public int size() {
            return WeakValueHashMap.this.size();
        }


        public void clear() {
            WeakValueHashMap.this.clear();
        }


        public Object[] toArray() {
            return WeakValueHashMap.asList(this).toArray();
        }


        public Object[] toArray(Object[] array) {
            return WeakValueHashMap.asList(this).toArray(array);
        }
    }


    /**
     * Inherits size, clear and toArray from EntrySet; only iteration, lookup and removal change to
     * work on keys.
     */
    final class KeySet extends EntrySet {

        public Iterator iterator() {
            return new EntryIterator() {


                public Object next() {
                    return nextEntry().getKey();
                }
            };
        }


        public boolean contains(Object o) {
            return containsKey(o);
        }


        public boolean remove(Object key) {
            // Returns true for a present key even if its value has already been collected.
            if (containsKey(key)) {
                WeakValueHashMap.this.remove(key);
                return true;
            }
            return false;
        }
    }


    final class ValuesCollection extends AbstractCollection {

        public Iterator iterator() {
            return new EntryIterator() {


                public Object next() {
                    return nextEntry().getValue();
                }
            };
        }


        public int size() {
            return WeakValueHashMap.this.size();
        }


        public void clear() {
            WeakValueHashMap.this.clear();
        }


        public boolean contains(Object v) {
            return containsValue(v);
        }


        public Object[] toArray() {
            return WeakValueHashMap.asList(this).toArray();
        }


        public Object[] toArray(Object[] array) {
            return WeakValueHashMap.asList(this).toArray(array);
        }
    }


    /**
     * Holds the key strongly and the value weakly; equals and hashCode depend on the key alone.
     */
    final class WeakValueEntry implements Map.Entry {

        private final Object key;
        WeakValueReference valueReference;


        public WeakValueEntry(Object key, Object value) {
            this.key = key;
            // Registers the value's reference with the map's current queue.
            setValue(value);
        }


        public Object getKey() {
            return key;
        }


        public Object getValue() {
            return valueReference != null ? valueReference.get() : null;
        }


        public Object setValue(Object value) {
            Object old = getValue();
            // Each call makes a new reference; the old one is left unlinked, so
            // expungeStaleEntries ignores it when it is polled.
            valueReference = new WeakValueReference(value, referenceQueue);
            return old;
        }


        public boolean equals(Object o) {
            return key.equals(o);
        }


        public int hashCode() {
            return key.hashCode();
        }


        /**
         * Afterwards getValue returns null, and any queued reference of this entry no longer
         * matches it.
         */
        void dissolve() {
            valueReference = null;
        }


        /**
         * Links back to its entry so that expungeStaleEntries can find the key from a polled
         * reference.
         */
        final class WeakValueReference extends WeakReference {

            WeakValueReference(Object value, ReferenceQueue queue) {
                super(value, queue);
            }


            final WeakValueEntry getEntry() {
                return WeakValueEntry.this;
            }
        }
    }
}
