package com.dallator.util.dom;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.ranges.RangeException;

/**
 * <code>BoundaryContainer</code> represents a range with two actual DOM boundary
 * points.
 */
public class BoundaryContainer extends AbstractRange {

    /**
     * The start boundary point and the end boundary point are unlocked. The node
     * and the offset properties are the corresponding DOM values.
     */
    public static final byte LOCK_TYPE_UNLOCKED = 0;
    /**
     * The start boundary point and the end boundary point are locked. When the DOM
     * Range is needed the boundary points are shifted "inward", which means that
     * they are position right (in terms of the tree order) to the original
     * boundary point.
     */
    public static final byte LOCK_TYPE_LOCKED_INNER = 1;
    /**
     * The start boundary point and the end boundary point are locked. When the DOM
     * Range is needed the boundary points are shifted "outward", which means
     * that they are positioned left (in terms of the tree order) to the original
     * boundary point.
     */
    public static final byte LOCK_TYPE_LOCKED_OUTER = 2;
    /**
     * Indicates a logical child node position which needs to be resolved by index.
     */
    private static final int MODE_CHILD = 0;
    /**
     * Indicates a position at the beginning or the end of the children of the
     * lock node.
     */
	private static final int MODE_NODE = 1;
    /**
     * Indicates a character node where the offset needs to be counted from the
     * end of the character data node.
     */
	private static final int MODE_CHARACTER = 2;

    /**
     * The container of the start boundary point.
     */
    private Node startContainer;
    /**
     * The offset of the start boundary point.
     */
    private int startOffset;
    /**
     * The start boundary point is defined forwardly or backwardly.
     */
    private boolean startForwards;
    /**
     * The start lock type of a locked BoundaryContainer. As default it is
     * <b>unlocked</b>.
     */
    private byte startLockType = LOCK_TYPE_UNLOCKED;
    /**
     * The start lock mode which defines the structure reference of a locked
     * boundary point. It is only needed when someone is locked.
     */
    private int startLockMode;
    /**
     * Locked offset of a character data node in the start boundary point. It is
     * only needed if start mode is MODE_CHARACTER.
     */
    private int startLockOffset = -1;
    /**
     * Locked node of the start boundary point. It is only needed if someone is
     * locked.
     */
    private Node startLockNode;

    /**
     * The container of the end boundary point.
     */
    private Node endContainer;
    /**
     * The offset of the end boundary point.
     */
    private int endOffset;
    /**
     * The end boundary point is defined forwardly or backwardly.
     */
    private boolean endForwards;
    /**
     * The end lock type of a locked BoundaryContainer. As default it is
     * <b>unlocked</b>.
     */
    private byte endLockType = LOCK_TYPE_UNLOCKED;
    /**
     * The end lock mode which defines the structure reference of a locked
     * boundary point. It is only needed when someone is locked.
     */
    private int endLockMode;
    /**
     * Locked offset of a character data node in the end boundary point. It is
     * only needed if end mode is MODE_CHARACTER.
     */
    private int endLockOffset = -1;
    /**
     * Locked node of the end boundary point. It is only needed if someone is
     * locked.
     */
    private Node endLockNode;

    /**
     * Creates an empty BoundaryContainer.
     */
    public BoundaryContainer() {
        // Do nothing.
    }

    /**
     * Creates a BoundaryContainer and calls {@link #selectNode(Node)} with the
     * given node.
     *
     * @param node
     *                a DOM node.
     */
    public BoundaryContainer(Node node) {
        selectNode(node);
    }

    /**
     * Creates a BoundaryContainer, calls {@link #selectNode(Node)} with the
     * given node and sets the directions of both boundary points.
     *
     * @param node
     *                a DOM node.
     * @param start
     *                direction of the start boundary point, forwards if true
     * @param end
     *                direction of the end boundary point, forwards if true
     */
    public BoundaryContainer(Node node, boolean start, boolean end) {
        // The directions are set after selectNode because selectNode does not touch them.
        selectNode(node);
        setStartForwards(start);
        setEndForwards(end);
    }

    /**
     * Creates a BoundaryContainer with the given boundary points.
     *
     * @param start
     *                BoundaryPoint of the start position.
     * @param end
     *                BoundaryPoint of the end position.
     */
    public BoundaryContainer(BoundaryPoint start, BoundaryPoint end) {
        // A null BoundaryPoint leaves its side at the default: a null container and offset 0.
        setAll(start, end);
    }

    /**
     * Creates a BoundaryContainer with the given start node and offset and the
     * given end node and offset.
     *
     * @param startContainer
     *                node of the start position.
     * @param startOffset
     *                offset of the start position.
     * @param endContainer
     *                node of the end position.
     * @param endOffset
     *                offset of the end position.
     */
    public BoundaryContainer(Node startContainer, int startOffset,
            Node endContainer, int endOffset) {
        setAll(startContainer, startOffset, endContainer, endOffset);
    }

    /**
     * Creates a BoundaryContainer with the given start and end boundary points
     * of the range.
     *
     * @param range
     *                the range to initialize the BoundaryContainer.
     */
    public BoundaryContainer(Range range) {
        setRange(range);
    }

    /**
     * Creates a BoundaryContainer with the given start and end boundary points
     * of the container.
     *
     * @param container
     *                a BoundaryContainer.
     */
    public BoundaryContainer(BoundaryContainer container) {
        // Copies the resolved positions and directions. Locks of the source are not copied.
        setRange(container);
    }

    /**
     * Sets the container of the start boundary point. If the start boundary
     * point is locked the lock is resolved.
     *
     * @param node
     *                the DOM node defining the container for the start
     *                position.
     */
    public void setStartContainer(Node node) {
        // Any lock is resolved before the raw field is written. Without this, a later unlock would
        // overwrite the new value with the locked position.
        unlockStart();
        startContainer = node;
    }

    /**
     * Gets the container of the start boundary point. If the start boundary
     * point is locked the corresponding DOM boundary position is returned.
     *
     * @return the DOM node defining the container for the start position.
     */
    public Node getStartContainer() {
        // While locked, the raw field may be stale, so the position is recomputed from the lock
        // node on every call.
        if (startLockType != LOCK_TYPE_UNLOCKED) {
            return computeStartContainer();
        } else {
            return startContainer;
        }
    }

    /**
     * Sets the offset of the start boundary point. If the start boundary point
     * is locked the lock is resolved.
     *
     * @param offset
     *                the DOM offset defining the offset for the start position.
     */
    public void setStartOffset(int offset) {
        unlockStart();
        startOffset = offset;
    }

    /**
     * Gets the offset of the start boundary point. If the start boundary point
     * is locked the corresponding DOM boundary position is returned.
     *
     * @return the DOM offset defining the offset for the start position.
     */
    public int getStartOffset() {
        if (startLockType != LOCK_TYPE_UNLOCKED) {
            return computeStartOffset();
        } else {
            return startOffset;
        }
    }

    public void setStartForwards(boolean forwards) {
        startForwards = forwards;
    }

    public boolean isStartForwards() {
        return startForwards;
    }

