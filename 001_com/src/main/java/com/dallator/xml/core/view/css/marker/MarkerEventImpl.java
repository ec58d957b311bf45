/*
 * DOM UI event that delivers marker data to listeners on a node. The dispatcher initialises it
 * through initMarkerEvent, attaches the MarkerHandler that raised the change, and fills either the
 * single MarkerData or the list; hasMultipleMarker reports which setter ran last.
 */
package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.model.dom.events.UIEventImpl;
import com.dallator.xml.core.view.css.annotate.Annotator;

import java.util.ArrayList;

import org.w3c.dom.views.AbstractView;

public class MarkerEventImpl extends UIEventImpl {

    public final static String MARKER_ADDED   = "MarkerAdded";
    public final static String MARKER_REMOVED = "MarkerRemoved";
    public final static String MARKER_CHANGED = "MarkerChanged";
    /**
     * Kept apart from the DOM event type given to initMarkerEvent; nothing here derives one from
     * the other.
     */
    private String markerType;
    private boolean multipleMarker;
    private ArrayList dataArray = null;
    private MarkerData data = null;
    private MarkerHandler handler = null;

    public void initMarkerEvent(String type, boolean canBubble, boolean cancelable, AbstractView viewArg, int detailArg) {
        super.initUIEvent(type,canBubble, cancelable, viewArg, detailArg);
    }

    public String getMarkerType() {
        return markerType;
    }

    public MarkerData getData() {
        return data;
    }

    public ArrayList getDataArray() {
        return dataArray;
    }

    /**
     * Needs setMarkerHandler to have been called with a non-null handler first, otherwise this
     * throws NullPointerException.
     */
    public Annotator getAnnotator(){
        return handler.getAnnotator();
    }

    public boolean hasMultipleMarker() {
        return multipleMarker;
    }

    public void setMarkerType(String markerType) {
        this.markerType = markerType;
    }

    public void setMarkerHandler(MarkerHandler handler) {
        this.handler=handler;
    }

    /**
     * Each overload sets multipleMarker, so the flag follows the most recent call.
     */
    public void setMarkerData(MarkerData data) {
        this.multipleMarker=false;
        this.data=data;
    }

    public void setMarkerData(ArrayList dataArray) {
        this.multipleMarker=true;
        this.dataArray=dataArray;
    }
}
