package com.dallator.util.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The RangeToolkit offers a class with static methods for W3C-DOM range handling.
 */
public class RangeToolkit {

  /**
   * The ranges have no relation to each other (disjoint)
   */
  public static final short RANGE_NOT_RELATED = 0;
  
  /**
   * This range encloses the given range 
   */
  public static final short RANGE_ENCLOSES = 1;
  
  /**
   * Both represent the same area
   */
  public static final short RANGE_EQUAL = 2;
  
  /**
   * This range is enclosed by given range 
   */
  public static final short RANGE_IS_ENCLOSED = 3;
  
  /**
   * Both share the same start, but have different ends
   */
  public static final short RANGE_STARTSWITH = 4;

  /**
   * Both share the same end, but have different starts
   */
  public static final short RANGE_ENDSWITH = 5;

  
  /**
   * 
   * @return true, if <code>range1</code> and <code>range2</code> intersect.
   */
  public static boolean intersects(Range range1, Range range2) {
    // A null range intersects nothing, so false is returned rather than an exception.
    if (range1 == null || range2 == null) {
      return false;
    }
    // Two ranges intersect only when each one ends strictly after the other starts; a shared
    // boundary point alone does not count, so ranges that merely touch return false.
    boolean result = BoundaryPoint.compareBoundaryPoints(range2.getEndContainer(), range2.getEndOffset(),
                                                         range1.getStartContainer(), range1.getStartOffset()) > 0;
    // The second comparison runs only if the first succeeded, because either failing is enough to
    // rule out an intersection.
    if(result) {
      result = BoundaryPoint.compareBoundaryPoints(range1.getEndContainer(), range1.getEndOffset(),
                                                   range2.getStartContainer(), range2.getStartOffset()) > 0;
    }
    return result;
  }

  /**
   * 
   * @return true, if <code>range1</code> and the range from (<code>node1</code>, <code>offset1</code>)
   *         to (<code>node2</code>, <code>offset2</code>) intersect.
   */
  public static boolean intersects(Range range1, Node node1, int offset1, Node node2, int offset2) {
    if (range1 == null) {
      return false;
    }
    // The given span is (node1, offset1) to (node2, offset2); it must end strictly after range1
    // starts and range1 must end strictly after it starts, so touching spans do not intersect.
    boolean result = BoundaryPoint.compareBoundaryPoints(node2, offset2, range1
        .getStartContainer(), range1.getStartOffset()) > 0;
    if(result) {
      result = BoundaryPoint.compareBoundaryPoints(range1.getEndContainer(), range1.getEndOffset(), node1, offset1) > 0;
    }
    return result;
  }

  /**
   * 
   * @return true, if the ranges given by their boundary points intersect.
   */
  public static boolean intersects(Node startNode1, int startOffset1, Node endNode1, int endOffset1, Node startNode2, int startOffset2, Node endNode2, int endOffset2) {
    // Same strict test as the Range overloads: each end must lie strictly after the other start.
    // No null check is done here, so null nodes go straight into compareBoundaryPoints.
    boolean result = BoundaryPoint.compareBoundaryPoints(endNode2, endOffset2,
                                                         startNode1, startOffset1) > 0;
    if(result) {
      result = BoundaryPoint.compareBoundaryPoints(endNode1, endOffset1,
                                                   startNode2, startOffset2) > 0;
    }
    return result;
  }

  /**
   * 
   * @return true, if <code>range1</code> and one of elements of <code>ranges</code> intersect.
   */
  public static boolean intersects(Range range1, Range[] ranges) {
    boolean result = false;
    if (range1 != null && ranges != null) {
      // The loop stops at the first intersecting element; a null range1 or ranges array yields
      // false, and null elements yield false through the two-range overload.
      for (int i = 0; !result && i < ranges.length; i++) {
        result = intersects(range1, ranges[i]);
      }
    }
    return result;
  }
  
  /**
   * Logical intersection of <code>range1</code> und <code>range2</code>. The result is a new Range object.
   * @return the result of the intersection or null if they don't intersect.  
   */
  public static Range intersection(Range range1, Range range2) {
    // Passing null as the target makes the three-argument overload clone range1, so the caller
    // gets a fresh range and neither input is modified.
    return intersection(range1, range2, null);
  }
  
  /**
   * Logical intersection of <code>range1</code> und <code>range2</code>.
   * @param range  the range which may be modified to hold the intersection 
   *               of <code>range1</code> and <code>range2</code>. If
   *               <code>null</code> is passed a new range is created.
   * @see #intersection(Range, Range)
   */
  public static Range intersection(Range range1, Range range2, Range range) {
    Range result = null;
    if (range1 != null && range2 != null) {
      // The intersection starts at the later of the two starts; getMaxStart returns null when the
      // starts cannot be ordered, which ends the method with null.
      result = RangeToolkit.getMaxStart(range1, range2);
      if (result != null) {
        // The intersection ends at the earlier of the two ends.
        Range end = RangeToolkit.getMinEnd(range1,range2);
        // The later start must lie strictly before the earlier end; if they are equal the ranges
        // only touch and null is returned instead of a collapsed range.
        if (end != null && 
            BoundaryPoint.compareBoundaryPoints(end.getEndContainer(), end.getEndOffset(),
                                                result.getStartContainer(), result.getStartOffset()) > 0) {
          // The boundary points are read before range is changed, because range may be range1 or
          // range2 itself and setStart would otherwise change the values being copied.
          Node startNode = result.getStartContainer();
          int startOffset = result.getStartOffset();
          Node endNode = end.getEndContainer();
          int endOffset = end.getEndOffset();
          if (range == null) {
            // The clone is taken from range1, so the new range comes from the same range
            // implementation and belongs to the same document as range1.
            range = range1.cloneRange();
          }
          // Start is set before end. If the target's current end lies before the new start,
          // setStart collapses the range to the new start, and the following setEnd then places
          // the end correctly.
          range.setStart(startNode, startOffset);
          range.setEnd(endNode, endOffset);
          result = range;
        }
        else {
          result = null;
        }
      }
    }
    return result;
  }

