/*
 * Narrows a list of ranges, treated as ordered by start, to the slice that can overlap a probe
 * range. While active it lazily groups the list into spans of overlapping ranges, each tracking
 * the range that reaches farthest, and binary-searches those spans for the probe's end and then
 * its start; while inactive it answers with the whole list.
 */
package com.dallator.xml.core.view.caret;

import com.dallator.util.dom.DomPosition;

import java.util.ArrayList;

import javax.swing.ListModel;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

final class RangeIndex {

	private final ArrayList<RangeSpan> spans = new ArrayList<RangeSpan>();

	private final ListModel<Range> ranges;
	private boolean building;

	public RangeIndex(ListModel<Range> ranges) {
		this.ranges = ranges;
	}

	void setActive(boolean on) {
		this.building = on;
		if (!this.building) {
			spans.clear();
		}
	}

	/**
	 * For spans [0..1], [2] and [3..4], an end between the last two gives -3, so to is 1; a start
	 * inside the first gives 0, so the slice is list indices 0 to 2.
	 */
	public int[] findRange(Range probe, int[] result) {
		if (this.building) {
			if (spans.size() == 0) {
				buildSpans();
			}
			int endSpan = binarySearch(probe.getEndContainer(),
					probe.getEndOffset(), 0, spans.size() - 1);
			if (endSpan != Integer.MIN_VALUE) {
				int to = previousIndex(endSpan);
				if (to != -1) {
					int startSpan = binarySearch(probe.getStartContainer(),
							probe.getStartOffset(), 0, to);
					if (startSpan != Integer.MIN_VALUE) {
						int from = nextIndex(startSpan);
						if (from != -1 && from <= to) {
							result[0] = spans.get(from).firstIndex;
							result[1] = spans.get(to).lastIndex;
							return result;
						}
					}
				}
			}
			return null;
		}
		// Inactive, the whole list is returned; an empty list gives 0 to -1, which the callers'
		// loops skip.
		result[0] = 0;
		result[1] = ranges.getSize() - 1;
		return result;
	}

	private int nextIndex(int span) {
		if (span >= 0) {
			return span;
		}
		// A miss is -(insertion point) - 1, as in Arrays.binarySearch; the insertion point is the
		// first span after the position, or -1 when it lies past all spans.
		int index = -(span) - 1;
		if (index < spans.size()) {
			return index;
		}
		return -1;
	}

	private int previousIndex(int span) {
		if (span >= 0) {
			return span;
		}
		// An empty span list yields -1 from the search and so -1 here, making findRange return
		// null.
		int index = -(span) - 1;
		if (index > 0) {
			return index - 1;
		}
		return -1;
	}

	private int binarySearch(Node container, int offset, int fromIndex,
			int toIndex) {
		int low = fromIndex;
		int high = toIndex;
		while (low <= high) {
			int mid = (low + high) / 2;
			RangeSpan span = spans.get(mid);
			Range first = ranges.getElementAt(span.firstIndex);
			// A position is inside a span from its first range's start through its farthest end;
			// an unorderable comparison aborts with Integer.MIN_VALUE.
			short start = DomPosition.compare(container, offset,
					first.getStartContainer(), first.getStartOffset());
			// probe is before span
			if (start < 0) {
				if (start == Short.MIN_VALUE) {
					return Integer.MIN_VALUE;
				}
				high = mid - 1;
			} else {
				Range last = ranges.getElementAt(span.farthestIndex);
				short end = DomPosition.compare(container, offset,
						last.getEndContainer(), last.getEndOffset());
				if (end <= 0) { // probe is in span
					if (end == Short.MIN_VALUE) {
						return Integer.MIN_VALUE;
					}
					return mid;
				} else { // probe is after span
					low = mid + 1;
				}
			}
		}
		return -(low) - 1;
	}

	private void buildSpans() {
		int count = ranges.getSize();
		if (count > 0) {
			RangeSpan span = new RangeSpan(0, ranges.getElementAt(0));
			for (int i = 1; i < count; i++) {
				Range far = span.farthestRange;
				Range current = ranges.getElementAt(i);
				// A range starting at or past the span's farthest end opens a new span, e.g.
				// [0,5], [3,8], [8,10] give spans 0 to 1 and 2.
				if (DomPosition.compare(current.getStartContainer(),
						current.getStartOffset(), far.getEndContainer(),
						far.getEndOffset()) >= 0) {
					spans.add(span);
					span = new RangeSpan(i, ranges.getElementAt(i));
				} else {
					if (DomPosition.compare(current.getEndContainer(),
							current.getEndOffset(), far.getEndContainer(),
							far.getEndOffset()) > 0) {
						span.farthestIndex = i;
						span.farthestRange = current;
					}
					span.lastIndex = i;
				}
			}
			spans.add(span);
		}
	}

	static final class RangeSpan {

		final int firstIndex;
		int lastIndex;
		int farthestIndex;
		Range farthestRange;

		RangeSpan(int index, Range range) {
			this.firstIndex = index;
			this.lastIndex = index;
			this.farthestIndex = index;
			this.farthestRange = range;
		}
	}
}
