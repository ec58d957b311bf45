package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * General purpose implementation for boundary point like objects.
 * Provides basic comparison and navigation for boundary points (in the
 * document tree). All methods are non-static, so this is mainly for ranges, or
 * range-likes, or range-comparators, etc.
 *
 */
public abstract class AbstractBoundaryPoint implements Comparable {

	/**
	 * Returns the container for this boundary point, the node containing the
	 * boundary, not neccesarily a real range container.
	 * @return the container node for the boundary point.
	 */
	public abstract Node getContainer();

	/**
	 * Returns this boundary point's offset.
	 * For the container node type this may be in characters for character
	 * container nodes like text nodes, or the child node index for node containers
	 * like elements.
	 * @return this boundary point's offset.
	 */
	public abstract int getOffset();

	/**
	 * Returns the first node in document order immediately after this boundary
	 * point.
	 * @return the first node <i>after</i> this boundary point, which may be
	 * <code>null</code>.
	 */
	public Node getFirstNodeAfter() {
		// The offset is read as a character index or a child index depending on the container
		// type; see isCharacterContainer and isNodeContainer.
		return BoundaryPoint.getFirstNodeAfter(getContainer(), getOffset());
	}

	/**
	 * Returns the first node in document order immediately before this boundary
	 * point.
	 * @return the first node <i>before</i> this boundary point, which may be
	 * <code>null</code>.
	 */
	public Node getFirstNodeBefore() {
		return BoundaryPoint.getFirstNodeBefore(getContainer(), getOffset());
	}

	/**
	 * Returns the first node in document order immediately before or after this
	 * boundary point.
	 * @param before if <code>true</code>, the node before this
	 * boundary point is returned, else the node after this boundary point.
	 * @return the first node <i>before</i> or <i>after</i> this boundary point,
	 * which may be <code>null</code>.
	 */
	public Node getFirstNode(boolean before) {
		if (before) {
			return getFirstNodeBefore();
		} else {
			return getFirstNodeAfter();
		}
	}

	/**
	 * Returns whether the container for this boundary point is a character
	 * container, each character data node is, comment nodes and processing
	 * instruction nodes, too.
	 * @return true if this boundary point's container node is a character
	 * container node, false if it is not or null.
	 */
	public boolean isCharacterOffset() {
		// A null container gives false, so a point that is neither character nor node offset is
		// possible, for example with a null container or a doctype.
		return isCharacterContainer(getContainer());
	}

	/**
	 * Returns whether the container for this boundary point is a node container,
	 * such as element, attribute, entity reference, document and fragment nodes.
	 */
	public boolean isNodeOffset() {
		return isNodeContainer(getContainer());
	}

	/**
	 * Compares this boundary point with another object.
	 * This method is to be used for comparison with <code>BoundaryPoint</code>
	 * instances. Other object types (or <code>null</code>) will not be handled.
	 * @param other the other boundary point to compare this one with.
	 * @return the relative position of this boundary point to the other one or
	 * <code>Short.MIN_VALUE</code> if the given object is not a
	 * <code>BoundaryPoint</code>.
	 */
	public int compareTo(Object other) {
		// Only BoundaryPoint instances are compared, not every AbstractBoundaryPoint, although
		// equals accepts any AbstractBoundaryPoint.
		if (other instanceof BoundaryPoint) {
			BoundaryPoint otherEnd = (BoundaryPoint) other;
			return BoundaryPoint.compareBoundaryPoints(getContainer(), getOffset(), otherEnd.getContainer(), otherEnd.getOffset());
		} else {
			// Short.MIN_VALUE stands for "not comparable", so callers have to check for it;
			// because it is negative, sorting code would read it as "less than".
			return Short.MIN_VALUE;
		}
	}

	/**
	 * Returns the hash code for this boundary point object.
	 * The hash code is computed from this boundary point's container node's hash
	 * code plus the node offset times 1021.
	 * @return the object's hash code.
	 * @see Object#hashCode()
	 */
	public int hashCode() {
		// Throws NullPointerException when the container is null. Example: a container hash of 10
		// with offset 2 gives 10 + 2042 = 2052; the arithmetic may wrap around without error.
		return getContainer().hashCode() + getOffset() * 1021;
	}

