/*
 * Collects grid line names and their indices and builds a NamedLineIndex from them. addLine
 * records an explicit name at an index, and for names ending in "-start" or "-end" with a
 * non-empty root, registers the root with that line name. addRange maps a range name to its
 * "-start" and "-end" lines and records an index for each. A name holds one Integer until a second
 * distinct index turns it into an IndexList; build converts lists to sorted distinct int arrays
 * and resets the builder for reuse.
 */
package com.dallator.xml.core.view.grid;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class LineNameMapBuilder
{
    private static final String START_SUFFIX = "-start";
    private static final String END_SUFFIX = "-end";

    /**
     * Insertion-ordered map from line name to an Integer or an IndexList (an int array after
     * build); null until the first index is added.
     */
    private Map<String, Object> lineIndices;
    /**
     * Set once any IndexList exists, so build only scans for lists when there can be some.
     */
    private boolean dirty;
    /**
     * Root or range name mapped to its start and end line names; null until the first
     * registration.
     */
    private Map<String, NamedLineIndex.NamedLinePair> namedLines;

    public void reset()
    {
        lineIndices = null;
        dirty = false;
        namedLines = null;
    }

    public void addLine(String name, int index)
    {
        // just return if there was no explicit name
        if (name == null || name.isEmpty())
        {
            return;
        }

        // handle implicitly named lines
        registerEdgeName(name, START_SUFFIX, true);
        // Example: "main-start" registers root "main" with start line "main-start"; a bare
        // "-start" is ignored because no root remains.
        registerEdgeName(name, END_SUFFIX, false);

        // handle explicitly named lines
        addIndex(name, index);
    }

    public void addRange(String rangeName, int startIndex, int endIndex)
    {
        if (rangeName == null || rangeName.isEmpty())
        {
            return;
        }

        // register range edges for named lines
        NamedLineIndex.NamedLinePair actualLines = ensureNamedLines(rangeName);

        // add all lines to associated range name
        addIndex(actualLines.start, startIndex);
        // Example: addRange("a", 1, 3) records "a-start" at 1 and "a-end" at 3 when the pair had
        // no names yet.
        addIndex(actualLines.end, endIndex);
    }

    private void registerEdgeName(String name, String suffix, boolean start)
    {
        if (name.endsWith(suffix) && name.length() > suffix.length())
        {
            // retrieve root name matching this line
            name = name.substring(0, name.length() - suffix.length());

            // register name in range descriptor
            NamedLineIndex.NamedLinePair actualLines = getNamedLines(name);
            if (start)
            {
                if (actualLines.start == null)
                {
                    actualLines.start = name + START_SUFFIX;
                }
            }
            else
            {
                if (actualLines.end == null)
                {
                    actualLines.end = name + END_SUFFIX;
                }
            }
        }
    }

    /**
     * Fills in only the missing sides, so names already registered through addLine are kept.
     */
    private NamedLineIndex.NamedLinePair ensureNamedLines(String rangeName)
    {
        NamedLineIndex.NamedLinePair actualLines = getNamedLines(rangeName);
        if (actualLines.start == null)
        {
            actualLines.start = rangeName + START_SUFFIX;
        }
        if (actualLines.end == null)
        {
            actualLines.end = rangeName + END_SUFFIX;
        }
        return actualLines;
    }

    private NamedLineIndex.NamedLinePair getNamedLines(String lineName)
    {
        if (namedLines == null)
        {
            // ordered map keeps insertion order
            namedLines = new LinkedHashMap<>();
        }
        NamedLineIndex.NamedLinePair actualLines = namedLines.get(lineName);
        if (actualLines == null)
        {
            actualLines = new NamedLineIndex.NamedLinePair();
            namedLines.put(lineName, actualLines);
        }
        return actualLines;
    }

    private void addIndex(String lineName, int index)
    {
        // add line index to line map entry
        if (lineIndices == null)
        {
            lineIndices = new LinkedHashMap<>();
        }
        Object existing = lineIndices.get(lineName);
        if (existing == null)
        {
            // add new name with single index
            lineIndices.put(lineName, Integer.valueOf(index));
        }
        else if (existing instanceof Integer)
        {
            //  upgrade single index mapping to a temporary list
            int val = ((Integer)existing).intValue();
            // Repeating the same single index keeps the plain Integer; e.g. 2 then 2 stays 2,
            // while 2 then 5 becomes a list [2, 5].
            if (index != val)
            {
                IndexList list = new IndexList();
                list.add(val);
                list.add(index);
                lineIndices.put(lineName, list);
                // mark as dirty
                dirty = true;
            }
        }
        else
        {
            // add index to existing list
            ((IndexList)existing).add(index);
        }
    }

    public NamedLineIndex build()
    {
        if (lineIndices == null)
        {
            return null;
        }
        if (dirty)
        {
            // sort and trim temporary arrays
            for (Map.Entry<String, Object> lineEntry : lineIndices.entrySet())
            {
                Object value = lineEntry.getValue();
                if (value instanceof IndexList)
                {
                    lineEntry.setValue(((IndexList)value).toSortedDistinct());
                }
            }
        }
        // Both maps are taken before reset nulls the fields, so the returned index keeps them
        // while the builder becomes empty.
        Map<String, Object> indices = this.lineIndices;
        Map<String, NamedLineIndex.NamedLinePair> lines = this.namedLines;
        reset();
        return NamedLineIndex.of(indices, lines != null ? lines : Collections.emptyMap());
    }

    /**
     * Growable int array that records in unsorted whether any add was lower than the value before
     * it.
     */
    static final class IndexList
    {
        int[] values;
        int count;
        boolean unsorted;

        public IndexList()
        {
            values = new int[4];
        }

        public void add(int index)
        {
            if (count == values.length)
            {
                // Capacity grows as 4, 7, 11 and so on.
                int[] newValues = new int[values.length * 3 / 2 + 1];
                System.arraycopy(values, 0, newValues, 0, count);
                values = newValues;
            }
            // check for unsorted index
            if (count > 0 && index < values[count - 1])
            {
                unsorted = true;
            }
            values[count++] = index;
        }

        /**
         * Example: values 5, 2, 5 with count 3 are sorted to 2, 5, 5, counted as 2 unique and
         * returned as [2, 5].
         */
        public int[] toSortedDistinct()
        {
            // sort indices if unsorted entries were added
            if (unsorted)
            {
                Arrays.sort(values, 0, count);
            }

            // count distinct entries
            int uniqueCount = count;
            for (int i = 1; i < count; i++)
            {
                if (values[i] == values[i - 1])
                {
                    uniqueCount--;
                }
            }
            // return same array if it holds exactly the distinct indices
            if (uniqueCount == values.length)
            {
                return values;
            }
            // return new array with only distinct indices up to count
            int[] newValues = new int[uniqueCount];
            // A list always starts with two distinct values, so at least one unique entry exists.
            newValues[0] = values[0];
            int newIndex = 1;
            for (int i = 1; i < count; i++)
            {
                if (values[i] != values[i - 1])
                {
                    newValues[newIndex++] = values[i];
                }
            }
            return newValues;
        }
    }
}
