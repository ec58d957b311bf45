package com.dallator.xml.core.view.running;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Index of running elements, grouped per running name.
 *
 * <p>Each name has a {@link RunningGroup}, which puts its elements in document
 * order lazily, the first time it is queried after a change.  A second
 * {@code element &rarr; group} map supports lookup and removal by element.</p>
 */
public final class RunningIndex<V> {

    /** Groups by running name.  Null until the first add. */
    private LinkedHashMap<String, RunningGroup<V>> byName;

    /** Owning group of each indexed element.  Null until the first add. */
    private LinkedHashMap<Element, RunningGroup<V>> byElement;

    public RunningIndex() {
    }

    public boolean isEmpty() {
        return byName==null || byName.isEmpty();
    }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    /** Owning group of {@code element}, null if it is not currently indexed. */
    public RunningGroup<V> groupOf(final Element element) {
        return byElement!=null ? byElement.get(element) : null;
    }

    /** Group for {@code name}, null if none. */
    public RunningGroup<V> groupNamed(final String name) {
        return byName!=null ? byName.get(name) : null;
    }

    /** Drop all entries. */
    public void clear() {
        // Dropping the maps puts the index back in its initial state; the next add creates them
        // again.
        byElement = null;
        byName = null;
    }

    /**
     * The last element in document order of each group, null if there are no
     * groups or none of them has an element.
     */
    public Set<Element> elements() {
        // Callers must handle null here: this method returns null rather than an empty set.
        if (byName==null) {
            return null;
        }
        LinkedHashSet<Element> set = null;
        for (final RunningGroup<V> group : byName.values()) {
            // last() may re-sort a group that changed since it was last queried.
            final Element element = group.last();
            if (element!=null) {
                if (set==null) {
                    set = new LinkedHashSet<Element>();
                }
                set.add(element);
            }
        }
        return set;
    }

    // ------------------------------------------------------------------
    // Mutations
    // ------------------------------------------------------------------

    /**
     * Index {@code element} under {@code name} with the given value.  Does nothing
     * if any argument is null; throws if {@code element} is already indexed.
     */
    public void add(final Element element, final String name, final V value) {
        // Null arguments are ignored without an error, so callers need not check for an unresolved
        // name first; nothing is indexed for them.
        if (element==null || name==null || value==null) {
            return;
        }
        // An element belongs to at most one group. Adding it again, even under the same name,
        // throws instead of moving or replacing it.
        RunningGroup<V> group = groupOf(element);
        if (group!=null) {
            throw new IllegalStateException("mapping already exists");
        }
        // On the first add, byName is created here, so group stays null and a new group is made
        // below.
        if (byName==null) {
            byName = new LinkedHashMap<String, RunningGroup<V>>();
        } else {
            group = byName.get(name);
        }
        if (group==null) {
            group = new RunningGroup<V>(name);
            byName.put(name, group);
        }
        // The group gets its element before byElement is updated, so the two maps agree once add
        // returns.
        group.put(element, value);

        if (byElement==null) {
            byElement = new LinkedHashMap<Element, RunningGroup<V>>();
        }
        byElement.put(element, group);
    }

    /**
     * Remove the mapping for {@code element}.  True iff one existed.  A group
     * left empty is dropped.
     */
    public boolean remove(final Element element) {
        final RunningGroup<V> group = groupOf(element);
        if (group!=null) {
            // Both maps are updated. A group left empty is removed from byName, so groupNamed does
            // not return an empty group.
            byElement.remove(element);

            group.remove(element);
            if (group.isEmpty()) {
                byName.remove(group.getName());
            }
            return true;
        }

        return false;
    }

    // ------------------------------------------------------------------
    // Diagnostics
    // ------------------------------------------------------------------

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName());
        b.append("[groupCount=");
        b.append(byName!=null ? byName.size() : 0);
        b.append(", groups[name,size]=");
        if (byName!=null) {
            for (final Map.Entry<String, RunningGroup<V>> entry : byName.entrySet()) {
                b.append("[");
                b.append(entry.getKey());
                b.append(",");
                b.append(entry.getValue().size());
                b.append("]");
            }
        }
        b.append("]");
        return b.toString();
    }

}
