package com.dallator.util;

import java.util.ArrayList;

/**
 * A container for Interval objects. This class provides the addition and
 * subtraction of Interval objects and will correctly combine and split internal
 * Interval objects to maintain the discontiguous set that this class
 * represents. Since it is a set all elements in each internal Interval are
 * unique.
 */
public class IntervalContainer {
    // internal list of Interval objects, sorted and guarenteed to be unique without overlap of Intervals
    private ArrayList intervals = new ArrayList();

    public IntervalContainer() {
    }

    public boolean addBounds(int l, boolean li, int u, boolean ui) {
        Interval interval = new Interval(l, li, u, ui);

        return addInterval(interval);
    }

    public boolean addInterval(Interval interval) {
        boolean result = false;

        // For an Interval that represents eiher an empty set or the universal
        // set do not add to the container as these are not necessary. In
        // contrast, if you have a set of {1,2,3} then you should have an bounds
        // of [1,3]
        if ((interval.isUniversal()) || (interval.isEmpty())) {
            return false;
        }

        if (intervals.isEmpty()) {
            intervals.add(interval);
            return true;
        }

        // The start index falls back by one when the interval before it ends exactly at the new
        // lower value, so that touching neighbours can be merged.
        int startIndex = findStartIndex(interval);

        // should the Interval just be added to the end
        if (startIndex >= intervals.size()) {
            intervals.add(interval);
            return true;
        }

        int endIndex = findEndIndex(interval);
        if (endIndex >= intervals.size()) {
            endIndex = intervals.size() - 1;
        }

        // Remove any Intervals that should be included
        for (int i = endIndex - (startIndex + 1); i > 0; i--) {
            intervals.remove(startIndex + 1);
            endIndex--;
        }

        result = mergeAt(interval, startIndex, endIndex);

        return result;
    }

    private boolean mergeAt(Interval interval, int startIndex, int endIndex) {
        // Types
        // - superset/disjoint/touching
        // - overlap && creates disjoint/not disjoint
        // - subset/disjoint/touching
        // - subset/not disjoint
        boolean merged = false;
        final int superset = 1;
        final int overlap = 2;
        final int disjoint = -1;
        final int subset = 0;

        // The end neighbour is handled first, so that removing it cannot shift startIndex.
        if (startIndex != endIndex) {
            Interval end = ((Interval) intervals.get(endIndex));

            // Relation codes: -1 disjoint, 0 subset, 1 superset, 2 overlap, as returned by
            // relationTo.
            switch (interval.relationTo(end)) {
                case disjoint:
                    // extend interval up to the upper bounds of endIndex
                    interval.setUpper(end.getUpper());
                    interval.setUpperInclusive(end.isUpperInclusive());
                    intervals.remove(end);

                    break;

                case subset:
                    // If endIndex is subset then the interval should not be committed
                    return false;

                case superset:
                    // SuperSet have no effect, just remove it
                    intervals.remove(end);

                    break;

                case overlap:
                    // take the upper bounds of endIndex into this interval
                    interval.setUpper(end.getUpper());
                    interval.setUpperInclusive(end.isUpperInclusive());
                    // remove endIndex
                    intervals.remove(end);

                    break;

                default:
                    break;
            }
        }
        // Find match for Interval & startIndex
        Interval start = ((Interval) intervals.get(startIndex));

        switch (interval.relationTo(start)) {
            case disjoint:
                // extend interval down to the lower bounds of startIndex
                interval.setLower(start.getLower());
                interval.setLowerInclusive(start.isLowerInclusive());
                // remove startIndex
                intervals.remove(start);

                break;

            case subset:
                // Interval is subset of startIndex, no merge
                return false;

            case superset:
                // copy the bounds of interval into startIndex
                start.setLower(interval.getLower());
                start.setLowerInclusive(interval.isLowerInclusive());
                start.setUpper(interval.getUpper());
                start.setUpperInclusive(interval.isUpperInclusive());

                merged = true;

                break;

            case overlap:
                // extend the upper bounds of startIndex to those of interval
                start.setUpper(interval.getUpper());
                start.setUpperInclusive(interval.isUpperInclusive());

                merged = true;

                break;

            default:
                break;
        }

        if (!merged) {
            // interval was not merged into startIndex, so insert it there
            if (startIndex < intervals.size()) {
                intervals.add(startIndex, interval);
            } else {
                intervals.add(interval);
            }
            return true;
        }

        return merged;
    }

