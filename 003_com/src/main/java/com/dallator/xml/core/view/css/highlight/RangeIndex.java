/*
 * Groups a list model of DOM ranges into runs of consecutive entries whose ranges overlap the
 * furthest end reached so far, so that findSpan can narrow a query range to a window of list
 * indices by binary search over the runs. The runs are built lazily on the first findSpan call
 * while active and dropped by setActive(false); while inactive, findSpan returns the whole list.
 * RangeStyle turns the index on only around its restyle pass, and both it and RangeIterator read
 * the returned window.
 */
package com.dallator.xml.core.view.css.highlight;

import com.dallator.util.dom.DomPosition;

import java.util.ArrayList;

import javax.swing.ListModel;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

final class RangeIndex {
	
	/**
	 * One run: startIndex and endIndex bound its list indices, while lastIndex and lastRange name
	 * the member that reaches furthest, which gives the run's end position.
	 */
	static final class IndexEntry {
		final int startIndex;
		int endIndex;
		int lastIndex;
		Range lastRange;
		IndexEntry( int startIndex, Range firstRange) {
			this.startIndex = startIndex;
			this.endIndex = startIndex;
			this.lastIndex = startIndex;
			this.lastRange = firstRange;
		}
	}
	
	private final ListModel<Range> ranges;
	private boolean active;
	private final ArrayList<IndexEntry> entries = new ArrayList<>();
	
	public RangeIndex( ListModel<Range> ranges ) {
		this.ranges = ranges;
	}
	
	void setActive( boolean active ) {
		this.active = active;
		if ( !this.active ) {
			entries.clear();
		}
	}
	
	/**
	 * Searches the query end first to find the last run that starts before it, then searches the
	 * query start only among runs up to that one. Example: run 0 covers indices 0..1 and ends at
	 * 8, run 1 starts at 10, and the query is 6..9; the end 9 falls between the runs (result -2),
	 * so lastIndex is 0, and the start 6 lies inside run 0, so the window is 0..1. Returns the
	 * scratch array itself, or null when no run meets the query or positions are incomparable.
	 */
	public int[] findSpan( Range range, int[] scratch ) {
		if ( active ) {
			if ( entries.size() == 0 ) {
				buildIndex();
			}
			int beyondEnd = binarySearch(range.getEndContainer(), range.getEndOffset(), 0, entries.size() - 1);
			if ( beyondEnd != Integer.MIN_VALUE ) {
				int lastIndex = previousIndex(beyondEnd);
				if ( lastIndex != -1 ) {
					int beforeStart = binarySearch(range.getStartContainer(), range.getStartOffset(), 0, lastIndex);
					if ( beforeStart != Integer.MIN_VALUE ) {
						int firstIndex = normalizeIndex(beforeStart);
						if ( firstIndex != -1 && firstIndex <= lastIndex ) {
							scratch[0] = entries.get(firstIndex).startIndex;
							scratch[1] = entries.get(lastIndex).endIndex;
							return scratch;
						}
					}
				}
			}
			return null;
		} else {
			// When inactive, every list index is a candidate; for an empty list this gives 0..-1,
			// which is an empty loop for callers.
			scratch[0] = 0;
			scratch[1] = ranges.getSize() - 1;
			return scratch;
		}
	}
	
	/**
	 * Maps a miss to the first run after the position, or to -1 if none follows.
	 */
	private int normalizeIndex( int index ) {
		if ( index >= 0 ) {
			return index;
		} else {
			int insertionPoint = -(index + 1);
			if ( insertionPoint < entries.size() ) {
				return insertionPoint;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * Maps a miss to the run just before the position, or to -1 if the position precedes all runs.
	 */
	private int previousIndex( int index ) {
		if ( index >= 0 ) {
			return index;
		} else {
			int insertionPoint = -(index + 1);
			if ( insertionPoint > 0 ) {
				return insertionPoint -1 ;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * A position before a run's first start goes left, and one after the run's furthest end goes
	 * right; otherwise the run contains it. A miss returns -(insertion point)-1, and
	 * Short.MIN_VALUE from DomPosition.compare returns Integer.MIN_VALUE. The search relies on
	 * runs being ordered by position, which buildIndex produces when the list is ordered by start.
	 */
	private int binarySearch( Node container, int offset, int left, int right ) {
		while ( left <= right ) {
			int pivot = (left + right) / 2;
			IndexEntry e = entries.get(pivot);
			Range range = ranges.getElementAt(e.startIndex);
			short cmp = DomPosition.compare(container, offset, range.getStartContainer(), range.getStartOffset());
			if ( cmp < 0 ) {
				if ( cmp == Short.MIN_VALUE ) {
					return Integer.MIN_VALUE;
				}
				right = pivot - 1;
				continue;
			}
			range = ranges.getElementAt(e.lastIndex);
			cmp = DomPosition.compare(container, offset, range.getEndContainer(), range.getEndOffset());
			if ( cmp <= 0 ) {
				if ( cmp == Short.MIN_VALUE ) {
					return Integer.MIN_VALUE;
				}
				return pivot;
			} else {
				left = pivot + 1;
				continue;
			}
		}
		return -left - 1;
	}
	
	private void buildIndex() {
		int size = ranges.getSize();
		if ( size > 0 ) {
			Range range = ranges.getElementAt(0);
			IndexEntry entry = new IndexEntry(0, range);
			for ( int i = 1; i < size; i++ ) {
				Range last = entry.lastRange;
				range = ranges.getElementAt(i);
				// A range that starts at or after the run's furthest end opens a new run, so
				// ranges that only touch (start equal to end) land in separate runs.
				short cmp = DomPosition.compare(range.getStartContainer(), range.getStartOffset(), last.getEndContainer(), last.getEndOffset());
				if ( cmp >= 0 ) {
					entries.add(entry);
					entry = new IndexEntry(i, ranges.getElementAt(i));
				} else {
					cmp = DomPosition.compare(range.getEndContainer(), range.getEndOffset(), last.getEndContainer(), last.getEndOffset());
					// Only a range that extends past the current furthest end replaces lastRange,
					// so a nested range leaves the run's end unchanged.
					if ( cmp > 0 ) {
						entry.lastIndex = i;
						entry.lastRange = range;
					} 
					entry.endIndex = i;
				}
			}
			// The run still open when the loop ends is added here.
			entries.add(entry);
		}
	}
	
}
