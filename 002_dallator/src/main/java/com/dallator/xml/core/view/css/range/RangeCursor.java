/*
 * Walks the ranges of one RangeStyler that overlap a selection range. seek asks the styler's range
 * set for a span of candidate indexes and keeps the styler's range model. nextOverlap then scans
 * that span and stops at each range that truly overlaps, exposing it and its two boundary
 * comparison results. nextOverlap does not move past a hit, so the caller must call advance before
 * asking again, or it gets the same range back.
 */
package com.dallator.xml.core.view.css.range;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import org.w3c.dom.ranges.Range;

/**
 * Navigation through a Range list within a RangeStyler
 */
public final class RangeCursor {

	private final RangeStyler list;

	private CaretRange target;

	private RangeListModel entries;

	private final int[] indexes = new int[2];

	private int index = -1;

	private int last;

	private Range current;

	private int startOrder;

	private int endOrder;

	
	public RangeCursor(RangeStyler aStyle) {
		super();
		list = aStyle;
	}

	
	/**
	 * Adapts to a selection range.
	 * @param range
	 * @return whether there are candidate ranges to visit
	 */
	public boolean seek(Range range) {
		if (range != null) {
			// The span is inclusive at both ends; the indexes array is reused as the result holder
			// on every seek.
			int[] r = list.rangeSet.findSpan(range, indexes);
			if (r != null) {
				index = r[0];
				last = r[1];
				target = new CaretRange(range);
				entries = list.getRangeModel();
				return true;
			}
		}
		return false;
	}
	
	
	public boolean nextOverlap() {
		while (index <= last) {
			Range e = entries.getRange(index);
			short startOrder = BoundaryPoint.compare(e.getStartContainer(), e.getStartOffset(), target.getEndContainer(), target.getEndOffset());
			// An entry must start before the target's end and end after its start, so ranges that
			// only touch are skipped. The incomparable marker -32768 is negative, so it has to be
			// excluded by name.
			if (startOrder < 0 && startOrder != -32768) {
				short endOrder = BoundaryPoint.compare(e.getEndContainer(), e.getEndOffset(), target.getStartContainer(), target.getStartOffset());
				if (endOrder > 0 && endOrder != -32768) {
					current = e;
					this.startOrder = startOrder;
					this.endOrder = endOrder;
					return true;
				}
			}
			advance();
		}
		return false;
	}
	
	
	public void advance() {
		index++;
	}
	
	
	public Range current() {
		return current;
	}

	
	public int index() {
		return index;
	}
	
	
	public int startOrder() {
		return startOrder;
	}
	
	
	public int endOrder() {
		return endOrder;
	}
	
}