  /**
   * Logical union of <code>range1</code> und <code>range2</code>. The result is a new Range object.
   * @return the result of the union. 
   */
  public static Range union(Range range1, Range range2) {
    // Null as the target makes the three-argument overload clone range1, so neither input range is
    // modified.
    return union(range1, range2, null);
  }
  
  /**
   * Logical union of <code>range1</code> und <code>range2</code>.
   * @param target the range which may be modified to hold the union 
   *               of <code>range1</code> and <code>range2</code>. If
   *               <code>null</code> is passed a new range is created.
   * @see #union(Range, Range)
   */
  public static Range union(Range range1, Range range2, Range target) {
    // Unlike intersection, a union always exists for ordered ranges, even disjoint ones: the
    // result spans from the earlier start to the later end, including any gap between the two
    // ranges.
    if (range1 == null || range2 == null) {
      return null;
    }
    // getMinStart returns null when the two starts cannot be ordered, and the union is then
    // undefined.
    Range start = getMinStart(range1, range2);
    if (start == null) {
      return null;
    }
    Range end = getMaxEnd(range1, range2);
    if (end == null) {
      return null;
    }
    // The boundary points are copied before target is written, since target may be one of the
    // inputs.
    Node startNode = start.getStartContainer();
    int startOffset = start.getStartOffset();
    Node endNode = end.getEndContainer();
    int endOffset = end.getEndOffset();
    if (target == null) {
      target = range1.cloneRange();
    }
    // Start is set first; if the old end lies before the new start, the range collapses to the
    // start and setEnd then extends it to the correct end.
    target.setStart(startNode, startOffset);
    target.setEnd(endNode, endOffset);
    return target;
  }

  /**
   * 
   * @return true, if <code>range1</code> contains <code>range2</code>.
   */
  public static boolean contains(Range range1, Range range2) {
    if (range1 == null || range2 == null) {
      return false;
    }
    // Containment is inclusive: equal starts or equal ends still count, so every range contains
    // itself.
    boolean result = (BoundaryPoint.compareBoundaryPoints(range2.getStartContainer(), range2.getStartOffset(),
                                                          range1.getStartContainer(), range1.getStartOffset()) >= 0);
    if (result) {
      result = BoundaryPoint.compareBoundaryPoints(range1.getEndContainer(), range1.getEndOffset(),
                                                   range2.getEndContainer(), range2.getEndOffset()) >= 0;
    }
    return result;
  }

  /**
   * 
   * @return true, if <code>range1</code> contains <code>node</code>.
   */
  public static boolean containsNode(Range range1, Node node) {
    if (range1 == null || node == null) {
      return false;
    }
    // A node is represented as the span (parent, index) to (parent, index + 1) in its parent, so
    // the node counts as contained only if the range covers it completely. A node with no parent
    // gives a null container here.
    Node parent = node.getParentNode();
    int nodeOffset = DOMToolkit.indexOf(node);
    
    // logical containment
    boolean result = (BoundaryPoint.compareBoundaryPoints(parent, nodeOffset,
                                                          range1.getStartContainer(), range1.getStartOffset()) >= 0);
    if (result) {
      // The range's end must be at or after the point just past the node, i.e. (parent, nodeOffset
      // + 1).
      result = BoundaryPoint.compareBoundaryPoints(range1.getEndContainer(), range1.getEndOffset(),
                                                   parent, nodeOffset + 1) >= 0;
    }
    return result;
  }

  /**
   * 
   * @return true, if <code>node</code> is contained in one of the elements of <code>ranges</code>.
   */
  public static boolean containsNode(Range[] ranges, Node node) {
    if (ranges == null || node == null) {
      return false;
    }
    // The parent and index are computed once, outside the loop, because they are the same for
    // every range tested.
    Node parent = node.getParentNode();
    int nodeOffset = DOMToolkit.indexOf(node);
    boolean result = false;
    // The loop stops at the first range that contains the node; null elements are skipped.
    for (int i = 0; !result && i < ranges.length; i++) {
      Range range1 = ranges[i];
      if (range1 == null) {
        continue;
      }
      // logical containment
      result = (BoundaryPoint.compareBoundaryPoints(parent, nodeOffset,
                                                    range1.getStartContainer(), range1.getStartOffset()) >= 0);
      if (result) {
        result = BoundaryPoint.compareBoundaryPoints(range1.getEndContainer(), range1.getEndOffset(),
                                                     parent, nodeOffset + 1) >= 0;
      }
    }
    return result;
  }

  /**
   * 
   * @return true, if <code>boundaryPoint</code> is contained in <code>range</code>.
   */
  public static boolean containsBoundaryPoint(Range range, BoundaryPoint boundaryPoint) {
    return contains(range, boundaryPoint);
  }
  
  /**
   * 
   * @return true, if <code>boundaryPoint</code> is contained in <code>range</code>.
   */
  public static boolean contains(Range range, BoundaryPoint boundaryPoint) {
    if (boundaryPoint == null) {
      return false;
    }
    // A null range is handled by the node-and-offset overload, which returns false.
    return contains(range, boundaryPoint.getContainer(), boundaryPoint.getOffset());
  }

  /**
   * 
   * @return true, if the boundarypoint (<code>node</code>, <code>offset</code>) is contained in <code>range</code>.
   */
  public static boolean contains(Range range, Node node, int offset) {
    if (range == null || node == null) {
      return false;
    }
    // Both ends are inclusive: a point equal to the range's start or end is contained.
    boolean result = (BoundaryPoint.compareBoundaryPoints(node, offset,
                                                          range.getStartContainer(), range.getStartOffset()) >= 0);
    if (result) {
      result = BoundaryPoint.compareBoundaryPoints(range.getEndContainer(), range.getEndOffset(),
                                                   node, offset) >= 0;
    }
    return result;
  }

  /**
   * 
   * @return true, if the boundarypoint <code>boundaryPoint</code> is contained in <code>range</code>. The
   *         containment can be specified via the flags <code>includeStart</code> and <code>includeEnd</code>.
   */
  public static boolean contains(Range range, BoundaryPoint boundaryPoint, boolean includeStart, boolean includeEnd) {
    if (range == null || boundaryPoint == null) {
      return false;
    }
    return contains(range, boundaryPoint.getContainer(), boundaryPoint.getOffset(), includeStart, includeEnd);
  }

