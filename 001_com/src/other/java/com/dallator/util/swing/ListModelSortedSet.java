package com.dallator.util.swing;

import com.dallator.util.Indexable;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

import javax.swing.ListModel;

/**
 * Read-only <code>java.util.SortedSet</code> view of a
 * <code>javax.swing.ListModel</code>. All modification and sub set
 * operations throw an <code>java.lang.UnsupportedOperationException</code>.
 *
 * @see "javax.swing.ListModel"
 * @see "java.util.SortedSet"
 * @see ListModelList
 */
public class ListModelSortedSet extends ListModelList implements SortedSet {

    private final Comparator comparator ;


    // BASIC CLASS FUNCTIONALITY


    /**
     * Creates a new sorted set view of the given model.
     *
     * @param model the model providing the elements.
     *
     * @param indexable used for index searching.
     *
     * @param comparator the comparator returned by {@link #comparator()}.
     */
    public ListModelSortedSet(ListModel model, Indexable indexable, Comparator comparator) {
        // The comparator is only reported; the model's order is trusted to match it and is not
        // checked.
        super(model, indexable) ;
        this.comparator = comparator ;
    }


    // OPERATIONS INHERITED FROM SORTEDSET


    /**
     * @see java.util.SortedSet#comparator()
     */
    public final Comparator comparator() {
        return comparator ;
    }

    /**
     * @see java.util.SortedSet#first()
     */
    public final Object first() {
        if (isEmpty()) {
            throw new NoSuchElementException() ;
        }

        // first and last read the model's ends, so they are correct only if the model is already
        // sorted.
        return get(0) ;
    }

    /**
     * @see java.util.SortedSet#last()
     */
    public final Object last() {
        if (isEmpty()) {
            throw new NoSuchElementException() ;
        }

        return get(size() - 1) ;
    }

    /**
     * @see java.util.SortedSet#subSet(Object, Object)
     */
    public final SortedSet subSet(Object fromElement, Object toElement) {
        throw new UnsupportedOperationException() ;
    }

    /**
     * @see java.util.SortedSet#headSet(Object)
     */
    public final SortedSet headSet(Object toElement) {
        throw new UnsupportedOperationException() ;
    }

    /**
     * @see java.util.SortedSet#tailSet(Object)
     */
    public final SortedSet tailSet(Object fromElement) {
        throw new UnsupportedOperationException() ;
    }

}
