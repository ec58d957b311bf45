/*
 * Exposes a Swing ListModel as a read-only SortedSet. Size, first, last and iteration read the
 * model live on every call, while membership tests go through the supplied IndexSearchable instead
 * of scanning the model. The comparator is only handed back from comparator() and no method here
 * uses it. Every mutating method and every range view throws UnsupportedOperationException.
 */
package com.dallator.util.swing;

import com.dallator.util.IndexSearchable;
import com.dallator.util.SystemUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

import javax.swing.ListModel;

public class ListModelSortedSet<E> implements SortedSet<E>
{
    private final ListModel<E> model;
    private final IndexSearchable index;
    private final Comparator<E> comparator;

    public ListModelSortedSet(ListModel<E> model, IndexSearchable index, Comparator<E> comparator)
    {
        this.model = model;
        this.index = index;
        this.comparator = comparator;
    }

    public final Comparator<E> comparator()
    {
        return comparator;
    }

    public final int size()
    {
        return model.getSize();
    }

    public final boolean isEmpty()
    {
        return size() == 0;
    }

    /**
     * first and last take positions 0 and size - 1 of the model, so they follow the comparator's
     * order only if the model is kept in that order.
     */
    public final E first()
    {
        if (isEmpty())
            throw new NoSuchElementException();

        return model.getElementAt(0);
    }

    public final E last()
    {
        if (isEmpty())
            throw new NoSuchElementException();

        return model.getElementAt(size() - 1);
    }

    /**
     * Nulls are rejected up front; a non-null element counts as present when the index reports any
     * position other than -1.
     */
    public final boolean contains(Object o)
    {
        if (o == null)
            throw new NullPointerException();

        return index.indexOf(o) != -1;
    }

    /**
     * Elements are checked in iteration order and the loop stops at the first one not found, so a
     * null after that point is never reached.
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
        return new ListModelIterator(model, 0);
    }

    public final SortedSet<E> subSet(Object start, Object end)
    {
        throw new UnsupportedOperationException();
    }

    public final SortedSet<E> headSet(Object end)
    {
        throw new UnsupportedOperationException();
    }

    public final SortedSet<E> tailSet(Object start)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean add(Object o)
    {
        throw new UnsupportedOperationException();
    }

    public final boolean addAll(Collection<? extends E> c)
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
     * Forward-only cursor over the model; since hasNext reads getSize on each call, elements added
     * or removed during iteration change where it stops.
     */
    static final class ListModelIterator<E> implements Iterator<E>
    {
        private final ListModel<E> model;
        private int cursor;

        public ListModelIterator(ListModel<E> model, int cursor)
        {
            this.model = model;
            this.cursor = cursor;
        }

        public boolean hasNext()
        {
            return cursor < model.getSize();
        }

        public E next()
        {
            if (!hasNext())
                throw new NoSuchElementException();

            // Returns the element at the current cursor, then advances the cursor by one.
            return model.getElementAt(cursor++);
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
}