  /**
   * 
   * @return true, if the boundarypoint (<code>node</code>, <code>offset</code>) is contained in <code>range</code>. The
   *         containment can be specified via the flags <code>includeStart</code> and <code>includeEnd</code>. 
   */
  public static boolean contains(Range range, Node node, int offset, boolean includeStart, boolean includeEnd) {
    // Unlike the inclusive overload, node is not checked for null here; it is passed straight to
    // compareBoundaryPoints.
    if (range == null) {
      return false;
    }
    boolean result = false;
    short comparison = BoundaryPoint.compareBoundaryPoints(node, offset,
                                                           range.getStartContainer(), range.getStartOffset());
    // Compares the point with the start. A point equal to the start passes only if includeStart is
    // set; a point before the start always fails.
    if (comparison >= 0 && (includeStart || comparison > 0)) {
      comparison = BoundaryPoint.compareBoundaryPoints(range.getEndContainer(), range.getEndOffset(),
                                                       node, offset);
      // A point equal to the end counts only if includeEnd is set.
      result = comparison >= 0 && (includeEnd || comparison > 0);
    }

    return result;
  }
  
  /**
   * 
   * @return true if (<code>node2</code>, <code>offset2</code>) lies between the start
   *         (<code>startNode1</code>, <code>startOffset1</code>) and the end
   *         (<code>endNode1</code>, <code>endOffset1</code>), both included.
   */
  public static boolean contains(Node startNode1, int startOffset1, Node endNode1, int endOffset1, Node node2, int offset2) {
    // Both bounds are inclusive; there is no null check, so the nodes go straight into
    // compareBoundaryPoints.
    boolean result = (BoundaryPoint.compareBoundaryPoints(node2, offset2, startNode1, startOffset1) >= 0);
    if (result) {
      result = BoundaryPoint.compareBoundaryPoints(endNode1, endOffset1, node2, offset2) >= 0;
    }
    return result;
  }

  /**
   * 
   * @return true if <code>node</code> lies inside <code>range</code>: start (container, offset) < (node boundaries) < end (container, offset).
   */
  public static boolean inside(Range range, BoundaryPoint node) {
    if (range == null || node == null) {
      return false;
    }
    return inside(range, node.getContainer(), node.getOffset());
  }

  /**
   * 
   * @return true if (<code>container</code>, <code>offset</code>) lies inside <code>range</code>: start (container, offset) < (boundaries of the node) < end (container, offset).
   */
  public static boolean inside(Range range, Node container, int offset) {
    if (range == null) {
      return false;
    }
    // Both comparisons are strict, so a point on the range's start or end is not inside. For a
    // collapsed range this method always returns false.
    short r1 = BoundaryPoint.compareBoundaryPoints(container, offset,
                                                   range.getStartContainer(), range.getStartOffset());

    boolean isintersect = r1 > 0;

    if (isintersect) {
      r1 = BoundaryPoint.compareBoundaryPoints(range.getEndContainer(), range.getEndOffset(),
                                               container, offset);
      isintersect = r1 > 0;
    }

    return isintersect;
  }

  /**
   * 
   * @return -1 if range1's starts before range2's start, 0 if they are equal,
   *         +1 if range1's start is behind range2's start.
   */
  public static short compareStart(Range range1, Range range2) {
    // Returns the raw comparison result, which may also be the value meaning the points cannot be
    // ordered; neither range is checked for null.
    short r1 = BoundaryPoint.compareBoundaryPoints(range1.getStartContainer(), range1.getStartOffset(),
                                                   range2.getStartContainer(), range2.getStartOffset());
    return r1;
  }

  /**
   * 
   * @return -1 if range1's ends before range2's end, 0 if they are equal, +1
   *         if range1's end is behind range2's end.
   */
  public static short compareEnd(Range range1, Range range2) {
    short r1 = BoundaryPoint.compareBoundaryPoints(range1.getEndContainer(), range1.getEndOffset(),
                                                   range2.getEndContainer(), range2.getEndOffset());
    return r1;
  }

  /**
   * Minimum start of <code>range1</code> and <code>range2</code>
   * @return minStart, or null if the starts are not related
   */
  public static Range getMinStart(Range range1, Range range2) {

    // When the starts are equal, range1 is returned.
    Range minStart = range1;

    // -32768 is the result compareBoundaryPoints gives when the two points cannot be ordered; it
    // has to be checked before the sign test, because it is also less than zero.
    short r1 = BoundaryPoint.compareBoundaryPoints(range1.getStartContainer(), range1.getStartOffset(),
                                                   range2.getStartContainer(), range2.getStartOffset());
    // Ranges are not related
    if (r1 == -32768) {
      minStart = null;
    }
    // range1's start is behind range2's start.
    else if (r1 > 0) {
      minStart = range2;
    }

    return minStart;
  }

  /**
   * Maximum start of <code>range1</code> and <code>range2</code>
   * @return maxStart, or null if the starts are not related
   */
  public static Range getMaxStart(Range range1, Range range2) {

    // When the starts are equal, range1 is returned.
    Range maxStart = range1;

    short r1 = BoundaryPoint.compareBoundaryPoints(range1.getStartContainer(), range1.getStartOffset(),
                                                   range2.getStartContainer(), range2.getStartOffset());

    // The unordered result has to be handled before the "< 0" test, because -32768 is negative and
    // would otherwise select range2.
    if (r1 == -32768) {
      maxStart = null;
    } else if (r1 < 0) {
      maxStart = range2;
    }

    return maxStart;
  }

  /**
   * Minimum end of <code>range1</code> and <code>range2</code>
   * @return minEnd
   */
  public static Range getMinEnd(Range range1, Range range2) {

    // This first assignment is always overwritten by the branch below.
    Range minEnd = range2;

    // There is no check for the unordered value here, and it falls into the else branch and
    // returns range1; callers therefore cannot get null from this method.
    short r1 = BoundaryPoint.compareBoundaryPoints(range1.getEndContainer(), range1.getEndOffset(),
                                                   range2.getEndContainer(), range2.getEndOffset());

    if (r1 > 0) {
      minEnd = range2;
    } else {
      minEnd = range1;
    }

    return minEnd;
  }

