/*
 * Maps members to one of a fixed number of numbered groups and keeps a running size for each
 * group, so the least-used group can be found without scanning members. Every path that changes
 * the member map (assignInternal, unassign, clearAll and the iterator's remove) also updates
 * groupSizes, keeping groupSizes[g] equal to the number of members mapped to g. The entry iterator
 * walks members in insertion order and can reassign or remove the current member.
 */
package com.dallator.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupAssigner {
    /**
     * Insertion-ordered, so assignmentIterator yields members in the order they were first
     * assigned; reassigning an existing member keeps its position.
     */
    final LinkedHashMap<Object, Integer> assignments;
    /**
     * One counter per group index from 0 to groupCount-1.
     */
    private final int[] groupSizes;
    private final int groupCount;

    public GroupAssigner(int groupCount) {
        assignments = new LinkedHashMap<Object, Integer>();
        if (groupCount < 1) {
            throw new IllegalArgumentException(
                    "groupCount may not be lower than one");
        }
        this.groupCount = groupCount;
        groupSizes = new int[groupCount];
    }

    public final int getGroupCount() {
        return groupCount;
    }

    /**
     * Returns the member's previous group, or -1 if it had none.
     */
    public int assign(Object member, int groupIndex) {
        Integer oldValue = assignInternal(member, groupIndex, null);
        return oldValue != null ? oldValue.intValue() : -1;
    }

    /**
     * When cachedValue is given, that Integer object is stored instead of a new one, and it must
     * equal groupIndex. A reassignment moves one count from the old group to the new one; for
     * example, moving a member from group 2 to group 0 turns sizes [1,0,3] into [2,0,2].
     * Reassigning to the same group leaves the sizes unchanged.
     */
    final Integer assignInternal(Object member, int groupIndex,
            Integer cachedValue) {
        if (groupIndex < 0 || groupIndex >= groupCount) {
            throw new IllegalArgumentException("Invalid group number: "
                    + groupIndex);
        }
        Integer oldValue = assignments.put(member, cachedValue != null ? cachedValue
                : new Integer(groupIndex));
        if (oldValue != null) {
            int old = oldValue.intValue();
            groupSizes[old]--;
            groupSizes[groupIndex]++;
            return oldValue;
        }
        groupSizes[groupIndex]++;
        return null;
    }

    /**
     * Applies entries one at a time, so an out-of-range group index throws after the earlier
     * entries have already been assigned.
     */
    public void assignAll(Map<Object, Integer> assignments) {
        if (assignments != null) {
            for (Iterator i = assignments.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                assign(entry.getKey(), ((Integer) entry.getValue()).intValue());
            }
        }
    }

    /**
     * Returns -1 for a null member or one that has no group.
     */
    public int getGroup(Object member) {
        if (member != null) {
            Integer index = assignments.get(member);
            if (index != null) {
                return index.intValue();
            }
        }
        return -1;
    }

    /**
     * Returns the group the member was removed from, or -1 if it had none.
     */
    public int unassign(Object member) {
        if (member != null) {
            Object previous = assignments.remove(member);
            if (previous != null) {
                int old = ((Integer) previous).intValue();
                groupSizes[old]--;
                return old;
            }
        }
        return -1;
    }

    /**
     * Returns true only when something was removed; all group sizes are then zeroed.
     */
    public boolean clearAll() {
        if (!assignments.isEmpty()) {
            assignments.clear();
            for (int i = 0; i < groupCount; i++) {
                groupSizes[i] = 0;
            }
            return true;
        }
        return false;
    }

    public int size() {
        return assignments.size();
    }

    public boolean isEmpty() {
        return assignments.isEmpty();
    }

    public boolean containsKey(Object member) {
        return assignments.containsKey(member);
    }

    /**
     * An index outside 0 to groupCount-1 yields false instead of throwing.
     */
    public boolean isGroupUsed(int groupIndex) {
        return groupIndex >= 0 && groupIndex < groupSizes.length
                && groupSizes[groupIndex] > 0;
    }

    public EntryIterator assignmentIterator() {
        return new AssignmentIterator();
    }

    /**
     * currentEntry is set by next and cleared by remove; until next has been called, currentKey
     * and currentValue return null and replaceCurrentValue does nothing.
     */
    final class AssignmentIterator implements EntryIterator {
        private final Iterator<Map.Entry<Object, Integer>> entryIterator;

        private Map.Entry<Object, Integer> currentEntry;

        AssignmentIterator() {
            entryIterator = assignments.entrySet().iterator();
        }

        public boolean hasNext() {
            return entryIterator.hasNext();
        }

        public Object next() {
            currentEntry = entryIterator.next();
            return currentEntry.getKey();
        }

        public Object currentKey() {
            return currentEntry != null ? currentEntry.getKey() : null;
        }

        /**
         * The value must be an Integer group index. Putting a new value for a key that is already
         * present does not structurally change the insertion-ordered LinkedHashMap, so the live
         * entry iterator stays valid. Returns the previous group as an Integer.
         */
        public Object replaceCurrentValue(Object value) {
            if (currentEntry != null) {
                Integer intVal = (Integer) value;
                return assignInternal(currentEntry.getKey(), intVal.intValue(),
                        intVal);
            } else {
                return null;
            }
        }

        public Object currentValue() {
            return currentEntry != null ? currentEntry.getValue() : null;
        }

        /**
         * Removes through the underlying iterator, keeping group counts correct.
         */
        public void remove() {
            if (currentEntry != null) {
                int group = currentEntry.getValue().intValue();
                entryIterator.remove();
                groupSizes[group]--;
                // Clearing the entry makes a second remove without a new next call a no-op.
                currentEntry = null;
            }
        }
    }

    /**
     * Members without a group go to the currently smallest group, which keeps the groups balanced
     * as members arrive.
     */
    public int getOrAssignGroup(Object member) {
        int group = getGroup(member);
        if (group == -1) {
            group = findSmallestGroup();
            assign(member, group);
        }
        return group;
    }

    /**
     * Ties go to the lowest index; for example, sizes [2,1,1] yield group 1.
     */
    private int findSmallestGroup() {
        int group = 0, minSize = groupSizes[group];
        for (int i = group + 1; i < groupCount; i++) {
            int size = groupSizes[i];
            if (size < minSize) {
                minSize = size;
                group = i;
            }
        }
        return group;
    }
}
