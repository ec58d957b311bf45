/*
 * Finds numbered grid lines by name. Each name maps to a single Integer line or to an int[] of
 * lines, which must be sorted ascending for the binary search. findLine counts matching lines
 * forward from an index, or backward when reverse is set, including a line at the index itself. It
 * returns either the line found or the negated number of occurrences still missing.
 */
package com.dallator.xml.core.view.css.grid;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

final class LineNameMap {
    /**
     * Returned for a missing name or for an occurrence below 1.
     */
    public static final int NO_VALUE = Integer.MIN_VALUE;

    public static final LineNameMap EMPTY = new LineNameMap(Collections.emptyMap());

    private final Map<String, Object> values;

    private LineNameMap(final Map<String, Object> values) {
        this.values = values;
    }

    /**
     * A null map gives null, not EMPTY.
     */
    public static LineNameMap of(final Map<String, Object> lineNames) {
        return (lineNames == null ? null : new LineNameMap(lineNames));
    }

    public int findLine(final String lineName, final int index, final int occurence, final boolean reverse) {
        if (occurence <= 0) {
            return NO_VALUE;
        }

        final Object value = values.get(lineName);
        if (value == null) {
            return NO_VALUE;
        }
        else if (value instanceof Integer) {
            // A single line matches only if it lies on the searched side of index; even then only
            // the first occurrence exists, so occurrence 3 returns -2.
            final int singleValue = (Integer) value;
            if (reverse ? index < singleValue : index > singleValue) {
                return -occurence;
            }
            return (occurence == 1 ? singleValue : -(occurence -1));
        }
        else {
            final int[] multiValue = (int[]) value;
            int at = indexOf(index, multiValue);
            if (reverse) {
                // at becomes the last line at or before index (-1 if there is none), and position
                // counts those lines; e.g. lines [1, 4, 7] and index 5 give at 1 and position 2,
                // so occurrence 2 returns 1 and occurrence 3 returns -1.
                at = (at < 0 ? -(at + 1) -1 : at);
                final int position = at + 1;
                if (occurence <= position) {
                    return multiValue[at - (occurence -1)];
                }
                return -(occurence - position);
            }
            else {
                // at becomes the first line at or after index; with [1, 4, 7] and index 5, at is 2
                // and position 1, so occurrence 1 returns 7 and occurrence 2 returns -1.
                at = (at < 0 ? -(at + 1) : at);
                final int position = multiValue.length - at;
                if (occurence <= position) {
                    return multiValue[at + (occurence -1)];
                }
                return -(occurence - position);
            }
        }
    }

    /**
     * Binary search that returns the matching index or -(insertion point + 1), as
     * Arrays.binarySearch does.
     */
    private int indexOf(final int key, final int[] a) {
        int low = 0;
        int high = a.length - 1;

        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final int midVal = a[mid];

            if (key < midVal) {
                high = mid - 1;
            }
            else if (key > midVal) {
                low = mid + 1;
            }
            else {
                return mid;
            }
        }
        return -(low + 1);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[");
        sb.append("size=").append(values.size());
        sb.append(", [");

        // Keys are sorted so the output order does not depend on the map's iteration order.
        final String[] keys = values.keySet().toArray(new String[values.size()]);
        Arrays.sort(keys);

        for (int i = 0; i < keys.length; i++) {
            sb.append(keys[i]);
            sb.append("=");

            final Object value = values.get(keys[i]);
            if (value instanceof Integer) {
                sb.append(value);
            }
            else {
                final int[] multi = (int[]) value;
                for (int j = 0; j < multi.length; j++) {
                    sb.append(multi[j]);
                    if (j < multi.length - 1) sb.append(",");
                }
            }

            if (i < keys.length - 1) sb.append("; ");
        }

        sb.append("]]");
        return sb.toString();
    }
}
