package com.dallator.cyberneko.html;

import com.dallator.apache.xerces.xni.Augmentations;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Augmentation items kept by string key in a Hashtable, so every access is synchronized and
 * putting an existing key replaces its item.
 */
public class HTMLAugmentations implements Augmentations {

	//
	// Data
	//

	/** The items. */
	protected Hashtable fItems = new Hashtable();

	//
	// Augmentations methods
	//

	/** Remove all augmentations. */
	@Override
	public void removeAllItems() {
		// Same effect as clear(); both empty the one table.
		fItems.clear();
	}

	//
	// HTMLAugmentations methods
	//

	/** Removes all of the augmentation items. */
	public void clear() {
		fItems.clear();
	}

	/**
	 * Associates the specified value with the specified key in this map. If the
	 * map previously contained a mapping for the key, the old value is
	 * replaced.
	 * 
	 * @param key
	 *            key with which the specified value is to be associated
	 * @param item
	 *            value to be associated with the specified key
	 * @return previous value associated with specified key, or <code>null</code>
	 *         if there was no mapping for key. A <code>null</code> return can
	 *         also indicate that the Augmentations previously associated
	 *         <code>null</code> with the specified key.
	 */
	@Override
	public Object putItem(String key, Object item) {
		// Hashtable throws NullPointerException on a null key or item, so a null item is never
		// stored.
		return fItems.put(key, item);
	}

	/**
	 * Returns the value to which this map maps the specified key. Returns
	 * <code>null</code> if the map contains no mapping for this key. A return
	 * value of <code>null</code> does not <i>necessarily</i> indicate that the
	 * map contains no mapping for the key; it's also possible that the map
	 * explicitly maps the key to null. The <code>containsKey</code> operation
	 * may be used to distinguish these two cases.
	 * 
	 * @param key
	 *            key whose associated value is to be returned
	 * @return the value to which this map maps the specified key, or
	 *         <code>null</code> if the map contains no mapping for this key
	 */
	@Override
	public Object getItem(String key) {
		// A null key throws NullPointerException here instead of returning null.
		return fItems.get(key);
	}

	/**
	 * Removes the mapping for this key from this map if present.
	 * 
	 * @param key
	 *            key whose mapping is to be removed from the map
	 * @return previous value associated with specified key, or <code>null</code>
	 *         if there was no mapping for key. A <code>null</code> return can
	 *         also indicate that the map previously associated <code>null</code>
	 *         with the specified key.
	 */
	@Override
	public Object removeItem(String key) {
		return fItems.remove(key);
	}

	/**
	 * Returns an enumeration of the keys in this table.
	 * 
	 * @return an enumeration of the keys in this table
	 * @see Enumeration
	 */
	@Override
	public Enumeration keys() {
		// Keys come back in no guaranteed order.
		return fItems.keys();
	}
}
