package com.dallator.xml.core.view.css.markers;

import com.dallator.xml.core.model.dom.events.UIEventImpl;
import com.dallator.xml.core.view.css.textstyle.StyleApplier;

import java.util.List;

import org.w3c.dom.views.AbstractView;

/**
 * DOM event reporting a change of markers coming from a MarkerSource.
 */
public class MarkerEvent extends UIEventImpl
{
    public static final String EVENT_TYPE = "MarkerEvent";

    // Marker actions
    public static final short KIND_ADDED = 0;

    public static final short KIND_REMOVED = 1;

    public static final short KIND_CHANGED = 2;

    public static final short KIND_CLEARED = 3;

    // kind of change in distribution
    private short kind;

    // whether the event carries a span list
    private boolean hasSpans;

    /**
     * Only one of spans and span is meaningful at a time, and hasSpans tells which.
     */
    private List<? extends Span> spans = null;

    private Span span = null;

    // source of this event.
    private MarkerSource source = null;

    
    /**
     * initMarkerEvent must be called before dispatch to set the event type.
     */
    public MarkerEvent(short i_iKind)
    {
        super();
        kind = i_iKind;
    }

    public void initMarkerEvent(boolean i_bCanBuble, boolean i_bIsCancelable, AbstractView i_viewArg, int i_iDetail)
    {
        super.initUIEvent(EVENT_TYPE, i_bCanBuble, i_bIsCancelable, i_viewArg,
                i_iDetail);
    }

    /**
     * @return the kind
     */
    public short getKind()
    {
        return kind;
    }

    /**
     * @return the span
     */
    public Span getSpan()
    {
        return span;
    }

    /**
     * @return the spans
     */
    public List<? extends Span> getSpans()
    {
        return spans;
    }

    /**
     * Get the style of the event's source.
     */
    public StyleApplier getStyle()
    {
        // Requires setSource to have been called with a non-null source.
        return source.getStyle();
    }

    /**
     * Does this event carry a span list information?
     */
    public boolean hasSpanList()
    {
        return hasSpans;
    }

    /**
     * Set the source of this event.
     */
    public void setSource(final MarkerSource source)
    {
        this.source = source;
    }

    /**
     * Selecting the single span clears hasSpans, but the list itself is left in place.
     */
    public void setSpan(final Span span)
    {
        hasSpans = false;
        this.span = span;
    }

    public void setSpans(List<? extends Span> spans)
    {
        hasSpans = true;
        this.spans = spans;
    }
}
