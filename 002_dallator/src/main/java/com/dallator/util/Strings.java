/*
 * Static text helpers: character constants, shared CharPredicate matchers, null-tolerant
 * comparisons, line-break and whitespace rewriting, and forward and backward searches over any
 * CharSequence. Searches return -1, or null for TextRange results, instead of throwing on null or
 * out-of-range input, and the run finders are built from indexOfMatch, lastIndexOfMatch and the
 * skipMatches helpers. Word and break navigation passes the text to a caller-supplied
 * BreakIterator through a CharSequenceIterator and walks its boundaries, passing over segments
 * that hold only whitespace or NBSP; each such call replaces the iterator's text.
 */
package com.dallator.util;

import com.dallator.util.text.CharSequenceIterator;
import com.dallator.util.text.TextRange;

import java.text.BreakIterator;
import java.util.StringTokenizer;

public class Strings {
	public static final char TAB_CHAR = 9;
	public static final String TAB = charToString(TAB_CHAR).intern();
	public static final char NEWLINE_CHAR = 10;
	public static final String NEWLINE = charToString(NEWLINE_CHAR).intern();
	public static final char CARRIAGE_RETURN_CHAR = 13;
	public static final String CARRIAGE_RETURN = charToString(CARRIAGE_RETURN_CHAR).intern();
	public static final char SPACE_CHAR = 32;
	public static final String SPACE = charToString(SPACE_CHAR).intern();

	public static final char NBSP_CHAR = 160;
	public static final String NBSP = charToString(NBSP_CHAR).intern();
	public static final char SOFT_HYPHEN_CHAR = 173;
	public static final String SOFT_HYPHEN = charToString(SOFT_HYPHEN_CHAR).intern();
	public static final char PILCROW_CHAR = 182;
	public static final String PILCROW = charToString(PILCROW_CHAR).intern();
	public static final String[] EMPTY_STRINGS = new String[0];

	/**
	 * Single-character test used by the search, skip, run and replace methods; the constants below
	 * are shared stateless instances.
	 */
	public interface CharPredicate {
		boolean matches(char c);
	}

	public static final CharPredicate SPACE_MATCHER = new SpaceCharMatcher();
	public static final CharPredicate NON_SPACE_MATCHER = new NonSpaceCharMatcher();
	public static final CharPredicate NBSP_MATCHER = new NbspCharMatcher();
	public static final CharPredicate NON_NBSP_MATCHER = new NonNbspCharMatcher();
	public static final CharPredicate WHITESPACE_MATCHER = new WhitespaceCharMatcher();
	public static final CharPredicate NON_WHITESPACE_MATCHER = new NonWhitespaceCharMatcher();
	public static final CharPredicate SPACE_OR_NBSP_MATCHER = new SpaceOrNbspCharMatcher();
	public static final CharPredicate NON_SPACE_OR_NBSP_MATCHER = new NonSpaceOrNbspCharMatcher();
	public static final CharPredicate LETTER_MATCHER = new LetterCharMatcher();
	public static final CharPredicate NON_LETTER_MATCHER = new NonLetterCharMatcher();
	public static final CharPredicate DIGIT_MATCHER = new DigitCharMatcher();
	public static final CharPredicate NON_DIGIT_MATCHER = new NonDigitCharMatcher();
	public static final CharPredicate LETTER_OR_DIGIT_MATCHER = new LetterOrDigitCharMatcher();
	public static final CharPredicate NON_LETTER_OR_DIGIT_MATCHER = new NonLetterOrDigitCharMatcher();

	/**
	 * A one-element set is stored in single so matches skips the loop. A null array leaves single
	 * at 0, so only char 0 matches; an empty array matches nothing.
	 */
	public static final class CharSetMatcher implements CharPredicate {
		private final char single;
		private final char[] chars;

		public CharSetMatcher(char ch) {
			single = ch;
			chars = null;
		}

		public CharSetMatcher(char[] matches) {
			if (matches != null) {
				if (matches.length == 1) {
					single = matches[0];
					chars = null;
				} else {
					// The caller's array is kept, not copied, so later changes to it change what
					// matches.
					chars = matches;
					single = 0;
				}
			} else {
				single = 0;
				chars = null;
			}
		}

