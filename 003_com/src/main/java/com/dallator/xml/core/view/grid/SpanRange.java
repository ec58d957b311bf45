package com.dallator.xml.core.view.grid;

/**
 * Half-open line range [start, end) that set keeps at least one line long.
 */
final class SpanRange
{
	private int start;
	private int end;

	public SpanRange()
	{
		reset();
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public int getLength()
	{
		return end - start;
	}

	public void reset()
	{
		set(0, 0);
	}

	/**
	 * Reversed bounds are swapped and equal bounds are widened: set(5, 2) gives [2, 5), and set(4,
	 * 4) gives [4, 5).
	 */
	public void set(int start, int end)
	{
		if (start > end)
		{
			int tmp = start;
			start = end;
			end = tmp;
		}
		else if (start == end)
		{
			end = start + 1;
		}
		this.start = start;
		this.end = end;
	}

	/**
	 * Clamps the range to fit into the half-open [min, max) line number range.
	 *
	 * @param min Inclusive minimum line number.
	 * @param max Exclusive maximum line number.
	 */
	public void clampTo(int min, int max)
	{
		// A range wholly outside collapses to the nearest single line; for example, [5, 7) clamped
		// to [1, 4) becomes [3, 4).
		if (end <= min)
		{
			set(min, min + 1);
		}
		else if (start >= max)
		{
			set(max - 1, max);
		}
		else if (start < min || end > max)
		{
			set(Math.max(start, min), Math.min(end, max));
		}
	}

	/**
	 * Replaces a range end outside the &#91;min,max&#93; range with min - 1 or max + 1.
	 *
	 * @param min Inclusive minimum line number.
	 * @param max Inclusive maximum line number.
	 */
	public void restrictTo(int min, int max)
	{
		// For example, [0, 9) with min 1 and max 5 becomes [0, 6).
		int newStart = start >= min && start <= max ? start : min - 1;
		int newEnd = end >= min && end <= max ? end : max + 1;
		if (start != newStart || end != newEnd)
		{
			set(newStart, newEnd);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("[");
		b.append(start);
		b.append(", ");
		b.append(end);
		b.append("]");
		return b.toString();
	}
}
