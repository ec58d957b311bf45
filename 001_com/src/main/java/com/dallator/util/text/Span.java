package com.dallator.util.text;

/**
 * A container class with a beginning index and a offset (i.e. length) field for a text, e.g. a string segment in a larger string.
 * <p>
 * <code>
 * A----B
 * Index: 01234567890
 * Text:  Hello world!
 * After:      ^   ^
 * Span:       6   5
 * </code>
 */
public class Span {

	/** The index value where the span begins. */
	public int index = 0;
	/** The length of the target span. */
	public int count = 0;

	/** Creates a new empty span. */
	public Span() {
	}

	/** Creates a new span with the specified index and offset. */
	public Span(int index, int count) {
		this.index = index;
		this.count = count;
	}

	/** Returns the index of the span end (exclusive). */
	public int getEnd() {
		// Exclusive end; for index 6 and count 5 this is 11.
		return index + count;
	}

	/** Returns the index of the span end (inclusive). */
	public int getEndIndex() {
		// Inclusive end; for index 6 and count 5 this is 10, and for count 0 it is index - 1.
		return index + count - 1;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getName());
		buffer.append("[index=");
		buffer.append(index);
		buffer.append(",count=");
		buffer.append(count);
		buffer.append("]");
		return buffer.toString();
	}
	
	/**
	 * Equal when index and count both match; hashCode is not overridden to match.
	 */
	public boolean equals(Object object) {
		if (object instanceof Span) {
			Span span = (Span) object;
			return span.index == index && span.count == count;
		}
		else {
			return false;
		}
	}

}
