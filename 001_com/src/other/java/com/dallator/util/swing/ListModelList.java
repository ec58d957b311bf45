/*
 * Presents a ListModel as a read-only java.util.List that reads the model on every call, so size
 * and elements follow later changes to the model. Searches (indexOf, lastIndexOf, contains,
 * containsAll) are handed to the Indexable given at construction instead of scanning the model,
 * and each rejects null elements with NullPointerException. Iteration goes through
 * ElementCollectionIterator, a cursor that reads the same model by index. subList and every
 * modifying method throw UnsupportedOperationException, so the view never changes the model.
 */
package com.dallator.util.swing;

import com.dallator.util.Indexable;
import com.dallator.util.SystemToolkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import javax.swing.ListModel;

/**
 * Read-only <code>java.util.List</code> view of a
 * <code>javax.swing.ListModel</code>. All modification operations throw an
 * <code>java.lang.UnsupportedOperationException</code>.
 *
 * @see "javax.swing.ListModel"
 * @see "java.util.List"
 */
public class ListModelList implements List, RandomAccess {

    private final ListModel model ;
    /**
     * Nothing here checks that the indexable searches the same elements as the model; search
     * results rely on the two agreeing.
     */
    private final Indexable indexable ;


    // BASIC CLASS FUNCTIONALITY


    /**
     * Creates a new list view of the given model.
     *
     * @param model the model providing the elements.
     *
     * @param indexable used for index searching.
     */
    public ListModelList(ListModel model, Indexable indexable) {
        super() ;
        this.model = model ;
        this.indexable = indexable ;
    }


    // INHERITED METHODS


    /**
     * @see java.util.List#size()
     */
    public final int size() {
        return model.getSize() ;
    }

    /**
     * @see java.util.List#isEmpty()
     */
    public final boolean isEmpty() {
        return model.getSize() == 0 ;
    }

    /**
     * Returns whether the model contains at least one element.
     */
    public final boolean hasContent() {
        // The exact opposite of isEmpty, offered as a positive test.
        return model.getSize() > 0 ;
    }

    /**
     * @see java.util.List#get(int)
     */
    public final Object get(int index) {
        // Bounds are checked against the current model size: with three elements get(2) returns
        // the last one and get(3) throws.
        if ((index < 0) || (index >= model.getSize())) {
            throw new IndexOutOfBoundsException("Index "+index+" is not a valid index.") ;
        }
        else {
            return model.getElementAt(index) ;
        }
    }

    /**
     * @see java.util.List#indexOf(Object)
     */
    public final int indexOf(Object element) {
        // Null is rejected before reaching the indexable, so indexOf(null) throws instead of
        // returning -1; lastIndexOf and contains do the same.
        if (element == null) {
            throw new NullPointerException() ;
        }
        return indexable.indexOf(element) ;
    }

    /**
     * @see java.util.List#lastIndexOf(Object)
     */
    public final int lastIndexOf(Object element) {
        if (element == null) {
            throw new NullPointerException() ;
        }
        return indexable.lastIndexOf(element) ;
    }

    /**
     * @see java.util.Collection#contains(Object)
     */
    public final boolean contains(Object element) {
        if (element == null) {
            throw new NullPointerException() ;
        }
        // An index of -1 from the indexable means the element was not found.
        return indexable.indexOf(element) != -1 ;
    }

    /**
     * @see java.util.Collection#containsAll(Collection)
     */
    public final boolean containsAll(Collection c) {
        // Stops at the first element the indexable cannot find and returns false, so a null after
        // it is never reached; an empty collection yields true.
        Iterator iterator = c.iterator() ;
        while (iterator.hasNext()) {
            Object object = iterator.next() ;
            if (object == null) {
                throw new NullPointerException() ;
            }
            if (indexable.indexOf(object) == -1) {
                return false ;
            }
        }
        return true ;
    }

    /**
     * @see java.util.List#toArray()
     */
    public final Object[] toArray() {
        // Both toArray forms pass the model to SystemToolkit helpers.
        return SystemToolkit.listModelToArray(model) ;
    }

    /**
     * @see java.util.List#toArray(Object[])
     */
    public final Object[] toArray(Object[] objects) {
        return SystemToolkit.listModelToArray(model, objects) ;
    }

