package com.dallator.util.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * General purpose implementation for range like objects.
 * Provides basic comparison and navigation for ranges (in the document tree).
 * All methods are non-static, so this is mainly for range implementations,
 * or range-like objects.
 *
 *
 */
public abstract class AbstractRange implements Range {

	/**
	 * Returns whether start and end of this range are the same.
	 * @return if the marked range is <i>collapsed</i>.
	 * @see Range#getCollapsed()
	 */
	public boolean getCollapsed() throws DOMException {
		// Identity of containers plus equal offsets; two different text nodes at the same position
		// do not count as collapsed.
		return getStartContainer() == getEndContainer() && getStartOffset() == getEndOffset();
	}

	/**
	 * Returns the common ancestor container node this range resides in.
	 * This is returns the deepest (nearest) node that contains both the start and
	 * the end of the marked range. This call may return the parent node of this
	 * range's start- or end container, but it may also return a more remote
	 * ancestor.
	 * @return the common ancestor container node for this range.
	 * @see Range#getCommonAncestorContainer()
	 */
	public Node getCommonAncestorContainer() throws DOMException {
		return DOMToolkit.getCommonAncestorContainer(getStartContainer(), getEndContainer());
	}

	/**
	 * Returns the first node in document order immediately after this range's
	 * start boudary point.
	 * @return the first node <i>after</i> this range's start boundary point,
	 * which may be <code>null</code>.
	 */
	public Node getFirstNodeAfterStart() {
		return BoundaryPoint.getFirstNodeAfter(getStartContainer(), getStartOffset());
	}

	/**
	 * Returns the first node in document order immediately before this range's
	 * start boundary point.
	 * @return the first node <i>before</i> this range's start boundary point,
	 * which may be <code>null</code>.
	 */
	public Node getFirstNodeBeforeStart() {
		return BoundaryPoint.getFirstNodeBefore(getStartContainer(), getStartOffset());
	}

	/**
	 * Returns the first node in document order immediately after this range's
	 * end boudary point.
	 * @return the first node <i>after</i> this range's end boundary point,
	 * which may be <code>null</code>.
	 */
	public Node getFirstNodeAfterEnd() {
		return BoundaryPoint.getFirstNodeAfter(getEndContainer(), getEndOffset());
	}

	/**
	 * Returns the first node in document order immediately before this range's
	 * end  boundary point.
	 * @return the first node <i>before</i> this range's end boundary point,
	 * which may be <code>null</code>.
	 */
	public Node getFirstNodeBeforeEnd() {
		return BoundaryPoint.getFirstNodeBefore(getEndContainer(), getEndOffset());
	}

	/**
	 * Returns the first node in document order immediately before or after one of
	 * this range's boundary points.
	 * @param start if <code>true</code>, the given boundary point is the start
	 * point of this range, else the end point.
	 * @param before if <code>true</code>, the node before the given boundary
	 * point is returned, else the node after the given boundary point.
	 * @return the first node <i>before</i> or <i>after</i> the given range
	 * boundary point, which may be <code>null</code>.
	 * @see #getFirstNodeAfterStart()
	 * @see #getFirstNodeAfterEnd()
	 */
	public Node getFirstNode(boolean start, boolean before) {
		// The helper takes before ahead of start, the opposite of this method's parameter order.
		return RangeToolkit.getFirstNode(this, before, start);
	}

	/**
	 * Returns whether this range is equal to the given object, which must be a
	 * range.
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object other) {
		// Any Range implementation can be equal to this one, but a non-AbstractRange may use a
		// different equals, so equality may not be symmetric.
		return other instanceof Range && equals((Range) other);
	}

	/**
	 * Returns whether this range is equal to the given range.
	 * This range instance is considered equal to the given range, iff this object
	 * is the same instance as the other object or if all four end points of the
	 * given object are the same objects as of this range.
	 * @param other the range to test for equality with this range.
	 */
	public boolean equals(Range other) {
		// Containers are compared by identity; the null check is needed because equals(Range) can
		// be called directly with null.
		return other == this
				|| other != null
				&& other.getStartContainer() == getStartContainer()
				&& other.getEndContainer() == getEndContainer()
				&& other.getStartOffset() == getStartOffset()
				&& other.getEndOffset()  == getEndOffset();
	}

	/**
	 * Returns the hash code for this range object.
	 * The hash code is computed from the start nodes hash codes plus their offset
	 * times 1021 plus the end nodes hash codes plus their offset times 1021.
	 * @return the object's hash code.
	 * @see Object#hashCode()
	 */
	public int hashCode() {
		// Requires both containers to be non-null. Example: hashes 10 and 20 with offsets 1 and 3
		// give 10 + 1021 + 20 + 3063 = 4114; swapping start and end yields the same hash.
		return getStartContainer().hashCode() + getStartOffset() * 1021
				+ getEndContainer().hashCode() + getEndOffset() * 1021;
	}

	/**
	 * Returns a debug string representation of this range.
	 * The string contains all properties of this range, that is the reference to
	 * the start and end nodes and the offsets inside them.
	 * @return a concise string description of this range object.
	 */
	public String toString() {
		String classname = getClass().getName();
		classname = classname.substring(classname.lastIndexOf(".") + 1);
		return new StringBuffer()
			.append(classname)
			.append("[startContainer=").append(getStartContainer())
			.append(",startOffset=").append(getStartOffset())
			.append(",endContainer=").append(getEndContainer())
			.append(",endOffset=").append(getEndOffset())
			.append("]")
		.toString();
	}
}
