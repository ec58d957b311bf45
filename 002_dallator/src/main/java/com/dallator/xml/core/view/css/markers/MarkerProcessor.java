/*
 * Finds marker ranges for a BlockBox and its chain of twins and styles them. applyMarkers walks
 * the DOM nodes between the box's start and end boundary points and asks each enabled MarkerSource
 * for spans. It maps each span onto twin boxes through findMarkerRangesInRange and applies the
 * start marker for this box. attach and detach create and dispose the event listener, and the
 * initialized flag makes repeated calls do nothing. After styling, clearTwinMarkers empties the
 * marker caches of the text boxes under each twin.
 */
package com.dallator.xml.core.view.css.markers;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeWalker2;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.textstyle.StyleApplier;
import com.dallator.xml.core.view.css.text.WeakViewSequence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * This class processes markers for each BlockBox.
 */
public class MarkerProcessor {

	private BlockBox box;
	private MarkerEventListener listener;
	private boolean initialized = false;

	public MarkerProcessor(BlockBox box) {
		this.box = box;
	}

	/**
	 * Attach the marker event listener
	 */
	public void attach() {
		if (initialized == false) {
			listener = new MarkerEventListener(box);
			initialized = true;
		}
	}

	/**
	 * Detach the marker event listener
	 */
	public void detach() {
		if (initialized) {
			listener.dispose();
			listener = null;
			initialized = false;
		}
	}

	void applyStartMarker(Node node, Cursor2 cursor, StyleApplier styleProvider) {
		// Null or invalid cursors are skipped, so a span with no range in this box applies
		// nothing.
		if (cursor == null || cursor.isValid() == false)
			return;
		cursor.style.startMarker(null, styleProvider, cursor.position, cursor.limit);
	}

	void applyEndMarker(Node node, Cursor2 cursor, StyleApplier styleProvider) {
		if (cursor == null)
			return;
		cursor.style.endMarker(null, styleProvider, cursor.position, cursor.limit);
	}

	/**
	 * Applies the markers of all enabled marker sources to this box.
	 */
	public void applyMarkers() {
		WeakViewSequence viewCharSequence = (WeakViewSequence) box.getViewCharSequence();
		ViewRoot viewRoot = box.getViewRoot();

		if (viewCharSequence != null) {
			viewCharSequence.reset();
		}

		List markerSources = viewRoot.getMarkerListener().getMarkerSources();
		int markerSourceCount = markerSources.size();
		if (markerSourceCount > 0) {
			for (int markerSourceIndex = 0; markerSourceIndex < markerSourceCount; markerSourceIndex++) {
				MarkerSource markerSource = (MarkerSource) markerSources.get(markerSourceIndex);
				if (markerSource.isEnabled()) {
					StyleApplier styleProvider = markerSource.getStyle();

					BoundaryPoint end = box.getEndBoundaryPoint();
					BoundaryPoint start = null;
					if (box.isAnonymous()) {
						Box anonParent = box;

						// An anonymous box climbs through anonymous ancestors for as long as each
						// is a first child and its parent is not the view root, to find where its
						// text starts.
						while (anonParent.getParent().isViewRoot() == false && anonParent.isAnonymous() && anonParent.isFirstChild() == true) {
							anonParent = anonParent.getParent();
						}

						// If the climb stopped at an anonymous box that has an earlier sibling,
						// the range begins where that sibling ends; otherwise it begins at the
						// start of the box reached.
						if (anonParent.isFirstChild() == false && anonParent.isAnonymous()) {
							start = ((BoxView) anonParent.getPreviousSibling()).getEndBoundaryPoint();
						} else {
							start = ((BoxView) anonParent).getStartBoundaryPoint();
						}
					} else {
						start = box.getStartBoundaryPoint();
						if (start == null) {
							start = box.getEndBoundaryPoint();
						}
					}

					NodeWalker2 walker = new NodeWalker2(new CaretRange(start, end));

					Node cursor;
					// When the start node itself holds content it is examined first; otherwise
					// scanning begins at the walker's first node.
					if (DomUtil.isContentNode(start.getNode())) {
						cursor = start.getNode();
					} else {
						cursor = walker.nextNode();
					}

					while (cursor != null) {
						Span[] spans = markerSource.findMarkers(cursor);

						if (spans != null && spans.length > 0) {
							for (int spanIndex = 0; spanIndex < spans.length; spanIndex++) {
								Span span = spans[spanIndex];
								Map<BlockBox, Cursor2> cursors = findMarkerRanges(box, cursor, span);
								// A range may cover several twins, but only the cursor for this
								// box is applied here; get returns null when the span misses this
								// box, and applyStartMarker ignores that.
								applyStartMarker(cursor, cursors.get(box), styleProvider);
							}
						}
						cursor = walker.nextNode();
					}
					clearTwinMarkers(box);
				}
			}
		}
	}