  /**
   * Maximum end of <code>range1</code> and <code>range2</code>
   * @return maxEnd
   */
  public static Range getMaxEnd(Range range1, Range range2) {

    // When the ends are equal, range1 is returned.
    Range maxEnd = range1;

    // As in getMinEnd, the unordered value is negative and is not singled out, so it selects
    // range2 here.
    short r1 = BoundaryPoint.compareBoundaryPoints(range1.getEndContainer(), range1.getEndOffset(),
                                                   range2.getEndContainer(), range2.getEndOffset());

    if (r1 < 0) {
      maxEnd = range2;
    } else {
      maxEnd = range1;
    }
    return maxEnd;
  }

  /**
   * @return the relation of <code>range</code> to <code>node</code>.
   */
  public static short nodeRelated(Range range, Node node) {
    if (range == null || node == null) {
      return RANGE_NOT_RELATED;
    }

    // The node becomes the span (parent, offset) to (parent, offset + 1), and compareRanges then
    // gives the range's relation to that span.
    int offset = DOMToolkit.indexOf(node);
    Node parent = node.getParentNode();
    return compareRanges(range.getStartContainer(), range.getStartOffset(),
                         range.getEndContainer(), range.getEndOffset(),
                         parent, offset, parent, offset + 1);
  }


  /**
   * @return the relation of the given range to <code>node</code>.
   */
  public static short nodeRelated(Node startNode1, int startOffset1, Node endNode1, int endOffset1, Node node) {
    if (node == null) {
      return RANGE_NOT_RELATED;
    }

    int offset = DOMToolkit.indexOf(node);
    Node parent = node.getParentNode();
    return compareRanges(startNode1, startOffset1, endNode1, endOffset1,
                         parent, offset, parent, offset + 1);
  }

  /**
   * @return the relation of <code>range1</code> to
   *                       <code>range2</code>.
   */
  public static short compareRanges(Range range1, Range range2) {
    if (range1 == null || range2 == null) {
      return RANGE_NOT_RELATED;
    }

    return compareRanges(range1.getStartContainer(), 
                         range1.getStartOffset(),
                         range1.getEndContainer(), 
                         range1.getEndOffset(),
                         range2.getStartContainer(), 
                         range2.getStartOffset(),
                         range2.getEndContainer(), 
                         range2.getEndOffset());
  }

  /**
   * @return the relation of <code>range1</code> to
   *                       <code>range2</code>.
   */
  public static short compareRanges(Node startNode1, int startOffset1, Node endNode1, int endOffset1, Node startNode2, int startOffset2, Node endNode2, int endOffset2) {
    if (startNode1 == null || endNode1 == null || startNode2 == null  || endNode2 == null) {
      return RANGE_NOT_RELATED;
    }

    // disjoint?
    short end1Start2 =  BoundaryPoint.compareBoundaryPoints(startNode1, startOffset1, 
                                                            endNode2, endOffset2);
    
    // Despite its name, this variable holds the comparison of start1 with end2. Range1 must start
    // strictly before range2 ends; touching ranges and the unordered value both return
    // RANGE_NOT_RELATED.
    if (end1Start2 != -1) {
      return RANGE_NOT_RELATED;
    }
    short start1end2 = BoundaryPoint.compareBoundaryPoints(endNode1, endOffset1,
                                                           startNode2, startOffset2);
    // Range1 must also end strictly after range2 starts. With the check above, every later branch
    // is for ranges that truly overlap.
    if (start1end2 != 1) {
      return RANGE_NOT_RELATED;
    }
    // determine details  
    short startStart = BoundaryPoint.compareBoundaryPoints(startNode1, startOffset1, 
                                                           startNode2, startOffset2);
    // Unordered starts or ends are ruled out here before the signs are interpreted.
    if (startStart == -32768) {
      return RANGE_NOT_RELATED;
    }
    short endEnd = BoundaryPoint.compareBoundaryPoints(endNode1, endOffset1,
                                                       endNode2, endOffset2);
    if (endEnd == -32768) {
      return RANGE_NOT_RELATED;
    }

    if (startStart == 0  && endEnd == 0 ) {
      return RANGE_EQUAL;
    }

    // Equal starts or equal ends with range1 reaching at least as far on both sides count as
    // enclosing. The equal case was already caught above, so it never returns RANGE_ENCLOSES.
    if (startStart <= 0 && endEnd >= 0) {
      return RANGE_ENCLOSES;
    }

    // The branch order matters here. Once RANGE_ENCLOSES is ruled out, startStart <= 0 means
    // range1 ends earlier. start1end2 is always 1 at this point, so this returns RANGE_ENDSWITH
    // even when range1 starts strictly first, which is a partial overlap.
    if (startStart <= 0 && start1end2 > 0) {
      return RANGE_ENDSWITH;
    }

    // end1Start2 is always -1 at this point, so any remaining case with endEnd >= 0 returns
    // RANGE_STARTSWITH. By elimination, range1 starts later in these cases.
    if (end1Start2 < 0 && endEnd >= 0) {
      return RANGE_STARTSWITH;
    }

    // The only case left is that range1 starts later and ends earlier.
    assert startStart > 0 && endEnd == -1;
    return RANGE_IS_ENCLOSED;
  }


  /**
   * 
   * @return list of the nodes in <code>range</code> with the given name (all nodes if <code>name</code> is empty)
   */
  public static ArrayList getAllNodesByName(Range range, String name) {
    // Returns null, not an empty list, when range or name is null.
    ArrayList nodes = null;
    if (range != null && name != null) {
      nodes = new ArrayList();
      RangeIterator rangeIter = new RangeIterator(range);
      // The walk starts at the start container itself, which is added before the iterator is
      // advanced, so that container is always part of the result when the name matches. The
      // contains check keeps the iterator from adding the same node twice, and an empty name
      // matches every node.
      Node curNode = range.getStartContainer();
      while (curNode != null) {
        if ((name.length() < 1 || name.equals(curNode.getNodeName())) && !nodes.contains(curNode)) {
          nodes.add(curNode);
        }
        curNode = rangeIter.next();
      }
    }
    return nodes;
  }

