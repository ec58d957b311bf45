package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.scope.ValueRange;

/**
 * This class represents a single node in the list of values associated
 * with a named counter. Counter values are maintained using this node
 * class and within collections of itself (they are "ValueRanges", too...).
 *
 * <p>The counter node itself holds values that describe how and when the
 * counter is to be manipulated (values for incrementing, resetting and
 * setting it to fixed values).</p>
 *
 * <p>To calculate the counter value at a given box position within the
 * flow, use the combination of the value at the time the first occurrence
 * of the given counter is met and increment/reset/set operations.</p>
 */
public class CounterNode extends ValueRange<Integer> {

	/**
	 * The default reset value is zero.
	 */
	public static final int DEFAULT_RESET_VALUE = 0;

	/**
	 * The default set value is zero.
	 */
	public static final int DEFAULT_SET_VALUE = 0;

	/**
	 * The default increment value is one.
	 */
	public static final int DEFAULT_INCREMENT = 1;

	/**
	 * Default type of condition
	 *
	 * See also: getConditionType()
	 */
	public static final int DEFAULT_CONDITION_TYPE = 0;

	/**
	 * No condition type
	 *
	 * See also: getConditionType()
	 */
	public static final int CONDITION_NONE = 0;

	/**
	 * less-then (1) condition type
	 *
	 * See also: getConditionType()
	 */
	public static final int CONDITION_LESS = 1;

	/**
	 * equals (2) condition type
	 *
	 * See also: getConditionType()
	 */
	public static final int CONDITION_EQUAL = 2;

	/**
	 * greater-then (3) condition type
	 *
	 * See also: getConditionType()
	 */
	public static final int CONDITION_GREATER = 3;

	/**
	 * The special value that is used as a default for
	 * all attribute that have not be assigned their
	 * correct value, yet.
	 */
	public static final int DEFAULT_UNSET = 0;


	/**
	 * The value this node will reset the counter to.
	 *
	 * See also: the DEFAULT_RESET_VALUE.
	 */
	private int resetValue = DEFAULT_RESET_VALUE;

	/**
	 * The value by which the counter is incremented.
	 *
	 * See also: the DEFAULT_INCREMENT.
	 */
	private int incrementValue = DEFAULT_INCREMENT;

	/**
	 * States whether or not the node holds a reset value.
	 */
	private boolean hasReset = false;

	/**
	 * States whether or not the node holds an increment value.
	 */
	private boolean hasIncrement = false;

	/**
	 * The value to set the counter to.
	 *
	 * @see
	 *              #hasSet
	 */
	private int setValue = DEFAULT_SET_VALUE;

	/**
	 * The type of the condition
	 *
	 * @see
	 *              #CONDITION_NONE
	 * @see
	 *              #CONDITION_LESS
	 * @see
	 *              #CONDITION_EQUAL
	 * @see
	 *              #CONDITION_GREATER
	 */
	private int conditionType = DEFAULT_CONDITION_TYPE;

	/**
	 * The value to test condition
	 */
	private int conditionValue = DEFAULT_SET_VALUE;

	/**
	 * Whether there is a value to set to the counter.
	 *
	 * @see
	 *              #setValue
	 */
	private boolean hasSet = false;

	/**
	 * Whether there is a value test condition before set.
	 *
	 * @see
	 *              #setValue
	 */
	private boolean hasCondition = false;


	/**
	 * Creates a new node instance attached to the given box.
	 */
	CounterNode(Box line) {

		// Both the current value and the initial value start at DEFAULT_UNSET until updateValue
		// has run.
		super(line, Integer.valueOf(DEFAULT_UNSET));

	}

	/**
	 * Creates a new node instance attached to the given box that has
	 * a fixed reset value.
	 */
	CounterNode(Box line, int resetValue) {

		this(line);

		setResetValue(resetValue);

	}

