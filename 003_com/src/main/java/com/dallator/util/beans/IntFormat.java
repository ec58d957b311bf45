package com.dallator.util.beans;

import com.dallator.util.StringUtils;

/**
 * Implementation of an Indexer which converts between indexes and
 * number strings.
 * It provides handling for <code>Integer</code> values with an optional
 * offset value and an optional suffix string appended to each number.
 * <br><br>
 * Examples:
 * <table>
 * <tr><th>Offset</th>
 * <th>Suffix</th>
 * <th>Value</th>
 * <th align="left">String</th></tr>
 * <tr><td>0</td>
 * <td></td>
 * <td>0</td>
 * <td>0</td></tr>
 * <tr><td>1</td>
 * <td></td>
 * <td>1</td>
 * <td>2</td></tr>
 * <tr><td>1</td>
 * <td>%</td>
 * <td>102</td>
 * <td>103%</td></tr>
 * <tr><td>-102</td>
 * <td>%</td>
 * <td>902</td>
 * <td>800%</td></tr>
 * </table>
 *
 */
public class IntFormat implements IndexedStrings {

	private int offset;
	private String suffix;
	private int defaultValue;


	/**
	 * Sets the offset from the natural format encoding to user-oriented
	 * number value.  The default is zero offset.  The offset is added to
	 * each index when it is formatted, and subtracted from each number when
	 * it is parsed.
	 * @param offset the number value to which index 0 is mapped.
	 */
	public void setOffset (int offset) {
		this.offset = offset;
	}

	/**
	 * Returns the offset from the natural format value.
	 * @return an offset value.
	 * @see #setOffset(int) 
	 */
	public int getOffset () {
		return offset;
	}
	
	/**
	 * Sets the suffix string appended to all number strings.
	 * @param suffix a suffix string.
	 */
	public void setSuffix (String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Returns the suffix string appended to all number strings.
	 * @return a suffix string.
	 */
	public String getSuffix () {
		return suffix;
	}

	/**
	 * Sets the default natural format value
	 * @param defaultValue the natural format value to return if the
	 * format string is not valid.
	 */
	public void setDefaultValue (int defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns default natural format value
	 * @return the natural format value to return if the format string is not
	 * valid.
	 */
	public int getDefaultValue () {
		return defaultValue;
	}

	// Implementation of Formatter interface.

	/**
	 * Converts the specified internal format object to an external format
	 * object using the offset and suffix of this format.
	 * @param value an internal <code>Integer</code> value.
	 * @return an external <code>String</code> value.
	 */
	@Override
	public Object format (Object value) {
		return get(((Integer)value).intValue());
	}

	/**
	 * Converts the specified external format object to an internal format
	 * object using the offset and suffix of this format.
	 * @param value an external <code>String</code> value.
	 * @return an internal <code>Integer</code> value.
	 */
	@Override
	public Object parse (Object value) {
		// A ClassCastException is thrown if the value is not a String.
		return new Integer(indexOf((String)value));
	}

	
	// Implementation of Indexer interface.

	private StringBuffer buffer;
	/**
	 * Returns the string for the specified index.
	 */
	@Override
	public String get (int index) {
		// One buffer is reused across calls, so concurrent calls on a single instance would
		// corrupt each other's output.
		if (buffer == null) {
			buffer = new StringBuffer();
		} else {
			buffer.setLength(0);
		}
		// Adds the offset to the index with plain int arithmetic, so it can wrap at the int
		// limits; with offset 1 and suffix "%", index 102 gives "103%".
		buffer.append(index+offset);
		if (suffix != null) {
			buffer.append(suffix);
		}
		return buffer.toString();
	}

	/**
	 * Returns the index of the specified string.
	 */
	@Override
	public int indexOf (String str) {
		// Null, empty or unparsable input returns defaultValue, which is 0 unless it has been set.
		if (StringUtils.isNotEmpty((CharSequence) str)) {
			if (StringUtils.isNotEmpty((CharSequence) suffix)) {
				// The suffix is compared without regard to case, and only its last occurrence
				// counts, so "103 %" parses to 102 with offset 1.
				str = str.toLowerCase();
				int index = str.lastIndexOf(suffix.trim().toLowerCase());
				if (index != -1) {
					str = str.substring(0, index).trim();
				}
			}
			try {
				// Subtracting the offset makes this the inverse of get(); any text that fails to
				// parse as an int falls through to defaultValue.
				return Integer.parseInt(str) - offset;
			} catch (NumberFormatException ex) {
			}
		}
		return defaultValue;
	}

	/**
	 * Always returns zero.
	 * @return zero.
	 */
	@Override
	public int size () {
		return 0;
	}

	/**
	 * Always returns zero.
	 * @param index ignored.
	 * @return zero.
	 */
	@Override
	public int getOrdinal(int index) {
		return 0;
	}

}