    public boolean removeBounds(int l, boolean li, int u, boolean ui) {
        Interval interval = new Interval(l, li, u, ui);

        return removeInterval(interval);
    }

    public boolean removeInterval(Interval interval) {
        boolean result = false;

        // For an Interval that represents eiher an empty set or the universal
        // set do not remove it
        if ((interval.isUniversal()) || (interval.isEmpty())) {
            return false;
        }

        // If empty then return false
        if (intervals.isEmpty()) {
            return false;
        }

        int startIndex = findStartIndex(interval);

        // is the index out of bounds then return false
        if (startIndex >= intervals.size()) {
            return false;
        }

        int endIndex = findEndIndex(interval);
        if (endIndex >= intervals.size()) {
            endIndex = intervals.size() - 1;
        }

        // Remove any Intervals that should be included
        for (int i = endIndex - (startIndex + 1); i > 0; i--) {
            intervals.remove(startIndex + 1);
            endIndex--;
            result = true;
        }

        // The remaining start and end intervals are then trimmed at the edges of the removal.
        if (subtractAt(interval, startIndex, endIndex)) {
            result = true;
        }

        return result;
    }

    private boolean subtractAt(Interval interval, int startIndex, int endIndex) {
        // Types
        // - superset/disjoint/touching
        // - overlap && creates disjoint/not disjoint
        // - subset/disjoint/touching
        // - subset/not disjoint
        boolean result = false;
        final int superset = 1;
        final int overlap = 2;
        final int disjoint = -1;
        final int subset = 0;

        if (startIndex != endIndex) {
            Interval end = ((Interval) intervals.get(endIndex));

            switch (interval.relationTo(end)) {
                case disjoint:
                    // Not a split
                    // set endIndex lower bounds to interval upper bounds
                    end.setLower(interval.getUpper());
                    // Excluding the upper bound of the removed range flips its inclusiveness:
                    // removing up to 5 inclusive leaves the neighbour starting at 5 exclusive.
                    end.setLowerInclusive(!interval.isUpperInclusive());

                    if (end.isEmpty()) {
                        intervals.remove(end);
                    }

                    result = true;

                    break;

                case subset:
                    result = true;

                    if (end.equals(interval)) {
                        intervals.remove(end);
                        break;
                    }

                    // Is a split
                    // save off lower bounds of endIndex
                    int endLower = end.getLower();
                    boolean endLowerInclusive = end.isLowerInclusive();

                    // set endIndex lower bounds to interval upper bounds
                    end.setLower(interval.getUpper());
                    end.setLowerInclusive(!interval.isUpperInclusive());

                    if (end.isEmpty()) {
                        intervals.remove(end);
                    }

                    // set interval upper bounds to touching subtraced lower bound
                    // set interval lower bounds to saved off lower bound
                    interval.setUpper(interval.getLower());
                    interval.setUpperInclusive(!interval.isLowerInclusive());
                    interval.setLower(endLower);
                    interval.setLowerInclusive(endLowerInclusive);

                    // insert interval
                    if (!interval.isEmpty()) {
                        intervals.add(endIndex - 1, interval);
                    }

                    return result;

                case superset:
                    // interval is superset of end
                    result = true;
                    intervals.remove(end);

                    break;

                case overlap:
                    result = true;

                    // set lower bounds of endIndex to the subtraced upper bound
                    // remove if empty
                    end.setLower(interval.getUpper());
                    end.setLowerInclusive(!interval.isUpperInclusive());

                    if (end.isEmpty()) {
                        intervals.remove(end);
                    }

                    break;

                default:
                    break;
            }
        }
        // Find match for Interval & startIndex
        Interval start = ((Interval) intervals.get(startIndex));

        switch (interval.relationTo(start)) {
            case disjoint:
                // set startIndex lower bounds to interval upper bounds
                start.setLower(interval.getUpper());
                start.setLowerInclusive(!interval.isUpperInclusive());

                // remove if empty
                if (start.isEmpty()) {
                    intervals.remove(start);
                }

                result = true;

                break;

            case subset:

                if (start.equals(interval)) {
                    intervals.remove(start);
                    return true;
                }

                // Is a split
                // save off lower bounds of startIndex
                int startLower = start.getLower();
                boolean startLowerInclusive = start.isLowerInclusive();

                // set startIndex lower bounds to interval upper bounds
                start.setLower(interval.getUpper());
                start.setLowerInclusive(!interval.isUpperInclusive());

                // remove if empty
                if (start.isEmpty()) {
                    intervals.remove(start);
                }

                result = true;

                // set interval upper bounds to touching subtraced lower bound
                // set interval lower bounds to saved off lower bound
                interval.setUpper(interval.getLower());
                interval.setUpperInclusive(!interval.isLowerInclusive());
                interval.setLower(startLower);
                interval.setLowerInclusive(startLowerInclusive);

                // insert interval
                if (!interval.isEmpty()) {
                    intervals.add(startIndex, interval);
                }

                break;

            case superset:
                // Interval is superset of startIndex
                result = true;
                intervals.remove(start);

                break;

            case overlap:
                result = true;

                // set upper bounds of startIndex to the subtraced lower bound
                // remove if empty
                start.setUpper(interval.getLower());
                start.setUpperInclusive(!interval.isLowerInclusive());

                if (start.isEmpty()) {
                    intervals.remove(start);
                }

                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Binary search for the index of the interval containing the value, or the
     * index at which such an interval would be inserted.
     */
    public int findIndex(int value) {
        Interval found = null;
        int index = -1;

        // Each step halves the range; when nothing matches, index is the last probe, and the step
        // below moves it past an interval that lies below the value.
        for (int l = 0, u = intervals.size() - 1; l <= u;) {
            index = l + ((u - l) / 2);

            found = ((Interval) intervals.get(index));

            // An empty list leaves found null, and the method returns -1.
            if (found.isAbove(value)) {
                u = index - 1;
            } else if (found.isBelow(value)) {
                l = index + 1;
            } else {
                break;
            }
        }
        if ((found != null) && (found.isBelow(value))) {
            index = index + 1;
        }

        return index;
    }

    private int findStartIndex(Interval interval) {
        int lowerBounds = interval.getLowestValue();
        int startIndex = findIndex(lowerBounds);

        Interval startInterval = null;

        if (startIndex > 0) {
            startInterval = ((Interval) intervals.get(startIndex - 1));

            int startUpperBounds = startInterval.getUpper();

            // An exclusive upper bound is turned into its last included integer, so [1,5) touches
            // a new interval starting at 4.
            if (!startInterval.isUpperInclusive()) {
                startUpperBounds = startUpperBounds - 1;
            }

            if (startUpperBounds == lowerBounds) {
                return startIndex - 1;
            }
        }

        return startIndex;
    }

    private int findEndIndex(Interval interval) {
        int upperBounds = interval.getHighestValue();
        int index = findIndex(upperBounds);

        return index;
    }

    public void clear() {
        intervals.clear();
    }

    public boolean isEmpty() {
        return intervals.isEmpty();
    }

    public int size() {
        return intervals.size();
    }

    public Interval get(int index) {
        return ((Interval) intervals.get(index));
    }

    /**
     * This is the live internal list; changing it from outside can break the sorted,
     * non-overlapping order.
     */
    public ArrayList getIntervals() {
        return intervals;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("IntervalContainer (");

        buffer.append(this.hashCode());
        buffer.append("):\t");

        for (int i = 0; i < intervals.size(); i++) {
            buffer.append(intervals.get(i));
            buffer.append(", ");
        }

        return buffer.toString();
    }
}
