/*
 * Declares a two-way integer mapping: mapForward and mapBackward each take an int and return an
 * int.
 */
package com.dallator.util;

public interface Mapper {
	public int mapForward(int start); 
	public int mapBackward(int start); 
}
