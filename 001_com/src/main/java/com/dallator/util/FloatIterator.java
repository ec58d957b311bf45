/*
 * Declares two operations that each take a float and return a float.
 */
package com.dallator.util;

public interface FloatIterator
{
	public float next(float value);
	public float previous(float value);
}
