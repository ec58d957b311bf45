/*
 * Holds each value only through a weak reference, so an entry survives only while something else
 * keeps its value reachable. Keys map to WeakEntry objects in a backing HashMap, and each entry's
 * reference is registered on a shared queue. purgeCollected drains that queue to drop entries
 * whose value was collected, and most operations call it first. The key, value and entry views
 * walk the map through EntryIterator, which also removes collected entries it passes.
 */
package com.dallator.util;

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

public class WeakValueMap implements Map
{
	/**
	 * Not final because clear replaces it; each EntryRef registers with the queue current when it
	 * is created.
	 */
	ReferenceQueue queue = new ReferenceQueue();
	/**
	 * Maps keys to WeakEntry objects, never to the values directly.
	 */
	final Map map;
	transient volatile Set entrySetView = null;
	transient volatile Set keySetView = null;
	transient volatile Collection valuesView = null;

	public WeakValueMap() {
		map = new HashMap();
	}

	public WeakValueMap(final int initialCapacity) {
		map = new HashMap(initialCapacity);
	}

	public WeakValueMap(final int initialCapacity, final float loadFactor) {
		map = new HashMap(initialCapacity, loadFactor);
	}

	public WeakValueMap(final Map t) {
		this(t.size());
		putAll(t);
	}

	// removes entries whose values have been collected
	private void purgeCollected() {
		for (WeakEntry.EntryRef entryRef; (entryRef =(WeakEntry.EntryRef) queue.poll()) != null; )
			{
			final WeakEntry e =entryRef.getEntry();
			// Only the entry's current reference counts. A reference left from a replaced value,
			// or from an entry cleared by remove, no longer matches, so a live mapping is kept.
			if (e.valueRef==entryRef)
				{
				final Object key =e.getKey();
				e.clearValue();
				map.remove(key);

				}

			}

	}

	//Map implementation start

	@Override
    public boolean containsKey(Object key)
	{
		// Reads the backing map directly, without purging first.
		return map.containsKey(key);
	}

	@Override
    public boolean containsValue(Object value)
	{
		purgeCollected();
		final Iterator temp =map.values().iterator();
		// A null argument matches entries whose value was stored as null or is already collected.
		if (value==null)
			{
			while (temp.hasNext())
				{
				if (((Map.Entry)temp.next()).getValue()==null)
					return true;
				}

			}

		else
			{
			while (temp.hasNext())
				{
				if (value.equals(((Map.Entry)temp.next()).getValue()))
					return true;
				}

			}
		return false;
	}

	@Override
    public Object get(Object key)
	{
		purgeCollected();
		final WeakEntry e =(WeakEntry)map.get(key);
		return (e==null?null:e.getValue());
	}

	@Override
    public Object put(Object key, Object value)
	{
		purgeCollected();
		final WeakEntry e =(WeakEntry) map.get(key);
		if (e!=null) {
			// Swaps the weak reference on the existing entry and returns the old value, null if
			// already collected.
			return e.setValue(value);
		} else {
			map.put(key,new WeakEntry(key, value));
			return null;
		}
	}

