/*
 * A UI event that carries one reported marker change: its kind, one span or a list of spans, and
 * the source whose style group applies. The dispatcher builds it, sets the source and exactly one
 * of the span fields, then dispatches it.
 */
package com.dallator.xml.core.view.events2;

import com.dallator.xml.core.model.dom.events.UIEventImpl;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.util.List;

import org.w3c.dom.views.AbstractView;

/**
 * Event used for marker events.
 */
public final class MarkerEvent extends UIEventImpl
{
	public static final String TYPE_NAME = "MarkerEvent";
	/**
	 * Start, end or neither, chosen by the dispatcher from the info flags.
	 */
	public static final short KIND_START = 0;
	public static final short KIND_END = 1;
	public static final short KIND_NONE = 2;
	
	private final short kind;
	
	/**
	 * Tracks which setter ran last: true after setMarkers and false after setMarker.
	 */
	private boolean multiple;
	
	private List<? extends Span> markers;
	
	private Span marker;

	private MarkerSource source;

	public MarkerEvent(short kind)
	{
		this.kind = kind;
	}

	public void initialize(
		boolean canBubble,
		boolean cancelable,
		AbstractView view, 
		int detail)
	{
		// Every event gets the fixed type name, so listeners register for TYPE_NAME.
		super.initUIEvent(TYPE_NAME, canBubble, cancelable, view, detail);
	}

	public short getKind()
	{
		return kind;
	}

	public Span getMarker()
	{
		return marker;
	}

	public List<? extends Span> getMarkers()
	{
		return markers;
	}

	/**
	 * TextStyle group of the marker source of this event.
	 */
	public TextStyle getRange()
	{
		// Needs setSource to have been called with a non-null source, or this throws
		// NullPointerException.
		return source.getGroup();
	}

	public boolean isMultiple()
	{
		return multiple;
	}

	public void setSource(MarkerSource source)
	{
		this.source = source;
	}
	
	public void setMarker(Span marker)
	{
		this.multiple = false;
		this.marker = marker;
	}
	
	public void setMarkers(List<? extends Span> markers)
	{
		this.multiple = true;
		this.markers = markers;
	}
}
