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

/**
 *   Implements a sorted set using a sorted array list as an underlying data structure.
 */

public class SortedArraySet<T> extends AbstractSet<T> implements SortedSet<T> {

	/**
	 * Kept in ascending order by the comparator, or by natural ordering when it is null, with no
	 * two equal elements. binarySearch relies on this.
	 */
	private final List<T> items;

	private final Comparator<? super T> comparator;

	/** Creates an empty sorted array set
	 */
	public SortedArraySet() {
		this.items = new ArrayList<T>();
		this.comparator = null;
	}

	/** Creates an empty sorted array set
	 * @param capacity	the initial capacity of the underlying array
	 */
	public SortedArraySet(int capacity) {
		this.items = new ArrayList<T>(capacity);
		this.comparator = null;
	}

	/** Creates a copy of a regular collection
	 * @param collection	the collection to copy
	 */
	public SortedArraySet(Collection<T> collection) {
		this.items = new ArrayList<T>(collection.size());
		comparator = null;
		// Sorted by natural ordering, so the elements must be Comparable. Duplicates end up
		// adjacent, where addAllDeduplicated drops them.
		Object[] initialArray = collection.toArray();
		Arrays.sort(initialArray);
		addAllDeduplicated(initialArray, true);
	}

	/** Creates a sorted array set
	 * @param comparator	the comparator to use for sorting
	 */
	public SortedArraySet(Comparator<? super T> comparator) {
		this.items = new ArrayList<T>();
		this.comparator = comparator;
	}

	/** Creates a copy of a sorted set
	 * @param from	the set to copy
	 */
	public SortedArraySet(SortedSet<T> from) {
		this.items = new ArrayList<T>(from);
		this.comparator = from.comparator();
	}


	/** Creates a sub set
	 * @param from	the set to copy from
	 * @param fromIndex	the start index to copy from
	 * @param toIndex	the index after which to stop copying
	 */
	private SortedArraySet(SortedArraySet<T> from, int fromIndex, int toIndex) {
		this.comparator = from.comparator;
		try {
			// The subset is a view over the parent's list, so changes show in both. Bad indexes
			// surface as IllegalArgumentException.
			items = from.items.subList(fromIndex, toIndex);
		} catch(IndexOutOfBoundsException iiobe) {
			throw new IllegalArgumentException(iiobe.getMessage());
		}
	}


	private final void addAllDeduplicated(Object[] a, boolean weed) {
		Object previous = null;
		for (Object element : a) {
			// Only neighbours are compared with equals, so the input must be sorted. A null
			// element is never treated as a duplicate of the one after it.
			if (!weed || previous == null || !previous.equals(element)) {
				items.add((T)element);
				previous = element;
			}
		}
	}


	@Override
	public T first() {
		return items.get(0);
	}


	@Override
	public T last() {
		return items.get(items.size() -1);
	}


	@Override
	public Comparator<? super T> comparator() {
		return comparator;
	}


	@Override
	public SortedSet<T> headSet(T toElement) {
		return new SortedArraySet<T>(this, 0, insertionIndex(toElement));
	}


	@Override
	public SortedSet<T> tailSet(T fromElement) {
		return new SortedArraySet<T>(this, insertionIndex(fromElement), items.size());
	}


	@Override
	public SortedSet<T> subSet(T fromElement, T toElement) {
		return new SortedArraySet<T>(this, insertionIndex(fromElement), insertionIndex(toElement));
	}


	@Override
	public int size() {
		return items.size();
	}


