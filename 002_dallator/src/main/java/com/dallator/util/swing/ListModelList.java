/*
 * Positional reads such as size, get and the iterators go straight to the model. Equality lookups
 * are handed to a separate IndexSearchable supplied by the caller. Iterators come from a nested
 * cursor that reads the model through its index on every step.
 */
package com.dallator.util.swing;

import com.dallator.util.GeneralUtils;
import com.dallator.util.IndexSearchable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import javax.swing.ListModel;

/**
 * Read-only List view over a ListModel; size and elements are read from the model on every call,
 * so the list follows the model's changes. Lookups go through the IndexSearchable, and every mutator
 * throws UnsupportedOperationException.
 */
public class ListModelList implements List, RandomAccess {

	private final ListModel model;
	/**
	 * Answers indexOf, lastIndexOf, contains and containsAll without scanning the model, so it has
	 * to hold the same elements in the same order as the model.
	 */
	private final IndexSearchable backing;

	public ListModelList(ListModel model, IndexSearchable backing) {
		this.model = model;
		this.backing = backing;
	}

	public final int size() {
		return model.getSize();
	}

	public final boolean isEmpty() {
		return model.getSize() == 0;
	}
	
	public final boolean hasElements() {
		return model.getSize() > 0;
	}

	public final Object get(int index) {
		// Checks bounds here, so a bad index raises IndexOutOfBoundsException whatever the model
		// itself would do with it.
		if (index >= 0 && index < model.getSize()) {
			return model.getElementAt(index);
		} else {
			throw new IndexOutOfBoundsException("Index " + index + " is not a valid index.");
		}
	}

	public final int indexOf(Object o) {
		// Null is refused with NullPointerException rather than passed to the backing search, as
		// List allows for lists that reject null elements.
		if (o == null) {
			throw new NullPointerException();
		} else {
			return backing.indexOf(o);
		}
	}

	public final int lastIndexOf(Object o) {
		if (o == null) {
			throw new NullPointerException();
		} else {
			return backing.lastIndexOf(o);
		}
	}

	public final boolean contains(Object o) {
		if (o == null) {
			throw new NullPointerException();
		} else {
			return backing.indexOf(o) != -1;
		}
	}

	public final boolean containsAll(Collection c) {
		Object o;
		// Stops at the first element that is not found. A null before that point throws, but a
		// null after a missing element is never reached.
		for (Iterator i = c.iterator(); i.hasNext();) {
			o = i.next();
			if (o == null) {
				throw new NullPointerException();
			} else if (backing.indexOf(o) == -1) {
				return false;
			}
		}
		return true;
	}

	public final Object[] toArray() {
		return GeneralUtils.toObjectArray(model);
	}

	public final Object[] toArray(Object[] a) {
		return GeneralUtils.copyToArray(model, a);
	}

	public final Iterator iterator() {
		return new ListModelIterator(model, 0);
	}

	public final ListIterator listIterator() {
		return new ListModelIterator(model, 0);
	}

	public final ListIterator listIterator(int index) {
		// The index may equal the size, which puts the cursor after the last element so that the
		// first previous() call returns that element.
		if (index >= 0 && index <= model.getSize()) {
			return new ListModelIterator(model, index);
		} else {
			throw new IndexOutOfBoundsException("Index " + index + " is not a valid index.");
		}
	}

	public final List subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

	public final boolean add(Object o) {
		throw new UnsupportedOperationException();
	}

	public final void add(int index, Object element) {
		throw new UnsupportedOperationException();
	}

	public final boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public final boolean addAll(int index, Collection c) {
		throw new UnsupportedOperationException();
	}

	public final Object set(int index, Object element) {
		throw new UnsupportedOperationException();
	}

	public final Object remove(int index) {
		throw new UnsupportedOperationException();
	}

	public final boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	public final boolean removeAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public final boolean retainAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public final void clear() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The cursor sits between elements: index is the position next() will read, and previous()
	 * steps back before reading, so next followed by previous returns the same element twice. The
	 * size is read again on each hasNext, so the model growing or shrinking shows up during
	 * iteration without ConcurrentModificationException.
	 */
	static final class ListModelIterator implements ListIterator {

		private final ListModel model;
		private int index;

		ListModelIterator(ListModel model, int index) {
			this.model = model;
			this.index = index;
		}

		public boolean hasNext() {
			return index < model.getSize();
		}

		public Object next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return model.getElementAt(index++);
		}

		public int nextIndex() {
			return index;
		}

		public boolean hasPrevious() {
			return index > 0;
		}

		public Object previous() {
			if (!hasPrevious()) {
				throw new NoSuchElementException();
			}
			return model.getElementAt(--index);
		}

		public int previousIndex() {
			// At the start this is -1, as the ListIterator contract requires.
			return index - 1;
		}

		public void add(Object o) {
			throw new UnsupportedOperationException();
		}

		public void set(Object o) {
			throw new UnsupportedOperationException();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
