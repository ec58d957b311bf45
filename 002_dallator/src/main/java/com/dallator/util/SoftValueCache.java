/*
 * Caches values behind soft references so the garbage collector may reclaim them under memory
 * pressure, while a LinkedHashMap bounds the number of keys. Reclaimed references arrive on the
 * shared queue, and put and get each drain it first to drop their entries. A positive capacity
 * makes the map access-ordered and evicts the least recently used key once exceeded; zero or less
 * leaves it unbounded.
 */
package com.dallator.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class SoftValueCache<K,V> 
{

  
  private final int capacity;
  
  private LruMap<K, KeyedSoftReference<K,V>> map;
  private ReferenceQueue<V> queue = new ReferenceQueue<V>();
    
  
  public SoftValueCache(int capacity)
  {
    this.capacity = capacity;
    clear();
  }

  public V put(K key, V value)
  {
    expungeStaleEntries();
    
    if (value != null) {
      map.put(key, new KeyedSoftReference<K,V>(key, value, queue));
    } else {
      map.remove(key);
    }
    
    return value;
  }
  
  
  public V get(K key)
  {
    expungeStaleEntries();
    KeyedSoftReference<K,V> ref = map.get(key);
    
    if (ref != null) {
      Object soft = ref.get();
      if (soft != null) {
        return (V)soft;
      } else {
        map.remove(key);
      }
    }
    
    return null;
  
  }
  
  
  public void clear()
  {
    // The map is nulled first so the drain discards queued references without touching the old
    // map, then a fresh map replaces it.
    map = null;
    
    expungeStaleEntries();
    
    map = new LruMap<K,KeyedSoftReference<K,V>>(capacity);
  }
  

  private void expungeStaleEntries()
  {
    Reference<? extends V> r = null;
    while ((r = queue.poll()) != null) {
      if (map != null) {
        if (r instanceof KeyedSoftReference) {
          KeyedSoftReference ksr = (KeyedSoftReference)r;
          // Removes the entry only while it still holds this very reference; a later put for the
          // same key will have replaced it with a live one.
          if (map.get(ksr.getKey()) == r) {
            map.remove(ksr.getKey());
          }
        }
      }
    }
  }
  
  
  
  private static final class LruMap<K,V> extends LinkedHashMap<K,V>
  {
    private final int maxEntries;
    
    
    private LruMap(int maxEntries)
    {
      // An initial capacity of maxEntries + 2 at load factor 1.0 keeps the table from resizing,
      // since at most maxEntries + 1 entries exist before the eldest goes. Example: with capacity
      // 2, putting a and b, getting a, then putting c evicts b.
      super(maxEntries > 0 ? maxEntries + 2: 16, maxEntries > 0 ? 1.0f : 0.75f, maxEntries > 0);
      this.maxEntries = maxEntries;
    }

    
    @Override
    protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
    {
      return maxEntries > 0 && size() > maxEntries;
    }
  }
  

  private static class KeyedSoftReference<K,V> extends SoftReference<V>
  {
    private final K key;
    
    public KeyedSoftReference(K key, V value, ReferenceQueue<V> queue)
    {
      super(value, queue);
      this.key = key;
    }
    
    public K getKey()
    {
      return key;
    }
  }
  
}
