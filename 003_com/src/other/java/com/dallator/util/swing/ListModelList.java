/*
 * Exposes a Swing ListModel as a read-only List. Positional reads and iteration go straight to the
 * model on every call, while indexOf, lastIndexOf and the contains methods delegate to the
 * supplied IndexSearchable. RandomAccess is declared because get is a direct getElementAt call.
 * Every mutating method, subList, and the iterator's add, set and remove throw
 * UnsupportedOperationException.
 */
package com.dallator.util.swing;

import com.dallator.util.IndexSearchable;
import com.dallator.util.SystemUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import javax.swing.ListModel;

public class ListModelList<E> implements List<E>, RandomAccess
{
    private final ListModel<E> model;
    private final IndexSearchable index;

    public ListModelList(ListModel<E> model, IndexSearchable index)
    {
        this.model = model;
        this.index = index;
    }

    public final int size()
    {
        return model.getSize();
    }

    public final boolean isEmpty()
    {
        return model.getSize() == 0;
    }

    /**
     * Valid indexes run from 0 to size - 1; anything else throws IndexOutOfBoundsException naming
     * the index.
     */
    public final E get(int index)
    {
        if ((index < 0) || (index >= model.getSize()))
            throw new IndexOutOfBoundsException("Index " + index + " is not a valid index.");

        return model.getElementAt(index);
    }

    /**
     * null is rejected with NullPointerException before the index is asked; the result is whatever
     * position the index reports, with -1 taken as absent by contains below.
     */
    public final int indexOf(Object o)
    {
        if (o == null)
            throw new NullPointerException();
        else
            return index.indexOf(o);
    }

    public final int lastIndexOf(Object o)
    {
        if (o == null)
            throw new NullPointerException();
        else
            return index.lastIndexOf(o);
    }

    public final boolean contains(Object o)
    {
        if (o == null)
            throw new NullPointerException();

        return index.indexOf(o) != -1;
    }

    /**
     * Checked in iteration order; the loop returns false at the first element the index cannot
     * find, so a later null is not reached.
     */
    public final boolean containsAll(Collection<?> c)
    {
        for (Object o : c)
            if (o == null)
                throw new NullPointerException();
            else if (index.indexOf(o) == -1)
                return false;

        return true;
    }

    public final Object[] toArray()
    {
        return SystemUtils.toArray(model);
    }

    public final Object[] toArray(Object[] array)
    {
        return SystemUtils.toArray(model, array);
    }

    public final Iterator<E> iterator()
    {
        return new ListModelListIterator(model, 0);
    }

    public final ListIterator<E> listIterator()
    {
        return new ListModelListIterator(model, 0);
    }

    /**
     * start may equal size, giving an iterator past the last element: hasNext is false and
     * previous returns the last one.
     */
    public final ListIterator<E> listIterator(int start)
    {
        if ((start < 0) || (start > model.getSize()))
            throw new IndexOutOfBoundsException("Index " + start + " is not a valid index.");

        return new ListModelListIterator(model, start);
    }

    public final List<E> subList(int start, int end)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean add(Object o)
    {
        throw new UnsupportedOperationException();
    }

    public final void add(int index, Object o)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean addAll(Collection<? extends E> c)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean addAll(int index, Collection<? extends E> c)
    {
        throw new UnsupportedOperationException();
    }

    public final E set(int index, Object o)
    {
        throw new UnsupportedOperationException();
    }

    public final E remove(int index)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean remove(Object o)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean removeAll(Collection<?> c)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean retainAll(Collection<?> c)
    {
        throw new UnsupportedOperationException();
    }

    public final void clear()
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Bidirectional cursor sitting between elements: next reads at the cursor then increments,
     * previous decrements then reads. From cursor 2, next returns element 2 and leaves cursor 3;
     * previous then returns element 2 again and leaves cursor 2.
     */
    static final class ListModelListIterator<E> implements ListIterator<E>
    {
        private final ListModel<E> model;
        private int cursor;

        ListModelListIterator(ListModel<E> model, int cursor)
        {
            this.model = model;
            this.cursor = cursor;
        }

        public boolean hasNext()
        {
            // Reads getSize on each call, so a model that grows or shrinks while iterating moves
            // the end point.
            return cursor < model.getSize();
        }

        public E next()
        {
            if (!hasNext())
                throw new NoSuchElementException();

            return model.getElementAt(cursor++);
        }

        public int nextIndex()
        {
            return cursor;
        }

        public boolean hasPrevious()
        {
            return cursor > 0;
        }

        public E previous()
        {
            if (!hasPrevious())
                throw new NoSuchElementException();

            return model.getElementAt(--cursor);
        }

        /**
         * At the start the cursor is 0, so this returns -1 as ListIterator requires.
         */
        public int previousIndex()
        {
            return cursor - 1;
        }

        public void add(Object o)
        {
            throw new UnsupportedOperationException();
        }

        public void set(Object o)
        {
            throw new UnsupportedOperationException();
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
}
