/*
 * Keeps an ordered, growable array of BoundaryContainer entries, each built from a Range passed to
 * add, addAll or set, with count marking how many leading slots are live. Insertion and removal
 * shift the tail with System.arraycopy, and ensureCapacity runs before any write that raises
 * count. Null ranges are skipped rather than stored. Index reads go through checkIndex, while
 * insert positions go through checkInsertIndex, which also admits index == count for appending.
 */
package com.dallator.util.dom;

import java.util.Arrays;

import org.w3c.dom.ranges.Range;

/**
 * VERY much like ArrayList, with the added functionality that it will keep
 * track of the BoundaryContainers of the Ranges in the list. Beware that
 * if you change the Node pointers of a Range that is in a RangeList, the
 * history that was stored with those can easiliy be corrupted.
 *
 */
public class RangeList {

    /**
     * Number of live entries; slots from count upward are null or unused.
     */
    private int count = 0;


    /**
     * Allocated lazily on the first ensureCapacity call, so readers rely on count being zero until
     * then.
     */
    private BoundaryContainer[] containers = null;

    //---Constructors-------------------------------------------------------------------------------
    public RangeList() {
    }

    public RangeList(int initialCapacity) {
        ensureCapacity(initialCapacity);
    }

    public RangeList(Range[] ranges) {
        addAll(ranges);
    }

    //---RangeList----------------------------------------------------------------------------------
    private void ensureCapacity(int capacity) {
        if (containers == null) {
            // The first allocation has at least two slots, so new RangeList(0) still gets an array
            // of length 2.
            containers = new BoundaryContainer[Math.max(capacity, 2)];
        } else if (capacity >= containers.length) {
            BoundaryContainer[] newBc = containers;
            containers = new BoundaryContainer[Math.max(capacity, containers.length * 2)];
            System.arraycopy( newBc, 0, containers, 0, count);
        }
    }

    private void clearFrom(int a) {
        for (int i = a; i < count; i++) {
            containers[i] = null;
        }
    }

    private void checkIndex(int index) {
        if ((index < 0) || (index >= count)) {
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size());
        }
    }

    private void checkInsertIndex(int index) {
        if ((index < 0) || (index > count)) {
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size());
        }
    }

    public BoundaryContainer get(int index) {
        checkIndex(index);
        return containers[index];
    }

    public void add(Range range) {
        add(count, range);
    }

    public void add(int index, Range range) {
        if (range != null) {
            checkInsertIndex(index);
            // count is raised before shifting, so count - 1 - index is the number of old entries
            // at or after index; e.g. count 3, index 1: count becomes 4 and old entries 1 and 2
            // move to slots 2 and 3.
            ensureCapacity(++count);
            if (index < count - 1) {
                System.arraycopy(containers, index, containers, index + 1, count - 1 - index);
            }
            containers[index] = new BoundaryContainer(range);
        }
    }

    public void addAll(Range[] ranges) {
        addAll(count, ranges);
    }

    public void addAll(int index, Range[] ranges) {
        if (ranges != null) {
            int length = ranges.length;
            checkInsertIndex(index);
            // Reserves room for every element of ranges, including nulls that will be skipped.
            ensureCapacity(count+length);
            int move = count - index;
            if (move > 0) {
                // Existing tail entries move up by the full array length. If ranges contains
                // nulls, fewer slots get filled, and the gaps are closed after filling.
                System.arraycopy(containers, index, containers, index + length, move);
            }
            // Ends as the number of null elements skipped, i.e. how far the shifted tail overshot.
            int gap = length;
            for (int i = 0 ; i < length ; i++) {
                if (ranges[i] != null) {
                    count += 1;
                    gap -= 1;
                    containers[index++] = new BoundaryContainer(ranges[i]);
                }
            }
            // Example: two old entries, index 0, ranges {a, null, b}: old entries move to slots 3
            // and 4, a and b fill 0 and 1, gap is 1, so the old entries move back to 2 and 3 and
            // slot 4 is nulled.
            if (gap > 0) {
                System.arraycopy(containers, index + gap, containers, index, move);
                Arrays.fill(containers, count, count + gap, null);
            }
        }
    }

    public void clear() {
        if (containers != null) {
            // Nulls the live slots so their containers can be collected, but keeps the array for
            // reuse.
            clearFrom(0);
        }
        count = 0;
    }

    public boolean contains(Range range) {
        return indexOf(range) >= 0;
    }

    public int indexOf(Range range) {
        if (range != null) {
            for (int i=0; i<count; i++) {
                // Compares with BoundaryContainer.equals, unlike remove(Range), which compares
                // references.
                if (containers[i].equals(range)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

    public int lastIndexOf(Range range) {
        if (range != null) {
            for (int i=count-1; i>=0; i--) {
                if (containers[i].equals(range)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public Range remove(int index) {
        checkIndex(index);
        BoundaryContainer container = containers[index];
        if (index < count-1) {
            System.arraycopy(containers, index+1, containers, index, count-index-1);
        }
        // Nulling the vacated last slot keeps every slot beyond count empty.
        containers[--count] = null;
        return container;
    }

    public boolean remove(Range range) {
        boolean result = false;
        if (range != null) {
            for (int i=0; i<count; i++) {
                // Reference comparison: matches only the stored container object itself, such as
                // one returned by get, and removes just the first such entry.
                if (containers[i] == range) {
                    remove(i);
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean removeAll(Range[] ranges) {
        boolean updated = false;
        if (ranges != null) {
            // Each element of ranges removes at most one entry; the result is true if any removal
            // happened.
            for (int i=ranges.length-1; i>=0; i--) {
                updated |= remove(ranges[i]);
            }
        }
        return updated;
    }

    public BoundaryContainer set(int index, Range range) {
        checkIndex(index);
        BoundaryContainer container = null;
        // A null range deletes the entry, and the method then returns null rather than the
        // replaced container.
        if (range == null) {
            remove(index);
        } else {
            container = containers[index];
            containers[index] = new BoundaryContainer(range);
        }
        return container;
    }

    public int size() {
        return count;
    }

    public BoundaryContainer[] toArray() {
        return toArray(null);
    }

    public BoundaryContainer[] toArray(BoundaryContainer[] array) {
        // A null or too-small array is replaced; a larger one gets null in the slot right after
        // the last entry, as the Collection.toArray convention does.
        if ((array == null) || (array.length < count)) {
            array = new BoundaryContainer[count];
        } else {
            if (array.length > count) {
                array[count] = null;
            }
        }
        for (int i=count-1; i>=0; i--) {
            // Each entry is copied into a new BoundaryContainer, so the returned array never holds
            // the list's own entry objects.
            array[i] = new BoundaryContainer(containers[i]);
        }
        return array;
    }

    public boolean equals(Object o) {
        if (o instanceof RangeList) {
            return equals((RangeList)o);
        } else {
            return false;
        }
    }

    public boolean equals(RangeList l) {
        boolean result = l == this;
        // Equal only with the same count and pairwise-equal entries in the same order; the same
        // instance is equal at once.
        if (!result && (l != null) && (l.count == count)) {
            result = true;
            for (int i=count-1; i>=0; i--) {
                if (!containers[i].equals(l.containers[i])) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(91);
        for (int i=0; i<count; i++) {
            buffer.append('[').append(containers[i]).append(']');
            if (i < count-1) {
                buffer.append(",\n ");
            }
        }
        buffer.append(']');
        return buffer.toString();
    }
}