	@Override
	public void clear() {
		items.clear();
	}


	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}


	@Override
	public boolean add(T o) {
		int index = binarySearch(o);
		if (index >= 0) {
			return false;
		}
		// binarySearch encodes a miss as -(insertion point + 1). For example, -3 means insert at
		// index 2.
		items.add(-(index + 1), o);
		return true;
	}


	@Override
	public boolean contains(Object o) {
		return indexOfElement(o) >= 0;
	}


	@Override
	public boolean remove(Object o) {
		int index = indexOfElement(o);
		if (index >= 0) {
			items.remove(index);
			return true;
		}
		return false;
	}


	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}


	@Override
	public Object[] toArray() {
		return items.toArray();
	}


	@Override
	public <E> E[] toArray(E[] a) {
		return items.toArray(a);
	}


	/** Gets the element at a specified index
	 * @param index	the index to get the element from
	 * @return	the element
	 */
	public T elementAt(int index) {
		return items.get(index);
	}


	/** Gets the index of a specified element.
	 * The element has to implement either Comparable or have a Comparator set.
	 * This is used to compare elements in a sorted set.
	 * @param o	the element which to find
	 * @return	the index of the element, or -1 if the element wasn't found
	 */
	@SuppressWarnings("unchecked")
	public int indexOfElement(Object o) throws ClassCastException {
		T element = (T)o;
		// With a single element and no comparator, equality uses equals rather than compareTo.
		if(items.size()==1) {
			return (compareEqual(comparator, element, items.get(0))) ? 0 : -1;
		} else {
			int result = binarySearch(element);
			return (result >= 0) ? result : -1;
		}
	}


	private final int insertionIndex(T element) {
		// Returns the item's index if the element is found in items array, 
		// otherwise returns the potential insertion point.
		int result = binarySearch(element);
		return (result >= 0) ? result : -(result + 1);
	}


	private final int binarySearch(T element) {

		// Searches for an element in the items array and returns
		// - the index of this element, if it is found
		// - a negative index of the insertion point of the element, if it is not found. 

		int hi = items.size() - 1;
		// An empty list gives insertion point 0, encoded as -1.
		if (hi < 0) {
			return -1;
		}

		// deal with the last and first positions
		int z = compareElements(comparator, element, items.get(hi));
		if (z == 0) {
			return hi;
		}
		if (z > 0) {
			// An element larger than the last one has insertion point size. For example, size 5
			// gives -6.
			return -(hi + 2);
		}
		if (hi != 0) {
			z = compareElements(comparator, element, items.get(0));
			if (z == 0) {
				return 0;
			}
		}
		// An element smaller than the first, or than the only element, is inserted at 0.
		if (z < 0) {
			return -1;
		}
		int lo = 1;
		--hi;

		// binary search for element
		while (lo <= hi) {
			int i = (lo + hi) >> 1;
			int c = compareElements(comparator, items.get(i), element);
			if (c < 0) {
				lo = i + 1;
			} else if (c > 0) {
				hi = i - 1;
			} else {
				return i;
			}
		}
		return -(lo + 1);
	}


	/** Removes the element specified by the index
	 * @param index	the index to remove
	 * @return	the removed element
	 */
	public T removeAt(int index) {
		return items.remove(index);
	}


	/** Gets a list iterator for this set
	 * @return	the list iterator
	 */
	public ListIterator<T> listIterator() {
		return listIterator(0);
	}


	/** Gets a list iterator for this set
	 * @param index	the start index from which to start iterating
	 * @return	the list iterator
	 */
	public ListIterator<T> listIterator(int index) {
		return items.listIterator(index);
	}


	/** Creates a list iterator for this set that starts with the specified element
	 * @param fromElement	the element at which to start the iterator
	 * @return	the list iterator
	 */
	public ListIterator<T> listIteratorFrom(T fromElement) {
		return listIterator(insertionIndex(fromElement));
	}


	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(Collection<?> elementsToKeep) {
		int size = size();
		boolean changed = false;

		int i = 0;
		// size shrinks on each removal, and i only advances when an element is kept, so no element
		// is skipped.
		while (i < size) {
			if (!elementsToKeep.contains(items.get(i))) {
				items.remove(i);
				size--;
				changed = true;
			} else {
				i++;
			}
		}
		return changed;
	}


	/** Gets the set as a string. Equivalent to iterating through the set.
	 */
	@Override
	public String toString() {
		return items.toString();
	}


	private boolean compareEqual(Comparator<? super T> comparator, T e1, T e2) {
		return comparator != null ? comparator.compare(e1, e2) == 0 : e1.equals(e2);
	}


	private int compareElements(Comparator<? super T> comparator, T e1, T e2) {
		return comparator != null ? comparator.compare(e1, e2) : ((Comparable)e1).compareTo(e2);
	}
}
