/*
 * Keeps set elements in a list sorted by the comparator, or by natural order when there is none,
 * and finds positions by binary search. add, contains and remove therefore cost a search plus a
 * list shift. insertionPoint turns a search result into an index, which drives the range views and
 * listIteratorFrom. headSet, tailSet and subSet return sets backed by a subList of this list, so
 * they share storage with it.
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

/**
 * Set implementation using an ordered List for storing the set entries.
 */
public class OrderedSet<T> extends AbstractSet<T> implements SortedSet<T> {

  /**
   * add keeps this list sorted and free of duplicates, and the index-based methods rely on that
   * order.
   */
  private final List<T> items;
  /**
   * Null means elements must be Comparable and are kept in natural order.
   */
  private final Comparator<? super T> comparator;

  public OrderedSet() {
    this.items = new ArrayList<>();
    this.comparator = null;
  }

  public OrderedSet(int size) {
    this.items = new ArrayList<>(size);
    this.comparator = null;
  }

  public OrderedSet(Collection<T> src) {
    this.items = new ArrayList<>(src.size());
    this.comparator = null;
    // Sorts by natural order and drops equal neighbours, so elements must be Comparable. A source
    // such as [3,1,3] yields [1,3].
    Object[] lis = src.toArray();
    Arrays.sort(lis);
    addAllUnique(lis, true);
  }

  public OrderedSet(Comparator<? super T> comparator) {
    this.items = new ArrayList<>();
    this.comparator = comparator;
  }

  public OrderedSet(SortedSet<T> src) {
    // Copies in the source's iteration order, which is already sorted by the copied comparator.
    this.items = new ArrayList<>(src);
    this.comparator = src.comparator();
  }