    /**
     * Sets the DOM node and offset of the start boundary point. It resolves any
     * lock at the start boundary point.
     *
     * @param node
     *                the DOM node defining the container for the start
     *                position.
     * @param offset
     *                the DOM offset defining the offset for the start position.
     */
    public void setStart(Node node, int offset) {
        setStartContainer(node);
        setStartOffset(offset);
    }

    /**
     * Sets a DOM boundary point as start boundary point. Any values of the
     * boundary point are copied to this BoundaryContainer and so not linked.
     *
     * @param pos
     *                BoundaryPoint of the start position.
     */
    public void setStartBoundaryPoint(BoundaryPoint pos) {
        if (pos != null) {
            setStartContainer(pos.getContainer());
            setStartOffset(pos.getOffset());
            setStartForwards(pos.isForwards());
        }
    }

    /**
     * Gets the start boundary point of this BoundaryContainer.
     *
     * @return A newly instantiated <code>BoundaryPoint</code> object that
     *         represents the start boundary point of this
     *         <code>BoundaryContainer</code>. A <code>null</code> value will
     *         never be retuend.
     */
    public BoundaryPoint getStartBoundaryPoint() {
        BoundaryPoint result = new BoundaryPoint();
        result.setContainer(getStartContainer());
        result.setOffset(getStartOffset());
        result.setForwards(isStartForwards());
        return result;
    }

    /**
     * Gets the start boundary point of this BoundaryContainer.
     *
     * @param result
     *                 A BoundaryPoint used to store values.
     */
    public void getStartBoundaryPoint(BoundaryPoint result) {
    	if (result != null) {
	        result.setContainer(getStartContainer());
	        result.setOffset(getStartOffset());
	        result.setForwards(isStartForwards());
        }
    }

    /**
     * Sets the container of the end boundary point. If the end boundary point
     * is locked the lock is resolved.
     *
     * @param node
     *                the DOM node defining the container for the end position.
     */
    public void setEndContainer(Node node) {
        // The end lock is resolved first for the same reason as in setStartContainer.
        unlockEnd();
        endContainer = node;
    }

    /**
     * Gets the container of the end boundary point. If the end boundary point
     * is locked the corresponding DOM boundary position is returned.
     *
     * @return the DOM node defining the container for the end position.
     */
    public Node getEndContainer() {
        // While locked, the end position is recomputed from the lock node.
        if (endLockType != LOCK_TYPE_UNLOCKED) {
            return computeEndContainer();
        } else {
            return endContainer;
        }
    }

    /**
     * Sets the offset of the end boundary point. If the end boundary point is
     * locked the lock is resolved.
     *
     * @param offset
     *                the DOM offset defining the offset for the end position.
     */
    public void setEndOffset(int offset) {
        unlockEnd();
        endOffset = offset;
    }

    /**
     * Gets the offset of the end boundary point. If the end boundary point is
     * locked the corresponding DOM boundary position is returned.
     *
     * @return the DOM offset defining the offset for the end position.
     */
    public int getEndOffset() {
        if (endLockType != LOCK_TYPE_UNLOCKED) {
            return computeEndOffset();
        } else {
            return endOffset;
        }
    }

    public void setEndForwards(boolean x) {
        endForwards = x;
    }

    public boolean isEndForwards() {
        return endForwards;
    }

    /**
     * Sets the DOM node and offset of the end boundary point. It resolves any
     * lock at the end boundary point.
     *
     * @param node
     *                the DOM node defining the container for the end position.
     * @param offset
     *                the DOM offset defining the offset for the end position.
     */
    public void setEnd(Node node, int offset) {
        setEndContainer(node);
        setEndOffset(offset);
    }

    /**
     * Sets a DOM boundary point as end boundary point. Any values of the
     * boundary point are copied to this BoundaryContainer and so not linked.
     *
     * @param pos
     *                BoundaryPoint of the end position.
     */
    public void setEndBoundaryPoint(BoundaryPoint pos) {
    	if (pos != null) {
	        setEndContainer(pos.getContainer());
	        setEndOffset(pos.getOffset());
	        setEndForwards(pos.isForwards());
    	}
    }

    /**
     * Gets the end boundary point of this BoundaryContainer.
     *
     * @return A newly instantiated <code>BoundaryPoint</code> object that
     *         represents the end boundary point of this
     *         <code>BoundaryContainer</code>. A <code>null</code> value will
     *         never be retuend.
     */
    public BoundaryPoint getEndBoundaryPoint() {
        BoundaryPoint result = new BoundaryPoint();
        result.setContainer(getEndContainer());
        result.setOffset(getEndOffset());
        result.setForwards(isEndForwards());
        return result;
    }

    /**
     * Gets the end boundary point of this BoundaryContainer.
     *
     * @param result
     *                 A BoundaryPoint used to store values.
     */
    public void getEndBoundaryPoint(BoundaryPoint result) {
    	if (result != null) {
	        result.setContainer(getEndContainer());
	        result.setOffset(getEndOffset());
	        result.setForwards(isEndForwards());
    	}
    }

    /**
     * Gets the BoundaryPoint of either the start or the end boundary point of
     * this BoundaryContainer.
     *
     * @param start
     *                if true the start boundary point is grabbed, otherwise the
     *                end boundary point is grabbed.
     *
     * @return A newly instantiated <code>BoundaryPoint</code> object that
     *         represents the desired boundary point of this
     *         <code>BoundaryContainer</code>. A <code>null</code> value will
     *         never be retuend.
     * @see #getStartBoundaryPoint()
     * @see #getEndBoundaryPoint()
     */
    public BoundaryPoint getBoundaryPoint(boolean start) {
        if (start) {
            return getStartBoundaryPoint();
        } else {
            return getEndBoundaryPoint();
        }
    }

    /**
     * Sets the start and the end boundary point of a DOM Range. Any values of
     * the boundary point are copied to this BoundaryContainer and so not
     * linked.
     *
     * @param range
     *                an instance of a DOM Range.
     */
    public void setRange(Range range) {
    	// Only containers and offsets are copied. DOM Ranges carry no direction, so the forwards
    	// flags keep their current values.
    	if (range != null) {
	        setStartContainer(range.getStartContainer());
	        setStartOffset(range.getStartOffset());
	        setEndContainer(range.getEndContainer());
	        setEndOffset(range.getEndOffset());
    	}
    }

    /**
     * Applies the start and the end boundary point of this BoundaryContainer
     * to a DOM Range.
     *
     * @param range
     *                an instance of a DOM Range.
     */
    public void getRange(Range range) {
    	// The current resolved positions are passed as they are, without normalization. The target
    	// range may reject out-of-bounds or reversed points.
    	if (range != null) {
	        range.setStart(getStartContainer(), getStartOffset());
	        range.setEnd(getEndContainer(), getEndOffset());
    	}
    }

    /**
     * Sets the start and the end boundary point of a BoundaryContainer. Any values
     * of the boundary point are copied to this BoundaryContainer and so not
     * linked. Locks are reset.
     *
     * @param container
     * 				a BoundaryContainer
     */
    public void setRange(BoundaryContainer container) {
    	if (container != null) {
	        setStartContainer(container.getStartContainer());
	        setStartOffset(container.getStartOffset());
	        setStartForwards(container.isStartForwards());
	        setEndContainer(container.getEndContainer());
	        setEndOffset(container.getEndOffset());
	        setEndForwards(container.isEndForwards());
    	}
    }

