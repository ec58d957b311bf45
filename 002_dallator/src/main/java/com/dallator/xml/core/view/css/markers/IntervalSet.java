package com.dallator.xml.core.view.css.markers;

/**
 * 
 * Table to Store and quickly find intervals.
 * 
 * All intervals are unique. If intervals overlap, they are merged into a single
 * range.
 * 
 * 
 */
public class IntervalSet
{

    private int size = 0;

    // use 2 arrays with same index as coordinate table

    // ranges are [start,end[
    private int[] starts = null;

    private int[] ends = null;

    public IntervalSet()
    {
        super();

        // start with empty table
        grow(10); // initial growth
    }

    /**
     * add an interval
     * 
     * @return {@code true} if range list was actually modified
     */
    public boolean add(final int start, final int end)
    {
        // enforce interval correctness
        if (isInvalidRange(start, end))
            return false;
        if (isEmpty())
        {
            return appendInterval(start, end);
        }
        // Both indices come from findIndex, the first interval whose start is not below the
        // position; equal indices mean no existing start falls inside [start,end].
        final int iStartIndex = findIndex(start);
        final int iEndIndex = findIndex(end);
        // Interval [start, end] can be inserted into an existing interval...
        if (iStartIndex == iEndIndex)
        {
            assert (iStartIndex == size || start < starts[iStartIndex]);
            return insertInto(start, end, iStartIndex);
        }
        // ...or span several existing intervals
        assert (iStartIndex < iEndIndex);

        return mergeRange(start, end, iStartIndex, iEndIndex);
    }

    /**
     * Used only when the set is empty, so slot 0 always exists after grow(10) or clear().
     */
    private boolean appendInterval(final int start, final int end)
    {
        starts[0] = start;
        ends[0] = end;
        size++;
        return true;
    }

    /**
     * where is the index of the first interval starting after start. The new range may extend the
     * previous interval, touch the next one, or be inserted as its own interval.
     */
    private boolean insertInto(final int start, final int end, final int where)
    {
        boolean bReturn = false;
        // within a range of previously added interval
        boolean bPreviousIntervalMergedWith = false;
        int localStart = start;
        if ((where > 0) && (start <= ends[where - 1]))
        {
            // external interval start before previously
            // added interval.
            // We can:
            // ignore this interval if its end is below or
            // equal to the end of the previously added
            // interval
            if (end <= ends[where - 1])
                return false;

            // replace previous interval with combined interval
            localStart = starts[where - 1];
            // The previous interval absorbs the new range; later steps must not insert it again.
            ends[where - 1] = end;
            bPreviousIntervalMergedWith = true;
            bReturn = true;
        }
        // after any interval ?
        if (where == size)
        {
            if (!bPreviousIntervalMergedWith)
            {
                insertAt(where, localStart, end);
                bReturn = true;
            }
        }
        else
        {
            // Interval [start, end] does not reach past the start
            // of the next interval; it can only touch it
            if (end == starts[where])
            {
                // drop the existing interval, combine
                // interval into the next one
                if (bPreviousIntervalMergedWith)
                {
                    // The previous interval, already extended to end, reaches the next start
                    // exactly, so the two are joined into one.
                    ends[where - 1] = ends[where];
                    removeAt(where);
                    bReturn = true;
                }
                // start shift
                else
                {
                    starts[where] = localStart;
                    bReturn = true;
                }
            }
            else
            {
                assert (end < starts[where]);
                if (!bPreviousIntervalMergedWith)
                {
                    // shift the following intervals right
                    insertAt(where, localStart, end);
                    bReturn = true;
                }
            }
        }
        return bReturn;
    }

    /**
     * Collapses the existing intervals from iStartIndex up to iEndIndex-1 into one slot, then
     * fixes its start and end against its neighbours.
     */
    private boolean mergeRange(final int start, final int end,
            final int iStartIndex, final int iEndIndex)
    {
        boolean bReturn = false;
        // remove all intermediate intervals, but one
        for (int iIndex = iStartIndex; iIndex < iEndIndex - 1; iIndex++)
        {
            // compress upper cells
            removeAt(iStartIndex);
            bReturn = true;
        }

        int iStart = start;
        int iStartIdx = iStartIndex;
        int iEndIdx = iStartIndex + 1;

        // new interval overlaps with the starting one
        boolean bCheckStartAdjust = false;

        // check the start
        if (iStartIdx > 0)
        {
            if (iStart < starts[iStartIdx])
            {
                // combine internal new+no more intermediate
                // interval
                if (iStart <= ends[iStartIdx - 1])
                {
                    // The new start lies inside the previous interval, so that interval and the
                    // covered one are merged and the indices step left.
                    iStart = starts[iStartIdx - 1];
                    // merged with
                    ends[iStartIdx - 1] = ends[iStartIdx];
                    // other intervals shift left
                    removeAt(iStartIdx);
                    iStartIdx--;
                    iEndIdx--;
                    bReturn = true;
                }
                // leave the new interval at the start of the
                // existing one
                else
                {
                    bCheckStartAdjust = true;
                }
            }
            else
            {
                assert (iStart == starts[iStartIdx]);
            }
        }
        else
        {
            bCheckStartAdjust = true;
        }

        if (bCheckStartAdjust && (starts[iStartIdx] > iStart))
        {
            // left shift the existing range to include
            // the start of this new interval.
            starts[iStartIdx] = iStart;
            bReturn = true;
        }

        // adjust end

        // no interval follows: the new end becomes the end where it is further
        if (iEndIdx == size)
        {
            if (ends[iStartIdx] < end)
            {
                ends[iStartIdx] = end;
                bReturn = true;
            }
        }
        else if (end == starts[iEndIdx])
        {
            // The new end meets the following interval exactly, so that interval is absorbed too.
            ends[iStartIdx] = ends[iEndIdx];
            removeAt(iEndIdx);
            bReturn = true;
        }
        else
        {
            // interval fully included.
            assert (end < starts[iEndIdx]);
            if (ends[iStartIdx] < end)
            {
                // just extend the interval's end
                ends[iStartIdx] = end;
                bReturn = true;
            }
        }
        return bReturn;
    }

