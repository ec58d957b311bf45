package com.dallator.util.text;

/**
 * Defines a (beginIndex, length) interval for text.
 */
public class TextSpan {

	//
	////////////////////////////////////////////////////////////////////////////
	//                          Members
	////////////////////////////////////////////////////////////////////////////

    /** The start index of the TextSpan. */
	public int index;

	/** The number of (contiguous) characters in the TextSpan. */
    public int count;

	//
	////////////////////////////////////////////////////////////////////////////
	//                          Methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Create an empty text span.
	 */
	public TextSpan() {
	}

	/**
	 * Create a span with an index and a length.
	 * @param index The index
	 * @param count The count
	 */
	public TextSpan(int index, int count) {
		this.index = index;
		this.count = count;
	}

    /**
     * Get the end index (exclusive) of the TextSpan.
     *
     * @return The end index int of the TextSpan. This number is always one greater
     * than the last index into this TextSpan.
     */
    public int getEnd() {
        // For example index 4 and count 3 give end 7, and last index 6 below.
        return index + count;
    }

	/**
	 * Get the last index of this TextSpan.
	 * @return The last index int of the TextSpan.
	 */
	public int getLastIndex() {
        // An empty span with count 0 gives a last index one before its start.
        return index + count - 1;
    }

	/** {@inheritDoc} */
	public boolean equals(Object object) {
		if (object instanceof TextSpan) {
			TextSpan span = (TextSpan) object;
			return span.index == index && span.count == count;
		} else {
			return false;
		}
	}

	/** {@inheritDoc} */
	public int hashCode() {
		// Consistent with equals, since it uses the same two fields; the result may overflow,
		// which is harmless for a hash.
		return index * 31 * 65537 + count * 4093;
	}

	/**
	 * Return a human-readable representation of this object.
	 * @return The textual description
	 */
	public String toString() {
	    return getClass().getName() + '[' + "index=" + index + ',' + "count=" + count + ']';
	}
}