    /**
     * Sets both boundary points of this BoundaryContainer with the given
     * BoundaryPoints.
     *
     * @param start
     *                BoundaryPoint of the start position.
     * @param end
     *                BoundaryPoint of the end position.
     */
    public void setAll(BoundaryPoint start, BoundaryPoint end) {
        setStartBoundaryPoint(start);
        setEndBoundaryPoint(end);
    }

    /**
     * Sets both boundary points of this BoundaryContainer with the given start
     * node/offset and end node/offset.
     *
     * @param startContainer
     *                node of the start position.
     * @param startOffset
     *                offset of the start position.
     * @param endContainer
     *                node of the end position.
     * @param endOffset
     *                offset of the end position.
     */
    public void setAll(Node startContainer, int startOffset, Node endContainer,
            int endOffset) {
        setStartContainer(startContainer);
        setStartOffset(startOffset);
        setEndContainer(endContainer);
        setEndOffset(endOffset);
    }

    /**
     * Clears any values so that the container is set to default.
     *
     */
    public void clear() {
        // Going through the setters also drops any locks, after which isDefault is true.
        setStartContainer(null);
        setStartOffset(0);
        setEndContainer(null);
        setEndOffset(0);
    }

    /**
     * Determines whether this BoundaryContainer is cleared to default.
     *
     * @return true if this BoundaryContainer is not set or false otherwise.
     */
    public boolean isDefault() {
        // The getters are used, so a locked container is judged by its resolved position.
        return getStartContainer() == null && getStartOffset() == 0
                && getEndContainer() == null && getEndOffset() == 0;
    }

    /**
     * Determines whether this BoundaryContainer is valid in terms of its values
     * for offsets and containers against the corresponding boundary points.
     *
     * @return true if this BoundaryContainer is valid or false otherwise.
     */
    public boolean isValid() {
    	// Valid only when both containers are non-null and each offset lies in [0, max offset of
    	// its container]. Start/end order is not checked.
    	Node node = getStartContainer();
        if (node != null) {
	        int offset = getStartOffset();
	        if (offset >= 0 && offset <= BoundaryPoint.getMaxOffset(node)) {
	        	node = getEndContainer();
	        	if (node != null) {
			        offset = getEndOffset();
			        return offset >= 0 && offset <= BoundaryPoint.getMaxOffset(node);
	        	}
	        }
        }
        return false;
    }

    /**
     * Gets the delta between start offset and end offset of this
     * BoundaryContainer.
     *
     * @return the delta between the offsets.
     */
    public int getOffsetDelta() {
        // The result is negative when the end offset is smaller. It is only meaningful when both
        // points share a container.
        return getEndOffset() - getStartOffset();
    }

    /**
     * Sets both directions with the given properties.
     *
     * @param s
     *                direction at start.
     * @param e
     *                direction at end.
     */
    public void setDirections(boolean s, boolean e) {
        setStartForwards(s);
        setEndForwards(e);
    }

    /**
     * Clamps the offsets to the valid positions of their containers. If the
     * containers are missing or in different documents the container is
     * collapsed; if the end lies before the start, both are swapped.
     */
    public void normalize() {
        // Locks are resolved first so the raw fields hold the live positions, and restored at the end.
        byte startType = startLockType;
        byte endType = endLockType;
        unlock();
        // Negative offsets or a missing container reset the start to 0. Positive offsets are
        // clamped to the container's maximum; for example, 12 in a 5-character text becomes 5.
        if (startOffset >= 0 && startContainer != null) {
	        if (startOffset > 0) {
	        	int offset = BoundaryPoint.getMaxOffset(startContainer);
	        	if(offset < startOffset) {
	        		startOffset = offset;
	        	}
	        }
        }
        else {
            startOffset = 0;
        }
        // The end offset is clamped by the same rules as the start offset.
        if (endOffset < 0 | endContainer == null) {
        	endOffset = 0;
        }
        else if (endOffset > 0) {
        	int offset = BoundaryPoint.getMaxOffset(endContainer);
            if (offset < endOffset) {
                endOffset = offset;
            }
        }
        // Without a start container, the start takes the end position. Without an end container,
        // or when the two containers are in different documents, the end takes the start position.
        if (startContainer == null) {
            collapse(false);
        } else if (endContainer == null
                || startContainer.getOwnerDocument() != endContainer
                        .getOwnerDocument()) {
            collapse(true);
        } else if (compareEndToStart() == -1) {
            swapStartAndEnd();
        }
        setStartLockType(startType);
        setEndLockType(endType);
    }

    /**
     * Compare the end of this BoundaryContainer with the start position.
     *
     * @return the result of the comparison of the boundary points.
     */
    private short compareEndToStart() {
        return BoundaryPoint.compareBoundaryPoints(getEndContainer(),
                getEndOffset(), getStartContainer(), getStartOffset());
    }

    /**
     * Swaps start position with end position of this BoundaryContainer.
     */
    private void swapStartAndEnd() {
        Node node = startContainer;
        int offset = startOffset;
        startContainer = endContainer;
        startOffset = endOffset;
        endContainer = node;
        endOffset = offset;
    }

	/**
	 * Normalizes this container and creates a DOM Range of its owner document
	 * with the same boundary points.
	 *
	 * @return the new range, or <code>null</code> if none can be created.
	 */
	public Range getRange() {
		// The container is normalized first so the DOM Range receives in-bounds, ordered points.
		// The result is null when either container is null or when the owner document is not a
		// DocumentRange. A Document node has no owner document, so a Document container also
		// yields null.
		normalize();
		Node node1 = getStartContainer();
		Node node2 = getEndContainer();
		if (node1 != null && node2 != null) {
			Document doc = node1.getOwnerDocument();
			if (doc instanceof DocumentRange) {
				Range range = ((DocumentRange) doc).createRange();
				if (range != null) {
					range.setStart(node1, getStartOffset());
					range.setEnd(node2, getEndOffset());
					return range;
				}
			}
		}
		return null;
	}
	
	// --------------------------------------------------------
	// Implementation of the interface methods
	// --------------------------------------------------------
	
	/* (non-Javadoc)
	 * @see org.w3c.dom.ranges.Range#detach()
	 */
	public void detach() throws DOMException {
		/* Do nothing. */
	}
	
	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#cloneContents()
	 */
	public DocumentFragment cloneContents() throws DOMException {
		// This range is temporary and is detached after use. The boundaries of this container are
		// not changed.
		Range range = getRange();
		DocumentFragment frag = range.cloneContents(); 
		range.detach();
		return frag;
	}

	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#cloneRange()
	 */
	public Range cloneRange() throws DOMException {
		// The copy takes the resolved positions and directions only. Locks are not carried over,
		// so the clone is unlocked.
		return new BoundaryContainer(this);
	}

