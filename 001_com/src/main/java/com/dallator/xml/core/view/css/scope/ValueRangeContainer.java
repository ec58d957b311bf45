package com.dallator.xml.core.view.css.scope;

import com.dallator.util.SortedList;
import com.dallator.xml.core.view.css.BoxViewNode;

import java.util.Comparator;

/**
 * Manages a list of ValueRanges that can be traversed during cascade.
 *
 */
public class ValueRangeContainer {

    /**
     * The initial (at scope start) value for the cascade.
     * In most cases this will be <code>null</code>.
     * Prominent exception is the CounterValueRange, in which the
     * startValue holds the previous (ancestor) counter
     * (e.g. for box &lt;li&gt; it would be the counter of &lt;ol&gt;).
     */
    protected ValueRange startValue = null;

    /**
     * An ordered list of ValueRanges.
     */
    protected SortedList valueRanges = null;

    /**
     * The container's scope or
     * <code>null</code> if no scope is associated with this range container.
     */
    protected Scope scope = null;

    private static final boolean DEBUG = false;

    /**
     * @param scope the scope that owns this container
     */
    public ValueRangeContainer(Scope scope) {
        this.scope = scope;
    }

    /**
     * Removes ranges from the last index down to the first, so each index stays valid as elements
     * are removed. No notifications are sent.
     */
    void clear() {
        if (valueRanges != null) {
            int size = valueRanges.size();
            if (size < 1) {
                return;
            }
            for (int i = size-1; i>= 0; i--) {
                removeRangeAt(i);
            }
        }
    }

    /**
     * @return startValue the initial (at scope start) value for the cascade.
     * In most cases this will be <code>null</code>
     */
    public ValueRange getStartValue() {
        return startValue;
    }

    /**
     * @param startValue the startValue to set
     * In most cases this will be <code>null</code>
     */
    public void setStartValue(ValueRange startValue) {
        // Detaches the old start value before the new one is attached. The new value must not be
        // null, or this throws.
        if (this.startValue != null) {
            this.startValue.setValueRangeContainer(null);
            this.startValue.setDirty(false);
        }
        this.startValue = startValue;
        this.startValue.setValueRangeContainer(this);
        this.startValue.setDirty(true);
        /* when setting start value, we must notify scope */
        notifyChange(startValue);
    }

    /**
     * Adds the specified ValueRange to this container in sorted order.
     * The added value range registers its box change listener.
     * @param range the ValueRange to be added.
     * @return <code>true</code> if the range was added to
     * this container, <code>false</code> otherwise.
     */
    public boolean add(ValueRange range) {
        if (valueRanges == null) {
            initValueRanges();
        } else {
            verify();
        }
        // Ranges are kept sorted by their start box through ValueRangeComparator.
        boolean toBeChanged = valueRanges.add(range);
        assert toBeChanged;
        if (toBeChanged) {
            // The container must be set before registerListener runs, because registration finds
            // the scope through the container.
            range.setValueRangeContainer(this);
            range.registerListener();
            // The value is recomputed before users are notified, so they see the current value.
            range.recomputeValue();
            notifyChange(range);
        }
        return toBeChanged;
    }

    /**
     * Removes the first occurrence of the specified range from the container.
     * This method will not remove the specified range from the scope !
     * The scope info will be updated only !
     * @param range the range to be remove from the container
     * @return <code>true</code> if the range has been removed.
     */
    public boolean remove(ValueRange range) {
        // Identity search. Two different ranges with equal content are never confused with each
        // other.
        verify();
        int index = -1;
        /* search the index of the identical range */
        for (int i=0; i<valueRanges.size(); i++) {
            ValueRange valueRange = (ValueRange) valueRanges.get(i);
            if (valueRange == range) {
                index = i;
                break;
            }
        }
        // Throws if the list was never created. In that case remove(int) is reached only with -1,
        // which returns null.
        return remove(index) != null;
    }

    /**
     * Removes the range at specified index and returns it.
     * @param index the index to remove
     * @return ValueRange the range that has been removed.
     */
    public ValueRange remove(int index) {
        if (valueRanges == null) {
            return null;
        }
        ValueRange range = removeRangeAt(index);
        if (range != null) {
            // After removal, the range that followed now sits at this index, and updates start
            // from it. Removing the last range notifies target users only.
            if (index < valueRanges.size()) {
                notifyChange((ValueRange)valueRanges.get(index), true);
            } else {
                notifyChange(null, false);
            }
        }
        return range;
    }

    private ValueRange removeRangeAt(int index) {
        if (index != -1) {
            ValueRange range = (ValueRange) valueRanges.remove(index);
            if (range != null) {
                /* this value range has not more associated container !
                 * has not more registered Box Change Listener !
                 */
                range.unregisterListener();
                range.setValueRangeContainer(null);
            }
            return range;
        }
         return null;
    }

    /**
     * Returns the specified value range or <code>null</code>
     * if the specified index is not valid.
     * @param index the index of the value range to be returned.
     * @return the value range at the specified index or <code>null</code>
     * if no such index exists within the container.
     */
    public ValueRange get(int index) {
        // Any index outside the range 0 to size-1 returns null instead of throwing.
        if (valueRanges == null || valueRanges.isEmpty() ||
                index <= -1 || index >= valueRanges.size()) {
            return null;
        }
        return (ValueRange) valueRanges.get(index);
    }

