/*
 * Carries one change of markers on a DOM node from a MarkerHandler to its listeners: the node, the
 * reason, and either a single MarkerData or a list of them, with the other left null. Values are
 * fixed at construction and only read afterwards.
 */
package com.dallator.xml.core.view.css.marker;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class MarkerChangeEvent {

    /**
     * Reason codes are distinct bit values 1, 2 and 4; ViewMarkerChangeListener maps any reason
     * other than added or removed to a change.
     */
    public final static short REASON_ADDED   = 1;
    public final static short REASON_REMOVED = 2;
    public final static short REASON_CHANGED = 4;

    private Node node;

    private MarkerData markerData;

    private ArrayList markerDataList;

    private MarkerHandler source;

    private short reason;

    public MarkerChangeEvent(Node node, MarkerData markerData, MarkerHandler markerRegistrator, short reason) {
        this.node = node;
        this.markerData = markerData;
        markerDataList = null;
        source = markerRegistrator;
        this.reason = reason;
    }

    /**
     * List form: getMarkerData returns null, so readers that test the single value first fall
     * through to this list.
     */
    public MarkerChangeEvent(Node node, ArrayList markerDataList, MarkerHandler markerRegistrator, short reason) {
        this.node = node;
        markerData = null;
        this.markerDataList = markerDataList;
        source = markerRegistrator;
        this.reason = reason;
    }

    public MarkerHandler getSource() {
        return source;
    }

    public Node getNode() {
        return node;
    }

    public MarkerData getMarkerData() {
        return markerData;
    }

    public ArrayList getMarkerDataList() {
        return markerDataList;
    }

    public short getReason() {
        return reason;
    }

}
