package com.dallator.util.text;

import java.text.CharacterIterator;

/**
 * A implementation class that provides a character iterator for a <code>CharSequence</code> like a <code>String</code> or a <code>StringBuffer</code>.
 * <p>
 * Use of this class if it applied to a <code>StringBuffer</code> is highly recommended in contrast to converting it into a string because it does not require the creation of a exhausting deep string copy hence providing much better performance.
 */
public class CharSequenceIterator implements CharacterIterator
{

	private CharSequence text = null;
	private int index = 0;
	
	public CharSequenceIterator(CharSequence text) {
		this.text = text;
	}

	public int getBeginIndex() {
		return 0;
	}

	public int getEndIndex() {
		return text.length();
	}

	public int getIndex() {
		return index;
	}

	/**
	 * The index may equal the length, one past the last char, which reads as DONE.
	 */
	public char current() {
		if (index == text.length()) {
			return DONE;
		}
		return text.charAt(index);
	}

	public char first() {
		index = 0;
		return current();
	}

	/**
	 * For empty text the index stays at 0, so current returns DONE rather than reading charAt(-1).
	 */
	public char last() {
		int textLength = text.length();
		if (textLength == 0) {
			index = textLength;
		}
		else {
			index = textLength - 1;
		}
		return current();
	}

	/**
	 * At the end the index is not advanced, so repeated calls keep returning DONE.
	 */
	public char next() {
		if (index == text.length()) {
			return DONE;
		}
		index++;
		return current();
	}

	public char previous() {
		if (index == 0) {
			return DONE;
		}
		index--;
		return current();
	}

	/**
	 * The text length itself is a valid position (the end), matching the CharacterIterator
	 * contract.
	 */
	public char setIndex(int position) {
		if (position < 0 || position > text.length()) {
			throw new IllegalArgumentException("Invalid position: " + position);
		}
		index = position;
		return current();
	}
	
	/**
	 * The clone shares the same CharSequence, so changes to a backing StringBuffer show in both.
	 */
	public Object clone() {
		CharSequenceIterator clone = new CharSequenceIterator(text);
		clone.index = index;
		return clone;
	}
}
