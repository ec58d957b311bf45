package com.dallator.xml.core.view.css.marker;

import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.LazyRange;
import com.dallator.util.dom.RangeUtils;
import com.dallator.util.dom.RangeWalker;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.textstyle.TextStyle;
import com.dallator.xml.core.view.css.p.Segment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Used to
 * <ul>
 * <li>manage registrations of the boxes listening for MarkerEvents</li>
 * <li>compute the segments that a marker range covers</li>
 * <li>paint Markers by adding range overlay styles on their range.</li>
 * </ul>
 *
 */
public final class MarkerManager {

    /**
     * Keyed by DOM node in insertion order; each entry counts the boxes registered for that node
     * and holds the single event handler they share.
     */
    public final Map<Node, MarkerRegistration> activeMarkers = new LinkedHashMap<Node, MarkerRegistration>();

    /**
     * Boxes without a node are ignored, so register and unregister stay balanced for them.
     */
    public void register(BlockBox box) {
        Node node = box.getNode();
        if (node == null) {
            return;
        }
        MarkerRegistration reg;
        reg = activeMarkers.get(node);
        if (reg == null) {
            reg = new MarkerRegistration();
            activeMarkers.put(node, reg);
            // Only the first box registered for a node gets a handler; later boxes for the same
            // node only raise the count.
            reg.listener = new MarkerEventHandler(box);
        }
        reg.count++;
    }

    public void unregister(BlockBox box) {
        Node node = box.getNode();
        if (node == null) {
            return;
        }
        MarkerRegistration reg = activeMarkers.get(node);
        // Assumes a matching register call happened for this node; the handler is released only
        // when the last box for the node unregisters.
        reg.count--;
        if (reg.count == 0) {
            reg.listener.unregister();
            activeMarkers.remove(node);
        }
    }

    /**
     * Highlights (overlay formats) the given node's matching chars. This
     * implementation should best be kept in sync with removeHighlight().
     *
     * @param node The current in-flow node
     */
    void highlightMatch(Node node, MatchSegment mRef, TextStyle markerStyle) {
        // A segment whose match is empty or negative paints nothing.
        if (mRef == null || !mRef.hasMatch()) {
            return;
        }
        mRef.text.addHighlight(markerStyle, mRef.matchStart, mRef.matchEnd);
    }

    /**
     * Removes the highlight for the given node's matching chars. This
     * implementation should best be kept in sync with highlightMatch().
     *
     * @param node The current in-flow node
     */
    void removeHighlight(Node node, MatchSegment mRef, TextStyle markerStyle) {
        // Unlike highlightMatch this does not test hasMatch, so the stored range is handed to the
        // segment as is.
        if (mRef == null) {
            return;
        }
        mRef.text.removeHighlight(markerStyle, mRef.matchStart, mRef.matchEnd);
    }

    /**
     * Paints the ranges of the active markers that fall into this box's content.
     *
     * @param box The current box being formatted for display
     */
    public void applyMarkers(BlockBox box) {
        // Markers are cleared before repainting so that stale ranges from an earlier pass do not
        // stay on the segment.
        Segment segment = (Segment) box.getViewCharSequence();
        ViewRoot viewRoot = box.getViewRoot();
        if (segment != null) {
            segment.clearHighlights();
        }

        MarkerDispatcher listener = viewRoot.getMarkerListener();
        List<MarkerSource> markers = listener.getMarkers();

        int size = markers.size();
        if (size > 0) {
            for (int index = 0; index < size; index++) {
                MarkerSource source = markers.get(index);
                if (source.isActive()) {
                    TextStyle style = source.getStyle();
                    DomPosition rangeEndPoint;
                    DomPosition rangeStartPoint = null;
                    DomPosition effectiveStartPoint;
                    rangeEndPoint = box.getEndBoundaryPoint();
                    effectiveStartPoint = null;
                    if (box.isAnonymous()) {
                        BlockBox currentBox = box;
                        // Climbs through leading anonymous ancestors so that the range starts
                        // where the first real content of this run begins, stopping below the view
                        // root.
                        while (!currentBox.getParent().isViewRoot() && currentBox.isAnonymous() && currentBox.isFirstChild()) {
                            currentBox = currentBox.getParent();
                        }
                        // An anonymous box that follows a sibling starts where that sibling ends.
                        if (!currentBox.isFirstChild() && currentBox.isAnonymous()) {
                            rangeStartPoint = currentBox.getPreviousSibling().getEndBoundaryPoint();
                        } else {
                            rangeStartPoint = currentBox.getStartBoundaryPoint();
                        }
                        effectiveStartPoint = rangeStartPoint;
                    } else {
                        rangeStartPoint = box.getStartBoundaryPoint();
                        // A box with no start point falls back to its end point, giving an empty
                        // range at its end.
                        if (rangeStartPoint == null) {
                            rangeStartPoint = box.getEndBoundaryPoint();
                        }
                        effectiveStartPoint = rangeStartPoint;
                    }
                    if (rangeStartPoint == null) {
                        // Returns from the whole method, so markers after this one are skipped for
                        // the box too.
                        return;
                    }
                    LazyRange r = new LazyRange(effectiveStartPoint, rangeEndPoint);
                    RangeWalker walker = new RangeWalker(r);
                    Node node = null;
                    // A text container is itself the first node; otherwise the walker supplies the
                    // first node inside the range.
                    if (NodeUtils.isText(effectiveStartPoint.getContainer())) {
                        node = effectiveStartPoint.getContainer();
                    } else {
                        node = walker.nextNode();
                    }
                    while (node != null) {
                        //paint the ranges the marker reports for each node
                        //in the range of the box
                        MarkerSpan[] ranges = source.getRangesFor(node);
                        if (ranges != null && ranges.length > 0) {
                            for (int rIndex = 0; rIndex < ranges.length; rIndex++) {
                                //box has the current MatchSegment
                                Map<BlockBox, MatchSegment> segList = findSegments(box.getFirstTwin(), node, ranges[rIndex]);
                                MatchSegment mRef = segList.get(box);
                                highlightMatch(node, mRef, style);
                            }
                        }
                        node = walker.nextNode();
                    }

                    // Reset text content contexts
                    clearFormatting(box);
                }
            }
        }
    }

