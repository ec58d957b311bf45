/*
 * Immutable record that a source hands to a MarkerVisitor: the node, either one span or a list of
 * spans, the reporting source, and flags. Each constructor sets exactly one span field and leaves
 * the other null.
 */
package com.dallator.xml.core.view.events2;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Value object passed to a {@link MarkerVisitor}.
 */
public final class MarkerInfo
{
	/**
	 * Single-bit values; the dispatcher maps the first two to start and end kinds and only
	 * recognises them alone.
	 */
	public static final short FLAG_FIRST = 0x1;
	public static final short FLAG_SECOND = 0x2;
	public static final short FLAG_THIRD = 0x4;

	private Node node;
	private Span marker;
	private List<? extends Span> markers;
	private MarkerSource source;
	private short flags;

	/**
	 * For a single span; getMarkers returns null for infos built here.
	 */
	public MarkerInfo(Node node, Span marker, MarkerSource source, short flags)
	{
		this.node = node;
		this.marker = marker;
		this.markers = null;
		this.source = source;
		this.flags = flags;
	}

	public MarkerInfo(Node node, List<? extends Span> markers, MarkerSource source, short flags)
	{
		this.node = node;
		this.marker = null;
		this.markers = markers;
		this.source = source;
		this.flags = flags;
	}

	public MarkerSource getSource()
	{
		return source;
	}

	public Node getNode()
	{
		return node;
	}

	public Span getMarker()
	{
		return marker;
	}

	public List<? extends Span> getMarkers()
	{
		return markers;
	}

	public short getFlags()
	{
		return flags;
	}
}
