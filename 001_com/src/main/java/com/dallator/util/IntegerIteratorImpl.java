/*
 * Steps an int to the next higher or lower stop value, treating the first added value as the
 * smallest and the last as the largest; beyond those ends it moves by the deltas, and with no
 * stops it returns its input.
 */
package com.dallator.util;

import java.util.ArrayList;

public class IntegerIteratorImpl implements IntegerIterator {

	private ArrayList values = new ArrayList();

	private int upperDelta = 1;
	private int lowerDelta = 1;

	public void add(int value) {
		values.add(new Integer(value));
	}

	public int get(int index) {
		return ((Integer) values.get(index)).intValue();
	}

	public void clear() {
		values.clear();
	}

	public void setUpperDelta(int delta) {
		upperDelta = delta;
	}

	public int getUpperDelta() {
		return upperDelta;
	}

	public void setLowerDelta(int delta) {
		lowerDelta = delta;
	}

	public int getLowerDelta() {
		return lowerDelta;
	}

	public int next(int value) {
		final int size = values.size();
		if (size > 0) {
			final int min = get(0);
			final int max = get(size - 1);
			if (value < min) {
				final int next = value + lowerDelta;
				return next <= min ? next : min;
			} else if (value >= max) {
				return value + upperDelta;
			} else {
				for (int i = size - 2; i >= 0; i--) {
					if (value >= get(i))
						return get(i + 1);
				}
			}
		}
		return value;
	}

	/**
	 * With stops 2, 4, 8: previous(6) scans up to 8 and returns 4, previous(9) with upper delta 3
	 * is clamped to 8, and previous(2) gives 1.
	 */
	public int previous(int value) {
		final int size = values.size();
		if (size > 0) {
			final int min = get(0);
			final int max = get(size - 1);
			if (value > max) {
				final int prev = value - upperDelta;
				return prev >= max ? prev : max;
			} else if (value <= min) {
				return value - lowerDelta;
			} else {
				for (int i = 1; i < size; i++) {
					if (value <= get(i))
						return get(i - 1);
				}
			}
		}
		return value;
	}
}
