package com.dallator.util.dom;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The range helpers of {@link RangeToolkit} under the names that the editor framework of this part
 * calls.
 */
public class DomDisplayUtils extends RangeToolkit {

	/** The node that the range selects as a whole (its boundaries one offset apart), else null. */
	public static Node nodeOf(final Range range) {
		return getSingleNodeFragmentNode(range);
	}

	public static Node getSelectedNode(final Range range) {
		return getSingleNodeFragmentNode(range);
	}

	public static Node getRangeNode(final Range range) {
		return getSingleNodeFragmentNode(range);
	}

	public static Node getSingleNode(final Range range) {
		return getSingleNodeFragmentNode(range);
	}

	public static Node getElement(final Range range) {
		return getSingleNodeFragmentNode(range);
	}

	public static Node getBlockNode(final Range range) {
		return getSingleNodeFragmentNode(range);
	}

	public static boolean isSingleNodeRange(final Range range) {
		return isSingleNodeFragment(range);
	}

	/** The container of a range whose boundaries lie in the same node, else null. */
	public static Node getContainerNode(final Range range) {
		return getFragmentNode(range);
	}

	public static boolean isSingleContainerRange(final Range range) {
		return isFragment(range);
	}

	public static boolean isTextRange(final Range range) {
		return isTextOrCDATAFragment(range);
	}

	public static String getRangeText(final Range range) {
		return getTextOrCDATAFragmentContent(range);
	}

	public static Document getRootNode(final Range range) {
		return getOwnerDocument(range);
	}

	public static Document getDocument(final Range range) {
		return getOwnerDocument(range);
	}

	public static Range intersect(final Range range1, final Range range2) {
		return intersection(range1, range2);
	}

	/** The part of range1 that lies in range2, written into target; null when they don't meet. */
	public static Range restrictToBlock(final Range range1, final Range range2, final Range target) {
		return intersection(range1, range2, target);
	}

	public static boolean containsPoint(final Range range, final Node container, final int offset) {
		return contains(range, container, offset);
	}

	public static boolean containsPoint(final Range range, final BoundaryPoint point) {
		return contains(range, point);
	}

	public static boolean containsBoundary(final Range range, final BoundaryPoint point) {
		return containsBoundaryPoint(range, point);
	}

	public static boolean coversBoundary(final Range range, final Node container, final int offset, final boolean includeStart,
			final boolean includeEnd) {
		return contains(range, container, offset, includeStart, includeEnd);
	}

	public static boolean rangesContain(final Range[] ranges, final Node node) {
		return containsNode(ranges, node);
	}

	public static short relationOf(final Range range1, final Range range2) {
		return compareRanges(range1, range2);
	}

	public static short compareNode(final Range range, final Node node) {
		return nodeRelated(range, node);
	}

	/** The parts of range1 before and after range2 (entries 0 and 2 of {@link #splitRange}). */
	public static Range[] subtractRange(final Range range1, final Range range2) {
		final Range[] parts = splitRange(range1, range2);
		return parts == null ? null : new Range[] { parts[0], parts[2] };
	}

	@SuppressWarnings("rawtypes")
	public static ArrayList nodesIn(final Range range) {
		return getAllNodes(range);
	}

	/** The nodes from the start to the end of the node range, in document order. */
	public static ArrayList<Node> nodesIn(final NodeRange range) {
		final ArrayList<Node> nodes = new ArrayList<Node>();
		Node node = range.getStart();
		while (node != null) {
			nodes.add(node);
			if (node == range.getEnd()) {
				break;
			}
			Node next = node.getFirstChild();
			while (next == null && node != null) {
				next = node.getNextSibling();
				node = node.getParentNode();
			}
			node = next;
		}
		return nodes;
	}

	@SuppressWarnings("rawtypes")
	public static ArrayList nodesInRange(final Range range) {
		return getAllNodes(range);
	}

	@SuppressWarnings("rawtypes")
	public static ArrayList getTextNodes(final Range range) {
		return getAllTextNodes(range);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList getCharacterDataNodes(final Range range) {
		return getAllTextNodes(range);
	}

	/** The processing instructions with the given target in the range. */
	@SuppressWarnings("rawtypes")
	public static ArrayList findProcessingInstructions(final Range range, final String target) {
		return getAllNodesByName(range, target);
	}

	/** Whether the range is attached to a document (not detached). */
	public static boolean isValidRange(final Range range) {
		if (range == null) {
			return false;
		}
		try {
			return range.getStartContainer() != null;
		} catch (final DOMException e) {
			return false;
		}
	}

	public static boolean isDisplayable(final Range range) {
		return isValidRange(range);
	}
}
