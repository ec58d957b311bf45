package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.scope.ScopeValue;

/**
 * Represents a particular point in certain scope within a document that
 * contains a value. <br>
 * A value may define one or some of these attributes:
 * <ul>
 * <li><code>reset</code>
 * <li><code>range</code>
 * <li><code>increment</code>
 * <li><code>value</code>
 * </ul>
 * 
 */
public class CounterValue extends ScopeValue<Integer> {

	public static final int MODE_NONE = 0;

	public static final int ORIGIN_ZERO = 0;
	public static final int INCREMENT_DEFAULT = 1;
	public static final int KIND_ZERO = 0;
	public static final int SCOPE_ZERO = 0;
	public static final int CONDITION_LESS = 1;
	public static final int CONDITION_EQUAL = 2;
	public static final int CONDITION_GREATER = 3;
	public static final int CONDITION_NONE = 0;

	private int value = ORIGIN_ZERO;

	private int increment = INCREMENT_DEFAULT;

	private boolean rawValueSet = false;

	private boolean incrementSet = false;

	private int resetValue = ORIGIN_ZERO;

	private int rangeFrom = KIND_ZERO;

	private int rangeTo = SCOPE_ZERO;

	private boolean resetSet = false;

	private boolean rangeSet = false;

	/**
	 * Creates a new value of a possibly specific layout box.
	 * 
	 * @param box
	 *            the layout box associated with the value as a user
	 */
	CounterValue(BlockBox box) {
		super(box, ORIGIN_ZERO);
	}

	/**
	 * Generates a new value of a possibly specific layout box with an initial
	 * value.
	 * 
	 * @param box
	 *            the layout box associated with the value as a user
	 * 
	 * @param value
	 *            the initial value of the scope
	 */
	CounterValue(BlockBox box, int value) {
		this(box);
		setValue(value);
	}

	@Override
	public void refresh() {
		// A value with its own raw value ignores its predecessor; otherwise counting continues
		// from the preceding value's result.
		if (isRawValueSet()) {
			computeValue(ORIGIN_ZERO);
		} else {
			computeValue(findPreviousValue());
		}
	}

	/**
	 * Computes the value from a given initial (count) value taking into
	 * account a set raw value, reset value, range condition and increment.
	 * 
	 * @param defaultValue
	 *            the value to use as a start count
	 */
	public void computeValue(int defaultValue) {
		// Order of application: raw value or inherited start, then reset if its range condition
		// holds, then increment. E.g. start 4, reset 0 with "greater than 3", increment 1 gives 1.
		int start = 0;
		// (value) if value exists
		if (isRawValueSet()) {
			start = value;
		} else {
			start = defaultValue;
		}
		// (reset) if reset exists
		if (resetSet) {
			// (range) if range exists
			if ((!rangeSet) || matchesCondition(start)) {
				start = resetValue;
			}
		}
		// (increment)
		if (isIncrementSet()) {
			start += increment;
		}
		// value generation finished; set its intrinsic state
		previousResult = result;
		result = start;
	}

	@Override
	public boolean isCalculated() {
		return true;
	}

	@Override
	protected void onChanged(BlockBox box) {
		// no special action
	}

	/**
	 * Always true for counter values.
	 * 
	 * @see ScopeValue#isSpecified()
	 */
	@Override
	public final boolean isSpecified() {
		return true;
	}

	/**
	 * Returns the value of the preceding value in the containing list, else
	 * the value of the list's head value, else 0.
	 * 
	 * @return the value this value is based on
	 */
	private int findPreviousValue() {
		// The first value in a list inherits from the list head; a value not in any list starts at
		// 0.
		if (rangeList != null) {
			int matchIndex = rangeList.indexOf(this);
			if (matchIndex > 0) {
				return ((CounterValue) rangeList.get(
						matchIndex - 1)).getResult().intValue();
			} else {
				ScopeValue outerValue = rangeList.getHead();
				if (outerValue != null) {
					return ((CounterValue) outerValue).getResult().intValue();
				} else {
					return ORIGIN_ZERO;
				}
			}
		}
		return ORIGIN_ZERO;
	}

