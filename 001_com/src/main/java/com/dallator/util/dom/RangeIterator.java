package com.dallator.util.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Provides iteration access to all nodes within a <code>Range</code> element.
 *
 * <p>This <code>RangeIterator</code> implementation provides methods
 *    to iterate over all nodes contained within a <code>Range</code> element
 *    using NodeIterator semantics. That is <code>RangeIterator</code> provides
 *    access to
 * <ul>
 *    <li>all fully selected element nodes</li>
 *    <li>all fully selected text nodes</li>
 *    <li>all fully selected attribute nodes</li>
 *    <li>partly selected text nodes at the end of the range</li>
 *    <li>partly selected text nodes at the start of the range</li>
 * </ul>
 * All other nodes are skipped.
 *
 */
public class RangeIterator {

    /**
     * The current <code>Range</code> element.
     */
    private Range range = null;

    /**
     * Last node reached by the walker; null once a step leaves the range, after which next() and
     * previous() keep returning null.
     */
    private Node current = null;

    public static int FULLY_SELECTED = 0;

    private TreeWalker walker = null;

    public static int PARTIALLY_SELECTED = 1;

    /**
     * Constructs a <code>RangeIterator</code> relative to the <code>range</code> element.
     * @param range The range containing the nodes to walk.
     */
    public RangeIterator(Range range) {
        walker = new TreeWalker();
        setRange(range);
    }

    /**
     * Collects the walker's node and every node after it up to and including the range's end
     * container. If that container is never reached, collection stops once walker.next(0) yields
     * null.
     */
    public ArrayList getDeletetableElements() {
        current = walker.node;
        ArrayList al = new ArrayList();
        al.add(current);
        while (current != range.getEndContainer()) {
            current = walker.next(0);
            if (current == null) {
                break;
            }
            al.add(current);
        }
        return al;
    }

    /**
     * Sets the range of nodes to walk.
     * @param range The range containing the nodes to walk.
     */
    public void setRange(Range range) {
        // A null range leaves the previous range and position untouched.
        if (range != null) {
            this.range = range;
            // Positions the walker at the start boundary point, so the first next() moves onto the
            // first node inside the range.
            walker.initBackwards(range.getStartContainer(), range.getStartOffset());
            current = walker.node;
        }
    }

    /**
     * Sets the iterator position to <code>node</code>.
     * @param node The position of the iterator.
     */
    public void setCurrent(Node node) {
        if (node != null) {
            BoundaryPoint bp = BoundaryPoint.create(node, false);
            // Positions outside the current range are ignored, so the iterator never starts from a
            // point beyond the range.
            if (RangeToolkit.containsBoundaryPoint(range, bp)) {
                walker.initBackwards(bp);
                current = walker.node;
            }
        }
    }

    /**
     * Retrieves the next node within the range. Depending on its type the returned
     * <code>Node</code> is returned together with its <code>NodeType</code>. Although
     * node movement follows the <code>NodeIterator</code> semantics to move over
     * nodes the <code>NodeType</code> allows the caller tho differenciate between
     * nodes fully contained in the range and preceding or following text nodes
     * of the range.
     * @return The next node contained in the range or <code>null</code>.
     * @see NodeIterator
     * @see #getNodeType()
     */
    public Node next() {
       return step(true);
    }

    public Node previous() {
        return step(false);
    }

    /**
     * Shared by next() and previous(). Once current is null the iterator stays exhausted until
     * setRange or setCurrent repositions it.
     */
    private Node step(boolean forward) {
        if (current != null) {
            current = forward ? walker.next(0) : walker.previous(0);
            // A step is rejected when the walker found nothing, reports direction 0, or lands on a
            // boundary point outside the range. Every case ends the iteration with null.
            if (current == null || walker.getLastDirection() == 0
                    || !RangeToolkit.containsBoundaryPoint(range, walker.getCurrentBoundaryPoint())) {
                current = null;
            }
        }
        return current;
    }

    /**
     * Checks if the node is contained within the range, whereas that means
     * that it must not strictly lie between its start and end node. It is
     * sufficient if it shares a range boundary point with the range, but is 
     * inside the range.
     * @param node The node to be checked for containment.
     * @return Whether <code>node</code> is contained in the range it iterates.
     */
    private final boolean isNodeInside(Node node) {
        // Only relation 3 counts as inside, so the check against 0 adds nothing.
        final short relation = RangeToolkit.nodeRelated(range, node);
        return relation != 0 && relation == 3; 
    }

    /**
     * The current node of the walker.
     * @return The current Node.
     */
    public Node getNode() {
        // Returns the walker's node even after step() has set current to null, so this may differ
        // from what next() or previous() last returned.
        return walker.node;
    }

    /**
     * The type of the node returned by the last step. Nodes may be either fully
     * contained in the range traversed or partly.
     * @return <code>FULLY_SELECTED</code> indicates that the node is fully contained
     *   in the range, <code>PARTIALLY_SELECTED</code> indicates that the node is
     *   only partly containef in the range.
     */
    public int getNodeType() {
        // Always FULLY_SELECTED, whatever node was last returned.
        return FULLY_SELECTED;
    }
}
