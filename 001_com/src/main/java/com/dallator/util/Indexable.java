/*
 * Declares two lookups that each return an int position for a given object.
 */
package com.dallator.util;

public interface Indexable
{
	public int		indexOf(Object object);
	public int		lastIndexOf(Object object);
}
