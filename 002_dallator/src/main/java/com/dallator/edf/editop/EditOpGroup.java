package com.dallator.edf.editop;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.ranges.Range;

/**
 * An <code>EditOpGroup</code> holds a collection of <code>EditFilter</code>
 * objects and matches a range when any of them does.
 * <p>
 * For iterating, the class can provide a snapshot of the collection as an array.
 */

public class EditOpGroup implements EditFilter {

    // ------------------------------------------------------------------------
    // Instance Variables
    // ------------------------------------------------------------------------

    private ArrayList ops;
    private EditOpSnapshot snapshot;



    // ------------------------------------------------------------------------
    // Methods - Describing and Accessing
    // ------------------------------------------------------------------------

    /**
     * Adds an EditFilter to the group.
     *
     * @param filter EditFilter
     */
    public boolean add(EditFilter filter) {
        boolean result;
        if (filter != null) {
            // On first add there is no snapshot of a non-null list to drop, but a snapshot taken
            // while empty would hold null and go stale; adds after that clear it.
            if (ops == null) {
                ops = new ArrayList<>();
            }
            else {
                snapshot = null;
            }
            result = ops.add(filter);
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Adds all EditFilters within another group.
     *
     * @param group EditOpGroup
     */
    public boolean addAll(EditOpGroup group) {
        boolean result = false;
        int size = group.size();
        for (int i = 0; i < size; i++) {
            EditFilter filter = group.get(i);
            result |= add(filter);
        }
        return result;
    }

    /**
     * Removes an EditFilter from the group.
     *
     * @param filter EditFilter
     */
    public boolean remove(EditFilter filter) {
        boolean result;
        if (ops != null) {
            if (filter != null) {
                result = false;
                for (int i = 0, end = ops.size(); i < end; i++) {
                    Object test = ops.get(i);
                    if (test == filter) {
                        ops.remove(i);
                        if (ops.isEmpty()) {
                            ops = null;
                        }
                        snapshot = null;
                        result = true;
                        break;
                    }
                }
            }
            else {
                result = false;
            }
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Removes all content.
     *
     * @return boolean
     */
    public boolean clear() {
        boolean result;
        if (ops != null) {
            ops.clear();
            ops = null;
            snapshot = null;
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Returns the number of entries in the group.
     *
     * @return int
     */
    public int size() {
        int result;
        if (ops != null) {
            result = ops.size();
        }
        else {
            result = 0;
        }
        return result;
    }

    /**
     * Returns the i-th entry, or null if the group is empty.
     *
     * @param index
     *
     * @return EditFilter
     */
    public EditFilter get(int index) {
        EditFilter result;
        if (ops != null) {
            result = (EditFilter) ops.get(index);
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Returns a snapshot representation of the current contents
     * of the group.
     *
     * @return EditFilter
     */
    public EditFilter takeSnapshot() {
        if (snapshot == null) {
            snapshot = new EditOpSnapshot(ops);
        }
        return snapshot;
    }



    // ------------------------------------------------------------------------
    // Methods - EditFilter API
    // ------------------------------------------------------------------------

    /**
     * Returns <code>true</code> when any of the filters matches the range.
     *
     * @param rng Range
     *
     * @return boolean
     */
    @Override
    public boolean matches(Range rng) {
        boolean result;
        if (rng != null) {
            if (ops != null) {
                result = false;
                int size = ops.size();
                for (int i = 0; i < size; i++) {
                    EditFilter filter = (EditFilter) ops.get(i);
                    if (filter.matches(rng)) {
                        result = true;
                        break;
                    }
                }
            }
            else {
                result = false;
            }
        }
        else {
            result = false;
        }
        return result;
    }



    // ------------------------------------------------------------------------
    // Inner Classes
    // ------------------------------------------------------------------------

    /**
     * The array snapshot representation of an EditOpGroup.
     */

    private static final class EditOpSnapshot implements EditFilter {

        // --------------------------------------------------------------------
        // Instance Variables
        // --------------------------------------------------------------------

        private final EditFilter[] ops;



        // --------------------------------------------------------------------
        // Methods - Construction
        // --------------------------------------------------------------------

        public EditOpSnapshot(List values) {
            // Copies the list into an array so later changes to the group do not affect iteration.
            super();
            if (values != null) {
                ops = (EditFilter[]) values.toArray(new EditFilter[values.size()]);
            }
            else {
                ops = null;
            }
        }



        // --------------------------------------------------------------------
        // Methods - EditFilter API
        // --------------------------------------------------------------------

        /**
         * Returns <code>true</code> when any of the filters matches the range.
         *
         * @param rng Range
         *
         * @return boolean
         */
        @Override
        public boolean matches(Range rng) {
            boolean result;
            if (rng != null) {
                if (ops != null) {
                    result = false;
                    for (int i = 0, size = ops.length; i < size; i++) {
                        EditFilter filter = ops[i];
                        if (filter.matches(rng)) {
                            result = true;
                            break;
                        }
                    }
                }
                else {
                    result = false;
                }
            }
            else {
                result = false;
            }
            return result;
        }
    }
}
