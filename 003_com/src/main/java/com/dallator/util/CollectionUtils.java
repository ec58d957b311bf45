/*
 * Static helpers that convert between arrays, lists, sets and maps, join items into strings, sort
 * small lists, pick the lowest or highest item by an integer score, and build or check integer
 * sequences. Most helpers treat null input like empty input by going through the isNullOrEmpty
 * overloads. Several return shared immutable empty or singleton collections for zero or one item
 * instead of a new mutable one, so callers must not modify results unless the method made a copy.
 * BaseIterator and EnumerationIterator let an Enumeration be used in a for-each loop.
 */
package com.dallator.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public class CollectionUtils {


    /**
     * Unboxes each element by index, so a null element throws NullPointerException, and a
     * LinkedList is walked from the start for every index.
     */
    public static int[] toIntArray(List<Integer> list) {
        final int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Duplicates collapse in the HashSet, so setOf("a", "a", "b") has two elements; the returned
     * view cannot be modified and has no defined order.
     */
    @SafeVarargs
    public static <E> Set<E> setOf(E... items) {
        Set<E> result = new HashSet<>();
        Collections.addAll(result, items);
        return Collections.unmodifiableSet(result);
    }

    /**
     * Zero or one entry gives an empty or singleton map; otherwise the entries are copied into a
     * new map that is wrapped read-only. Only a LinkedHashMap source, or a subclass of it, keeps
     * its iteration order; any other map, including a sorted one, is copied into a HashMap.
     */
    public static <K,V> Map<K,V> unmodifiableCopy(Map<K,V> map) {
        if (isNullOrEmpty(map)) {
            return (Map<K,V>)Collections.emptyMap();
        }
        if (map.size() == 1) {
            return Collections.singletonMap(map.keySet().iterator().next(), map.values().iterator().next());
        }
        if (map instanceof LinkedHashMap) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(map));
        }
        return Collections.unmodifiableMap(new HashMap<>(map));
    }

    /**
     * Acts as its own Iterable, so iterator() hands back the same cursor: one for-each loop
     * consumes it and a second loop over the same object sees no elements. Removal is not
     * supported.
     */
    public static abstract class BaseIterator<T> implements Iterable<T>, Iterator<T> {

        @Override
        public Iterator<T> iterator() {
            return this;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }


    /**
     * Adapts an Enumeration to both Iterator and Iterable; a null enumeration behaves as an empty
     * sequence.
     */
    public static class EnumerationIterator<T> extends BaseIterator<T> {

        private final Enumeration<?> enumeration;

        public EnumerationIterator(Enumeration<?> enumeration) {
            this.enumeration = enumeration;
        }

        @Override
        public boolean hasNext() {
            return (enumeration != null) && enumeration.hasMoreElements();
        }

        @Override
        public T next() {
            // Elements are cast to T without a check, so a wrong element type only fails where the
            // caller uses the element.
            return (enumeration == null) ? null : (T)enumeration.nextElement();
        }

    }

    /**
     * Allocates an array of exactly collection.size() with the given component type, and toArray
     * fills that array in place; a null collection gives a zero-length array.
     */
    public static <T> T[] toTypedArray(Collection<T> collection, Class<T> type) {
        if (collection == null) {
            return (T[]) Array.newInstance(type, 0);
        }

        final T[] result = (T[]) Array.newInstance(type, collection.size());
        collection.toArray(result);
        return result;
    }

    /**
     * For two or more items the list is a fixed-size view over the given array, so set() writes
     * through to the array and add or remove throw; the empty and one-item results are immutable.
     */
    public static <T> List<T> toList(T[] items) {
        if (isNullOrEmpty(items)) {
            return Collections.emptyList();
        }
        if (items.length == 1) {
            return Collections.singletonList(items[0]);
        }
        return Arrays.asList(items);
    }

    /**
     * Puts the separator before every item and then cuts off the first one, e.g. [a, b, c] with ",
     * " builds ", a, b, c" and returns "a, b, c". Null items print as "null", and a null or empty
     * collection gives "".
     */
    public static final String join(Collection<?> collection, String separator) {
        if (isNullOrEmpty(collection)) {
            return "";
        }
        if (collection.size() == 1) {
            return collection.iterator().next() + "";
        }

        final StringBuilder result = new StringBuilder();
        for (Object item : collection) {
            result.append(separator);
            result.append(item);
        }
        return result.substring(separator.length());
    }

    /**
     * Same join for arrays; a single null element also comes out as "null" through string
     * concatenation.
     */
    public static final String join(Object[] items, String separator) {
        if (isNullOrEmpty(items)) {
            return "";
        }
        if (items.length == 1) {
            return items[0] + "";
        }

        final StringBuilder result = new StringBuilder();
        for (Object item : items) {
            result.append(separator);
            result.append(item);
        }
        return result.substring(separator.length());
    }

    /**
     * Copies the first non-null map into a LinkedHashMap and lays each later one over it, so a
     * later map wins on a duplicate key while keys keep the order in which they first appeared.
     * Null maps are skipped; if every map is null or none is given, the result is null.
     */
    @SafeVarargs
    public static final <K,V> Map<K,V> mergeMaps(Map<K,V>... maps) {
        Map<K,V> result = null;
        for (Map<K,V> map : maps) {
            if (map != null) {
                if (result == null) {
                    result = new LinkedHashMap<>(map);
                } else {
                    result.putAll(map);
                }
            }
        }
        return result;
    }

    /**
     * Sorts in place and returns the same list. Two elements are swapped only when the first
     * compares strictly greater, so equal elements keep their order; null, empty and one-element
     * lists are returned unchanged.
     */
    public static <T extends Comparable<? super T>> List<T> sortList(List<T> list) {
        if (list != null) {
            if (list.size() > 2) {
                Collections.sort(list);
            } else if ((list.size() == 2) && (list.get(0).compareTo(list.get(1)) > 0)) {
                    Collections.swap(list, 0, 1);
            }
        }
        return list;
    }

    /**
     * Same in-place sort driven by the comparator, which is only called when the list has two or
     * more elements.
     */
    public static <T> List<T> sortList(List<T> list, Comparator<? super T> comparator) {
        if (list != null) {
            if (list.size() > 2) {
                Collections.sort(list, comparator);
            } else if ((list.size() == 2) && (comparator.compare(list.get(0), list.get(1)) > 0)) {
                Collections.swap(list, 0, 1);
            }
        }
        return list;
    }

    /**
     * Returns a new sorted ArrayList for two or more elements and an immutable empty or singleton
     * list otherwise; the source is not changed. The collection must not be null here, since
     * isEmpty is called on it directly.
     */
    public static <T extends Comparable<? super T>> List<T> sortedCopy(Collection<T> collection) {
        if (collection.isEmpty()) {
            return Collections.emptyList();
        }
        if (collection.size() == 1) {
            return Collections.singletonList(firstOrNull(collection));
        }
        List<T> list = new ArrayList<>(collection);
        if (list.size() == 2) {
            if (list.get(0).compareTo(list.get(1)) > 0) {
                Collections.swap(list, 0, 1);
            }
        } else {
            Collections.sort(list);
        }
        return list;
    }

    /**
     * Comparator form of the sorted copy; here a null collection yields an empty list.
     */
    public static <T> List<T> sortedCopy(Collection<T> collection, Comparator<? super T> comparator) {
        if (isNullOrEmpty(collection)) {
            return Collections.emptyList();
        }
        if (collection.size() == 1) {
            return Collections.singletonList(firstOrNull(collection));
        }
        List<T> list = new ArrayList<>(collection);
        if (list.size() == 2) {
            if (comparator.compare(list.get(0), list.get(1)) > 0) {
                Collections.swap(list, 0, 1);
            }
        } else {
            Collections.sort(list, comparator);
        }
        return list;
    }

    public static final boolean isNullOrEmpty(Collection<?> collection) {
        return (collection == null) || collection.isEmpty();
    }

    public static final boolean isNullOrEmpty(Map<?,?> map) {
        return (map == null) || map.isEmpty();
    }

    public static final boolean isNullOrEmptyMap(Map<?,?> map) {
        return isNullOrEmpty(map);
    }

    public static final boolean isNullOrEmpty(Object[] array) {
        return (array == null) || (array.length < 1);
    }

    /**
     * The isEmpty overloads count null as empty, exactly like isNullOrEmpty.
     */
    public static final boolean isEmpty(Collection<?> collection) {
        return isNullOrEmpty(collection);
    }

    public static final boolean isEmpty(Map<?,?> map) {
        return isNullOrEmpty(map);
    }

    public static final boolean isEmpty(Object[] array) {
        return isNullOrEmpty(array);
    }

    /**
     * Returns true at the first non-null element; null, empty and all-null arrays give false.
     */
    public static final boolean hasNonNull(Object[] array) {
        if (isNullOrEmpty(array)) {
            return false;
        }
        for (Object item : array) {
            if (item != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null item gives false even if the collection holds null; otherwise the collection's own
     * contains decides equality.
     */
    public static final <T> boolean containsItem(Collection<T> collection, T item) {
        return (collection != null) && (item != null) && collection.contains(item);
    }

    /**
     * Starts at start and adds step for each of count slots, e.g. count 4, start 2, step 3 gives
     * [2, 5, 8, 11]; the sums wrap on int overflow, and a negative count throws
     * NegativeArraySizeException.
     */
    public static final int[] arithmeticSequence(int count, int start, int step) {
        final int[] result = new int[count];
        int value = start;
        for (int i = 0; i < count; i++) {
            result[i] = value;
            value += step;
        }
        return result;
    }

    /**
     * Checks that the items equal start, start+step, and so on. The length must match count only
     * when count is zero or more, so a negative count accepts any length: [2, 5, 8] with count -1,
     * start 2, step 3 is true, and an empty array passes whenever count is 0 or negative.
     */
    public static final boolean isArithmeticSequence(int[] items, int count, int start, int step) {
        if ((items == null) || ((count >= 0) && (items.length != count))) {
            return false;
        }
        int value = start;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != value) {
                return false;
            }
            value += step;
        }
        return true;
    }

    /**
     * Returns a new array of the same length holding all of source's bytes.
     */
    public static final byte[] copyBytes(byte[] source) {
        final byte[] result = new byte[source.length];
        copyBytes(source, result);
        return result;
    }

    /**
     * Copies only the shorter of the two lengths: a shorter target receives a prefix of source,
     * and a longer target keeps its remaining bytes unchanged.
     */
    public static final void copyBytes(byte[] source, byte[] target) {
        System.arraycopy(source, 0, target, 0, Math.min(source.length, target.length));
    }

    /**
     * Scores each item with the function and keeps the lowest score. Because the test is <=, the
     * last of several tied items wins, e.g. scores [3, 1, 1] return the third item. Null items are
     * never passed to the function and score Integer.MAX_VALUE, and a one-element array is
     * returned without scoring.
     */
    public static final <T> T minBy(T[] items, Function<T,Integer> comparator) {
        if (isNullOrEmpty(items)) {
            return null;
        }
        if (items.length == 1) {
            return items[0];
        }

        T result = null;
        int min = Integer.MAX_VALUE;
        for (T item : items) {
            int value = (item != null) ? comparator.apply(item) : Integer.MAX_VALUE;
            if (value <= min) {
                min = value;
                result = item;
            }
        }
        return result;
    }

    /**
     * Same scan over a collection in its iteration order; the one-element case is answered by
     * firstOrNull.
     */
    public static final <T> T minBy(Collection<T> items, Function<T,Integer> comparator) {
        if (isNullOrEmpty(items)) {
            return null;
        }
        if (items.size() == 1) {
            return firstOrNull(items);
        }

        T result = null;
        int min = Integer.MAX_VALUE;
        for (T item : items) {
            int value = (item != null) ? comparator.apply(item) : Integer.MAX_VALUE;
            if (value <= min) {
                min = value;
                result = item;
            }
        }
        return result;
    }

    /**
     * Mirror of minBy: keeps the highest score using >=, so the last of tied items wins, and null
     * items score Integer.MIN_VALUE.
     */
    public static final <T> T maxBy(T[] items, Function<T,Integer> comparator) {
        if (isNullOrEmpty(items)) {
            return null;
        }
        if (items.length == 1) {
            return items[0];
        }

        T result = null;
        int max = Integer.MIN_VALUE;
        for (T item : items) {
            int value = (item != null) ? comparator.apply(item) : Integer.MIN_VALUE;
            if (value >= max) {
                max = value;
                result = item;
            }
        }
        return result;
    }

    /**
     * Collection form of maxBy, scanning in the collection's iteration order.
     */
    public static final <T> T maxBy(Collection<T> items, Function<T,Integer> comparator) {
        if (isNullOrEmpty(items)) {
            return null;
        }
        if (items.size() == 1) {
            return firstOrNull(items);
        }

        T result = null;
        int max = Integer.MIN_VALUE;
        for (T item : items) {
            int value = (item != null) ? comparator.apply(item) : Integer.MIN_VALUE;
            if (value >= max) {
                max = value;
                result = item;
            }
        }
        return result;
    }

    /**
     * Takes the head of a Queue via peek, the lowest element of a SortedSet, index 0 of a List,
     * and otherwise the first element from the iterator; null or empty input gives null.
     */
    public static final <T> T firstOrNull(Collection<T> items) {
        if (isNullOrEmpty(items)) {
            return null;
        }
        if (items instanceof Queue) {
            return ((Queue<T>)items).peek();
        }
        if (items instanceof SortedSet) {
            return ((SortedSet<T>)items).first();
        }
        if (items instanceof List) {
            return ((List<T>)items).get(0);
        }
        return items.iterator().next();
    }

    /**
     * When one argument is null or empty, the other array itself is returned rather than a copy,
     * so the result can share storage with an input. Otherwise a new array of the given component
     * type holds elements1 followed by elements2.
     */
    public static final <T> T[] concat(Class<T> type, T[] elements1, T... elements2) {
        if (isNullOrEmpty(elements2)) {
            return elements1;
        }
        if (isNullOrEmpty(elements1)) {
            return elements2;
        }

        final T[] result = (T[])Array.newInstance(type, elements1.length + elements2.length);

        System.arraycopy(elements1, 0, result, 0, elements1.length);
        if (elements2.length > 1) {
            System.arraycopy(elements2, 0, result, elements1.length, elements2.length);
        } else {
            result[elements1.length] = elements2[0];
        }
        return result;
    }

    /**
     * Expects a list already sorted ascending. Scans from the end for the last element not greater
     * than item and inserts right after it, so equal elements keep insertion order: inserting 3
     * into [1, 3, 3, 5] stops at index 2 and gives [1, 3, 3, 3, 5]. If the list is empty or every
     * element is greater, item goes to the front.
     */
    public static final <T extends Comparable<T>> void insertSorted(List<T> list, final T item) {
        if (!list.isEmpty()) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).compareTo(item) <= 0) {
                    list.add(i + 1, item);
                    return;
                }
            }
        }
        list.add(0, item);
    }

    /**
     * Pairs keys[i] with values[i] in a HashMap; a repeated key keeps the value from its last
     * position, and the map has no defined order.
     */
    public static <K,V> Map<K,V> zipToMap(final K[] keys, final V[] values) {
        final int size = Math.max(keys.length, values.length);
        final Map<K,V> map = new HashMap<>(size + 1);
        for (int i = 0; i < size; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }
}
