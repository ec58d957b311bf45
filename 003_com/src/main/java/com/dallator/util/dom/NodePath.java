/*
 * Records where a node sits as a list of child indices taken from the node up to a reference
 * ancestor, so the same spot can be found again below another reference node. A DOM position's
 * offset can be stored with it. The setters fill the int array leaf first, using NodeUtils to
 * measure the distance to the ancestor and to read each node's index. resolveNode and locateInto
 * walk the array back from its last entry, starting at a new reference node. Paths built with an
 * offset keep it in entry 0, which locateInto uses as the position offset rather than as a child
 * step.
 */
package com.dallator.util.dom;

import com.dallator.util.SystemUtils;

import org.w3c.dom.Node;

public class NodePath {

    // Child indices from the leaf upwards; with an offset path, index 0 holds the offset.
    private int[] indices;
    /**
     * Cached result of hashCode; 0 means not yet computed, so every setter that succeeds and clear
     * reset it to 0.
     */
    private int hash;

    /**
     * Creates a new <code>NodePath</code> object.
     */
    public NodePath() {
    }

    /**
     * Creates a new <code>NodePath</code> object.
     */
    public NodePath(Node aNode) {
        setPathFromNode(aNode);
    }

    /**
     * Creates a new <code>NodePath</code> object.
     */
    public NodePath(Node aRefNode, Node aLeaf) {
        setPathBetween(aRefNode, aLeaf);
    }

    /**
     * Creates a new <code>NodePath</code> object.
     */
    public NodePath(DomPosition aPoint) {
        setPathFromPoint(aPoint);
    }

    /**
     * Leaves the existing path untouched when either node is null or
     * NodeUtils.getDistanceToAncestor returns -1. Otherwise the array gets one entry per step from
     * aLeaf up to aRefNode, leaf first.
     */
    public void setPathBetween(Node aRefNode, Node aLeaf) {
        if ((aRefNode != null) && (aLeaf != null)) {
            int distance = NodeUtils.getDistanceToAncestor(aLeaf, aRefNode);
            if (distance != -1) {
                hash = 0;
                // resize keeps the current array when its length already matches, which is fine
                // because the loop overwrites every entry.
                resize(distance);
                Node parent = aLeaf;
                for (int i = 0; i < distance; i++) {
                    indices[i] = NodeUtils.getIndex(parent);
                    parent = parent.getParentNode();
                }
            }
        }
    }

    /**
     * The reference is whatever NodeUtils.getOwnerDocumentOrSelf returns for the node, so the path
     * runs from that top node down to aNode.
     */
    public void setPathFromNode(Node aNode) {
        if (aNode != null) {
            setPathBetween(NodeUtils.getOwnerDocumentOrSelf(aNode), aNode);
        }
    }

    /**
     * Same walk as setPathBetween, shifted one slot so that entry 0 can hold aOffset. Example: a
     * leaf two steps below aRefNode with offset 5 gives a length-3 array [5, leaf index, parent
     * index]. Unlike setPathBetween, there is no null check here; both nodes go straight to
     * NodeUtils.
     */
    public void setPathWithOffset(Node aRefNode, Node aLeaf, int aOffset) {
        int distance = NodeUtils.getDistanceToAncestor(aLeaf, aRefNode);
        if (distance != -1) {
            hash = 0;
            resize(distance + 1);
            Node parent = aLeaf;
            for (int i = 1; i <= distance; i++) {
                indices[i] = NodeUtils.getIndex(parent);
                parent = parent.getParentNode();
            }
            indices[0] = aOffset;
        }
    }

    public void setPathFromRange(Node aRefNode, DomPosition aSpanPoint) {
        if (aSpanPoint != null) {
            setPathWithOffset(aRefNode, aSpanPoint.getContainer(), aSpanPoint.getOffset());
        }
    }

    /**
     * The container's owner document (or the container itself) becomes the reference, and the
     * point's offset lands in entry 0 through setPathFromRange.
     */
    public void setPathFromPoint(DomPosition aPoint) {
        if (aPoint != null) {
            Node refNode = aPoint.getContainer();
            setPathFromRange(NodeUtils.getOwnerDocumentOrSelf(refNode), aPoint);
        }
    }

    public void clear() {
        hash = 0;
        indices = null;
    }

    public int getLength() {
        return (indices != null) ? indices.length : 0;
    }

    /**
     * Returns -1 for an unset path or an out-of-range index instead of throwing.
     */
    public int getIndex(int anIndex) {
        return ((indices != null) && (anIndex >= 0) && (anIndex < indices.length))
                ? indices[anIndex] : -1;
    }

    /**
     * Walks every entry from the last one (nearest aRefNode) down to entry 0, so it matches paths
     * set without an offset. Example: entries [2, 0] take NodeUtils.getChildAt(aRefNode, 0), then
     * child 2 of that node. An empty array returns aRefNode itself.
     */
    public Node resolveNode(Node aRefNode) {
        if (indices != null) {
            Node location = aRefNode;
            for (int i = indices.length - 1; i >= 0; i--) {
                location = NodeUtils.getChildAt(location, indices[i]);
            }
            return location;
        }
        return null;
    }

    public DomPosition locate(Node aRefNode) {
        return locateInto(aRefNode, (DomPosition)null);
    }

    /**
     * Walks entries down to 1 only, then places the point on the node it reached, with entry 0 as
     * the offset. aPoint is reused when given; otherwise a new DomPosition is created. Returns
     * null, leaving aPoint unchanged, if aRefNode, the path or the reached node is null.
     */
    public DomPosition locateInto(Node aRefNode, DomPosition aPoint) {
        if ((aRefNode != null) && (indices != null)) {
            Node location = aRefNode;
            for (int i = indices.length - 1; i > 0; i--) {
                location = NodeUtils.getChildAt(location, indices[i]);
            }
            if (location != null) {
                if (aPoint == null) {
                    aPoint = new DomPosition();
                }
                aPoint.setPosition(location, indices[0]);
                return aPoint;
            }
        }
        return null;
    }

    /*
     * Private functionality
     */

    private final void resize(int aLength) {
        if ((indices == null) || (indices.length != aLength)) {
            indices = new int[aLength];
        }
    }

    /*
     * Object methods
     */

    @Override
    public boolean equals(Object anObject) {
        return (anObject == this)
                || ((anObject instanceof NodePath) && SystemUtils.areEqual(indices, ((NodePath)anObject).indices));
    }

    @Override
    public int hashCode() {
        // A computed hash of 0 is not cached, so it is computed again on the next call. Adding 1
        // to each entry lets a 0 index still change the hash: [1] gives 2*163 = 326, and [1, 0]
        // gives 326*1621 + 163 = 528609. Int overflow wraps.
        if ((hash == 0) && (indices != null)) {
            for (int i = 0, length = indices.length; i < length; i++) {
                hash = (hash * 1621 + (indices[i] + 1) * 163);
            }
        }
        return hash;
    }

    @Override
    public String toString() {
        // An unset path prints "null"; otherwise the entries are listed in array order, leaf index
        // (or offset) first.
        if (indices != null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(SystemUtils.getClassSimpleName(getClass()));
            buffer.append("[path=");
            int length = indices.length;
            if (length > 0) {
                buffer.append(indices[0]);
                for (int i = 1; i < length; i++) {
                    buffer.append(",");
                    buffer.append(indices[i]);
                }
            }
            buffer.append("]");
            return buffer.toString();
        } else {
            return "null";
        }
    }

}