	@Override
	public boolean isActive() {
		// && binds tighter than ||: a raw value always resets, otherwise only an active range
		// whose condition matches the predecessor's value.
		return isRawValueSet() || isRangeActive()
				&& matchesCondition(findPreviousValue());
	}

	/**
	 * @return the value
	 */
	public int getRawValue() {
		return value;
	}

	/**
	 * @return the increment value to be used for scope computation
	 */
	public int getIncrement() {
		return increment;
	}

	/**
	 * @return the resetValue
	 */
	public int getResetValue() {
		return resetValue;
	}

	/**
	 * @return the rangeFrom
	 */
	public int getRangeFrom() {
		return rangeFrom;
	}

	/**
	 * @return the rangeTo
	 */
	public int getRangeTo() {
		return rangeTo;
	}

	/**
	 * @return the rawValueSet
	 */
	public boolean isRawValueSet() {
		return rawValueSet;
	}

	/**
	 * @return the incrementSet
	 */
	public boolean isIncrementSet() {
		return incrementSet;
	}

	/**
	 * @return the resetSet
	 */
	public boolean isResetSet() {
		return resetSet;
	}

	/**
	 * @return the rangeSet
	 */
	public boolean isRangeSet() {
		return rangeSet;
	}

	/**
	 * An increment of 0 still counts as set, so it is distinguishable from no increment.
	 */
	void setIncrement(int value) {
		increment = value;
		// set to TRUE no matter if it's -1, 0, 1 or positive int
		incrementSet = true;
	}

	void setValue(int value) {
		this.value = value;
		rawValueSet = true;
	}

	void setResetValue(int value) {
		resetValue = value;
		// set to TRUE no matter if it's a negative, 0 or positive int
		resetSet = true;
	}

	/**
	 * A range is only set when it has a condition; KIND_ZERO (0) means no condition, and rangeTo
	 * is then ignored.
	 */
	void setRange(int from, int to) {
		rangeFrom = from;
		rangeTo = to;
		// a range counts as set if it has a condition
		rangeSet = (rangeFrom != KIND_ZERO);
	}

	void assignFrom(int initialValue, ScopeValue nextInnerStartValue,
			boolean increaseNestingLevel) {
		computeValue(initialValue);
		super.setNext(nextInnerStartValue,
				increaseNestingLevel);
	}

	/**
	 * Decides whether the reset range is active: Tells whether the conditions
	 * will have to be checked in the context of this object.
	 * 
	 * @return true if reset and range are set and the range has a condition.
	 */
	boolean isRangeActive() {
		return isResetSet() && isRangeSet()
				&& (rangeFrom != KIND_ZERO);
	}

	/**
	 * Without an active range every value matches, so an unconditioned reset always applies; an
	 * unknown condition code also falls through to true.
	 */
	boolean matchesCondition(int value) {
		// see if the value lies within the reset range
		if (isRangeActive()) {
			switch (getRangeFrom()) {
			case CONDITION_LESS:
				return value < getRangeTo();
			case CONDITION_EQUAL:
				return value == getRangeTo();
			case CONDITION_GREATER:
				return value > getRangeTo();
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append("v: ");
		buffer.append(getResult().intValue());
		buffer.append(" (");
		if (rawValueSet) {
			buffer.append("r:");
			buffer.append(getRawValue());
			buffer.append("|");
		}
		if (incrementSet) {
			buffer.append("i:");
			buffer.append(getIncrement());
			buffer.append("|");
		}
		if (resetSet) {
			buffer.append("s:");
			buffer.append(getResetValue());
			buffer.append("|");
		}
		if (rangeSet) {
			buffer.append("f:");
			buffer.append(getRangeFrom());
			buffer.append("/");
			buffer.append(getRangeTo());
		}
		buffer.append(")");
		return buffer.toString();
	}
}