  /**
   * 
   * @return list of the nodes in <code>range</code> whose name is one of <code>names</code>
   */
  public static ArrayList getAllNodesByName(Range range, String[] names) {
    ArrayList nodes = null;
    if (range != null) {
      nodes = new ArrayList();
      RangeIterator rangeIter = new RangeIterator(range);
      // Unlike the single-name overload, this starts with the iterator's first node and does not
      // add the start container. names is not checked for null.
      Node curNode = rangeIter.next();
      while (curNode != null) {
        for (int i = 0; i < names.length; i++) {
          if ((names[i].equals(curNode.getNodeName()) && !nodes.contains(curNode))) {
            nodes.add(curNode);
          }
        }
        curNode = rangeIter.next();
      }
    }

    return nodes;
  }

  /**
   * 
   * @return list of all Nodes in range.
   */
  public static ArrayList getAllNodes(Range range) {
    // The empty name matches every node, so this lists every node the range iterator visits.
    return getAllNodesByName(range, "");
  }

  /**
   * 
   * @return all textnodes of a range.
   */
  public static ArrayList getAllTextNodes(Range range) {
    // Text nodes report their node name as "#text".
    return getAllNodesByName(range, "#text");
  }

  /**
   * 
   * @return all textnodes in the root node of a range.
   */
  public static ArrayList getAllTextNodes(Node rootNode,
                                          Range range) {
    ArrayList nodes = new ArrayList();
    
    // The recursion follows the first related child and then the next related sibling, so one call
    // reaches the whole related part of the subtree and the following siblings. Nodes with no
    // relation to the range are skipped.
    if (rootNode == null || range == null
        || nodeRelated(range, rootNode) == RANGE_NOT_RELATED) {
      return nodes;
    }
    if (rootNode.getNodeType() == Node.TEXT_NODE) {
      // The stored offsets are clipped to the range only where the range starts or ends inside
      // this text node; otherwise the whole text is used, from 0 to its length.
      int startOffset = range.getStartContainer().equals(rootNode) 
                        ? range.getStartOffset() : 0;
      int endOffset = range.getEndContainer().equals(rootNode) 
                        ? range.getEndOffset() :  rootNode.getNodeValue().length();
                        
      // Each result entry is a BoundaryContainer range covering the selected text, not the node
      // itself.
      nodes.add(new BoundaryContainer(rootNode, startOffset, rootNode, endOffset));
    }

    Node curNode = rootNode.getFirstChild();
    // Unrelated leading children are skipped; only the first related child recurses, and its
    // sibling recursion covers the rest of the children.
    while (curNode != null && nodeRelated(range, curNode) == RANGE_NOT_RELATED) {
      curNode = curNode.getNextSibling();
    }
    if (curNode != null) {
      nodes.addAll(getAllTextNodes(curNode, range));
    }

    // Walking siblings here is what moves the search across the rest of the tree, so a call on the
    // first child also reaches its later siblings.
    curNode = rootNode.getNextSibling();
    while ((curNode != null) && (nodeRelated(range, curNode) == RANGE_NOT_RELATED)) {
      curNode = curNode.getNextSibling();
    }
    if (curNode != null) {
      nodes.addAll(getAllTextNodes(curNode, range));
    }
    return nodes;
  }

  /**
   * 
   * @return all nodes of specified type in the root nodes of a range.
   */
  public static ArrayList getAllNodesByName(Node rootNode, Range range,
                                            String name) {
    ArrayList nodes = new ArrayList();
    if (rootNode == null || range == null 
        || name == null || nodeRelated(range, rootNode) == RANGE_NOT_RELATED) {
      return nodes;
    }
    // Matching is by exact node name; the search order matches getAllTextNodes(Node, Range).
    if (rootNode.getNodeName().equals(name)) {
      nodes.add(rootNode);
    }
    
    Node curNode = rootNode.getFirstChild();
    while (curNode != null && nodeRelated(range, curNode) == RANGE_NOT_RELATED) {
      curNode = curNode.getNextSibling();
    }
    if (curNode != null) {
      nodes.addAll(getAllNodesByName(curNode, range, name));
    }

    curNode = rootNode.getNextSibling();
    while (curNode != null && nodeRelated(range, curNode) == RANGE_NOT_RELATED) {
      curNode = curNode.getNextSibling();
    }
    if (curNode != null) {
      nodes.addAll(getAllNodesByName(curNode, range, name));
    }
    return nodes;
  }

  /**
   * 
   * @return all nodes of the specified types in the root nodes of a range.
   */
  public static ArrayList getAllNodesByName(Node rootNode,
                                            Range range, String[] names) {
    ArrayList nodes = new ArrayList();
    if (rootNode == null || range == null 
        || names == null || names.length < 1 
        || nodeRelated(range, rootNode) == RANGE_NOT_RELATED) {
      return nodes;
    }

    String nodeName = rootNode.getNodeName();
    int i = 0;
    // A name listed more than once adds the node more than once, because there is no duplicate
    // check here.
    for (i = 0; i < names.length; i++) {
      if (nodeName.equals(names[i])) {
        nodes.add(rootNode);
      }
    }

    Node curNode = rootNode.getFirstChild();
    while (curNode != null && nodeRelated(range, curNode) == RANGE_NOT_RELATED) {
      curNode = curNode.getNextSibling();
    }
    if (curNode != null) {
      nodes.addAll(getAllNodesByName(curNode, range, names));
    }

    curNode = rootNode.getNextSibling();
    while (curNode != null && nodeRelated(range, curNode) == RANGE_NOT_RELATED) {
      curNode = curNode.getNextSibling();
    }
    if (curNode != null) {
      nodes.addAll(getAllNodesByName(curNode, range, names));
    }
    return nodes;
  }

