package com.dallator.xml.core.view.css.marker;

import java.util.List;

import org.w3c.dom.Node;

/**
 * A request represents document ranges on a node, given either as a single
 * span or as a list of spans.
 * 
 */
public class MarkerRequest {

  /**
   * Values are distinct bits; MarkerDispatcher maps ENTER to a start event, EXIT to an end event
   * and anything else, including CHANGE, to a both event.
   */
  public static final short KIND_ENTER = 1;
  public static final short KIND_EXIT = 2;
  public static final short KIND_CHANGE = 4;


  private Node node;

  // for singles
  private MarkerSpan range;

  // for multiples
  private List<? extends MarkerSpan> ranges;
  
  
  private MarkerSource marker;

  private short kind;

  /**
   * creates a new MarkerRequest for use with a single range
   */
  public MarkerRequest(Node _node, MarkerSpan _range, MarkerSource _marker,
      short _kind) {
    this.node = _node;
    this.range = _range;
    this.ranges = null;
    this.marker = _marker;
    this.kind = _kind;
  }

  /**
   * creates a new MarkerRequest for use with multiple range support
   */
  public MarkerRequest(Node _node, List<? extends MarkerSpan> _ranges,
      MarkerSource _marker, short _kind) {
    this.node = _node;
    this.range = null;
    this.ranges = _ranges;
    this.marker = _marker;
    this.kind = _kind;
  }

  public MarkerSource getMarker() {
    return this.marker;
  }

  public Node getNode() {
    return this.node;
  }

  public MarkerSpan getRange() {
    return range;
  }
  
  public List<? extends MarkerSpan> getRanges() {
    return ranges;
  }

  public short getKind() {
    return kind;
  }
}
