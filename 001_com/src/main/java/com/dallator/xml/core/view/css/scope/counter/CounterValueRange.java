package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.scope.Scope;
import com.dallator.xml.core.view.css.scope.ValueRange;

/**
 * One counter step at a node: optional reset, then conditional set, then increment. Flags record
 * which of these were given explicitly.
 */
public class CounterValueRange extends ValueRange {
	/**
	 * The initial value of the counter in this range.
	 */
	public final static int		COUNTER_DEFAULT_VALUE						= 0;
	/**
	 * The reset value for this range.
	 */
	public final static int		COUNTER_RESET_DEFAULT_VALUE					= 0;
	/**
	 * The increment value for this range.
	 */
	public final static int		COUNTER_INCREMENT_DEFAULT_VALUE				= 1;
	/**
	 * The default set value for this range, wirh value 0.
	 */
	public final static int		RO_COUNTER_SET_DEFAULT_VALUE				= 0;

	/**
	 * The function type of this set-option.
	 */
	public final static int		RO_COUNTER_SET_FUNCTION_TYPE_NONE			= 0;
	/**
	 * The function type of this set-option with "less-than"
	 */
	public final static int		RO_COUNTER_SET_FUNCTION_TYPE_LESS			= 1;
	/**
	 * The function type of this set-option with "equals"
	 */
	public final static int		RO_COUNTER_SET_FUNCTION_TYPE_EQUAL			= 2;
	/**
	 * The function type of this set-option with "greater-than"
	 */
	public final static int		RO_COUNTER_SET_FUNCTION_TYPE_GREATER		= 3;
	/**
	 * The default value for the counterset function.
	 */
	public final static int		RO_COUNTER_SET_FUNCTION_VALUE_DEFAULT_VALUE	= 0;

	/**
	 * The int value of this ValueRange
	 */
	private int					value										= COUNTER_DEFAULT_VALUE;

	/**
	 * Value before the last recompute, used by hasValueChanged.
	 */
	private int					previousValue								= 0;

	/**
	 * The reset value for this range, default 0.
	 */
	private int					resetValue									= COUNTER_RESET_DEFAULT_VALUE;
	/**
	 * The increment value for this range, default 1.
	 */
	private int					incrementValue								= COUNTER_INCREMENT_DEFAULT_VALUE;
	/**
	 * Boolean marking a value on this range on purpose set to reset the
	 * counter.
	 */
	private boolean				resetValueSet								= false;
	/**
	 * Boolean marking a value on this range on purpose set to increment the
	 * counter.
	 */
	private boolean				incrementValueSet							= false;

	/**
	 * The value which the counter gets set to
	 */
	private int					roCounterSetValue							= RO_COUNTER_SET_DEFAULT_VALUE;
	/**
	 * The Function-Type for the RO_COUNTER_SET
	 */
	private int					roCounterSetFunctionType					= RO_COUNTER_SET_FUNCTION_TYPE_NONE;
	/**
	 * The Function-Value for the RO_COUNTER_SET
	 */
	private int					roCounterSetFunctionValue					= RO_COUNTER_SET_FUNCTION_VALUE_DEFAULT_VALUE;
	/**
	 * Boolean marking whether a set value has been set on purpose for this
	 * ValueRange.
	 */
	private boolean				roCounterSetValueSet						= false;
	/**
	 * Boolean marking whether a Set Function has been given.
	 */
	private boolean				roCounterSetFunctionSet						= false;

	/**
	 * Constructor for a CounterValueRange, taking the rangeStartNode of this
	 * ValueRange
	 * 
	 * @param rangeStartNode
	 *            The the BoxViewNode representing the rangeStart of this
	 *            ValueRange.
	 */
	CounterValueRange(BoxViewNode rangeStartNode) {
		super(rangeStartNode);
	}

	/**
	 * Constructor for a CounterValueRange, taking the rangeStartNode of this
	 * ValueRange and an initial value for this resetValue
	 * 
	 * @param rangeStartNode
	 *            The the BoxViewNode representing the rangeStart of this
	 *            ValueRange.
	 * @param initialValue
	 *            The initial value for this ValueRanges resetValue.
	 */
	CounterValueRange(BoxViewNode rangeStartNode, int initialValue) {
		super(rangeStartNode);
		// This constructor always marks the range as a reset.
		setCounterResetValue(initialValue);
	}

	public void recomputeValue() {
		if (isCounterResetValueSet()) {
			// The base does not matter when a reset is set, so 0 is passed.
			recomputeValue(0);
		} else {
			int base = getPreviousRangeValue();
			recomputeValue(base);
		}
	}

