/*
 * Keeps a map whose iteration follows insertion order and keeps working while entries are added or
 * removed. Each new key takes the next index from a counter. wrappersByKey holds the value with
 * that index, and keysByIndex, sorted by index, gives the order. The iterator holds only an index
 * and moves through keysByIndex with higherKey, so it never fails on concurrent modification.
 */
package com.dallator.xml.core.bom;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Storage of values with deterministic iteration order (keeps order of addition).
 */

@SuppressWarnings("NullableProblems")
class SafeIterableMap<K, V> implements Iterable<java.util.Map.Entry<K, V>> {
    private final HashMap<K, ValueWrapper<V>> wrappersByKey = new HashMap<K, ValueWrapper<V>>();
    private final TreeMap<Integer, K> keysByIndex = new TreeMap<Integer, K>();
    /**
     * Only grows: removed or cleared indexes are never reused, so a removed key that is added
     * again goes to the end.
     */
    private int nextIndex = 0;

    public int size() {
        return wrappersByKey.size();
    }

    public void put(K key, V value) {
        ValueWrapper<V> wrapper = wrappersByKey.get(key);
        if (wrapper != null) {
            // Updating an existing key keeps its index, so its place in the order does not change.
            wrapper.setValue(value);
        } else {
            wrapper = new ValueWrapper<V>(nextIndex++, value);
            wrappersByKey.put(key, wrapper);
            keysByIndex.put(wrapper.getIndex(), key);
        }
    }

    public V get(K key) {
        ValueWrapper<V> wrapper = wrappersByKey.get(key);
        return wrapper == null ? null : wrapper.getValue();
    }

    public K getKey(int index) {
        return keysByIndex.get(index);
    }

    public boolean hasKey(K key) {
        return wrappersByKey.containsKey(key);
    }

    /**
     * Returns whether the key was present.
     */
    public boolean remove(K key) {
        ValueWrapper<V> wrapper = wrappersByKey.remove(key);
        if (wrapper != null) {
            keysByIndex.remove(wrapper.getIndex());
            return true;
        }

        return false;
    }

    public void clear() {
        wrappersByKey.clear();
        keysByIndex.clear();
    }

    public int getNextIndex(int index) {
        // Returns the smallest live index above the given one, or -1 when there is none; passing
        // -1 gives the first entry.
        Integer next = keysByIndex.higherKey(index);
        return next == null ? -1 : next;
    }

    @Override
    public String toString() {
        return wrappersByKey.toString() + "  ::  " + keysByIndex.toString();
    }

    @Override
    public ItMapIterator<K, V> iterator() {
        return new ItMapIterator<K, V>(this);
    }

    static final class ItMapIterator<K, V> implements Iterator<java.util.Map.Entry<K, V>> {
        final SafeIterableMap<K, V> map;
        int index;

        public ItMapIterator(SafeIterableMap<K, V> map) {
            this.map = map;
            index = map.getNextIndex(-1);
        }

        @Override
        public boolean hasNext() {
            // Skips an index whose key was removed after the iterator moved to it. With a at 0, b
            // at 1 and c at 2, removing b while index is 1 moves on to 2.
            while (index >= 0 && !map.keysByIndex.containsKey(index)) {
                index = map.getNextIndex(index);
            }
            return index >= 0;
        }

        @Override
        public java.util.Map.Entry<K, V> next() {
            // Past the end this returns null instead of throwing NoSuchElementException.
            if (!hasNext()) {
                return null;
            }

            K key = map.getKey(index);
            index = map.getNextIndex(index);

            // The entry is a new object, so setting its value does not change the map.
            return new AbstractMap.SimpleEntry<K,V>(key, map.get(key));
        }

        @Override
        public void remove() {
        }
    }


    private static final class ValueWrapper<V> {
        private V value;
        private final int index;

        public ValueWrapper(int index, V value) {
            this.value = value;
            this.index = index;
        }

        public V getValue() {
            return value;
        }

        public void setValue(V value) {
            this.value = value;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return value + "(" + index + ")";
        }
    }
}
