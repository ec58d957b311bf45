package com.dallator.xml.core.view.events2;

/**
 * Ranges with start < end, kept sorted by start in two parallel arrays. Unused slots hold -1. add
 * and remove return true only when the set changed.
 */
public final class RangeSet
{
	private int size;
	private int[] starts;
	private int[] ends;

	public RangeSet()
	{
		// Initial capacity is 10.
		grow(10);
	}

	public int getSize()
	{
		return size;
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	public void clear()
	{
		// Capacity shrinks to one slot, which appendRange relies on. makeGap grows it again on
		// later inserts: 1, 2, 3, 5.
		starts = new int[] { -1 };
		ends = new int[] { -1 };
		
		size = 0;
	}

	public boolean add(int start, int end)
	{
		// Empty, reversed and negative ranges are rejected without changing the set.
		if (isInvalidRange(start, end))
		{
			return false;
		}

		if (isEmpty())
		{
			return appendRange(start, end);
		}

		int startIdx = findIndex(start);
		int endIdx = findIndex(end);

		// Both ends map to the same index, so no existing range starts between them. The new range
		// can only join its neighbours.
		if (startIdx == endIdx)
		{
			return mergeRange(start, end, startIdx);
		}
		
		return spliceRange(start, end, startIdx, endIdx);
	}

	private boolean appendRange(int start, int end)
	{
		starts[0] = start;
		ends[0] = end;

		size++;
		
		return true;
	}

	private boolean mergeRange(int start, int end, int startIdx)
	{
		boolean result = false;
		boolean merged = false;
		
		if (startIdx > 0 && start <= ends[startIdx-1])
		{
			if (end <= ends[startIdx-1])
			{
				// merged part is already contained:
				// i.e. mark [10, 12] and add [11, 12]
				return false;
			}

			// add.start inside existing range, but end exceeds its end:
			// i.e. mark [10, 12] and add [11, 13]
			start = starts[startIdx-1];
			ends[startIdx-1] = end;
			
			result = true;
			merged = true;
		}

		if (startIdx == size)
		{
			// tail
			if (!merged)
			{
				insertAt(startIdx, start, end);
				result = true;
			}
		}
		else if (end == starts[startIdx])
		{
			// end not contained but direct neighbour from start:
			if (merged)
			{
				// current range is merged and merged.start = end
				// move merged.end = current.end
				ends[startIdx-1] = ends[startIdx];
				removeAt(startIdx);
				
				result = true;
			}
			else
			{
				// extend the next range to the new start
				starts[startIdx] = start;
				result = true;
			}
		}
		else if (!merged)
		{
			// separate range before the next one
			insertAt(startIdx, start, end);
			result = true;
		}
		
		return result;
	}

	private boolean spliceRange(int start, int end, int startIdx, int endIdx)
	{
		boolean result = false;
		
		// remove the ranges covered by the new one
		int i = startIdx;
		// Drops the endIdx - startIdx - 1 ranges lying wholly inside the new one. Each removal
		// shifts the next one into startIdx.
		while (i < endIdx - 1)
		{
			removeAt(startIdx);
			result = true;
			++i;
		}
		
		// index of the range following the one at startIdx
		i = startIdx + 1;
		
		boolean skip = false;
		if (startIdx > 0)
		{
			if (start < starts[startIdx])
			{
				int lastEnd = ends[startIdx-1];
				if (start <= lastEnd)
				{
					// start overlaps the previous range: merge with it
					start = starts[startIdx-1];
					ends[startIdx-1] = ends[startIdx];
					removeAt(startIdx);
					startIdx--;
					i--;
					
					result = true;
					skip = true;
				}
			}
		}
		
		if (!skip && starts[startIdx] > start)
		{
			starts[startIdx] = start;
			result = true;
		}
		
		if (i == size)
		{
			// tail: the merged range keeps its own end where that is further
			if (ends[startIdx] < end)
			{
				ends[startIdx] = end;
				result = true;
			}
		}
		else if (end == starts[i])
		{
			// end touches the next range: merge with it
			ends[startIdx] = ends[i];
			removeAt(i);
			result = true;
		}
		else if (ends[startIdx] < end)
		{
			ends[startIdx] = end;
			result = true;
		}
		
		return result;
	}

	public boolean remove(int start, int end)
	{
		if (isEmpty())
		{
			return false;
		}

		int startIdx = findIndex(start);
		int endIdx = findIndex(end);

		if (startIdx == endIdx)
		{
			return removeRange(start, end, startIdx);
		}

		return removeMerged(start, end, startIdx, endIdx);
	}

	private boolean removeRange(int start, int end, int startIdx)
	{
		// Only the range before startIdx is trimmed. A range starting exactly at start is left
		// unchanged.
		if (startIdx < size)
		{
			boolean sameIdx = start == starts[startIdx];

			if (start < starts[startIdx])
			{
				if (startIdx > 0)
				{
					return trimEnd(start, end, startIdx);
				}
			}
			else if (sameIdx)
			{
				// a range starting exactly here is left unchanged
				return false;
			}
		}
		else
		{
			return trimEnd(start, end, startIdx);
		}
		return false;
	}

	private boolean trimEnd(int start, int end, int idx)
	{
		// idx - 1 is valid here because callers pass either startIdx > 0 or size on a non-empty
		// set.
		if (start < ends[idx - 1])
		{
			if (end < ends[idx - 1])
			{
				// e.g. removing [4, 5] from [2, 6] splits it
				insertAt(idx, end, ends[idx - 1]);
				ends[idx - 1] = start;
				return true;
			}
			else if (end >= ends[idx - 1])
			{
				ends[idx - 1] = start;
				return true;
			}
		}
		return false;
	}

	private boolean removeMerged(int start, int end, int startIdx, int endIdx)
	{
		removeRange(start, end, startIdx);

		// remove the ranges covered by the removed span
		int i = startIdx;
		while (i < endIdx - 1)
		{
			removeAt(startIdx);
			++i;
		}

		if ((startIdx + 1 < size && end == starts[startIdx + 1]) 	// exact match
				|| end >= ends[startIdx]) 				// range fully overlapped
		{
			removeAt(startIdx);
		}
		else
		{
			// ended inside the range - move its start
			starts[startIdx] = end;
		}

		return true;
	}

	/**
	 * Returns the index of the range starting at offset, or where such a range would go: 0 before
	 * the first start, size after the last; 0 for an empty set. For starts {2, 8, 15} and offset 10
	 * it returns 2.
	 */
	private int findIndex(int offset)
	{
		if (size == 0 || offset < starts[0])
		{
			return 0;
		}
		if (offset > starts[size - 1])
		{
			return size;
		}

		int l = 0;
		// upper bound
		int u = size;
		int mid;
		int midVal;
		int prev = -1;

		while (l < u)
		{
			// The unsigned shift halves u - l without overflowing l + u.
			mid = l + (u - l >>> 1);

			midVal = starts[mid];
			if (offset > midVal)
			{
				l = mid + 1;
			}
			else if (offset < midVal)
			{
				if (mid > 0)
				{
					prev = starts[mid - 1];
					if (offset > prev)
					{
						return mid;
					}
				}
				u = mid - 1; // repeat search in bottom half.
			}
			else
			{
				return mid; // value found
			}
		}
		return l;
	}

	/**
	 * Steps back to the previous range when it ends at or after offset. For [2,6) and [8,12) with
	 * offset 5 it returns 0.
	 */
	public int floorIndex(int offset)
	{
		int idx = findIndex(offset);
		if (idx > 0)
		{
			if (getEnd(idx -1) >= offset)
			{
				return idx-1;
			}
		}
		return idx;
	}

	/**
	 * Clamped to the last index. An empty set yields -1.
	 */
	public int ceilIndex(int offset)
	{
		int idx = findIndex(offset);
		if (idx >= size)
		{
			idx = size - 1;
		}
		return idx;
	}

	public int getStart(int index) throws IndexOutOfBoundsException
	{
		if (index < 0 || index >= size)
		{
			throw new IndexOutOfBoundsException();
		}

		return starts[index];
	}

	public int getEnd(int index) throws IndexOutOfBoundsException
	{
		if (index < 0 || index >= size)
		{
			throw new IndexOutOfBoundsException();
		}

		return ends[index];
	}

	private void insertAt(int idx, int start, int end)
	{
		makeGap(idx);

		starts[idx] = start;
		ends[idx] = end;

		size++;
	}

	private void removeAt(int idx)
	{
		shiftDown(idx);
		
		size--;
	}

	private void grow(int incr)
	{
		int[] tmp = new int[incr];
		int[] tmp2 = new int[incr];
		for (int i = 0; i < tmp.length; i++)
		{
			if (starts != null && i < starts.length)
			{
				tmp[i] = starts[i];
				tmp2[i] = ends[i];
			}
			else
			{
				tmp[i] = -1;
				tmp2[i] = -1;
			}
		}
		
		starts = tmp;
		ends = tmp2;
	}

	private void makeGap(int idx)
	{
		if (size >= starts.length)
		{
			// Grows by half, rounded up.
			grow((int) Math.ceil(starts.length * 1.5));
		}

		// size is below capacity here, so the slot shifted out at the end is unused.
		for (int i = starts.length - 1; i > idx; i--)
		{
			starts[i] = starts[i - 1];
			ends[i] = ends[i - 1];
		}
		
		starts[idx] = -1;
		ends[idx] = -1;
	}

	private void shiftDown(int idx)
	{
		for (int i = idx; i < starts.length - 1; i++)
		{
			starts[i] = starts[i + 1];
			ends[i] = ends[i + 1];
		}
		starts[starts.length-1] = -1;
		ends[starts.length-1] = -1;
	}

	private boolean isInvalidRange(int start, int end)
	{
		return start >= end || start < 0 || end < 0;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append("[");
		builder.append(this.hashCode());
		builder.append("] = {");
		for (int i = 0; i < size; i++)
		{
			builder.append("[");
			builder.append(starts[i]);
			builder.append(", ");
			builder.append(ends[i]);
			builder.append("[");
			if(i < starts.length-1)
			{
				builder.append(", ");
			}
		}
		builder.append(" }, size = ");
		builder.append(this.size);
		return builder.toString();
	}
}
