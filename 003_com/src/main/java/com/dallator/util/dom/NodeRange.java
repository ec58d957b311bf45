/*
 * Pairs a start node and an end node of one document and projects them onto DOM Range objects and
 * DomPosition points. The constructor rejects null nodes and nodes from different owner documents.
 * Both nodes are final, so equals, the lazily cached hash and the two comparators all rest on node
 * identity. The boundary methods turn boolean flags into a PointSetter or RangeLocation and
 * delegate to it. containsPoint turns the nodes into child-index bounds in their parents and asks
 * RangeUtils whether a point lies between them.
 */
package com.dallator.util.dom;

import com.dallator.util.SystemUtils;

import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * An immutable bundling of two nodes, start and end.
 *
 */
public final class NodeRange {
  
  /**
   * Orders ranges by the document position of their start nodes, and endOrder does the same with
   * the end nodes.
   */
  public static final Comparator<NodeRange> startOrder = new StartComparator();
  public static final Comparator<NodeRange> endOrder = new EndComparator();
  
  private final Node start;
  
  private final Node end;
  
  /**
   * The cached hash, computed lazily.
   */
  private int hash;

  /**
   * Constructs a <code>NodeRange</code> from the given start and end nodes. start and end must
   * not be <code>null</code> and must have the same owner document.
   * 
   * @param start
   *          the start Node
   * @param end
   *          the end Node
   */
  public NodeRange(final Node start, final Node end) {
    if (start == null) {
      throw new IllegalArgumentException("start node may not be null");
    }
    if (end == null) {
      throw new IllegalArgumentException("end node may not be null");
    }
    // Compared by identity, so both nodes must resolve to the very same document object.
    if (NodeUtils.getOwnerDocumentOrSelf(start) 
        != NodeUtils.getOwnerDocumentOrSelf(end))
    {
      throw new IllegalArgumentException("owner document of start and end node must equal");
    }
    this.start = start;
    this.end = end;
  }

  public Node getStart() {
    return start;
  }

  public Node getEnd() {
    return end;
  }

  
  public DomPosition setBoundary(final DomPosition range, 
          final boolean start, final boolean fixedStart)
  {
    // The XOR picks the setter mode: 2 when start and fixedStart differ and 1 when they agree. For
    // example, start true with fixedStart false gives 2. A null range is returned as is.
    return range != null
      ? applyBoundary(range, start, new PointSetter(
        start ^ fixedStart ? 2 : 1))
      : range;
  }
  

  public DomPosition applyBoundary(final DomPosition range,
          final boolean start, final PointSetter setter) 
  {
    if (setter != null) {
      // The flag is inverted here: a true start applies this range's end node, and false applies
      // its start node.
      setter.apply(range, start ? end : this.start);
    }
    return range;
  }
  
  
  public <R extends Range> R applyToRange(final R range, 
          final boolean start, final boolean fixedStart) 
  {
    // start true gives 2 and false gives 1, while fixedStart true gives 1 and false gives 2. A
    // null range passes through unchanged.
    return range != null
      ? applyToRangeWith(range, new RangeLocation(
        start ? 2 : 1, 
                fixedStart ? 1 : 2))
      : range;
  }
  
  
  public <R extends Range> R applyToRangeWith(final R range, 
          final RangeLocation setter) 
  {
    if (setter != null) {
      // Both boundaries are always set, the start before the end.
      setter.setStartOn(range, start);
      setter.setEndOn(range, end);
    }
    return range;
  }


  /**
   * True only when end is the sibling directly after start. A range whose start and end are the
   * same node gives false.
   */
  public boolean isAdjacent() {
    return start.getNextSibling() == end;
  }
  
  
  public Node commonAncestor() {
    return NodeUtils.getCommonAncestor(start, end);
  }


  public Document getOwnerDocument() {
    return NodeUtils.getOwnerDocumentOrSelf(start);
  }
  
  public boolean containsRange(final DomPosition range, 
          final boolean includeStart, final boolean includeEnd) 
  {
    // A null position is never contained.
    return range != null 
      ? containsPoint(range.getContainer(), range.getOffset(), includeStart, includeEnd)
      : false;
  }
  
  
  /**
   * For a start at child index 3 and an end at index 5 with both flags true, the bounds are index
   * 3 in start's parent and index 6 in end's parent. A null container is never contained.
   */
  public boolean containsPoint(final Node container, final int offset, 
          final boolean includeStart, final boolean includeEnd)
  {
    // The bounds are child indexes in the parents: an excluded start moves the lower bound one
    // past the start node, and an included end moves the upper bound one past the end node.
    return container != null 
      ? RangeUtils.isBetween(start.getParentNode(), 
          includeStart ? NodeUtils.getIndex(start) : NodeUtils.getIndex(start) + 1,
          end.getParentNode(), 
          includeEnd ? NodeUtils.getIndex(end) + 1 : NodeUtils.getIndex(end),
          container, offset)
      : false;
  }
  
  
  @Override
  public boolean equals(final Object other) {
    if (other == this) return true;
    if (other instanceof NodeRange) {
      final NodeRange o = (NodeRange) other;
      // Nodes are compared by reference, so ranges over distinct but equal-looking nodes are
      // unequal.
      return o.start == start && o.end == end;
    } else {
      return false;
    }
  }
  
  
  @Override
  public int hashCode() {
    // Zero also means not yet computed, so a real hash of 0 is recomputed on every call. The
    // result is the same each time because both nodes are final.
    if (hash == 0) {
      // Scaling start's hash before the XOR usually keeps a range and its swapped counterpart from
      // sharing a hash.
      hash = start.hashCode() * 2011 ^ end.hashCode();
    }
    return hash;
  }
  
  @Override
  public String toString() {
    final StringBuffer buff = new StringBuffer();
    buff.append(SystemUtils.getClassSimpleName(getClass()));
    buff.append("[");
    buff.append(start.getNodeName());
    if (start.hasAttributes()) {
      buff.append("=[");
      NamedNodeMap attribs = start.getAttributes();
      // The first attribute is written before the loop so that commas fall only between entries.
      buff.append(attribs.item(0));
      int numAtts = attribs.getLength();
      for (int i = 1; i < numAtts; i++) {
        buff.append(",");
        buff.append(attribs.item(i));
      }
      buff.append("]");
    }
    buff.append(",");
    buff.append(end.getNodeName());
    // The end node's attributes are written in the same format as the start's.
    if (end.hasAttributes()) {
      buff.append("=[");
      NamedNodeMap attribs = end.getAttributes();
      buff.append(attribs.item(0));
      int numAtts = attribs.getLength();
      for (int i = 1; i < numAtts; i++) {
        buff.append(",");
        buff.append(attribs.item(i));
      }
      buff.append("]");
    }
    buff.append("]");
    return buff.toString();
  }

  
  static final class StartComparator implements Comparator<NodeRange> {
    public int compare(final NodeRange range1, final NodeRange range2) {
      // Both sides use offset 0, so only the node positions decide the order.
      return DomPosition.compare(range1.getStart(), 0, range2.getStart(), 0);
    }
  }
  
  
  static final class EndComparator implements Comparator<NodeRange> {
    public int compare(final NodeRange range1, final NodeRange range2) {
      return DomPosition.compare(range1.getEnd(), 0, range2.getEnd(), 0);
    }
  }
  
}
