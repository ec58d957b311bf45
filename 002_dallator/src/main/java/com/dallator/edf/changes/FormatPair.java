package com.dallator.edf.changes;

import com.dallator.edf.format.FormatValue;

/**
 * A container containing values for a {@link FormatValue} before and after
 * formatting the a section of the document.
 * <p>
 * The format to be applied is specified inside the before and after
 * {@link FormatValue}s.
 * 
 */
public final class FormatPair {

	/**
	 * Invariant: before and after are never null and have equal descriptors.
	 */
	private FormatValue before;
	private FormatValue after;

	/**
	 * Constructor.
	 * <p>
	 * Note that no copy of the specified format values is made!
	 * <p>
	 * Both specified formats must have the same format descriptor.
	 * 
	 * @param before
	 *            format before formatting has been applied.
	 * @param after
	 *            format after formatting has been applied.
	 * 
	 * @throws IllegalArgumentException
	 *             when one of the specified formats is <code>null</code> or
	 *             when the specified formats do not have the same
	 *             format descriptor.
	 */
	public FormatPair(FormatValue before, FormatValue after) {
		if (before == null) {
			throw new IllegalArgumentException("format before may not be null");
		}

		if (after == null) {
			throw new IllegalArgumentException("format after may not be null");
		}

		// Runs before the fields are assigned, so a mismatch leaves no half-built pair.
		checkSameDescriptor(before, after);

		this.before = before;
		this.after = after;
	}

	/**
	 * Copy constructor.
	 * <p>
	 * Note that the format values are shared with the specified format pair,
	 * no copy of them is made!
	 * 
	 * @param other
	 *            format pair to copy. Must not be <code>null</code>.
	 * 
	 * @throws IllegalArgumentException
	 *             when the specified reference is <code>null</code>.
	 */
	public FormatPair(FormatPair other) {
		if (other == null) {
			throw new IllegalArgumentException("entry may not be null");
		}

		// No checks are needed because other already holds this pair's invariant.
		before = other.getBefore();
		after = other.getAfter();
	}

	/**
	 * Sets the before format
	 * 
	 * @param before
	 *            the new format before formatting has been applied. A copy of
	 *            this value is made.
	 * 
	 * @throws IllegalArgumentException
	 *             when the before format is <code>null</code>.
	 */
	void setBefore(FormatValue before) {
		if (before == null) {
			throw new IllegalArgumentException("format before may not be null");
		}

		// create a copy of the specified value
		FormatValue format = (FormatValue) before.clone();

		// check form descriptor
		checkSameDescriptor(this.after, format);

		this.before = format;
	}

	/**
	 * Returns the before format
	 * 
	 * @return the format before formatting has been applied.
	 */
	public FormatValue getBefore() {
		return before;
	}

	/**
	 * Sets the after format
	 * 
	 * @param after
	 *            the new format after formatting has been applied. A copy of
	 *            this value is made.
	 * 
	 * @throws IllegalArgumentException
	 *             when the after format is <code>null</code>.
	 */
	void setAfter(FormatValue after) {
		if (after == null) {
			throw new IllegalArgumentException("format after may not be null");
		}

		// create a copy of the specified value
		FormatValue format = (FormatValue) after.clone();

		// check form descriptor
		checkSameDescriptor(this.before, format);

		this.after = format;
	}

	/**
	 * Returns the after format
	 * 
	 * @return the format after formatting has been applied.
	 */
	public FormatValue getAfter() {
		return after;
	}

	// checks if both format values have the same format descriptor
	private void checkSameDescriptor(FormatValue before, FormatValue after) {
		// Descriptors are compared with equals; a null descriptor on before throws
		// NullPointerException.
		if (!before.getDescriptor().equals(after.getDescriptor())) {
			throw new IllegalArgumentException("format descriptor of both formats must be equal");
		}
	}

	@Override
	public Object clone() {
		// Shallow: the clone shares its format values with this pair.
		return new FormatPair(this);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();

		s.append(getClass().getSimpleName());
		s.append("[");
		s.append("before").append("=").append(before).append(", ");
		s.append("after").append("=").append(after);
		s.append("]");

		return s.toString();
	}

}
