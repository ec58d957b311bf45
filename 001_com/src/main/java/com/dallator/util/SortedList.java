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
 * Implements an abstract sorted set by subclassing AbstractSet and implementing SortedSet. 
 * A Sorted List is based on a List of sorted elements. These elements are either in their natural
 * order, given by the Comparable interface of the values, or they and their sub views are sorted
 * according to a comparator.
 * <p>
 * These functionalities are provided by this class methods. The <code>add()</code>,
 * <code>remove()</code>, <code>get()</code> and <code>size()</code> methods are implemented
 * with the methods of the inner List.
 * <p>
 * The sub views obtained by <code> subSet(), headSet() or tailSet() methods</code> are backed by the
 * original list. Changes made to any of these views affect the the original list and its other views too.
 * <p>
 * The iterators that are obtained through <code>iterator() or listIterator()</code> methods are backed
 * trough this list. They are invalidated with the changing of elements in the list through a 
 * concurrent modification.
 * <p>
 * The sorted list has a optimized access time of <code>O(log n)</code> through binary search to the elements. 
 *
 */

public class SortedList extends AbstractSet implements SortedSet {

	/**
	 * Always sorted by comparator, or by natural order when comparator is null, with no two
	 * elements comparing equal. Sub views share this list through subList().
	 */
	private final List items;
	private final Comparator comparator;


	public SortedList() {
		super();
		items = new ArrayList();
		comparator = null;
	}


	public SortedList(int size) {
		super();
		items = new ArrayList(size);	
		comparator = null;
	}


	public SortedList(Collection collection) {
		super();

		// add all elements and sort the list
		final Object[] src = collection.toArray();
		
		items = new ArrayList(src.length);
		comparator = null;
		// A null comparator sorts by natural order, so the elements must be Comparable.
		Arrays.sort(src, comparator);
		// Duplicates are removed with equals() against the previous element, which only works
		// because the array is sorted.
		addUnique(src, true);
	}


	public SortedList(Comparator comparator) {
		super();
		items = new ArrayList();
		this.comparator = comparator;
	}


	public SortedList(SortedSet sorted) {
		super();
		// Copied unchanged, since a SortedSet is already sorted and free of duplicates.
		items = new ArrayList(sorted);
		comparator = sorted.comparator();
	}


