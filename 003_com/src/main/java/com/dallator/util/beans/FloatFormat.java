package com.dallator.util.beans;

import com.dallator.util.StringUtils;

/**
 * Implementation of an Indexer and FormatProvider which convert between indexes
 * and fractional number values.
 * <p>
 * By default, the indexer simply leaves any fractional component intact, with
 * no scaling or rounding.  It is possible to scale the number by specifying
 * a scale factor, and it is possible to round the number to the nearest
 * integer value using the rounding option.
 * <p>
 * <b>Example Usage</b>
 * <table>
 * <tr valign="top"><th>Offset</th>
 * <th>Scale</th>
 * <th>Rounding</th>
 * <th>Suffix</th>
 * <th>List Value</th>
 * <th align="left">Formatted Value</th></tr>
 * <tr valign="top"><td>0</td>
 * <td>1</td>
 * <td>No</td>
 * <td></td>
 * <td>.500</td>
 * <td>0.5</td></tr>
 * <tr valign="top"><td>3</td>
 * <td>10</td>
 * <td>No</td>
 * <td>%</td>
 * <td>25.25</td>
 * <td>282.5%</td></tr>
 * <tr valign="top"><td>3</td>
 * <td>10</td>
 * <td>Yes</td>
 * <td>%</td>
 * <td>25.25</td>
 * <td>283%</td></tr>
 * <tr valign="top"><td>-102</td>
 * <td>100</td>
 * <td>Yes</td>
 * <td>%</td>
 * <td>902.873</td>
 * <td>80087%</td></tr>
 * </table>
 *
 */
public class FloatFormat implements FloatNameTable {

	private float offset;
	/**
	 * Scale starts at 1 so that an unconfigured format does not scale the value.
	 */
	private float scale = 1;
	private boolean rounding;
	private String suffix;
	private float defaultValue;


	/**
	 * Sets the offset from the natural format encoding to user-oriented
	 * format values.  The default is zero offset.
	 * The offset is added to the natural value before it is displayed to
	 * the user.  It is also subtracted from the user-entered value before
	 * setting it in the natural format representation.
	 *
	 * @param offset the number value to be added to the natural format value
	 * to yield a user-oriented value.
	 */
	public void setOffset (float offset) {
		this.offset = offset;
	}

	/**
	 * Returns the offset from the natural format value.
	 *
	 * @return an offset value.
	 * @see #setOffset(float)
	 */
	public float getOffset () {
		return offset;
	}

	/**
	 * Sets the scale factor to use when converting between the natural
	 * format and the string (user-oriented) representation.
	 * The natural format value will always be <i>multiplied</i> by this
	 * scale factor value before the value is displayed to the user.
	 * The value entered by the user will always be <i>divided</i> by this
	 * factor before it is set in the natural format representation.
	 * The default is a scale factor of 1 (no scaling).
	 *
	 * @param scale the scale factor to use.
	 */
	public void setScale (float scale) {
		this.scale = scale;
	}

	/**
	 * Returns the scale factor used when converting between the natural
	 * format and the string (user-oriented) representation.
	 *
	 * @return a scale factor.
	 * @see #setScale(float)
	 */
	public float getScale () {
		return scale;
	}

	/**
	 * Sets whether or not to round off the scaled value to integer when
	 * converting the natural format value to a string for display.
	 * By default, no rounding is performed.
	 *
	 * @param rounding true to enable rounding off when converting the value
	 * for display, false otherwise.
	 */
	public void setRounding (boolean rounding) {
		this.rounding = rounding;
	}

	/**
	 * Indicates whether rounding is being performed when converting the
	 * natural format value to a string for display as a formatted string
	 * in the user interface.
	 *
	 * @return true if the value will be rounded during conversion, false
	 * if no rounding will be performed.
	 * @see #setRounding(boolean)
	 */
	public boolean isRounding () {
		return rounding;
	}

