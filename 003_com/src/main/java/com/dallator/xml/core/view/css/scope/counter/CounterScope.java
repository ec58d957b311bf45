package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.content.RelationMap;
import com.dallator.xml.core.view.css.scope.AbstractScope;

/**
 * Represents a scope of a counter name within a document, providing access to all
 * values of that name and giving the possibility to query for values within the
 * scope.<br>
 * Contains a set of ValueRanges.<br>
 */
public class CounterScope extends AbstractScope<CounterValue, Integer> {


	public CounterScope(String name, BlockBox range) {
		super(name, range);
		userContainer.getTargetUsers();
		// Every new scope starts with a head value of 0 owned by its range box.
		valueRanges.add(new CounterValue(range, 0), false);
	}

	@Override
	public void setValue(Integer value) {
		// Setting the value the head already has is a no-op, avoiding a duplicate value and a
		// needless propagation.
		if (valueRanges.getHead().getResult().equals(value)) {
			return;
		}
		int countvalue = value.intValue();
		// The list holds one value per box: the head value of the range box takes the new value.
		CounterValue values = valueRanges.getHead();
		values.setValue(countvalue);
		values.computeValue(countvalue);
		// propagate new value within the scope
		propagateValue(1, countvalue);
		valueRanges.notifyChange(values, true);
	}

	@Override
	public Integer getStartValue() {
		return valueRanges.getHead().getResult();
	}

	public RelationMap getRelationMap() {
		return userContainer.getTargetUsers();
	}

	/**
	 * Adds a counter value to the value range list.<br>
	 * If <code>inside</code> is set and the list was empty, a reset value
	 * directly following a value of the view root replaces it. If the list was
	 * not empty, the value is linked to its successor and its value is
	 * propagated to the following values.
	 *
	 * @param value  value the new value
	 * @param inside true if the value needs to be subject to inheritance
	 * @return true if the value has been successfully added
	 */
	@Override
	public boolean addValue(CounterValue value, boolean inside) {
		boolean wasEmpty = valueRanges.isEmpty();
		boolean success = super.addValue(value, false);
		if (success && inside) {
			int newIndex = valueRanges.indexOf(value);
			// The first raw value added to a fresh list replaces a preceding placeholder owned by
			// the view root; if it becomes the head, the scope range moves to the new value's box.
			if (wasEmpty && value.isRawValueSet() && newIndex > 0) {
				CounterValue previous = valueRanges.get(newIndex - 1);
				if (previous != null && previous.getBox().isViewRoot()) {
					newIndex -= 1;
					valueRanges.removeAt(newIndex);
					// new scope value is now head value; its range has to be set
					if (newIndex == 0) {
						range = getManager().getScopeRange(value.getBox());
					}
				}
			}
			// if the value was added prior an existing value, inherit from existing value
			if (!wasEmpty) {
				value.setNext(valueRanges.get(newIndex + 1), true);
				// propagate new value within the scope
				propagateValue(++newIndex, value.getResult());
			}
		}
		return success;
	}

