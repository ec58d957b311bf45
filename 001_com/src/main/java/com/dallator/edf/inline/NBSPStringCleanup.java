package com.dallator.edf.inline;

/**
 * Implementation of NBSPCleanup using a String of chars.
 */
public class NBSPStringCleanup extends AbstractNBSPCleanup {
	
	/**
	 * The characters in which the cleanup takes place.
	 */
	private char[] chars = null;
	
	/**
	 * Sets the string in which the whitespace cleanup takes place.
	 * 
	 * @param s string
	 */
	public void setString(String s) {
		// The string is copied into a char array so replace can edit it in place; getString
		// returns the edited result.
		chars = s.toCharArray();
	}
	
	/**
	 * @return String
	 */
	public String getString() {
		return new String(chars);
	}
	
	/**
	 * @param index int
	 * @return boolean
	 */
	public boolean isNBSP(int index) {
		// Out-of-range indexes and an unset string answer false instead of throwing.
		return chars != null && index >= 0 && index < chars.length && chars[index] == '\u00a0';
	}
	
	/**
	 * @param index int
	 * @return boolean
	 */
	public boolean isSpace(int index) {
		return chars != null && index >= 0 && index < chars.length && chars[index] == ' ';
	}
	
	/**
	 * @param index int
	 * @param ch char
	 */
	public void replace(int index, char ch) {
		if (chars != null && index >= 0 && index < chars.length) {
			chars[index] = ch;
		}
	}
	
	/**
	 * Cleans up all NBSP and space in the character array
	 * in which this NBSPStringCleanup was set.
	 */
	public void cleanupAll() {
		if (chars == null) return;
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			if (chars[i] == ' ' || chars[i] == '\u00a0') {
				int startIndex = i;
				do {
					i++;
				} while (i < length && (chars[i] == ' ' || chars[i] == '\u00a0'));
				// The do-while leaves i on the first non-whitespace character, which the
				// for-loop's i++ then skips; that character cannot start a run anyway.
				cleanup(startIndex, i - startIndex, isLineStart(startIndex));
			}
		}
	}
	
	/**
	 * Determines whether the given index is at the start
	 * of a line. A line start is 
	 * - the very first character in the array
	 * - any character that follows a '\n' character
	 * 
	 * @param index int
	 * @return boolean
	 */
	private boolean isLineStart(int index) {
		// Only the preceding '\n' is checked, so a run after "\r" alone does not count as a line
		// start.
		return chars != null && index >= 0 && index < chars.length && (index == 0 || chars[index - 1] == '\n');
	}
	
}
