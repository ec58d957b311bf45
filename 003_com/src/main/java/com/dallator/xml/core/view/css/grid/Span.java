/*
 * Mutable half-open integer range [start, end) that set always keeps ordered and at least one
 * long: reversed bounds are swapped and an empty range is widened by one. clampTo and restrictTo
 * adjust the range against outer limits through set, so both keep that rule.
 */
package com.dallator.xml.core.view.css.grid;

final class Span {

	private int start;
	private int end;

	public Span() {
		reset();
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getLength() {
		return end - start;
	}

	public void reset() {
		set(0, 0);
	}

	/**
	 * set(5,2) gives [2,5); set(3,3) gives [3,4).
	 */
	public void set(int start, int end) {
		if (start > end) {
			final int tmp = start;
			start = end;
			end = tmp;
		} else if (start == end) {
			end = start + 1;
		}
		this.start = start;
		this.end = end;
	}

	/**
	 * A range wholly before the limits collapses to their first cell, one wholly after to their
	 * last, and otherwise it is cut to the overlap. Example: [0,2) clamped to 3..6 gives [3,4).
	 */
	public void clampTo(int minStart, int maxEnd) {
		if (end <= minStart) {
			set(minStart, minStart + 1);
		} else if (start >= maxEnd) {
			set(maxEnd - 1, maxEnd);
		} else if (start < minStart || end > maxEnd) {
			set(Math.max(start, minStart), Math.min(end, maxEnd));
		}
	}

	/**
	 * Each bound outside the limits moves to one step beyond them: [1,9) with 3..6 becomes [2,7).
	 * Bounds already inside stay unchanged.
	 */
	public void restrictTo(int minStart, int maxEnd) {
		int newStart = start >= minStart && start <= maxEnd ? start : minStart - 1;
		int newEnd = end >= minStart && end <= maxEnd ? end : maxEnd + 1;
		if (start != newStart || end != newEnd) {
			set(newStart, newEnd);
		}
	}

	@Override
	public String toString() {
		StringBuilder strBuffer = new StringBuilder();
		strBuffer.append("[");
		strBuffer.append(start);
		strBuffer.append(", ");
		strBuffer.append(end);
		strBuffer.append("]");
		return strBuffer.toString();
	}

} // end Span