    /**
     * removes a range of data
     * 
     * @return any actual modifications
     */
    public boolean remove(final int start, final int end)
    {
        // Removal subtracts [start,end[ from the set; parts of intervals outside it remain.
        if (isEmpty())
            return false;
        final int iStartIndex = findIndex(start);
        final int iEndIndex = findIndex(end);
        // Interval [start, end] is fully included into the existing interval
        // [starts(iStartIndex), ends(iStartIndex)]
        if (iStartIndex == iEndIndex)
        {
            return removeFrom(start, end, iStartIndex);
        }
        // or spans 1-several existing intervals
        assert (iStartIndex < iEndIndex);
        return removeSpanning(start, end, iStartIndex, iEndIndex);
    }

    /**
     * Handles a removal that contains no interval start, trimming or splitting only the interval
     * before iStartIndex.
     */
    private boolean removeFrom(final int start, final int end,
            final int iStartIndex)
    {
        if (iStartIndex < size)
        {
            // start lies before this interval's start
            if (start < starts[iStartIndex])
            {
                if (iStartIndex > 0)
                {
                    // trim the previous interval if start lies inside it
                    return trimStart(start, end, iStartIndex);
                }
            }
            else
            {
                assert (start == starts[iStartIndex]);
            }
        }
        else
        {
            return trimStart(start, end, iStartIndex);
        }
        return false;
    }

    private boolean trimStart(final int start, final int end,
            final int iStartIndex)
    {
        if (start < ends[iStartIndex - 1])
        {
            // shoot through inside
            if (end < ends[iStartIndex - 1])
            {
                // split the previous interval around the removed range
                insertAt(iStartIndex, end, ends[iStartIndex - 1]);
                ends[iStartIndex - 1] = start;
                return true;
            }
            // shoot over the interval end
            else if (end >= ends[iStartIndex - 1])
            {
                ends[iStartIndex - 1] = start;
                return true;
            }
        }
        return false;
    }

    /**
     * Trims the interval before the range, drops fully covered intervals, then cuts or drops the
     * one left at iStartIndex.
     */
    private boolean removeSpanning(final int start, final int end,
            final int iStartIndex, final int iEndIndex)
    {
        boolean bReturn = false;

        // trim the start interval
        bReturn = removeFrom(start, end, iStartIndex);

        // drop whole intervals between the start and end ones
        for (int iSubIndex = iStartIndex; iSubIndex < iEndIndex - 1; iSubIndex++)
        {
            removeAt(iStartIndex);
            bReturn = true;
        }
        boolean bEndAdjust = false;
        // the end touches the next interval's start or covers the
        // current interval: the current interval goes
        if ((iStartIndex + 1 < size) && (end == starts[iStartIndex + 1]))
        {
            bEndAdjust = true;
        }
        else if (end >= ends[iStartIndex])
        {
            bEndAdjust = true;
        }
        // the end lies inside the current interval
        else
        {
            assert (iStartIndex + 1 == size
                    || end < starts[iStartIndex + 1]);
            assert (end < ends[iStartIndex]);

            // just correct start of the interval
            starts[iStartIndex] = end;
            bReturn = true;
        }

        if (bEndAdjust)
        {
            // just drop since the whole range is included
            removeAt(iStartIndex);
            bReturn = true;
        }
        return bReturn;
    }

    /**
     * returns interval start
     * 
     * @return interval start
     */
    public int getStart(final int i) throws IndexOutOfBoundsException
    {

        if (i < 0 || i >= size)
            throw new IndexOutOfBoundsException();
        return starts[i];
    }

    /**
     * returns interval end
     * 
     * @return interval end
     */
    public int getEnd(final int i) throws IndexOutOfBoundsException
    {

        if (i < 0 || i >= size)
            throw new IndexOutOfBoundsException();
        return ends[i];
    }

    /**
     * size of interval list
     * 
     * @return number of intervals in the list
     */
    public int getSize()
    {
        return size;
    }