	private SortedList(SortedList parent, int start, int lastPlusOne) {
		super();
        comparator = parent.comparator;
        try {
    		// The view covers [start, lastPlusOne) of the parent; when from is above to, the
    		// exception becomes IllegalArgumentException, as SortedSet requires.
    		items = parent.items.subList(start, lastPlusOne);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
	}


	private final void addUnique(Object[] src, boolean removeDuplicates) {
		Object current;
		// Null elements are never treated as duplicates, because lastItem null skips the
		// comparison.
		Object lastItem = null;

		for (int srcIndex = 0; srcIndex < src.length; srcIndex++) {
			current = src[srcIndex];

			if (!removeDuplicates || (lastItem == null) || !lastItem.equals(current)) {
				items.add(current);
				lastItem = current;
			}
		}
	}


	/**
	 * Returns the first (lowest) element currently in this sorted list.
	 */
	public Object first() {
		// An empty list throws IndexOutOfBoundsException, not the NoSuchElementException that
		// SortedSet specifies.
		return items.get(0);
	}


	/**
	 * Returns the last (highest) element currently in this sorted list.
	 */
	public Object last() {
		return items.get(items.size() - 1);
	}


	/**
	 * Returns the comparator used to order this sorted list.
	 *
	 * @return the comparator used to order this sorted list, or
	 *         <tt>null</tt> if this sorted list uses its elements'
	 *         <i>natural ordering</i>.
	 */
	public Comparator comparator() {
		return comparator;
	}
	

	/**
	 * Returns a view of the portion of this sorted set whose elements are
	 * strictly less than <tt>toElement</tt>.  The returned sorted list is
	 * backed by this sorted list, so changes in the returned sorted list are
	 * reflected in this sorted set, and vice-versa.
	 *
	 * @param toElement high endpoint (exclusive) of the headset
	 * @return a view of the portion of this set that is less than
	 *            <tt>toElement</tt>.
	 * @throws ClassCastException if <tt>toElement</tt> can not be compared
	 *            to elements currently in the set.
	 * @throws NullPointerException if <tt>toElement</tt> is <tt>null</tt>
	 *            and this sorted list uses its elements' natural ordering,
	 *            or its comparator does not tolerate <tt>null</tt> elements.
	 */
	public SortedSet headSet(Object toElement) {
		// Sub views are fixed to index ranges; an element added through one view is not checked
		// against the view's bounds.
		return new SortedList(this, 0, insertionIndex(toElement));
	}

	/**
	 * Returns a view of the portion of this sorted set whose elements are
	 * greater than or equal to <tt>fromElement</tt>.  The returned sorted set
	 * is backed by this sorted set, so changes in the returned sorted set are
	 * reflected in this sorted set, and vice-versa.
	 *
	 * @param fromElement low endpoint (inclusive) of the tailSet.
	 * @return a view of the portion of this set that is greater than or
	 *            equal to <tt>fromElement</tt>.
	 * @throws ClassCastException if <tt>fromElement</tt> can not be compared
	 *            to elements currently in the set.
	 * @throws NullPointerException if <tt>fromElement</tt> is <tt>null</tt>
	 *            and this sorted set uses its elements' natural ordering,
	 *            or its comparator does not tolerate <tt>null</tt> elements.
	 */
	public SortedSet tailSet(Object fromElement) {
		return new SortedList(this, insertionIndex(fromElement), items.size());
	}


	/**
	 * Returns a view of the portion of this sorted set whose elements
	 * are greater than or equal to <tt>fromElement</tt>, and strictly
	 * less than <tt>toElement</tt>.
	 * The returned sorted set is backed by this sorted set, so changes in the 
	 * returned sorted set are reflected in this sorted set, and vice-versa.
	 *
	 * @param fromElement low endpoint (inclusive) of the subSet.
	 * @param toElement high endpoint (exclusive) of the subSet.
	 * @return a view of the portion of this set whose elements are greater
	 *            than or equal to <tt>fromElement</tt>, and strictly less
	 *            than <tt>toElement</tt>.
	 * @throws ClassCastException if <tt>fromElement</tt> and
	 *            <tt>toElement</tt> cannot be compared to elements currently
	 *            in the set.
	 * @throws NullPointerException if <tt>fromElement</tt> or
	 *            <tt>toElement</tt> is <tt>null</tt> and this sorted set uses its elements'
	 *            natural ordering, or its comparator does not tolerate
	 *            <tt>null</tt> elements.
	 * @throws IllegalArgumentException if <tt>fromElement</tt> is greater
	 *            than <tt>toElement</tt>.
	 */
	public SortedSet subSet(Object fromElement, Object toElement) {
		return new SortedList(this, insertionIndex(fromElement), insertionIndex(toElement));
	}


	/**
	 * Returns the number of elements in this sorted list.  If the list
	 * contains more than <tt>Integer.MAX_VALUE</tt> elements, returns
	 * <tt>Integer.MAX_VALUE</tt>.
	 *
	 * @return the number of elements in this sorted list.
	 */
	public int size() {
		return items.size();
	}


	/**
	 * Removes all of the elements from this sorted list.
	 */
	public void clear() {
		items.clear();
	}


	/**
	 * Returns <tt>true</tt> if this sorted list contains no elements.
	 *
	 * @return <tt>true</tt> if this sorted list contains no elements.
	 */
	public boolean isEmpty() {
		return items.isEmpty();
	}


	/**
	 * Adds the specified element to this sorted list if it is not already present.
	 *
	 * @param object element to be added to this sorted list.
	 * @return <tt>true</tt> if the sorted list did not already contain the specified
	 *            element.
	 * @throws ClassCastException if the specified object cannot be compared
	 *            with the elements currently in the set.
	 * @throws NullPointerException if the specified object is
	 *            <tt>null</tt> and this set uses natural order, or its comparator
	 *            does not support <tt>null</tt> elements.
	 */
	public boolean add(Object object) {
		final int searchIndex = binarySearch(object);
		if (searchIndex >= 0)
			return false;
		// Decodes the binarySearch result -(insertion point + 1); for example -3 means insert at
		// index 2.
		final int insertIndex = -(searchIndex+1);
		
		// A search that found nothing must agree with a linear scan; a failure here means the list
		// is not sorted.
		assert !items.contains(object);

		// insert the object at the right index (make room by shifting elements), if not already present
		items.add(insertIndex, object);
		return true;
	}


	/**
	 * Returns <tt>true</tt> if this sorted list contains the specified element.
	 *
	 * @return <tt>true</tt> if this list contains the specified element.
	 * @throws ClassCastException if the specified object cannot be compared
	 *            with the elements currently in the set.
	 * @throws NullPointerException if the specified object is null
	 *            and this set uses natural order, or its comparator
	 *            does not tolerate null elements.
	 */
	public boolean contains(Object o) {
		assert (indexOf(o) >= 0) == items.contains(o);
		
		return (indexOf(o) >= 0);
	}


	/**
	 * Returns the element at the specified index in this sorted list.
	 *
	 * @param index index of the element to return.
	 * @return the element at the specified index in this list.
	 * @throws IndexOutOfBoundsException if the index is out of range (index
	 *         &lt; 0 || index &gt;= size()).
	 */
	public Object get(int index) {
		return items.get(index);
	}


	/**
	 * Searches for the specified Object using binary search and returns its index.
	 * 
	 * @param object the object that should be searched in the list
	 * @return the index of the Object, if it was found in the list, otherwise -1 will be returned.
	 */
	public int indexOf(Object object) {
		// a first optimization that avoids binary search when list has only one element
		if (items.size() == 1)
			return equalsObject(comparator, object, items.get(0)) ? 0 : -1;
		else {
		    int binIndex = binarySearch(object);
		return (binIndex >= 0) ? binIndex : -1;
			}
	}


	/**
	 * Returns the index the given object should be inserted.
	 * 
	 * @param object the object that should be searched in the list
	 * @return the index where the object should be inserted into the list.
	 */
	private final int insertionIndex(Object object) {
		int result = binarySearch(object);
		// An element already present gives its own index, so a view starting at it includes it and
		// a view ending at it excludes it.
		return (result >= 0) ? result : -(result+1);
	}


	/**
	 * Returns the index if found, otherwise -(insertion point + 1), like Arrays.binarySearch.
	 * Before the loop the last and first elements are checked, so values outside the range cost
	 * one or two comparisons.
	 */
	private final int binarySearch(Object object) {
		int low = 0;
		int high = items.size() - 1;

		if (high < 0)
			return -1;
		Object compared;
		int compareResult;
		
		compared = items.get(high);
		compareResult = compareObject(comparator, object, compared);
		if (compareResult == 0)
			return high;
		else if (compareResult > 0)
			return -(high + 2); 
		else {
			// Look at the start element first. If the start element is higher, the element cannot be within the list.
			if (high != 0)	{ // If start = end, that single element is higher, so the element goes before it
				compared = items.get(low);
				compareResult = compareObject(comparator, object, compared);
				if (compareResult == 0)
					return low;
				else if (compareResult < 0)
					return -1;
			} else
				return -1;

			// first and last element are already compared
			low = 1;
			high--;
			
			while (low <= high) {

				int mid = (low + high) >> 1;
				Object midVal = items.get(mid);
				// The operands are in the opposite order from the checks above, so the comparator
				// must be antisymmetric.
				int cmp = compareObject(comparator, midVal, object);
				if (cmp < 0)
					low = mid + 1;
				else if (cmp > 0)
					high = mid - 1;
				else
					return mid; // key found
			}
			return -(low + 1); // key not found.
		}
	}


	/**
	 * Removes the specified object from this list.
	 * 
	 * @param object object to be removed from this set, if present.
	 * @return true if the set contained the specified element.
	 */
	public boolean remove(Object object) {
		int indexToRemove = indexOf(object);
		if (indexToRemove >= 0) {
			items.remove(indexToRemove);
			return true;
		}
		return false;
	}


	/**
	 * Removes the object with the given index from this list.
	 * 
	 * @param index the index of the object to remove
	 */
	public Object remove(int index) {
		// Removing by index never breaks the sort order.
		return items.remove(index);
	}
	
	
	/**
	 * Retains only the elements in this collection that are contained in the
	 * specified collection.  In other words, removes from
	 * this collection all of its elements that are not contained in the
	 * specified collection.
	 *
	 * @param c elements to be retained in this collection.
	 * @return return <tt>true</tt> if this collection changed as a result of the
	 *         call
	 */
	public boolean retainAll(Collection c) {
		boolean modified = false;
		int size = size();
		int index = 0;
		
		while (index < size) {
			// Walks by index, not with an iterator, and advances only when nothing was removed,
			// since removing shifts the next element down to index.
			if (!c.contains(items.get(index))) {
				remove(index);
				size--;
				modified = true;
			} else
				index++;
		}
		return modified;
	}	


	/**
	 * Returns a list iterator over the elements in this list (in proper
	 * sequence)
	 *
	 * @param object the smallest value for which the list iterator begins
	 */
	public ListIterator listIterator(Object object) {
		return listIterator(insertionIndex(object));
	}


	/**
	 * Returns a list iterator over the elements of this sorted list (in proper
	 * sequence).
	 */
	public ListIterator listIterator() {
		return listIterator(0);
	}


	/**
	 * Returns a list iterator of the elements in this list (in proper
	 * sequence), starting at the specified position in the list.
	 *
	 * @param index index of first element to be returned from the
	 *            list iterator (by a call to the next method).
	 * @return a list iterator of the elements in this list (in proper
	 *         sequence), starting at the specified position in the list.
	 * @throws IndexOutOfBoundsException if the index is out of range (index
	 *         &lt; 0 || index &gt; size()).
	 */
	public ListIterator listIterator(int index) {
		return items.listIterator(index);
	}


	/**
	 * Returns an iteration over the elements in this set.
	 *
	 * @return an Iterator of the elements in this set.
	 */
	public Iterator iterator() {
		return items.iterator();
	}


	/**
	 * Returns an array containing the elements of this sorted list.
	 *
	 * @return an array of the elements of this sorted list.
	 */
	public Object[] toArray() {
		return items.toArray();
	}


	/**
	 * Returns an array, whose runtime type is that of the specified array, containing
	 * all of the elements of this sorted list
	 *
	 * @param array the array into which the elements of this list are to
	 *   be stored, if it is big enough; otherwise, a new array of the same
	 *   runtime type is allocated for this purpose.
	 * @return the array that contains the elements of this list.
	 */
	public Object[] toArray(Object[] array) {
		return items.toArray(array);
	}


	/**
	 * Describes the sorted list in a user friendly text form.
	 */
	public String toString() {
		// A plain copy of the inner list's text, for example "[a, b]".
		return new String(items.toString());
	}
	
	
	public static final boolean equalsObject(final Comparator comparator, final Object o1, final Object o2) {
	    // Without a comparator, o1 must not be null.
	    return (comparator != null) ? (comparator.compare(o1, o2) == 0) : o1.equals(o2);
	}

	public static final int compareObject(final Comparator comparator, final Object o1, final Object o2) {
	    // Without a comparator, o1 must be Comparable, otherwise ClassCastException is thrown.
	    return  (comparator != null) ? comparator.compare(o1, o2) : ((Comparable)o1).compareTo(o2);
	}

	/**
	 * Checks only the order of neighbours, so equal neighbours pass; it does not check for
	 * duplicates.
	 */
	public static final boolean listIsSorted(final List list, final Comparator comparator) {
		final int listSize = list.size();
		if (listSize > 1) {
			int index = 1;
			Object last = list.get(0);
			do {
				final Object current = list.get(index++);
				if (compareObject(comparator, last, current) > 0) {
				    return false;
				}
				last = current;
			} while (index<listSize);
		}
		return true;
	}
}
