/*
 * Builds a spell-check word whose text may be split by tracked deletion changes. analyze collects
 * the tracked changes inside the word's boundary container and widens its start and end until a
 * pass moves neither edge. It then cuts the deletion ranges out, leaving segments. The text of
 * those segments is joined into wordString, and span runs from the first segment's start to a
 * computed end index. When no changes are found, the inherited analysis runs instead.
 * collectorConfig is built lazily by collectChanges and cleared at the end of each analyze call.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.changes.ChangeCollector;
import com.dallator.edf.changes.ChangeCollectorConfig;
import com.dallator.edf.changes.ChangeConfig;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeMergingList;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequenceTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.ranges.Range;

/**
 * A segmented word is a word that is split by deletion changes.
 */
class SegmentedWord extends Word {

	/**
	 * Built lazily by collectChanges with a single filter for the "ro-edf-change" type, and reset
	 * to null when analyze finishes.
	 */
	private ChangeCollectorConfig collectorConfig;
	/**
	 * Non-null only after applySegments stored a non-empty array; isSegmented and getSegments
	 * report this field directly.
	 */
	private Segment[] segments = null;
	private XMLEditorKit editorKit;
	/**
	 * Obtained by casting the sequence to AbstractViewCharSequence, so the constructor throws
	 * ClassCastException for any other ViewCharSequence implementation.
	 */
	private ViewCharSequenceTools tools;

	public SegmentedWord(BoundaryPoint bp, ViewCharSequence viewCharSequence, XMLEditorKit editorKit) {
		super(bp, viewCharSequence);
		this.editorKit = editorKit;
		tools = ((AbstractViewCharSequence)viewCharSequence).getTools();
	}

	/**
	 * The inherited initialization is skipped without an editor kit, because collectChanges and
	 * isDeletion both dereference editorKit.
	 */
	public void init() {
		if (editorKit != null) {
			super.init();
		}
	}

	/**
	 * Analyzes the word: adjusts the word start and/or end around tracked changes
	 * and splits it into segments at deletions.
	 */
	protected void analyze() {
		if (startPoint == null || endPoint == null)
			return;
		
		BoundaryContainer bc = new BoundaryContainer(startPoint, endPoint);
		// A null result, which means the toolkit has no change collector, is handled the same as
		// an empty one: the inherited analysis runs.
		Collection changes = collectChanges(bc);
		if (changes != null && !changes.isEmpty()) {
			adjustContainer(bc, changes);
		} else {
			super.analyze();
		}

		collectorConfig = null;
	}

	private void adjustContainer(BoundaryContainer bc, Collection changes) {
		// When a deletion range compares as code 1 or 2 against the container, the method returns
		// before segments, wordString, span, startPoint and endPoint are assigned, so they keep
		// their earlier values.
		if (overlapsDeletion(bc, changes))
			return;

		changes = stabilizeCollection(bc, changes);

		Segment[] segments = splitIntoSegments(bc, changes);
		applySegments(bc, segments);
	}

	// If the container overlaps a deletion the deletion should not be segmented
	private boolean overlapsDeletion(BoundaryContainer bc, Collection changes) {
		for (Iterator iter = changes.iterator(); iter.hasNext();) {
			NodeRange section = (NodeRange)iter.next();
			if (isDeletion(section)) {
				BoundaryContainer sectionRange = getSectionRange(section, false);
				short compare = RangeToolkit.compareRanges(sectionRange, bc);
				if (compare == 1 || compare == 2) {
					return true;
				}
			}
		}
		return false;
	}

	private Collection stabilizeCollection(BoundaryContainer bc, Collection changes) {
		// Both edges may move in the first pass. After that, only an edge that moved in the
		// previous pass may move again, because adjustEdges uses the incoming flags as permission.
		// Later passes recollect changes for the widened container, and the returned collection is
		// the one from the final pass.
		boolean[] edgesChanged = new boolean[] { true, true };
		boolean firstRun = true;
		while (edgesChanged[0] || edgesChanged[1]) {
			if (!firstRun)
				changes = collectChanges(bc);
			edgesChanged = adjustEdges(bc, changes, edgesChanged);
			firstRun = false;
		}
		return changes;
	}

