package com.dallator.util.text;

/**
 * Models a range of text.
 * 
 *
 */
public class TextRange {
	/**
	 * Index is the start index of the text range.
	 */
	public int index;	// INDEX property
	/**
	 * Count is the length of the text range.
	 */
	public int count;	// COUNT property

	/**
	 * Default constructor.
	 */
	public TextRange() {
		// Default constructor
	}

	/**
	 * Creates a text range.
	 * 
	 * @param index The start of the index of the text range.
	 * @param count The length of the text range.
	 */
	public TextRange(int index, int count) {
		this.index = index;
		this.count = count;
	}

	/**
	 * Returns the index just past the end of the text range.
	 * 
	 * @return  The index just past the end of the text range.
	 */
	public int getEnd() {
		return index + count;
	}

	/**
	 * Returns the last index of the text range, given by the shift of the 
	 * start index of the text range with count.
	 *
	 * @return  The last index of the text range.
	 */
	public int getLast() {
		return index + count - 1;
	}

	/**
	 * Determines whether a second text range has the same values for the <em>index</em> and
	 * the <em>count</em> properties.
	 *
	 * @param object is the second text range.
	 * @return      <code>true</code> if the second text range has the same values
	 *              for the <code>index</code> and the <code>count</code> properties;
	 *              <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof TextRange) {
			TextRange other = (TextRange) object;
			return (other.index == index && other.count == count);
		}
		else {
			return false;
		}
	}

	/**
	 * Returns a hash code of the object depending on values of all
	 * properties.
	 */
	@Override
	public int hashCode() {
		return (index * 31 * 0x00010001 + count * 4093);
	}

	/**
	 * Returns a string representation of the object.
	 */
	@Override
	public String toString() {
		return getClass().getName() + "[index=" + index + ",count=" + count + "]";
	}
}
