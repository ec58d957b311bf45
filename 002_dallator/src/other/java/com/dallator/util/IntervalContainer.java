/*
 * Keeps a list of Interval objects in position order and merges ranges into it or cuts them out of
 * it. addInterval and removeInterval use findStartIndex and findEndIndex to locate the first and
 * last stored intervals a range reaches. They drop the elements strictly between those two, then
 * mergeInterval or subtractInterval adjusts the two edge elements according to the code returned
 * by Interval.overlap. findIndex is a binary search that also yields an insertion point, so
 * lookups depend on the list staying ordered. Passed Interval objects are stored and changed in
 * place rather than copied.
 */
package com.dallator.util;

import java.util.ArrayList;

public class IntervalContainer {
  /**
   * Ordered by position; the binary search in findIndex depends on that order.
   */
  private ArrayList intervals = new ArrayList();

  public IntervalContainer() {
  }

  public boolean addRange(int minIndex, boolean minInclusive, int maxIndex, boolean maxInclusive) {
    Interval interval = new Interval(minIndex, minInclusive, maxIndex, maxInclusive);
    return addInterval(interval);
  }

  public boolean addInterval(Interval interval) {
    // Invalid or empty ranges change nothing and report false.
    if (interval.isInvalid() || interval.isEmpty()) {
      return false;
    }
    if (intervals.isEmpty()) {
      // The argument object itself is stored, so later merges may change its bounds.
      intervals.add(interval);
      return true;
    }
    int startIndex = findStartIndex(interval);
    // A start index at or past the end means the range lies after every stored element, so it is
    // appended.
    if (startIndex >= intervals.size()) {
      intervals.add(interval);
      return true;
    }
    int endIndex = findEndIndex(interval);
    // findIndex can return size() when the range ends past the last element, so the end is clamped
    // to the last index.
    if (endIndex >= intervals.size()) {
      endIndex = intervals.size() - 1;
    }
    // Removes the elements strictly between the edges: start 1 and end 4 give a total of 2, so
    // indices 2 and 3 go and the old index 4 shifts down to 2, which endIndex follows. When start
    // equals end, total is -1 and nothing is removed.
    int total = endIndex - (startIndex + 1);
    for (int i = total; i > 0; i--) {
      intervals.remove(startIndex + 1);
      endIndex--;
    }
    return mergeInterval(interval, startIndex, endIndex);
  }

  // Merges the interval with the stored intervals at startIndex and endIndex.
  private boolean mergeInterval(Interval interval, int startIndex, int endIndex) {
    boolean added = false;
    boolean insert = true;

    // With distinct edges the end element is handled first, so removing it does not shift
    // startIndex.
    if (startIndex != endIndex) {
      Interval endInterval = (Interval)intervals.get(endIndex);
      switch (interval.overlap(endInterval)) {
        case 0:
          return false;
        case 1:
          // The end element is dropped, and the new range carries on alone.
          intervals.remove(endInterval);
          break;
        case 2:
          // The new range grows down to the end element's lower bound before that element is
          // dropped.
          interval.setMinimum(endInterval.getMinimum());
          interval.setMinimumIncluded(endInterval.isMinimumIncluded());
          intervals.remove(endInterval);
          break;
        case -1:
          // The new range grows up to the end element's upper bound before that element is
          // dropped.
          interval.setMaximum(endInterval.getMaximum());
          interval.setMaximumIncluded(endInterval.isMaximumIncluded());
          intervals.remove(endInterval);
          break;
      }
    }

    Interval startInterval = (Interval)intervals.get(startIndex);
    // The start element is either widened in place (cases 1 and 2, no insertion) or absorbed into
    // the new range, which is then inserted at startIndex (case -1); a result of 0 stops with
    // false.
    switch (interval.overlap(startInterval)) {
      case 0:
        return false;
      case 1:
        // The start element takes over all four bounds of the new range.
        startInterval.setMinimum(interval.getMinimum());
        startInterval.setMinimumIncluded(interval.isMinimumIncluded());
        startInterval.setMaximum(interval.getMaximum());
        startInterval.setMaximumIncluded(interval.isMaximumIncluded());
        insert = false;
        added = true;
        break;
      case 2:
        startInterval.setMaximum(interval.getMaximum());
        startInterval.setMaximumIncluded(interval.isMaximumIncluded());
        insert = false;
        added = true;
        break;
      case -1:
        // The interval takes the upper bound of the start element and then replaces it at
        // startIndex.
        interval.setMaximum(startInterval.getMaximum());
        interval.setMaximumIncluded(startInterval.isMaximumIncluded());
        intervals.remove(startInterval);
        break;
    }

    // Inserting at startIndex keeps the order; if the removals left startIndex equal to size, the
    // range is appended instead.
    if (insert) {
      if (startIndex < intervals.size()) {
        intervals.add(startIndex, interval);
      }
      else {
        intervals.add(interval);
      }
      added = true;
    }
    return added;
  }