	private boolean[] adjustEdges(BoundaryContainer bc, Collection changes, boolean[] edgesChanged) {
		assert (changes != null && !changes.isEmpty());

		boolean canExtendStart = edgesChanged[0];
		boolean canExtendEnd = edgesChanged[1];
		assert (canExtendStart || canExtendEnd);

		// The flags are cleared here and then ORed once per change, so the returned array says
		// whether any change moved each edge.
		edgesChanged[0] = false;
		edgesChanged[1] = false;
		int wordStartIndex = viewCharSequence.getFirstIndexForBoundaryPoint(bc.getStartBoundaryPoint());
		int wordEndIndex = viewCharSequence.getFirstIndexForBoundaryPoint(bc.getEndBoundaryPoint());

		for (Iterator iterator = changes.iterator(); iterator.hasNext();) {
			NodeRange section = (NodeRange)iterator.next();
			boolean isDeletion = isDeletion(section);
			BoundaryContainer range = getSectionRange(section, false);

			BoundaryPoint startPoint = range.getStartBoundaryPoint();
			BoundaryPoint endPoint = range.getEndBoundaryPoint();

			int startIndex = viewCharSequence.getFirstIndexForBoundaryPoint(startPoint);
			int endIndex = viewCharSequence.getFirstIndexForBoundaryPoint(endPoint);

			boolean startExpanded = false;
			boolean endExpanded = false;
			// The change ends after the word start
			if (canExtendStart && endIndex > wordStartIndex)
				startExpanded = extendStart(bc, wordStartIndex, startPoint, startIndex, isDeletion);

			edgesChanged[0] = edgesChanged[0] || startExpanded;

			// The change starts before the word end
			if (canExtendEnd && startIndex < wordEndIndex)
				endExpanded = extendEnd(bc, wordStartIndex, wordEndIndex, endPoint, endIndex, isDeletion);

			edgesChanged[1] = edgesChanged[1] || endExpanded;

			// A change that starts before and ends after the word, and moved neither edge, is
			// removed here. Without this, splitIntoSegments could cut an enclosing deletion out of
			// the whole word and leave no segment.
			if (!startExpanded && !endExpanded && startIndex < wordStartIndex && endIndex > wordEndIndex) {
				// Remove the enclosing change from the collection
				iterator.remove();
			}

			// The word indices are refreshed after each move, so later changes in the same pass
			// are compared with the current edges.
			if (startExpanded)
				wordStartIndex = viewCharSequence.getFirstIndexForBoundaryPoint(bc.getStartBoundaryPoint());
			if (endExpanded)
				wordEndIndex = viewCharSequence.getFirstIndexForBoundaryPoint(bc.getEndBoundaryPoint());
		}
		return edgesChanged;
	}

	private boolean extendStart(BoundaryContainer bc, int wordStartIndex, BoundaryPoint startPoint, int startIndex,
			boolean isDeletion) {
		// Range starts before the current word start
		if (startPoint.compareTo(bc.getStartBoundaryPoint()) < 0) {
			if (isDeletion) {
				return extendStartToWord(startIndex, startPoint, wordStartIndex, bc);
			} else {
				return extendStartAcrossWord(startIndex, startPoint, wordStartIndex, bc);
			}
		} else {
			return shiftStart(bc, wordStartIndex);
		}
	}

	/**
	 * Returns false when findWordStartPoint yields null or the current start point, so the loop in
	 * stabilizeCollection sees no change.
	 */
	private boolean shiftStart(BoundaryContainer bc, int wordStartIndex) {
		BoundaryPoint start = findWordStartPoint(bc, bc.getStartBoundaryPoint(), wordStartIndex);
		if (start == null || start.equals(bc.getStartBoundaryPoint()))
			return false;

		bc.setStartBoundaryPoint(start);
		return true;
	}

	private boolean extendStartToWord(int startIndex, BoundaryPoint startPoint, int wordStartIndex, BoundaryContainer bc) {
		boolean extended;
		// The word just before the current start decides the new start. Example: if that word ends
		// at 7 and the deletion starts at 8, the word ends before the deletion, so the start is
		// searched from the deletion start. Otherwise that word runs into the deletion, and the
		// start moves before its first index, unless that word is the current word.
		int prevWordStart = tools.getPrevWordStart(wordStartIndex);
		Span span = tools.getWordSpanAt(prevWordStart);
		BoundaryPoint start = null;
		if (span != null) {
			if (span.getEnd() < startIndex) {
				start = findWordStartPoint(bc, startPoint, startIndex);
			} else {
				if (span.index != wordStartIndex) {
					// Use the start of the overlapping word
					start = viewCharSequence.getBoundaryPointBefore(span.index);
				}
			}

			if (start != null && !start.equals(bc.getStartBoundaryPoint())) {
				bc.setStartBoundaryPoint(start);
				extended = true;
			} else {
				extended = false;
			}
		} else {
			extended = false;
		}
		return extended;
	}