	/**
	 * Order is reset or base, then set (if its function holds for that value), then increment. For
	 * example, base 3, set 10 if greater than 2, increment 1 gives 11.
	 */
	public void recomputeValue(int base) {
		int value = 0;
		if (isCounterResetValueSet()) {
			value = getCounterResetValue();
		} else {
			value = base;
		}
		if (isRoCounterSetValueSet()) {
			if (!isRoCounterSetFunctionSet() || satisfiesRoCounterSetFunction(value)) {
				value = getRoCounterSetValue();
			}
		}
		if (isCounterIncrementValueSet()) {
			value += getCounterIncrementValue();
		}
		previousValue = this.value;
		this.value = value;
	}

	public boolean hasValueChanged() {
		return previousValue != value;
	}

	public boolean isRangeStartPageSynced() {
		return true;
	}

	public void boxChanged(BoxViewNode node) {
		// nothing necessary here as it is a CounterValueRange
	}

	/**
	 * Marks this range as a CounterValueRange.
	 * 
	 * @return always true.
	 */
	public final boolean isCounterValueRange() {
		return true;
	}

	/**
	 * Searches and returns the value of the counterValueRange before this one
	 * in the given valueRanges-Container.
	 * 
	 * @return The value of the counterValueRange in the given
	 *         valueRangesPositions before this one.
	 */
	private int getPreviousRangeValue() {
		int res = 0;
		if (valueRangeContainer != null) {
			int pos = valueRangeContainer.indexOf(this);
			if (pos > 0) {
				// Uses the effective value of the previous range, or of the start range when this
				// range is first, or 0 when this range has no container.
				res = ((CounterValueRange) valueRangeContainer.get(pos - 1)).getIntValue();
			} else {
				ValueRange vr = valueRangeContainer.getStartValue();
				if (vr != null) {
					res = ((CounterValueRange) vr).getIntValue();
				}
			}
		}
		return res;
	}

	/**
	 * Returns the value of this range, but the value of the subscope if there
	 * is one attached.
	 * 
	 * @return The counters current value, as belonging to this scopeRange.
	 */
	protected Object getValue() {
		return new Integer(getIntValue());
	}

	/**
	 * Returns the counter's value attached to this scopeRange.
	 * 
	 * @return An int representing the value attached to this scopeRange.
	 */
	public int getIntValue() {
		Scope subScope = getSubScope();
		if (subScope == null) {
			return value;
		} else {
			// When a subscope is attached, its last value takes the place of this range's own
			// value.
			return ((CounterScope) subScope).getLastIntValue();
		}
	}

	/**
	 * Returns whether the value in this range is independent of former
	 * counter value ranges, i.e. whether a reset is set or an active
	 * RoCounterSetFunction is satisfied by the previous value.
	 * 
	 * @return a boolean, which marks, if this counter must be worked through
	 *         on thereafter or not.
	 * @see com.dallator.xml.core.view.css.scope.ValueRange#isIndependent()
	 */
	public boolean isIndependent() {
		// && binds tighter than ||, so this reads as: reset, or (active function and function
		// satisfied).
		return isCounterResetValueSet() || isRoCounterSetFunctionActive() && satisfiesRoCounterSetFunction(getPreviousRangeValue());
	}

	/**
	 * Returns the value for counter-reset.
	 * 
	 * @return An int defining the reset value.
	 */
	public int getCounterResetValue() {
		return resetValue;
	}

	/**
	 * Returns the value for counter-increment.
	 * 
	 * @return An int defining the increment value.
	 */
	public int getCounterIncrementValue() {
		return incrementValue;
	}

	/**
	 * Returns the value for RoCounterSet, regardless of whether a function is
	 * given or satisfied.
	 * 
	 * @return int the RoCounterSet value to set the value to if requirements
	 *         fulfilled.
	 */
	public int getRoCounterSetValue() {
		return roCounterSetValue;
	}

	/**
	 * Returns the function-type for RoCounterSet.
	 * 
	 * @return An int representing one of the defined function types.
	 */
	public int getRoCounterSetFunctionType() {
		return roCounterSetFunctionType;
	}

	/**
	 * Returns the function-value for RoCounterSet.
	 * 
	 * @return An int representing the value of the functionType.
	 */
	public int getRoCounterSetFunctionValue() {
		return roCounterSetFunctionValue;
	}

	/**
	 * Boolean checking, whether this range has been set a value on purpose for
	 * the counter-reset for this range.
	 * 
	 * @return True if the value for counter-reset has been set for this range.
	 */
	public boolean isCounterResetValueSet() {
		return resetValueSet;
	}

	/**
	 * Boolean checking, whether this range has been set a value on purpose for
	 * the counter-increment for this range.
	 * 
	 * @return True if the value for counter-increment has been set for this
	 *         range.
	 */
	public boolean isCounterIncrementValueSet() {
		return incrementValueSet;
	}

	/**
	 * Boolean checking whether this range has been set a new value for the
	 * counter.
	 * 
	 * @return A boolean marking, whether Set-Counter has been set.
	 */
	public boolean isRoCounterSetValueSet() {
		return roCounterSetValueSet;
	}

