package com.dallator.util.dom;

import static com.dallator.util.dom.DomPosition.compare;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Utility methods to work with org.w3c.dom.ranges.Range instances.
 */
public class RangeUtils {

	/**
	 * The range 1 and range 2 have no overlap.  	 
	 */
	public static final short NO_OVERLAP = 0;

	/**
	 * The range 1 is contained in the range 2.  	 
	 */
	public static final short CONTAINED = 1;

	/**
	 * The range 1 is equal to the range 2.  	 
	 */
	public static final short EQUAL = 2;

	/**
	 * The range 1 contains the range 2.  	 
	 */
	public static final short CONTAINS = 3;

	/**
	 * The range 1 overlaps the start of the range 2.  	 
	 */
	public static final short OVERLAP_START = 4;

	/**
	 * The range 1 overlaps the end of the range 2.  	 
	 */
	public static final short OVERLAP_END = 5;

	/**
	 * Determine whether the given ranges intersect.
	 * @param aRange the first range
	 * @param bRange the second range
	 * @return true if the given ranges intersect
	 */
	public static boolean intersects(Range aRange, Range bRange) {
		boolean intersects = false;
		if (aRange != null && bRange != null) {
			intersects =
				(compare(
					bRange.getEndContainer(),
					bRange.getEndOffset(),
					aRange.getStartContainer(),
					aRange.getStartOffset())
					> 0)
					&& (compare(
						aRange.getEndContainer(),
						aRange.getEndOffset(),
						bRange.getStartContainer(),
						bRange.getStartOffset())
						> 0);
		}
		return intersects;
	}

	/**
	 * Returns true if the given range overlaps any range of the list.
	 */
	public static boolean intersectsAny(Range aRange, Range[] rangeList) {
		boolean intersects = false;
		if (aRange != null && rangeList != null) {
			for (int i = 0; i < rangeList.length; i++) {
				if (intersects(aRange, rangeList[i])) {
					return true;
				}
			}
		}
		return intersects;
	}

	/**
	 * Determine whether the given range overlaps the span between the two given points. 
	 * @param aRange the range to be checked
	 * @param a1Node node of the start point of the span
	 * @param a1Offset offset of the start point of the span
	 * @param a2Node node of the end point of the span
	 * @param a2Offset offset of the end point of the span
	 * @return true if the given range and the span overlap
	 */
	public static boolean overlapsBoundaries(Range aRange, Node a1Node, int a1Offset, Node a2Node, int a2Offset) {
		boolean overlaps = false;
		if (aRange != null) {
			overlaps =
				((compare(a2Node, a2Offset, aRange.getStartContainer(), aRange.getStartOffset()) > 0)
					&& (compare(aRange.getEndContainer(), aRange.getEndOffset(), a1Node, a1Offset) > 0));
		}
		return overlaps;
	}

	/**
	 * Compare two spans wether they overlap.  	 
	 * @param a1Node first node of the first pair
	 * @param a1Offset offset of the first node of the first pair
	 * @param a2Node second node of the first pair
	 * @param a2Offset offset of the second node of the first pair
	 * @param b1Node first node of the second pair
	 * @param b1Offset offset of the first node of the second pair 
	 * @param b2Node second node of the second pair
	 * @param b2Offset offset of the second node of the second pair     
	 * @return true if the two spans overlap each other. 
	 */
	public static boolean overlapsSpan(Node a1Node, int a1Offset, Node a2Node, int a2Offset, Node b1Node, int b1Offset, Node b2Node, int b2Offset) {
		return (compare(b2Node, b2Offset, a1Node, a1Offset) > 0
			&& compare(a2Node, a2Offset, b1Node, b1Offset) > 0);
	}

   /**
	 * Compute the intersection of the two ranges, if any.
	 * The returned range takes the later start boundary and the
	 * earlier end boundary of both ranges.
	 *	 
	 * @param aRange the first range
	 * @param bRange the second range
	 * @return the range describing the intersection,
	 * or null if no intersection exists.
	 */
	public static Range intersection(Range aRange, Range bRange) {
		return intersectionInto(aRange, bRange, null);
	}

   /**
	 * Compute the intersection of the two ranges, if any.
	 * @see #intersection
	 * 
	 * @param aRange the first range
	 * @param bRange the other range of the intersection
	 * @param intersection the range to be filled with boundary information
	 * of the intersection, or null to use a clone of aRange.
	 * @return the filled range, or null if no intersection exists.
	 */
	public static Range intersectionInto(Range aRange, Range bRange, Range intersection) {
		if( aRange!=null && bRange!=null ) {
			Range laterStart = selectLaterStart(aRange,bRange);
			if( laterStart!=null ) {
				Range earlierEnd = selectEarlierEnd(aRange,bRange);
				// The intersection must not be empty: ranges that only touch, with end equal to
				// start, give null.
				if( earlierEnd!=null && 
						compare(earlierEnd.getEndContainer(),earlierEnd.getEndOffset(),
								laterStart.getStartContainer(),laterStart.getStartOffset() ) > 0 ) {
					Node containerStart = laterStart.getStartContainer();
					int offsetStart = laterStart.getStartOffset();
					Node containerEnd = earlierEnd.getEndContainer();
					int offsetEnd = earlierEnd.getEndOffset();
					
					// When a target range is given, its boundaries are overwritten in place and
					// the same object is returned; otherwise aRange is cloned so neither input is
					// modified.
					if( intersection == null ) {
						intersection = aRange.cloneRange();
					}
					// Start is set before end; both values were read beforehand because
					// intersection may be aRange or bRange itself.
					intersection.setStart(containerStart,offsetStart);
					intersection.setEnd(containerEnd,offsetEnd);

					return intersection;
				}
			}
		}
		return null;
	}