  private OrderedSet(OrderedSet<T> src, int fromIndex, int toIndex) {
    this.comparator = src.comparator;
    try {
      // The result is a view over the parent's list, so changes through either show in both. If
      // the parent is changed structurally other than through the view, the view's behaviour
      // becomes undefined. Bad bounds surface as IllegalArgumentException.
      this.items = src.items.subList(fromIndex, toIndex);
    }
    catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  private final void addAllUnique(Object[] listOfT, boolean remove) {
    Object last = null;
    for (Object item : listOfT) {
      // Compares only with the last kept item, so it removes duplicates only when they are
      // adjacent; the preceding sort makes them adjacent.
      if (!remove || last == null || !last.equals(item)) {
        this.items.add((T)item);
        last = item;
      }
    }
  }

  @Override
  public T first() {
    // An empty set throws IndexOutOfBoundsException from the list here, and last() does the same.
    return this.items.get(0);
  }

  @Override
  public T last() {
    return this.items.get(this.items.size() - 1);
  }

  @Override
  public Comparator<? super T> comparator() {
    return this.comparator;
  }

  @Override
  public SortedSet<T> headSet(T toElement) {
    // The end index is exclusive, so an element equal to toElement is left out. tailSet, by
    // contrast, includes an element equal to fromElement.
    return new OrderedSet<>(this, 0, insertionPoint(toElement));
  }

  @Override
  public SortedSet<T> tailSet(T fromElement) {
    return new OrderedSet<>(this, insertionPoint(fromElement), this.items.size());
  }

  @Override
  public SortedSet<T> subSet(T fromElement, T toElement) {
    return new OrderedSet<>(this, insertionPoint(fromElement), insertionPoint(toElement));
  }

  @Override
  public int size() {
    return this.items.size();
  }

  @Override
  public void clear() {
    this.items.clear();
  }

  @Override
  public boolean isEmpty() {
    return this.items.isEmpty();
  }

  @Override
  public boolean add(T val) {
    int p = binarySearch(val);
    if (p >= 0) {
      return false;
    }
    // Turns -(p+1) back into the insertion index. For example, adding 7 to [2,5,9] gets -3 and
    // inserts at index 2.
    this.items.add(-(p + 1), val);
    return true;
  }

  @Override
  public boolean contains(Object val) {
    return indexOf(val) >= 0;
  }

  @Override
  public boolean remove(Object val) {
    int p = indexOf(val);
    if (p >= 0) {
      this.items.remove(p);
      return true;
    }
    return false;
  }

  @Override
  public Iterator<T> iterator() {
    return this.items.iterator();
  }

  @Override
  public Object[] toArray() {
    return this.items.toArray();
  }

  @Override
  public <E> E[] toArray(E[] a) {
    return this.items.toArray(a);
  }

  public T getAt(int index) {
    return this.items.get(index);
  }

  public int indexOf(Object val) throws ClassCastException {
    @SuppressWarnings("unchecked") T value = (T)val;
    // With a single element and no comparator the test uses equals, while larger sets compare. The
    // unchecked cast means a value of another type may throw ClassCastException during comparison.
    if (this.items.size() == 1) {
      return equalElements(this.comparator, value, this.items.get(0)) ? 0 : -1;
    }
    int p = binarySearch(value);
    return p >= 0 ? p : -1;
  }

  private final int insertionPoint(T value) {
    int p = binarySearch(value);
    // Gives the index of an equal element, or of the first larger one. For example, 6 in [2,5,9]
    // gives 2.
    return p >= 0 ? p : -(p+1);
  }

  /**
   * Returns the position of the searched element, or -p-1, where p is the
   * position where the searched element must be inserted in order to
   * maintain a sorted order.
   */
  private final int binarySearch(T value) {
    int lo = 0;
    int hi = this.items.size() - 1;
    T elem_hi;
    if (hi < 0) {
      return -1;
    }
    // Comparing with the last element first makes appending in ascending order a quick check.
    int last = compareElements(this.comparator, value, this.items.get(hi));
    // Quick returns if the last element or the first element are
    // checked
    if (last == 0) {
      return hi;
    }
    else if (last > 0) {
      // If last element is smaller than the new value, the
      // insertionpoint is behind the list.
      return -(hi+2);
    }
    // With one element, last already holds the only comparison needed.
    if (hi != 0) {
      last = compareElements(this.comparator, value, this.items.get(0));
      if (last == 0) {
        return 0;
      }
    }
    if (last < 0) {
      // Insertionpoint is at the beginning of the list
      return -1;
    }
    // Last element is bigger, first element is smaller, so insertionpoint
    // is somewhere in between
    hi--;
    // Both ends are known to differ from the value, so only the interior is searched. Tracing 7 in
    // [2,5,9]: it checks index 1, moves lo to 2, and returns -3.
    lo++;
    while (lo <= hi) {
      int i = (lo + hi) >> 1;
      elem_hi = this.items.get(i);
      // Here the element is compared against the value, the reverse of the checks above, so a
      // negative result moves the search right.
      int c = compareElements(this.comparator, elem_hi, value);
      if (c < 0) {
        lo = i + 1;
      }
      else if (c > 0) {
        hi = i - 1;
      }
      else {
        return i;
      }
    }
    return -(lo+1);
  }

  public T removeAt(int index) {
    return this.items.remove(index);
  }

  public ListIterator<T> listIterator() {
    return listIterator(0);
  }

  public ListIterator<T> listIterator(int index) {
    // Elements inserted or replaced through this iterator are not re-sorted, so callers must keep
    // the order themselves.
    return this.items.listIterator(index);
  }

  public ListIterator<T> listIteratorFrom(T value) {
    // Starts at the first element not smaller than value.
    return listIterator(insertionPoint(value));
  }

  @Override
  public boolean retainAll(Collection< ? > other) {
    boolean changed = false;
    int count = size();
    // The index advances only when the element stays, since a removal shifts the next element into
    // position i.
    for (int i = 0; i < count; ) {
      if (!other.contains(this.items.get(i))) {
        this.items.remove(i);
        count--;
        changed = true;
      }
      else {
        i++;
      }
    }
    return changed;
  }

  @Override
  public String toString() {
    return this.items.toString();
  }

  private boolean equalElements(Comparator< ? super T > comparator, T one, T another) {
    return comparator != null ? comparator.compare(one, another) == 0 : one.equals(another);
  }

  @SuppressWarnings("unchecked")
  private int compareElements(Comparator< ? super T > comparator, T one, T another) {
    // Without a comparator, elements must implement Comparable, otherwise the cast throws
    // ClassCastException.
    return comparator != null ? comparator.compare(one, another) : ((Comparable<T>)one).compareTo(another);
  }

}
