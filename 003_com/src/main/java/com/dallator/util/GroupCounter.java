/*
 * Assigns keys to numbered groups 0 to groupCount-1 and keeps a per-group count in groupSizes,
 * which each add, reassignment and removal updates together with the groups map. getOrAssignGroup
 * puts an unseen key into the group that is currently smallest, spreading keys evenly. The
 * LinkedHashMap keeps keys in first-assignment order, and GroupIterator walks them while letting
 * the caller change the current key's group or remove it without the counts falling out of step.
 */
package com.dallator.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupCounter {

    private final int groupCount;
    private final int[] groupSizes;
    final LinkedHashMap<Object,Integer> groups = new LinkedHashMap<>();

    public GroupCounter(int groupCount) {
        if (groupCount < 1) {
            throw new IllegalArgumentException("groupCount may not be lower than one");
        }

        this.groupCount = groupCount;
        this.groupSizes = new int[groupCount];
    }

    public final int getGroupCount() {
        return groupCount;
    }

    /**
     * Returns the key's previous group, or -1 for a new key; reassigning a key to its current
     * group leaves the counts unchanged.
     */
    public int assignGroup(Object key, int group) {
        Integer previousGroup = replaceGroup(key, group, null);
        return (previousGroup != null) ? previousGroup : -1;
    }

    /**
     * Validates group before touching the map, so an out-of-range number throws with nothing
     * changed. A non-null iterator is the value stored for the key, while group is always the
     * index whose count is raised.
     */
    final Integer replaceGroup(Object key, int group, Integer iterator) {
        if (group < 0 || group >= groupCount) {
            throw new IllegalArgumentException("Invalid group number: " + group);
        }

        Integer previousGroup = groups.put(key, (iterator != null) ? iterator : group);
        if (previousGroup != null) {
            // The old group's count is lowered before the new one is raised.
            groupSizes[previousGroup]--;
            groupSizes[group]++;
        } else {
            groupSizes[group]++;
        }
        return previousGroup;
    }

    public void assignGroups(Map<Object,Integer> groups) {
        if (groups != null) {
            for (Map.Entry<Object,Integer> entry : groups.entrySet()) {
                assignGroup(entry.getKey(), entry.getValue());
            }
        }
    }

    public int getGroup(Object object) {
        if (object != null) {
            Integer group = groups.get(object);
            if (group != null) {
                return group;
            }
        }
        return -1;
    }

    /**
     * Returns the removed key's group after lowering its count, or -1 for a null or unknown key.
     */
    public int removeEntry(Object object) {
        if (object != null) {
            Integer group = groups.remove(object);
            if (group != null) {
                groupSizes[group]--;
                return group;
            }
        }
        return -1;
    }

    /**
     * Returns true only if there was something to clear; every count is reset to zero.
     */
    public boolean clear() {
        if (!groups.isEmpty()) {
            groups.clear();
            for (int i = 0; i < groupCount; i++) {
                groupSizes[i] = 0;
            }
            return true;
        }
        return false;
    }

    public int size() {
        return groups.size();
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    public boolean containsKey(Object key) {
        return groups.containsKey(key);
    }

    public boolean isGroupInUse(int group) {
        return group >= 0 && group < groupSizes.length && groupSizes[group] > 0;
    }

    public PeekingIterator iterator2() {
        return new GroupIterator();
    }

    public int getOrAssignGroup(Object object) {
        int group = getGroup(object);
        if (group == -1) {
            group = findSmallestGroup();
            assignGroup(object, group);
        }
        return group;
    }

    /**
     * Returns the lowest index among the groups of smallest size, e.g. sizes [2, 1, 1] give 1.
     */
    private int findSmallestGroup() {
        int smallestGroup = 0;
        int smallestSize = groupSizes[smallestGroup];
        int group = smallestGroup;
        while (++group < groupCount) {
            final int thisSize = groupSizes[group];
            if (thisSize < smallestSize) {
                smallestSize = thisSize;
                smallestGroup = group;
            }
        }
        return smallestGroup;
    }

    /**
     * Walks the live entry set. replace can run mid-walk because putting an existing key into an
     * insertion-ordered LinkedHashMap is not a structural change.
     */
    final class GroupIterator implements PeekingIterator {

        private final Iterator<Map.Entry<Object,Integer>> entries;
        private Map.Entry<Object,Integer> currentEntry;


        GroupIterator() {
            entries = groups.entrySet().iterator();
        }

        @Override
        public boolean hasNext() {
            return entries.hasNext();
        }

        @Override
        public Object next() {
            currentEntry = entries.next();
            return currentEntry.getKey();
        }

        @Override
        public Object peek() {
            return (currentEntry != null) ? currentEntry.getKey() : null;
        }

        @Override
        public Object replace(Object value) {
            if (currentEntry != null) {
                final Integer group = (Integer) value;
                return replaceGroup(currentEntry.getKey(), group, group);
            }
            return null;
        }

        @Override
        public Object previous() {
            // Returns the group of the current key.
            return (currentEntry != null) ? currentEntry.getValue() : null;
        }

        @Override
        public void remove() {
            if (currentEntry != null) {
                final int group = currentEntry.getValue();
                // Removing through the entry iterator keeps the walk valid; clearing currentEntry
                // makes a repeated remove do nothing and makes peek return null.
                entries.remove();
                groupSizes[group]--;
                currentEntry = null;
            }
        }

    }

}