	@Override
	public void refresh() {

		// do we have a reset value...
		if (hasResetValue()) {

			// A resetting node ignores what came before it, so 0 is passed in and resetValue is
			// used instead.
			updateValue(DEFAULT_UNSET);

		}
		else {

			// A non-resetting node continues from its left neighbour, or from the container's
			// current node when it is first.
			updateValue(findPreviousValue());

		}
	}

	/**
	 * Calculates the current value of the counter node given the initial
	 * value of the counter that is associated with this node. A reset
	 * value overrides the initial value, an increment value is added to
	 * the result.
	 *
	 * @param
	 *            value		The previous (initial) value.
	 */
	public void updateValue(int value) {

		int newValue = DEFAULT_UNSET;

		// with a reset value ignore the previous value and
		// start from the reset value...
		if (hasResetValue()) {

			// The order is reset, then set, then increment. For example, reset 5 with increment 2
			// gives 7, and a previous value of 3 with set 10 and increment 1 gives 11.
			newValue = resetValue;

		}
		else {

			// ...else take the initial value from the previous
			newValue = value;

		}

		// apply value setting only if there is Set
		// and there either is no condition or condition matched...
		if (hasSet && (!hasCondition || matchesCondition(newValue))) {
			newValue = setValue;
		}

		// add my own increment...
		if (hasIncrementValue()) {

			newValue += incrementValue;

		}

		// recalc current and initial nodes
		currentValue = initialValue;
		initialValue = newValue;
	}

	/**
	 * Counter nodes always count as being in the current page box.
	 */
	@Override
	public boolean isInCurrentPageBox() {
		return true;
	}

	@Override
	public void onRemove(Box source) {
	}

	@Override
	public final boolean isStatic() {
		return true;
	}

	/**
	 * Retrieves the previous counter value, i.e. the initial value for the calculation
	 * of the current value within this counter.
	 */
	private int findPreviousValue() {

		if (container != null) {

			// indexOf is a linear search, so a refresh costs time in proportion to the length of
			// the list.
			int myIndex = container.indexOf(this);

			// do we have someone at our left?!
			if (myIndex > 0) {

				// get the numeric value found there...
				return ((CounterNode) container.get(myIndex - 1)).getValue().intValue();

			}
			else {

				// else fall back to the container's current node
				ValueRange<Integer> current = container.getCurrent();

				if (current != null) {

					return ((CounterNode) current).getValue().intValue();

				}

			}

		}

		// else assume that we are the first counter node in a scope...
		return DEFAULT_UNSET;

	}

	/**
	 * A node is in range if it resets the counter or if its conditional
	 * set applies to the previous value.
	 */
	@Override
	public boolean isInRange() {
		// This holds for resetting nodes, and for conditional sets whose condition matches the
		// value they receive.
		return hasResetValue() || (isConditional() && matchesCondition(findPreviousValue()));
	}

	/**
	 * Gets the reset value.
	 */
	public int getResetValue() {

		return resetValue;

	}

	/**
	 * Gets the increment value.
	 */
	public int getIncrementValue() {

		return incrementValue;

	}

	/**
	 * Get the set value.
	 */
	public int getSetValue() {
		return setValue;
	}

	/**
	 * Get the condition type.
	 */
	public int getConditionType() {
		return conditionType;
	}

	/**
	 * Get the condition value.
	 */
	public int getConditionValue() {
		return conditionValue;
	}

	/**
	 * Whether or not a reset value has been supplied (i.e. whether this
	 * node should reset the counter back to its reset value).
	 */
	public boolean hasResetValue() {

		return hasReset;

	}

	/**
	 * Whether or not an increment value is associated with this node.
	 */
	public boolean hasIncrementValue() {

		return hasIncrement;

	}

	/**
	 * Whether or not an assign value has been supplied.
	 */
	public boolean hasSetValue() {
		return hasSet;
	}

	/**
	 * Whether or not an assign condition has been supplied.
	 */
	public boolean hasConditionValue() {
		return hasCondition;
	}

