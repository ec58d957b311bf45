/*
 * Listens on a block box for MarkerEvents and turns each carried span into highlight changes on
 * the box's text segments. Each span is handled by its kind: start adds a highlight, end removes
 * one, and both removes the span's alternative range and then highlights its main range. Every add
 * or remove asks the view root's MarkerManager for the MatchSegments that the offsets cover across
 * the box and its twins, and edits each segment's highlights. Afterwards the manager clears the
 * marker formatting of the box's twins.
 */
package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.textstyle.TextStyle;
import com.dallator.xml.core.view.css.invalidation.ViewEventListener;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;

/**
 * Box-specific wrapper class for listener on MarkerEvents.
 * When it receives a MarkerEvent, the handler installs highlights
 * ranges and prompts updates of the style data.
 * MatchSegments are computed for the given Node and Range.
 *
 * @see MarkerManager
 * @see MarkerDispatcher
 */
class MarkerEventHandler extends ViewEventListener {

    public MarkerEventHandler(BlockBox _box) {
        super(_box, MarkerEvent.EVENT_TYPE);
    }

    @Override
    public void onEvent(BlockBox _box, Node _node, Event _event) {
        // Exact class comparison, so events of any subclass of MarkerEvent are ignored as well as
        // other event types.
        if (_event.getClass() != MarkerEvent.class) {
            return;
        }

        MarkerEvent markerEvent = (MarkerEvent) _event;
        BlockBox box = _box;
        TextStyle markerStyle = markerEvent.getMarkerStyle();
        short kind = markerEvent.getKind();
        if (!markerEvent.isMultiple()) {
            dispatchRange(_node, box, markerStyle, kind, markerEvent.getRange());
        } else {
            Iterator<? extends MarkerSpan> iterator = markerEvent.getRanges().iterator();
            while (iterator.hasNext()) {
                dispatchRange(_node, box, markerStyle, kind, iterator.next());
            }
        }

        MarkerManager manager = box.getViewRoot().getMarkerManager();
        manager.clearFormatting(box);
    }

    private void dispatchRange(Node _node, BlockBox _box, TextStyle _markerStyle, short _kind, MarkerSpan _range) {
        if (_kind == MarkerEvent.KIND_START) {
            applyHighlight(_box, _node, _range.getStart(), _range.getEnd(), _markerStyle);
        } else if (_kind == MarkerEvent.KIND_END) {
            removeHighlight(_box, _node, _range.getStart(), _range.getEnd(), _markerStyle);
        } else if (_kind == MarkerEvent.KIND_BOTH) {
            applyBoth(_box, _node, _range, _markerStyle);
        }
    }

    private void applyBoth(BlockBox _box, Node _node, MarkerSpan _range, TextStyle _markerStyle) {
        // The alternative span is removed before the main span is applied, so characters inside
        // both spans end up highlighted.
        removeHighlight(_box, _node, _range.getAltStart(), _range.getAltEnd(), _markerStyle);
        applyHighlight(_box, _node, _range.getStart(), _range.getEnd(), _markerStyle);
    }

    private void applyHighlight(BlockBox _box, Node _node, int _start, int _end, TextStyle _markerStyle) {
        MarkerManager manager = _box.getViewRoot().getMarkerManager();
        for (Map.Entry<BlockBox, MatchSegment> entry : manager.findSegmentsInRange(
                _box, _node, _start, _end).entrySet()) {
            manager.highlightMatch(_node, entry.getValue(), _markerStyle);
        }
    }

    private void removeHighlight(BlockBox _box, Node _node, int _start, int _end, TextStyle _markerStyle) {
        MarkerManager manager = _box.getViewRoot().getMarkerManager();
        for (Map.Entry<BlockBox, MatchSegment> entry : manager.findSegmentsInRange(
                _box, _node, _start, _end).entrySet()) {
            // Unlike highlightMatch, the manager's removeHighlight skips only null segments, so
            // segments with an empty match are still passed on.
            manager.removeHighlight(_node, entry.getValue(), _markerStyle);
        }
    }
}
