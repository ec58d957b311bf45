/*
 * Adds the values at the changed indices to a Swing list data event, so listeners can read them
 * through getValue along with the interval.
 */
package com.dallator.util.swing;

import javax.swing.event.ListDataEvent;

public class ListDataValueEvent extends ListDataEvent {

	// a single value, or an Object[] when the event spans several indices
	private final Object value;

	public ListDataValueEvent(Object source, int type, int index) {
		super(source, type, index, index);
		value = null;
	}

	public ListDataValueEvent(Object source, int type, int interval0, int interval1) {
		super(source, type, interval0, interval1);
		value = null;
	}

	public ListDataValueEvent(Object source, int type, int index, Object value) {
		super(source, type, index, index);
		this.value = value;
	}

	/**
	 * With a span of two or more indices the whole array is kept. For a single index only its
	 * first element is stored, which is what the single-value constructor holds.
	 */
	public ListDataValueEvent(Object source, int type, int interval0, int interval1, Object[] values) {
		super(source, type, interval0, interval1);
		if (getIndex1() - getIndex0() > 0) {
			this.value = values;
		} else if (values != null) {
			this.value = values[0];
		} else {
			this.value = null;
		}
	}

	/**
	 * ListDataEvent stores the bounds as lower and upper, so index 7 in interval 5..9 maps to
	 * array slot 2. Any index outside the interval gives null.
	 */
	public final Object getValue(int index) {
		int interval0 = getIndex0();
		int interval1 = getIndex1();
		if (index >= interval0 && index <= interval1) {
			if (interval1 - interval0 == 0) {
				return value;
			} else {
				return ((Object[])value)[index - interval0];
			}
		} else {
			return null;
		}
	}
}
