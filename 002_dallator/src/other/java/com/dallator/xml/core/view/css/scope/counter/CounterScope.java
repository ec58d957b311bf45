package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.scope.Scope;
import com.dallator.xml.core.view.css.targets.TargetMap;

/**
		This is a list of CounterNode objects that is used
		to implement scoping and counter words. The scope
		is used in combination with the CounterManager class
		that uses this scope class as a delegate and exposes
		a higher level API for counting as it is required in
		stylesheets. The scope class is designed to hold
		behavior and variance of the counter concept.
*/
public class CounterScope extends Scope<CounterNode, Integer> {

	/**
			Creates a new counter scope. This call propagates
			the request to the Scope super class constructor.

			@param
					name	The name of the scope.
			@param
					root	The root box for the scope.
	*/
	public CounterScope(String name, Box root) {

		// The scope starts with a current node at the root that resets the counter to 0.
		super(name, root);

		// query the target map of the user container once up front
		userContainer.getTargetMap();

		// init the ranges with a node resetting the counter to zero
		valueRanges.setCurrent(new CounterNode(root, 0));

	}

	@Override
	public void applyValue(Integer newValue) {

		// nothing to be done here if the new value
		// is the same as the value we already have
		if (valueRanges.getCurrent().getValue().equals(newValue)) {

			return;

		}

		// set a value at the current position
		int value = newValue.intValue();

		// add a new node that acts as a reset value holder
		CounterNode node = new CounterNode(range, value);

		// calculate the value of the new node
		node.updateValue(value);

		// update all current node entries to the new value
		propagateValues(0, value);

		// set the new node as the node to use as of now on
		valueRanges.setCurrent(node);
	}

	@Override
	public Integer getDefaultValue() {
		return valueRanges.getCurrent().getValue();
	}

	/**
			Retrieves the target map that is used to register targets
			to this scope object.
	*/
	public TargetMap getCounterSource() {

		return userContainer.getTargetMap();

	}

	@Override
	public void addValueRange(CounterNode node) {

		boolean wasEmpty = valueRanges.isEmpty();

		super.addValueRange(node);

		// drop the node in front of the added one if
		// (1) this was an empty list before anything got
		//     into it
		// (2) the added node does have a reset value
		// (3) the node that is next to the added node is
		//     located at the view root
		int nodeIndex = valueRanges.indexOf(node);

		// When a scope receives its first node and that node resets, a node in front of it at the
		// view root is dropped, so the reset owns the start of the scope.
		if (wasEmpty && node.hasResetValue() && nodeIndex > 0) {
			CounterNode prev = valueRanges.get(nodeIndex - 1);

			// reset others current...
			if (prev != null && prev.getBox().isViewRoot()) {

				valueRanges.removeAt(nodeIndex - 1);

				// take the added node's box as the origin of
				// the scope's range
				if (nodeIndex - 1 == 0) {

					// The scope is re-rooted only when the dropped node was at index 0.
					range = getScopeManager().getScopeRange(node.getBox());

				}

				// take this node to be used as the initial
				nodeIndex--;

			}
		}

		// don't resync the counters if we were empty, because
		// in that case we do not have any previous counter in the scope
		if (!wasEmpty) {

			// update from that point on (nodeIndex) for all counter
			// nodes with the current value of this node
			propagateValues(nodeIndex + 1, node.getValue().intValue());

		}

	}

	@Override
	protected CounterNode findValueRange(Box box) {

		if (valueRanges.isEmpty()) {

			return null;

		}

		int index = findValueRangeIndex(box);

		// did we find anything at all?
		CounterNode result = null;

		while (index >= 0) {

			// is this what we are in search for?
			result = valueRanges.get(index);

			// nodes located at the box itself are removed so that the
			// node list does not hold doubled entries for the same box
			if (result.getBox().equals(box)) {

				// Nodes on the looked-up box are removed and their followers recomputed, and the
				// search repeats until the nearest node belongs to a different box.
				valueRanges.removeAt(index);

				// update all items after this one (!)
				if (index > 0) {

					propagateValues(index, (valueRanges.get(index - 1)).getValue().intValue());

				}
				else {

					// With nothing left in front of it, recomputation starts again from 0.
					propagateValues(index, 0);

				}

				// select new index to work with
				index = findValueRangeIndex(box);

				continue;

			}

			break;

		}

		return result;

	}

	@Override
	public Integer getValueAt(Box box) {

		int index = findValueRangeIndex(box);

		if (index > -1) {

			int size = valueRanges.size();

			if (index >= size) {

				// An index past the end is clamped to the last node.
				index = size - 1;

			}

			CounterNode node = valueRanges.get(index), next;

			// Among several nodes on the same box, the last one decides the value.
			while (index + 1 < size) {

				index++;

				next = valueRanges.get(index);

				if (!next.getBox().equals(node.getBox())) {

					break;

				}

				node = next;

			}

			return node.getValue();

		}

		// No matching node gives the value of the current node.
		return valueRanges.getCurrent().getValue();

	}

	/**
			Retrieves the number of entries in the scope's user
			container.
	*/
	int getNodeCount() {

		return userContainer.getCount();

	}

	/**
			Retrieves the box at the given index of the scope's user
			container.

			@param
					index	The index to search for.
	*/
	Box getBoxAt(int index) {

		return userContainer.getBox(index);

	}

	@Override
	public boolean hasValueRanges() {

		// The pages scope never reports value ranges of its own.
		return (super.hasValueRanges()) && !(name.equals(CounterManager.PAGES_NAME));

	}

	/**
			Recalculates the nodes from the given position on, starting
			with the given value, until a node resets the counter or a
			set operation takes over.
	*/
	private void propagateValues(int pos, int value) {

		int count = valueRanges.size();

		while (pos < count) {

			CounterNode node = valueRanges.get(pos);

			// A reset stops the pass, because every node after it already starts from the reset
			// value.
			if (node.hasResetValue()) {
				break;
			}
			else {
				if (node.hasSetValue()) {

					if (!node.isConditional() || node.matchesCondition(value)) {

						// A set that applies fixes the value here, so the nodes after it are left
						// as they are.
						break; // stop, the set operation applies here

					}
					else {

						node.assignValue(value);

					}
				}
				else {

					node.assignValue(value);

				}
				// Each node's result becomes the input for the next one, so values build up along
				// the chain.
				value = node.getValue().intValue();
			}
			pos++;
		}
	}

}