	/**
	 * Returns whether this boundary point is equal to the given object.
	 * This boundary point instance is considered equal to the given object, iff
	 * the object is the same instance, or if it is a boundary point with the same
	 * offset and the same container node object as this one.
	 * @param other the other object to test equality with this boundary point.
	 * @return if the other object is a boundary point equal to this boundary
	 * point.
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if (other instanceof AbstractBoundaryPoint) {
			AbstractBoundaryPoint otherEnd = (AbstractBoundaryPoint) other;
			// Containers are compared by identity, not by Node.isEqualNode, matching the
			// identity-based hash code of the container.
			return getOffset() == otherEnd.getOffset() && getContainer() == otherEnd.getContainer();
		} else {
			return false;
		}
	}

	/**
	 * Returns a debug string representation of this boundary point.
	 * The string contains the name of this object class, without the package
	 * prefix and with additional information about this boudary point's
	 * properties, that is the reference to the container node and the container
	 * node offset.
	 * @return a concise string description of this boundary point object.
	 */
	public String toString() {
		String classname = getClass().getName();
		// lastIndexOf returns -1 for a class in the default package, so the +1 keeps the whole
		// name.
		classname = classname.substring(classname.lastIndexOf(".") + 1);
		return new StringBuffer()
			.append(classname)
			.append("[container=").append(getContainer()).append(", offset=").append(getOffset())
		.append("]")
		.toString();
	}

	/**
	 * A static check for equality between to boundary points.
	 * As opposed to the regular <code>equals()</code> method, this static
	 * convenience method takes the boundary points parameters explicitely. The
	 * boundary points are considered equal if they have the same offsets and if
	 * they have the same containers.
	 * @param container the first boundary point's container.
	 * @param offset the first boundary point's offset.
	 * @param otherContainer the other boundary point's container.
	 * @param otherOffset the other boundary point's offset.
	 * @return if the boundary point values are equal.
	 * @see #equals(Object)
	 */
	public static final boolean equals(Node container, int offset, Node otherContainer, int otherOffset) {
		// Same rule as the instance equals: offsets must match and containers must be the same
		// object.
		return offset == otherOffset && container == otherContainer;
	}

	/**
	 * A convenience check whether the given object type is a character container.
	 * Specifically, character data nodes are <i>character container nodes</i>, that
	 * is text nodes, CDATA sections, comment nodes and processing instruction
	 * nodes. Further, node offsets into a character data container node are given
	 * in characters, not in child node indices as in element container nodes.
	 * @param container the container instance to test.
	 * @return true, if the given container is a character container node, else
	 * false.
	 */
	public static boolean isCharacterContainer(Node container) {
		if (container != null) {
			switch (container.getNodeType()) {
				// These are the node types whose offsets count characters, whether or not they are
				// Text.
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
				case Node.COMMENT_NODE:
				case Node.PROCESSING_INSTRUCTION_NODE:
					return true;
			}
		}
		return false;
	}

	/**
	 * A convenience check whether the given object type is a node container.
	 * Specifically, element nodes, attribute nodes, entity reference nodes,
	 * document nodes and document fragment nodes are
	 * <i>node container nodes</i>. Further, node offsets into a node container
	 * container are given
	 * in child node indices, not in characters as in character data container
	 * nodes.
	 * @param container the container instance to test.
	 * @return true, if the given container is a node container node, else
	 * false.
	 */
	public static boolean isNodeContainer(Node container) {
		if (container != null) {
			switch (container.getNodeType()) {
				// Doctype, entity and notation nodes appear in neither list, so both checks return
				// false for them.
				case Node.DOCUMENT_NODE:
				case Node.DOCUMENT_FRAGMENT_NODE:
				case Node.ELEMENT_NODE:
				case Node.ATTRIBUTE_NODE:
				case Node.ENTITY_REFERENCE_NODE:
					return true;
			}
		}
		return false;
	}

}
