/*
 * Declares two operations that each take an int and return an int.
 */
package com.dallator.util;

public interface IntegerIterator
{
	public int next(int value);
	public int previous(int value);
}
