/*
 * Steps a float up or down to the neighbouring stop value, taking the first added value as the
 * lowest and the last as the highest, so values must be added in ascending order. Outside that
 * range it moves by the lower or upper delta instead, and with no values it returns its input.
 */
package com.dallator.util;

import java.util.ArrayList;

public class FloatIteratorImpl implements FloatIterator {

	private ArrayList values = new ArrayList();

	private float upperDelta = 1f;
	private float lowerDelta = 1f;

	public void add(float value) {
		values.add(new Float(value));
	}

	public float get(int index) {
		return ((Float) values.get(index)).floatValue();
	}

	public void clear() {
		values.clear();
	}

	public void setUpperDelta(float delta) {
		upperDelta = delta;
	}

	public float getUpperDelta() {
		return upperDelta;
	}

	public void setLowerDelta(float delta) {
		lowerDelta = delta;
	}

	public float getLowerDelta() {
		return lowerDelta;
	}

	/**
	 * With stops 1, 5, 10: next(3) scans down to 1 and returns 5, next(0.5) is clamped to 1, and
	 * next(10) gives 11.
	 */
	public float next(float value) {
		final int size = values.size();
		if (size > 0) {
			final float min = get(0);
			final float max = get(size - 1);
			if (value < min) {
				final float next = value + lowerDelta;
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

	public float previous(float value) {
		final int size = values.size();
		if (size > 0) {
			final float min = get(0);
			final float max = get(size - 1);
			if (value > max) {
				final float prev = value - upperDelta;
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
