/*
 * Caches values behind soft or weak references so the garbage collector can reclaim them. Each
 * entry is itself the reference and is registered with one shared queue. put and get first call
 * expunge, which drains that queue and drops map entries whose values were collected.
 * createBounded uses soft values in an access-ordered map capped at maxSize; createWeak uses weak
 * values in a WeakHashMap with weak keys.
 */
package com.dallator.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A cache utility class that may make use of softly reachable or weakly
 * reachable objects.
 * <p>
 * Elements are removed from the cache when they are collected by the garbage
 * collector (according to the key and value behavior).
 *
 */
public class ReferenceCache<K, V> {

  public static final <K, V> ReferenceCache<K, V> createBounded(final int maxSize) {
    // A maxSize above zero bounds the map; zero or less leaves it unbounded.
    return new ReferenceCache<K, V>(false, false, maxSize);
  }

  public static final <K, V> ReferenceCache<K, V> createWeak() {
    return new ReferenceCache<K, V>(true, true, 0);
  }

  private final boolean weakKeys;
  private final boolean weakValues;
  private final int maxSize;

  /**
   * Null only during clear; otherwise holds the map built by newMap.
   */
  private Map<K, CacheEntry<K, V>> map;
  private ReferenceQueue<V> queue = new ReferenceQueue<V>();

  private ReferenceCache(boolean weakKeys, boolean weakValues, int maxSize) {
    this.maxSize = maxSize;
    this.weakKeys = weakKeys;
    this.weakValues = weakValues;
    clear();
  }

  private CacheEntry<K, V> newEntry(K key, V value) {
    if (weakValues) {
      return new WeakEntry<K, V>(key, value, queue);
    } else {
      return new SoftEntry<K, V>(key, value, queue);
    }
  }

  private Map<K, CacheEntry<K, V>> newMap() {
    if (weakKeys) {
      return new WeakHashMap<K, CacheEntry<K, V>>();
    } else {
      return new LruMap<K, CacheEntry<K, V>>(maxSize);
    }
  }

  public V put(K key, V value) {
    expunge();
    // A null value removes the key rather than storing an entry.
    if (value != null) {
      map.put(key, newEntry(key, value));
    } else {
      map.remove(key);
    }
    return value;
  }

  public V get(K key) {
    expunge();
    CacheEntry<K, V> entry = map.get(key);
    if (entry != null) {
      V value = entry.getValue();
      if (value != null) {
        return value;
      } else {
        // The value was collected but its queue entry has not been drained yet, so the stale entry
        // is dropped here.
        map.remove(key);
      }
    }
    return null;
  }

  public void clear() {
    // Nulling map first lets expunge drain the queue without touching the old map, so pending
    // references are discarded before the new map is installed.
    map = null;
    expunge();
    map = newMap();
  }

  public int size2() {
    return (map != null) ? map.size() : 0;
  }

  private void expunge() {
    for (Reference<? extends V> ref = null; (ref = queue.poll()) != null;) {
      if (map != null) {
        if (ref instanceof CacheEntry<?, ?>) {
          @SuppressWarnings("unchecked")
          CacheEntry<K, ?> entry = (CacheEntry<K, ?>) ref;
          // The identity check keeps expunge from removing a newer entry that was put under the
          // same key after this reference was created.
          if (map.get(entry.getKey()) == ref) {
            map.remove(entry.getKey());
          }
        }
      }
    }
  }

  private interface CacheEntry<Ke, Ve> {

    public Ke getKey();

    public Ve getValue();

  }

  private static final class LruMap<Km, Vm> extends LinkedHashMap<Km, Vm> {

    private static final long VERSION_ID = -5241612810661105694L;

    private final int maxSize;

    private LruMap(int maxSize) {
      // With maxSize above zero, the map uses access order, load factor 1 and room for maxSize
      // plus 2; e.g. with maxSize 3, a fourth entry evicts the least recently used one.
      super((maxSize > 0) ? maxSize + 2 : 16, (maxSize > 0) ? 1f : 0.75f, maxSize > 0);
      this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Km, Vm> eldest) {
      // Called after each insertion; size exceeds maxSize by at most one, so a single eldest entry
      // is evicted.
      return maxSize > 0 && size() > maxSize;
    }
  }

  private static class SoftEntry<Ke, Ve> extends SoftReference<Ve> implements CacheEntry<Ke, Ve> {

    private final Ke key;

    public SoftEntry(Ke key, Ve o, ReferenceQueue<Ve> q) {
      super(o, q);
      this.key = key;
    }

    @Override
    public Ke getKey() {
      return key;
    }

    @Override
    public Ve getValue() {
      return super.get();
    }
  }

  private static class WeakEntry<Ke, Ve> extends WeakReference<Ve> implements CacheEntry<Ke, Ve> {

    private final Ke key;

    public WeakEntry(Ke key, Ve o, ReferenceQueue<Ve> q) {
      super(o, q);
      this.key = key;
    }

    @Override
    public Ke getKey() {
      return key;
    }

    @Override
    public Ve getValue() {
      return super.get();
    }
  }
}
