package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.crossreferences.TargetReferencesContainer;
import com.dallator.xml.core.view.css.scope.Scope;
import com.dallator.xml.core.view.css.scope.ValueRange;

/**
 * Counter scope whose value ranges hold int values. Index 0 of the container's start value is the
 * scope's base value; later ranges follow tree order.
 */
public class CounterScope extends Scope {

	/**
	 * Constructor to set the scopeName and the ScopedNode which defines the
	 * range.
	 * 
	 * @param scopeName
	 *            String containing the name of this scope.
	 * @param currRange
	 *            The BoxViewNode defining the range of this scope,
	 */
	public CounterScope(String scopeName, BoxViewNode currRange) {
		super(scopeName, currRange);
		// The return value is ignored; only the side effect of the call is relied on.
		scopeUsers.getTargetReferencesContainer();
		// A new scope starts as a reset to 0 at its range node.
		valueRanges.setStartValue(new CounterValueRange(currRange, 0));
	}

	/**
	 * Sets the initial value of this scope if the given value is an Integer.
	 * 
	 * @param startValue
	 *            The new initialValue of this scope.
	 */
	public void setStartValue(Object startValue) {
		// Only an exact Integer is accepted; other types are ignored. Passing null throws a
		// NullPointerException.
		if (startValue.getClass() == Integer.class) {
			setIntStartValue(((Integer) startValue).intValue());
		}
	}

	public Object getStartValue() {
		return new Integer(getIntStartValue());
	}

	/**
	 * Sets the initial value of this scope and recomputes the values of the
	 * following ranges.
	 * 
	 * @param startValue
	 *            The new initialValue of this scope.
	 */
	public void setIntStartValue(int startValue) {
		// Returns early when nothing changes, so no recompute or change marks happen.
		if (((CounterValueRange) valueRanges.getStartValue()).getIntValue() == startValue) {
			return;
		}
		CounterValueRange nvr = new CounterValueRange(scopeRange, startValue);
		nvr.recomputeValue(startValue);
		// Ranges are recomputed from index 0 until one that does not depend on the one before it.
		recomputeValuesFrom(0, startValue);
		valueRanges.setStartValue(nvr);
	}

	public int getIntStartValue() {
		return ((CounterValueRange) valueRanges.getStartValue()).getIntValue();
	}

	public TargetReferencesContainer getTargetReferencesContainer() {
		return scopeUsers.getTargetReferencesContainer();
	}

	protected void addValue(CounterValueRange cvr) {
		boolean beforeAdd = valueRanges.isEmpty();
		valueRanges.add(cvr);
		int index = valueRanges.indexOf(cvr);
		// Runs only if the container held ranges before the add. A reset then replaces a leading
		// range that starts at the view root. If that range was at index 0, the scope range moves
		// to the range of the reset node.
		if (!beforeAdd && cvr.isCounterResetValueSet()) {
			int prevIndex = index - 1;
			if (prevIndex >= 0) {
				CounterValueRange pr = (CounterValueRange) valueRanges.get(prevIndex);
				if (pr != null && pr.getRangeStart().isViewRoot()) {
					valueRanges.remove(prevIndex);
					index--;
					if (prevIndex == 0) {
						// Reset, hence the scope lies in a different range
						scopeRange = CounterTools.getScopeRange(cvr.getRangeStart());
					}
				}
			}
		}
		// Later ranges are recomputed only when others existed before the add; each takes the new
		// range's value as its base.
		if (!beforeAdd) {
			recomputeValuesFrom(index + 1, cvr.getIntValue());
		}
	}

	/**
	 * Removes the ValueRanges starting at the parameter node from the scope
	 * and returns the last ValueRange examined.
	 * 
	 * @param rangeStart
	 *            the BoxViewNode which rangeStart we search to remove the
	 *            ValueRange from the scope.
	 * @return the last ValueRange examined, or null if there is none.
	 */
	protected ValueRange removeValue(BoxViewNode rangeStart) {
		if (valueRanges.isEmpty()) {
			return null;
		}
		CounterValueRange cvr = null;
		int index = getIndexForBox(rangeStart);
		// All ranges that start at rangeStart are removed one by one. After each removal the
		// following ranges are recomputed from the value before it, or from the start value at the front.
		while (index >= 0) {
			cvr = (CounterValueRange) valueRanges.get(index);
			if (cvr.getRangeStart().equals(rangeStart)) {
				valueRanges.remove(index);
				if (index > 0) {
					recomputeValuesFrom(index, ((CounterValueRange) valueRanges.get(index - 1)).getIntValue());
				} else {
					recomputeValuesFrom(index, getIntStartValue());
				}
				index = getIndexForBox(rangeStart);
			} else {
				index = -1;
			}
		}
		// Returns the last range looked at, which may not start at rangeStart.
		return cvr;
	}

