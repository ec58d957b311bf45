/*
 * Maps integers in a run starting at firstIndex to the strings of an array, and maps strings back
 * to integers case-insensitively. It uses a lowercase-name-to-index map built once in the
 * constructor.
 */
package com.dallator.util.beans;

import java.util.HashMap;

public class StringArrayFormat implements IntFormatter {
    private String[] values;

    private int firstIndex;

    private HashMap indexByLowerName;

    public StringArrayFormat(String[] values) {
        this(values, 0);
    }

    public StringArrayFormat(String[] values, int firstIndex) {
        indexByLowerName = new HashMap();

        this.values = values;
        this.firstIndex = firstIndex;
        int count = values.length;

        for (int i = 0; i < count; i++) {
            // With {"Low", "High"} and firstIndex 1, "low" maps to 1 and "high" maps to 2. Names
            // that differ only by case share one key, and the later index wins.
            indexByLowerName.put(values[i].toLowerCase(), new Integer(firstIndex + i));
        }
    }

    @Override
    public Object format(Object value) {
        return format(((Integer) value).intValue());
    }

    @Override
    public String format(int value) {
        // Out-of-range values give null. With the example above, format(2) is "High" and format(3)
        // is null.
        return (value >= firstIndex && value < firstIndex + values.length) ? values[value - firstIndex] : null;
    }

    @Override
    public Object parse(Object value) {
        // Unknown names give null here, while the int overload falls back to firstIndex.
        return indexByLowerName.get(((String) value).toLowerCase());
    }

    @Override
    public int parse(String value) {
        Integer index = (Integer) indexByLowerName.get(value.toLowerCase());
        return (index != null) ? index.intValue() : firstIndex;
    }

    @Override
    public int getBaseValue() {
        // Returns the number of names, not the first index.
        return values.length;
    }

    @Override
    public int clampValue(int value) {
        // Adds firstIndex to the value: with firstIndex 1, 0 becomes 1.
        return firstIndex + value;
    }
}