		@Override
		public boolean matches(char c) {
			if (chars != null) {
				final int n = chars.length;
				for (int i = 0; i < n; ++i) {
					if (c == chars[i]) {
						return true;
					}
				}
				return false;
			} else {
				return c == single;
			}
		}
	}

	/**
	 * Character.isWhitespace excludes NBSP, so it is added explicitly.
	 */
	public static boolean isWhitespaceOrNbsp(char c) {
		return Character.isWhitespace(c) || c == NBSP_CHAR;
	}

	public static boolean isSingleSpace(String s) {
		return s != null && s.equals(SPACE);
	}

	public static boolean isNbspString(String s) {
		return s != null && s.equals(NBSP);
	}

	public static final boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static final boolean isNotEmpty(final String s) {
		return s != null && s.length() > 0;
	}

	public static boolean charsEqual(char left, char right, boolean caseSensitive) {
		if (caseSensitive) {
			return left == right;
		} else {
			return Character.toLowerCase(left) == Character.toLowerCase(right);
		}
	}

	/**
	 * Unlike stringsEqualOrSame, any null argument gives false, even two nulls.
	 */
	public static final boolean stringsEqual(String left, String right, boolean ignoreCase) {
		if (left != null && right != null) {
			if (ignoreCase) {
				return left.equalsIgnoreCase(right);
			} else {
				return left.equals(right);
			}
		} else {
			return false;
		}
	}

	public static final boolean stringsEqualOrSame(String left, String right, boolean ignoreCase) {
		if (left == right) {
			return true;
		} else if (left != null && right != null) {
			if (ignoreCase) {
				return left.equalsIgnoreCase(right);
			} else {
				return left.equals(right);
			}
		} else {
			return false;
		}
	}

