/*
 * Connects marker sources to the DOM: attach registers this dispatcher as a visitor on each
 * source, and every MarkerInfo a source then reports is turned into a bubbling, non-cancelable
 * MarkerEvent on the model view. The event is dispatched on the info's node, which must be a
 * NodeImpl or the cast throws ClassCastException.
 */
package com.dallator.xml.core.view.events2;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the registered marker sources and dispatches the marker
 * infos they report as {@link MarkerEvent}s to the affected DOM nodes.
 */
public final class MarkerDispatcher implements MarkerVisitor
{
	public static final String WRONG_VALUE = "wrong";
	private final ViewRoot context;
	/**
	 * Holds each attached source once, in attach order; MarkerPainter reads this order through
	 * getSources.
	 */
	private final ArrayList<MarkerSource> sources = new ArrayList<MarkerSource>();
	
	public MarkerDispatcher(ViewRoot context)
	{
		this.context = Objects.requireNonNull(context);
	}

	/**
	 * Unregisters from every source before emptying the list.
	 */
	public void detachAll()
	{
		if (!sources.isEmpty())
		{
			for (MarkerSource p : this.sources)
			{
				p.removeListener(this);
			}
			sources.clear();
		}
	}

	public boolean hasSources()
	{
		return !sources.isEmpty();
	}

	public void attach(MarkerSource s)
	{
		// A source already in the list is ignored, so this visitor is added to it only once.
		if (s != null && !sources.contains(s))
		{
			sources.add(s);
			s.addListener(this);
		}
	}
	
	public void detach(MarkerSource s)
	{
		if (s != null)
		{
			// The listener is removed even when the source was never attached.
			s.removeListener(this);
			sources.remove(s);
		}
	}

	public List<MarkerSource> getSources()
	{
		// Read-only view over the live list, so later attach and detach calls show through it.
		return Collections.unmodifiableList(sources);
	}

	@Override
	public void visit(MarkerInfo info)
	{
		final short kind;
		// The flags are matched by exact value, so FLAG_THIRD or a combination such as 0x3 gives
		// KIND_NONE.
		switch (info.getFlags())
		{
		case MarkerInfo.FLAG_FIRST:
			kind = MarkerEvent.KIND_START;
			break;
		case MarkerInfo.FLAG_SECOND:
			kind = MarkerEvent.KIND_END;
			break;
		default:
			kind = MarkerEvent.KIND_NONE;
		}
		
		MarkerEvent event = new MarkerEvent(kind);
		event.initialize(true, false, context.getModel(), 0);
		event.setSource(info.getSource());
		
		// A single marker takes precedence over a list; with neither set, the event carries no
		// marker and isMultiple stays false.
		if (info.getMarker() != null)
		{
			event.setMarker(info.getMarker());
		}
		else if (info.getMarkers() != null)
		{
			event.setMarkers(info.getMarkers());
		}
		
		((NodeImpl) info.getNode()).dispatchEvent(event);
	}

}