	/**
	 * Compute the union of the two ranges.
	 * The returned range contains the start boundary of
	 * the earlier start range and the end boundary of the 
	 * later end range.
	 * 
	 * @param aRange the first range
	 * @param bRange the second range
	 * @return the range describing the union,
	 * or null if the ranges cannot be joined.
	 */
	public static Range union(Range aRange, Range bRange) {
		return unionInto(aRange, bRange, null);
	}

	/**
	 * Compute the union of the two ranges.
	 * @see #union(Range,Range)
	 */
	public static Range unionInto(Range aRange, Range bRange, Range union) {
		// Unlike intersection, no overlap check is done: two disjoint ranges give a union that
		// also covers the gap between them.
		if( aRange!=null && bRange!=null ) {
			Range earlierStart = selectEarlierStart(aRange,bRange);
			if( earlierStart!=null ) {
				Range laterEnd = selectLaterEnd(aRange,bRange);
				if( laterEnd !=null ) {
					Node containerStart = earlierStart.getStartContainer();
					int offsetStart = earlierStart.getStartOffset();
					Node containerEnd = laterEnd.getEndContainer();
					int offsetEnd = laterEnd.getEndOffset();
					
					if( union == null ) {
						union = aRange.cloneRange();
					}
					union.setStart(containerStart,offsetStart);
					union.setEnd(containerEnd,offsetEnd);

					return union;
				}
			}
		}
		return null;
	}

	/**
	 * Compute the merging of two overlapping ranges.
	 * The merged range covers both ranges.
	 * @param aRange the primary range
	 * @param bRange the secondary range to be merged with the primary
	 * @return the merged range, aRange if bRange is null,
	 * or null if the ranges do not overlap.
	 */
	public static Range merge(Range aRange, Range bRange) {
		if( bRange!=null && aRange!=null ) {
			// The arguments are reversed, so the constants describe bRange relative to aRange:
			// CONTAINED means bRange covers aRange, and CONTAINS means aRange covers bRange.
			switch( compareRanges( bRange, aRange ) ) {
				case NO_OVERLAP:
					return null;
				case CONTAINED:
				case EQUAL:
					// bRange starts at or before aRange and ends at or after it, yet aRange is
					// returned as the merged result.
					return aRange;
				case CONTAINS:
					// aRange lies strictly inside bRange, so a new range over bRange's boundaries
					// is built instead of returning bRange.
					return new LazyRange(bRange);
				// bRange starts first and ends inside aRange, so the merge runs from bRange's
				// start to aRange's end.
				case OVERLAP_START:
					return new LazyRange(bRange.getStartContainer(),bRange.getStartOffset(),
							aRange.getEndContainer(),aRange.getEndOffset());
				// aRange starts first and bRange ends after it, so the merge runs from aRange's
				// start to bRange's end.
				case OVERLAP_END:
					return new LazyRange(aRange.getStartContainer(),aRange.getStartOffset(),
							bRange.getEndContainer(),bRange.getEndOffset());
				default:
					break;
			}
		} else if( bRange==null && aRange!=null ) {
			return aRange;
		}
		return null;
	}

	/**
	 * Returns true if the given containerRange contains the given innerRange.
	 * This is true if the start boundary point of containerRange is before or equal
	 * to the start of innerRange and its end boundary point is after or equal
	 * to the end of innerRange.
	 * @param containerRange the range to contain innerRange
	 * @param innerRange a potentially contained range
	 * @return true if containerRange contains innerRange.
	 */
	public static boolean contains(Range containerRange, Range innerRange) {
		if( containerRange==null || innerRange==null ) {
			return false;
		}
		return compare(innerRange.getStartContainer(), innerRange.getStartOffset(), 
						containerRange.getStartContainer(), containerRange.getStartOffset() )>=0 && 
			compare(containerRange.getEndContainer(), containerRange.getEndOffset(), 
					innerRange.getEndContainer(), innerRange.getEndOffset() )>=0;
	}

	/**
	 * Returns true if the given range contains the given node. 
	 * @param range the range to be checked
	 * @param node the node to be checked
	 * @return true if range contains node.
	 */
	public static boolean containsNode( Range range, Node node ) {
		if( range==null || node==null ) {
			return false;
		}
		Node parent = node.getParentNode();
		// A node is described as the span from (parent, index) to (parent, index+1), so it is
		// contained only when that whole span lies inside the range.
		int index = NodeUtils.getIndex(node);
		return compare(parent,index, 
						range.getStartContainer(), range.getStartOffset() )>=0 && 
			compare(range.getEndContainer(), range.getEndOffset(), 
					parent,index+1 )>=0;
	}

