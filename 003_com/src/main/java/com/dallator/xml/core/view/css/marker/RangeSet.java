package com.dallator.xml.core.view.css.marker;

/**
 * A data structure that lays out non-intersecting ranges of integers along a
 * linear scale.
 */
public class RangeSet {
    /**
     * Ranges are half-open [start, end[, kept sorted by start with no overlaps; unused array slots
     * hold -1.
     */
    private int size = 0;
    private int[] starts = null;
    private int[] ends = null;

    /**
     * Starts with room for ten ranges; makeGap grows the arrays by half when full.
     */
    public RangeSet() {
        grow(10);
    }

    /**
     * Returns true only if the set changed; a range with start not below end, or with a negative
     * bound, is rejected.
     */
    public boolean addRange(int _start, int _end) {
        if (isInvalid(_start, _end)) {
            return false;
        }

        if (isEmpty()) {
            return appendRange(_start, _end);
        }

        // find start
        // end of list, or insertion point
        int startIndex = indexOfOffset(_start);
        // end of list, or insertion point
        int endIndex = indexOfOffset(_end);

        if (startIndex == endIndex) {
            return mergeAtIndex(_start, _end, startIndex);
        } else {
            // insert a range
            return insertRange(_start, _end, startIndex, endIndex);
        }
    }

    private boolean appendRange(final int _start, final int _end) {
        // Only used when the set is empty, so slot zero is free.
        starts[0] = _start;
        ends[0] = _end;
        size++;
        return true;
    }

    /*** Merges at the given index */
    private boolean mergeAtIndex(final int _start, final int _end, final int _index) {
        boolean modified = false;
        int start = _start;
        boolean startConsumed = false;
        // start index coincident with end index
        // check startIndex--, (previous range) and startIndex (current range)
        if (_index > 0 && _start <= ends[_index - 1]) {
            // previous range to be enlarged using new end;
            if (_end > ends[_index - 1]) {
                start = starts[_index - 1];
                ends[_index - 1] = _end;
                modified = true;
            } else {
                // nothing to do, don't regard modified. here we cover the typical
                // super-range / sub range scenarios
                // where we have nested ranges that are to be made unnecessary in a
                // linear range representation..AT THIS POINT.
                return false;
            }
            startConsumed = true;
        }
        // check the endIndex
        // end?
        if (_index == size) {
            // append is never a merge
            if (!startConsumed) {
                insertAt(_index, start, _end);
                modified = true;
            }
        } else {

            // A new range ending exactly where the next range starts is joined to it, since
            // half-open ranges touching at a point are contiguous.
            if (_end != starts[_index]) {
                // a new range between _start and _end does not touch the current range
                if (!startConsumed) {
                    // insert the new range
                    insertAt(_index, start, _end);
                    modified = true;
                }
            } else {
                if (startConsumed) {
                    // merge the current range and the previous range
                    ends[_index - 1] = ends[_index];
                    removeAt(_index);
                    modified = true;
                } else {
                    // current range touches the new range
                    starts[_index] = start;
                    modified = true;
                }
            }
        }
        return modified;
    }

    private boolean insertRange(int _start, final int _end, final int _startIndex, final int _endIndex) {
        boolean modified = false;
        // the range spans two ore more current ranges
        // delete all ranges that are completely within [start, end[
        for (int i = _startIndex; i < _endIndex - 1; i++) {
            removeAt(_startIndex);
            modified = true;
        }
        int startIndex = _startIndex;
        int endIndex = _startIndex + 1;
        boolean startConsumed = false;
        // cases
        // 1. the index for _start is greater than 0
        // 2. _start is smaller than the start range at startIndex
        if (_startIndex > 0) {
            if (_start < starts[startIndex]) {
                // consumed at index, if <, ?
                if (_start <= ends[startIndex - 1]) {
                    // merge with the range index - 1
                    _start = starts[startIndex - 1];
                    ends[startIndex - 1] = ends[startIndex];
                    removeAt(startIndex);
                    startIndex--;
                    endIndex--;
                    modified = true;
                } else {
                    startConsumed = true;
                }
            }
        } else {
            startConsumed = true;
        }
        if (startConsumed && starts[startIndex] > _start) {
            starts[startIndex] = _start;
            modified = true;
        }

        // No range follows, so the merged range takes the new end unless its own end is further.
        if (endIndex == size) {
            if (ends[startIndex] < _end) {
                ends[startIndex] = _end;
                modified = true;
            }
        } else if (_end != starts[endIndex]) {
            if (ends[startIndex] < _end) {
                ends[startIndex] = _end;
                modified = true;
            }
        } else {
            // merge
            ends[startIndex] = ends[endIndex];
            removeAt(endIndex);
            modified = true;
        }
        return modified;
    }

