/*
 * Walks the nodes covered by a Range with a NodeCursor: setRange places the cursor after the range
 * start, and nextNode and previousNode step it, returning null once it leaves the range. The field
 * current keeps the last node returned; after it becomes null every step returns null until
 * setRange or seek repositions the cursor.
 */
package com.dallator.util.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A class for iterating {@link Node}s covered by a {@link Range}.
 */
public class RangeWalker {

	private Range range = null;
	private boolean includeBoundary = false;
	private Node current = null;
	private static int FORWARD = 0;
	private static int BACKWARD = 1;
	private NodeCursor walker = new NodeCursor();

	public RangeWalker(Range range) {
		setRange(range);
	}

	public RangeWalker(Range range, boolean includeBoundary) {
		this(range);
		this.includeBoundary = includeBoundary;
	}

	public ArrayList collectNodes() {
		// Starts from the cursor's node and stops after adding the range's end container.
		current = walker.currentNode;
		ArrayList nodeArray = new ArrayList();
		nodeArray.add(current);
		while (!(current == range.getEndContainer())) {
			current = walker.nextNode(FORWARD);
			nodeArray.add(current);
		}
		return nodeArray;
	}

	public void setRange(Range range) {
		if (range != null) {
			this.range = range;
			walker.moveAfter(range.getStartContainer(), range.getStartOffset());
			current = walker.currentNode;
		}
	}

	public void seek(Node node) {
		if (node != null) {
			// Takes the point just before node; the cursor moves only if the range contains that
			// point.
			DomPosition pos = DomPosition.positionFor(node, false);
			if (RangeUtils.containsBoundaryPoint(range, pos)) {
				walker.moveAfterPoint(pos);
				current = walker.currentNode;
			}
		}
	}

	public Node nextNode() {
		return advance(true);
	}

	public Node previousNode() {
		return advance(false);
	}

	private Node advance(boolean direction) {
		if (current != null) {
			current = (direction == true) ? walker.nextNode(FORWARD) : walker.previousNode(FORWARD);
			// A cursor state of 0 or a point outside the range ends the walk.
			if ((current != null) && ((walker.getState() == 0) || !RangeUtils.containsBoundaryPoint(range, walker.toPoint(includeBoundary)))) {
				current = null;
			}
		}
		return current;
	}

	/**
	 * Determines if this {@link Node} is contained in the parent {@link Range}.
	 *
	 * @param node the node to determine.
	 *
	 * @return <code>true</code> if this range contains the <code>node</code>.
	 */
	private final boolean isInRange(Node node) {
		short pos = RangeUtils.compareWithNode(range, node);
		if (pos != 0) {
			if (pos == 3) {
				return true;
			}
		}
		return false;
	}

	public Node getWalkerContainer() {
		return walker.currentNode;
	}

	public int getForwardMode() {
		return FORWARD;
	}

}