	private boolean extendStartAcrossWord(int startIndex, BoundaryPoint startPoint, int wordStartIndex, BoundaryContainer bc) {
		boolean startExpanded = false;

		// If the change starts at the word's start
		if (wordStartIndex == startIndex) {
			int prevWordStart = tools.getPrevWordStart(wordStartIndex);
			Span span = tools.getWordSpanAt(prevWordStart);
			if (span != null) {
				BoundaryPoint start = null;
				if (span.getEnd() < startIndex) {
					start = findWordStartPoint(bc, startPoint, startIndex);
					if (start != null && start.equals(startPoint))
						start = null;
				} else {
					// Expand to the start of the word before the change
					if (span.index < wordStartIndex) {
						start = viewCharSequence.getBoundaryPointBefore(span.index);
					}
				}
				if (start != null && !start.equals(bc.getStartBoundaryPoint())) {
					bc.setStartBoundaryPoint(start);
					startExpanded = true;
				}
			}
		}

		return startExpanded;
	}

	private BoundaryPoint findWordStartPoint(BoundaryContainer bc, BoundaryPoint startPoint, int wordStartIndex) {
		// An index of zero or less means no character precedes the word, so there is nothing to
		// search.
		if (wordStartIndex <= 0)
			return null;
		
		BoundaryPoint result = startPoint;
		// bc2 runs from the point before the preceding character up to startPoint, so only changes
		// just before the candidate start are collected.
		BoundaryContainer bc2 = new BoundaryContainer();
		BoundaryPoint startBoundaryPoint = viewCharSequence.getBoundaryPointBefore(wordStartIndex - 1);
		bc2.setStartBoundaryPoint(startBoundaryPoint);
		bc2.setEndBoundaryPoint(startPoint);
		Collection changes2 = collectChanges(bc2);
		if (changes2 != null && !changes2.isEmpty()) {
			for (Iterator iterator2 = changes2.iterator(); iterator2.hasNext() && result != null;) {
				NodeRange section = (NodeRange)iterator2.next();
				BoundaryContainer sectionRange = getSectionRange(section, true);
				// A deletion that does not end at bc2's start moves the result to that deletion's
				// start. Any other change not starting at the container's start sets the result to
				// null, which also ends the loop.
				if (isDeletion(section)) {
					if (!bc2.getStartBoundaryPoint().equals(sectionRange.getEndBoundaryPoint())) {
						// There are characters added before startPoint by the
						// deletion
						result = sectionRange.getStartBoundaryPoint();
					}
				} else {
					if (!bc.getStartBoundaryPoint().equals(sectionRange.getStartBoundaryPoint())) {
						result = null;
					}
				}
			}
		}
		if (result != null) {
			// If the result lies inside a word (that word starts before the given index), the
			// result snaps back to the point before that word's start.
			int index = tools.getWordStartIndex(result);
			if (index < wordStartIndex) {
				// The result is within a word => adjust
				result = viewCharSequence.getBoundaryPointBefore(index);
			}
		}
		return result;
	}

	private boolean extendEnd(BoundaryContainer bc, int wordStartIndex, int wordEndIndex, BoundaryPoint endPoint, int endIndex,
			boolean isDeletion) {
		// Range end beyond wordEndIndex
		if (endPoint.compareTo(bc.getEndBoundaryPoint()) > 0 && isDeletion) {
			Span span = tools.getWordSpanAt(wordEndIndex, false);
			int nextWordStart = tools.getNextWordStart(span.index);
			span = tools.getWordSpanAt(nextWordStart);
			BoundaryPoint end = null;
			if (span != null) {
				if (span.index > endIndex) {
					// The word after wordEndIndex is affected by the deletion
					end = endPoint;
				} else {
					// Expand to the end of the word after the deletion
					if (span.getEnd() != wordEndIndex) {
						end = viewCharSequence.getBoundaryPointAfter(span.getEnd());
					}
				}
				if (end != null && !end.equals(bc.getEndBoundaryPoint())) {
					bc.setEndBoundaryPoint(end);
					return true;
				}
			}
		}
		return false;
	}