    /**
     * Clears formatting from all Segments within the given box and it's twins.
     *
     * @param box The box whose twins are cleared
     */
    public void clearFormatting(BlockBox box) {
        // Walks every twin starting from the first, so calling this on any twin resets the whole
        // chain.
        for (BlockBox b = box.getFirstTwin(); b != null; b = b.getNextTwin()) {
            clearFormattingRecursive(b);
        }
    }

    private void clearFormattingRecursive(BlockBox box) {
        // Recursion stops at a text formatting context; its children are not visited.
        if (box.isTextFormattingContext()) {
            box.getTextData().getMarkerRenderer().clearRanges();
        } else {
            for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
                clearFormattingRecursive(child);
            }
        }
    }

    Map<BlockBox, MatchSegment> findSegments(BlockBox _box, Node _node, MarkerSpan _range) {

        // Only the main range is used; the alternative range is ignored here.
        return findSegmentsInRange(_box, _node, _range.getStart(), _range.getEnd());
    }

    /**
     * Iterate through all segments of the box and its twins until we arrive at
     * the start offset. The dom position made of the node and the start offset is
     * the reference point. A match that crosses the end of a segment continues in
     * the following twins.
     *
     * @param _box   The current in-flow box (may be the anonymous owner rather than
     *               the actual node)
     * @param _node  The current node
     * @param _start The start offset
     * @param _end   The end offset
     */
    Map<BlockBox, MatchSegment> findSegmentsInRange(final BlockBox _box, Node _node, int _start, int _end) {
        // Walks the twin chain from the given box; the map holds each touched box in visiting
        // order.
        Map<BlockBox, MatchSegment> segmentList = new LinkedHashMap<BlockBox, MatchSegment>();
        int offsetStart = 0;

        //use the current box.
        BlockBox box = _box;
        DomPosition node = new DomPosition(_node, _start);
        int matchStart = 0;
        int matchEnd = 0;
        int segmentEnd = 0;
        int end = _end - _start;
        Segment text = null;
        MatchSegment mseg = null;
        /*** iterate through all TWINS of the current layout box. */
        while (box != null) {
            segmentEnd = 0;
            text = (Segment) box.getViewCharSequence();
            if (text == null) {
                //no text, so we can skip the box.
                box = box.getNextTwin();
                // segmentEnd is still zero here, so a box without text leaves offsetStart
                // unchanged.
                offsetStart += segmentEnd;
                continue;
            }
            int textLength = text.length();
            segmentEnd = offsetStart + textLength;
            // Only a segment whose range includes the node position at _start can begin a match;
            // a match carried from an earlier twin continues at the start of this one.
            boolean carried = mseg != null;
            if (carried || RangeUtils.includesBoundaryPoint(text.rangeOf(0, textLength), node)) {
                matchStart = carried ? 0 : text.indexOfPoint(node);
                if (matchStart < textLength) {
                    // The remaining match length is added to the match start.
                    matchEnd = matchStart + end;
                    // A match ending inside the segment completes the search.
                    if (matchEnd < textLength) {
                        mseg = new MatchSegment(offsetStart, segmentEnd, matchStart, matchEnd, text);
                        segmentList.put(box, mseg);
                        //we get here for cases when matchStart and matchEnd are both
                        //within the boundaries of the segment. so return
                        return segmentList;
                    } else {
                        // Clipped to the segment length, and the remaining length is carried to
                        // the next twin.
                        matchEnd = textLength;
                        mseg = new MatchSegment(offsetStart, segmentEnd, matchStart, matchEnd, text);
                        segmentList.put(box, mseg);
                        //we get here for cases when matchStart and matchEnd cross segment boundaries.
                        // so recompute the new matchEnd
                        end -= (textLength - matchStart);
                    }
                }
            }
            box = box.getNextTwin();
            // Advances by the length of this segment's text.
            offsetStart += textLength;
        }

        return segmentList;
    }

    // --------------------
    static final class MarkerRegistration {
        /**
         * Number of boxes currently registered for the node; the entry is removed when it reaches
         * zero.
         */
        public int count;
        private MarkerEventHandler listener;
    }
}
