package com.dallator.xml.core.view.css.markers;

import org.w3c.dom.Node;

import java.util.List;

/**
 * Encapsulates spans changed by an event along with some additional information.
 * 
 * 
 */
public class MarkerInfo
{

    /**
     * Kind flags; MarkerManager maps SINGLE to added, MULTIPLE to removed and anything else to
     * changed.
     */
    public static final short FLAG_SINGLE = 0x01;

    public static final short FLAG_MULTIPLE = 0x02;

    public static final short FLAG_ALL = 0x04;

    private Node node;

    private Span span; // this is intended to be a single span change

    /**
     * Set only by the list constructor; the single-span constructor leaves it null.
     */
    private List<? extends Span> spans; // this is intended to be a changed list of spans

    private MarkerSource source;

    private short kind;

    /**
     * Specify a change by a single interval.
     */
    public MarkerInfo(final Node node, final Span span, final MarkerSource source,
            final short kind)
    {
        this.node = node;
        this.span = span;
        spans = null; // mutual exclusivity - no list
        this.source = source;
        this.kind = kind;
    }

    /**
     * Specify a change by a list of intervals.
     */
    public MarkerInfo(final Node node, final List<? extends Span> spans, final MarkerSource source,
            final short kind)
    {
        this.node = node;
        span = null;
        this.spans = spans;
        this.source = source;
        this.kind = kind;
    }

    /**
     * @return the source
     */
    public MarkerSource getSource()
    {
        return source;
    }

    /**
     * @return the source node
     */
    public Node getNode()
    {
        return node;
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
     * @return the kind
     */
    public short getKind()
    {
        return kind;
    }
}