	private Segment[] splitIntoSegments(BoundaryContainer bc, Collection changes) {
		// The list starts with the whole container, and each deletion range, aligned to text
		// indices, is cut from it.
		RangeMergingList list = new RangeMergingList();
		list.add(bc);
		for (Iterator iterator = changes.iterator(); iterator.hasNext();) {
			NodeRange section = (NodeRange)iterator.next();
			if (isDeletion(section)) {
				BoundaryContainer deletionRange = getSectionRange(section, true);
				list.cut(deletionRange);
			}
		}


		Range[] ranges = (Range[])list.toArray(new Range[list.size()]);
		ArrayList result = new ArrayList();
		for (int i = 0; i < ranges.length; i++) {
			BoundaryContainer range = (BoundaryContainer)ranges[i];
			int startIndex = viewCharSequence.getFirstIndexForBoundaryPoint(range.getStartBoundaryPoint());
			int endIndex = viewCharSequence.getFirstIndexForBoundaryPoint(range.getEndBoundaryPoint());
			// Pieces that collapse to an empty index range are dropped. For example, pieces
			// covering 10..13 and 15..20 both become segments, but a piece at 13..13 does not.
			if (startIndex < endIndex)
				result.add(new Segment(startIndex, endIndex, range));
		}
		return (Segment[])result.toArray(new Segment[result.size()]);
	}

	private void applySegments(BoundaryContainer bc, Segment[] segments) {
		// When no segment remains, the word is cleared: segments, wordString and span are all
		// null.
		if (segments == null || segments.length <= 0) {
			this.segments = null;
			wordString = null;
			span = null;
		} else {
			this.segments = segments;
			// Both resolve methods also reset the inherited startPoint and endPoint to the outer
			// edges of the first and last segments.
			int startIndex = resolveStartIndex(segments);
			int endIndex = resolveEndIndex(segments);
			wordString = buildWordText(bc, segments, endIndex);
			// The span is measured in view indices, so it includes the deleted indices between
			// segments, while wordString omits them.
			span = new Span(startIndex, endIndex - startIndex);
		}
	}

	private int resolveStartIndex(Segment[] segments) {
		Segment segment = segments[0];
		int startIndex = segment.getStartIndex();
		startPoint = segment.getRange().getStartBoundaryPoint();
		return startIndex;
	}

	private int resolveEndIndex(Segment[] segments) {
		Segment segment = segments[segments.length - 1];
		endPoint = segment.getRange().getEndBoundaryPoint();
		return computeEndIndex(segments);
	}

	private int computeEndIndex(Segment[] segments) {
		int endIndex;
		// Find the end index
		Segment segment = segments[segments.length - 1];
		endIndex = segment.getEndIndex();
		Span endSpan = tools.getWordSpanAt(endIndex, false);
		endSpan = adjustSpanToSegment(segments, segment, endSpan);
		if (endSpan != null) {
			int spanEnd = endSpan.getEnd();
			if (spanEnd < endIndex) {
				for (int i = segments.length - 1; i >= 0; i--) {
					segment = segments[i];
					if (segment != null && spanEnd > segment.getStartIndex()) {
						if (spanEnd < segment.getEndIndex()) {
							endIndex = spanEnd;
						} else {
							endIndex = segment.getEndIndex();
						}
						break;
					}
				}
			} else if (spanEnd == segment.getEndIndex()) {
				endIndex = spanEnd;
			}
		}
		return endIndex;
	}

	private Span adjustSpanToSegment(Segment[] segments, Segment segment, Span endSpan) {
		int segmentStartIndex = segment.getStartIndex();
		// If the span starts inside the segment adjust to the previous word
		if (endSpan != null) {
			// If the word found starts after the last segment's start, the previous word is used
			// instead. If it starts exactly at that segment's start and there are several
			// segments, the previous word is used only when it ends exactly there, that is, when
			// it continues across the deletion.
			if (endSpan.index > segmentStartIndex) {
				int prevWordStart = tools.getPrevWordStart(endSpan.index);
				Span spanPrev = tools.getWordSpanAt(prevWordStart);
				if (spanPrev != null) {
					endSpan = spanPrev;
				}
			} else if (endSpan.index == segmentStartIndex && segments.length > 1) {
				int prevWordStart = tools.getPrevWordStart(endSpan.index);
				Span spanPrev = tools.getWordSpanAt(prevWordStart);
				if (spanPrev != null && spanPrev.getEnd() == segmentStartIndex) {
					endSpan = spanPrev;
				}
			}
		}
		return endSpan;
	}

