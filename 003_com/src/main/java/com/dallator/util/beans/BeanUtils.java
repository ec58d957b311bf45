package com.dallator.util.beans;

import com.dallator.util.StringUtils;

import java.util.List;

/**
 * Utility methods for working with bean property names and values.
 */
public class BeanUtils {

	/**
	 * Converts the specified java style property name into a more readable
	 * user-oriented label for display in user interface components.
	 * Essentially, this method capitalizes the first letter and inserts a space
	 * before each following uppercase letter.  Examples:
	 * <table>
	 * <tr><th align="right">Java Name</th>
	 * <th>&nbsp;</th>
	 * <th align="left">Display Name</th></tr>
	 * <tr><td align="right">URLStash</td>
	 * <td>&nbsp;&nbsp;&nbsp;&nbsp;</td>
	 * <td>U R L Stash</td></tr>
	 * <tr><td align="right">numberOfActivityStates</td>
	 * <td></td>
	 * <td>Number Of Activity States</td></tr>
	 * </table>
	 *
	 * @param propertyName the property name to process.
	 * @return a reformatted name for displaying to the user, or null if the
	 * specified property name is null or empty.
	 */
	public static String toDisplayName (String propertyName) {
		if (propertyName != null) {
			int nameLength = propertyName.length();
			if (nameLength > 0) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(Character.toUpperCase(propertyName.charAt(0)));

				// Index 0 was already written in upper case, so the scan starts at 1; a
				// one-character name skips the loop and returns just that letter.
				int segStart = 1;
				int segEnd = segStart;
				while (segEnd < nameLength) {
					// Any uppercase letter closes the current word, so consecutive capitals become
					// single-letter words: "URLStash" gives "U R L Stash".
					if (Character.isUpperCase(propertyName.charAt(segEnd))) {
						buffer.append(propertyName.subSequence(segStart, segEnd));
						buffer.append(StringUtils.SPACE);
						segStart = segEnd;
					}
					++segEnd;
				}
				// Appends the last word, which no later capital closed; for
				// "numberOfActivityStates" this is "States".
				if (segEnd != segStart) {
					buffer.append(propertyName.subSequence(segStart, segEnd));
				}

				return buffer.toString();
			}
		}
		return null;
	}

	/**
	 * Indicates whether each of the elements in the specified list matches
	 * the specified array of values as paired elements.
	 * Matching is determined by simple <code>equals()</code> method
	 * comparison, with the exception that two null elements are always
	 * considered equal.
	 * @param values an array of values to compare.
	 * @param valueList a <code>List</code> of values to compare.
	 * @return true if all values in the specified list match every value
	 * specified in the specified array, false if the list contains any values
	 * that don't match, if either parameter is null, or the list and array
	 * are not the same length.
	 */
	public static boolean matchesValues (Object[] values, List valueList) {
		if (valueList != null && values != null) {
			int count = valueList.size();
			// Lists of different lengths never match, even if one is a prefix of the other.
			if (count == values.length) {
				for (int i = 0; i < count; ++i) {
					Object val = valueList.get(i);
					Object match = values[i];
					// The identity check covers two nulls and the same instance; a null on only
					// one side fails the match.
					if (val == match || (val != null && match != null && val.equals(match))) {
						continue;
					}
					return false;
				}
				return true;
			}
		}
		return false;
	}

}