	/**
	 * Sets the suffix string appended to the floating point number.
	 *
	 * @param suffix a suffix string.
	 */
	public void setSuffix (String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Returns the suffix string appended to the floating point number.
	 *
	 * @return a suffix string.
	 */
	public String getSuffix () {
		return suffix;
	}

	/**
	 * Sets the default natural format value
	 *
	 * @param defaultValue the natural format value to return if the
	 * format string is not valid.
	 */
	public void setDefaultValue (float defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns default natural format value
	 *
	 * @return the natural format value to return if the format string is not
	 * valid.
	 */
	public float getDefaultValue () {
		return defaultValue;
	}

	// Implementation of Formatter interface.

	/**
	 * Converts the specified internal format object to an external format
	 * object using the formatting options of this format object.
	 *
	 * @param value an internal <code>Float</code> value.
	 * @return an external <code>String</code> value.
	 */
	@Override
	public Object format (Object value) {
		return getName(((Float)value).floatValue());
	}

	/**
	 * Converts the specified external format object to an internal format
	 * object using the formatting options of this format object.
	 *
	 * @param value an external <code>String</code> value.
	 * @return an internal <code>Float</code> value.
	 */
	@Override
	public Object parse (Object value) {
		return new Float(getValue((String)value));
	}


	// Implementation of Indexer interface.

	private StringBuffer buffer;
	/**
	 * Returns the string name for the specified floating point value, formatted
	 * according to the the formatting options set on this format object.
	 * If scaling is in use, the value will be adjusted by the scale factor
	 * before the string is constructed.  If rounding is in use, the value
	 * will be rounded to the nearest whole number value before the string
	 * is constructed.  If a suffix string is set, this string will
	 * be appended to the string that is returned.
	 *
	 * @param fractional the number value for which a string is to be
	 * constructed.
	 * @return a formatted fractional number string for the specified
	 * value.
	 */
	@Override
	public String getName (float fractional) {
		// The buffer is shared between calls, so a single instance should not format from several
		// threads at once.
		if (buffer == null) {
			buffer = new StringBuffer();
		} else {
			buffer.setLength(0);
		}
		// The offset is added before scaling: with offset 3 and scale 10, 25.25 becomes 282.5,
		// which rounds to 283.
		fractional = (fractional + offset) * scale;
		if (rounding) {
			// Math.round on a float returns an int, so the output has no decimal point; halves
			// round up toward positive infinity.
			buffer.append(Math.round(fractional));
		} else {
			// Without rounding, Float.toString is used, so 0.5 prints as "0.5" and very large or
			// small values use E notation.
			buffer.append(fractional);
		}
		if (suffix != null) {
			buffer.append(suffix);
		}
		return buffer.toString();
	}

	/**
	 * Returns the floating point value of the specified formatted string,
	 * according to the formatting options that are set on this format object.
	 * If scaling is in use, the value will be adjusted by dividing the float
	 * by the scale factor before it is returned.  If a non-empty suffix
	 * string is set, the string is cut at the last occurrence of the suffix
	 * before it is parsed.  Rounding is not relevant
	 * during conversion from a string to a floating point value.
	 *
	 * @param str the string for which a fractional number value is to be
	 * returned.
	 * @return the fractional number value for the specified string.
	 */
	@Override
	public float getValue (String str) {
		// Null, empty or unparsable text returns defaultValue, which is 0 unless it has been set.
		if (StringUtils.isNotEmpty((CharSequence) str)) {
			if (StringUtils.isNotEmpty((CharSequence) suffix)) {
				// The suffix is matched without regard to case at its last occurrence, and any
				// surrounding blanks are trimmed before parsing.
				str = str.toLowerCase();
				int index = str.lastIndexOf(suffix.trim().toLowerCase());
				if (index != -1) {
					str = str.substring(0, index).trim();
				}
			}
			try {
				// This is the inverse of getName(): dividing by the scale and then subtracting the
				// offset. A scale of 0 gives infinity or NaN here rather than an exception.
				return (Float.parseFloat(str)/scale) - offset;
			} catch (NumberFormatException ex) {
			}
		}
		return defaultValue;
	}

	/**
	 * Always returns zero.
	 *
	 * @return zero.
	 */
	@Override
	public int size () {
		return 0;
	}

	/**
	 * Always returns zero.
	 *
	 * @param index ignored.
	 * @return zero.
	 */
	@Override
	public int getCode(int index) {
		return 0;
	}

}