    /**
     * Returns true if any range was cut or removed; an empty set is left unchanged.
     */
    public boolean removeRange(int _start, int _end) {
        if (isEmpty()) {
            return false;
        }

        // the index range to be considered
        int startIndex = indexOfOffset(_start);
        // start index coincident with end index
        int endIndex = indexOfOffset(_end);
        if (startIndex == endIndex) {
            return removeWithin(_start, _end, startIndex);
        } else {
            // three cases
            // remove one range
            // to absorb
            return removeSpanning(_start, _end, startIndex, endIndex);
        }
    }

    public void clear() {
        // Unlike the constructor, this leaves arrays of length one; makeGap grows them on the next
        // insert.
        starts = new int[]{-1};
        ends = new int[]{-1};
        size = 0;
    }

    private boolean removeWithin(final int _start, final int _end, final int _startIndex) {
        // there are five cases
        // case 1: _start is between range[_startIndex- 1]. check _start >
        // _startIndex ? ...
        // case 2: range[_startIndex - 1] < _start < range[_startIndex]
        // case 3: _start == range[_startIndex]
        // case 4: range[_startIndex - 1] < _end <= range[_startIndex]
        // case 5: _end < range[_startIndex - 1]

        if (_startIndex < size) {
            // test case 1. Otherwise the item should be removed from _start to the
            // end of document
            if (_start < starts[_startIndex]) {
                // we know at this point that range[startIndex] > start !!
                if (_startIndex <= 0) {
                    return false;
                }
                // test case 2
                return trimPrevious(_start, _end, _startIndex);

            } else if (_start == starts[_startIndex]) {
                // test case 3
                return false;
            }
        } else {
            // for events that drop off document end : guaranteed to be case 1
            return trimPrevious(_start, _end, _startIndex);
        }

        return false;
    }

    private boolean trimPrevious(final int _start, final int _end, final int _startIndex) {
        // check case 2, i.e. has to test _end
        if (_start < ends[_startIndex - 1]) {
            if (_end < ends[_startIndex - 1]) {
                // case 2a:
                // you insert a new range, where you set end for range[_startIndex -
                // 1] to _start and insert a new range
                // which starts from _end to range[_startIndex - 1]
                insertAt(_startIndex, _end, ends[_startIndex - 1]);
                ends[_startIndex - 1] = _start;
                return true;
            } else if (_end >= ends[_startIndex - 1]) {
                // case 2b: simply set the end for the indexRange to _start
                ends[_startIndex - 1] = _start;
                return true;
            }
        }
        // if _start is beyond the end of this range then
        // not found.
        return false;
    }

    // rangeStart < _start < rangeEnd
    // rangeStart < _end
    // remove all ranges between _start and _end
    private boolean removeSpanning(final int _start, final int _end, final int _startIndex, final int _endIndex) {
        boolean modified = removeWithin(_start, _end, _startIndex);
        // remove ranges within start and _end
        for (int i = _startIndex; i < _endIndex - 1; i++) {
            removeAt(_startIndex);
            modified = true;
        }
        //test for _end > boundary end
        if (_startIndex + 1 < size && _end == starts[_startIndex + 1] || _end >= ends[_startIndex]) {
            removeAt(_startIndex);
        } else {
            starts[_startIndex] = _end;
        }
        // Reports a change even when nothing was cut.
        return true;
    }

