/*
 * Implements Set by holding at most one non-null element in a plain field and switching to a
 * delegate set from the factory once a second distinct element or a null arrives. Each method
 * checks single first, then delegate. Once the delegate exists it stays in use even after it is
 * emptied, and single stays null. The static collector methods build these sets from streams
 * through Collectors.toCollection.
 */
package com.dallator.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Minimal {@link Set} implementation optimized for handling up to 1 element without allocating an
 * internal hash structure. It internally uses a {@link LinkedHashSet} (with initial capacity of 4
 * elements) by calling a (custom) factory when more than one element has been added.
 */
public final class SingleElementSet<T> implements Set<T> {

    /**
     * Called at most once per set, the first time add needs the delegate.
     */
    private final Supplier<Set<T>> factory;
    private Set<T> delegate = null;
    private T single = null;

    public SingleElementSet() {
        // Capacity 4 with load factor 1 lets the default delegate hold four elements before it
        // rehashes.
        this(() -> new LinkedHashSet<>(4, 1));
    }

    public SingleElementSet(Supplier<Set<T>> factory) {
        this.factory = factory;
    }

    /**
     * Returns null when empty and also after the switch to the delegate, even if the delegate
     * holds just one element.
     */
    public T getSingle() {
        return this.single;
    }

    @Override
    public boolean add(T element) {
        // Trace: add("a") stores it in single and returns true; add("a") again returns false;
        // add("b") creates the delegate, moves "a" into it, clears single, then adds "b". A null
        // element always goes to the delegate, even when the set is empty.
        if (this.delegate == null) {
            if (element != null) {
                if (this.single == null) {
                    this.single = element;
                    return true;
                } else if (this.single.equals(element)) {
                    return false;
                }
            }
            this.delegate = this.factory.get();
            if (this.single != null) this.delegate.add(this.single);
            this.single = null;
        }
        return this.delegate.add(element);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        boolean result = false;
        for (T e : collection) {
            // The |= keeps true once any add changed the set; a null collection throws a
            // NullPointerException at the loop.
            result |= add(e);
        }
        return result;
    }

    @Override
    public boolean remove(Object element) {
        if (this.single != null) {
            if (this.single.equals(element)) {
                this.single = null;
                return true;
            }
            return false;
        } else if (this.delegate == null) {
            return false;
        }
        return this.delegate.remove(element);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        if (this.single != null) {
            // In single mode a null collection counts as containing nothing, so single is kept; in
            // delegate mode null is passed on as is.
            if (collection != null && collection.contains(this.single)) {
                this.single = null;
                return true;
            }
            return false;
        } else if (this.delegate == null) {
            return false;
        }
        return this.delegate.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        if (this.single != null) {
            // Mirror of removeAll: in single mode a null collection removes nothing.
            if (collection != null && !collection.contains(this.single)) {
                this.single = null;
                return true;
            }
            return false;
        } else if (this.delegate == null) {
            return false;
        }
        return this.delegate.retainAll(collection);
    }

    @Override
    public void clear() {
        if (this.single != null) {
            this.single = null;
        } else if (this.delegate != null) {
            this.delegate.clear();
        }
    }

    @Override
    public int size() {
        return this.delegate != null ? this.delegate.size() : this.single != null ? 1 : 0;
    }

    @Override
    public boolean isEmpty() {
        return this.single == null && (this.delegate == null || this.delegate.isEmpty());
    }

    @Override
    public boolean contains(Object element) {
        return (this.single != null && this.single.equals(element)) || (this.delegate != null && this.delegate.contains(element));
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // In single mode every element of the collection must equal single, so repeats of it still
        // pass and an empty collection gives true.
        if (this.delegate != null) return this.delegate.containsAll(collection);
        if (collection == null) return false;
        for (Object e : collection) {
            if (!contains(e)) return false;
        }
        return true;
    }

    @Override
    public Iterator<T> iterator() {
        // In single mode the iterator is handed the possibly null value and this::remove as its
        // removal callback.
        return this.delegate != null ? this.delegate.iterator() : new SingleValueIterator<>(this.single, this::remove);
    }

    @Override
    public Object[] toArray() {
        return this.delegate != null ? this.delegate.toArray() : this.single != null ? new Object[]{this.single} : new Object[0];
    }

    @Override
    public <A> A[] toArray(A[] arr) {
        if (this.delegate != null) return this.delegate.toArray(arr);

        // When arr has room, the single value (null if empty) goes to index 0 and index 1 is
        // nulled as a terminator; otherwise Collections.singleton or emptySet builds the result
        // from arr.
        if (!CollectionUtils.isNullOrEmpty(arr)) {
            arr[0] = (A) this.single;
            if (this.single != null && arr.length > 1) {
                arr[1] = null;
            }
            return arr;
        } else {
            return (this.single != null ? Collections.singleton(this.single) : Collections.<T>emptySet()).toArray(arr);
        }
    }

    @Override
    public String toString() {
        return this.delegate != null ? this.delegate.toString() : this.single != null ? "[" + this.single + "]" : "[]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Set)) return false;
        Set<?> s = (Set<?>) o;
        // Size plus containment lets this equal any Set with the same elements, such as a HashSet.
        return s.size() == size() && containsAll(s);
    }

    @Override
    public int hashCode() {
        // In single mode this is the element's own hash, which matches the sum of element hashes
        // that the Set contract requires for one element.
        return this.delegate != null ? this.delegate.hashCode() : this.single != null ? this.single.hashCode() : 0;
    }

    /**
     * Collector creating {@link SingleElementSet}s that uses a {@link LinkedHashSet} for storing
     * more than one element.
     */
    public static <T> Collector<T, ?, SingleElementSet<T>> collector() {
        return Collectors.toCollection(SingleElementSet::new);
    }

    /**
     * Collector creating {@link SingleElementSet}s that uses a custom Set for storing more than one
     * element.
     */
    public static <T> Collector<T, ?, SingleElementSet<T>> collector(Supplier<Set<T>> factory) {
        // The same factory is shared by every set this collector creates.
        return Collectors.toCollection(() -> new SingleElementSet<>(factory));
    }
}
