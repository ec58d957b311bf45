/*
 * Turns marker changes reported by registered MarkerHandler objects into DOM marker events
 * dispatched on the affected node. addMarkerHandler records a handler and subscribes this listener
 * to it; release unsubscribes from every recorded handler and empties the list. Each change builds
 * a fresh event, bubbling and not cancelable, whose view is the view root's styled document.
 */
package com.dallator.xml.core.view.css.marker;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewMarkerChangeListener implements MarkerChangeListener {

    /**
     * Marker type of a spellcheck marker.
     */
    public final static String SPELLCHECK_MARKER_WRONG = "wrong";

    private ViewRoot viewRoot;

    /**
     * Duplicates are rejected in addMarkerHandler through contains, so each handler is subscribed
     * once.
     */
    private final List markerHandlers = new ArrayList(); //List<MarkerHandler>

    public ViewMarkerChangeListener(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }

    public void release(){

        int numberOfHandlers=markerHandlers.size();

        if (numberOfHandlers > 0) {

            for (int i=0; i < numberOfHandlers; i++) {
                MarkerHandler handler=(MarkerHandler) markerHandlers.get(i);
                handler.removeMarkerChangeListener(this);
            }
        markerHandlers.clear();
        }
    }

    public void addMarkerHandler(MarkerHandler handler) {
        if (handler != null) {
            if (!markerHandlers.contains(handler)) {
                markerHandlers.add(handler);
                handler.addMarkerChangeListener(this);
            }
        }
    }

    /**
     * Unsubscribes even when the handler was never recorded here; removing an absent entry from
     * the list has no effect.
     */
    public void removeMarkerHandler(MarkerHandler handler) {
        if (handler != null) {
            handler.removeMarkerChangeListener(this);
            markerHandlers.remove(handler);
        }
    }

    public List getMarkerHandler() {
        return Collections.unmodifiableList(markerHandlers);
    }

    public void handleMarkerChange(MarkerChangeEvent evt) {
        MarkerEventImpl newEvent = new MarkerEventImpl();

        String eventType;
        // REASON_CHANGED and any unknown reason code both become MarkerChanged.
        switch (evt.getReason()){
            case MarkerChangeEvent.REASON_ADDED:
                eventType = MarkerEventImpl.MARKER_ADDED;
                break;
            case MarkerChangeEvent.REASON_REMOVED:
                eventType = MarkerEventImpl.MARKER_REMOVED;
                break;
            default:
                eventType = MarkerEventImpl.MARKER_CHANGED;
        }
        newEvent.initMarkerEvent(eventType, true, false, viewRoot.getCSSStyledDocument(), 0);
            newEvent.setMarkerHandler(evt.getSource());
            // A single MarkerData wins over a list; if both are null the event carries no data and
            // hasMultipleMarker stays false. The node must be a NodeImpl for the dispatch cast
            // below.
            if (evt.getMarkerData() != null) {
                newEvent.setMarkerData(evt.getMarkerData());
            } else if (evt.getMarkerDataList() != null) {
                newEvent.setMarkerData(evt.getMarkerDataList());
            }
        ((NodeImpl) evt.getNode()).dispatchEvent(newEvent);
    }

}
