/*
 * Carries positions from one tree over to a structurally matching tree. Each item is a
 * BoundaryPoint, a BoundaryContainer or a Range; it is recorded as a TreePath relative to oldRoot
 * and resolved again under newRoot. One result is appended per item, with null where conversion
 * fails, so results line up with items by index. The scratch path and points are reused across
 * items and cleared after every export.
 */
package com.dallator.util.dom;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;

public class RangeExporter {

	
	/**
	 * Scratch objects shared by all items of one export call.
	 */
	private TreePath treePath;
	
	private BoundaryPoint startPoint;
	
	private BoundaryPoint endPoint;
	
	
	public RangeExporter() {
		super();
		treePath = new TreePath();
		startPoint = new BoundaryPoint();
		endPoint = new BoundaryPoint();
	}

	
	
	/**
	 * Does nothing, not even clearing results, when items is null or empty or results is null.
	 */
	public void exportRanges(Node oldRoot, Node newRoot,
	List items, List results, boolean clearResults) {
		if (items != null && !items.isEmpty()
		&& results != null) {
			if (clearResults) {
				results.clear();
			}
			try {
				for (int i = 0, cnt = items.size(); i < cnt; ++i) {
					results.add(convertItem(items.get(i), oldRoot, newRoot));
				}
			} finally {
				// Cleared in finally so that scratch state holds no nodes after the call, even if
				// a conversion throws.
				treePath.clear();
				startPoint.clear();
				endPoint.clear();
			}
		}
	}
	
	
	private Object convertItem(Object item, Node oldRoot, Node newRoot) {
		if (item instanceof BoundaryPoint) {
			treePath.setPath(oldRoot, (BoundaryPoint) item);
			return treePath.getBoundaryPoint(newRoot);
			
		} else if (item instanceof BoundaryContainer) {
			BoundaryContainer bc = (BoundaryContainer) item;
			treePath.setPath(oldRoot, bc.getStartContainer(), bc.getStartOffset());
			// Start and end resolve into separate scratch points, so resolving the end does not
			// overwrite the start before both are used.
			BoundaryPoint bp = treePath.getBoundaryPoint(newRoot, startPoint);
			if (bp != null) {
				treePath.setPath(oldRoot, bc.getEndContainer(), bc.getEndOffset());
				BoundaryPoint ep = treePath.getBoundaryPoint(newRoot, endPoint);
				if (ep != null) {
					return new BoundaryContainer(bp, ep);
				}
			}
			
		} else if (item instanceof Range) {
			// Ranges are created from the DocumentRange of newRoot; without one the item converts
			// to null.
			DocumentRange docRange = DOMToolkit.getDocumentRange(newRoot);
			if (docRange != null) {
				Range sourceRange = (Range) item;
				treePath.setPath(oldRoot, sourceRange.getStartContainer(), sourceRange.getStartOffset());
				BoundaryPoint bp = treePath.getBoundaryPoint(newRoot, startPoint);
				if (bp != null) {
					treePath.setPath(oldRoot, sourceRange.getEndContainer(), sourceRange.getEndOffset());
					BoundaryPoint ep = treePath.getBoundaryPoint(newRoot, endPoint);
					if (ep != null) {
						Range newRange = docRange.createRange();
						newRange.setStart(bp.getContainer(), bp.getOffset());
						newRange.setEnd(ep.getContainer(), ep.getOffset());
						return newRange;
					}
				}
			}
		}
		// Unknown item types and paths that cannot be resolved under newRoot both yield null.
		return null;
	}
	
}
