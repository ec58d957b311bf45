package com.dallator.util.beans;

import java.util.HashMap;

/**
 * Implementation of an Indexer which converts between indexes and
 * string informatiomn.
 * The list value for each string in the list is a unique integer value,
 * starting at the offset and continuing for each entry in the internal array.
 */
public class ArrayFormat implements IndexedStrings {

	private String[] values;
	private int offset;
	private HashMap indexMap;


	/**
	 * Constructs a new instance of Strings using the specified string and
	 * index information. The format view accordingly maps between strings
	 * and the specified integer index values.
	 *
	 * @param values an array of string strings, where each represents a
	 * distinct string choice for the user.  The array is held by reference
	 * and is not duplicated.
	 */
	public ArrayFormat (String[] values) {
		this(values, 0);
	}

	/**
	 * Constructs a new instance of Strings using the specified string and
	 * index information. The format view accordingly maps between strings
	 * and the specified offset integer values.
	 *
	 * @param values an array of string strings, where each represents a
	 * distinct string choice for the user.  The array is held by reference
	 * and is not duplicated.
	 * @param offset the integer value to use to represent index 0 out of the
	 * list.  Each item in the list gets succesive values <code>offset+0</code>
	 * to <code>offset+values.length-1</code>.
	 */
	public ArrayFormat (String[] values, int offset) {
		this.values = values;
		this.offset = offset;

		indexMap = new HashMap();
		// A null array throws NullPointerException here; an empty array gives a format that maps
		// nothing.
		int count = values.length;
		for (int i=0; i<count; ++i) {
			// Keys are lowercased so that lookup ignores case; if two entries differ only in case,
			// the later index wins. A null entry throws NullPointerException here.
			indexMap.put(values[i].toLowerCase(), new Integer(offset+i));
		}
	}


	// Implementation of Formatter interface.

	/**
	 * Converts the specified internal format <code>Integer</code> object
	 * to its external format object <code>String</code> form.
	 * If the <code>Integer</code> value does not correspond to a natural
	 * format value, <code>null</code> is returned.
	 *
	 * @param value The internal <code>Integer</code> value of the object.
	 * @return The external <code>String</code> form of the object.
	 * @exception ClassCastException If <code>value</code> is not an
	 * <code>Integer</code>.
	 */
	@Override
	public Object format (Object value) {
		return get(((Integer)value).intValue());
	}

	/**
	 * Converts the specified external format <code>String</code> object
	 * to its internal format object <code>Integer</code> form.  If the
	 * specified string does not correspond to a known string from the list,
	 * <code>null</code> is returned.
	 *
	 * @param value The external <code>String</code> form of the object.
	 * @return The internal <code>Integer</code> value of the object.
	 */
	@Override
	public Object parse (Object value) {
		// Lookup ignores case because the keys were stored lowercased.
		return indexMap.get(((String)value).toLowerCase());
	}


	// Implementation of Indexer interface.

	/**
	 * Returns the string name for the specified integer value.
	 */
	@Override
	public String get (int value) {
		// Values outside offset..offset+length-1 give null rather than an array index error.
		if (value < offset || value >= offset + values.length) {
			return null;
		}
		return values[value-offset];
	}

	/**
	 * Returns the integer value for the specified string.
	 */
	@Override
	public int indexOf (String str) {
		Integer val = (Integer) indexMap.get(str.toLowerCase());
		if (val != null) {
			return val.intValue();
		}
		// An unknown string maps to the first entry's value, unlike parse(), which returns null
		// for it.
		return offset;
	}

	/**
	 * Returns the number of values in the internal list.
	 */
	@Override
	public int size () {
		return values.length;
	}

	/**
	 * Returns the ordinally matched integer value for the specified index.
	 * This simply returns the equivalent integer value for the index.
	 * For example, <code>getOrdinal(0)</code> will return the offset.
	 */
	@Override
	public int getOrdinal(int index) {
		return offset + index;
	}

}