	private String buildWordText(BoundaryContainer bc, Segment[] segments, int endIndex) {
		if (segments == null || segments.length <= 0)
			return "";

		StringBuffer text = new StringBuffer();
		// Segment texts are appended in order, and the first segment reaching endIndex is cut
		// there and ends the loop. Example: for segments 10..13 and 15..20 with endIndex 18,
		// indices 10..12 and 15..17 are joined.
		for (int i = 0; i < segments.length; i++) {
			if (segments[i] == null)
				continue;

			int startIndex = segments[i].getStartIndex();
			int segmentEndIndex = segments[i].getEndIndex();
			if (startIndex >= segmentEndIndex)
				continue;

			if (endIndex <= segmentEndIndex) {
				// The cast selects append(Object), so each subsequence is appended through its
				// toString.
				text.append((Object)viewCharSequence.subSequence(startIndex, endIndex));
				break;
			} else {
				text.append((Object)viewCharSequence.subSequence(startIndex, segmentEndIndex));
			}
		}
		return text.toString();
	}

	private Collection collectChanges(BoundaryContainer bc) {
		ChangeToolkit toolkit = editorKit.getChangeToolkit();

		// The filter is built only once per analysis, even though findWordStartPoint and
		// stabilizeCollection call this method repeatedly.
		if (collectorConfig == null) {
			collectorConfig = new ChangeCollectorConfig();
			ChangeConfig config = toolkit.getChangeConfig();
			collectorConfig.addChangeFilter(new ChangeConfig.TypeHandler(config, "ro-edf-change", false));
		}
		ChangeCollector changeCollector = toolkit.getChangeCollector();
		return changeCollector == null ? null : changeCollector.collect(bc, false, collectorConfig);
	}

	private BoundaryContainer getSectionRange(NodeRange section, boolean useTextBlocks) {
		// The range runs from just after the section's start node to just before its end node.
		// With useTextBlocks, both ends are re-expressed through
		// viewCharSequence.getBoundaryPointBefore, so they compare equal to points produced the
		// same way elsewhere in this class.
		BoundaryPoint start = BoundaryPoint.createAfter(section.getStart());
		BoundaryPoint end = BoundaryPoint.createBefore(section.getEnd());
		if (useTextBlocks) {
			int startIndex = viewCharSequence.getFirstIndexForBoundaryPoint(start);
			int endIndex = viewCharSequence.getFirstIndexForBoundaryPoint(end);
			start = viewCharSequence.getBoundaryPointBefore(startIndex);
			end = viewCharSequence.getBoundaryPointBefore(endIndex);
		}
		return new BoundaryContainer(start, end);
	}

	private boolean isDeletion(NodeRange section) {
		ChangeConfig config = editorKit.getChangeToolkit().getChangeConfig();
		// A section counts as a deletion only when the configured change type is exactly
		// "ro-edf-deletion".
		return config.getType(section).equals("ro-edf-deletion");
	}

	public Segment[] getSegments() {
		return segments;
	}

	public boolean isSegmented() {
		return segments != null;
	}
	
	/**
	 * Holds a half-open pair of view indices, as used with subSequence, together with the boundary
	 * range that produced it.
	 */
	public class Segment {
		private int startIndex;
		private int endIndex;
		private BoundaryContainer range;

		public Segment(int startIndex, int endIndex, BoundaryContainer range) {
			super();
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.range = range;
		}
		public int getStartIndex() {
			return startIndex;
		}
		public void setStartIndex(int startIndex) {
			this.startIndex = startIndex;
		}
		public int getEndIndex() {
			return endIndex;
		}
		public void setEndIndex(int endIndex) {
			this.endIndex = endIndex;
		}
		public BoundaryContainer getRange() {
			return range;
		}
		public void setRange(BoundaryContainer range) {
			this.range = range;
		}
		
	}
}
