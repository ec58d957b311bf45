/*
 * Computed value for a sequence of items in which operator items (non-null getOperator) act as
 * separators. getCssText and getStringValue join the items with spaces. getSubList and
 * getSubListCount split the sequence at a chosen OperatorType. The hash is fixed from the array
 * contents at construction, and the nested Builder is the matching KeyedCache key.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.dom.CssValueExt;
import com.dallator.util.KeyedCache;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.DOMException;

public class ValueList extends ComputedValue {

    private final ComputedValue[] items;

    ValueList(ComputedValue[] items) {
        // Hashed from the current array contents once; later changes to the array are not
        // reflected in the hash.
        super(Arrays.hashCode(items));
        this.items = items;
    }

    @Override
    public String getStringValue() throws DOMException {
        StringBuilder builder = new StringBuilder();
        boolean spaceNeeded = false;
        for (ComputedValue item : items) {
            if (item.getOperator() != null) {
                // Any operator item makes the whole list unavailable as a string, and the base
                // method throws.
                return super.getStringValue();
            }
            if (spaceNeeded) {
                builder.append(" ");
            }
            // Items are joined by single spaces, e.g. strings a and b give "a b".
            builder.append(item.getStringValue());
            spaceNeeded = true;
        }
        return builder.toString();
    }

    @Override
    public String getCssText() {
        StringBuilder builder = new StringBuilder();
        boolean spaceNeeded = false;
        for (ComputedValue item : items) {
            if (item.getOperator() != null) {
                // Operators are written with no surrounding spaces, and the next item follows
                // directly. With operator text "/", the items 1, /, 2 give "1/2".
                builder.append(item);
                spaceNeeded = false;
            } else {
                if (spaceNeeded) {
                    builder.append(" ");
                }
                builder.append(item.getCssText());
                spaceNeeded = true;
            }
        }
        return builder.toString();
    }

    @Override
    public ComputedValue getItemAt(int index) {
        // No bounds check: an index outside the array fails with the array's own exception.
        return items[index];
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public ComputedValue[] getSubList(int subListIndex, OperatorType operatorType) {
        // Segment k holds the items after the k-th matching operator and before the next one.
        if (subListIndex > items.length) {
            return null;
        }
        int operatorCount = 0;
        ArrayList<ComputedValue> list = new ArrayList<>();
        for (ComputedValue item : items) {
            // For [a, /, b, c] split on "/", index 0 gives [a], index 1 gives [b, c] and index 2
            // gives null.
            if (item.getOperator() == operatorType) {
                operatorCount++;
                // Stops once the requested segment is passed; the remaining items cannot belong to
                // it.
                if (operatorCount > subListIndex) {
                    break;
                }
            } else if (operatorCount == subListIndex) {
                list.add(item);
            }
        }
        // An empty segment, such as one between two adjacent operators, is reported as null rather
        // than an empty array.
        if (list.isEmpty()) {
            return null;
        } else {
            return list.toArray(new ComputedValue[list.size()]);
        }
    }

    @Override
    public int getSubListCount(OperatorType operatorType) {
        // Starts at 1 because n separators make n+1 segments, e.g. [a, /, b, c] gives 2 even
        // though getSubList may return null for an empty one.
        int result = 1;
        for (var item : items) {
            if (item.getOperator() == operatorType) {
                result++;
            }
        }
        return result;
    }

    @Override
    public ArrayList<CssValueExt> getValueList(boolean skipOperators) {
        var result = new ArrayList<CssValueExt>(items.length);
        for (var item : items) {
            // With skipOperators set, operator items are left out and the order of the rest is
            // kept.
            if (skipOperators && item.getOperator() != null) {
                continue;
            } else {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public boolean isValueList() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match; the contents are then compared element by element with Arrays.equals.
        if (getClass() != o.getClass()) {
            return false;
        }
        var other = (ValueList) o;
        return Arrays.equals(items, other.items);
    }

    static class Builder implements KeyedCache.CacheKey<ValueList> {

        public ComputedValue[] items;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Evaluates to 31 + Arrays.hashCode(items), so keys with equal arrays always get equal
            // hashes, as equals requires.
            result = prime * result + Arrays.hashCode(items);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            var other = (Builder) obj;
            return Arrays.equals(items, other.items);
        }

        @Override
        public ValueList create() {
            // The key's array is handed to the new list as it is.
            var value = new ValueList(items);
            if (ValueStatistics.enabled) {
                ValueStatistics.INSTANCE.recordCreatedValue(value);
            }
            return value;
        }

    }

}
