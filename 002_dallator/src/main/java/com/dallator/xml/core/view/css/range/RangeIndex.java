/*
 * Speeds up finding which ranges of a range list can overlap a given range. When the index is on,
 * buildIndex groups consecutive source ranges into RangeEntry records, and findSpan
 * binary-searches these groups and returns the first and last source indexes worth scanning. With
 * the index off, findSpan returns the whole list. Groups are built lazily on first use and dropped
 * when the index is switched off. The binary search only holds when the source ranges are ordered
 * by start point.
 */
package com.dallator.xml.core.view.css.range;

import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * An accelerator for the Range list inside a RangeStyler.
 */
final class RangeIndex {

	final RangeListModel source;

	private final ArrayList<RangeEntry> entries = new ArrayList<RangeEntry>();

	private boolean useIndex;

	public RangeIndex(RangeListModel aModel) {
		super();
		source = aModel;
	}
	
	
	void setUseIndex(boolean aFlag) {
		useIndex = aFlag;
		if (!useIndex) {
			entries.clear();
		}
	}
	
	
	/**
	 * The range's end point finds the last group starting at or before it, and its start point,
	 * searched only up to that group, finds the first group ending at or after it. Example with
	 * groups [0..1] over offsets 0 to 8 and [2..2] over 9 to 12: range 6 to 7 hits group 0 both
	 * times and yields [0, 1]. null means no candidates.
	 */
	public int[] findSpan(Range aRange, int[] result) {
		int first;
		int last;
		if (useIndex) {
			if (entries.size() == 0) {
				buildIndex();
			}
			// An empty source builds no groups, so this search returns -1, toStartEntry maps that
			// to -1 and null is returned.
			int start = searchEntry(aRange.getEndContainer(), aRange.getEndOffset(), 0, entries.size() - 1);
			if (start != Integer.MIN_VALUE) {
				last = toStartEntry(start);
				if (last != -1) {
					int end = searchEntry(aRange.getStartContainer(), aRange.getStartOffset(), 0, last);
					if (end != Integer.MIN_VALUE) {
						first = toEndEntry(end);
						if (first == -1 || first > last) {
							return null;
						}
					} else {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
			result[0] = entries.get(first).index;
			result[1] = entries.get(last).firstIndex;
			return result;
		} else {
			// Without the index every range is a candidate; an empty list gives [0, -1], which the
			// cursor's loop never enters.
			result[0] = 0;
			result[1] = source.getSize() - 1;
			return result;
		}
	}
	
	
	/**
	 * Maps a miss to the group just after the point, or -1 when the point lies past every group.
	 */
	private int toEndEntry(int aResult) {
		if (aResult >= 0) {
			return aResult;
		} else {
			int pos = -(aResult + 1);
			if (pos < entries.size()) {
				return pos;
			} else {
				return -1;
			}
		}
	}

	
	/**
	 * Maps a miss to the group just before the point, or -1 when the point lies before every
	 * group.
	 */
	private int toStartEntry(int aResult) {
		if (aResult >= 0) {
			return aResult;
		} else {
			int pos = -(aResult + 1);
			if (pos > 0) {
				return pos -1;
			} else {
				return -1;
			}
		}
	}

	
	/**
	 * Group mid covers from the start of range index to the end of range lastIndex, both
	 * inclusive. Returns the group holding the point, Integer.MIN_VALUE when a comparison fails,
	 * or -(insertion point + 1) on a miss.
	 */
	private int searchEntry(Node aContainer, int anOffset, int startIndex, int endIndex) {
		int low = startIndex;
		int high = endIndex;
		while (low <= high) {
			int mid = (low + high) / 2;
			RangeEntry e = entries.get(mid);
			Range r = source.getRange(e.index);
			final short cmp = BoundaryPoint.compare(aContainer, anOffset, r.getStartContainer(), r.getStartOffset());
			if (cmp < 0) {
				// -32768 marks boundary points that cannot be compared
				if (cmp == -32768) {
					return Integer.MIN_VALUE;
				} else {
					high = mid - 1;
				}
			} else {
				r = source.getRange(e.lastIndex);
				final short cmp2 = BoundaryPoint.compare(aContainer, anOffset, r.getEndContainer(), r.getEndOffset());
				if (cmp2 <= 0) {
					if (cmp2 == -32768) {
						return Integer.MIN_VALUE;
					} else {
						return mid;
					}
				} else {
					low = mid + 1;
				}
			}
		}
		return -(low + 1);
	}
	
	
	/**
	 * A range starting before the current group's end joins that group. firstIndex moves to it,
	 * and it becomes the group's range and lastIndex only if it ends later. Example: ranges 0-5,
	 * 3-8 and 9-12 give (index 0, firstIndex 1, lastIndex 1) and then (index 2).
	 */
	private void buildIndex() {
		int s = source.getSize();
		if (s > 0) {
			RangeEntry last = new RangeEntry(0, source.getRange(0));
			for (int i = 1; i < s; i++) {
				Range current = last.range;
				Range test = source.getRange(i);
				int cmp = BoundaryPoint.compare(test.getStartContainer(), test.getStartOffset(), current.getEndContainer(), current.getEndOffset());
				if (cmp >= 0) {
					entries.add(last);
					last = new RangeEntry(i, source.getRange(i));
				} else {
					cmp = BoundaryPoint.compare(test.getEndContainer(), test.getEndOffset(), current.getEndContainer(), current.getEndOffset());
					if (cmp > 0) {
						last.lastIndex = i;
						last.range = test;
					}
					last.firstIndex = i;
				}
			}
			entries.add(last);
		}
	}

	
	/**
	 * One group: index is its first source index, firstIndex its last, and lastIndex with range
	 * name the member that reaches furthest.
	 */
	static final class RangeEntry {
		
		final int index;
		
		int firstIndex;
		
		int lastIndex;
		
		Range range;
		
		
		RangeEntry(int aPos, Range aRange) {
			super();
			index = aPos;
			firstIndex = aPos;
			lastIndex = aPos;
			range = aRange;
		}
		
	}
	
}
