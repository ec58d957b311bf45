/*
 * Recomputes marker highlighting for layout rows. markDirty flags a row, refresh repaints each
 * flagged row, and detach clears the pending state. For each enabled source, a line walks the DOM
 * nodes of the row's range, asks the source for spans per node and maps each span to offsets
 * inside the row's text run. It then clears the group over those offsets and resets the range
 * caches of the row's text boxes. The sources and their order come from the view root's
 * MarkerDispatcher.
 */
package com.dallator.xml.core.view.events2;

import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRange;
import com.dallator.util.dom.DomTextUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.RangeWalker;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.text.ReferencedRange;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public final class MarkerPainter extends BoxContextHolder
{
	/**
	 * Non-null only between attach and detach.
	 */
	private MarkerEventListener listener;
	/**
	 * Set by markDirty and cleared by refresh and detach, so refresh does nothing unless a row was
	 * flagged since the last pass.
	 */
	private boolean dirty;

	public MarkerPainter(ViewRoot text)
	{
		super(text);
	}

	public boolean hasMarkers()
	{
		return getContext().getMarkerDispatcher().hasSources();
	}

	public void attach()
	{
		// Reattaching replaces any existing listener with a fresh one instead of keeping the old
		// one.
		if (listener != null)
		{
			detach();
		}

		if (listener == null)
		{
			listener = new MarkerEventListener(getContext());
		}
	}

	public void detach()
	{
		dirty = false;
		if (listener != null)
		{
			listener.detach();
			listener = null;
		}
	}

	void applyRangeBegin(Node childNode, MarkerSpanInfo range, TextStyle group)
	{
		// Only non-empty ranges with a non-negative start are cleared, so a span that maps to no
		// characters in the row is skipped.
		if (range != null && range.hasOffsets())
		{
			range.run.clearRange(group, range.offsetStart, range.offsetEnd);
		}
	}

	void applyRangeEnd(Node childNode, MarkerSpanInfo range, TextStyle group)
	{
		// Unlike applyRangeBegin, this checks only for null and applies the group whatever the
		// offsets are.
		if (range != null)
		{
			range.run.applyRange(group, range.offsetStart, range.offsetEnd);
		}
	}

	public void markDirty(LayoutBox row)
	{
		// Rows are flagged only while some source is attached; with none, refresh keeps returning
		// early.
		if (hasMarkers())
		{
			row.setNeedsTextMarkerUpdate(true);

			dirty = true;
		}
	}

	public void refresh()
	{
		if (!dirty)
		{
			return;
		}

		// Walks every top-level row via getNextNode and repaints only the flagged ones, clearing
		// each flag after its paint.
		LayoutBox row = getContext().getFirstChild();
		while (row != null)
		{
			if (row.needsTextMarkerUpdate())
			{
				paintLine(row);
				row.setNeedsTextMarkerUpdate(false);
			}

			row = row.getNextNode();
		}

		dirty = false;
	}

	private void paintLine(LayoutBox row)
	{
	    ReferencedRange range = row.getStyleInfo();
	    if (range != null)
	    {
	    	// Normalizes the row's style run before any span offsets are computed against it.
	    	range.normalize();
	    }
	    
		List<? extends MarkerSource> sources = getContext().getMarkerDispatcher().getSources();
		
		final int size = sources.size();
		DomRange domRange = null;		
		
		for (int i = 0; i < size; i++)
		{
			MarkerSource source = sources.get(i);

			if (!source.isEnabled())
			{
				continue;
			}

			// The DOM range is built once per line, on the first enabled source; if it cannot be
			// built, the whole line is left as it is.
			if (domRange == null)
			{
				domRange = computeRange(row);
				if (domRange == null)
				{
					return;
				}
			}
			
			RangeWalker walker = new RangeWalker(domRange);
			// A range that starts inside text or CDATA begins the walk on that node; otherwise the
			// first node comes from the walker.
			Node node = NodeUtils.isTextOrCDATA(domRange.getStartContainer()) 
					? domRange.getStartContainer()
					: walker.nextNode();
			TextStyle group = source.getGroup();
			while (node != null)
			{
				Span[] markers = source.getMarkers(node);
				if (markers != null && markers.length > 0)
				{
					for (int s = 0; s < markers.length; s++)
					{
						// The marker's start and end become findRanges' offset and count, and only
						// this row's entry is used; when the span does not reach the row, the
						// entry is null and applyRangeBegin ignores it.
						Map<LayoutBox, MarkerSpanInfo> ranges = findRangesFor(row, node, markers[s]);
						MarkerSpanInfo spanInfo = ranges.get(row); 
						applyRangeBegin(node, spanInfo, group);
					}
				}
				node = walker.nextNode();
			}

			// Runs after each enabled source's walk, resetting the range caches of the text boxes
			// in the row's twin chain.
			clearChildren(row);			
		}
	}

	/**
	 * @return the DOM range covered by the row, or <code>null</code> if no
	 * start position is known.
	 */
	private DomRange computeRange(LayoutBox row)
	{
		DomPosition endP = row.getEndPosition();
		DomPosition startP;
		// For a stacking context, climbs to parents while the box is a rendered first child that
		// is neither replaced nor a page margin. The start is then the previous sibling's end if
		// the stopping box has one and is rendered, otherwise the stopping box's own start.
		if (row.isStackingContext())
		{
			LayoutBox sibling = row;
			while (!sibling.isReplaced() && !sibling.isPageMargin() && sibling.isFirstSibling() && sibling.isRendered())
			{
				sibling = sibling.getParent();
			}
			
			if (!sibling.isFirstSibling() && sibling.isRendered())
			{
				startP = sibling.getPrevSibling().getEndPosition();
			}
			else
			{
				startP = sibling.getStartPosition();
			}
		}
		else 
		{
			startP = row.getStartPosition();
			// With no start, the range collapses to the end position, which yields an empty range.
			if (startP == null)
			{
				startP = endP;
			}
		}
		
		return startP != null ? new DomRange(startP, endP) : null;
	}

	public void clearChildren(LayoutBox row)
	{
		// Twins are walked forwards from the twin head through getNextTwin.
		LayoutBox child = row.getTwinHead();
		while (child != null)
		{
			clearNode(child);
			child = child.getNextTwin();
		}
	}

	private void clearNode(LayoutBox node)
	{
		// Text boxes with pseudo content clear their marker ranges. Other boxes recurse into their
		// children.
		if ((node instanceof InlineTextBox) && node.hasPseudoContent())
		{
			node.getPseudoContent().getLazyBoxCache().clearRanges();
		}
		else
		{
			LayoutBox child = node.getFirstChild();
			while (child != null)
			{
				clearNode(child);
				child = child.getNextSibling();
			}
 		}
	}

	private Map<LayoutBox, MarkerSpanInfo> findRangesFor(
			LayoutBox row,
			Node node,
			Span marker)
	{
		return findRanges(row, node, marker.getStart(), marker.getEnd());
	}

	/**
	 * Walks row and its next twins, treating their ranges as one run of text. For a row of
	 * length 10, a span starting at offset 7 with count 5 gets the entry 7..10 and count drops to
	 * 2. A span that ends inside a row stops the walk.
	 */
	Map<LayoutBox, MarkerSpanInfo> findRanges(LayoutBox row, Node node, int offset, int count)
	{
		// Insertion order keeps the rows in twin-chain order.
		Map<LayoutBox, MarkerSpanInfo> result = new LinkedHashMap<LayoutBox, MarkerSpanInfo>();
		int markStartOffset = 0;
		int markEndOffset = 0;

		ReferencedRange range;

		DomPosition startP = new DomPosition(node, offset);

		int startOffset = 0;
		
		while (row != null)
		{
			range = row.getStyleInfo();
			// Rows without style info are skipped without advancing startOffset, so they add no
			// length to the combined run.
			if (range == null)
			{
				row = row.getNextTwin();
				continue;
			}
			
			final int rangeLength = range.length();
			int endOffset = startOffset + rangeLength; 
			
			if (DomTextUtil.containsBoundary(range.rangeBetween(0, rangeLength), startP))  
			{
				markStartOffset = range.offsetOf(startP);
				
				// A start at the very end of a row is not taken here, and the walk moves on to the
				// next twin.
				if (markStartOffset < rangeLength)
				{
					markEndOffset = markStartOffset + count;
					
					// For a row of length 10, offset 3 and count 2 give the entry 3..5 and end the
					// walk.
					if (markEndOffset < rangeLength)
					{
						// span end is in current row so break after adding to result
						result.put(row, new MarkerSpanInfo(startOffset, endOffset, markStartOffset, markEndOffset, range));
						break;
					}
					
					// span spreads beyond row so it stays on the map.
					result.put(row, new MarkerSpanInfo(startOffset, endOffset, markStartOffset, endOffset, range));
					
					// Only the characters consumed from this row are subtracted from the span's
					// remaining count.
					count -= (rangeLength - markStartOffset);
				}
			}
			
			row = row.getNextTwin();
			startOffset = endOffset; 
		}

		return result;
	}
}
