package com.dallator.xml.core.view.css.scope;

import com.dallator.util.OrderedSet;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.traversal.BoxComparators;

import java.util.Comparator;

/**
 * The ValueRangeList is an ordered container for the {@link ScopeValue} ranges of a scope.
 * Changes of the list are passed on as {@link ScopeRequest}s to the user container of the scope.
 */
public class ValueRangeList<V extends ScopeValue<O>, O> {

	// internal data
	protected V current = null;
	protected OrderedSet<ScopeValue<O>> ranges = null;
	protected AbstractScope<V, O> scope = null;

	private static final boolean debug = false;

	private int pageBoxCount = 0;
	private int nonPageBoxCount = 0;

	public ValueRangeList(AbstractScope<V, O> scope) {
		this.scope = scope;
	}

	/**
	 * Detaches from the end so the indices of entries not yet removed stay valid. Detached ranges
	 * are unregistered from the tracker, but no change is queued for them.
	 */
	void removeAll() {
		if (ranges != null) {
			int size = ranges.size();
			if (size >= 1) {
				for (int i = size - 1; i >= 0; i--) {
					detachAt(i);
				}
			}
		}
	}

	public V getCurrent() {
		return this.current;
	}

	public void setCurrent(V next) {
		// The previous current range is detached before the new one is attached. next must not be
		// null, or line 51 throws.
		if (current != null) {
			current.setRangeList(null);
			current.setAttached(false);
		}
		current = next;
		current.setRangeList(this);
		current.setAttached(true);
		notifyChange(next, true);
	}

	public boolean add(V r, boolean notify) {
		// The set is created on the first add. It is ordered by the box boundary order of each
		// range's start box.
		if (ranges == null) {
			createRanges();
		} else {
			verify();
		}

		boolean added = ranges.add(r);
		if (added) {
			// The range list must be set before registerWithIndex, which finds the tracker through
			// rangeList.getScope().
			r.setRangeList(this);
			r.registerWithIndex();
			r.refresh();
			if (notify) {
				this.notifyChange(r, true);
			}
			// Counts are updated only when the set accepted the range, which keeps them in step
			// with detachAt.
			updateCounts(r, false);
		}
		return added;
	}

	public boolean remove(V r) {
		verify();
		int index = -1;
		// Matches by identity, not equals. If r is absent, index stays -1, removeAt returns null
		// and the result is false.
		for (int i = 0; i < ranges.size(); i++) {
			V rangeAt = this.getAt(i);
			if (rangeAt == r) {
				index = i;
				break;
			}
		}
		return removeAt(index) != null;
	}

	public V removeAt(int index) {
		if (ranges == null) {
			return null;
		}
		V removedRange = detachAt(index);

		// fire the change event for the range now at the index; at the end of the list only an update is queued
		if (removedRange != null) {
			if (index < this.ranges.size()) {
				notifyChange(this.getAt(index), true, true);
			} else {
				notifyChange(null, false, true);
			}
		}
		return removedRange;
	}

	private V detachAt(int index) {
		if (index != -1) {
			V removedRange = (V) ranges.removeAt(index);
			if (removedRange != null) {
				updateCounts(removedRange, true);
				removedRange.unregisterFromIndex();
				removedRange.setRangeList(null);
			}
			return removedRange;
		} else {
			return null;
		}
	}

	public V get(int i) {
		V result = null;
		if (this.ranges != null && !this.ranges.isEmpty() && i > -1 && i < this.ranges.size()) {
			result = this.getAt(i);
		}
		return result;
	}

	public boolean isEmpty() {
		verify();
		return ((ranges == null) ? true : ranges.isEmpty());
	}

	public int size() {
		verify();
		return ((ranges == null) ? 0 : ranges.size());
	}

	/**
	 * The value that starts the scope: the first of the list, or null while the list is empty.
	 */
	public V getHead() {
		return get(0);
	}

	/**
	 * The index of the last value whose box is not after the given box; -1 if the box comes before
	 * every value.
	 */
	public int findRangeIndex(BlockBox box) {
		return binarySearch(box);
	}

	public int indexOf(V range) {
		int index = this.ranges.indexOf(range);
		return index;
	}

