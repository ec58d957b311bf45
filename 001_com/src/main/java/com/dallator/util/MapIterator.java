package com.dallator.util;

import java.util.Iterator;

/**
 * The minimal interface for an iterator to work on maps. It extends the standard java.util.Iterator interface
 * with methods for accessing both the key and the value of the mapping as well as
 * modifying/setting the value of the mapping.
 *
 * <p>Invariant:
 * <pre>
 * m.containsKey(it.getKey());
 * </pre>
 */
public interface MapIterator extends Iterator {

	/**
     * Returns true if the iteration has more elements. (In other words, returns true if next would return an element rather than raising an exception.)
     * @Return true if the iterator has more elements.
     */
	public boolean hasNext();
	
	/**
     * Returns the next object in the iteration.
     * @Return the next object in the iteration.
     * @exception NoSuchElementException iteration has no more elements.
     */
	@Override
	public Object next();
	
	/**
	 * Returns the key of the mapping in the iteration
	 * @return the key of the mapping
	 */
	public Object getKey();
	
	/**
     * Returns the value of the mapping in this iteration. 
     * @Return the value of the mapping
     */
	public Object getValue();

	/**
     * Sets the value of the mapping
     * @Param value the mapped value
     * @Return the last mapped value
     */
	public Object setValue(Object value);
	
	/**
     * Removes the last returned element from iteration (optional operation).
     * @exception UnsupportedOperationException remove operation is not supported by this Iterator.
     * @exception IllegalStateException method called either next has not yet been called or remove has already been called after the last call to next.
     */
	@Override
	public void remove();
}
