package com.dallator.util.text;

import com.dallator.util.StringUtils;

/**
 * A char sequence which is concatenation of two other char sequences.
 */
public class ConcatCharSequence
implements CharSequence
{

	//
	////////////////////////////////////////////////////////////////////////////
	//                          Members
	////////////////////////////////////////////////////////////////////////////

	/** The first part of this sequence. */
	private final CharSequence first;

	/** The second part of this sequence. */
	private final CharSequence second;

	//
	////////////////////////////////////////////////////////////////////////////
	//                          Methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Create a char sequence concatenation of two other char sequences.
	 * @param first The first sequence
	 * @param second The second sequence
	 * @return The sequence concatenation
	 */
	public static CharSequence concat(CharSequence first, CharSequence second) {
		// An empty part returns the other part itself, so no wrapper is made; if both are empty
		// the second is returned.
		if (StringUtils.isEmpty(first)) {
			return second;
		} else if (StringUtils.isEmpty(second)) {
			return first;
		} else {
			return new ConcatCharSequence(first, second);
		}
	}

	/**
	 * Create the concatenation of two character sequences.
	 * @param first The first sequence
	 * @param second The second sequence
	 */
	private ConcatCharSequence(CharSequence first, CharSequence second) {
		// Both parts are held by reference; changing a mutable part changes this sequence too.
		this.first = first;
		this.second = second;
	}

	/**
	 * Return the number of characters of this sequence. The result is the sum of
	 * the lengths of both parts.
	 * @return The length of this sequence
	 * @see #charAt
	 * @see #subSequence
	 * @see CharSequence#length
	 */
	public int length() {
		return first.length() + second.length();
	}

	/**
	 * Return the character at the specified index.
	 * @param index The index
	 * @return The character
	 * @see #length
	 * @see #subSequence
	 * @see CharSequence#charAt
	 */
	public char charAt(int index) {
		// Indexes below the first length go to the first part; for example with parts of length 3
		// and 4, index 5 reads index 2 of the second part.
		if (index < first.length()) {
			return first.charAt(index);
		} else {
			return second.charAt(index - first.length());
		}
	}

	/**
	 * Return a range of this sequence.
	 * @param start The start index
	 * @param end The end+1 index
	 * @return The sub sequence
	 */
	public CharSequence subSequence(int start, int end) {
		// Bounds are not checked here; a bad range surfaces only when characters are read.
		return new SubSequence(this, start, end);
	}

	/**
	 * Return the characters of both parts as one string (the CharSequence contract).
	 * @return The string of this sequence
	 */
	@Override
	public String toString() {
		return new StringBuilder(length()).append(first).append(second).toString();
	}

	//
	////////////////////////////////////////////////////////////////////////////
	//                         Inner Classes
	////////////////////////////////////////////////////////////////////////////

	/**
	 * A sub character sequence.
	 */
	private class SubSequence
	implements CharSequence
	{

		//
		////////////////////////////////////////////////////////////////////////
		//                          Members
		////////////////////////////////////////////////////////////////////////

		/** The source of this sub sequence. */
		private final CharSequence source;

		/** The start index of this sub sequence. */
		private final int start;
		
		/** The end+1 index of this sub sequence. */
		private final int end;
		
		//
		////////////////////////////////////////////////////////////////////////
		//                          Methods
		////////////////////////////////////////////////////////////////////////

		/**
		 * Create a sub sequence of another character sequence.
		 * @param source The source of the sub sequence
		 * @param start The start index
		 * @param end The end index
		 */
		public SubSequence(CharSequence source, int start, int end) {
			this.source = source;
			this.start = start;
			this.end = end;
		}

		/**
		 * Return the number of characters of this sequence. The result is the difference of
		 * end index and start index.
		 * @return The length of this sequence
		 * @see #charAt
		 * @see #subSequence
		 * @see CharSequence#length
		 */
		public int length() {
			return end - start;
		}

		/**
		 * Return the character at the specified index.
		 * @param index The index
		 * @return The character
		 * @see #length
		 * @see #subSequence
		 * @see CharSequence#charAt
		 */
		public char charAt(int index) {
			// Indexes are shifted by the start offset into the source; for example a sub sequence
			// from 2 reads source index 5 for index 3.
			return source.charAt(index + start);
		}

		/**
		 * Return a range of this sub sequence.
		 * @param start The start index
		 * @param end The end+1 index
		 * @return The sub sequence
		 */
		public CharSequence subSequence(int start, int end) {
			// Nested ranges stay on the original source, so offsets add up instead of stacking
			// wrappers: range 1 to 3 of a sub sequence starting at 4 becomes 5 to 7.
			return new SubSequence(source, start + this.start, end + this.start);
		}

		/**
		 * Return the characters of this range as a string (the CharSequence contract).
		 * @return The string of this sub sequence
		 */
		@Override
		public String toString() {
			return new StringBuilder(length()).append(source, start, end).toString();
		}
	}
}