	/**
	 * Sets the increment value and marks this node as having one.
	 *
	 * @param
	 *            value		The value to set for being incremented by. This
	 *            does not affect the reset value.
	 */
	void setIncrementValue(int value) {

		this.incrementValue = value;
		this.hasIncrement = true;

	}

	/**
	 * Sets the reset value to the given value. This does not affect the
	 * increment value...
	 *
	 * <p>Invoking this method automatically marks this node as having a
	 * reset value (<code>hasResetValue()</code> returns
	 * <code>true</code> if a value has been set through this method.</p>
	 *
	 * @param
	 *            value		The value to reset the counter to when this
	 *            node becomes active.
	 */
	void setResetValue(int value) {

		this.resetValue = value;
		this.hasReset = true;

	}

	/**
	 * <p>Marks the counter to be assigned to a new value.</p>
	 *
	 * @param
	 *            value		The value to set the counter to when becoming active
	 */
	void setAssignedValue(int value) {
		this.setValue = value;
		this.hasSet = true;
	}


	/**
	 * Sets the condition under which the assigned value is applied.
	 *
	 * @param type  - condition type (e.g. less)
	 * @param value - condition value (e.g. condition for testing whether to apply CounterNode.setValue)
	 */
	void setCondition(int type, int value) {
		this.conditionType = type;
		this.conditionValue = value;
		// Passing CONDITION_NONE turns the condition off even when a value is given.
		this.hasCondition = (type != CounterNode.CONDITION_NONE);
	}

	/**
	 * Sets the current value of this counter node.
	 *
	 * @param
	 *            value		The value from which the next node is to use to
	 *            calculate its current value.
	 */
	void assignValue(int value) {

		updateValue(value);
		// The node must be updated before it notifies, so listeners see the new value.
		super.notifyIfChanged();

	}

	/**
	 * Whether a value is set by a conditional set operation.
	 * i.e. set conditionally (if the condition is met)
	 *
	 * <code>true</code> if
	 * <ul>
	 * <li>an assigned value and a condition have been supplied</li>
	 * <li>conditionType != CONDITION_NONE</li>
	 * </ul>
	 * otherwise <code>false</code>
	 *
	 * @see #setCondition(int, int)
	 * @see #setAssignedValue(int)
	 */
	boolean isConditional() {
		return hasSetValue() && hasConditionValue() &&
				(conditionType != CounterNode.CONDITION_NONE);
	}

	/**
	 * Test whether condition is satisfied.
	 * Satisfied if e.g. value < conditionValue (if conditionType == CONDITION_LESS)
	 *
	 * Any compare operates on int values.
	 *
	 * @see #CONDITION_EQUAL
	 * @see #CONDITION_GREATER
	 * @see #CONDITION_LESS
	 */
	boolean matchesCondition(int value) {
		if (isConditional()) {
			switch (getConditionType()) {
				case CONDITION_LESS:
					return (value < getConditionValue());
				case CONDITION_EQUAL:
					return (value == getConditionValue());
				case CONDITION_GREATER:
					return (value > getConditionValue());
			}
			// condition type NONE
		}
		// Without a condition, and for condition types not listed, the test always passes.
		return true;
	}


	/**
	 * Build string description of the node
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("v: ");
		sb.append(getValue().intValue());
		sb.append(" (");
		if (hasReset) {
			sb.append("r:");
			sb.append(getResetValue());
			sb.append("|");
		}
		if (hasIncrement) {
			sb.append("i:");
			sb.append(getIncrementValue());
			sb.append("|");
		}
		if (hasSet) {
			sb.append("s:");
			sb.append(getSetValue());
			sb.append("|");
		}
		if (hasCondition) {
			sb.append("f:");
			sb.append(getConditionType());
			sb.append("/");
			sb.append(getConditionValue());
		}
		sb.append(")");
		return sb.toString();
	}
}