	/**
	 * Boolean checking whether or not this range has set an RoCounterSet
	 * function. If false, the set-Function-Characteristics for this range have
	 * not been given.
	 * 
	 * @return The boolean marking if a RoCounterSet-Function was given.
	 */
	public boolean isRoCounterSetFunctionSet() {
		return roCounterSetFunctionSet;
	}

	/**
	 * Sets the direct value for counter-increment.
	 * 
	 * @param incrementValue
	 *            The value for this ValueRange's counter-increment.
	 */
	void setCounterIncrementValue(int incrementValue) {
		this.incrementValue = incrementValue;
		this.incrementValueSet = true;
	}

	/**
	 * Sets the direct value for counter-reset.
	 * 
	 * @param resetValue
	 *            The value for this ValueRange's counter-reset.
	 */
	void setCounterResetValue(int resetValue) {
		this.resetValue = resetValue;
		this.resetValueSet = true;
	}

	/**
	 * Sets the alternative value for the counter at this point of the tree.
	 * 
	 * @param roCounterSetValue
	 *            the int value which is now the value for the counter from
	 *            this point on. Sets roCounterSetValueSet to true, too, as we
	 *            must note that this being set on purpose.
	 */
	void setRoCounterSetValue(int roCounterSetValue) {
		this.roCounterSetValue = roCounterSetValue;
		this.roCounterSetValueSet = true;
	}

	/**
	 * Sets the function type and value for this range. If the functionType is
	 * not NONE then it sets roCounterSetFunctionSet to true.
	 * 
	 * @param roCounterSetFunctionType
	 *            int representing the type of the function.
	 * @param roCounterSetFunctionValue
	 *            The int value for that range.
	 */
	void setRoCounterSetFunction(int roCounterSetFunctionType, int roCounterSetFunctionValue) {
		this.roCounterSetFunctionType = roCounterSetFunctionType;
		this.roCounterSetFunctionValue = roCounterSetFunctionValue;
		// The function counts as set only for a type other than NONE.
		this.roCounterSetFunctionSet = (roCounterSetFunctionType != RO_COUNTER_SET_FUNCTION_TYPE_NONE);
	}

	/**
	 * Recomputes the value of this range from the given base value and marks
	 * it as changed.
	 * 
	 * @param base
	 *            The value of the preceding range.
	 */
	void updateValue(int base) {
		recomputeValue(base);
		// Also marks the range as changed for the base class.
		super.setChanged();
	}

	/**
	 * Returns whether a set value and a RoCounterSet function with a type
	 * other than NONE are given.
	 * 
	 * @return A boolean stating if the function is active.
	 */
	boolean isRoCounterSetFunctionActive() {
		return isRoCounterSetValueSet() && isRoCounterSetFunctionSet() && roCounterSetFunctionType != RO_COUNTER_SET_FUNCTION_TYPE_NONE;
	}

	/**
	 * Returns whether this ranges function currently is true or not. Returns
	 * true if no function is active.
	 * 
	 * @param value
	 *            The compare-value to check for if it satisfies the currently
	 *            set function.
	 * @return boolean marking if the function is currently true.
	 */
	boolean satisfiesRoCounterSetFunction(int value) {
		if (isRoCounterSetFunctionActive()) {
			switch (getRoCounterSetFunctionType()) {
				case RO_COUNTER_SET_FUNCTION_TYPE_LESS:
					return value < getRoCounterSetFunctionValue();
				case RO_COUNTER_SET_FUNCTION_TYPE_EQUAL:
					return value == getRoCounterSetFunctionValue();
				case RO_COUNTER_SET_FUNCTION_TYPE_GREATER:
					return value > getRoCounterSetFunctionValue();
				default :
					// Unknown function types count as satisfied.
					return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns a String containing the scopeRange, value, and if set, reset,
	 * set-function etc. information about this range
	 * 
	 * @return a String holding information on this range-object.
	 * @see com.dallator.xml.core.view.css.scope.ValueRange#toString()
	 */
	public String toString() {
		StringBuffer res = new StringBuffer(super.toString());
		res.append("v: ");
		res.append(getIntValue());
		res.append(" (");
		if (this.resetValueSet) {
			res.append("r:");
			res.append(getCounterResetValue());
			res.append("|");
		}
		if (this.incrementValueSet) {
			res.append("i:");
			res.append(getCounterIncrementValue());
			res.append("|");
		}
		if (this.roCounterSetValueSet) {
			res.append("s:");
			res.append(getRoCounterSetValue());
			res.append("|");
		}
		if (this.roCounterSetFunctionSet) {
			res.append("f:");
			res.append(getRoCounterSetFunctionType());
			res.append("/");
			res.append(getRoCounterSetFunctionValue());
		}
		res.append(")");
		return res.toString();
	}
}
