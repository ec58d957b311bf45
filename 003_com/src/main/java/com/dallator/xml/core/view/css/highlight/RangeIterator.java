package com.dallator.xml.core.view.css.highlight;

import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.LazyRange;

import javax.swing.ListModel;

import org.w3c.dom.ranges.Range;

/**
 * A service class for iterating over a subset of the existing DOM ranges.<br>
 * The current range is always only accessible between hasNext() and next()
 * calls.
 */
public final class RangeIterator {

	private final RangeStyle style;
	private LazyRange span;
	private ListModel<Range> ranges;
	private final int[] scratchIndices = new int[2];
	private int position = -1;
	private int end;
	private Range current;
	
	public RangeIterator( RangeStyle style ) {
		this.style = style;
	}

	/**
	 * Prepares the iteration over all ranges that intersect the given range.
	 * After this method returns, hasNext() is true if there is a range
	 * intersecting with the DOM range given to startIteration( domRange ).
	 * The iteration can either be finished by explicitly calling next()
	 * until hasNext() is false or iterating only as far as required.
	 * @param domRange the range to iterate over
	 * @return false if the range is null or no span could be determined
	 */
	public boolean startIteration( Range domRange ) {
		if ( domRange != null ) {
			int[] span = style.rangeIndex.findSpan(domRange, scratchIndices);
			if ( span != null ) {
				position = span[0];
				end = span[1];
				// The box range is wrapped once so the repeated comparisons in hasNext use the
				// same positions.
				this.span = new LazyRange(domRange);
				ranges = style.getRanges();
				return true;
			}
		}
		return false;
	}

	/**
	 * Skips ranges that start at or after the span end or end at or before its start, so ranges
	 * that only touch the span are excluded; incomparable ranges are skipped too.
	 */
	public boolean hasNext() {
		while ( position <= end ) {
			Range range = ranges.getElementAt(position);
			short cmp = DomPosition.compare(range.getStartContainer(), range.getStartOffset(),
					span.getEndContainer(), span.getEndOffset());
			if ( cmp >= 0 || cmp == Short.MIN_VALUE ) {
				position++;
				continue;
			}
			cmp = DomPosition.compare(range.getEndContainer(), range.getEndOffset(),
					span.getStartContainer(), span.getStartOffset());
			if ( cmp <= 0 || cmp == Short.MIN_VALUE ) {
				position++;
				continue;
			}
			current = range;
			return true;
		}
		return false;
	}
	
	/**
	 * Without next(), hasNext() keeps returning the same range.
	 */
	public void next() {
		position++;
	}
	
	public Range current() {
		return current;
	}
	
}
