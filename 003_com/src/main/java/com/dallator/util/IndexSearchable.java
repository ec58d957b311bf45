package com.dallator.util;

/**
 * Index lookups with the same -1 convention as java.util.List.
 */
public interface IndexSearchable{

	/**
	 * Returns the index of the first occurrence of the specified element in this
	 * list, or -1 if this list does not contain the element.
	 * 
	 * @param o
	 *            element to search for.
	 * @return the index in this list of the first occurrence of the specified
	 *         element, or -1 if this list does not contain the element.
	 */
	public int indexOf( Object o );

	/**
	 * Returns the index of the last occurrence of the specified element in this
	 * list, or -1 if this list does not contain the element.
	 * 
	 * @param o
	 *            element to search for.
	 * @return the index in this list of the last occurrence of the specified
	 *         element, or -1 if this list does not contain the element.
	 */
	public int lastIndexOf( Object o );
}