  /**
   * 
   * @return all nodes in the root nodes of a range.
   */
  public static ArrayList getAllNodes(Node rootNode,
                                      Range range) {
    ArrayList nodes = new ArrayList();
    if (rootNode == null || range == null 
        || nodeRelated(range, rootNode) == RANGE_NOT_RELATED) {
      return nodes;
    }
    // The root is added without checking its name because it has already been found to be related
    // to the range.
    nodes.add(rootNode);

    Node curNode = rootNode.getFirstChild();
    while (curNode != null && nodeRelated(range, curNode) == RANGE_NOT_RELATED) {
      curNode = curNode.getNextSibling();
    }
    if (curNode != null) {
      nodes.addAll(getAllNodes(curNode, range));
    }

    curNode = rootNode.getNextSibling();
    while (curNode != null && nodeRelated(range, curNode) == RANGE_NOT_RELATED) {
      curNode = curNode.getNextSibling();
    }
    if (curNode != null) {
      nodes.addAll(getAllNodes(curNode, range));
    }
    return nodes;
  }

  /*
   * Non-modifying split of range1 by range2.
   * Returns an array of three (optional) Range objects:
   * array[0] = part of range1 before range2
   * array[1] = intersection of range1 and range2
   * array[2] = part of range1 after range2
   * 
   * WARNING:
   * The Ranges held by the Array are only temporary copies, they do not
   * represent the same state the original Dom Ranges have. So use the content,
   * not the structure information.
   */
  public static Range[] splitRange(Range range1, Range range2) {

    Range[] result = new Range[3];

    Node start1 = range1.getStartContainer();
    Node start2 = range2.getStartContainer();
    Node end1 = range1.getEndContainer();
    Node end2 = range2.getEndContainer();

    int iStart1 = range1.getStartOffset();
    int iEnd1 = range1.getEndOffset();
    int iStart2 = range2.getStartOffset();
    int iEnd2 = range2.getEndOffset();

    // In these comparisons -1 means before, 0 means equal and 1 means after; the unordered value
    // matches none of the branches and leaves all three entries null.
    short compstart = BoundaryPoint.compareBoundaryPoints(start1, iStart1, start2, iStart2);
    short compend = BoundaryPoint.compareBoundaryPoints(end1, iEnd1, end2, iEnd2);

    // Contained also covers equal: range1 is returned as the middle piece itself, not as a copy.
    if (compstart > -1 && compend < 1) { // range2 contains range1
      result[0] = null;
      result[1] = range1;
      result[2] = null;
    } else if (compstart < 1 && compend > -1) { // range1 contains range2
      if (compstart == -1 && compend == 0) { // range1 starts before range2
                                             // and they end at the same point
        result[0] = new BoundaryContainer(start1, iStart1, start2, iStart2);
        result[1] = new BoundaryContainer(start2, iStart2, end1, iEnd1);
        result[2] = null;
      } else if (compstart == -1 && compend == 1) { // range2 lies strictly
                                                    // inside range1
        result[0] = new BoundaryContainer(start1, iStart1, start2, iStart2);
        result[1] = range2;
        result[2] = new BoundaryContainer(end2, iEnd2, end1, iEnd1);
      } else { // both start at the same point, range1 ends after range2
        result[0] = null;
        result[1] = new BoundaryContainer(start1, iStart1, end2, iEnd2);
        result[2] = new BoundaryContainer(end2, iEnd2, end1, iEnd1);
      }
    } else if (compstart == compend) { // range1 and range2 overlap partially
                                       // or are disjoint
      short compstart_end2 = BoundaryPoint.compareBoundaryPoints(start1, iStart1, end2, iEnd2);
      short compend_start2 = BoundaryPoint.compareBoundaryPoints(end1, iEnd1, start2, iStart2);

      // If the start1/end2 and end1/start2 comparisons agree, or either is zero, the ranges do not
      // overlap (or only touch), so nothing is split off.
      if (compstart_end2 == compend_start2 
          || compstart_end2 == 0 || compend_start2 == 0) {

        // ranges are disjoint or only touch, do not split
        result[0] = null;
        result[1] = null;
        result[2] = null;
      } else {

        if (compstart == -1) { // range1 starts before range2
          result[0] = new BoundaryContainer(start1, iStart1, start2, iStart2);
          result[1] = new BoundaryContainer(start2, iStart2, end1, iEnd1);
          result[2] = null;
        } else { // range2 starts before range1
          result[0] = null;
          result[1] = new BoundaryContainer(start1, iStart1, end2, iEnd2);
          result[2] = new BoundaryContainer(end2, iEnd2, end1, iEnd1);
        }
      }
    }

    // do not return degenerate ranges
    for (int i = 0; i < result.length; i++) {
      if (result[i] != null && result[i].getCollapsed()) {
        result[i] = null;
      }
    }

    return result;
  }
  

  /**
   * Safe merging of ranges.
   * 
   * This method provides a non-modifying way of merging ranges,
   * yielding a potentially new range representing the merged area.
   * If the ranges neither overlap nor touch, null is returned.
   */
  public static Range mergeRanges(Range range1, Range range2) {

    // There is no null check; both ranges must be non-null. When one range contains the other, the
    // containing input itself is returned rather than a copy.
    Node range1Start = range1.getStartContainer();
    Node range1End = range1.getEndContainer();
    Node range2Start = range2.getStartContainer();
    Node range2End = range2.getEndContainer();

    int iRange1Start = range1.getStartOffset();
    int iRange1End = range1.getEndOffset();
    int iRange2Start = range2.getStartOffset();
    int iRange2End = range2.getEndOffset();

    short comp_start = BoundaryPoint.compareBoundaryPoints(range1Start, iRange1Start, range2Start, iRange2Start);
    short comp_end = BoundaryPoint.compareBoundaryPoints(range1End, iRange1End, range2End, iRange2End);

    if ((comp_start == 0 && (comp_end == 0 || comp_end == 1))
        || (comp_start == -1 && (comp_end == 1 || comp_end == 0))) {
      return range1;
    } else if ((comp_start == 1 && (comp_end == -1 || comp_end == 0)) 
          || (comp_start == 0 && comp_end == -1)) {
      return range2;
    } else // different cases in which there is evt. space between the two Ranges
      if (comp_start == 1 && comp_end == 1) { // range2 starts and ends before range1
      // Here range2 starts first. The two merge only if range1 starts at or before range2's end,
      // so touching ranges are joined into one.
      short comp_start2 = BoundaryPoint.compareBoundaryPoints(range1Start, iRange1Start, range2End, iRange2End);
      if (comp_start2 == -1 || comp_start2 == 0) {
        return new BoundaryContainer(range2Start, iRange2Start, range1End, iRange1End);
      }
    } else if (comp_start == -1 && comp_end == -1) { // range1 starts and ends before range2
      // Here range1 starts first. They merge if range1 ends at or after range2's start.
      short comp_end2 = BoundaryPoint.compareBoundaryPoints(range1End, iRange1End, range2Start, iRange2Start);
      if (comp_end2 == 1 || comp_end2 == 0) {
        return new BoundaryContainer(range1Start, iRange1Start, range2End, iRange2End);
      }
    }

    // cannot decide
    return null;
  }