	/**
	 * Elements go through stringsEqualOrSame, so matching null elements count as equal; different
	 * lengths or exactly one null array give false.
	 */
	public static final boolean arraysEqual(String[] left, String[] right, boolean ignoreCase) {
		if (left == right) {
			return true;
		} else if (left != null && right != null) {
			final int n = left.length;
			if (n == right.length) {
				for (int i = 0; i < n; ++i) {
					if (!stringsEqualOrSame(left[i], right[i], ignoreCase)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	public static boolean contains(String str, String substring) {
		return str != null && substring != null && str.contains(substring);
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Fills with ch up to length, before s when prefix is true; a string already at or over length
	 * comes back unchanged, never cut. pad("7", 3, '0', true) gives "007".
	 */
	public static String pad(String s, int length, char ch, boolean prefix) {
		s = nullToEmpty(s);
		final int count = length - s.length();
		if (count <= 0) {
			return s;
		}
		final StringBuilder sb = new StringBuilder(count + 8);
		if (!prefix) {
			sb.append(s);
		}
		for (int i = 0; i < count; ++i) {
			sb.append(ch);
		}
		if (prefix) {
			sb.append(s);
		}

		return sb.toString();
	}

	/**
	 * toPaddedHex(255, 4) gives "00ff"; a negative n comes out as eight two's-complement hex
	 * digits, so sizes below 8 leave it unpadded.
	 */
	public static String toPaddedHex(int n, int size) {
		return pad(Integer.toHexString(n), size, '0', true);
	}

	public static String firstNonEmpty(boolean allowEmpty, String... s) {
		for (final String string : s) {
			if (string != null && (allowEmpty || string.length() > 0)) {
				return string;
			}
		}
		return null;
	}

	/**
	 * The suffix is searched only after the first prefix match, so "a[b]c[d]" with "[" and "]"
	 * gives "b"; null when either marker is missing.
	 */
	public static String substringBetween(String string, String fromPrefix, String toSuffix) {
		if (string != null && fromPrefix != null && toSuffix != null) {
			final int i = string.indexOf(fromPrefix);
			if (i != -1) {
				final int j = string.indexOf(toSuffix, i + fromPrefix.length());
				if (j != -1) {
					return string.substring(i + fromPrefix.length(), j);
				}
			}
		}
		return null;
	}

	/**
	 * j marks the start of the text not yet copied and k the scan position; CR and CR LF each
	 * become one LF, while a lone LF stays inside the copied spans. A copy is built only once a CR
	 * is found, otherwise the input itself is returned. "a\r\nb\rc" gives "a\nb\nc".
	 */
	public static String normalizeLineBreaksToLf(String input) {
		if (input != null) {
			StringBuffer sb = null;
			// All of the line breaks will be normalized to \n
			final int n = input.length();
			int k, j;
			for (j = k = 0; k < n; ) {
				if (input.charAt(k) == CARRIAGE_RETURN_CHAR) {
					// Ensure a string buffer
					if (sb == null) {
						sb = new StringBuffer(n);
					}
					if (j < k) {
						sb.append(input.substring(j, k));
					}
					sb.append(NEWLINE_CHAR);
					j = ++k;
					if (k < n && input.charAt(k) == NEWLINE_CHAR) {
						j = ++k;
					}
				} else {
					++k;
				}
			}
			// When the loop ends k equals n, so this copies the tail after the last CR.
			if (sb != null) {
				if (j < n) {
					sb.append(input.substring(j, k));
				}
				return sb.toString();
			}
		}
		return input;
	}

	/**
	 * Each CR, CR LF or lone LF becomes one copy of replacement, so "a\r\nb\nc" with " " gives "a
	 * b c"; input without breaks is returned as is.
	 */
	public static String replaceLineBreaks(String input, String replacement) {
		if (input != null) {
			StringBuffer sb = null;
			final int n = input.length();
			int k, j;
			for (j = k = 0; k < n; ) {
				final char ch = input.charAt(k);
				if (ch == CARRIAGE_RETURN_CHAR) {
					// Ensure a string buffer
					if (sb == null) {
						sb = new StringBuffer(n);
					}
					if (j < k) {
						sb.append(input.substring(j, k));
					}
					sb.append(replacement);
					j = ++k;
					if (k < n && input.charAt(k) == NEWLINE_CHAR) {
						j = ++k;
					}
				} else if (ch == NEWLINE_CHAR) {
					// Ensure a string buffer
					if (sb == null) {
						sb = new StringBuffer(n);
					}
					if (j < k) {
						sb.append(input.substring(j, k));
					}
					sb.append(replacement);
					j = ++k;
				} else {
					++k;
				}
			}
			if (sb != null) {
				if (j < n) {
					sb.append(input.substring(j, k));
				}
				return sb.toString();
			}
		}
		return input;
	}

	/**
	 * Each matching char is replaced on its own, runs are not merged: "a  b" with SPACE_MATCHER
	 * and "_" gives "a__b". A String is returned only when something was replaced, else the same
	 * sequence; matcher must be non-null for non-empty input.
	 */
	public static CharSequence replaceMatches(CharSequence input, CharPredicate matcher, String replacement) {
		if (input != null) {
			StringBuffer sb = null;
			int k, j;
			final int n = input.length();
			for (j = k = 0; k < n; ) {
				final char ch = input.charAt(k);
				if (matcher.matches(ch)) {
					// Ensure a string buffer
					if (sb == null) {
						sb = new StringBuffer(n);
					}
					if (j < k) {
						sb.append(input.subSequence(j, k));
					}
					sb.append(replacement);
					j = ++k;
				} else {
					++k;
				}
			}
			if (sb != null) {
				if (j < n) {
					sb.append(input.subSequence(j, k));
				}
				return sb.toString();
			}
		}
		return input;
	}

	public static String normalizeSpace(String input) {
		return collapseWhitespace(input, false);
	}

	/**
	 * Each run of Character.isWhitespace chars becomes one space, so "  a \n b  " gives " a b "
	 * without trim and "a b" with it.
	 */
	public static String collapseWhitespace(String input, boolean trim) {
		if (input != null) {
			StringBuffer sb = null;
			// All of the line breaks and multiple whitespace characters will be replaced by a single space character
			int k, j;
			final int n = input.length();
			for (j = k = 0; k < n; ) {
				if (Character.isWhitespace(input.charAt(k))) {
					// Ensure a string buffer
					if (sb == null) {
						sb = new StringBuffer(n);
					}

					if (j < k) {
						sb.append(input.substring(j, k));
					}
					// Skip all whitespace characters
					while (++k < n && Character.isWhitespace(input.charAt(k))) {
					}

					// With trim, a run at the start (nothing copied yet) or one that reaches the
					// end of input adds no space.
					if (!trim || k < n && sb.length() > 0) {
						sb.append(' ');
					}
					j = k;
				} else {
					++k;
				}
			}
			if (sb != null) {
				if (j < n) {
					sb.append(input.subSequence(j, k));
				}
				return sb.toString();
			}
		}
		return input;
	}

	public static String charToString(char ch) {
		return new String(new char[] { ch });
	}

	/**
	 * The listed characters map to the interned constants above; other values are cast to char and
	 * get a new String.
	 */
	public static String codePointToString(int codePoint) {
		switch (codePoint) {
		case NEWLINE_CHAR:
			return NEWLINE;
		case CARRIAGE_RETURN_CHAR:
			return CARRIAGE_RETURN;
		case SPACE_CHAR:
			return SPACE;
		case NBSP_CHAR:
			return NBSP;
		case PILCROW_CHAR:
			return PILCROW;
		default:
			return charToString((char) codePoint);
		}
	}

	public static void appendRepeatedChar(StringBuffer sb, char ch, int times) {
		if (sb != null) {
			for (int i = 0; i < times; ++i) {
				sb.append(ch);
			}
		}
	}

	public static void appendRepeatedString(StringBuffer sb, String s, int times) {
		if (sb != null && s != null) {
			for (int i = 0; i < times; ++i) {
				sb.append(s);
			}
		}
	}

	/**
	 * Naive search: each position up to n - m whose first char matches is checked in full, and the
	 * labelled continue moves on after a mismatch. "Hello" with "LL", case-insensitive from 0,
	 * gives 2; empty input or matchString gives -1.
	 */
	public static int indexOfString(CharSequence input, int index, String matchString, boolean caseSensitive) {
		if (input != null && matchString != null && index >= 0) {
			final int n = input.length();
			final int m = matchString.length();
			if (n > 0 && m > 0) {
				final int last = n - m;
				// Searching for the first character only
				int i, j;
				al: for (i = index; i <= last; ++i) {
					if (charsEqual(input.charAt(i), matchString.charAt(0), caseSensitive)) {
						for (j = 1; j < matchString.length(); ++j) {
							if (!charsEqual(input.charAt(i + j), matchString.charAt(j), caseSensitive)) {
								continue al;
							}
						}
						return i;
					}
				}
			}
		}
		return -1;
	}

	public static int indexOfChar(CharSequence input, int index, char ch, boolean caseSensitive) {
		if (input != null && index >= 0) {
			final int n = input.length();
			if (n > 0) {
				final int last = n - 1;
				for (int i = index; i <= last; ++i) {
					if (charsEqual(input.charAt(i), ch, caseSensitive)) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	public static int indexOfMatch(CharSequence input, int index, CharPredicate matcher) {
		if (input != null && matcher != null && index >= 0) {
			final int n = input.length();
			for (int i = index; i < n; ++i) {
				if (matcher.matches(input.charAt(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The first position tried is the smaller of index and n - m. For "abcabc" and "bc", index 6
	 * starts at 4 and returns 4, index 3 returns 1, and an index above n returns -1.
	 */
	public static int lastIndexOfString(CharSequence input, int index, String matchString, boolean caseSensitive) {
		if (input != null && matchString != null && index >= 0) {
			final int n = input.length();
			final int m = matchString.length();
			if (n > 0 && m > 0) {
				int last = n - m;
				if (index <= n) {
					// Adjust the last
					if (index <= last) {
						last = index;
					}

					// Searching for the first character only
					int i, j;
					al: for (i = last; i >= 0; --i) {
						if (charsEqual(input.charAt(i), matchString.charAt(0), caseSensitive)) {
							for (j = 1; j < matchString.length(); ++j) {
								if (!charsEqual(input.charAt(i + j), matchString.charAt(j), caseSensitive)) {
									continue al;
								}
							}
							return i;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Unlike lastIndexOfString, an index at or past the length gives -1 instead of being clamped.
	 */
	public static int lastIndexOfChar(CharSequence input, int index, char ch, boolean caseSensitive) {
		if (input != null && index >= 0) {
			final int n = input.length();
			if (n > 0 && index <= n - 1) {
				for (int i = index; i >= 0; --i) {
					if (charsEqual(input.charAt(i), ch, caseSensitive)) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	public static int lastIndexOfMatch(CharSequence input, int index, CharPredicate matcher) {
		if (input != null && matcher != null && index >= 0 && index < input.length()) {
			for (int i = index; i >= 0; --i) {
				if (matcher.matches(input.charAt(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The run starts at the first match at or after index and extends over following matches;
	 * range is reused when given, else a new one is made. "ab  cd" with SPACE_MATCHER from 0 gives
	 * index 2, count 2.
	 */
	public static TextRange findRunForward(CharSequence input, int index, CharPredicate matcher, TextRange range) {
		if (input != null && matcher != null) {
			final int start = indexOfMatch(input, index, matcher);
			if (start != -1) {
				final int end = skipMatchesForward(input, start + 1, matcher);
				if (range == null) {
					range = new TextRange();
				}
				range.index = start;
				range.count = end - start;
				return range;
			}
		}
		return null;
	}

	/**
	 * The last match at or before index ends the run and skipMatchesBackward finds where it
	 * begins; "ab  cd" with SPACE_MATCHER from 5 gives index 2, count 2.
	 */
	public static TextRange findRunBackward(CharSequence input, int index, CharPredicate matcher, TextRange range) {
		if (input != null && matcher != null) {
			final int last = lastIndexOfMatch(input, index, matcher);
			if (last != -1) {
				final int start = skipMatchesBackward(input, last, matcher);
				if (range == null) {
					range = new TextRange();
				}
				range.index = start;
				range.count = last - start + 1;
				return range;
			}
		}
		return null;
	}

	public static boolean matchesPredicate(char ch, CharPredicate matcher) {
		return matcher != null && matcher.matches(ch);
	}

	/**
	 * An empty or null sequence gives false, not a vacuous true.
	 */
	public static boolean allMatch(CharSequence input, CharPredicate matcher) {
		if (input != null && matcher != null) {
			final int n = input.length();
			if (n > 0) {
				for (int i = 0; i < n; ++i) {
					if (!matcher.matches(input.charAt(i))) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	public static boolean anyMatch(CharSequence input, CharPredicate matcher) {
		if (input != null && matcher != null) {
			final int n = input.length();
			for (int i = 0; i < n; ++i) {
				if (matcher.matches(input.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first index from index on whose char does not match, or the length; invalid
	 * arguments return index unchanged.
	 */
	public static int skipMatchesForward(CharSequence input, int index, CharPredicate matcher) {
		if (input != null && index >= 0 && matcher != null) {
			final int n = input.length();
			while (index < n) {
				if (!matcher.matches(input.charAt(index))) {
					break;
				}
				++index;
			}
		}
		return index;
	}

	/**
	 * index is an exclusive end: the walk tests the char before index, never the one at it, and
	 * returns where the matching run begins; a negative index comes back unchanged.
	 */
	public static int skipMatchesBackward(CharSequence input, int index, CharPredicate matcher) {
		if (input != null && matcher != null && index <= input.length()) {
			while (index > 0) {
				if (!matcher.matches(input.charAt(index - 1))) {
					break;
				}
				--index;
			}
		}
		return index;
	}

	public static boolean arrayContains(String[] list, String s, boolean ignoreCase) {
		if (list != null && s != null) {
			for (final String s1 : list) {
				if (stringsEqual(s, s1, ignoreCase)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only LF counts as a break, so CR chars stay inside the range. An index just after an LF
	 * starts the next line, and an index on an LF belongs to the line that LF ends; the range
	 * never includes the LF.
	 */
	public static TextRange getLineBounds(CharSequence input, int index) {
		if (input != null && index >= 0 && index <= input.length()) {
			int k;
			// Line break is assumed to contain ONLY 1 character \n
			for (k = index; k > 0; --k) {
				if (input.charAt(k - 1) == NEWLINE_CHAR) {
					break;
				}
			}
			int last;
			for (last = index; last < input.length(); ++last) {
				if (input.charAt(last) == NEWLINE_CHAR) {
					break;
				}
			}
			return new TextRange(k, last - k);
		}
		return null;
	}

	/**
	 * Takes the segment holding index (an index equal to the length moves onto the last char) and
	 * returns it only if it has a char other than whitespace or NBSP.
	 */
	public static TextRange findWordAt(CharSequence input, int index, BreakIterator boundary) {
		if (input != null && index >= 0 && boundary != null) {
			final int len = input.length();
			if (index <= len && len > 0) {
				boundary.setText(new CharSequenceIterator(input));
				// Find the word at position
				if (index == len) {
					index = len - 1;
				}
				boundary.following(index);
				int start = boundary.previous();
				final int end = boundary.next();
				for (int i = start; i < end; ++i) {
					if (!isWhitespaceOrNbsp(input.charAt(i))) {
						return new TextRange(start, end - start);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Works on a copy of the line holding index so boundaries cannot cross a line break, runs
	 * findNextBreak and then findPreviousBreak from that result, and shifts both back to
	 * whole-text offsets.
	 */
	public static TextRange findWordInLineForward(CharSequence input, int index, BreakIterator boundary) {
		if (input != null && index >= 0 && index <= input.length() && boundary != null) {
			final TextRange line = getLineBounds(input, index);
			if (line != null) {
				// Clone the string
				final String newvalue = input.subSequence(line.index, line.getEnd()).toString();
				final int len = newvalue.length();
				if (len == 0) {
					// Empty line
					return new TextRange(line.index, 0);
				}

				int last = findNextBreak(newvalue, index - line.index, boundary);
				int start = findPreviousBreak(newvalue, last, boundary);
				// Add the start of line
				start += line.index;
				last += line.index;
				return new TextRange(start, last - start);
			}
		}
		return null;
	}

	/**
	 * Same line-local scheme with plain word boundaries; an empty line makes both helpers return
	 * 0, so the result is an empty range at the line start.
	 */
	public static TextRange findWordInLineBackward(CharSequence input, int index, BreakIterator boundary) {
		if (input != null && index >= 0 && index <= input.length() && boundary != null) {
			final TextRange line = getLineBounds(input, index);
			if (line != null) {
				// Clone the string
				final String newvalue = input.subSequence(line.index, line.getEnd()).toString();
				int last = findNextWordBoundary(newvalue, index - line.index, boundary);
				int start = findPreviousWordBoundary(newvalue, last, boundary);
				// Add the start of line
				start += line.index;
				last += line.index;
				return new TextRange(start, last - start);
			}
		}
		return null;
	}

	public static int findBoundary(CharSequence s, int index, BreakIterator boundary, boolean back) {
		return back ? findPreviousBreak(s, index, boundary) : findNextBreak(s, index, boundary);
	}

	public static int findWordEdge(CharSequence s, int index, BreakIterator boundary, boolean back) {
		return back ? findPreviousWordBoundary(s, index, boundary) : findNextWordBoundary(s, index, boundary);
	}

	/**
	 * Returns the start of the first segment beyond index holding a char other than whitespace or
	 * NBSP, or sooner a line-break position past index (an LF or the char after one); len if
	 * neither. With a word instance splitting "ab  cd" into "ab", "  ", "cd", index 0 gives 4.
	 */
	public static int findNextBreak(CharSequence s, int index, BreakIterator boundary) {
		if (s != null && index >= 0) {
			final int len = s.length();
			if (index <= len && len > 0) {
				if (index < len) {
					boundary.setText(new CharSequenceIterator(s));

					// Init center, as we don't have a boundary at this stage, index might be in the middle of a word
					boundary.following(index);
					int start = boundary.previous();
					int last = boundary.next();
					boolean containsNonWhiteSpace;
					while (last != BreakIterator.DONE) {
						containsNonWhiteSpace = false;
						if (start > index) {
							for (int i = start; i < last; ++i) {
								if (!isWhitespaceOrNbsp(s.charAt(i))) {
									containsNonWhiteSpace = true;
									break;
								}
							}
						}
						if (containsNonWhiteSpace) {
							return start;
						}
						for (int i = start; i < last; ++i) {
							// A break counts both at an LF and just after it, so the search stops
							// at each line end and each line start.
							if (s.charAt(i) == NEWLINE_CHAR || (i > 0 && s.charAt(i - 1) == NEWLINE_CHAR)) {
								if (i > index) {
									return i;
								}
							}
						}
						start = last;
						last = boundary.next();
					}
				}
				return len;
			}
		}
		return index;
	}

	public static int findNextWordBoundary(CharSequence s, int index, BreakIterator boundary) {
		if (s != null && index >= 0) {
			final int len = s.length();
			if (index <= len && len > 0) {
				if (index < len) {
					boundary.setText(new CharSequenceIterator(s));
					final int start = boundary.following(index);
					if (start != BreakIterator.DONE) {
						return start;
					}
				}
				return len;
			}
		}
		return index;
	}

	/**
	 * Walks segments [last, start) toward the text start, returning the start of the first one
	 * below index with a char other than whitespace or NBSP, or a line-break position below index;
	 * 0 if none. With the "ab  cd" segments, index 6 gives 4 and index 4 gives 0.
	 */
	public static int findPreviousBreak(CharSequence s, int index, BreakIterator boundary) {
		if (s != null && index >= 0) {
			final int len = s.length();
			if (index <= len && len > 0) {
				if (index > 0) {
					boundary.setText(new CharSequenceIterator(s));

					int last, start;
					if (index < len) {
						boundary.preceding(index);
						start = boundary.next();
						last = boundary.previous();
					} else {
						start = boundary.last();
						last = boundary.previous();
					}

					boolean containsNonWhiteSpace;
					while (last != BreakIterator.DONE) {
						containsNonWhiteSpace = false;
						if (last < index) {
							for (int i = last; i < start; ++i) {
								if (!isWhitespaceOrNbsp(s.charAt(i))) {
									containsNonWhiteSpace = true;
									break;
								}
							}
						}
						if (containsNonWhiteSpace) {
							return last;
						}
						for (int i = start - 1; i >= last; --i) {
							if (s.charAt(i) == NEWLINE_CHAR || (i > 0 && s.charAt(i - 1) == NEWLINE_CHAR)) {
								if (i < index) {
									return i;
								}
							}
						}
						start = last;
						last = boundary.previous();
					}
				}
				return 0;
			}
		}
		return index;
	}

	/**
	 * Returns the nearest boundary strictly before index, or 0 when the iterator reports none.
	 */
	public static int findPreviousWordBoundary(CharSequence s, int index, BreakIterator boundary) {
		if (s != null && index >= 0) {
			final int len = s.length();
			if (index <= len && len > 0) {
				if (index > 0) {
					boundary.setText(new CharSequenceIterator(s));
					// Might return -1
					final int last = boundaryBefore(boundary, index, len);
					if (last != BreakIterator.DONE) {
						return last;
					}
				}
				return 0;
			}
		}
		return index;
	}

	/**
	 * True only when a forward move to the next break and back lands on index. With the "ab  cd"
	 * segments, 4 qualifies but 2 does not, as the walk back from 4 skips the blank segment and
	 * ends at 0.
	 */
	public static boolean isBreakPoint(CharSequence s, int index, BreakIterator boundary) {
		// Get the proper bounds
		return index == findPreviousBreak(s, findNextBreak(s, index, boundary), boundary);
	}

	/**
	 * Looks left from offset past whitespace and NBSP: '.', '!', '?' or LF means true, any other
	 * char false, and reaching the text start counts as true. "Hi. there" at offset 4 gives true.
	 */
	public static final boolean isAtSentenceStart(CharSequence source, int offset) {
		for (int index = offset - 1; index >= 0; ) {
			final char ch = source.charAt(index--);
			switch (ch) {
			case '.':
			case '!':
			case '?':
			case NEWLINE_CHAR:
				return true;
			default:
				if (!isWhitespaceOrNbsp(ch)) {
					return false;
				}
			}
		}
		return true;
	}

	public StringDiff createDiff(CharSequence left, CharSequence right) {
		return new StringDiff(left, right);
	}

	public static class StringDiff {
		private String left;
		private String right;
		private int start;

		public StringDiff() {
			clear();
		}

		public StringDiff(CharSequence left, CharSequence right) {
			compare(left, right);
		}

		private void clear() {
			left = "";
			right = "";
			start = -1;
		}

		/**
		 * Cuts the shared prefix, then shrinks both lengths from the end while chars agree, never
		 * below start, so prefix and suffix cannot overlap. "abcXdef" against "abcYZdef" gives
		 * start 3, left "X", right "YZ"; identical input gives start 0 with both sides empty, and
		 * a null argument leaves start at -1.
		 */
		public void compare(CharSequence strLeft, CharSequence strRight) {
			clear();

			// First check the diff
			if (start < 0 && strLeft != null && strRight != null) {
				int leftLen = strLeft.length();
				int rightLen = strRight.length();

				// Check from start
				// Two cases: leftLen != rightLen, start < min(leftLen, rightLen)
				for (start = 0; start < leftLen && start < rightLen; ++start) {
					if (strLeft.charAt(start) != strRight.charAt(start)) {
						break;
					}
				}
				// Check whether no differences found
				if (start == leftLen && start == rightLen) {
					// No differences
					start = 0;
					return;
				}

				// Check from end, as there is at least 1 different character, nothing special occurs here
				for (; start < leftLen && start < rightLen; --leftLen, --rightLen) {
					if (strLeft.charAt(leftLen - 1) != strRight.charAt(rightLen - 1)) {
						break;
					}
				}

				if (start >= 0 && leftLen > start) {
					left = strLeft.subSequence(start, leftLen).toString();
				}
				if (start >= 0 && rightLen > start) {
					right = strRight.subSequence(start, rightLen).toString();
				}
			}
		}

		public String getLeft() {
			return left;
		}

		public String getRight() {
			return right;
		}

		public int getStart() {
			return start;
		}
	}

	/**
	 * At the end of the text, len - 1 is returned when it is a boundary, since preceding(len - 1)
	 * finds only positions below it.
	 */
	private static final int boundaryBefore(BreakIterator boundary, int index, int len) {
		if (index == len) {
			if (boundary.isBoundary(len - 1)) {
				return len - 1;
			} else {
				// Move to one before
				return boundary.preceding(len - 1);
			}
		} else {
			return boundary.preceding(index);
		}
	}

	public static class SpaceCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return c == SPACE_CHAR;
		}
	}

	public static class NonSpaceCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return c != SPACE_CHAR;
		}
	}

	public static class NbspCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return c == NBSP_CHAR;
		}
	}

	public static class NonNbspCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return c != NBSP_CHAR;
		}
	}

	/**
	 * Accepts any Character.isWhitespace char as well as NBSP, so tabs and line breaks match too.
	 */
	public static class SpaceOrNbspCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return isWhitespaceOrNbsp(c);
		}
	}

	public static class NonSpaceOrNbspCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return !isWhitespaceOrNbsp(c);
		}
	}

	public static class WhitespaceCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return Character.isWhitespace(c);
		}
	}

	public static class NonWhitespaceCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return !Character.isWhitespace(c);
		}
	}

	public static class LetterCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return Character.isLetter(c);
		}
	}

	public static class NonLetterCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return !Character.isLetter(c);
		}
	}

	public static class DigitCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return Character.isDigit(c);
		}
	}

	public static class NonDigitCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return !Character.isDigit(c);
		}
	}

	public static class LetterOrDigitCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return Character.isLetterOrDigit(c);
		}
	}

	public static class NonLetterOrDigitCharMatcher implements CharPredicate {
		@Override
		public boolean matches(char c) {
			return !Character.isLetterOrDigit(c);
		}
	}

	/**
	 * Each char of delimeters separates tokens, and adjacent delimiters yield no empty tokens:
	 * "a,,b;c" with ",;" gives a, b, c. Returns null, not an empty array, when there are no
	 * tokens.
	 */
	public static String[] split(String s, String delimeters) {
		if (s != null && delimeters != null) {
			final StringTokenizer st = new StringTokenizer(s, delimeters);
			final int n = st.countTokens();
			if (n > 0) {
				final String[] array = new String[n];
				for (int i = 0; i < n; ++i) {
					array[i] = st.nextToken();
				}
				return array;
			}
		}
		return null;
	}
}
