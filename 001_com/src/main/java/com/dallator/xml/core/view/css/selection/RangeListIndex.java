/*
 * Maps a query Range to the span of indices in a RangeList whose ranges may overlap it. When
 * indexing is on, the list is grouped once, on the first query, into entries: runs of consecutive
 * ranges that each start before the furthest end seen so far in the run. determineIndices
 * binary-searches these entries for the query's end and start points and returns the first and
 * last list index of the entries between them. When indexing is off it returns the whole list. The
 * built entries are kept until indexing is turned off.
 */
package com.dallator.xml.core.view.css.selection;

import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

final class RangeListIndex {

    final RangeList rangeList;
    /**
     * When false, no entries are built and every query covers the whole list.
     */
    private boolean indexing;
    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    public RangeListIndex(RangeList napRangeList) {
        rangeList = napRangeList;
    }

    /**
     * Turning indexing off drops the cached entries; turning it on leaves them to be built by the
     * next query.
     */
    void setIndexing(boolean indexing) {
        this.indexing = indexing;
        if (!this.indexing) {
            entries.clear();
        }
    }

    /**
     * Fills and returns indicesBuffer, which needs a length of at least 2, with an inclusive index
     * span, or returns null when no entry lies between the range's start and end. Example: ranges
     * [0,5], [3,10] and [12,15] form entries {0..1} and {2}; for a query [11,13] the end lands
     * inside entry 1 and the start falls before entry 1, so the result is 2..2.
     */
    public int[] determineIndices(Range range, int[] indicesBuffer) {
        if (indexing) {
            if (entries.size() == 0) {
                buildEntries();
            }

            int endIndex = binarySearchEntry(range.getEndContainer(), range.getEndOffset(), 0, entries.size() - 1);
            if (endIndex != Integer.MIN_VALUE) {
                // An end point between entries maps to the entry just before it; -1 means the
                // query ends before the first entry.
                endIndex = toPreviousIndex(endIndex);
                if (endIndex != -1) {
                    // The start search is limited to entries up to the end entry.
                    int startIndex = binarySearchEntry(range.getStartContainer(), range.getStartOffset(), 0, endIndex);
                    if (startIndex != Integer.MIN_VALUE) {
                        // A start point between entries maps to the entry just after it; -1 means
                        // it lies past the last entry.
                        startIndex = toEntryIndex(startIndex);
                        if (startIndex != -1 && (startIndex <= endIndex)) {
                            indicesBuffer[0] = entries.get(startIndex).startIndex;
                            indicesBuffer[1] = entries.get(endIndex).lastIndex;
                            return indicesBuffer;
                        }
                    }
                }
            }
            return null;
        } else {
            indicesBuffer[0] = 0;
            // For an empty list this gives 0 and -1.
            indicesBuffer[1] = rangeList.getSize() - 1;
            return indicesBuffer;
        }
    }

    private int toEntryIndex(int pResult) {
        if (pResult >= 0) {
            return pResult;
        } else {
            int insertPos = -(pResult + 1);
            if (insertPos < entries.size()) {
                return insertPos;
            } else {
                return -1;
            }
        }
    }

    private int toPreviousIndex(int pResult) {
        if (pResult >= 0) {
            return pResult;
        } else {
            int insertPos = -(pResult + 1);
            if (insertPos > 0) {
                return insertPos - 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Returns the index of the entry whose span contains the point, where a span runs from the
     * start of its first range to the end of its furthest-ending range. Otherwise it returns
     * -(insertion point + 1), or Integer.MIN_VALUE whenever a comparison yields -32768. The
     * halving relies on entries being ordered by start.
     */
    private int binarySearchEntry(Node container, int offset, int lowInit, int highInit) {
        int low = lowInit;
        int high = highInit;

        while (low <= high) {
            int center = (low + high) / 2;
            Entry entry = entries.get(center);

            Range centerRange = rangeList.getRange(entry.startIndex);
            short startDiff = BoundaryPoint.compareBoundaryPoints(container, offset, centerRange.getStartContainer(), centerRange.getStartOffset());
            if (startDiff < 0) {
                if (startDiff != -32768) {
                    high = center - 1;
                } else {
                    return Integer.MIN_VALUE;
                }
            } else {
                centerRange = rangeList.getRange(entry.endIndex);
                short endDiff = BoundaryPoint.compareBoundaryPoints(container, offset, centerRange.getEndContainer(), centerRange.getEndOffset());
                if (endDiff > 0) {
                    low = center + 1;
                } else if (endDiff != -32768) {
                    return center;
                } else {
                    return Integer.MIN_VALUE;
                }
            }
        }
        return -(low + 1);
    }

    /**
     * Each range that starts before the current entry's furthest end joins that entry; any other
     * range opens a new entry.
     */
    private void buildEntries() {
        final int rangeCount = rangeList.getSize();
        if (rangeCount > 0) {
            Entry curEntry = new Entry(0, rangeList.getRange(0));

            for (int i = 1; i < rangeCount; i++) {
                final Range lastEndRange = curEntry.endRange;

                Range range = rangeList.getRange(i);
                short startDiff = BoundaryPoint.compareBoundaryPoints(range.getStartContainer(), range.getStartOffset(), lastEndRange.getEndContainer(), lastEndRange.getEndOffset());
                if (startDiff < 0) {
                    // Only a range reaching further than the current end moves endIndex, so an
                    // entry's span end never shrinks.
                    short endDiff = BoundaryPoint.compareBoundaryPoints(range.getEndContainer(), range.getEndOffset(), lastEndRange.getEndContainer(), lastEndRange.getEndOffset());
                    if (endDiff > 0) {
                        curEntry.endIndex = i;
                        curEntry.endRange = range;
                    }
                    curEntry.lastIndex = i;
                } else {
                    entries.add(curEntry);
                    curEntry = new Entry(i, rangeList.getRange(i));
                }
            }

            entries.add(curEntry);
        }
    }

    /**
     * startIndex is the entry's first range and lastIndex the last range merged into it; endIndex
     * and endRange give the range with the furthest end.
     */
    static final class Entry {

        final int startIndex;
        int lastIndex;
        int endIndex;
        Range endRange;

        Entry(int napStartIndex, Range endRange) {
            startIndex = napStartIndex;
            lastIndex = startIndex;
            endIndex = startIndex;
            this.endRange = endRange;
        }

    }

}