	/* (non-Javadoc)
     * @see org.w3c.dom.ranges.Range#collapse(boolean)
     */
	public void collapse(boolean start) throws DOMException {
		// collapse(true) moves the end onto the start; collapse(false) moves the start onto the
		// end. Both paths go through the setters, so the moved side is unlocked.
		if (start) {
			setEndContainer(getStartContainer());
			setEndOffset(getStartOffset());
		} else {
			setStartContainer(getEndContainer());
			setStartOffset(getEndOffset());
		}
	}

    /* (non-Javadoc)
     * @see org.w3c.dom.ranges.Range#compareBoundaryPoints(short, org.w3c.dom.ranges.Range)
     */
	public short compareBoundaryPoints(short how, Range sourceRange) throws DOMException {
		// The comparison runs on a temporary DOM Range built from the normalized points.
		Range range = getRange();
		short result = range.compareBoundaryPoints(how, sourceRange); 
		range.detach();
		return result;
	}

	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#deleteContents()
	 */
	public void deleteContents() throws DOMException {
		// The DOM Range adjusts its boundaries while it mutates the tree. Its new points are
		// copied back before it is detached so this container stays consistent with the changed
		// document.
		Range range = getRange();
		range.deleteContents(); 
		setRange(range);
		range.detach();
	}

	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#extractContents()
	 */
	public DocumentFragment extractContents() throws DOMException {
		// The boundaries are copied back after extraction because extraction collapses the range.
		Range range = getRange();
		DocumentFragment frag = range.extractContents(); 
		setRange(range);
		range.detach();
		return frag;
	}

	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#insertNode(org.w3c.dom.Node)
	 */
	public void insertNode(Node newNode) throws DOMException, RangeException {
		// The range boundaries may shift after insertion, so they are copied back.
		Range range = getRange();
		range.insertNode(newNode); 
		setRange(range);
		range.detach();
	}

	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#selectNode(org.w3c.dom.Node)
	 */
	public void selectNode(Node refNode) throws RangeException, DOMException {
		// A node without a parent cannot be selected, so the container is left unchanged. The end
		// is index + 1 so that exactly the one child is covered; a node at index 2 gives 2..3.
		if (refNode != null) {
			Node parent = refNode.getParentNode();
			if (parent != null) {
				int offset = DOMToolkit.indexOf(refNode);
				setStartContainer(parent);
				setStartOffset(offset);
				setEndContainer(parent);
				setEndOffset(offset + 1);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#selectNodeContents(org.w3c.dom.Node)
	 */
	public void selectNodeContents(Node refNode) throws RangeException, DOMException {
		if (refNode != null) {
			setStartContainer(refNode);
			setStartOffset(0);
			setEndContainer(refNode);
			// The end is the maximum offset: the data length for character nodes and the child
			// count for other nodes.
			setEndOffset(BoundaryPoint.getMaxOffset(refNode));
		}
	}

	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#setEndAfter(org.w3c.dom.Node)
	 */
	public void setEndAfter(Node refNode) throws RangeException, DOMException {
		if (refNode != null) {
			Node parent = refNode.getParentNode();
			if (parent != null) {
				setEnd(parent, DOMToolkit.indexOf(refNode) + 1);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#setEndBefore(org.w3c.dom.Node)
	 */
	public void setEndBefore(Node refNode) throws RangeException, DOMException {
		if (refNode != null) {
			Node parent = refNode.getParentNode();
			if (parent != null) {
				setEnd(parent, DOMToolkit.indexOf(refNode));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#setStartAfter(org.w3c.dom.Node)
	 */
	public void setStartAfter(Node refNode) throws RangeException, DOMException {
		if (refNode != null) {
			Node parent = refNode.getParentNode();
			if (parent != null) {
				setStart(parent, DOMToolkit.indexOf(refNode) + 1);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#setStartBefore(org.w3c.dom.Node)
	 */
	public void setStartBefore(Node refNode) throws RangeException, DOMException {
		if (refNode != null) {
			Node parent = refNode.getParentNode();
			if (parent != null) {
				setStart(parent, DOMToolkit.indexOf(refNode));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dallator.util.dom.AbstractRange#surroundContents(org.w3c.dom.Node)
	 */
	public void surroundContents(Node newParent) throws DOMException, RangeException {
		// The changed boundaries of the range are copied back after surrounding.
		Range range = getRange();
		range.surroundContents(newParent); 
		setRange(range);
		range.detach();
	}

    // --------------------------------------------------------
	// Convenience methods
	// --------------------------------------------------------

    /**
	 * Determines whether this range contains the specified position.
	 * @param point the boundary point to test.
	 * @return whether the node contains the specified position.
	 *
	 */
	public boolean contains(BoundaryPoint point) {
		return RangeToolkit.contains(this, point);
	}

	/**
	 * <code>isFragment</code> recognizes a special fragment of type
	 * DOM node which has start and end container identical.
	 * @return true if start and end container are the same non-null node.
	 *
	 */
	public boolean isFragment() {
		Node node = getStartContainer();
		// A null container never counts as a fragment, even when both sides are null.
		return node == getEndContainer() && node != null;
	}

	/**
	 * <code>getFragmentNode</code> returns the common container node, if
	 * start and end container are identical, or <code>null</code> if they
     * are not.
	 * @return a DOM fragment node.
	 *
	 */
	public Node getFragmentNode() {
	    if (isFragment()) {
	        return getStartContainer();
	    } else {
	        return null;
	    }
	}

	/**
	 * <code>isTextFragment</code> recognizes a special fragment of type
	 * DOM text node which has start and end container identical.
	 * @return true if the common container is a DOM text node.
	 *
	 */
	public boolean isTextFragment() {
		Node node = getStartContainer();
		return node == getEndContainer() && node != null
			&& node.getNodeType() == Node.TEXT_NODE;
	}

	/**
	 * <code>isTextOrCDATAFragment</code> recognizes a special fragment of type
	 * DOM text or DOM CDATASection node which has start and end container 
	 * identical.
	 * @return true if the common container is a DOM text or CDATASection node.
	 *
	 */
	public boolean isTextOrCDATAFragment() {
		Node node = getStartContainer();
		if (node == getEndContainer() && node != null) {
			short type = node.getNodeType();
			return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
		} else {
			return false;
		}
	}

	/**
	 * <code>isTextFragment</code> compares text fragment with every applied value
	 * of the <code>value</code> array.
	 * @see #textFragmentEquals(java.lang.String)
	 */
	public boolean isTextFragment(String[] value) {
		return textFragmentEquals(value);
	}

	/**
	 * <code>getTextFragmentNode</code> returns the start container node,
	 * if it is DOM text and also the end container, or
	 * <code>null</code> if it is not.
	 * @return a DOM text node.
	 *
	 */
	public Text getTextFragmentNode() {
	    if (isTextFragment()) {
	        return (Text) getStartContainer();
	    } else {
	        return null;
	    }
	}

	/**
	 * <code>getTextOrCDATAFragmentNode</code> returns the start container node,
	 * if it is DOM text or DOM CDATASection and also the end container, 
	 * or <code>null</code> if it is not.
	 * @return a DOM character data node.
	 *
	 */
	public CharacterData getTextOrCDATAFragmentNode() {
	    if (isTextOrCDATAFragment()) {
	        return (CharacterData) getStartContainer();
	    } else {
	        return null;
	    }
	}
	
	/**
	 * <code>getTextFragmentContent</code> returns the text between the offsets,
	 * if the container is DOM text and both start and end container, or
	 * <code>null</code> if it is not.
	 * @return String - the content represented by this object
	 *
	 */
	public String getTextFragmentContent() {
	    Text node = getTextFragmentNode();
	    if (node != null) {
		    // Start and end may be reversed, so the smaller offset is always used as the substring
		    // start.
		    if (getStartOffset() > getEndOffset()) {
		        return node.getData().substring(getEndOffset(), getStartOffset());
		    } else {
		        return node.getData().substring(getStartOffset(), getEndOffset());
		    }
	    } else {
	        return null;
	    }
	}
    
    /**
	 * <code>getTextOrCDATAFragmentContent</code> returns the text between the offsets,
	 * if the container is DOM text or DOM CDATASection and both start and end container,
	 * or <code>null</code> if it is not.
	 * @return String - the content represented by this object
	 *
	 */
	public String getTextOrCDATAFragmentContent() {
	    CharacterData node = getTextOrCDATAFragmentNode();
	    if (node != null) {
		    // The reversed-offset case is handled as in getTextFragmentContent.
		    if (getStartOffset() > getEndOffset()) {
		        return node.getData().substring(getEndOffset(), getStartOffset());
		    } else {
		        return node.getData().substring(getStartOffset(), getEndOffset());
		    }
	    } else {
	        return null;
	    }
	}
	
    /**
	 * <code>textFragmentEquals</code> compares the getTextFragmentContent() with the <code>value</code>
	 * @return boolean - true, if equals, false otherwise
	 *
	 */
	public boolean textFragmentEquals(String value) {
        String content = getTextFragmentContent();
        // Returns false whenever there is no text fragment, even when value is null.
        return content != null && content.equals(value);
	}
	
    /**
	 * <code>textOrCDATAFragmentEquals</code> compares the getTextOrCDATAFragmentContent() with
     * the <code>value</code>
	 * @return boolean - true, if equals, false otherwise
	 *
	 */
	public boolean textOrCDATAFragmentEquals(String value) {
        String content = getTextOrCDATAFragmentContent();
        return content != null && content.equals(value);
	}
	
	/**
	 * <code>textFragmentEquals</code> compares the getTextFragmentContent() with every value
     * of the <code>value</code> array and returns <code>true</code> if ony 
     * of those values equals to the value <code>getTextFragmentContent()</code>.
	 * @return boolean - true, if any of the array values is equal the text fragment content,
     * false otherwise
	 *
	 */
	public boolean textFragmentEquals(String[] value) {
        String content = getTextFragmentContent();
        if (content != null) {
            // The array must be non-null when the content is non-null. Null entries never match.
            for (int i = 0; i < value.length; i++) {
                if (content.equals(value[i])) {
                    return true;
                }
            }
        }
        return false;
	}

    /**
	 * <code>textOrCDATAFragmentEquals</code> compares the <code>getTextOrCDATAFragmentContent()</code>
     * with every value of the <code>value</code> array and returns <code>true</code> if ony 
     * of those values equals to the value <code>getTextOrCDATAFragmentContent()</code>.
	 * @return boolean - true, if any of the array values is equal the fragment content,
     * false otherwise
	 *
	 */
	public boolean textOrCDATAFragmentEquals(String[] value) {
        String content = getTextOrCDATAFragmentContent();
        if (content != null) {
            // The array must be non-null when the content is non-null. Null entries never match.
            for (int i = 0; i < value.length; i++) {
                if (content.equals(value[i])) {
                    return true;
                }
            }
        }
        return false;
	}

	/**
	 * <code>isSingleNodeFragment</code> recognizes a special fragment of type
	 * DOM node which has start and end container identical and whose
	 * start offset and end offset have a difference of one.
	 * @return true if exactly one child node of the common container is selected.
	 *
	 */
	public boolean isSingleNodeFragment() {
		Node node = getStartContainer();
		if (node == getEndContainer() && node != null) {
			short type = node.getNodeType();
			// Text and CDATA containers are excluded because their offsets count characters, not
			// children. The absolute difference also accepts a reversed pair.
			return type != Node.TEXT_NODE && type != Node.CDATA_SECTION_NODE
				&& Math.abs(getEndOffset() - getStartOffset()) == 1;
		} else {
		    return false;
		}
	}

	/**
	 * <code>getSingleNodeFragmentNode</code> returns the single selected child
	 * node of the common container, or <code>null</code> if it is not a
     * single node fragment.
	 * @return a DOM fragment node.
	 *
	 */
	public Node getSingleNodeFragmentNode() {
	    if (isSingleNodeFragment()) {
	        // The sign of the delta tells which side holds the lower index, so the child there is
	        // the selected one.
	        int delta = getEndOffset() - getStartOffset();
	        if (delta == 1) {
			    return DOMToolkit.getChild(getStartContainer(), getStartOffset());
	        } else if (delta == -1) {
			    return DOMToolkit.getChild(getEndContainer(), getEndOffset());
	        }
	    }
        return null;
	}

	/**
	 * Sets the start container as parent of <code>head</code> and defines the
     * offset as before the node.
     *
     * ASSERT: The <code>head</code> node is the end container.
	 */
	public void selectNodeHead(Node head) {
		// The start is set first and comes from head's parent; a parentless head leaves the start
		// unchanged.
		setStartBefore(head);
		setEndContainer(head);
		setEndOffset(0);
	}

	/**
	 * <code>isNodeHeadFragment</code> recognizes a special fragment of type
	 * DOM node which has part of the tree given from the beginning, which
	 * means the start position is within the parent which the end container
	 * belongs to. The start offset must be the child's index position. The
     * end offset must be 0.
	 * @return true if this is a node head fragment.
	 *
	 */
	public boolean isNodeHeadFragment() {
		Node end = getEndContainer();
		if (end != null) {
			Node endParent = end.getParentNode();
	        // Head fragment: the start is just before end's node in its parent and the end is at
	        // offset 0 inside that node, as built by selectNodeHead.
	        return endParent != null
	        	&& endParent == getStartContainer()
	        	&& getStartOffset() == DOMToolkit.indexOf(end)
		        && getEndOffset() == 0;
		} else {
		    return false;
		}
	}

	/**
	 * <code>getNodeHeadFragmentNode</code> returns the end container node,
	 * if it is a node head fragment, or <code>null</code> if it is
     * not.
	 * @return a DOM fragment node.
	 *
	 */
	public Node getNodeHeadFragmentNode() {
	    return isNodeHeadFragment()? getEndContainer(): null;
	}

	/**
	 * Sets the end container as parent and its offset to after <code>tail</code>.
     * Sets the start position to the end of the contents of the <code>tail</code> node.
     *
     * ASSERT: The <code>tail</code> node is the start container.
	 */
	public void selectNodeTail(Node tail) {
		// The end is placed just after tail in its parent, and the start is placed at the end of
		// tail's own contents.
		setEndAfter(tail);
		setStartContainer(tail);
		setStartOffset(BoundaryPoint.getMaxOffset(tail));
	}

	/**
	 * <code>isNodeTailFragment</code> recognizes a special fragment of type
	 * DOM node which has part of the tree given by the end, which
	 * means the end position is within the parent which the start container
	 * belongs to. The end offset must be the child's index position increased
     * by one. The start offset must be the length of the node.
     *
	 * @return true if this is a node tail fragment.
	 *
	 */
	public boolean isNodeTailFragment() {
		Node start = getStartContainer();
		if (start != null) {
			Node startParent = start.getParentNode();
	        // Tail fragment: the start is at the end of the node's contents and the end is just
	        // after the node in its parent, as built by selectNodeTail.
	        return startParent != null
	        	&& startParent == getEndContainer()
		        && getEndOffset() == DOMToolkit.indexOf(start) + 1 
		        && getStartOffset() == BoundaryPoint.getMaxOffset(start);
		} else {
		    return false;
		}
	}

	/**
	 * <code>getNodeTailFragmentNode</code> returns the start container node,
	 * if it is a node tail fragment, or <code>null</code> if it is
     * not.
	 * @return a DOM fragment node.
	 *
	 */
	public Node getNodeTailFragmentNode() {
	    return isNodeTailFragment()? getStartContainer(): null;
	}

	/**
	 * Builds the smallest node fragment of this <code>BoundaryContainer</code>.
     * The document fragment node may be a <code>CharacterData</code> object 
     * or a <code>Node</code>.
	 */
    public Node determineFragment() {
        return determineFragmentNode();
    }
    
	/**
	 * Builds the smallest node fragment of this <code>BoundaryContainer</code>.
     * The document fragment node may be a <code>CharacterData</code> object 
     * or a <code>Node</code>.
	 */
	public Node determineFragmentNode() {
	    // The checks run from most to least specific: a character node, then a single child, then
	    // a head, then a tail, and finally any shared container. The first match wins; null means
	    // the containers differ.
	    Node current;
	    current = getTextOrCDATAFragmentNode();
	    if (current != null) {
	        return current;
	    }
	    current = getSingleNodeFragmentNode();
	    if (current != null) {
	        return current;
	    }
	    current = getNodeHeadFragmentNode();
	    if (current != null) {
	        return current;
	    }
	    current = getNodeTailFragmentNode();
	    if (current != null) {
	        return current;
	    }
	    return getFragmentNode();
	}

	/**
	 * Gets the smallest of each start and end boundary point of this
     * <code>BoundaryContainer</code>.
	 * @return A newly instantiated <code>BoundaryPoint</code> object that
     * represents the lowest boundary point of this <code>BoundaryContainer</code>.
     * A <code>null</code> value will never be retuend.
	 */
	public BoundaryPoint getMinBoundaryPoint() {
        // On equal points, min returns the start.
        if (compareEndToStart() == -1) {
            return getEndBoundaryPoint();
        } else {
            return getStartBoundaryPoint();
        }
	}

	/**
	 * Gets the highest of each start and end boundary point of this
     * <code>BoundaryContainer</code>.
	 * @return A newly instantiated <code>BoundaryPoint</code> object that
     * represents the highest boundary point of this <code>BoundaryContainer</code>.
     * A <code>null</code> value will never be retuend.
	 */
	public BoundaryPoint getMaxBoundaryPoint() {
        // On equal points, max returns the end.
        if (compareEndToStart() == -1) {
            return getStartBoundaryPoint();
        } else {
            return getEndBoundaryPoint();
        }
	}

	// --------------------------------------------------------
	// Lock manipulations
	// --------------------------------------------------------

	/**
	 * Locks the start and end boundary point.
	 */
	public void lock(boolean inner) {
		lockStart(inner);
		lockEnd(inner);
	}

	/**
	 * Unlocks the start and end boundary point.
	 */
	public void unlock() {
		unlockStart();
		unlockEnd();
	}

	 /**
	 * Tests whether both start and end boundary point are locked.
     * @return boolean - true, if fully locked, false otherwise
	 */
	public boolean isFullyLocked() {
		return isStartLocked() && isEndLocked();
	}

	/**
	 * Tests whether the start boundary point is locked.
     * @return boolean - true, if locked, false otherwise
	 */
	public boolean isStartLocked() {
		return startLockType != LOCK_TYPE_UNLOCKED;
	}

	/**
	 * Sets the locks of the start boundary point.
	 */
	public void setStartLockType(byte type) {
	    // Values other than the three lock constants are ignored.
	    switch (type) {
        case LOCK_TYPE_UNLOCKED:
            unlockStart();
            break;
        case LOCK_TYPE_LOCKED_INNER:
            lockStart(true);
            break;
        case LOCK_TYPE_LOCKED_OUTER:
            lockStart(false);
            break;
        default:
            break;
        }
	}

	/**
	 * Grabs the lock type constants ot the start boundary point.
     *
     * @return byte - a value representing a lock state
	 */
	public byte getStartLockType() {
		return startLockType;
	}
    
    /**
	 * Tests whether the end boundary point is locked.
     * @return boolean - true, if locked, false otherwise
	 */
	public boolean isEndLocked() {
		return endLockType != LOCK_TYPE_UNLOCKED;
	}
    
    /**
	 * Sets the locks of the end boundary point.
	 */
	public void setEndLockType(byte type) {
	    // Values other than the three lock constants are ignored.
	    switch (type) {
        case LOCK_TYPE_UNLOCKED:
            unlockEnd();
            break;
        case LOCK_TYPE_LOCKED_INNER:
            lockEnd(true);
            break;
        case LOCK_TYPE_LOCKED_OUTER:
            lockEnd(false);
            break;
        default:
            break;
        }
	}
    
	/**
	 * Grabs the lock type constants ot the end boundary point.
     *
     * @return byte - a value representing a lock state
	 */
	public byte getEndLockType() {
		return endLockType;
	}

	// --------------------------------------------------------
	// Start position locking
	// --------------------------------------------------------

	/**
	 * Lock start position structurally with the given lock type.
     * @param inner boolean, if lock ought to be inner, or false for outer
	 */
	public void lockStart(boolean inner) {
		// An existing lock is resolved first, so the new lock is derived from the current live
		// position and not from stale raw fields.
		if (startLockType != LOCK_TYPE_UNLOCKED) {
			unlockStart();
		}
		// Without a start container nothing is locked, and the start remains unlocked.
		if (startContainer != null) {
			if (inner) {
				startLockType = LOCK_TYPE_LOCKED_INNER;
				switch (startContainer.getNodeType()) {
					case Node.ELEMENT_NODE:
					case Node.DOCUMENT_NODE:
					case Node.DOCUMENT_FRAGMENT_NODE:
						// Inner lock on a child-bearing node: the point is pinned to the child
						// that follows it (the child at startOffset). Nodes later inserted before
						// that child shift the point along with it. If the offset is at or past
						// the last child there is no following child, so MODE_NODE pins the point
						// to the end of the container instead.
						int size = DOMToolkit.getChildCount(startContainer);
						if (startOffset < size) {
							startLockMode = MODE_CHILD;
							startLockNode =
								DOMToolkit.getChild(startContainer, startOffset);
						} else {
							startLockMode = MODE_NODE;
							startLockNode = startContainer;
						}
						break;
					case Node.COMMENT_NODE:
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
					case Node.PROCESSING_INSTRUCTION_NODE:
						startLockMode = MODE_CHARACTER;
						startLockNode = startContainer;
						// The distance is stored from the end of the data so that the inner point
						// follows text changes in front of it. With a length of 10 and an offset
						// of 3, the stored distance is 7.
						startLockOffset =
							BoundaryPoint.getMaxOffset(startContainer)
							- startOffset;
						break;
					default: break;
				}
			} else {
				startLockType = LOCK_TYPE_LOCKED_OUTER;
				switch (startContainer.getNodeType()) {
					case Node.ELEMENT_NODE:
					case Node.DOCUMENT_NODE:
					case Node.DOCUMENT_FRAGMENT_NODE:
						// Outer lock: the point is pinned to the child before it (startOffset - 1)
						// and resolves to that child's index + 1. At offset 0 there is no
						// preceding child, so MODE_NODE pins the point to the start of the
						// container (offset 0).
						if (startOffset > 0) {
							startLockMode = MODE_CHILD;
							startLockNode =
								DOMToolkit.getChild(startContainer,
										startOffset - 1);
						} else {
							startLockMode = MODE_NODE;
							startLockNode = startContainer;
						}
						break;
					case Node.COMMENT_NODE:
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
					case Node.PROCESSING_INSTRUCTION_NODE:
						startLockMode = MODE_CHARACTER;
						startLockNode = startContainer;
						// Outer character lock: the offset is kept from the start of the data, so
						// text appended after the point does not move it.
						startLockOffset = startOffset;
						break;
					default: break;
				}
			}
		}
	}

	/**
	 * Unlocks and resolves the start lock.
	 */
	public void unlockStart() {
		// The resolved container and offset are written back before the type is cleared, because
		// the compute methods only work while the lock type is still set.
		if (startLockType != LOCK_TYPE_UNLOCKED) {
			startContainer = computeStartContainer();
			startOffset = computeStartOffset();
			startLockType = LOCK_TYPE_UNLOCKED;
		}
	}

    /**
     * Computes the start container.
     * @return the node container at start.
     */
	private Node computeStartContainer() {
		// The start container is derived from the lock node. A child lock uses the child's current
		// parent, so the point follows the child if it is moved.
		Node container = null;
		if (startLockType == LOCK_TYPE_LOCKED_INNER) {
			if (startLockNode != null) {
				switch (startLockMode) {
					case MODE_CHILD:
						container = startLockNode.getParentNode();
						break;
					case MODE_NODE:
						container = startLockNode;
						break;
					case MODE_CHARACTER:
						container = startLockNode;
						break;
					default: break;
				}
			}
		} else if (startLockType == LOCK_TYPE_LOCKED_OUTER) {
			if (startLockNode != null) {
				switch (startLockMode) {
					case MODE_CHILD:
						container = startLockNode.getParentNode();
						break;
					case MODE_NODE:
						container = startLockNode;
						break;
					case MODE_CHARACTER:
						container = startLockNode;
						break;
					default: break;
				}
			}
		}
		return container;
	}

    /**
	 * Compute start offset.
     *
     * @return the child node index at start.
	 */
	private int computeStartOffset() {
		// Resolves a locked start to a live offset. In MODE_CHILD the inner lock sits before its
		// child (its index) and the outer lock sits after its child (index + 1). In MODE_CHARACTER
		// the inner lock counts back from the current end of the data and the outer lock counts
		// from its start.
		int offset = 0;
		if (startLockType == LOCK_TYPE_LOCKED_INNER) {
			switch (startLockMode) {
				case MODE_CHILD:
					if (startLockNode != null) {
						offset = DOMToolkit.indexOf(startLockNode);
					}
					break;
				case MODE_NODE:
					offset = DOMToolkit.getChildCount(startContainer);
					break;
				case MODE_CHARACTER:
					if (startContainer != null) {
						// Inner character lock: the offset is the current length minus the
						// distance stored at lock time. With a length of 10 and a locked distance
						// of 7, the offset is 3. After 5 characters are inserted before the point,
						// the length is 15 and the offset becomes 8, so the point stays in front
						// of the same text.
						offset = BoundaryPoint.getMaxOffset(startContainer)
								- startLockOffset;
					}
					break;
				default: break;
			}
		} else if (startLockType == LOCK_TYPE_LOCKED_OUTER) {
			switch (startLockMode) {
				case MODE_CHILD:
					if (startLockNode != null) {
						offset = DOMToolkit.indexOf(startLockNode) + 1;
					}
					break;
				case MODE_NODE:
					offset = 0;
					break;
				case MODE_CHARACTER:
					offset = startLockOffset;
					break;
				default: break;
			}
		}
		return offset;
	}

	// --------------------------------------------------------
	// End position locking
	// --------------------------------------------------------

	/**
	 * Lock end position structurally with the given lock type.
     * @param inner boolean, if lock ought to be inner, or false for outer
	 */
	public void lockEnd(boolean inner) {
		if (endLockType != LOCK_TYPE_UNLOCKED) {
			unlockEnd();
		}
		// Without an end container the end remains unlocked.
		if (endContainer != null) {
			if (inner) {
				endLockType = LOCK_TYPE_LOCKED_INNER;
				switch (endContainer.getNodeType()) {
					case Node.ELEMENT_NODE:
					case Node.DOCUMENT_NODE:
					case Node.DOCUMENT_FRAGMENT_NODE:
						// The inner end lock mirrors the outer start lock. The end is pinned to
						// the child before it and resolves to index + 1. At offset 0 it is pinned
						// to the container start.
						if (endOffset > 0) {
							endLockNode =
								DOMToolkit.getChild(endContainer, endOffset - 1);
							endLockMode = MODE_CHILD;
						} else {
							endLockNode = endContainer;
							endLockMode = MODE_NODE;
						}
						break;
					case Node.TEXT_NODE:
					case Node.COMMENT_NODE:
					case Node.CDATA_SECTION_NODE:
					case Node.PROCESSING_INSTRUCTION_NODE:
						endLockMode = MODE_CHARACTER;
						endLockNode = endContainer;
						// The inner end character lock keeps the offset from the start of the
						// data.
						endLockOffset = endOffset;
						break;
					default: break;
				}
			} else {
				endLockType = LOCK_TYPE_LOCKED_OUTER;
				switch (endContainer.getNodeType()) {
					case Node.ELEMENT_NODE:
					case Node.DOCUMENT_NODE:
					case Node.DOCUMENT_FRAGMENT_NODE:
						// The outer end lock mirrors the inner start lock. The end is pinned to
						// the following child, or to the container end when there is no following
						// child.
						int size = DOMToolkit.getChildCount(endContainer);
						if (endOffset < size) {
							endLockMode = MODE_CHILD;
							endLockNode =
								DOMToolkit.getChild(endContainer, endOffset);
						} else {
							endLockMode = MODE_NODE;
							endLockNode = endContainer;
						}
						break;
					case Node.TEXT_NODE:
					case Node.COMMENT_NODE:
					case Node.CDATA_SECTION_NODE:
					case Node.PROCESSING_INSTRUCTION_NODE:
						endLockMode = MODE_CHARACTER;
						endLockNode = endContainer;
						endLockOffset =
							BoundaryPoint.getMaxOffset(endContainer) - endOffset;
						break;
					default: break;
				}
			}
		}
	}

	/**
	 * Unlocks and resolves the end lock.
	 */
	public void unlockEnd() {
		if (endLockType != LOCK_TYPE_UNLOCKED) {
			endContainer = computeEndContainer();
			endOffset = computeEndOffset();
			endLockType = LOCK_TYPE_UNLOCKED;
		}
	}

    /**
     * Computes the end container.
     * @return the node container at end.
     */
	private Node computeEndContainer() {
		// The end container is derived from the lock node in the same way as the start container.
		Node container = null;
		if (endLockType == LOCK_TYPE_LOCKED_INNER) {
			if (endLockNode != null) {
				switch (endLockMode) {
					case MODE_CHILD:
						container = endLockNode.getParentNode();
						break;
					case MODE_NODE:
						container = endLockNode;
						break;
					case MODE_CHARACTER:
						container = endLockNode;
						break;
					default: break;
				}
			}
		} else if (endLockType == LOCK_TYPE_LOCKED_OUTER) {
			if (endLockNode != null) {
				switch (endLockMode) {
					case MODE_CHILD:
						container = endLockNode.getParentNode();
						break;
					case MODE_NODE:
						container = endLockNode;
						break;
					case MODE_CHARACTER:
						container = endLockNode;						break;
					default: break;
				}
			}
		}
		return container;
	}

    /**
	 * Compute end offset.
     *
     * @return the child node index at end.
	 */
	private int computeEndOffset() {
		// Resolves a locked end: inner MODE_CHILD gives index + 1, outer MODE_CHILD gives the
		// index, inner MODE_NODE gives 0, and outer MODE_NODE gives the child count.
		int offset = 0;
		if (endLockType == LOCK_TYPE_LOCKED_INNER) {
			switch (endLockMode) {
				case MODE_CHILD:
					if (endLockNode != null) {
						offset = DOMToolkit.indexOf(endLockNode) + 1;
					}
					break;
				case MODE_NODE:
					offset = 0;
					break;
				case MODE_CHARACTER:
					offset = endLockOffset;
					break;
				default: break;
			}
		} else if (endLockType == LOCK_TYPE_LOCKED_OUTER) {
			switch (endLockMode) {
				case MODE_CHILD:
					if (endLockNode != null) {
						offset = DOMToolkit.indexOf(endLockNode);
					}
					break;
				case MODE_NODE:
					if (endContainer != null) {
						offset = DOMToolkit.getChildCount(endContainer);
					}
					break;
				case MODE_CHARACTER:
					if (endContainer != null) {
						offset = BoundaryPoint.getMaxOffset(endContainer)
								- endLockOffset;
					}
					break;
				default: break;
			}
		}
		return offset;
	}

	// --------------------------------------------------------
	// Static methods
	// --------------------------------------------------------

    /**
     * Creates a BoundaryContainer from a given node.
     * @param node node to give the new BoundaryContainer the contents
     * @return BoundaryContainer - null, if node given is null
     */
	public static final BoundaryContainer fromNodeContents(Node node) {
		if (node != null) {
			BoundaryContainer result = new BoundaryContainer();
			result.selectNodeContents(node);
			return result;
		} else {
			return null;
		}
	}

    /**
     * Creates a BoundaryContainer from a given node.
     * 
     * @param node node to give the new BoundaryContainer the contents
     * @param pos BoundaryPoint, which is part of node's contents
     * @param backwards boolean, if endpoint of new has to become the pos point
     * @return BoundaryContainer - null, if node, or pos is null or pos
     * is not a subtree of node
     */
	public static final BoundaryContainer fromNodeContents(Node node,
			BoundaryPoint pos, boolean backwards) {
		// The container of pos must be node itself or one of its descendants. Otherwise null is
		// returned.
		if (node != null && pos != null
				&& DOMToolkit.hasAncestorNode(pos.getContainer(), node, true)) {
			BoundaryContainer result = new BoundaryContainer();
			// Backwards runs from the start of node to pos; forwards runs from pos to the end of
			// node's contents.
			if (backwards) {
				result.setStart(node, 0);
				result.setEndBoundaryPoint(pos);
			} else {
				result.setStartBoundaryPoint(pos);
				result.setEnd(node, BoundaryPoint.getMaxOffset(node));
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Tests whether the given point is contained in an array of BoundaryContainers.
	 * <code>null</code> entries of the array are ignored.
	 */
	public static boolean contains(BoundaryContainer[] array, BoundaryPoint pos) {
		if (array != null && pos != null) {
			BoundaryContainer item;
			for (int i = 0, size = array.length; i < size; i++) {
				item = array[i];
				// Null entries are skipped. The first container that holds pos ends the search.
				if (item != null) {
					if (item.contains(pos)) {
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
	 * Sets the directions for all boundary points defined by this BoundaryContainer
     * array the same value.
	 */
	public static void setDirections(BoundaryContainer[] con, boolean start, boolean end) {
        if (con != null) {
            for (int i = 0, j = con.length; i < j; i++) {
                if (con[i] != null) {
                    con[i].setStartForwards(start);
                    con[i].setEndForwards(end);
                }
            }
        }
	}

	/**
	 * Locks the given BoundaryContainer, if it is not <code>null</code>.
     * @param container The container to lock
     * @param inner true for an inner lock, false for an outer lock
	 */
    public static void lock(BoundaryContainer container, boolean inner) {
        if (container != null) {
            container.lock(inner);
        }
	}

	/**
	 * Locks all BoundaryContainer entries in List.
     * @param containers The List object containing the containers
     * @param inner true for an inner lock, false for an outer lock
	 */
    public static void lock(List containers, boolean inner) {
        if (containers != null) {
            BoundaryContainer item;
            for (int i = 0, size = containers.size(); i < size; i++) {
                Object o = containers.get(i);
                // Entries that are not BoundaryContainers, including nulls, are skipped.
                if (o instanceof BoundaryContainer) {
                    item = (BoundaryContainer) o;
                    item.lock(inner);
                }
            }
        }
	}

	/**
	 * Unlocks the given BoundaryContainer, if it is not <code>null</code>.
     * @param container The container to unlock
	 */
    public static void unlock(BoundaryContainer container) {
        if (container != null) {
            container.unlock();
        }
    }

	/**
	 * Unlocks all BoundaryContainer entries in List.
     * @param containers The List object containing the containers
	 */
    public static void unlock(List containers) {
        if (containers != null) {
            BoundaryContainer item;
            for (int i = 0, size = containers.size(); i < size; i++) {
                Object o = containers.get(i);
                // Entries that are not BoundaryContainers, including nulls, are skipped.
                if (o instanceof BoundaryContainer) {
                    item = (BoundaryContainer) o;
                    item.unlock();
                }
            }
        }
	}
}
