/*
 * Looks up grid lines by name. Each name maps either to a single Integer line or to an int array
 * of lines, which must be sorted ascending for the binary search. findLine walks forward or
 * backward from a start line to the count-th matching line, and findNamedLine resolves a name
 * through a pair of line names. A result is non-negative only when a line is found. A negative
 * result gives how many matches were still missing, and NONE marks a query that cannot be
 * answered.
 */
package com.dallator.xml.core.view.grid;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

final class NamedLineIndex {
    /**
     * Integer.MIN_VALUE cannot collide with a found index or with a shortfall of -count for any
     * positive count.
     */
    public static final int NONE = Integer.MIN_VALUE;
    public static final NamedLineIndex EMPTY = new NamedLineIndex(Collections.emptyMap(), Collections.emptyMap());

    /**
     * Returns null instead of an instance when either map is null; the maps are kept as given.
     */
    public static NamedLineIndex of(Map<String, Object> lineIndices, Map<String, NamedLinePair> namedLines) {
        if (lineIndices != null && namedLines != null) {
            return new NamedLineIndex(lineIndices, namedLines);
        }
        return null;
    }

    private final Map<String, Object> lineIndices;
    private final Map<String, NamedLinePair> namedLines;

    private NamedLineIndex(Map<String, Object> lineIndices, Map<String, NamedLinePair> namedLines) {
        this.lineIndices = lineIndices;
        this.namedLines = namedLines;
    }

    public int findNamedLine(String nodeName, boolean reversed) {
        NamedLinePair pair = namedLines.get(nodeName);
        if (pair != null) {
            String name = reversed ? pair.end : pair.start;
            if (name != null) {
                return findLine(name, 0, 1, false);
            }
        }
        return NONE;
    }

    public int findLine(String nodeName, int startLine, int count, boolean reversed) {
        // it's important that this method only returns positive integer values (including 0) if the named line was found!
        if (count <= 0) {
            return NONE;
        }
        Object value = lineIndices.get(nodeName);
        if (value == null) {
            return NONE;
        }
        if (value instanceof Integer) {
            int lineIndex = ((Integer)value).intValue();
            if (reversed) {
                if (startLine < lineIndex) {
                    return -count;
                }
            } else {
                if (startLine > lineIndex) {
                    return -count;
                }
            }
            return count == 1 ? lineIndex : -(count - 1);
        }
        int[] indices = (int[])value;
        int index = binarySearch(startLine, indices);
        if (reversed) {
            if (index < 0) {
                // On a miss, -(insertion + 1) is turned into the last index below startLine. For
                // example, startLine 5 in [1,4,7] gives insertion point 2 and index 1. If
                // startLine is below every line this yields -1, so n is 0.
                index = -(index + 1) - 1;
            }
            // n counts the lines at or before startLine, including an exact hit.
            int n = (index + 1);
            if (count <= n) {
                return indices[(index - (count - 1))];
            }
            return -(count - n);
        } else {
            if (index < 0) {
                // On a miss, the insertion point is the first line after startLine, and n counts
                // that line and every later one.
                index = -(index + 1);
            }
            int n = (indices.length - index);
            if (count <= n) {
                return indices[(index + (count - 1))];
            }
            return -(count - n);
        }
    }

    /**
     * Returns the index on a hit and otherwise -(insertion point + 1), so every miss is negative
     * even when the insertion point is 0.
     */
    private int binarySearch(int key, int[] a) {
        int low = 0;
        int high = a.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midVal = a[mid];

            if (key < midVal) {
                high = mid - 1;
            } else if (key > midVal) {
                low = mid + 1;
            } else {
                return mid; // key found
            }
        }
        return -(low + 1);  // key not found.
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[");
        sb.append("size=");
        sb.append(lineIndices.size());
        sb.append(", [");
        // Names are sorted so the output does not depend on the map's iteration order.
        String[] names = lineIndices.keySet().toArray(new String[lineIndices.size()]);
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            Object value = lineIndices.get(names[i]);
            if (value instanceof Integer) {
                sb.append(value);
            } else {
                int[] indices = (int[])value;
                for (int j = 0; j < indices.length; j++) {
                    sb.append(indices[j]);
                    if (j < indices.length - 1) {
                        sb.append(",");
                    }
                }
            }
            if (i < names.length - 1) {
                sb.append("; ");
            }
        }
        sb.append("]]");
        return sb.toString();
    }

    /* package-private */ static final class NamedLinePair {
        /**
         * Names of the lines picked by findNamedLine: start when not reversed, end when reversed.
         * Either may be null, in which case the lookup yields NONE.
         */
        public String start;
        public String end;
    }
}