	@Override
    public void putAll(Map t)
	{
		final Iterator it =t.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry e =(Map.Entry)it.next();
			put(e.getKey(),e.getValue());

		}

	}

	@Override
	public Object remove(Object key)
	{
		purgeCollected();
		final WeakEntry e =(WeakEntry)map.remove(key);
		if (e==null)
				return null;
		else
			{
			final Object value =e.getValue();
			// With the reference cleared, any later queued reference of this entry fails the check
			// in purgeCollected.
			e.clearValue();
			return value;
			}
	}

	Map.Entry removeEntry(Object entry)
	{
		purgeCollected();
		// Non-entries are rejected; otherwise the argument itself is the lookup key in the backing
		// map.
		if (!(entry instanceof Map.Entry))
				return null;
		else
			{
			final WeakEntry e = (WeakEntry)map.remove(entry);
			if (e==null)
					return null;
			else
				{
				e.clearValue();
				return e;
				}
			}
	}

	@Override
    public void clear()
	{
		// a fresh queue drops pending references of the cleared entries
		queue=new ReferenceQueue();
		map.clear();
	}
	@Override
    public int size()
	{
		purgeCollected();
		return map.size();
	}

	@Override
    public boolean isEmpty()
	{
		// Goes through size so collected entries are purged before the check.
		return (size()==0);
	}
	@Override
    public Set keySet()
	{
		purgeCollected();
		// Created once and reused; views read the live map, so they reflect later changes.
		if (keySetView==null)
				keySetView=new KeySet();
		return keySetView;
	}

	@Override
    public Collection values()
	{
		purgeCollected();
		if (valuesView==null)
				valuesView=new Values();
		return valuesView;
	}

	@Override
    public Set entrySet()
	{
		purgeCollected();
		if (entrySetView==null)
			entrySetView=new EntrySet();

		return entrySetView;
	}

	/**
	 * Helper to copy all elements from a possibly mutable collection, e.g. keySet() or values(), to a list before any
	 * conversion to lists or arrays, to make methods like toArray() non-backed by the collection, so that further changes
	 * of the collection do not affect the resulting array.
	 *
	 * @param collection
	 *           the collection to copy the elements from
	 * @return a new ArrayList containing the collection's elements
	 */
	static final ArrayList copyToList(Collection collection) {
		ArrayList result =new ArrayList(collection.size());

		for (Iterator iter =collection.iterator(); iter.hasNext();)
			result.add(iter.next());
		return result;
	}

	// inner classes start
	class EntrySet extends AbstractSet {

		@Override
        public Iterator iterator()
		{
			return new EntryIterator();
		}

		@Override
        public int size()
		{
			return (WeakValueMap.this.size());
		}

		@Override
        public void clear()
		{
			WeakValueMap.this.clear();
		}

		@Override
        public boolean contains(Object object)
		{ return map.containsValue(object); }

		@Override
        public boolean remove(Object entry)
		{
			return (WeakValueMap.this.removeEntry(entry)!=null);
		}

		@Override
        public Object[] toArray()
		{
			return copyToList(this).toArray();
		}

		@Override
        public Object[] toArray(Object[] array)
		{
			return copyToList(this).toArray(array);

		}

	}

	/**
	 * Inherits size, clear and toArray from EntrySet and overrides only iteration, lookup and
	 * removal to work on keys.
	 */
	final class KeySet extends EntrySet { @Override
    public Iterator iterator()
	{
		return new EntryIterator()
		{
			@Override
            public Object next()
			{ return nextEntry().getKey(); }
		};
	}

	@Override
    public boolean contains(Object key) { return containsKey(key); }

	@Override
    public boolean remove(Object key)
	{
		// Checks first because the map's remove can return null for a present key whose value is
		// gone.
		if (containsKey(key)) {
			WeakValueMap.this.remove(key);

			return true;

		} else {
			return false;

		}

	}
	}

	final class Values extends AbstractCollection { @Override
    public Iterator iterator()
	{
		return new EntryIterator()
		{
			@Override
            public Object next()
			{
				return nextEntry().getValue();
			}
		};
	}

	@Override
    public int size() { return WeakValueMap.this.size(); }

	@Override
    public void clear() { WeakValueMap.this.clear(); }

	@Override
    public boolean contains(Object value)
	{
		return containsValue(value);
	}


	@Override
    public Object[] toArray() { return copyToList(this).toArray(); }
	@Override
    public Object[] toArray(Object[] array)
	{ return copyToList(this).toArray(array); }

	}

	// iterator

	class EntryIterator implements Iterator {

		Iterator delegate =map.values().iterator();
		WeakEntry pendingEntry =null;
		WeakEntry returnedEntry =null;
		/**
		 * These fields hold strong references, so a value found by hasNext cannot be collected
		 * before next returns it.
		 */
		Object pendingValue =null;
		Object returnedValue =null;

		@Override
        public boolean hasNext() {
			// Entries whose value reads null are removed and skipped, so each entry handed out has
			// a non-null value at that moment.
			while (pendingValue==null) {
				boolean more =delegate.hasNext();
				if (more) {
					pendingEntry =(WeakEntry)delegate.next();
					pendingValue =pendingEntry.getValue();
					// clean map
					if (pendingValue==null)
						{
						// value was collected: drop the entry
						pendingEntry.clearValue();
						delegate.remove();

						}

				} else
					{
					return false;

					}

			}

			return true;
		}

		@Override
        public Object next()
		{
			return nextEntry();
		}

		protected Map.Entry nextEntry() {
			// next without hasNext still advances; with nothing left it throws
			// NoSuchElementException.
			if (pendingValue==null&& !hasNext()) {
				throw new NoSuchElementException();

			}

			returnedEntry =pendingEntry;
			pendingEntry =null;
			returnedValue =pendingValue;
			pendingValue =null;
			return returnedEntry;
		}

		@Override
        public void remove() {
			// Needs a preceding next; since remove resets returnedEntry, a second remove without
			// next also throws.
			if (returnedEntry==null)
				{
				throw new IllegalStateException();

				}

			returnedEntry.clearValue();
			if (pendingValue!=null)
				{
				// hasNext already moved the delegate to pendingEntry: remove through the map and
				// position a new delegate on pendingEntry again.
				map.remove(returnedEntry.getKey());
				delegate =map.values().iterator();
				while (delegate.next()!=pendingEntry)
					;
				}
			else
				delegate.remove();
			returnedEntry =null;
			returnedValue =null;
		}

	}

	// inner entry class

	final class WeakEntry implements Map.Entry {
		final private Object key;
		EntryRef valueRef;

		public WeakEntry(Object key,Object value)
		{
			this.key=key;
			// Wraps the first value in an EntryRef on the map's queue from the start.
			setValue(value);
		}

		@Override
        public Object getKey() { return key; }

		@Override
        public Object getValue()
		{
			return (valueRef!=null?valueRef.get():null);
		}

		@Override
        public Object setValue(Object value) {
			Object last =getValue();
			// Each call makes a fresh reference; the old one may still be enqueued later and is
			// then ignored by purgeCollected.
			this.valueRef=new EntryRef(value,queue);

			return last;
		}

		@Override
        public boolean equals(Object object)
		{
			// Equality and hash come from the key alone; equals compares the key with the argument
			// itself.
			return key.equals(object);
		}

		@Override
        public int hashCode() { return key.hashCode(); }

		// make the value available for gc
		void clearValue() { this.valueRef = null; }
	// inner type
		final class EntryRef extends WeakReference {

			EntryRef(Object ref, ReferenceQueue queue)
			{ super(ref, queue); }

			/**
			 * Lets purgeCollected go from a polled reference back to its owning entry.
			 */
			final WeakEntry getEntry() {
				return WeakEntry.this;
			}

		}

	}

}