	/**
	 * Clears the cached markers of the text boxes of all twin boxes.
	 * 
	 * @param countingBox the box whose twins are cleared
	 */
	public void clearTwinMarkers(BlockBox countingBox) {
		// Walks the chain from the first twin, not from countingBox, so twins before it are
		// cleared too.
		BoxView currentBox = (BoxView) countingBox.getFirstTwin();
		while (currentBox != null) {
			clearTextMarkers(currentBox);
			currentBox = (BoxView) currentBox.getNextTwin();
		}
	}

	private void clearTextMarkers(BoxView currentBox) {
		if (currentBox.isTextBoxSemantic()) {
			currentBox.getTextData().getMarkerCache().clear();
		} else {
			BoxView childBox = (BoxView) currentBox.getFirstChild();
			while (childBox != null) {
				clearTextMarkers(childBox);
				childBox = (BoxView) childBox.getNextSibling();
			}
		}
	}

	Map<BlockBox, Cursor2> findMarkerRanges(BlockBox box, Node endNode, Span span) {
		int startOffset = span.getStart();
		int endOffset = span.getEnd();

		return findMarkerRangesInRange(box, endNode, startOffset, endOffset);
	}

	/**
	 * Maps a span onto the twin chain starting at box. searchBoundary marks where the match
	 * begins, and endOffset is added to its index as the match length. Each twin whose view
	 * sequence contains the boundary gets a Cursor2. The map is keyed by box, so each twin appears
	 * at most once, and an empty map means no twin contains the start.
	 */
	Map<BlockBox, Cursor2> findMarkerRangesInRange(BlockBox box, Node endNode, int startOffset, int endOffset) {
		Map<BlockBox, Cursor2> cursors = new HashMap<BlockBox, Cursor2>();
		BlockBox currentBox = box;
		int lastOffset = 0;
		int patternLength = 0;
		BoundaryPoint searchBoundary = new BoundaryPoint(endNode, startOffset);
		int boxLength = 0;
		int totalOffset = 0;
		WeakViewSequence sequence = null;
		int patternStart = 0;
		while (currentBox != null) {
			sequence = (WeakViewSequence) currentBox.getViewCharSequence();
			if (sequence != null) {
				boxLength = sequence.length();
				lastOffset = totalOffset + boxLength;

				if (DomDisplayUtils.contains(sequence.getRange(0, boxLength), searchBoundary)) {
					patternStart = sequence.indexOf(searchBoundary);
					if (patternStart < boxLength) {
						int patternEnd = patternStart + endOffset;

						// Example: a twin of length 10 with the match at index 7 and endOffset 2
						// gives patternEnd 9, below 10, so the match ends in this twin and the
						// walk stops.
						if (patternEnd < boxLength) {
							cursors.put(currentBox, new Cursor2(totalOffset, lastOffset, patternStart, patternEnd, sequence));
							break;
						} else {
							// With endOffset 5 instead, patternEnd 12 passes the end, so the
							// cursor runs to lastOffset 10 and endOffset drops by the 3 characters
							// used, to 2. The next twin is then searched for this twin's end
							// boundary point.
							cursors.put(currentBox, new Cursor2(totalOffset, lastOffset, patternStart, lastOffset, sequence));

							endOffset -= (boxLength - patternStart);
							searchBoundary = currentBox.getEndBoundaryPoint();
						}
					}
				}
			} else {
				lastOffset = 0;
			}

			currentBox = (BlockBox) currentBox.getNextTwin();
			totalOffset += lastOffset;
		}
		return cursors;
	}
}