	int compareWithFirst(BlockBox box) {
		// An empty list yields -1, so any box counts as before the first range.
		int result = -1;
		if (!this.isEmpty()) {
			V first = this.get(0);
			BlockBox pageBox = first.getBox();
			result = box.compareTo(pageBox);
		}
		return result;
	}

	protected int binarySearch(BlockBox searchBox) {
		int result = -1;
		int size = this.size();
		if (size > 0) {
			// Low starts at -1 so that a box before every entry yields -1. The result is the last
			// index whose box compares <= searchBox. Example with size 4 and the box between
			// entries 1 and 2: mid=1 (c>0, low=1), then mid=2 (c<0, high=1), giving 1.
			int low = -1;
			int high = size - 1;
			while (low < high) {
				// Rounds up so that low = mid always moves low forward and the loop ends.
				int mid = (low + high + 1) >> 1;
				int c = compareBoxes(searchBox, get(mid).getBox());
				if (c == 0) {
					high = mid;
					low = mid;
					break;
				} else if (c > 0) {
					low = mid;
				} else {
					high = mid - 1;
				}
			}
			result = low;
		}
		return result;
	}

	/**
	 * Finds the index of the next active {@link ScopeValue} after the given one.
	 * 
	 * @param start
	 * @return int 
	 *            <ul>
	 *            	<li>the index of the next active {@link ScopeValue}, or the list size
	 *            		if no later {@link ScopeValue} is active</li>
	 *            	<li>the index of <code>start</code> if it is the last entry,
	 *            		or <b>-1</b> if it is not in the list</li>
	 *            </ul>
	 */
	public int nextMatchIndex(V start) {
		if (this.ranges == null)
			return -1;

		int result = this.ranges.indexOf(start);
		final int size = this.ranges.size();
		if (result > -1 && result + 1 < size) {
			int i = result;
			do {
				i++;
				if (i >= size) {
					break;
				}
				if (getAt(i).isActive()) {
					return i;
				}
			}
			while (i < size);
			return i;
		}
		return result;
	}

	public static int compareBoxes(BlockBox element, BlockBox element2) {
		return BoxComparators.boundaryComparator.compare(element, element2);
	}
	
	public void notifyChange(V range, boolean notify) {
		queueChange(range, null, true, notify);
	}

	public void notifyChange(V range, V old, boolean notify) {
		queueChange(range, old, true, notify);
	}

	public void notifyChange(V range, boolean invalidate, boolean notify) {
		queueChange(range, null, invalidate, notify);
	}

	public void queueChange(V range, V old, boolean invalidate, boolean notify) {
		ScopeUserContainer userContainer = this.scope.getUserContainer();
		// Nothing is queued while there is no user container or it is unused.
		if (userContainer != null && !userContainer.isUnused()) {
			ScopeRequest request = new ScopeRequest(this.scope, range, old);
			// An invalidation goes through propagateInvalidation with the notify flag. Otherwise
			// only the target users are updated.
			if (invalidate) {
				userContainer.propagateInvalidation(request, notify);
			} else {
				userContainer.updateTargetUsers(request);
			}
		}
	}

	public AbstractScope<V, O> getScope() {
		return this.scope;
	}

	private void verify() {
	}

	private void createRanges() {
		this.ranges = new OrderedSet<ScopeValue<O>>(new RangeComparator());
	}

	private V getAt(int i) {
		return (V) this.ranges.getAt(i);
	}

	private static class RangeComparator<V extends ScopeValue<O>, O> implements Comparator<V> {
		public int compare(V range1, V range2) {
			int result = 0;
			if (range1 != null && range2 != null) {
				result = range1.compareTo(range2);
			}
			return result;
		}
	}
	
	private void updateCounts(V e, boolean remove) {
		int fac = 1;
		if (remove) {
			fac = -1;
		}
		BlockBox box = e.getBox();
		// Page boxes that are first children are not counted. Removal uses the same test, so
		// counts never drift.
		if (box.isPageBox()) {
			if (!box.isFirstChild()) {
				this.pageBoxCount += fac;
			}
		} else {
			this.nonPageBoxCount += fac;
		}
	}
	
	public boolean hasPageBoxContent() {
		// ranges on page boxes (except first children) and on other boxes are both present
		return this.nonPageBoxCount > 0 && this.pageBoxCount > 0;
	}
}
