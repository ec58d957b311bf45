package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.SectionList;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Small ordered set of NodeRange objects, keeping the first member apart from the others.
 */
final class SectionSelection {

    /** Number of members in this set */
    private int count;

    /** First member, if the set has a member */
    private NodeRange first;

    /** Further members in addition to the first one */
    private ArrayList<NodeRange> others;

    /**
     * Lookup hash set of section for quick finding duplicates
     */
    private HashSet<NodeRange> lookup;

    /**
     * Constructs an empty instance.
     */
    SectionSelection() {
    }

    /**
     * Constructs an instance as a singleton set from the given section.
     */
    SectionSelection(NodeRange section) {
        // NodeRange equality decides duplicates, not identity.
        add(section);
    }

    /**
     * Appends the given section to this instance if it wasn't an existing section of this sequence before.
     * 
     * @param section
     *            the section to add
     */
    void add(NodeRange section) {
        if (count == 0) {
            append(section);
        } else if (count == 1) {
            // With one member a plain equals check is enough, so no hash set is created.
            if (!section.equals(first)) {
                append(section);
            }
        } else {
            if (lookup == null) {
                // The lookup set is created only on the third add, seeded with the two existing
                // members.
                lookup = new HashSet<>();
                lookup.add(first);
                lookup.add(others.get(0));
            }
            if (lookup.add(section)) {
                append(section);
            }
        }
    }

    /**
     * Set the given section or append it to the "others" field and increments the size.
     * 
     * @param section
     *            the section to append
     */
    private void append(NodeRange section) {
        if (count == 0) {
            first = section;
        } else {
            if (others == null) {
                others = new ArrayList<>();
            }
            others.add(section);
        }
        count++;
    }

    /**
     * Removes sections from this set that are not contained in the given section list.
     * 
     * @param sectionList
     *            the list specifying the sections allowed to be contained.
     * @return true if any section is left in the selection after pruning
     */
    boolean prune(SectionList sectionList) {
        int index;
        // Walks others from its last index down, so removals do not shift the entries still to be
        // checked; with count 3, others indices 1 then 0.
        for (index = count - 2; index >= 0; index--) {
            if (!sectionList.contains(others.get(index))) {
                others.remove(index);
                count--;
            }
        }
        if (!sectionList.contains(first)) {
            if ((others == null) || others.isEmpty()) {
                first = null;
            } else {
                // When the first member is dropped, the earliest remaining one takes its place,
                // which keeps the order.
                first = others.remove(0);
            }
            count--;
        }
        // The lookup set is dropped, as it may still hold removed sections.
        lookup = null;
        return count > 0;
    }

    /**
     * Retrieves the current size of the sequence.
     * 
     * @return the number of items in this sequence
     */
    public int size() {
        return count;
    }

    /**
     * Returns a section from the selection.
     * 
     * @param index
     *            the number of the section to return, from 0 to <code>size() - 1</code>.
     * @return the requested section, <code>null</code> if the index is out of bounds
     */
    public NodeRange get(int index) {
        if ((index < 0) || (index >= count)) {
            return null;
        } else {
            if (index == 0) {
                return first;
            } else {
                // Members after the first are stored in others shifted by one, so index 2 reads
                // others.get(1).
                return others.get(index - 1);
            }
        }
    }
}
