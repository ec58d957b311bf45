/*
 * Derives common Range queries from the four endpoint getters that subclasses supply: the collapse
 * test, the common ancestor, boundary-node lookups, value equality, hashing and a debug string.
 * Nothing is cached, so each call reads the current endpoints. Equality and hashing both depend on
 * the endpoints, so a range stored in a hash set changes identity when its endpoints move.
 */
package com.dallator.util.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Abstract base implementation of Range.
 */
public abstract class AbstractDomRange implements Range {

    /* (non-Javadoc)
     * @see org.w3c.dom.ranges.Range#getCollapsed()
     */
    @Override
    public boolean getCollapsed() throws DOMException {
        // Containers are compared by identity, so two distinct nodes never make the range
        // collapsed, even when the offsets match.
        return getStartContainer() == getEndContainer()
            && getStartOffset() == getEndOffset();
    }

    @Override
    public Node getCommonAncestorContainer() throws DOMException {
        return NodeUtils.getCommonAncestor(
                getStartContainer(), getEndContainer());
    }

    public Node getStartNodeBefore() {
        return DomPosition.nodeAt(getStartContainer(), getStartOffset());
    }

    public Node getStartNodeAfter() {
        return DomPosition.nodeBefore(getStartContainer(), getStartOffset());
    }

    public Node getEndNodeBefore() {
        return DomPosition.nodeAt(getEndContainer(), getEndOffset());
    }

    public Node getEndNodeAfter() {
        return DomPosition.nodeBefore(getEndContainer(), getEndOffset());
    }

    public Node getBoundaryNode(boolean atStart, boolean alwaysCaret) {
        // The arguments are passed in a different order from this method's own: alwaysCaret comes
        // before atStart.
        return RangeUtils.getBoundaryNode(this, alwaysCaret, atStart);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Any Range can be equal to this one, not only a subclass, because the comparison uses
        // only the four endpoints.
        return obj instanceof Range
                && isSameRange((Range) obj);
    }

    /**
     * Tests whether this range is compared based on the same non-null endpoints
     * as another range.
     * @param other The other range.
     * @return True if both ranges have the same endpoints and cannot be
     * differentiated.
     */
    public boolean isSameRange(Range other) {
        // && binds tighter than ||, so the null check guards all four endpoint comparisons.
        return other == this
            || other != null
                && other.getStartContainer() == getStartContainer()
                && other.getEndContainer() == getEndContainer()
                && other.getStartOffset() == getStartOffset()
                && other.getEndOffset() == getEndOffset();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Start (A,2) and end (B,5) give hash(A)+2042+hash(B)+5105. Equal endpoints always give
        // equal sums, which keeps this consistent with equals. A null container throws here.
        return getStartContainer().hashCode()
            + getStartOffset() * 1021
            + getEndContainer().hashCode()
            + getEndOffset() * 1021;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String className = getClass().getName();
        // If the name has no dot, lastIndexOf returns -1, so the substring starts at 0 and the
        // whole name is kept. For example, "a.b.MyRange" becomes "MyRange".
        String result
            = className.substring(className.lastIndexOf(".") + 1);
        result += "["
                + "startContainer=" + getStartContainer()
            + ",startOffset=" + getStartOffset()
            + ",endContainer=" + getEndContainer()
            + ",endOffset=" + getEndOffset()
            + "]";
        return result;
    }
}