  /**
   * 
   * @return true, if the start containers and start offsets are equal
   */
  public static boolean startEquals(Range range1, Range range2) {
    // Containers are compared by identity, not with compareBoundaryPoints, so two positions that
    // are equivalent but given with different containers do not count as equal.
    return range1 != null && range2 != null
           && range1.getStartContainer() == range2.getStartContainer()
           && range1.getStartOffset() == range2.getStartOffset();
  }
  
  /**
   * @return evaluates equality of end containers an offsets of <code>range1</code>
   *                    and <code>range2</code>.
   */
  public static boolean endEquals(Range range1, Range range2) {
    return range1 != null && range2 != null
           && range1.getEndContainer() == range2.getEndContainer()
           && range1.getEndOffset() == range2.getEndOffset();
  }
  
  /**
   * detaches all dom ranges held by a List
   */
  public static void detachRangeList(List range) {
    if (range != null) {
      int listSize = range.size();
      Object listRange = null;
      for (int curListIndex = 0; curListIndex < listSize; curListIndex++) {
        listRange = range.get(curListIndex);
        // Elements that are not Range objects are skipped. The ranges are detached but remain in
        // the list.
        if (listRange instanceof Range) {
          ((Range) listRange).detach();
        }
      }
    }
  }

  
  /**
   * Set State of <code>range1</code> to state of <code>range2</code>.
   */
  public static void setRange(Range range1, Range range2) {
    if (range1 != null && range2 != null) {
      // As in union, a start set after the target's current end collapses the range to that start
      // first; setEnd then puts the end back in place.
      range1.setStart(range2.getStartContainer(), range2.getStartOffset());
      range1.setEnd(range2.getEndContainer(), range2.getEndOffset());
    }
  }

  /**
   *  
   * @return the startboundarypoint of <code>range</code>.
   */
  public static BoundaryPoint getStartBoundaryPoint(Range range) {
    // A BoundaryContainer returns its own stored point; for other ranges a new BoundaryPoint is
    // built from the range.
    if (range instanceof BoundaryContainer) {
      return ((BoundaryContainer) range).getStartBoundaryPoint();
    }
    return new BoundaryPoint(range.getStartContainer(), range.getStartOffset());
  }

  /**
   * 
   * @return the endboundarypoint of <code>range</code>.
   */
  public static BoundaryPoint getEndBoundaryPoint(Range range) {
    if (range instanceof BoundaryContainer) {
      return ((BoundaryContainer) range).getEndBoundaryPoint();
    }
    return new BoundaryPoint(range.getEndContainer(), range.getEndOffset());
  }

  /**
   * Sets <code>range</code>'s boundarypoint to <code>boundarypoint</code>.
   * If <code>first</code> is set, the first bp is set, otherwise the second. 
   */
  public static void setBoundaryPoint(Range range, BoundaryPoint boundaryPoint, boolean first) {
    if (range == null || boundaryPoint == null) {
      return;
    }
    if (first) {
      range.setStart(boundaryPoint.getContainer(), boundaryPoint.getOffset()); 
    } else {
      range.setEnd(boundaryPoint.getContainer(), boundaryPoint.getOffset()); 
    }
  }

  /**
   * @param start     if this flag is set to <code>true</code>, the start point, otherwise end point is used.
   * @param before true, if the node before the start or end point of <code>range</code> should be found, otherwise after
   * @return the node before/after <code>range</code>'s start or end point.
   */
  public static Node getFirstNode(Range range, boolean start,
                                  boolean before) {
    if (range == null) {
      return null;
    }
    if (before) {
      return start 
           ? BoundaryPoint.getFirstNodeBefore(range.getStartContainer(), range.getStartOffset()) 
           : BoundaryPoint.getFirstNodeBefore(range.getEndContainer(), range.getEndOffset());
    }
    return start 
           ? BoundaryPoint.getFirstNodeAfter(range.getStartContainer(), range.getStartOffset()) 
           : BoundaryPoint.getFirstNodeAfter(range.getEndContainer(), range.getEndOffset());
  }


  /**
   * @return true, if both <code>range</code>'s boundarypoints have same container.
   */
  public static boolean isFragment(Range range) {
    if (range != null) {
      Node container = range.getStartContainer();
      // A null container is rejected so that a range with null start and end containers does not
      // count as a fragment.
      return container == range.getEndContainer() && container != null;
    } else {
      return false;
    }
  }

  /**
   * @return the fragment's container node, if <code>range</code> is a fragment, otherwise null.
   */
  public static Node getFragmentNode(Range range) {
    if (isFragment(range)) {
      return range.getStartContainer();
    }
    return null;
  }

  /**
   * @return true, if both <code>range</code>'s boundarypoints have same container
   *         and it is a Text or CDATA node.
   */
  public static boolean isTextOrCDATAFragment(Range range) {
    if (range != null) {
      Node container = range.getStartContainer();
      if (container == range.getEndContainer() && container != null) {
        short type = container.getNodeType();
        return (type == Node.TEXT_NODE 
                || type == Node.CDATA_SECTION_NODE);
      }
    }
    return false;
  }
  
  /**
   * @return the fragment's container node, if <code>range</code> is a Text or CDATA fragment, otherwise null.
   */
  public static CharacterData getTextOrCDATAFragmentNode(Range range) {
    if (isTextOrCDATAFragment(range)) {
      return (CharacterData) range.getStartContainer();
    }
    return null;
  }

