/*
 * Holds values through soft references in a map that can be bounded in size. Put, get and clear
 * first drain the reference queue, so entries whose values the garbage collector cleared are
 * dropped along with their keys.
 */
package com.dallator.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/** A small cache implementation.
 *
 */
public class Cache<K, V> 
{
	private final int maxSize;
	private CacheHashMap<K, SoftEntry<K,V>> entries;
	private ReferenceQueue<V> referenceQueue;
	
	/** Creates a new instance of Cache */
	public Cache(int maxSize) 
	{
		this.referenceQueue = new ReferenceQueue<V>();
		this.maxSize = maxSize;
		clear();
	}
	
	public V put(K key, V value) 
	{
		purgeReleased();
		if (value != null) 
		{
			// A null value could not be told apart from a collected one, so the key is removed
			// instead; the value passed in is returned, not the previous one.
			this.entries.put(key, new SoftEntry<K,V>(key, value, this.referenceQueue));
		} else 
		{
			this.entries.remove(key);
		}
		return value;
	}
	
	public V get(K key) 
	{
		purgeReleased();
		SoftEntry<K,V> entry = this.entries.get(key);
		if (entry != null) 
		{
			Object value = entry.get();
			if (value != null)
			{
				return (V)value;
			} else 
			{
				// The referent was cleared but not yet queued, so the dead entry is removed here.
				this.entries.remove(key);
			}
		}
		return null;
	}
	
	public void clear() 
	{
		// Nulling the map first makes the purge only drain the queue, so old references are not
		// matched against a map about to be replaced.
		entries = null;
		purgeReleased();
		entries = new CacheHashMap<K, SoftEntry<K,V>>(this.maxSize);
	}
	
	private void purgeReleased() 
	{
		Reference<? extends V> reference;
		while ((reference = this.referenceQueue.poll()) != null) 
		{
			if (this.entries != null && reference instanceof SoftEntry<?, ?>) 
			{
				SoftEntry<?, ?> entry = (SoftEntry<?, ?>)reference;
				// The identity check stops an old entry's reference from removing a newer entry
				// stored under the same key.
				if (this.entries.get(entry.getKey()) == entry) 
					this.entries.remove(entry.getKey());
			}
		}
	}
	
	
	private static final class CacheHashMap<K,V> extends LinkedHashMap<K,V> 
	{

		private final int maxEntries;
		
		private CacheHashMap(int maxEntries) 
		{
			// A positive limit gives an access-ordered map, so removeEldestEntry evicts the least
			// recently used entry; with limit 3, putting a fourth key drops the one least recently
			// read or written. A limit of zero or less gives an unbounded map.
			super(maxEntries > 0 ? maxEntries + 2 : 16, maxEntries > 0 ? 1 : 0.75f, maxEntries > 0);
			this.maxEntries = maxEntries;
		}
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<K,V> eldest) 
		{
			return this.maxEntries > 0 && size() > this.maxEntries;
		}
		
	}
	
	private static class SoftEntry<K,V> extends SoftReference<V> 
	{
		private final K key;
		
		public SoftEntry(K key, V value, ReferenceQueue<V> q) 
		{
			super(value, q);
			this.key = key;
		}
		
		public K getKey() 
		{
			return this.key;
		}
	}
	
}
