/*
 * Marks a stretch of a DOM tree by a pair of marker nodes, a start node and an end node, both
 * required to be non-null. Boundary points and ranges are filled by handing the matching node to a
 * PositionDescriptor or RangeDescriptor built from boolean preferences. contains turns the markers
 * into parent/offset boundaries and asks RangeToolkit whether a point falls inside. Equality and
 * hash code rest on node identity, and the two comparators order sections by their start or end
 * nodes.
 */
package com.dallator.util.dom;

import com.dallator.util.SystemToolkit;

import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A Section is a structure identifying a section of an XML document. Here we
 * use pairs of nodes to identify this section.
 */
public final class Section {
    /**
     * Shared stateless comparators; both arguments are cast to Section, so sorting anything else
     * throws ClassCastException.
     */
    public static final Comparator START_NODE_COMPARATOR = new StartNodeComparator();
    public static final Comparator END_NODE_COMPARATOR = new EndNodeComparator();

    private final Node startNode;
    private final Node endNode;
    private int hash;

	public Section(Node startNode, Node endNode) {
		if (startNode == null)
			throw new IllegalArgumentException("start node may not be null");
		if (endNode == null)
			throw new IllegalArgumentException("end node may not be null");

		this.startNode = startNode;
		this.endNode = endNode;
    }

	public Node getStartNode() {
	    return startNode;
    }

	public Node getEndNode() {
		return endNode;
	}

	public BoundaryPoint getBoundaryPoint(BoundaryPoint boundaryPoint,
                                          boolean isEnd,
                                          boolean forward) {
		// A null boundary point is returned as is. Otherwise the descriptor code is 2 when exactly
		// one of isEnd and forward is true and 1 otherwise: isEnd=true with forward=false gives 2,
		// and both true gives 1.
		return boundaryPoint != null ?
    			getBoundaryPoint(boundaryPoint,
                                 isEnd,
                                 new PositionDescriptor((isEnd ^ forward) ? 2 : 1)) :
                boundaryPoint;
	}

	public BoundaryPoint getBoundaryPoint(BoundaryPoint boundaryPoint,
                                          boolean isEnd,
                                          PositionDescriptor positionDescriptor) {
		// The end node is passed when isEnd is true, otherwise the start node. The same
		// boundaryPoint object that came in is returned, and it is untouched when the descriptor
		// is null.
		if (positionDescriptor != null)
    		positionDescriptor.getBoundaryPoint(boundaryPoint,
                                                isEnd ? endNode : startNode);
		return boundaryPoint;
	}

	public Range getRange(Range result,
                          boolean preferPreviousStart,
                          boolean preferPreviousEnd) {
		// Start and end codes are mapped opposite ways: preferPreviousStart=true gives start code
		// 2, but preferPreviousEnd=true gives end code 1. A null range is returned as null.
		return result != null ?
    			getRange(result,
                         new RangeDescriptor(
                                preferPreviousStart ? 2 : 1,
                                preferPreviousEnd ? 1 : 2)) :
                result;
	}

	public Range getRange(Range result, RangeDescriptor rangeDescriptor) {
		// The start boundary is set from startNode before the end boundary is set from endNode.
		// The passed range is returned, unchanged when the descriptor is null.
		if (rangeDescriptor != null) {
    		rangeDescriptor.getStartBoundaryPoint(result, startNode);
    		rangeDescriptor.getEndBoundaryPoint(result, endNode);
        }
		return result;
	}

	public boolean getCollapsed() {
		// True only when the end marker is the start marker's immediate next sibling, so that
		// nothing lies between them.
		return startNode != null && startNode.getNextSibling() == endNode &&
            endNode != null;
    }

	public Node getCommonAncestorContainer() {
		return DOMToolkit.getCommonAncestorContainer(startNode, endNode);
    }

	public Document getOwnerDocument() {
		Document sDocument = DOMToolkit.getOwnerDocument(startNode);
		Document eDocument = DOMToolkit.getOwnerDocument(endNode);
		// If both nodes report owners and these differ, the section spans documents and null is
		// returned. If only one owner is known, that one is used.
		if (sDocument != null && eDocument != null) {
			if (sDocument == eDocument)
				return sDocument;
			else
				return null;
		} else if (sDocument != null)
			return sDocument;
		else
			return eDocument;
	}