    // returns the insertion index or the item index at which the passed-in _start
    // is greater than or equal to the start range
    public int indexOfOffset(int _start) {
        // Reads starts[0] and starts[size - 1], so it needs a non-empty set; removeRange and
        // addRange check this first.
        if (_start < starts[0]) {
            // first range check
            return 0;
        } else if (_start > starts[size - 1]) {
            // last range check
            return size;
        }
        int low = 0;
        int high = size;
        int mid = -1;
        while (low < high) {
            mid = low + (high - low) / 2;
            int rangeStart = starts[mid];
            if (_start > rangeStart) {
                low = mid + 1;
            } else if (_start < rangeStart) {
                // The offset lies between two starts, so this index is the insertion point.
                if (mid > 0 && _start > starts[mid - 1]) {
                    return mid;
                }
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return low;
    }

    // returns the index of the rangeItem that contains the start index at which
    // the text inclusive of this item should be included
    public int floorIndex(int _start) {
        int index = indexOfOffset(_start);
        if (index > 0) {
            // Steps back to the previous range when it reaches _start, so an offset within or at
            // the end of a range maps to that range.
            if (this.getEnd(index - 1) >= _start) {
                index--;
            }
        }

        return index;
    }

    // returns the index of the rangeItem that contains the end index at which the
    // text inclusive of this item should be included
    public int ceilIndex(int _end) {
        int index = indexOfOffset(_end);
        // Clamps to the last range so that callers can read from it.
        if (index >= size) {
            index = size - 1;
        }

        return index;
    }

    // ranges
    public int getStart(int _index) throws IndexOutOfBoundsException {
        if (_index < 0 || _index >= size) {
            throw new IndexOutOfBoundsException();
        }
        return starts[_index];
    }

    public int getEnd(int _index) throws IndexOutOfBoundsException {
        if (_index < 0 || _index >= size) {
            throw new IndexOutOfBoundsException();
        }
        return ends[_index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    // private methods
    private void insertAt(final int _index, int _rangeStart, int _rangeEnd) {
        makeGap(_index);
        starts[_index] = _rangeStart;
        ends[_index] = _rangeEnd;
        size++;
    }

    private void removeAt(final int _index) {
        closeGap(_index);
        size--;
    }

    private void grow(int _newCapacity) {
        int[] tmpStarts = new int[_newCapacity];
        int[] tmpEnds = new int[_newCapacity];
        for (int i = 0; i < tmpStarts.length; i++) {
            if (starts != null && i < starts.length) {
                tmpStarts[i] = starts[i];
                tmpEnds[i] = ends[i];
            } else {
                tmpStarts[i] = -1;
                tmpEnds[i] = -1;
            }
        }
        starts = tmpStarts;
        ends = tmpEnds;
    }

    private void makeGap(final int _index) {
        if (size >= starts.length) {
            // grow by half the capacity
            grow((int) Math.ceil(starts.length * 1.5));
        }
        // Shifts across the whole capacity, not only to size, so trailing -1 slots move as well.
        for (int i = starts.length - 1; i > _index; i--) {
            starts[i] = starts[i - 1];
            ends[i] = ends[i - 1];
        }
        starts[_index] = -1;
        ends[_index] = -1;
    }

    private void closeGap(final int _index) {
        for (int i = _index; i < starts.length - 1; i++) {
            starts[i] = starts[i + 1];
            ends[i] = ends[i + 1];
        }
        // The freed last slot is reset to -1, keeping unused slots marked.
        starts[starts.length - 1] = -1;
        ends[starts.length - 1] = -1;
    }

    private boolean isInvalid(int _rangeStart, int _rangeEnd) {
        // invalid if the start is not smaller than the end, or if either of them
        // is negative
        return _rangeStart >= _rangeEnd || _rangeStart < 0 || _rangeEnd < 0;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(this.getClass().getSimpleName());
        b.append("[");
        b.append(this.hashCode());
        b.append("] = {");
        for (int i = 0; i < size; i++) {
            b.append("[");
            b.append(starts[i]);
            b.append(", ");
            b.append(ends[i]);
            // Prints "[" as the closing bracket too, and the comma test uses capacity, not size.
            b.append("[");
            if (i < starts.length - 1) {
                b.append(", ");
            }
        }
        b.append(" }, size = ");
        b.append(size);
        return b.toString();
    }
}
