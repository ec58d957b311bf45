package com.dallator.util.beans;

/**
 * An interface representing an object that represents formatting of internal
 * value objects to an external format, or parsing of an external
 * format to an internal value object.
 */
public interface Formatter {


	/**
	 * Converts the specified internal format object to its external format
	 * object counterpart.
	 * @param value the internal value of the object.
	 * @return the external form of the object.
	 */
	public Object format (Object value);

	/**
	 * Converts the specified external format object to its internal format
	 * object counterpart.
	 * @param value the external form of the object.
	 * @return the internal value of the object.
	 */
	public Object parse (Object value);

}