	/**
	 * Overrides Scope.getValue and returns the current value of this scope.
	 * 
	 * @see com.dallator.xml.core.view.css.scope.Scope#getValue(com.dallator.xml.core.view.css.BoxViewNode)
	 */
	public Object getValue(BoxViewNode valueRequestBox) {
		return new Integer(getIntValue(valueRequestBox));
	}

	/**
	 * Returns the value for this scope at the given
	 * <code>valueRequestBox</code>.<p>
	 * 
	 * Searches the ValueRange to which the requesting box belongs and returns
	 * the value of the last ValueRange with the same range start, or the start
	 * value if no ValueRange is found.
	 * 
	 * @param valueRequestBox
	 *            the node where this value is needed.
	 * @return int The current value of this counter scope.
	 */
	public int getIntValue(BoxViewNode valueRequestBox) {
		int index = getIndexForBox(valueRequestBox);
		if (index > -1) {
			int size = valueRanges.size();
			// The index is clamped to the last range.
			if (index >= size) {
				index = size - 1;
			}
			CounterValueRange vr = (CounterValueRange) valueRanges.get(index);
			// Among ranges that share a start node, the last one gives the value. For example, a
			// reset to 5 followed by an increment of 1 on the same node gives 6.
			while (index + 1 < size) {
				index++;
				CounterValueRange next = (CounterValueRange) valueRanges.get(index);
				if (next.getRangeStart().equals(vr.getRangeStart())) {
					vr = next;
				} else {
					break;
				}
			}
			return vr.getIntValue();
		}
		return ((CounterValueRange) valueRanges.getStartValue()).getIntValue();
	}

	/**
	 * Returns the last counterValueRange's value for this scope, or the start
	 * value if there is none.
	 * 
	 * @return int The last value in this scope.
	 */
	public int getLastIntValue() {
		// Returns the start value when the last entry is null. This depends on get() returning
		// null, not throwing, when the container is empty.
		CounterValueRange vr = (CounterValueRange) valueRanges.get(valueRanges.size() - 1);
		if (vr == null) {
			return getIntStartValue();
		} else {
			return vr.getIntValue();
		}
	}

	int getScopeUserCount() {
		return scopeUsers.getUserCount();
	}

	BoxViewNode getScopeUser(int userIndex) {
		return scopeUsers.getScopeUser(userIndex);
	}

	public boolean isUnchanging() {
		boolean unchanging = super.isUnchanging();
		// 'pages' is never treated as unchanging, since its value depends on the page count.
		return unchanging && !scopeName.equals(CounterManager.TOTAL_PAGES_COUNTER_NAME);
	}

	/**
	 * Recomputes the values of the ValueRanges from the given index on, until
	 * a range is reached whose value does not depend on its predecessor.
	 */
	private void recomputeValuesFrom(int index, int startValue) {
		int size = valueRanges.size();
		CounterValueRange vr = null;
		int value = startValue;
		for (int i = index; i < size; i++) {
			vr = (CounterValueRange) valueRanges.get(i);
			// A reset ends the run of dependent ranges.
			if (vr.isCounterResetValueSet()) {
				break;
			} else if (vr.isRoCounterSetValueSet()) {
				// A counter-set range without a function, or whose function holds for the incoming
				// value, is independent and ends the loop.
				if (!vr.isRoCounterSetFunctionActive() || vr.satisfiesRoCounterSetFunction(value)) {
					break;
				} else {
					vr.updateValue(value);
				}
			} else {
				vr.updateValue(value);
			}
			// The next range's base is this range's effective value, which may come from a
			// subscope.
			value = vr.getIntValue();
		}
	}
}