    /**
     * Indicates if this container is empty or not.
     * @return <code>true</code> if this container has no any
     * value ranges to be traversed during cascade.
     * <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        verify();
        return valueRanges == null
            ? true
            : valueRanges.isEmpty();
    }

    /** returns the size of this container
     * @return int size of this container
     */
    public int size() {
        verify();
        return valueRanges == null
            ? 0
            : valueRanges.size();
    }

    /**
     * Returns the index for the specified range or
     * <code>-1</code> if there is no such range within the container.
     * @param range the ValueRange
     * @return the index of the specified range or <code>-1</code>
     * if there is no such range within the container.
     */
    public int indexOf(ValueRange range) {
        // Throws if no range was ever added.
        return valueRanges.indexOf(range);
    }

    /**
     * Compares the specified node with the very first range of
     * this container.
     * @param node the BoxViewNode to be compared with the first node
     * of the very first range in this container.
     * @return an integer less than zero, zero or greater than zero as the
     * specified object is greater than, equal to or less than the specified
     * node
     */
    public int relationToScopeStart(BoxViewNode node) {
        if (isEmpty()) {
            // An empty container reports every node as lying before the scope start.
            return -1;
        }
        ValueRange firstRange = get(0);
        return node.compareTo(firstRange.getRangeStart());
    }

    /**
     * Returns the index of the range that starts at the specified box or,
     * if there is none, the index of the last range starting before it.
     * @param boxToFind the node to test
     * @return the index of the matching range or -1 if no range starts
     * at or before the node.
     */
    protected int getIndexForBox(BoxViewNode boxToFind) {
        int numValues = this.size();
        if (numValues <= 0) {
            return -1;
        }
        int index = -1;
        // Starting imin at -1 makes -1 the result when the box lies before every range start.
        int imin = -1;
        int imax = numValues - 1;

        // Continue search while [imin,imax] is not empty
        while (imax >= imin) {
            // Calculate the midpoint for roughly equal partition
            index = (imin + imax + 1) >> 1;

            ValueRange vr = this.get(index);
            // Try to find the first occurrence of the key of interest.
            int n = boxToFind.compareTo(vr.getRangeStart());
            if (n == 0) {
                //found
                return index;
            }
            else if (n > 0) {
                // Change min index to search upper subarray
                imin = index;
            }
            else {
                // Change max index to search lower subarray
                imax = index - 1;
            }
            // The loop stops when the interval collapses. In that case imin holds the last range
            // starting before the box.
            if (imin >= imax) {
                break;
            }
        }
        return imin;
    }

    /**
     * Returns the index of the first independent range after the specified
     * range, or the size of this container if there is none.
     * If the range is not found or is the last one, its own index is returned.
     * @return the index of the first independent range after the specified range.
     */
    public int getIndexOfLastDependentRange(ValueRange range) {
        if (valueRanges == null) {
            return -1;
        }
        int index = valueRanges.indexOf(range);
        int numValues = valueRanges.size();
        // An unknown range returns -1, and the last range returns its own index.
        if (index <= -1 || index+1 >= numValues) {
            return index;
        }
        int i = index;
        while(++i < numValues) {
            ValueRange nextRange = (ValueRange)valueRanges.get(i);
            if (nextRange.isIndependent()) {
                /* next range is independent (maybe null value range) */
                return i;
            }
        }
        // No independent range follows, so this returns numValues. The caller treats that as out
        // of range.
        return i;
    }

    /**
     * A value change has been detected.
     * If the scope has users, a scope update event will be
     * triggered.
     * @param range the value range that has been changed.
     */
    public void notifyChange(ValueRange range) {
        // Events are built only when someone is listening, which avoids work for scopes nobody
        // observes.
        ScopeUserContainer suc = scope.getScopeUserContainer();
        if (suc != null && !suc.isEmpty()) {
            ScopeUpdateEvent sue = new ScopeUpdateEvent(scope, range);
            suc.notifyUser(sue);
        }
    }

    /**
     * A value change has been detected.
     * If the scope has users, a scope update event will be
     * triggered.
     * @param range the value range that has been changed.
     * @param warnChildrenScope <code>true</code> to notify all users,
     * <code>false</code> to notify the target users only.
     */
    public void notifyChange(ValueRange range, boolean warnChildrenScope) {
        ScopeUserContainer suc = scope.getScopeUserContainer();
        if (suc != null && !suc.isEmpty()) {
            ScopeUpdateEvent sue = new ScopeUpdateEvent(scope, range);
            if (warnChildrenScope) {
                suc.notifyUser(sue);
            } else {
                suc.notifyTargetUser(sue);
            }
        }
    }

    public Scope getScope() {
        return scope;
    }

    /** Consistency check hook; performs no checks. */
    private void verify() {
    }

    private void initValueRanges() {
        Comparator c = new ValueRangeComparator();
        this.valueRanges = new SortedList(c);
    }

    private static class ValueRangeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // Nulls and non-range objects compare as equal.
            if (o1 != null && o2 != null && (o1 instanceof ValueRange) &&
                    (o2 instanceof ValueRange)) {
                ValueRange vrange1 = (ValueRange) o1;
                ValueRange vrange2 = (ValueRange) o2;
                return vrange1.compareTo(vrange2);
            } else {
                return 0;
            }
        }
    }

}
