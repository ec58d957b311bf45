/*
 * Exposes a list model as a SortedSet whose comparator is the one given at construction. first and
 * last read positions 0 and size() - 1 through the inherited list view, and the range views are
 * not supported.
 */
package com.dallator.util.swing;

import com.dallator.util.IndexSearchable;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

import javax.swing.ListModel;

/**
 * A model with unique elements, sorted according to a comparator.
 */
public class SortedListModelSet extends ListModelList implements SortedSet {
    /**
     * Only stored and returned here; this class never compares elements with it.
     */
    private final Comparator sortOrder;

    public SortedListModelSet(ListModel model, IndexSearchable lookup, Comparator sortOrder) {
        super(model, lookup);
        this.sortOrder = sortOrder;
    }

    public final Comparator comparator() {
        return sortOrder;
    }

    /**
     * Both ends throw NoSuchElementException on an empty model rather than returning null.
     */
    public final Object first() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return get(0);
    }

    public final Object last() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return get(size() - 1);
    }

    /**
     * All three range views throw UnsupportedOperationException for any arguments.
     */
    public final SortedSet subSet(Object fromElement, Object toElement) {
        throw new UnsupportedOperationException();
    }

    public final SortedSet headSet(Object toElement) {
        throw new UnsupportedOperationException();
    }

    public final SortedSet tailSet(Object fromElement) {
        throw new UnsupportedOperationException();
    }
}
