/*
 * Caches segment values per BlockBox in two weak-keyed maps, one for horizontal cell segments
 * within a table row and one for the vertical segments of a box's children. A miss builds a
 * SegmentLayout for the box's parent and stores every segment it produced, so the siblings are
 * then served without rebuilding. SegmentLayout reads back through this cache while it is built,
 * which lets a row's cell layout ask for the row's own segment.
 */
package com.dallator.css.style;

import com.dallator.xml.core.view.css.BlockBox;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SegmentCache {

	private Map<BlockBox, SegmentLayout.Segment> rowCache = new WeakHashMap<BlockBox, SegmentLayout.Segment>();
	private Map<BlockBox, SegmentLayout.Segment> segmentCache = new WeakHashMap<BlockBox, SegmentLayout.Segment>();
	private DpiScale scale;

	public SegmentCache(DpiScale scale) {
		this.scale = scale;
	}

	/**
	 * Returns start, extent, start border and end border in that order, or null for a null box or
	 * a box without a segment.
	 */
	public double[] getValues(BlockBox box, boolean rowSegment) throws IllegalArgumentException {

		double result[] = null;
		if (box != null) {
			SegmentLayout.Segment segment = lookupSegment(box, rowSegment);
			if (segment != null) {
				result = new double[] { segment.getStart(),
						segment.getExtent(),
						segment.getStartBorder(),
						segment.getEndBorder() };
			}
		}

		return result;
	}

	private SegmentLayout.Segment lookupSegment(BlockBox box, boolean rowSegment) {
		SegmentLayout.Segment segment = rowSegment ? rowCache.get(box) : segmentCache.get(box);

		// A key stored with a null value counts as computed, so containsKey stops such boxes from
		// building the layout again.
		if ((box != null) && (segment == null)
				&& (rowSegment ? !rowCache.containsKey(box) : !segmentCache.containsKey(box))) {
			SegmentLayout layout = new SegmentLayout(box.getParent(), scale, this);

			List<SegmentLayout.Segment> rows = layout.getRowSegments();
			for (SegmentLayout.Segment segment2 : rows) {
				rowCache.put(segment2.getBox(), segment2);
			}
			cacheMissing(box.getParent(), layout.getRowSegments(), rowCache);

			List<SegmentLayout.Segment> cells = layout.getSegments();
			for (SegmentLayout.Segment segment2 : cells) {
				segmentCache.put(segment2.getBox(), segment2);
			}
			cacheMissing(box.getParent(), layout.getSegments(), segmentCache);

			segment = rowSegment ? rowCache.get(box) : segmentCache.get(box);
		}

		return segment;
	}

	/**
	 * Only when the layout yielded no segments, gives every child of the parent a null entry.
	 */
	private void cacheMissing(BlockBox parent, List<SegmentLayout.Segment> rowSegments, Map<BlockBox, SegmentLayout.Segment> cache) {
		if ((rowSegments == null) || rowSegments.isEmpty()) {
			BlockBox currentBox = parent.getFirstChild();
			while (currentBox != null) {
				cache.put(currentBox, null);
				currentBox = currentBox.getNextSibling();
			}
		}
	}

	/**
	 * Entries stay until this call or until their box is collected; afterwards the next lookup
	 * rebuilds.
	 */
	public void clear() {
		rowCache.clear();
		segmentCache.clear();
	}

}