	public boolean contains(BoundaryPoint boundaryPoint,
                            boolean start,
                            boolean end) {
		if (boundaryPoint != null)
			return contains(boundaryPoint.getContainer(),
				boundaryPoint.getOffset(), start,end);
		else
			return false;
	}

	public boolean contains(Node container,
                            int offset,
                            boolean lockBetweenStart,
                            boolean lockBetweenEnd) {
		// Each marker becomes an offset in its parent. With lockBetweenStart the start sits just
		// after the start node, otherwise just before it. With lockBetweenEnd the end sits just
		// before the end node, otherwise just after it. For example, with start at child index 3
		// and end at index 7 of one parent, both locked give 4 to 7 and neither gives 3 to 8.
		if (container != null && startNode != null && endNode != null)
			return RangeToolkit.contains(
                startNode.getParentNode(),
                lockBetweenStart ?
                    DOMToolkit.indexOf(startNode) + 1 :
                    DOMToolkit.indexOf(startNode),
                endNode.getParentNode(),
                lockBetweenEnd ?
                    DOMToolkit.indexOf(endNode) :
                    DOMToolkit.indexOf(endNode) + 1,
                container,
                offset);
		else
			return false;
	}

	public boolean equals(Object object) {
		if (object == this)
			return true;
		else if (object instanceof Section) {
			Section section = (Section) object;
			// Nodes are compared by identity, so two sections over distinct but identical-looking
			// nodes are unequal.
			return section.startNode == startNode && section.endNode == endNode;
        } else
            return false;
    }

    public int hashCode() {
		// The hash is computed once as start*2011+end, so node hashes 5 and 7 give 10062. A result
		// of 0 is recomputed on every call.
		if (hash == 0) {
            if (startNode != null)
            	hash = startNode.hashCode();
            if (endNode != null)
            	hash = hash * 2011 + endNode.hashCode();
        }

		return hash;
    }

    public String toString() {
		StringBuffer buffer = new StringBuffer();
        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
		buffer.append("[");
        // Output is the class name followed by [start,end], where each node shows its name and
        // then =[attr,attr,...] when it has attributes.
        if (startNode != null) {
            buffer.append(startNode.getNodeName());
            if (startNode.hasAttributes()) {
                buffer.append("=[");
                NamedNodeMap attributes = startNode.getAttributes();
                buffer.append(attributes.item(0));
                for (int i = 1, s = attributes.getLength(); i < s; i++) {
                    buffer.append(",");
                    buffer.append(attributes.item(i));
                }
                buffer.append("]");
            }
        }
		buffer.append(",");
        if (endNode != null) {
            buffer.append(endNode.getNodeName());
            if (endNode.hasAttributes()) {
                buffer.append("=[");
                NamedNodeMap attributes = endNode.getAttributes();
                buffer.append(attributes.item(0));
                for (int i = 1, s = attributes.getLength(); i < s; i++) {
                    buffer.append(",");
                    buffer.append(attributes.item(i));
                }
                buffer.append("]");
            }
        }
		buffer.append("]");

		return buffer.toString();
    }

    // StartNodeComparator ===================================================
    ///////////////////////////////////////////////////////////////////////////
    static final class StartNodeComparator implements Comparator {
        // Comparator ========================================================
        ///////////////////////////////////////////////////////////////////////
        public int compare(Object o1, Object o2) {
            // Sections are ordered by comparing boundary points at offset 0 of their start nodes.
            return BoundaryPoint.compareBoundaryPoints(
                ((Section) o1).getStartNode(),
                0,
                ((Section) o2).getStartNode(),
                0);
        }
    }

    // EndNodeComparator =====================================================
    ///////////////////////////////////////////////////////////////////////////
    static final class EndNodeComparator implements Comparator {
        // Comparator ========================================================
        ///////////////////////////////////////////////////////////////////////
        public int compare(Object o1, Object o2) {
            // Same as the start comparator, but it uses the end nodes.
            return BoundaryPoint.compareBoundaryPoints(
                ((Section) o1).getEndNode(),
                0,
                ((Section) o2).getEndNode(),
                0);
        }
    }}
