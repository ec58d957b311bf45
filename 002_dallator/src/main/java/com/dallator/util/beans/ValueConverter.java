package com.dallator.util.beans;

/**
 * Implementations of this interface convert a value from one form into
 * another.
 * 
 */
public interface ValueConverter
{
	/**
	 * Convert specified value of the first form into its second form.
	 * 
	 * @param value
	 *            the value to convert
	 * @return the converted value
	 */
	public Object format (Object value);

	/**
	 * Convert specified value of the second form into its first form.
	 * 
	 * @param value
	 *            the value to convert
	 */
	public Object parse (Object value);
}