  public boolean removeRange(int minIndex, boolean minInclusive, int maxIndex, boolean maxInclusive) {
    Interval interval = new Interval(minIndex, minInclusive, maxIndex, maxInclusive);
    return removeInterval(interval);
  }

  public boolean removeInterval(Interval interval) {
    if (interval.isInvalid() || interval.isEmpty()) {
      return false;
    }
    if (intervals.isEmpty()) {
      return false;
    }
    int startIndex = findStartIndex(interval);
    if (startIndex >= intervals.size()) {
      return false;
    }
    int endIndex = findEndIndex(interval);
    if (endIndex >= intervals.size()) {
      endIndex = intervals.size() - 1;
    }
    boolean removed = false;
    // Drops every stored interval lying strictly between the start and end edges.
    int total = endIndex - (startIndex + 1);
    for (int i = total; i > 0; i--) {
      intervals.remove(startIndex + 1);
      endIndex--;
      removed = true;
    }
    return removed ? removed : subtractInterval(interval, startIndex, endIndex);
  }

  // Cuts the interval out of the stored intervals at startIndex and endIndex.
  private boolean subtractInterval(Interval interval, int startIndex, int endIndex) {
    boolean removed = false;

    if (startIndex != endIndex) {
      Interval endInterval = (Interval)intervals.get(endIndex);
      switch (interval.overlap(endInterval)) {
        // Splits the element around the range: an identical element is simply removed, otherwise
        // the element keeps the part above the range and the argument object is reused for the
        // part below.
        case 0: {
          removed = true;
          if (endInterval.equals(interval)) {
            intervals.remove(endInterval);
            break;
          }
          int minimum = endInterval.getMinimum();
          boolean minimumIncluded = endInterval.isMinimumIncluded();
          endInterval.setMinimum(interval.getMaximum());
          // Inclusion flips at a cut: removing up to 5 inclusive leaves the upper part starting at
          // 5 exclusive.
          endInterval.setMinimumIncluded(!interval.isMaximumIncluded());
          // A part with nothing left in it is removed rather than kept.
          if (endInterval.isEmpty()) {
            intervals.remove(endInterval);
          }
          // the interval is reused for the remaining lower part
          interval.setMaximum(interval.getMinimum());
          interval.setMaximumIncluded(!interval.isMinimumIncluded());
          interval.setMinimum(minimum);
          interval.setMinimumIncluded(minimumIncluded);
          if (!interval.isEmpty()) {
            intervals.add(endIndex - 1, interval);
          }
          return removed;
        }
        case 1:
          removed = true;
          intervals.remove(endInterval);
          break;
        case 2:
          removed = true;
          // Trims the element's upper end down to the range's minimum, flipping inclusion at the
          // cut.
          endInterval.setMaximum(interval.getMinimum());
          endInterval.setMaximumIncluded(!interval.isMinimumIncluded());
          if (endInterval.isEmpty()) {
            intervals.remove(endInterval);
          }
          break;
        case -1:
          removed = true;
          // Trims the element's lower end up to the range's maximum, flipping inclusion at the
          // cut.
          endInterval.setMinimum(interval.getMaximum());
          endInterval.setMinimumIncluded(!interval.isMaximumIncluded());
          if (endInterval.isEmpty()) {
            intervals.remove(endInterval);
          }
          break;
      }
    }

    // The start element gets the same treatment as the end element; after a split, the lower part
    // is inserted at startIndex in front of the remaining upper part.
    Interval startInterval = (Interval)intervals.get(startIndex);
    switch (interval.overlap(startInterval)) {
      case 0: {
        removed = true;
        if (startInterval.equals(interval)) {
          intervals.remove(startInterval);
          break;
        }
        int minimum = startInterval.getMinimum();
        boolean minimumIncluded = startInterval.isMinimumIncluded();
        startInterval.setMinimum(interval.getMaximum());
        startInterval.setMinimumIncluded(!interval.isMaximumIncluded());
        if (startInterval.isEmpty()) {
          intervals.remove(startInterval);
        }
        // the interval is reused for the remaining lower part
        interval.setMaximum(interval.getMinimum());
        interval.setMaximumIncluded(!interval.isMinimumIncluded());
        interval.setMinimum(minimum);
        interval.setMinimumIncluded(minimumIncluded);
        if (!interval.isEmpty()) {
          intervals.add(startIndex, interval);
        }
        return removed;
      }
      case 1:
        removed = true;
        intervals.remove(startInterval);
        break;
      case 2:
        removed = true;
        startInterval.setMaximum(interval.getMinimum());
        startInterval.setMaximumIncluded(!interval.isMinimumIncluded());
        if (startInterval.isEmpty()) {
          intervals.remove(startInterval);
        }
        break;
      case -1:
        removed = true;
        startInterval.setMinimum(interval.getMaximum());
        startInterval.setMinimumIncluded(!interval.isMaximumIncluded());
        if (startInterval.isEmpty()) {
          intervals.remove(startInterval);
        }
        break;
    }
    return removed;
  }

