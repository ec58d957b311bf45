package com.dallator.css.dom.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Cache for HashMaps: returns a previously seen map with the same contents instead of the provided one, so that
 * equal maps can be shared. Cached maps are only weakly referenced.
 */
public class Deduper {
    /**
     * The key is the map's contents with keys sorted (through TreeMap.toString), so equal maps get
     * the same key whatever their insertion order. Map keys must be mutually Comparable or the
     * TreeMap throws.
     */
    private final HashMap<String, WeakValue> cache= new HashMap<String, WeakValue>();
    private final ReferenceQueue<HashMap<?, ?>> queue= new ReferenceQueue<HashMap<?, ?>>();

    /**
     * Not synchronized; one instance must not be used by several threads at once.
     */
    public final HashMap<?,?> dedupe(final HashMap<?,?> map) {
        // Remove expired entries
        Reference<? extends HashMap<?, ?>> ref;
        // Entries whose map has been collected are purged first, so stale keys do not build up.
        while ((ref= queue.poll()) != null) {
            cache.remove(((WeakValue)ref).getKey());
        }

        // Retrieve
        final String key= new TreeMap<Object, Object>(map).toString();

        final WeakValue value= cache.get(key);
        if (value != null) {
            final HashMap<?, ?> hashMap= value.get();
            // The reference can be cleared before its entry is queued, so a null here is treated
            // as a miss and the entry is replaced.
            if (hashMap != null) {
                return hashMap;
            }
        }

        // Not cached; add and return. The cached map may get garbage collected sooner or later
        // if it is not strongly referenced.
        cache.put(key, new WeakValue(key, map, queue));
        return map;
    }

    /**
     * WeakReference keeping a pointer to the cache key in order to remove stale entries from the cache.
     */
    private static final class WeakValue extends WeakReference<HashMap<?, ?>> {
        /**
         * Stored so that the cache entry can be found and removed once the referent is collected.
         */
        private final String key;

        /**
         * Construct a new weak reference that refers to the given map and is
         * registered with the given queue.
         *
         * @param key the key (as string) of this value object.
         * @param referent The map which is referenced.
         * @param queue Queue on which this reference is enqueued once the map has been collected.
         */
        public WeakValue(final String key, final HashMap<?, ?> referent, final ReferenceQueue<HashMap<?,?>> queue) {
            super(referent, queue);
            this.key= key;
        }

        public String getKey() {
            return key;
        }
    }
}
