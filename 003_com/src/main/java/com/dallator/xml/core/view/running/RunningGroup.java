package com.dallator.xml.core.view.running;

import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.NodeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * One running-element name's elements in document order.
 *
 * <p>Holds a {@code LinkedHashMap} of slot records for put/remove/contains and
 * lazily keeps a sorted {@code Element[]} view for queries.</p>
 *
 * <p>{@link #put}/{@link #remove} only mark the view dirty; the next query
 * re-sorts it once.  Elements sort by {@link NodeUtils#DOCUMENT_ORDER_COMPARATOR};
 * an element's position is its parent and its node {@link NodeUtils#getIndex index}.</p>
 */
public final class RunningGroup<V> {

    /** {@link #binarySearch} result for a position that cannot be compared. */
    private static final int NOT_FOUND = Integer.MIN_VALUE;

    /**
     * A zero-length array has no slots to write, so one instance serves every group.
     */
    private static final Element[] EMPTY = new Element[0];

    private final String name;

    /** Members with their slots. */
    private final LinkedHashMap<Element, Slot<V>> slots = new LinkedHashMap<Element, Slot<V>>();

    /** Whether {@code ordered} is up to date; it is null while it is not. */
    private boolean sorted = true;
    /**
     * The group starts clean, with an empty view that matches the empty slot map.
     */
    private Element[] ordered = com.dallator.xml.core.view.running.RunningGroup.EMPTY;

    public RunningGroup(final String name) {
        this.name = Objects.requireNonNull(name);
    }

    public String getName() {
        return name;
    }

    public boolean isEmpty() {
        return slots.isEmpty();
    }

    public int size() {
        return slots.size();
    }

    // ------------------------------------------------------------------
    // Whole-group document order
    // ------------------------------------------------------------------

    /** First element in document order, null if empty. */
    public Element first() {
        refresh();
        return ordered.length>0 ? ordered[0] : null;
    }

    /** Last element in document order, null if empty. */
    public Element last() {
        refresh();
        return ordered.length>0 ? ordered[ordered.length-1] : null;
    }

    /** Element after {@code ref} in group order, null if {@code ref} is last or unindexed. */
    public Element next(final Element ref) {
        final int idx = indexOf(ref);
        // indexOf has refreshed the view, so ordered is non-null here. The bound excludes the last
        // element, and -1 for a non-member fails idx>=0.
        return idx>=0 && idx<ordered.length-1 ? ordered[idx+1] : null;
    }

    /** Element before {@code ref} in group order, null if {@code ref} is first or unindexed. */
    public Element previous(final Element ref) {
        final int idx = indexOf(ref);
        return idx>0 ? ordered[idx-1] : null;
    }

    /** First non-null {@code finder.apply} in document order, null if none / empty. */
    public <R> R findFirst(final Function<Element, R> finder) {
        refresh();
        return searchForward(finder, 0);
    }

    /** Last non-null {@code finder.apply} in document order, null if none / empty. */
    public <R> R findLast(final Function<Element, R> finder) {
        refresh();
        // For an empty group, from is -1, so the loop does not run and null is returned.
        return searchBackward(finder, ordered.length - 1);
    }

    /** First non-null {@code finder.apply} after {@code ref}, null if none / {@code ref} last / unindexed. */
    public <R> R findAfter(final Function<Element, R> finder, final Element ref) {
        final int idx = indexOf(ref);
        // The search starts one past ref, so ref itself is never passed to finder.
        return idx>=0 && idx<ordered.length-1 ? searchForward(finder, idx + 1) : null;
    }

    /** First non-null {@code finder.apply} before {@code ref}, null if none / {@code ref} first / unindexed. */
    public <R> R findBefore(final Function<Element, R> finder, final Element ref) {
        final int idx = indexOf(ref);
        return idx>0 ? searchBackward(finder, idx - 1) : null;
    }

    /**
     * Callers must refresh first, because ordered is null while the view is dirty.
     */
    private <R> R searchForward(final Function<Element, R> finder, final int from) {
        for (int i = from; i<ordered.length; i++ ) {
            final R value = finder.apply(ordered[i]);
            if (value!=null) {
                return value;
            }
        }
        return null;
    }

    private <R> R searchBackward(final Function<Element, R> finder, final int from) {
        for (int i = from; i>=0; i-- ) {
            final R value = finder.apply(ordered[i]);
            if (value!=null) {
                return value;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Position-window queries
    // ------------------------------------------------------------------

    /** True iff {@code element} is a member of this group. */
    public boolean contains(final Element element) {
        return slots.containsKey(element);
    }

    /**
     * First group element lying wholly inside {@code range}, null if none.
     */
    public Element elementIn(final Range range) {
        if (range==null || slots.isEmpty()) {
            return null;
        }

        final Node start = range.getStartContainer();
        final int startOff = range.getStartOffset();

        // low is the first element whose start position is not before the range start.
        final Element low = firstAtOrAfter(start, startOff); // first elem at/after start
        if (low==null) {
            return null;
        }
        final Node lowParent = low.getParentNode();
        // An element that is child 2 of its parent starts at offset 2 and ends at offset 3 of that
        // parent.
        final int lowPos = NodeUtils.getIndex(low);   // low occupies [lowPos, lowPos+1)

        // low passes iff it starts at/after the range start
        if (DomPosition.compare(lowParent, lowPos, start, startOff)<0) {
            return null;
        }

        // ...and ends at/before the range end
        if (DomPosition.compare(range.getEndContainer(), range.getEndOffset(), lowParent, lowPos + 1)<0) {
            return null;
        }

        return low;
    }

    /**
     * First element at/after {@code (node, offset)} in document order, null if
     * none / position unresolvable / empty.
     */
    public Element firstAtOrAfter(final Node node, final int offset) {
        if (node==null || slots.isEmpty()) {
            return null;
        }

        refresh();
        // With after=false, the search compares against the position just before each element.
        final int idx = binarySearch(node, offset, false);
        if (idx==NOT_FOUND) {
            return null;
        }
        // An exact match and an insertion point both name the first element at or after the
        // position; for example, idx -3 gives at 2.
        final int at = idx>=0 ? idx : -(idx + 1);
        return at<ordered.length ? ordered[at] : null;
    }

    /**
     * Last element at/before {@code (node, offset)} in document order, null if
     * none / position unresolvable / empty.
     */
    public Element lastAtOrBefore(final Node node, final int offset) {
        if (node==null || slots.isEmpty()) {
            return null;
        }

        refresh();
        // With after=true, the search compares against the position just after each element, so an
        // element that ends exactly at the position counts as at/before.
        final int idx = binarySearch(node, offset, true);
        int at;
        if (idx>=0) {
            at = idx;
        } else {
            if (idx==NOT_FOUND) {
                return null;
            }
            at = -(idx + 1);
            // Insertion point 0 means every element ends after the position.
            if (at<=0) {
                return null;
            }
            // Step back to the last element that ends before the position; for example, idx -3
            // gives insertion point 2, then element 1.
            at-- ;
        }
        return at<ordered.length ? ordered[at] : null;
    }

    /**
     * Index of an element whose position (before it, or after it when
     * {@code after}) equals {@code (node, offset)}, else {@code -(insertion point) - 1};
     * {@link #NOT_FOUND} when a comparison reports no order.
     */
    private int binarySearch(final Node node, final int offset, final boolean after) {
        int lo = 0;
        int hi = ordered.length - 1;
        while (lo<=hi) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
            final int mid = (lo + hi) >>> 1;
            final Element e = ordered[mid];
            final Node parent = e.getParentNode();
            final int index = NodeUtils.getIndex(e);
            // For a child at index 4, after=true compares against (parent, 5), its end position.
            final short cmp = DomPosition.compare(node, offset, parent, index + (after ? 1 : 0));
            if (cmp<0) {
                // Short.MIN_VALUE from the comparison means the positions have no order. The
                // search stops instead of steering by it.
                if (cmp==Short.MIN_VALUE) {
                    return NOT_FOUND;
                }
                hi = mid - 1;
            } else if (cmp>0) {
                lo = mid + 1;
            } else {
                return mid;
            }
        }
        // Encoding the result as -(lo + 1) keeps insertion point 0 apart from a match at 0. It can
        // only equal NOT_FOUND if lo were Integer.MAX_VALUE, which no array length reaches.
        return -(lo + 1); // insertion point
    }

    // ------------------------------------------------------------------
    // Mutation (mark dirty, no resort)
    // ------------------------------------------------------------------

    /** Add or replace the value for {@code element}. */
    public void put(final Element element, final V value) {
        Objects.requireNonNull(element);
        // A new slot is made on every put; its index is set on the next refresh.
        final Slot<V> slot = new Slot<V>();
        slot.value = value;
        slots.put(element, slot);
        // Replacing the value of a member also dirties the view, which costs a full re-sort on the
        // next query.
        sorted = false;
        ordered = null;
    }

    /** Remove {@code element}. */
    public void remove(final Element element) {
        Objects.requireNonNull(element);
        // Removing a non-member still marks the view dirty.
        slots.remove(element);
        sorted = false;
        ordered = null;
    }

    // ------------------------------------------------------------------
    // Lazy sorted-array refresh
    // ------------------------------------------------------------------

    /** (Re)build the document-order element view if it is dirty. */
    private void refresh() {
        if (!sorted) {
            if (slots.isEmpty()) {
                ordered = EMPTY;
            } else {
                ordered = sortedElements();
                for (int i = 0; i<ordered.length; i++ ) {
                    // Slot.index caches each element's position, so indexOf is a map lookup rather
                    // than a search. It is valid only while sorted is true.
                    slots.get(ordered[i]).index = i;
                }
            }
            sorted = true;
        }
    }

    private Element[] sortedElements() {
        final Element[] a = slots.keySet().toArray(new Element[slots.size()]);
        // The order reflects DOM positions at sort time. It is rebuilt only after put or remove,
        // not after the DOM changes.
        Arrays.sort(a, NodeUtils.DOCUMENT_ORDER_COMPARATOR);
        return a;
    }

    /** Index of {@code element} in the sorted view, {@code -1} unless it is a member. */
    private int indexOf(final Element element) {
        if (element==null) {
            return -1;
        }

        refresh();
        final Slot<V> slot = slots.get(element);
        return slot!=null ? slot.index : -1;
    }

    // ------------------------------------------------------------------
    // Enumeration
    // ------------------------------------------------------------------

    /** Members in insertion order (null if empty). */
    public LinkedHashSet<Element> elementSet() {
        // The set is a copy, so callers can change it without affecting the group.
        return !isEmpty() ? new LinkedHashSet<Element>(slots.keySet()) : null;
    }

    /** Values in document order of their elements (null if empty). */
    public ArrayList<V> values() {
        if (isEmpty()) {
            return null;
        }

        refresh();
        final ArrayList<V> list = new ArrayList<V>();
        for (final Element element : ordered) {
            list.add(slots.get(element).value);
        }
        return list;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName());
        b.append("[");
        b.append("size=");
        b.append(size());
        b.append(", ");
        b.append("values");
        b.append("=");
        b.append("[");
        // A fresh sorted copy is used, so toString leaves the cached view and the slot indexes
        // untouched.
        final Element[] elements = sortedElements();
        for (int i = 0; i<elements.length; i++ ) {
            final Element element = elements[i];
            b.append(element);
            b.append("=");
            b.append(slots.get(element).value);
            if (i<elements.length-1) {
                b.append(", ");
            }
        }
        b.append("]");
        b.append("]");
        return b.toString();
    }

    static final class Slot<V> {
        public V value;
        public int index;
    }

}