	/**
	 * Returns true if any non-null range of the array fully contains the node, measured by the
	 * same parent/index span as containsNode; null entries are skipped.
	 */
	public static boolean anyRangeContainsNode( Range[] anchors, Node node ) {
		if( anchors==null || node==null ) {
			return false;
		}
		Node parent = node.getParentNode();
		int index = NodeUtils.getIndex(node);
		for( int i=0; i<anchors.length; i++ ) {
			Range anchor = anchors[i];
			if( anchor==null ) {
				continue;
			}
			if( compare(parent,index, 
							anchor.getStartContainer(), anchor.getStartOffset() )>=0 && 
				compare(anchor.getEndContainer(), anchor.getEndOffset(), 
						parent,index+1 )>=0 ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the given point is between or coincides with
	 * the start or end boundary points of the given range.
	 * This method does exactly the same as includesBoundaryPoint().
	 * @param range the range to be checked. 
	 * @param point the point to be checked.
	 * @return true if range contains point
	 * @see #containsOffset
	 */
	public static boolean containsBoundaryPoint(Range range, DomPosition point) {
		return includesBoundaryPoint(range,point);
	}

	/**
	 * Returns true if the given point is between or coincides with
	 * the start or end boundary points of the given range.
	 * @param range the range to be checked.
	 * @param point the point to be checked.
	 * @return true if range contains point. 
	 * @see #containsOffset
	 */
	public static boolean includesBoundaryPoint(Range range, DomPosition point) {
		return point!=null && containsOffset( range, point.getContainer(), point.getOffset() );
	}

	/**
	 * Inclusive at both ends: a point equal to either boundary counts as contained.
	 */
	public static boolean containsOffset(Range range, Node container, int offset) {
		return range!=null && container!=null && 
			compare(container, offset, range.getStartContainer(), range.getStartOffset())>=0 && 
			compare(range.getEndContainer(), range.getEndOffset(), container, offset)>=0;
	}

	/**
	 * Returns true if the given point is between the start and end
	 * boundary points of the given range, or coincides with a boundary
	 * point that is to be included.
	 * @param range the range to be checked. 
	 * @param point the point to be checked.
	 * @param inclusiveStart whether to include the start boundary
	 * @param inclusiveEnd whether to include the end boundary
	 * @return true if range contains point
	 */
	public static boolean containsPointWithBounds(Range range, DomPosition point, boolean inclusiveStart, boolean inclusiveEnd) {
		return range!=null && point!=null && containsPointBounded( range, point.getContainer(), point.getOffset(), inclusiveStart, inclusiveEnd );
	}

	/**
	 * Compares against the start first and returns early; a point equal to a boundary is rejected
	 * only when the matching inclusive flag is false.
	 */
	public static boolean containsPointBounded(Range range, Node container, int offset, boolean inclusiveStart, boolean inclusiveEnd) {
		if( range==null ) {
			return false;
		}
		short relStart = compare(container, offset, range.getStartContainer(), range.getStartOffset());
		// relStart<=0 covers equality, so a point at the start is excluded when inclusiveStart is
		// false.
		if( relStart<0 || (!inclusiveStart && relStart<=0) ) {
			return false;
		}
		short relEnd = compare(range.getEndContainer(), range.getEndOffset(), container, offset);
		if( relEnd<0 || (!inclusiveEnd && relEnd<=0) ) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the point T is between or coincides with the points A and B.
	 * A must be before or equal to B.
	 * @param aContainer node of point A.
	 * @param aOffset offset of point A
	 * @param bContainer node of point B
	 * @param bOffset offset of point B
	 * @param tContainer node of point T
	 * @param tOffset offset of point T
	 * @return true if T lies between A and B.
	 */
	public static boolean isBetween(Node aContainer, int aOffset, Node bContainer, int bOffset, Node tContainer, int tOffset) {
		return compare(tContainer, tOffset, aContainer, aOffset)>=0 &&
			compare(bContainer, bOffset, tContainer, tOffset)>=0;
	}

	/**
	 * Returns true if the given point is strictly between the
	 * start and end boundary points of the given range.
	 * @param range the range to be checked. 
	 * @param point the point to be checked.
	 * @return true if range strictly contains point
	 */
	public static boolean strictlyContainsBoundaryPoint(Range range, DomPosition point) {
		return point!=null && strictlyContainsPoint( range, point.getContainer(), point.getOffset() );
	}

	public static boolean strictlyContainsPoint(Range range, Node container, int offset) {
		return range!=null &&
			compare( container, offset, range.getStartContainer(), range.getStartOffset() )>0 && 
			compare( range.getEndContainer(), range.getEndOffset(), container, offset )>0;
	}

	/**
	 * Compares the start point of the reference range with the start point of the
	 * given compareRange.
	 * @param reference the reference range
	 * @param compareRange the range to be compared
	 * @return result of the comparison
	 */
	public static short compareStarts(Range reference, Range compareRange) {
		return compare( reference.getStartContainer(), reference.getStartOffset(),
				compareRange.getStartContainer(), compareRange.getStartOffset() );
	}

	/**
	 * Compares the end point of the reference range with the end point of the
	 * given compareRange.
	 * @param reference the reference range
	 * @param compareRange the range to be compared
	 * @return result of the comparison
	 */
	public static short compareEnds(Range reference, Range compareRange) {
		return compare( reference.getEndContainer(), reference.getEndOffset(),
					compareRange.getEndContainer(), compareRange.getEndOffset() );
	}

	/**
	 * Selects the range with the earlier start boundary.
	 * @param aRange the first range
	 * @param bRange the second range
	 * @return aRange or bRange, whichever starts first, or null if the order is undefined
	 */
	public static Range selectEarlierStart(Range aRange, Range bRange) {
		short startRanged = compare(aRange.getStartContainer(),aRange.getStartOffset(),
				bRange.getStartContainer(),bRange.getStartOffset());
		// order undefined
		if( startRanged==-32768 ) {
			return null;
		}
		if( startRanged>0 ) {
			return bRange;
		}
		// else
		return aRange;
	}

	/**
	 * Selects the range with the later start boundary.
	 * @param aRange the first range
	 * @param bRange the second range
	 * @return aRange or bRange, whichever starts later, or null if the order is undefined
	 */
	public static Range selectLaterStart(Range aRange, Range bRange) {
		short startRanged = compare(aRange.getStartContainer(),aRange.getStartOffset(),
				bRange.getStartContainer(),bRange.getStartOffset());
		// order undefined
		if( startRanged==-32768 ) {
			return null;
		}
		if( startRanged<0 ) {
			return bRange;
		}
		// else
		return aRange;
	}

	/**
	 * Selects the range with the earlier end boundary.
	 * @param aRange the first range
	 * @param bRange the second range
	 * @return aRange or bRange, whichever ends first
	 */
	public static Range selectEarlierEnd(Range aRange, Range bRange) {
		// Unlike the start selectors, an undefined order (-32768) is not checked here; being
		// negative, it makes this return aRange.
		short endRanged = compare(aRange.getEndContainer(),aRange.getEndOffset(),
				bRange.getEndContainer(),bRange.getEndOffset());
		if( endRanged>0 ) {
			return bRange;
		}
		// else
		return aRange;
	}

	/**
	 * Selects the range with the later end boundary.
	 * @param aRange the first range
	 * @param bRange the second range
	 * @return aRange or bRange, whichever ends later
	 */
	public static Range selectLaterEnd(Range aRange, Range bRange) {
		// An undefined order (-32768) is negative and therefore selects bRange here.
		short endRanged = compare(aRange.getEndContainer(),aRange.getEndOffset(),
				bRange.getEndContainer(),bRange.getEndOffset());
		if( endRanged<0 ) {
			return bRange;
		}
		// else
		return aRange;
	}

	/**
	 * Treats the node as the span from (parent, index) to (parent, index+1) and classifies the
	 * range against it, so a range that only touches the node gives NO_OVERLAP.
	 */
	public static short compareWithNode( Range range, Node node) {
		if( range==null || node==null ) {
			return NO_OVERLAP;
		}
		int offset = NodeUtils.getIndex(node);
		Node parent = node.getParentNode();
		return compareBoundaries(
				range.getStartContainer(), range.getStartOffset(),
				range.getEndContainer(), range.getEndOffset(),
				parent, offset, parent, offset+1 );
	}

	/**
	 * Compares the span between the given points with the span covering bNode.
	 * @param aStartNode node of the start point
	 * @param aStartOffset offset of the start point
	 * @param aEndNode node of the end point
	 * @param aEndOffset offset of the end point
	 * @param bNode the node used as boundaries of the span to compare with.
	 * @return one of the overlap constants of this class
	 */
	public static short compareToNodeSpan(Node aStartNode, int aStartOffset, Node aEndNode, int aEndOffset, Node bNode) {
		if( bNode==null ) {
			return NO_OVERLAP;
		}
		int offset = NodeUtils.getIndex(bNode);
		Node parent = bNode.getParentNode();
		return compareBoundaries(aStartNode, aStartOffset, aEndNode, aEndOffset, parent, offset, parent, offset+1 );
	}

	/**
	 * Classifies aRange against bRange using the overlap constants; a null range gives NO_OVERLAP.
	 */
	public static short compareRanges( Range aRange, Range bRange) {
		if( aRange==null || bRange==null ) {
			return NO_OVERLAP;
		}
		return
			compareBoundaries(
				aRange.getStartContainer(), aRange.getStartOffset(),
				aRange.getEndContainer(), aRange.getEndOffset(),
				bRange.getStartContainer(), bRange.getStartOffset(), 
				bRange.getEndContainer(), bRange.getEndOffset() );
	}

	/**
	 * Returns one of the overlap constants for span a against span b; a null container or nodes
	 * with no defined order give NO_OVERLAP.
	 */
	public static short compareBoundaries(	Node aStartContainer, int aStartOffset, Node aEndContainer, int aEndOffset, 
													Node bStartContainer, int bStartOffset, Node bEndContainer, int bEndOffset ) {
		if( aStartContainer==null || aEndContainer==null || bStartContainer==null || bEndContainer==null ) {
			return NO_OVERLAP;
		}
		// Comparing a's start with b's end: anything but -1 (after, equal, or the -32768
		// undefined-order value for different trees) means no overlap, so ranges that merely touch
		// are NO_OVERLAP.
		short startStart = compare(aStartContainer, aStartOffset, bEndContainer, bEndOffset);
		if (startStart != -1) {
			return NO_OVERLAP; //a-->
		}
		// Comparing a's end with b's start: a must end strictly after b starts; touching, earlier
		// or undefined order gives NO_OVERLAP.
		short endStart = compare(aEndContainer, aEndOffset, bStartContainer, bStartOffset);
		if (endStart != 1) {
			return NO_OVERLAP; //b-->
		}
		// Despite the name this compares start with start; together with endEnd it picks one of
		// the containment or partial-overlap cases below.
		short startEnd = compare(aStartContainer, aStartOffset, bStartContainer, bStartOffset);
		if (startEnd == -32768) {
			return NO_OVERLAP; //different trees
		}
		short endEnd = compare(aEndContainer, aEndOffset, bEndContainer, bEndOffset);
		if (endEnd == -32768) {
			return NO_OVERLAP; //different trees
		}
		// The order of these tests matters: EQUAL must be checked before CONTAINED, because
		// CONTAINED also accepts both comparisons being 0.
		if( startEnd==0 && endEnd==0 ) {
			return EQUAL;
		}
		// Here "CONTAINED" means a's start is at or before b's start and a's end at or after b's
		// end, so a covers b; merge() relies on this reading when it returns its second argument
		// for this value.
		if( startEnd<=0 && endEnd>=0 ) {
			return CONTAINED;
		}
		// endStart is always 1 at this point, so this reduces to startEnd<=0 with endEnd<0: a
		// starts first and ends inside b.
		if( startEnd<=0 && endStart>0) {
			return OVERLAP_END;
		}
		// startStart is always -1 here, so this reduces to endEnd>=0 with startEnd>0: a starts
		// inside b and ends at or after b's end.
		if( startStart<0 && endEnd>=0 ) {
			return OVERLAP_START;
		}
		// Only startEnd>0 with endEnd<0 remains, meaning a lies strictly inside b.
		return CONTAINS;
	}

	/**
	 * Collect all nodes within the given range, in document order.
	 * @param range a range supporting boundary points
	 * @return a list, or null if range is null.
	 */
	public static ArrayList<Node> collectNodes(Range range) {
		return collectNodesOptionally(range, false);
	}

	public static ArrayList<Node> collectNodesOptionally(Range range, boolean optional) {
		return collectNodesNamedFiltered(range, "", optional);
	}

	public static ArrayList<Node> collectNodesNamed(Range range, String name) {
		return collectNodesNamedFiltered(range,name, false);
	}

	/**
	 * An empty name matches every node. The start container is the first candidate unless it is a
	 * document fragment, in which case the walker's first node is used. Duplicates are dropped
	 * with a linear search, so the cost grows quadratically with the number of nodes.
	 */
	public static ArrayList<Node> collectNodesNamedFiltered(Range range, String name, boolean optional) {
		ArrayList<Node> nodes = null;
		if( range!=null && name!=null ) {
			nodes = new ArrayList<Node>();
			RangeWalker walker = new RangeWalker(range,optional);
			Node node = range.getStartContainer();
			if( node!=null && node.getNodeType()==Node.DOCUMENT_FRAGMENT_NODE ) {
				node = walker.nextNode();
			}
			while( node!=null ) {
				// An empty name acts as a wildcard.
				if (name.length() < 1 || name.equals(node.getNodeName())) {
					if (!nodes.contains(node)) {
						nodes.add(node);
					}
				}
				node = walker.nextNode();
			}
		}
		return nodes;
	}

	/**
	 * Collect all nodes that are named with one of the given names. 
	 * Search only the nodes that are within the given range, in document order.
	 * @param range the range to search
	 * @param names the names to search
	 * @return a list or null if range is null.
	 */
	public static ArrayList<Node> collectNodesNamedAny(Range range, String[] names) {
		ArrayList<Node> nodes = null;
		if( range!=null ) {
			nodes = new ArrayList<Node>();
			RangeWalker walker = new RangeWalker(range);
			Node node = walker.nextNode();
			while( node!=null ) {
				// names must not be null and must hold no null entries; both would throw. Each
				// node is added at most once, even when several names match it.
				for (int i = 0; i < names.length; i++) {
					String name = names[i];
					if( name.equals( node.getNodeName() ) ) {
						if (!nodes.contains(node)) {
							nodes.add(node);
						}
					}
				}
				node = walker.nextNode();
			}
		}
		return nodes;
	}

	/**
	 * Collect all text nodes within the given range, in document order.
	 * @return a list of text nodes, or null if range is null.
	 */
	public static ArrayList collectTextNodes(Range range) {
		return collectNodesNamed(range, "#text");
	}

	/**
	 * Collect ranges over the portions of text nodes that lie within the given range,
	 * starting at the given node and continuing with its descendants and following siblings.
	 * @return a new list of ranges.
	 */
	public static ArrayList collectTextPortions(Node node, Range range) {
		// Recurses first into the first overlapping child and then into the next overlapping
		// sibling, so results come out in document order. Recursion depth grows with the number of
		// siblings as well as tree depth.
		ArrayList list = new ArrayList();
		if( node!=null && range!=null && compareWithNode(range,node)!=NO_OVERLAP ) {
			if (node.getNodeType()==Node.TEXT_NODE) {
				int from = 0;
				int to = 0;
				// Offsets apply only when the range boundary lies in this text node itself;
				// otherwise the whole text from 0 to its length is taken.
				if( range.getStartContainer().equals(node) )
					from = range.getStartOffset();
				if( range.getEndContainer().equals(node) )
					to = range.getEndOffset();
				else
					to = node.getNodeValue().length();
				list.add(new LazyRange(node, from, node, to));
			}
			// skip children outside the range
			Node child = node.getFirstChild();
			while( child!=null && compareWithNode(range, child)==NO_OVERLAP ) {
				child = child.getNextSibling();
			}
			if( child!=null ) {
				list.addAll(collectTextPortions(child,range));
			}
			child = node.getNextSibling();
			while( child!=null && compareWithNode(range, child)==NO_OVERLAP ) {
				child = child.getNextSibling();
			}
			if( child!=null ) {
				list.addAll(collectTextPortions(child,range));
			}
		}
		return list;
	}
	
	public static ArrayList collectNamedNodes( Node node, Range range, String name ) {
		ArrayList list = new ArrayList();
		if( node!=null && range!=null && name!=null && compareWithNode(range,node)!=NO_OVERLAP ) {
			if (node.getNodeName().equals(name)) {
				list.add(node);
			}
			Node child = node.getFirstChild();
			while( child!=null && compareWithNode(range, child)==NO_OVERLAP ) {
				child = child.getNextSibling();
			}
			if( child!=null ) {
				list.addAll(collectNamedNodes(child,range, name));
			}
			child = node.getNextSibling();
			while( child!=null && compareWithNode(range, child)==NO_OVERLAP ) {
				child = child.getNextSibling();
			}
			if( child!=null ) {
				list.addAll(collectNamedNodes(child,range,name));
			}
		}
		return list;
	}

	public static ArrayList collectNodesNamedIn( Node node, Range range, String[] names ) {
		ArrayList list = new ArrayList();
		if( node!=null && range!=null && names!=null && names.length>=1 && compareWithNode(range,node)!=NO_OVERLAP ) {
			String nodeName = node.getNodeName();
			for (int i = 0; i < names.length; i++) {
				// A node is added once for each matching entry, so duplicate names in the array
				// give duplicate entries in the list.
				if (nodeName.equals(names[i])) {
					list.add(node);
				}
			}
			Node child = node.getFirstChild();
			while( child!=null && compareWithNode(range, child)==NO_OVERLAP ) {
				child = child.getNextSibling();
			}
			if( child!=null ) {
				list.addAll(collectNodesNamedIn(child,range, names));
			}
			child = node.getNextSibling();
			while( child!=null && compareWithNode(range, child)==NO_OVERLAP ) {
				child = child.getNextSibling();
			}
			if( child!=null ) {
				list.addAll(collectNodesNamedIn(child,range,names));
			}
		}
		return list;
	}

	/**
	 * Includes every node that overlaps the range, even one that overlaps only partly, such as an
	 * ancestor.
	 */
	public static ArrayList collectNodesInRange( Node node, Range range ) {
		ArrayList list = new ArrayList();
		if( node!=null && range!=null && compareWithNode(range,node)!=NO_OVERLAP ) {
			list.add(node);
			Node child = node.getFirstChild();
			while( child!=null && compareWithNode(range, child)==NO_OVERLAP ) {
				child = child.getNextSibling();
			}
			if( child!=null ) {
				list.addAll(collectNodesInRange(child,range));
			}
			child = node.getNextSibling();
			while( child!=null && compareWithNode(range, child)==NO_OVERLAP ) {
				child = child.getNextSibling();
			}
			if( child!=null ) {
				list.addAll(collectNodesInRange(child,range));
			}
		}
		return list;
	}


	/**
	 * Splits range <code>base</code> at the boundaries of range <code>subtract</code>.
	 * Does not affect the source ranges.
	 * 
	 * @param base the base range to subtract from. 
	 * @param subtract the range to subtract
	 * @return an array of three elements: the part of <code>base</code> before
	 * <code>subtract</code>, the part covered by <code>subtract</code> and the part after it.
	 * Missing or collapsed parts are null.
	 */
	public static Range[] subtractRange(Range base, Range subtract) {
		Range[] result = new Range[3];

		// Collect boundary data
		Node aStart = base.getStartContainer();
		Node aEnd = base.getEndContainer();
		Node bStart = subtract.getStartContainer();
		Node bEnd = subtract.getEndContainer();
		int aStartOffset = base.getStartOffset();
		int aEndOffset = base.getEndOffset();
		int bStartOffset = subtract.getStartOffset();
		int bEndOffset = subtract.getEndOffset();

		// Compare ranges
		short parent = DomPosition.compare(aStart, aStartOffset, bStart, bStartOffset);
		short child = DomPosition.compare(aEnd, aEndOffset, bEnd, bEndOffset);

		// parent>-1 means base starts at or after subtract's start, and child<1 means base ends at
		// or before subtract's end, so subtract covers base entirely.
		if (parent > -1 && child < 1) {
			// subtract range covers base range
			result[0] = null;
			result[1] = base;
			result[2] = null;

		} else if (parent < 1 && child > -1) {
			// base range covers subtract range

			if (parent == -1 && child == 0) {
				// same end boundary: residue on the left
				result[0] = new LazyRange(aStart, aStartOffset, bStart, bStartOffset);
				result[1] = new LazyRange(bStart, bStartOffset, aEnd, aEndOffset);
				result[2] = null;

			} else if (parent == -1 && child == 1) {
				// subtract range is interior to base range: residues on both sides
				result[0] = new LazyRange(aStart, aStartOffset, bStart, bStartOffset);
				result[1] = subtract;
				result[2] = new LazyRange(bEnd, bEndOffset, aEnd, aEndOffset);

			} else {
				// same start boundary: residue on the right
				result[0] = null;
				result[1] = new LazyRange(aStart, aStartOffset, bEnd, bEndOffset);
				result[2] = new LazyRange(bEnd, bEndOffset, aEnd, aEndOffset);
			}

		} else if (parent == child) {
			short startEnd = DomPosition.compare(aStart, aStartOffset, bEnd, bEndOffset);
			short endStart = DomPosition.compare(aEnd, aEndOffset, bStart, bStartOffset);

			// Only partial overlap remains: the start-to-end and end-to-start comparisons differ
			// and neither boundary touches, since touching or disjoint ranges have no common part.
			if (startEnd != endStart && startEnd != 0 && endStart != 0) {
				// partial overlap
				if (parent == -1) {
					// base range overlaps the start of the subtract range
					result[0] = new LazyRange(aStart, aStartOffset, bStart, bStartOffset);
					result[1] = new LazyRange(bStart, bStartOffset, aEnd, aEndOffset);
					result[2] = null;

				} else {
					// base range overlaps the end of the subtract range
					result[0] = null;
					result[1] = new LazyRange(aStart, aStartOffset, bEnd, bEndOffset);
					result[2] = new LazyRange(bEnd, bEndOffset, aEnd, aEndOffset);
				}

			} else {
				// no overlap
				result[0] = null;
				result[1] = null;
				result[2] = null;
			}
		}
		// Pieces whose start equals their end are set to null; for example, base [0,5] minus [0,5]
		// keeps only result[1].
		for( int i=0; i<result.length; i++ ) {
			if( (result[i]!=null) && (result[i].getCollapsed()) ) {
				// purge collapsed ranges
				result[i] = null;
			}
		}
		return result;
	}

	/**
	 * Computes the range covering both ranges a and b if they overlap or touch.
	 * 
	 * @param	a	The first range
	 * @param	b	The second range
	 * @return	a or b if it covers the other one, a new range
	 * from the earlier start to the later end if the ranges overlap
	 * partially or touch, and null otherwise.
	 */
	public static Range commonPart(Range a, Range b) {
		// Collect boundary data
		Node aStart = a.getStartContainer();
		Node aEnd = a.getEndContainer();
		Node bStart = b.getStartContainer();
		Node bEnd = b.getEndContainer();
		int aStartOffset = a.getStartOffset();
		int aEndOffset = a.getEndOffset();
		int bStartOffset = b.getStartOffset();
		int bEndOffset = b.getEndOffset();

		// Compare ranges
		short parent = DomPosition.compare(aStart, aStartOffset, bStart, bStartOffset);
		short child = DomPosition.compare(aEnd, aEndOffset, bEnd, bEndOffset);

		// a covers b when a starts at or before b and ends at or after it.
		if (parent == 0 && (child == 0 || child == 1) || parent == -1 && (child == 1 || child == 0)) {
			// a covers b
			return a;
		}
		if (parent == 1 && (child == -1 || child == 0) || parent == 0 && child == -1) {
			// b covers a
			return b;
		}
		// a starts after b and ends after it; they join only if a starts at or before b's end, so
		// touching ranges count as well.
		if (parent == 1 && child == 1) {
			// ask for abuts
			short complexAbut = DomPosition.compare(aStart, aStartOffset, bEnd, bEndOffset);
			if (complexAbut == -1 || complexAbut == 0) {
				return new LazyRange(bStart, bStartOffset, aEnd, aEndOffset);
			}
		} else if (parent == -1 && child == -1) {
			// ask for abuts
			short complexAbut = DomPosition.compare(aEnd, aEndOffset, bStart, bStartOffset);
			if (complexAbut == 1 || complexAbut == 0) {
				return new LazyRange(aStart, aStartOffset, bEnd, bEndOffset);
			}
		}
		return null;
	}
	/**
	 * Returns true if the start containers and offsets of both ranges
	 * are equal.
	 * @param a the first range to compare
	 * @param b the second range to compare
	 * @return true if the start containers and offsets of both ranges
	 * are equal.
	 */
	public static boolean hasSameStart(Range a, Range b) {
		// Containers are compared by identity and offsets directly; points that are equivalent but
		// expressed in different containers count as different.
		return (a != null) && (b != null) && (a.getStartContainer() == b.getStartContainer()) && (a.getStartOffset() == b.getStartOffset());
	}

	/**
	 * Returns true if the end containers and offsets of both ranges
	 * are equal.
	 * @param a the first range to compare
	 * @param b the second range to compare
	 * @return true if the end containers and offsets of both ranges
	 * are equal.
	 */
	public static boolean hasSameEnd(Range a, Range b) {
		return (a != null) && (b != null) && (a.getEndContainer() == b.getEndContainer()) && (a.getEndOffset() == b.getEndOffset());
	}

	public static void detachAll(List rangeList) {
		if (rangeList != null) {
			int size = rangeList.size();
			for (int i = 0; i < size; i++) {
				Object each = rangeList.get(i);
				if (each instanceof Range) {
					((Range) each).detach();
				}
			}

		}
	}

	/**
	 * Sets both boundary points of top equal to the corresponding
	 * boundary points of src. Low-level method, no compatibility
	 * check is done.
	 */
	public static void assignBounds(Range top, Range src) {
		if (top != null && src != null) {
			top.setStart(src.getStartContainer(), src.getStartOffset());
			top.setEnd(src.getEndContainer(), src.getEndOffset());
		}
	}

	public static DomPosition getStartPoint( Range range ) {
		// A LazyRange hands out its own boundary object; for other ranges a new DomPosition is
		// built.
		if( range instanceof LazyRange ) {
			return ((LazyRange)range).getStartBoundary();
		}
		// else
		return new DomPosition(range.getStartContainer(), range.getStartOffset());
	}

	public static DomPosition getEndPoint( Range range ) {
		if( range instanceof LazyRange ) {
			return ((LazyRange)range).getEndBoundary();
		}
		// else
		return new DomPosition(range.getEndContainer(), range.getEndOffset());
	}

	public static void setBoundaryPoint( Range range, DomPosition boundary, boolean start ) {
		if( range==null || boundary==null ) {
			return;
		}
		if( start ) {
			range.setStart(boundary.getContainer(), boundary.getOffset());
		} else {
			range.setEnd(boundary.getContainer(), boundary.getOffset());
		}
	}

	public static Node getBoundaryNode(Range range, boolean start, boolean before) {
		if( range!=null ) {
			if( before ) {
				if( start ) {
					return DomPosition.nodeBefore( range.getStartContainer(), range.getStartOffset() );
				} else {
					return DomPosition.nodeBefore( range.getEndContainer(), range.getEndOffset() );
				}
			} else {
				if( start ) {
					return DomPosition.nodeAt( range.getStartContainer(), range.getStartOffset() );
				} else {
					return DomPosition.nodeAt( range.getEndContainer(), range.getEndOffset() );
				}
			}
		}
		return null;
	}

	/**
	 * Returns true if the start and end containers of the specified range
	 * are the same node.
	 * @param range a range for which both boundaries are available
	 * @return true if both boundaries of range lie in the same container
	 */
	public static boolean isCollapsedAtNode( Range range ) {
		if( range!=null ) {
			Node container = range.getStartContainer();
			return container==range.getEndContainer() && container!=null;
		} else {
			return false;
		}
	}

	/**
	 * Returns the common container of both boundaries
	 * (valid only if isCollapsedAtNode() returned true).
	 * @param range the range for which both boundaries are available
	 * @return the common container, or null if the containers differ.
	 */
	public static Node getCollapsedNode( Range range ) {
		if( isCollapsedAtNode(range) ) {
			return range.getStartContainer();
		}
		// else
		return null;
	}

	/**
	 * Returns true if the start and end containers of the specified range are
	 * the same text or cdata node.
	 * @param range a range for which both boundaries are available
	 * @return true if both boundaries of range lie in the same text or cdata node
	 */
	public static boolean isCollapsedInText( Range range ) {
		if( range!=null ) {
			Node container = range.getStartContainer();
			return container==range.getEndContainer() && container!=null &&
				((container.getNodeType()==Node.TEXT_NODE) || (container.getNodeType()==Node.CDATA_SECTION_NODE));
		} else {
			return false;
		}
	}

	/**
	 * Returns the node that contains the text
	 * (valid only if isCollapsedInText() returned true).
	 * @param range the range for which both boundaries are available
	 * @return the text or cdata container, or null if there is none.
	 */
	public static CharacterData getTextContainer( Range range ) {
		if( isCollapsedInText(range) ) {
			return (CharacterData)range.getStartContainer();
		}
		// else
		return null;
	}

	/**
	 * Return the text that is between the start and end offset of selection.
	 * If both boundaries are not in the same text node, null is returned.
	 */
	public static String getSelectedText(Range selection) {
		String returnString = null;
		CharacterData container = getTextContainer(selection); 
		if (container != null) {
			int startOffset = selection.getStartOffset();
			int endOffset = selection.getEndOffset();
			// Offsets are swapped when they are reversed, so the substring bounds stay ordered;
			// for example, start 7 and end 3 gives data[3,7).
			if (startOffset > endOffset) {
				returnString = container.getData().substring(endOffset, startOffset);
			} else {
				returnString = container.getData().substring(startOffset, endOffset);
			}
		}
		return returnString;
	}

	public static boolean isSingleElementSelected(Range range) {
		boolean isSingleElement = false;
		if( range!=null ) {
			Node container = range.getStartContainer();
			if (container == range.getEndContainer() && container != null) {
				if ( (container.getNodeType() != Node.TEXT_NODE) && (container.getNodeType() != Node.CDATA_SECTION_NODE) ) {
					// Element containers only: exactly one child lies between the offsets, in
					// either order.
					isSingleElement = Math.abs(range.getEndOffset()-range.getStartOffset())==1;
				}
			}
		}
		return isSingleElement;
	}

	public static Node getSelectedElement(Range range) {
		if( isSingleElementSelected(range) ) {
			// A negative trail means reversed offsets, so the child is taken at the smaller
			// offset, the end offset.
			int trail = range.getEndOffset()-range.getStartOffset();
			if( trail==1 ) {
				return NodeUtils.getChildAt(range.getStartContainer(),range.getStartOffset());
			} else if( trail==-1 ) {
				return NodeUtils.getChildAt(range.getEndContainer(),range.getEndOffset());
			}
		}
		return null;
	}

	/**
	 * Returns true if the specified range starts in the parent before its end container
	 * and ends at offset 0 of that end container.
	 * @param range a range for which both boundaries are available
	 * @return true if range selects the leading edge of its end container
	 */
	public static boolean isTrailingChildSelected( Range range ) {
		if( range!=null ) {
			Node last = range.getEndContainer();
			if( last!=null ) {
				Node container = last.getParentNode();
				return container!=null && container==range.getStartContainer() &&
						range.getStartOffset()==NodeUtils.getIndex(last) && range.getEndOffset()==0;
			}
		} 
		return false;
	}

	/**
	 * Gets the end container.  Valid only if
	 * isTrailingChildSelected() returned true.
	 * @param range a range for which both boundaries are available
	 * @return the end container, or null
	 */
	public static Node getTrailingChild( Range range ) {
		if( isTrailingChildSelected(range) ) {
			return range.getEndContainer();
		} else {
			return null;
		}
	}

	/**
	 * Returns true if the specified range starts at the end of its start container
	 * and ends in the parent right after that container.
	 * @param selection a range for which both boundaries are available
	 * @return true if selection selects the trailing edge of its start container
	 */
	public static boolean isLeadingChildSelected( Range selection ) {
		if( selection!=null ) {
			Node first = selection.getStartContainer();
			if( first!=null ) {
				Node container = first.getParentNode();
				if( container!=null && container==selection.getEndContainer() &&
						selection.getEndOffset()==NodeUtils.getIndex(first)+1 &&
						selection.getStartOffset()==DomPosition.nodeLength( first ) ) {
					return true;
				}
			}
		} 
		return false;
	}

	public static Node getLeadingChild( Range range ) {
		if( isLeadingChildSelected(range) ) {
			return range.getStartContainer();
		} else {
			return null;
		}
	}

	/**
	 * Returns true if isTrailingChildSelected() or isLeadingChildSelected() is true.
	 * @param range a range for which both boundaries are available
	 * @return true if range selects an edge of a child node
	 */
	public static boolean isSingleChildSelected( Range range ) {
		return isTrailingChildSelected(range) || 
			isLeadingChildSelected(range);
	}

	public static Node getSelectedChild( Range range ) {
		Node child;
		if( (child=getTrailingChild(range)) != null || (child=getLeadingChild(range)) != null ) {
			return child;
		} else {
			return null;
		}
	}

	/**
	 * Returns true if and only if the given range selects the whole content of a node.
	 * This means that both container nodes are the same, the start offset is 0
	 * and the end offset is the length of the node.
	 */
	public static final boolean selectsWholeNode(Range range) {
		return getWholeSelectedNode(range) != null;
	}

	public static final Node getWholeSelectedNode(Range range) {
		if (range != null) {
			Node container = range.getStartContainer();
			if (container == range.getEndContainer()) {
				if (range.getStartOffset() == 0 && range.getEndOffset() == DomPosition.nodeLength(container)) {
					return container;
				}
			}
		}
		return null;
	}

	public static ArrayList<Node> getChildNodesInRange(Range range) {
		if( range==null ) {
			return null;
		}
		Node parent = range.getStartContainer();
		Node pr2 = range.getEndContainer();
		int first = range.getStartOffset();
		int last = range.getEndOffset();
		// The offsets must satisfy 0 <= first < last <= child count, so an empty or reversed span
		// returns null rather than an empty list.
		if( parent!=null && parent==pr2 && !NodeUtils.isTextOrCDATA(parent) && first>=0 && first<last &&
				last<=parent.getChildNodes().getLength() ) {
			ArrayList<Node> children = new ArrayList<Node>();
			for( int i=first; i<last; i++ ) {
				// getChildNodes() is called on each pass because it is a live list; removing
				// children during iteration would shift the indices.
				children.add( parent.getChildNodes().item(i) );
			}
			return children;
		}
		// else
		return null;
	}

	

	public static final Document getOwnerDocument(Range range) {
		if (range != null) {
			Document a = NodeUtils.getOwnerDocumentOrSelf(range.getStartContainer());
			Document b = NodeUtils.getOwnerDocumentOrSelf(range.getEndContainer());
			// Containers in two different documents give null; if only one side resolves to a
			// document, that document is returned.
			return (a != null && b != null) ? (a == b ? a : null) : (a != null ? a : b);
		}
		return null;
	}

	public static Node getCommonAncestor(Range[] ranges) {
		if (ranges != null && ranges.length > 0) {
			// Every entry must be non-null; a null entry throws. The result is narrowed pairwise
			// by the common ancestor of each range's common container.
			Node result = ranges[0].getCommonAncestorContainer();
			for (int i = 1; i < ranges.length; i++) {
				result = NodeUtils.getCommonAncestor(ranges[i].getCommonAncestorContainer(), result);
			}
			return result;
		} else {
			return null;
		}
	}

}
