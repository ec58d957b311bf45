/*
 * A DOM UI event of type MarkerEvent that carries a kind (start, end or both), the marker source
 * and either one span or a list of spans to listeners on document nodes. A sender constructs it
 * with the kind, calls initMarkerEvent, then setMarker and one of setRange or setRanges; the
 * setter called last decides isMultiple, which tells listeners whether to read getRange or
 * getRanges.
 */
package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.model.dom.events.UIEventImpl;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.util.List;

import org.w3c.dom.views.AbstractView;

/**
 * A custom UIEvent that transports marker ranges and their marker to the
 * listeners on document text node trees.
 *
 */
public class MarkerEvent extends UIEventImpl {

    public static final String EVENT_TYPE = "MarkerEvent";

    /**
     * command constants to be dispatched
     */
    public static final short KIND_START = 0;
    public static final short KIND_END = 1;
    public static final short KIND_BOTH = 2;
    public static final short KIND_RESERVED = 3;

    private short kind;

    private boolean multiple;

    private List<? extends MarkerSpan> ranges = null;

    private MarkerSpan range = null;

    private MarkerSource marker = null;

    public MarkerEvent(short kind) {
        this.kind = kind;
    }

    public void initMarkerEvent(boolean bubbles, boolean cancelable, AbstractView view, int detail) {
        initUIEvent(EVENT_TYPE, bubbles, cancelable, view, detail);
    }

    public short getKind() {
        return kind;
    }

    public MarkerSpan getRange() {
        return range;
    }

    public List<? extends MarkerSpan> getRanges() {
        return ranges;
    }

    /**
     * Reads the style from the marker, so setMarker must have been called with a non-null source
     * first or this throws NullPointerException.
     */
    public TextStyle getMarkerStyle() {
        return marker.getStyle();
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMarker(MarkerSource marker) {
        this.marker = marker;
    }

    public void setRange(MarkerSpan range) {
        this.multiple = false;
        this.range = range;
    }

    public void setRanges(List<? extends MarkerSpan> ranges) {
        multiple = true;
        this.ranges = ranges;
    }
}