  /**
   * @return the fragment's text content, if <code>range</code> is a Text or CDATA fragment, otherwise null.
   */
  public static String getTextOrCDATAFragmentContent(Range range) {
    CharacterData textNode = getTextOrCDATAFragmentNode(range);
    if (textNode != null) {
      int s1 = range.getStartOffset();
      int s2 = range.getEndOffset();
      // Offsets in reverse order are accepted, and the text between them is still returned.
      if (s1 > s2) {
        return textNode.getData().substring(s2, s1);
      } 
      return textNode.getData().substring(s1, s2); 
    }
    return null;
  }

  /**
   * @return true, if offset2- offset1 = 1 for a fragmentnode <code>range</code>'s boundarypoints.
   */
  public static boolean isSingleNodeFragment(Range range) {
    if (range != null) {
      Node container = range.getStartContainer();
      if (container == range.getEndContainer() && container != null) {
        short type = container.getNodeType();
        // Text and CDATA containers are excluded because their offsets count characters, not child
        // nodes. The absolute value also accepts start and end offsets given in reverse order.
        return !(type == Node.TEXT_NODE 
                 || type == Node.CDATA_SECTION_NODE)
               && Math.abs(range.getEndOffset() - range.getStartOffset()) == 1;
      } 
    }
    return false;
  }

  /**
   * @return the node, if <code>range</code> is a single node fragment spanning exactly one node, otherwise null.
   */
  public static Node getSingleNodeFragmentNode(Range range) {
    if (isSingleNodeFragment(range)) {
      int offsetDiff = range.getEndOffset() - range.getStartOffset();
      if (offsetDiff == 1) {
        return DOMToolkit.getChild(range.getStartContainer(), range.getStartOffset());
      }
      // For a reversed fragment the single child is at the smaller offset, which here is the end
      // offset.
      if (offsetDiff == -1) {
        return DOMToolkit.getChild(range.getEndContainer(), range.getEndOffset());
      }
    }
    return null;
  }
  
  /**
   * @return true if <code>range</code> starts in the parent directly before
   *         endContainer and ends at offset 0 of endContainer
   */
  public static boolean isNodeHeadFragment(Range range) {
    if (range != null) {
      Node endNode = range.getEndContainer();
      if (endNode != null) {
        Node parent = endNode.getParentNode();
        // The range runs from just before endNode in its parent to offset 0 inside endNode, so it
        // covers only the opening edge of the node and none of its content.
        return (parent != null && parent == range.getStartContainer()) 
                && (range.getStartOffset() == DOMToolkit.indexOf(endNode))
                && (range.getEndOffset() == 0);
      }
    }
    return false;
  }

  /**
   * @return the node if <code>range</code> is a single node head
   *         fragment, otherwise null
   */
  public static Node getNodeHeadFragmentNode(Range range) {
    if (isNodeHeadFragment(range)) {
      return range.getEndContainer();
    }
    return null;
  }

  /**
   * @return <code>true</code> if <code>range</code> starts at the end of
   *         startContainer and ends in the parent directly after startContainer
   */
  public static boolean isNodeTailFragment(Range range) {
    if (range != null) {
      Node startNode = range.getStartContainer();
      if (startNode != null) {
        Node parent = startNode.getParentNode();
        // This is the mirror case: the range starts at the maximum offset inside startNode and
        // ends just after it in the parent.
        return (parent != null && parent == range.getEndContainer()) 
                && (range.getEndOffset() == DOMToolkit.indexOf(startNode) + 1) 
                && (range.getStartOffset() == BoundaryPoint.getMaxOffset(startNode));
      }
    }
    return false;
  }

  /**
   * @return the node if <code>range</code> is a single node tail
   *         fragment, otherwise null
   */
  public static Node getNodeTailFragmentNode(Range range) {
    if (isNodeTailFragment(range)) {
      return range.getStartContainer();
    }
    return null;
  }

  /**
   * @return <code>true</code> if <code>range</code> is a
   *         single node head or tail fragment, otherwise false
   */
  public static boolean isNodeHeadOrTailFragment(Range range) {
    return isNodeHeadFragment(range) || isNodeTailFragment(range);
  }

  /**
   * @return the node if <code>range</code> is a single node head or tail
   *         fragment, otherwise null
   */
  public static Node getNodeHeadOrTailFragmentNode(Range range) {
    Node node = getNodeHeadFragmentNode(range);
    if (node != null) {
      return node;
    }
    node = getNodeTailFragmentNode(range);
    if (node != null) {
      return node;
    }
    return null;
  }

  /**
   * @return <code>true</code> if <code>range</code> covers the whole content of its container node.
   */
  public static final boolean isNodeContentFragment(Range range) {
    return getNodeContentFragmentNode(range) != null;
  }

  /**
   * @return the node if <code>range</code> is a single node content fragment, otherwise null
   */
  public static final Node getNodeContentFragmentNode(Range range) {
    if (range != null) {
      Node node = range.getStartContainer();
      // If the container is null, getMaxOffset is given null. An empty container qualifies because
      // 0 equals its maximum offset.
      if (node == range.getEndContainer() 
          && range.getStartOffset() == 0 
          && range.getEndOffset() == BoundaryPoint.getMaxOffset(node)) {
        return node;
      }
    }
    return null;
  }

  /**
   * @return the document of both boundarypoints of a range if they exists and are the same.
   *         If only one boundary point has a document, that document is returned. 
   */
  public static final Document getOwnerDocument(Range range) {
    if (range != null) {
      Document docs = DOMToolkit.getOwnerDocument(range.getStartContainer());
      Document doce = DOMToolkit.getOwnerDocument(range.getEndContainer());
      if (docs == null || doce == null) {
        // If only one end has a document, that document is returned. If the two ends have
        // different documents, null is returned.
        return (docs != null) ? docs : doce;
      } else if (docs == doce) {
        return docs;
      } 
    } 
    return null; 
  }

  /**
   * @return the smallest node common to all ranges, or null.
   */
  public static Node getCommonAncestorContainer(Range[] ranges) {
    Node result = null;
    if (ranges != null && ranges.length > 0) {
      // No element may be null. Each step narrows the result to the common ancestor of everything
      // seen so far.
      result = ranges[0].getCommonAncestorContainer();
      for (int i = 1; i < ranges.length; i++) {
        result = DOMToolkit.getCommonAncestorContainer(ranges[i].getCommonAncestorContainer(), result);
      }
    }
    return result;
  }


}
