/*
 * Holds sets of char values that answer membership tests: a set that contains nothing, and a
 * countable set built from an array or from an inclusive range. A countable set keeps its minimum,
 * its maximum and a contiguity flag, so contains checks the bounds first and searches the sorted
 * array only when the set has gaps. A range-built set has no array at first, so length and charAt
 * work from the bounds; populate fills the array only when getCharacters or subSequence needs it.
 */
package com.dallator.util;

import java.util.Arrays;

public interface CharacterSet {

	public boolean contains(char ch);

	/**
	 * EmptySet has no state, so this one shared instance serves every caller.
	 */
	public static final CharacterSet EMPTY_SET = new EmptySet();

	public static final class EmptySet implements CharacterSet {

		public boolean contains(char ch) {
			return false;
		}

	}

	/**
	 * Besides membership, it exposes its members in ascending order as a CharSequence and orders
	 * sets by their minimum.
	 */
	public static class CountableSet
		implements CharacterSet, CharSequence, Comparable {

		private final char	 minimum;
		private final char	 maximum;
		/**
		 * Sorted and without duplicates; it stays null for a range-built set until populate fills
		 * it, so it is volatile for the double-checked lock there.
		 */
		private volatile char[] chars;
		/**
		 * True when every value from minimum to maximum is a member, which lets contains, length
		 * and charAt skip the array.
		 */
		private final boolean	contiguous;

		/**
		 * Cached hashCode, where zero means it has not been computed yet.
		 */
		private int hash;

		public CountableSet(char[] chars) {
			if (chars == null)
				throw new IllegalArgumentException(
					"null array is not supported");
			if (chars.length == 0)
				throw new IllegalArgumentException(
					"empty array is not supported");
			// Sorting lets the gap test below compare only neighbours, and the clone keeps later
			// changes to the caller's array out of the set.
			this.chars = sortedUnique(chars);
			char minimum = Character.MAX_VALUE;
			char maximum = Character.MIN_VALUE;
			boolean contiguous = true;
			final int length = this.chars.length;
			// Starting previous at the first element makes the first gap zero.
			char previous = this.chars[0];
			for (int i = 0; i < length; i++) {
				char c = this.chars[i];
				if (c < minimum) {
					minimum = c;
				}
				if (c > maximum) {
					maximum = c;
				}
				// A gap of more than one between neighbours, for example 'a' and 'c', marks the
				// set as non-contiguous.
				if (Math.abs(c - previous) > 1) {
					contiguous = false;
				}
				previous = c;
			}
			this.minimum = minimum;
			this.maximum = maximum;
			this.contiguous = contiguous;
		}

		public CountableSet(char minimum, char maximum) {
			if (minimum > maximum)
				throw new IllegalArgumentException(
					"Minimum is greater than maximum");
			this.minimum = minimum;
			this.maximum = maximum;
			this.contiguous = true;
		}

		public CountableSet(char ch) {
			// A single char becomes a contiguous range of one value.
			this(ch, ch);
		}

		public boolean contains(char ch) {
			// Values outside the bounds are rejected without touching the array.
			if (ch >= minimum && ch <= maximum) {
				if (this.contiguous)
					return true;
				else if (ch == minimum || ch == maximum)
					return true;
				else {
					// The search covers only the interior, because the first and last elements
					// equal minimum and maximum, which were already checked. For chars 'a','c','x'
					// and ch 'c': lo=1, hi=1, mid=1, which matches.
					int lo = 1;
					int hi = chars.length - 2;
					while (lo <= hi) {
						int mid = (lo + hi) / 2;
						char midRep = chars[mid];
						if (ch < midRep)
							hi = mid - 1;
						else if (ch > midRep)
							lo = mid + 1;
						else
							return true;
					}
				}
			}
			return false;
		}

		public char getMinimum() {
			return this.minimum;
		}

		public char getMaximum() {
			return this.maximum;
		}

		public char[] getCharacters() {
			populate();
			// The caller gets a copy, so it cannot change the set's array.
			return chars.clone();
		}

		public int length() {
			// For a range the count comes from the bounds, so 'a'..'z' gives 26.
			if (contiguous)
				return maximum - minimum + 1;
			else
				return chars.length;
		}

		public char charAt(int index) {
			// A contiguous set computes the char as minimum plus index, so 'a' with index 2 gives
			// 'c'.
			if (contiguous)
				return (char)(this.minimum + index);
			else
				return chars[index];
		}

		public CharSequence subSequence(int start, int end) {
			populate();
			// end is exclusive, so the String takes end - start chars.
			return new String(chars, start, end - start);
		}

		public int compareTo(Object o) {
			// Only the minimum is compared, so two sets with the same minimum compare as equal.
			// Both values fit in 0..65535, so the subtraction cannot overflow.
			return this.minimum - ((CountableSet)o).minimum;
		}

		public boolean equals(Object obj) {
			if (obj instanceof CountableSet) {
				CountableSet hr = (CountableSet)obj;
				// Two contiguous sets hold the same members exactly when their bounds match.
				if (hr.contiguous && this.contiguous) {
					// make this fast in simple situations
					return hr.minimum == this.minimum
						&& hr.maximum == this.maximum;
				}
				return SystemToolkit.arrayEquals(hr.chars, this.chars);
			}
			else {
				return false;
			}
		}

		public int hashCode() {
			// The unsynchronized test skips the lock once a nonzero hash is cached. A set whose
			// hash works out to zero is recomputed on every call.
			if (hash == 0)
				synchronized (this) {
					if (hash == 0)
						if (this.contiguous) {
							hash =
								(this.minimum * 65537 + this.maximum) * 65537
									+ (this.maximum - this.minimum) * 16777259;
						}
						else {
							int h = 0;
							final int length = this.chars.length;
							for (int i = 0; i < length; i++) {
								// This is the same polynomial scheme String.hashCode uses, applied
								// to the sorted members.
								h = h * 31 + this.chars[i];
							}
							hash = h;
						}
				}
			return hash;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(SystemToolkit.getSimpleClassName(getClass()));
			sb.append("[minimum=");
			sb.append(this.minimum);
			sb.append("(0x");
			sb.append(Integer.toHexString(this.minimum));
			sb.append("),maximum=");
			sb.append(this.maximum);
			sb.append("(0x");
			sb.append(Integer.toHexString(this.maximum));
			sb.append(")]");
			return sb.toString();
		}

		private void populate() {
			if (this.chars == null) {
				synchronized (this) {
					if (this.chars == null) {
						// Generates every value from minimum to maximum. chars is null only for
						// range-built sets, which are contiguous.
						int length = this.maximum - this.minimum + 1;
						char[] array = new char[length];
						for (int i = 0; i < length; i++) {
							array[i] = (char)(this.minimum + i);
						}
						this.chars = array;
					}
				}
			}
		}

		private char[] sortedUnique(char[] chars) {
			char[] result = chars.clone();
			Arrays.sort(result);
			final int length = result.length;
			// The first pass counts equal neighbours so the result can be sized exactly; with
			// none, the sorted clone is returned as is.
			int duplicates = 0;
			char previous = result[0];
			for (int i = 1; i < length; i++) {
				char list_j = result[i];
				if (list_j == previous)
					duplicates++;
				previous = list_j;
			}
			if (duplicates == 0)
				return result;
			// For example, sorted 'a','a','b' has one duplicate and gives the two-element result
			// 'a','b'.
			char[] tmp = new char[length - duplicates];
			previous = result[0];
			tmp[0] = previous;
			int k = 1;
			for (int i = 1; i < length; i++) {
				char list_j = result[i];
				if (list_j != previous)
					tmp[k++] = list_j;
				previous = list_j;
			}
			return tmp;
		}

	}

}