    /**
     * obviously, returns true if no elements are in the table
     * 
     * @return returns true if no elements are in the table
     */
    public boolean isEmpty()
    {
        return (size == 0);
    }

    /**
     * clear the table
     */
    public void clear()
    {
        // just anchor the int sequence
        starts = new int[] { -1 };
        ends = new int[] { -1 };
        size = 0;
    }

    /**
     * @return index of the first interval whose start is not below iPos,
     *         or the size if there is none
     */
    public int findIndex(final int iPos)
    {
        if (size == 0 || iPos < starts[0])
            return 0;
        // beyond the last interval start: index after the last interval
        if (iPos > starts[size - 1])
            return size;

        int iStartIdx = 0;
        int iEndIdx = size;

        int iMiddle = -1;
        while (iStartIdx < iEndIdx)
        {
            // Written as lower + (upper - lower) / 2 so the midpoint cannot overflow.
            iMiddle = iStartIdx + (iEndIdx - iStartIdx) / 2;

            assert (iMiddle < size);

            // check if inside the range
            // [starts[index,ends[index[
            if (iPos > starts[iMiddle])
            {
                // check upper interval
                iStartIdx = iMiddle + 1;
            }
            // start is less or equal to start
            else if (iPos >= starts[iMiddle])
            {
                return iMiddle;
            }
            else
            {
                // finds interval just before the desired location
                if ((iMiddle > 0) && (iPos > starts[iMiddle - 1]))
                {
                    return iMiddle;
                }
                // check lower interval
                iEndIdx = iMiddle - 1;
            }
        }
        return iStartIdx;
    }

    /**
     * @return index of the preceding interval if its end reaches iPos,
     *         else the index found by findIndex
     */
    public int floorIndex(final int iPos)
    {
        int index = findIndex(iPos);

        // return interval which includes the point, or a simple
        // immediately preceding interval
        if ((index > 0) && (getEnd(index - 1) >= iPos))
            index--;
        return index;

    }

    /**
     * @return index found by findIndex, capped at the last interval
     */
    public int ceilingIndex(final int iPos)
    {
        int index = findIndex(iPos);
        if (index >= size)
            index = size - 1;
        return index;

    }

    /**
     * insert new interval and shift intervals right, growing the table if
     * necessary
     */
    private void insertAt(final int iIndex, final int iStart, final int iEnd)
    {
        openSlot(iIndex);

        starts[iIndex] = iStart;
        ends[iIndex] = iEnd;
        size++;

    }

    /**
     * remove the interval at the specified index
     * 
     */
    private void removeAt(final int index)
    {

        // shift left
        shiftLeft(index);
        size--;
    }

    /**
     * Resize the table to the given size, filling new slots with -1.
     */
    private void grow(final int i_iNewSize)
    {
        int[] newStarts = new int[i_iNewSize];
        int[] newEnds = new int[i_iNewSize];

        // copy the old table from left to right
        for (int i = 0; i < newStarts.length; i++)
        {
            if (starts == null || i >= starts.length)
            {
                // unused slot
                newStarts[i] = -1;
                newEnds[i] = -1;
            }
            else
            {
                newStarts[i] = starts[i];
                newEnds[i] = ends[i];
            }
        }

        starts = newStarts;
        ends = newEnds;
    }

    /**
     * Insert one index slot (assigned -1 values) at the given position.
     */
    private void openSlot(final int iIndex)
    {

        // if we are out of the space, grow
        if (size >= starts.length)
        {
            // compute new size of the break points table
            grow((int) Math.ceil(starts.length * 1.5));
        }

        // shift the following entries right
        for (int i = starts.length - 1; i > iIndex; i--)
        {
            starts[i] = starts[i - 1];
            ends[i] = ends[i - 1];
        }
        // free the cell
        starts[iIndex] = -1;
        ends[iIndex] = -1;
    }

    /**
     * shift all indices, starting from iIndex to the left (from right size).
     * New right range is assigned impossible value of -1
     * 
     */
    private void shiftLeft(final int iIndex)
    {

        for (int i = iIndex; i < starts.length - 1; i++)
        {
            starts[i] = starts[i + 1];
            ends[i] = ends[i + 1];
        }

        starts[starts.length - 1] = -1;
        ends[starts.length - 1] = -1;

    }

    /**
     * Determine if the interval coordinates are logically invalid
     * 
     * @return {@code true} if an interval is invalid
     */
    private boolean isInvalidRange(final int iStart, final int iEnd)
    {
        return iStart >= iEnd || iStart < 0 || iEnd < 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(this.getClass().getSimpleName());
        sb.append("[");
        sb.append(hashCode());
        sb.append("] = {");

        for (int i = 0; i < size; i++)
        {
            sb.append("[");
            sb.append(starts[i]);

            sb.append(", ");

            sb.append(ends[i]);
            sb.append("[");

            if (i < size - 1)
            {
                sb.append(", ");
            }
        }

        sb.append(" }, size = ");
        sb.append(size);

        return sb.toString();
    }

}