    /**
     * @see java.util.List#iterator()
     */
    public final Iterator iterator() {
        // iterator and listIterator both start before the first element.
        return new ElementCollectionIterator(model, 0) ;
    }

    /**
     * @see java.util.List#listIterator()
     */
    public final ListIterator listIterator() {
        return new ElementCollectionIterator(model, 0) ;
    }

    /**
     * @see java.util.List#listIterator(int)
     */
    public final ListIterator listIterator(int index) {
        // Unlike get, the index may equal the size: with three elements listIterator(3) starts
        // after the last one, hasNext is false and previous returns element 2.
        if ((index < 0) || (index > model.getSize())) {
            throw new IndexOutOfBoundsException("Index "+index+" is not a valid index.") ;
        }
        else {
            return new ElementCollectionIterator(model, index) ;
        }
    }

    /**
     * @see java.util.List#subList(int, int)
     */
    public final List subList(int fromIndex, int toIndex) {
        // Sub lists are not offered, even for reading.
        throw new UnsupportedOperationException() ;
    }


    // MODIFICATION OPERATIONS


    /**
     * @see java.util.List#add(Object)
     */
    public final boolean add(Object element) {
        // add, addAll, set, remove, removeAll, retainAll and clear all throw whatever their
        // arguments.
        throw new UnsupportedOperationException() ;
    }

    /**
     * @see java.util.List#add(int, Object)
     */
    public final void add(int index, Object element) {
        throw new UnsupportedOperationException() ;
    }

    /**
     * @see java.util.List#addAll(Collection)
     */
    public final boolean addAll(Collection c) {
        throw new UnsupportedOperationException() ;
    }

    /**
     * @see java.util.List#addAll(int, Collection)
     */
    public final boolean addAll(int index, Collection c) {
        throw new UnsupportedOperationException() ;
    }

    /**
     * @see java.util.List#set(int, Object)
     */
    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException() ;
    }

    /**
     * @see java.util.List#remove(int)
     */
    public final Object remove(int index) {
        throw new UnsupportedOperationException() ;
    }

    /**
     * @see java.util.List#remove(Object)
     */
    public final boolean remove(Object o) {
        throw new UnsupportedOperationException() ;
    }

    /**
     * @see java.util.List#removeAll(Collection)
     */
    public final boolean removeAll(Collection c) {
        throw new UnsupportedOperationException() ;
    }

    /**
     * @see java.util.List#retainAll(Collection)
     */
    public final boolean retainAll(Collection c) {
        throw new UnsupportedOperationException() ;
    }

    /**
     * @see java.util.List#clear()
     */
    public final void clear() {
        throw new UnsupportedOperationException() ;
    }


    // LIST ITERATOR


    static final class ElementCollectionIterator implements ListIterator {

        private final ListModel model ;
        /**
         * position is the cursor between elements: next returns the element at position and then
         * increments it, previous decrements it and then returns that element. Example: at
         * position 2, next returns element 2 and moves to 3; previous then returns element 2
         * again.
         */
        private int position = 0 ;


        // BASIC CLASS FUNCTIONALITY


        ElementCollectionIterator(ListModel model, int position) {
            super() ;
            this.model = model ;
            this.position = position ;
        }


        // ITERATOR INTERFACE


        public boolean hasNext() {
            // Checked against the live size, so elements added to the model during iteration are
            // reached and removed ones end it early.
            return position < model.getSize() ;
        }

        public Object next() {
            if (hasNext()) {
                return model.getElementAt(position++) ;
            }
            else {
                throw new NoSuchElementException() ;
            }
        }

        public int nextIndex() {
            return position ;
        }

        public boolean hasPrevious() {
            return position > 0 ;
        }

        public Object previous() {
            if (hasPrevious()) {
                return model.getElementAt(--position) ;
            }
            else {
                throw new NoSuchElementException() ;
            }
        }

        public int previousIndex() {
            // At the start, position 0, this returns -1.
            return position - 1 ;
        }

        /**
         * The iterator cannot change the model: add, set and remove all throw.
         */
        public void add(Object element) {
            throw new UnsupportedOperationException() ;
        }

        public void set(Object element) {
            throw new UnsupportedOperationException() ;
        }

        public void remove() {
            throw new UnsupportedOperationException() ;
        }

    }

}
