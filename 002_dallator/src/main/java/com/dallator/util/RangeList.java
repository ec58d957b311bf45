/*
 * Keeps elements in a sorted ArrayList without duplicates and implements SortedSet on top of it.
 * Elements are found by binary search, using the given comparator or natural ordering. add inserts
 * at the search's insertion point so the list stays sorted, and contains, remove and indexOf use
 * the same search. headSet, tailSet and subSet return views backed by subList of the same list, so
 * changes made through them show up in the parent. Besides set operations, it offers index access
 * and list iterators that start at a position or an element.
 */
package com.dallator.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;

public class RangeList<T> extends AbstractSet<T> implements SortedSet<T> {

	private final List<T> items;
	private final Comparator<? super T> comparator;

	public RangeList() {
		this.items = new ArrayList<T>();
		comparator = null;
	}

	public RangeList(int capacity) {
		this.items = new ArrayList<T>(capacity);
		comparator = null;
	}

	/**
	 * Sorts a copy of the collection by natural ordering, then skips each element equal to the one
	 * before it, so duplicates collapse to one; elements must be Comparable.
	 */
	public RangeList(Collection<T> collection) {
		this.items = new ArrayList<T> (collection.size());
		this.comparator = null;
		Object[] array = collection.toArray();
		Arrays.sort(array);
		addDeduped(array, true);
	}

	public RangeList(Comparator<? super T> comparator) {
		this.items = new ArrayList<T>();
		this.comparator = comparator;
	}

	/**
	 * Takes the set's order and comparator as they are, without sorting again.
	 */
	public RangeList(SortedSet<T> sortedSet) {
		this.items = new ArrayList<T>(sortedSet);
		this.comparator = sortedSet.comparator();
	}

	/**
	 * View constructor. subList checks the range, and an out-of-range pair is rethrown as
	 * IllegalArgumentException.
	 */
	private RangeList(RangeList<T> ranges, int fromIndex, int toIndex) {
		this.comparator = ranges.comparator;
		try {
			this.items = ranges.items.subList(fromIndex, toIndex);
		}
		catch (IndexOutOfBoundsException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
	}

	/** helper function for constructor from collection */
	@SuppressWarnings("unchecked")
	private final void addDeduped(Object[] array, boolean unique) {
		// With unique set, an element is added only when it differs by equals from the last one
		// kept; this removes every duplicate only because the array was sorted first.
		T last = null;
		for (int i = 0; i < array.length; i++) {
			if (!unique || last == null || !last.equals(array[i])) {
				items.add((T) array[i]);
				last = (T) array[i];
			}
		}
	}

	@SuppressWarnings("unchecked")
	public T first() {
		return items.get(0);
	}

	@SuppressWarnings("unchecked")
	public T last() {
		return items.get(items.size() - 1);
	}

	public Comparator<? super T> comparator() {
		return comparator;
	}

	/**
	 * Keeps elements strictly below toElement: if toElement is present, its own index is the end,
	 * so it is excluded.
	 */
	public SortedSet<T> headSet(T toElement) {
		return new RangeList<T>(this, 0, insertionPoint(toElement));
	}

	public SortedSet<T> tailSet(T fromElement) {
		return new RangeList<T>(this, insertionPoint(fromElement), items.size());
	}

	public SortedSet<T> subSet(T fromElement, T toElement) {
		return new RangeList<T>(this, insertionPoint(fromElement), insertionPoint(toElement));
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * A non-negative search result means an equal element is already present and nothing changes.
	 * Otherwise pos is -(insertion point + 1), and -(pos + 1) recovers the index that keeps the
	 * list sorted. For example, adding 5 to [2, 4, 7] gives pos -3 and inserts at index 2.
	 */
	public boolean add(T o) {
			int pos = binarySearch(o);
			if (pos >= 0) {
				 return false;
			}
			else {
				assert !items.contains(o);
				items.add(-(pos + 1), o);
				return true;
			}
		}
			
	public boolean contains(Object o) {
		assert(indexOf(o) >= 0) == items.contains(o);
		return indexOf(o) >= 0;
	}

	public boolean remove(Object o) {
		int index = indexOf(o);
		if (index >= 0) {
			items.remove(index);
			return true;
		}
		else {
			return false;
		}
	}

	public Iterator<T> iterator() {
		return items.iterator();
	}

	public Object[] toArray() {
		return items.toArray();
	}

	public <E> E[] toArray(E[] a) {
		return items.toArray(a);
	}

	public T get(int index) {
		return items.get(index);
	}

	@SuppressWarnings("unchecked")
	public int indexOf(Object o) throws ClassCastException {
		T key = (T)o;
		if (items.size() == 1) {
			return elementsEqual(comparator, key, items.get(0)) ? 0 : -1;
		}
		int pos = binarySearch(key);
		return pos >= 0 ? pos : -1;
	}

	/**
	 * Returns the index where key is or would be inserted: in [2, 4, 7], 5 gives 2 and 4 gives 1.
	 */
	private final int insertionPoint(T key) {
		int pos = binarySearch(key);
		return pos >= 0 ? pos : -(pos + 1);
	}

	// returns the index of key, or -(insertion point + 1) if it is not contained
	private final int binarySearch(T key) {

		int low = 0;
		int high = items.size() - 1;
		if(high < 0)
			return -1;

		int comparison = compareElements(comparator, key, items.get(high));
		if(comparison == 0)
			return high;
		if(comparison > 0)
			return -(high + 2);
		if(high != 0) {
			comparison = compareElements(comparator, key, items.get(0));
			if(comparison == 0)
				return 0;
		}
		if(comparison < 0)
			return -1;

		low++;
		high--;

		while(low <= high) {
			// + binds tighter than >>, so this is (low + high) / 2.
			int mid = low + high >> 1;
			comparison = compareElements(comparator, items.get(mid), key);
			if(comparison < 0)
				low = mid + 1;
			else if(comparison > 0)
				high = mid - 1;
			else
				return mid;
		}

		// low is where the loop stopped, the first index whose element is greater than key.
		return -(low + 1);
	}

	public T removeAt(int index) {
		return items.remove(index);
	}

	public ListIterator<T> listIterator() {
		return listIteratorFrom(0);
	}

	public ListIterator<T> listIteratorFrom(int index) {
		return items.listIterator(index);
	}
	
	/**
	 * Positions the iterator so that next() returns the first element not less than element.
	 */
	public ListIterator<T> listIteratorAtElement(T element) {
		int pos = insertionPoint(element);
		return listIteratorFrom(pos);
	}
	
	/**
	 * Removes by index and leaves i unchanged after a removal, so the element that shifted down is
	 * checked next.
	 */
	public boolean retainAll(Collection<?> coll) {
		boolean changes = false;
		int size = size();
		for(int i = 0; i < size; ) {
			Object item = items.get(i);
			if(!coll.contains(item)) {
				items.remove(i);
				size--;
				changes = true;
			}
			else {
				i++;
			}
			
		}
		return changes;
	}

	public String toString() {
		return items.toString();
	}

	/**
	 * Without a comparator, equality falls back to equals, while ordering in compareElements uses
	 * Comparable.
	 */
	private boolean elementsEqual(Comparator<? super T> c, T o1, T o2) {
		return c != null ? c.compare(o1, o2) == 0 : o1.equals(o2);
	}

	@SuppressWarnings("unchecked")
	private int compareElements(Comparator<? super T> c, T o1, T o2) {
		return c != null ? c.compare(o1, o2) : ((Comparable) o1).compareTo(o2);
	}
}
