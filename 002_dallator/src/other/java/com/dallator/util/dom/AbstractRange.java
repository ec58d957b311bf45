/*
 * Derives the rest of a DOM Range from four accessors that subclasses supply: the start and end
 * containers and their offsets. The collapsed test, the common ancestor and the nodes on either
 * side of each boundary are worked out from those four values through DomUtil and BoundaryPoint.
 * Equality, hashing and the string form compare or print the same four values.
 */
package com.dallator.util.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public abstract class AbstractRange implements Range {
	
	public boolean getCollapsed() throws DOMException {
		// Containers are compared by identity, so a range is collapsed only at one node and one
		// offset, e.g. offset 3 to offset 3 in a single text node.
		return getStartContainer() == getEndContainer() &&	getStartOffset() == getEndOffset();
	}
    
    public Node getCommonAncestorContainer() throws DOMException {
		return DomUtil.getCommonAncestor(getStartContainer(), getEndContainer());
	}
    
    public Node getStartBefore() {
		return BoundaryPoint.before(getStartContainer(), getStartOffset());
	}
	
	public Node getStartAfter() {
		return BoundaryPoint.nodeAfter(getStartContainer(), getStartOffset());
	}
	
	public Node getEndBefore() {
		return BoundaryPoint.before(getEndContainer(), getEndOffset());
	}
	
	public Node getEndAfter() {
		return BoundaryPoint.nodeAfter(getEndContainer(), getEndOffset());
	}

    //================================== BEGIN EXT SECTION ==================================

    /**
     *	Returns the node that this range selects.
     */
    public Node getSelectedNode(boolean leadingSpaceHint, boolean trailingSpaceHint)
    {
        return DomDisplayUtils.selectedNode(this, trailingSpaceHint, leadingSpaceHint);
    }

    @Override
    public boolean equals(Object obj)
    {
        return
            obj instanceof Range &&
            equalsRange((Range)obj);
    }

    public boolean equalsRange(Range r)
    {
        if (r == this) return true;
        // A null argument leaves ok false and yields false. Otherwise all four values must match,
        // with containers compared by identity.
        boolean ok = r != null;
        ok = ok && r.getStartContainer() == this.getStartContainer();
        ok = ok && r.getEndContainer() == this.getEndContainer();
        ok = ok && r.getStartOffset() == this.getStartOffset();
        ok = ok && r.getEndOffset() == this.getEndOffset();
        return ok;
    }

    public int hashCode()
    {
        // Start and end add in the same way, so swapping them gives the same sum. Equal ranges
        // still get equal hashes.
        return (  getStartContainer().hashCode()
                + (getStartOffset() * 1021 )
                + getEndContainer().hashCode()
                + (getEndOffset() * 1021 )
                );
    }

    public String toString()
    {
        // Drops the package part, so a name like com.dallator.util.dom.X prints as X. With no dot,
        // lastIndexOf gives -1 and the whole name is kept.
        String className = getClass().getName();
        className =
            className.substring(className.lastIndexOf(".") + 1);
        return className +
            "[startContainer=" + getStartContainer() +
            ",startOffset=" + getStartOffset() +
            ",endContainer=" + getEndContainer() +
            ",endOffset=" + getEndOffset() + "]";
    }

    //=================================== END EXT SECTION ===================================
}
