package com.dallator.xml.core.view.css.marker;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dispatcher turns the marker requests of the attached markers into
 * MarkerEvents that are dispatched on the requested document nodes.
 * 
 */
public class MarkerDispatcher implements MarkerListener {

    public static final String WRONG_VALUE = "wrong";

    // maintains the set of markers for a given document
    private final List<MarkerSource> markers = new ArrayList<MarkerSource>();

    private ViewRoot root;

    public MarkerDispatcher(ViewRoot _viewRoot) {
        root = _viewRoot;
    }

    public void releaseAll() {
        // Each marker drops this dispatcher as listener before the list is cleared.
        int size = markers.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                markers.get(i).removeListener(this);
            }
            markers.clear();
        }
    }

    /**
     * Attaches the specified marker to the managed set.
     */
    public void attach(MarkerSource marker) {
        // Null and repeated attachments are ignored, so the dispatcher never listens twice to the
        // same marker.
        if (marker == null || markers.contains(marker)) {
            return;
        }
        markers.add(marker);
        marker.addListener(this);
    }

    /**
     * Detach the specified marker from the managed set.
     */
    public void detach(MarkerSource marker) {
        if (marker == null) {
            return;
        }
        // Detaching a marker that is not attached still asks it to drop the listener.
        marker.removeListener(this);
        markers.remove(marker);
    }

    /**
     * Returns the attached set of Marker instances. The set is an immutable view
     * of the internal one - manipulate using #attach() and #detach().
     *
     * @return immutable collection of Markers
     */
    public List<MarkerSource> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * Processes the specified request.
     */
    @Override
    public void dispatch(MarkerRequest _request) {
        // A request kind outside ENTER and EXIT becomes a both event.
        int kind = MarkerEvent.KIND_BOTH;
        // translate the request kind into the event kind.
        switch (_request.getKind()) {
            case MarkerRequest.KIND_ENTER:
                kind = MarkerEvent.KIND_START;
                break;
            case MarkerRequest.KIND_EXIT:
                kind = MarkerEvent.KIND_END;
                break;
            default:
                kind = MarkerEvent.KIND_BOTH;
        }
        MarkerEvent ticket = new MarkerEvent((short) kind);
        // Events bubble, cannot be cancelled, and use the styled document as view.
        ticket.initMarkerEvent(true, false, root.getCSSStyledDocument(), 0);
        ticket.setMarker(_request.getMarker());
        // A single range takes priority; with neither set the event stays in single mode with a
        // null range.
        if (_request.getRange() != null) {
            ticket.setRange(_request.getRange());
        } else if (_request.getRanges() != null) {
            ticket.setRanges(_request.getRanges());
        }
        ((NodeImpl) _request.getNode()).dispatchEvent(ticket);
    }
}