	/**
	 * Determines if a user box is within a range box between the specified stop boxes.
	 *
	 * @param user	  the user to be matched
	 * @param rangeTop the box whose child the user or one of its ancestors has to be
	 * @param last	 the box where the search stops
	 * @return true, if a parent of the user or of one of its ancestors below the last box is rangeTop
	 */
	private boolean isInRange(BlockBox user, BlockBox rangeTop, BlockBox last) {
		BlockBox currentRange = user;
		while (currentRange != null && currentRange != last) {
			currentRange = currentRange.getParent();
			if (currentRange == rangeTop) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Selects the values of a scope user and removes them from this scope.<br>
	 * If the head value is removed, following values whose box is not a child
	 * of the range are moved into newly created scopes.
	 *
	 * @param user the box that had previously created a CounterValue
	 * @return the last value looked at, or null if the scope has no values
	 */
	@Override
	protected CounterValue findValue(BlockBox user) {
		if (valueRanges.isEmpty()) {
			return null;
		}
		int matchIndex = findRangeIndex(user);
		CounterValue matchValue = null;
		while (matchIndex >= 0) {
			matchValue = valueRanges.get(matchIndex);
			if (matchValue.getBox().equals(user)) {
				// remove following values from current scope and add them to fresh scopes
				if (matchIndex == 0) {
					CounterScope newScope = null;
					BlockBox rangeAncestor = getRange();
					CounterValue nextValue;
					CounterValue nextNextValue;
					nextValue = getValueRanges().get(1);
					if (nextValue != null) {
						while (nextValue != null && nextValue.getBox().getParent() != rangeAncestor) {
							nextNextValue = nextValue;
							BlockBox valueUser = nextValue.getBox();
							if (newScope == null) {
								// current scope must shrink
								newScope = new CounterScope(getName(), valueUser.getParent());
								getManager().addScope(newScope);
								transferValue(newScope, nextValue);
							} else {
								if (isInRange(valueUser, newScope.getRange(), rangeAncestor)) {
									// matching newly created scope, add and remove
									transferValue(newScope, nextValue);
								} else {
									// no match, create new scope
									transferValuesTo(newScope);
									newScope = new CounterScope(getName(), valueUser.getParent());
									getManager().addScope(newScope);
									transferValue(newScope, nextValue);
								}
							}
							nextValue = getValueRanges().get(1);
							// If the next value did not change, the transfer made no progress;
							// throwing prevents an endless loop.
							if (nextValue == nextNextValue) {
								// no solution was found
								throw new IllegalStateException("value range could not be moved");
							}
						}
						if (newScope != null) {
							// remaining values can be added to new scope
							transferValuesTo(newScope);
						}
					}
				}
				// remove value user from list
				valueRanges.removeAt(matchIndex);
				if (matchIndex > 0) {
					// After removal, later values are recomputed from the value now before them,
					// or from 0 when the head was removed.
					propagateValue(matchIndex, valueRanges.get(matchIndex - 1).getResult());
				} else {
					// propagate new previous value
					propagateValue(matchIndex, 0);
				}
			}
			else {
				break;
			}
			// look for further references to the same user
			matchIndex = findRangeIndex(user);
		}
		return matchValue;

	}

	/**
	 * Transfers one CounterValue out of the current CounterScope into a new one.<br>
	 *
	 * @param newScope	 the new scope that is to be filled
	 * @param valueUstream the value that is to be moved
	 */
	private void transferValue(CounterScope newScope, CounterValue valueUstream) {
		// Removed from this scope first so the value is never listed in two scopes at once.
		findValue(valueUstream.getBox());
		newScope.addValue(valueUstream, true);
	}


	/**
	 * Transfers all users that are within the range of the new scope out of the current CounterScope into
	 * this new scope.<br>
	 *
	 * @param newScope the new scope that is to be filled
	 */
	private void transferValuesTo(CounterScope newScope) {
		int counter = 0;
		boolean bfoundSubRanges = false;
		BlockBox rangeAncestor = newScope.getRange();
		while (counter < getValueCount()) {
			BlockBox valueUser = getValueBoxAt(counter);
			// Collecting stops at the first user outside the new range once matches were found,
			// since a scope's users are contiguous. The index is not advanced after a removal
			// because the next user has shifted into it.
			if (isInRange(valueUser, rangeAncestor, getRange())) {
				// remove user
				removeUser(valueUser);
				newScope.addUser(valueUser);
				bfoundSubRanges = true;
				continue;
			} else if (bfoundSubRanges) {
				// new value set for new scope is finished
				break;
			}
			counter++;
		}
	}

	@Override
	public Integer getValueFor(BlockBox findPoint) {
		int matchIndex = findRangeIndex(findPoint);
		if (matchIndex > -1) {
			// start with last value of lowest match
			int size = valueRanges.size();
			// A match index past the end is clamped to the last value; then the last consecutive
			// value of the same box wins, so a box with reset and increment reports its final
			// result.
			if (matchIndex >= size) {
				matchIndex = size - 1;
			}
			CounterValue last = valueRanges.get(matchIndex);
			while (++matchIndex < size) {
				CounterValue next = valueRanges.get(matchIndex);
				if (!next.getBox().equals(last.getBox())) {
					break;
				}
				last = next;
			}
			return last.getResult();
		} else {
			// start with current head value
			return valueRanges.getHead().getResult();
		}
	}

	int getValueCount() {
		return userContainer.getUserCount();
	}

	BlockBox getValueBoxAt(int index) {
		return userContainer.getUser(index);
	}

	@Override
	public boolean hasNoValueRanges() {
		// The pages scope is never reported as empty, so it survives cleanup.
		return (super.hasNoValueRanges()
				&& !name.equals(CounterManager.PAGES_SCOPE_NAME));
	}

	/**
	 * Lets a value influence the values of the scope succeeding it (if any).<br>
	 * Values without an explicit set value are recalculated from their predecessor.
	 * The update stops at the first value that has a raw value, or a reset value
	 * without an active range or whose range condition matches.
	 *
	 * @param index the index of the first value to update
	 * @param value the value to start the update with
	 */
	private void propagateValue(int index, int value) {
		int size = valueRanges.size();
		if (size == 0 || index >= size) {
			return;
		}
		CounterValue matchElement = valueRanges.get(index);
		int testIndex = index + 1;
		while (matchElement != null) {
			CounterValue previousMatch = matchElement;
			if (testIndex < size) {
				matchElement = valueRanges.get(testIndex);
			} else {
				matchElement = null;
			}
			// stop when a raw value is defined || (reset value && ((not range) || in range))
			if (previousMatch.isRawValueSet() || previousMatch.isResetSet()
					&& (!previousMatch.isRangeActive()
					|| previousMatch.matchesCondition(value))) {
				break;
			} else {
				previousMatch.assignFrom(value, matchElement, false);
			}
			// shift to next value
			value = previousMatch.getResult();
			testIndex++;
		}
		// ensure visibility update
		userContainer.flushPendingInvalidations();
	}

}
