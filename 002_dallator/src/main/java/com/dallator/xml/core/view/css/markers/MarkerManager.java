/*
 * Subscribes to each MarkerSource added and turns every MarkerInfo it hears into a MarkerEvent.
 * The event is dispatched on the info's node, which must be a NodeImpl. Each event bubbles, is not
 * cancelable and carries the CSS styled document as its view.
 */
package com.dallator.xml.core.view.css.markers;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkerManager implements MarkerListener
{
    public static final String WRONG_TYPE = "wrong";

    private ViewRoot view;

    private final List<MarkerSource> sources = new ArrayList<MarkerSource>();

    public MarkerManager(ViewRoot view)
    {
        this.view = view;
    }

    /**
     * Unsubscribes from every source and empties the list. No source is notified of anything else.
     */
    public void refreshAll()
    {
        int size = sources.size();
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                sources.get(i).removeListener(this);
            }
            sources.clear();
        }
    }

    public void addSource(final MarkerSource source)
    {
        // Null and already-registered sources are ignored, so a source never gets this listener
        // twice.
        if (source != null && !sources.contains(source))
        {
            sources.add(source);
            source.addListener(this);
        }
    }

    public void removeSource(final MarkerSource source)
    {
        if (source != null)
        {
            // Unsubscribes even if the source was never added.
            source.removeListener(this);
            sources.remove(source);
        }
    }

    public List<MarkerSource> getSources()
    {
        return Collections.unmodifiableList(sources);
    }

    @Override
    public void onMarkerChanged(MarkerInfo info)
    {
        int kind;
        // FLAG_SINGLE gives KIND_ADDED and FLAG_MULTIPLE gives KIND_REMOVED. Any other kind,
        // FLAG_ALL included, gives KIND_CHANGED.
        switch (info.getKind())
        {
        case MarkerInfo.FLAG_SINGLE:
            kind = MarkerEvent.KIND_ADDED;
            break;
        case MarkerInfo.FLAG_MULTIPLE:
            kind = MarkerEvent.KIND_REMOVED;
            break;
        default:
            kind = MarkerEvent.KIND_CHANGED;
        }
        MarkerEvent event =
                new MarkerEvent((short) kind);
        event.initMarkerEvent(true, false, view.getCSSStyledDocument(), 0);
        event.setSource(info.getSource());
        // A single span takes priority over a list. If the info has neither, the event carries no
        // span and hasSpanList stays false.
        if (info.getSpan() != null)
        {
            event.setSpan(info.getSpan());
        }
        else if (info.getSpans() != null)
        {
            event.setSpans(info.getSpans());
        }
        ((NodeImpl)info.getNode()).dispatchEvent(event);
    }
}