  /**
   * Binary search for the stored interval that holds index, steered by its startsAfter and
   * endsBefore tests. When no element holds it, an index above the last probed element's maximum
   * moves the result one position on, so the result serves as an insertion point. An empty list
   * yields -1.
   */
  public int findIndex(int index) {
    int low = 0;
    int high = intervals.size() - 1;
    int mid = -1;
    Interval interval = null;
    while (low <= high) {
      mid = low + (high - low) / 2;
      interval = (Interval)intervals.get(mid);
      if (interval.startsAfter(index)) {
        high = mid - 1;
      }
      else if (interval.endsBefore(index)) {
        low = mid + 1;
      }
      else {
        break;
      }
    }
    if (interval != null && index > interval.getMaximum()) {
      ++mid;
    }
    return mid;
  }

  private int findStartIndex(Interval interval) {
    int index1 = interval.getStart();
    int mid = findIndex(index1);
    // If the previous element's last included point is exactly one below the start, the start
    // moves back so the two touching ranges merge. Previous [2,4] inclusive with start 5 gives 4
    // == 4, and [2,5) also gives 4 after the decrement.
    if (mid > 0) {
      Interval previous = (Interval)intervals.get(mid - 1);
      int index2 = previous.getMaximum();
      if (!previous.isMaximumIncluded()) {
        --index2;
      }
      if (index2 == index1 - 1) {
        --mid;
      }
    }
    return mid;
  }

  private int findEndIndex(Interval interval) {
    // The end of the range is located with the same search as its start.
    int index = interval.getEnd();
    return findIndex(index);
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
    return (Interval)intervals.get(index);
  }

  /**
   * Returns the live list, not a copy, so changes made through it bypass the merging and cutting.
   */
  public ArrayList getIntervals() {
    return intervals;
  }

  public String toString() {
    StringBuffer result = new StringBuffer("IntervalContainer (");
    result.append(hashCode());
    result.append("):\t");
    // Each element is followed by a comma, the last one included.
    for (int i = 0; i < intervals.size(); i++) {
      result.append(intervals.get(i));
      result.append(", ");
    }
    return result.toString();
  }
}
