/*
 * Hands out one shared object per equal key. The caller takes a key from getKey, fills it in, then
 * calls create, which returns the object stored under an equal key or builds and stores a new one
 * from the key. A key that leads to a new entry is kept by the store and dropped from currentKey,
 * so the next getKey asks the supplier for a fresh key instead of changing a stored one.
 */
package com.dallator.util;

import java.util.Objects;
import java.util.function.Supplier;

public final class KeyedCache<K extends KeyedCache.CacheKey<O>,O> {

    private final Supplier<K> keySupplier;
    private K currentKey;

    private WeakValueMap store;


    public KeyedCache(Supplier<K> supplier) {
        this.keySupplier = Objects.requireNonNull(supplier);
    }

    public void reset() {
        store = null;
        currentKey = null;
    }

    public K getKey() {
        if (currentKey == null) {
            currentKey = keySupplier.get();
            if (currentKey == null) {
                throw new NullPointerException("supplier must provide a non-null key");
            }
        }
        return currentKey;
    }

    /**
     * Throws unless getKey was called first; after a cache hit the same key object stays current
     * and can be refilled.
     */
    public O create() {
        if (currentKey == null) {
            throw new NullPointerException("key must be filled before creation");
        }

        if (store == null) {
            store = new WeakValueMap();
        }
        Object result = store.get(currentKey);
        if (result == null) {
            result = currentKey.create();
            if (result == null) {
                throw new NullPointerException("object may not be null");
            }
            store.put(currentKey, result);
            currentKey = null;
        }

        return (O) result;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append(getClass().getSimpleName());
        result.append("[size=");
        result.append(store != null ? store.size() : 0);

        result.append(", values=");
        result.append(store != null ? store.values() : "");
        result.append("]");
        return result.toString();
    }


    /**
     * Implementations need value-based equals and hashCode, since lookups in the store match keys
     * by equality.
     */
    public interface CacheKey<O> {

        @Override
        boolean equals(Object other);

        @Override
        int hashCode();

        O create();

    }

}
