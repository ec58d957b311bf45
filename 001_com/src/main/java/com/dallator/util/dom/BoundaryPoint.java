package com.dallator.util.dom;

import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.ranges.Range;

/**
 * <p>
 * <i>BoundaryPoint</i> comprises a <code>Node</code> and an offset. Depending on the type of the associated container node it is of one of the following kinds:
 * </p>
 * <ul>
 * <li><i>Child boundary point:</i> A boundary point pointing to a child node of the container node. For a child boundary point, the value of the offset must be greater than or equal to zero
 * (0) and less than the number of child nodes of the container node.</li>
 * <li><i>End boundary point:</i> A boundary point pointing to the end of the container node. For an end boundary point, the value of the offset parameter must be equal to the number of child
 * nodes of the container node.</li>
 * <li><i>Character boundary point:</i> A boundary point of a Text, Comment, CDATASection or ProcessingInstruction node pointing between two characters (including ProcessingInstruction
 * data). For a character boundary point the value of the offset parameter must be greater than or equal to zero (0) and less than the number of characters in the container node, or equal to
 * the number of the characters in the container node.</li>
 * </ul>
 * <p>
 * The <i>container</i> node is the <code>Node</code> that is associated with the boundary point.
 * </p>
 * <p>
 * The <i>'forwards'</i> property of a boundary point tells whether the point is associated with the next or previous neighbour to itself.
 * </p>
 * <p>
 * A boundary point can be locked to a node next to its position, so that container and offset are derived from that node while the lock lasts.
 * </p>
 */
public class BoundaryPoint extends AbstractBoundaryPoint
{

    /**
     * Returned by {@link BoundaryPoint#compareBoundaryPoints(BoundaryPoint, BoundaryPoint) compareBoundaryPoints()}
     * if one boundary-point does not have an ancestor that is the same as the other has.
     */
    public static final short NOT_RELATED = (short)-32768;

    /**
     * {@link #lockKind} constant that stands for a child boundary point. <code>lockNode</code>
     * contains the child node.
     */
    private static final byte KIND_CHILD = 0;

    /**
     * {@link #lockKind} constant that stands for an end boundary point. <code>lockNode</code>
     * contains the node itself (the container).
     */
    private static final byte KIND_END = 1;

    /**
     * {@link #lockKind} constant that stands for a character boundary point.
     * <code>lockNode</code> contains the node itself (the container). <code>lockOffset</code>
     * contains the character offset, counted from the end of the character sequence when
     * locked forwards.
     */
    private static final byte KIND_CHARACTER = 2;

    private static final int LOCK_NONE = 0;
    private static final int LOCK_FORWARD = 1;
    private static final int LOCK_BACKWARD = 2;
    
    /**
     * The container part of this boundary point.
     */
    private Node container;

    /**
     * The offset part of this boundary point.
     */
    private int offset;

    /**
     * The direction, or orientation of this boundary point.
     */
    private boolean forwards = false;

    /** Current lock state: LOCK_NONE, LOCK_FORWARD or LOCK_BACKWARD. */
    private byte lockState = LOCK_NONE;
    private int lockKind = 0;
    private int lockOffset = -1;
    private Node lockNode = null;


    /**
     * Creates a new empty boundary point.
     */
    public BoundaryPoint()
    {
        super();
    }

    /**
     * Creates a new boundary point that is initialised with the passed boundary point.
     *
     * @param point the boundary point to copy the container, offset and forwards values of
     */
    public BoundaryPoint(final BoundaryPoint point)
    {
        super();

        setBoundaryPoint(point);
    }

    /**
     * Creates a new boundary point that is associated with the passed (container) node and offset.
     *
     * @param container the container node of the boundary point
     * @param offset the offset of the boundary point
     */
    public BoundaryPoint(final Node container, final int offset)
    {
        super();

        setBoundaryPoint(container, offset);
    }

    /**
     * Creates a new boundary point that is associated with the passed (container) node and offset
     * and has the passed orientation.
     *
     * @param container the container node of the boundary point
     * @param offset the offset of the boundary point
     * @param forwards the orientation of the boundary point
     */
    public BoundaryPoint(final Node container, final int offset, final boolean forwards)
    {
        super();

        setBoundaryPoint(container, offset);
        setForwards(forwards);
    }

    /**
     * Sets the container part of this boundary point.
     *
     * @param container the container node of the boundary point
     */
    public void setContainer(final Node container)
    {
        // Any lock is released first so the new container is not hidden behind the locked values
        // on the next read.
        unlock();
        
        this.container = container;
    }

    /**
     * Returns the container part of this boundary point.
     *
     * @return the container node of the boundary point
     */
    public Node getContainer()
    {
        if (lockState != LOCK_NONE)
        {
            return lockedContainer();
        }
        else
        {
            return container;
        }
    }

    /**
     * Sets the offset part of this boundary point.
     *
     * @param offset the offset of the boundary point
     */
    public void setOffset(final int offset)
    {
        // Any lock is released first so the new offset is not hidden behind the locked values on
        // the next read.
        unlock();

        this.offset = offset;
    }

    /**
     * Returns the offset part of this boundary point.
     *
     * @return the offset of the boundary point
     */
    public int getOffset()
    {
        if (lockState != LOCK_NONE)
        {
            return lockedOffset();
        }
        else
        {
            return offset;
        }
    }

    /**
     * Sets this boundary point's orientation to forwards or backwards depending on the passed
     * parameter.
     *
     * @param forwards the new orientation of the boundary point
     */
    public void setForwards(final boolean forwards)
    {
        this.forwards = forwards;
    }

    /**
     * Tells whether this boundary point is forwards oriented or not.
     *
     * @return <code>true</code> if this boundary point is forwards oriented, <code>false</code>
     *         otherwise
     */
    public boolean isForwards()
    {
        return forwards;
    }

    /**
     * Sets the container, offset <i>AND</i> forwards parameters of this boundary point in one
     * statement.
     *
     * @param point the boundary point to get the new values from
     */
    public void setBoundaryPoint(final BoundaryPoint point)
    {
        if (point != null)
        {
            // Values are read through the getters of the passed point, so a locked source
            // contributes its derived position rather than its stored fields.
            unlock();
            
            this.container = point.getContainer();
            this.offset = point.getOffset();
            this.forwards = point.isForwards();
        }
    }

    /**
     * Convenience method that sets the container and offset part of this boundary point in one
     * statement. The forwards / backwards orientation of this point is left unchanged.
     *
     * @param container the container node of the boundary point
     * @param offset the offset of the boundary point
     */
    public void setBoundaryPoint(final Node container, final int offset)
    {
        // Releasing the lock before assigning ensures the assigned pair is what later reads
        // return.
        unlock();
        
        this.container = container;
        this.offset = offset;
    }

    /**
     * Clears this boundary point by setting the container to null and the offset to zero.
     */
    public void clear()
    {
        // The forwards flag is left untouched; only container and offset are reset.
        setBoundaryPoint(null, 0);
    }

    /**
     * Tells whether this boundary point is in 'uninitialised' or 'default' state.<br>
     * This method simply returns <i>true</i> if the container node is null and the offset is
     * zero.
     *
     * @return <i>true</i> if this boundary point is in 'uninitialised' or 'default' state, <i>false</i> otherwise
     */
    public boolean isDefault()
    {
        // Reads through the getters, so a locked point is judged by its derived position.
        return getContainer() == null && getOffset() == 0;
    }

    /**
     * Validates this boundary point.
     *
     * @return <code>true</code> if this boundary point is valid, <code>false</code> otherwise
     */
    public boolean isValid()
    {
        final Node container = getContainer();
        if (container != null)
        {
            final int offset = getOffset();
            // The offset must lie in 0..getMaxOffset(container) inclusive; the upper bound itself
            // is a legal end position.
            return offset >= 0 && offset <= getMaxOffset(container);
        }
        else
        {
            return false;
        }
    }

    /**
     * A method to explicitely set the boundary point of being behind the passed node.
     *
     * @param node the node that the boundary point should be set behind to
     */
    public void setAfter(final Node node)
    {
        if (node != null)
        {
            final Node parent = node.getParentNode();
            if (parent != null)
            {
                // A node without a parent leaves this point unchanged rather than clearing it.
                setBoundaryPoint(
                    parent,
                    DOMToolkit.indexOf(node) + 1
                );
            }
        }
    }

    /**
     * A method to explicitely set the boundary point of being in front of the passed node.
     *
     * @param node the node that the boundary point should be set in front of
     */
    public void setBefore(final Node node)
    {
        if (node != null)
        {
            final Node parent = node.getParentNode();
            if (parent != null)
            {
                // A node without a parent leaves this point unchanged rather than clearing it.
                setBoundaryPoint(
                    parent,
                    DOMToolkit.indexOf(node)
                );
            }
        }
    }

    /**
     * This method resolves this boundary point and returns a reference to the node following it:
     * <pre>
     * - the child node at the offset in the container node, if the offset is a node offset
     * - the container node itself, if the offset is a character offset within the container
     * - the next sibling of the container or of its nearest ancestor that has one, if the offset is at the end of the container
     * </pre>
     *
     * @return node following this boundary point, or <code>null</code>
     */
    public Node resolveForwards()
    {
        Node current = null;

        if (isCharacterOffset())
        {
            final Node container = getContainer();
            final int offset = getOffset();

            int length = 0;
            if (container instanceof CharacterData)
            {
                length = ((CharacterData)container).getLength();
            }
            else if (container instanceof ProcessingInstruction)
            {
                length = ((ProcessingInstruction)container).getData().length();
            }

            // Any offset strictly inside the text, including 0, resolves to the text node itself.
            if (offset < length)
            {
                // Offset corresponds to a character boundary point:
                current = container;
            }
            else if (offset == length)
            {
                // Continue with the next sibling:
                current = container;
                // At the end of the data, the walk climbs through ancestors until one has a next
                // sibling; if none has, current ends up null.
                do
                {
                    final Node sibling = current.getNextSibling();
                    if (sibling != null)
                    {
                        current = sibling;
                        return current;
                    }
                    else
                    {
                        current = current.getParentNode();
                    }
                }
                while (current != null);
            }
            else
            {
                // Error: offset is too big
            }
        }
        else if (isNodeOffset())
        {
            final Node container = getContainer();
            final int offset = getOffset();

            final NodeList children = container.getChildNodes();
            // An offset below the child count resolves to the child at that index.
            if (offset < children.getLength())
            {
                current = children.item(offset);
            }
            else if (offset == children.getLength())
            {
                // Continue with the next sibling:
                current = container;
                // At the end of the children, the walk climbs through ancestors until one has a
                // next sibling; if none has, current ends up null.
                do
                {
                    final Node sibling = current.getNextSibling();
                    if (sibling != null)
                    {
                        current = sibling;
                        return current;
                    }
                    else
                    {
                        current = current.getParentNode();
                    }
                }
                while (current != null);
            }
            else
            {
                // Error: offset is too big
            }
        }
        else
        {
            // Error: unkown container node type
        }

        return current;
    }

    /**
     * This method resolves this boundary point and returns a reference to the node preceding it:
     * <pre>
     * - the child node before the offset in the container node, if the offset is a node offset
     * - the container node itself, if the offset is a character offset greater than zero
     * - the previous sibling of the container or of its nearest ancestor that has one, if the offset is zero
     * </pre>
     *
     * @return node associated with the first neighbour backwards
     */
    public Node resolveBackwards()
    {
        Node current = null;

        if (isCharacterOffset())
        {
            final Node container = getContainer();
            final int offset = getOffset();

            int length = 0;
            if (container instanceof CharacterData)
            {
                length = ((CharacterData)container).getLength();
            }
            else if (container instanceof ProcessingInstruction)
            {
                length = ((ProcessingInstruction)container).getData().length();
            }

            // Any offset from 1 up to the length resolves to the text node itself.
            if (offset > 0 && offset <= length)
            {
                // Offset corresponds to a character boundary point:
                current = container;
            }
            else if (offset == 0)
            {
                // Continue with the previous sibling:
                current = container;
                // At offset 0, the walk climbs through ancestors until one has a previous sibling;
                // if none has, current ends up null.
                do
                {
                    final Node sibling = current.getPreviousSibling();
                    if (sibling != null)
                    {
                        current = sibling;
                        return current;
                    }
                    else
                    {
                        current = current.getParentNode();
                    }
                }
                while (current != null);
            }
            else
            {
                // Error: offset is too big
            }
        }
        else if (isNodeOffset())
        {
            final Node container = getContainer();
            final int offset = getOffset();

            final NodeList children = container.getChildNodes();

            // For offsets 1..child count, the preceding node is the child at offset - 1. Offset 3
            // yields the child at index 2.
            if (offset > 0 && offset <= children.getLength())
            {
                // The node being associated with the first neighbour left of the offset. The
                // position right of the associated node corresponds to the passed offset position.
                current = children.item(offset - 1);
            }
            else if (offset == 0)
            {
                // Continue with the previous sibling:
                current = container;
                // At offset 0, the walk climbs through ancestors until one has a previous sibling;
                // if none has, current ends up null.
                do
                {
                    final Node sibling = current.getPreviousSibling();
                    if (sibling != null)
                    {
                        current = sibling;
                        return current;
                    }
                    else
                    {
                        current = current.getParentNode();
                    }
                }
                while (current != null);
            }
            else
            {
                // Error: offset is too big
            }
        }
        else
        {
            // Error: unkown container node type
        }

        return current;
    }

    /**
     * Returns a <code>BoundaryPoint</code> that follows this one in a depth-first traversal.<br>
     * May return <code>null</code> if no such exists.
     *
     * @return a new boundary point right of this one
     */
    public BoundaryPoint getNext()
    {
        final Node node = getContainer();
        if (node != null)
        {
            final int offset = getOffset();
            // At the maximum offset there is no next position inside this node, so the search
            // falls through to the position behind the node in its parent.
            if (offset < getMaxOffset(node))
            {
                final short type = node.getNodeType();
                if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.PROCESSING_INSTRUCTION_NODE)
                {
                    // Boundary point is between two characters:
                    return new BoundaryPoint(
                        node,
                        (offset + 1)
                    );
                }
                else
                {
                    final Node child = DOMToolkit.getChild(node, offset);
                    if (child != null)
                    {
                        // A child with children is entered at its start; a leaf child is stepped
                        // over, giving offset + 1 in the same container.
                        if (child.hasChildNodes())
                        {
                            return new BoundaryPoint(
                                child,
                                0
                            );
                        }
                        else
                        {
                            return new BoundaryPoint(
                                node,
                                (offset + 1)
                            );
                        }
                    }
                }
            }

            // Leaving a node yields the position just behind it in its parent. A node at index 4
            // gives offset 5.
            final Node parent = node.getParentNode();
            if (parent != null)
            {
                return new BoundaryPoint(
                    parent,
                    DOMToolkit.indexOf(node) + 1
                );
            }
        }

        return null;
    }

    /**
     * Returns a <code>BoundaryPoint</code> that is 'in front' of this one in a
     * reversed depth-first traversal.<br>
     * May return <code>null</code> if no such exists.
     *
     * @return a new boundary point left of this one
     */
    public BoundaryPoint getPrevious()
    {
        final Node node = getContainer();
        if (node != null)
        {
            final int offset = getOffset();
            // At offset 0 there is no previous position inside this node, so the search falls
            // through to the position in front of the node in its parent.
            if (offset > 0)
            {
                final short type = node.getNodeType();
                if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.PROCESSING_INSTRUCTION_NODE)
                {
                    // Boundary point is between two characters:
                    return new BoundaryPoint(
                        node,
                        (offset - 1)
                    );
                }
                else
                {
                    final Node child = DOMToolkit.getChild(node, offset - 1);
                    if (child != null)
                    {
                        // A child with children is entered at its end; a leaf child is stepped
                        // over, giving offset - 1 in the same container.
                        if (child.hasChildNodes())
                        {
                            return new BoundaryPoint(
                                child,
                                getMaxOffset(child)
                            );
                        }
                        else
                        {
                            return new BoundaryPoint(
                                node,
                                (offset - 1)
                            );
                        }
                    }
                }
            }

            // Leaving a node yields the position just in front of it in its parent. A node at
            // index 4 gives offset 4.
            final Node parent = node.getParentNode();
            if (parent != null)
            {
                return new BoundaryPoint(
                    parent,
                    DOMToolkit.indexOf(node)
                );
            }
        }

        return null;
    }
    
    /**
     * Locks this boundary point to the node following it (forwards) or preceding it
     * (backwards), so that container and offset are derived from that node until
     * {@link #unlock()} is called.
     *
     * @param forwards <code>true</code> to lock to the following node, <code>false</code> to lock to the preceding one
     */
    public void lock(final boolean forwards)
    {
        // Unlocking first writes the derived position back into container and offset, so the new
        // lock is computed from the current position rather than from stale stored values.
        if (lockState != LOCK_NONE)
        {
            unlock();
        }
        
        // A null container leaves the point unlocked, so getContainer() and getOffset() keep
        // returning the stored fields.
        if (container != null)
        {
            if (forwards)
            {
                lockState = LOCK_FORWARD;
                
                // Only element, document, document fragment, character data and processing
                // instruction containers are locked by kind. For other types lockState is set while
                // lockKind and lockNode keep their previous values, so the derived container and
                // offset come from those earlier values.
                final short type = container.getNodeType();
                if (type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE || type == Node.DOCUMENT_FRAGMENT_NODE)
                {
                    int count = DOMToolkit.getChildCount(container);
                    if (offset < count)
                    {
                        lockKind = KIND_CHILD;
                        // The following node is the child at the offset itself; an offset equal to
                        // the child count has no following child and is locked as the container
                        // end.
                        lockNode = DOMToolkit.getChild(container, offset);
                    }
                    else
                    {
                        lockKind = KIND_END;
                        lockNode = container;
                    }
                }
                else if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.PROCESSING_INSTRUCTION_NODE)
                {
                    lockKind = KIND_CHARACTER;
                    lockNode = container;
                    // Forward character locks store the distance from the end rather than the
                    // offset, so text inserted before the point moves it along while text at the
                    // end leaves that distance unchanged.
                    lockOffset = getMaxOffset(container) - offset;
                }
            }
            else
            {
                lockState = LOCK_BACKWARD;
                
                final short type = container.getNodeType();
                if (type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE || type == Node.DOCUMENT_FRAGMENT_NODE)
                {
                    if (offset > 0)
                    {
                        lockKind = KIND_CHILD;
                        // The preceding node is the child at offset - 1; offset 0 has no preceding
                        // child and is locked as the container start instead.
                        lockNode = DOMToolkit.getChild(container, offset - 1);
                    }
                    else
                    {
                        lockKind = KIND_END;
                        lockNode = container;
                    }
                }
                else if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.PROCESSING_INSTRUCTION_NODE)
                {
                    lockKind = KIND_CHARACTER;
                    lockNode = container;
                    // Backward character locks keep the plain offset, so the point stays attached
                    // to the characters in front of it and ignores changes behind it.
                    lockOffset = offset;
                }
            }
        }
    }
    
    /**
     * Releases the lock and stores the currently derived container and offset.
     */
    public void unlock()
    {
        if (lockState != LOCK_NONE)
        {
            // The derived values are read before lockState is cleared, because lockedContainer()
            // and lockedOffset() return null and 0 once the state is LOCK_NONE.
            container = lockedContainer();
            offset = lockedOffset();
            lockState = LOCK_NONE;
        }
    }

    public void unlockStart()
    {
        unlock();
    }
    
    public boolean isLocked()
    {
        return lockState != LOCK_NONE;
    }
    
    private Node lockedContainer()
    {
        if (lockState == LOCK_FORWARD)
        {
            switch (lockKind)
            {
            case KIND_CHILD:
                if (lockNode != null)
                {
                    return lockNode.getParentNode();
                }
                break;
            case KIND_END:
                return lockNode;

            case KIND_CHARACTER:
                return lockNode;
            }
        }
        else if (lockState == LOCK_BACKWARD)
        {
            switch (lockKind)
            {
            case KIND_CHILD:
                if (lockNode != null)
                {
                    return lockNode.getParentNode();
                }
                break;
            case KIND_END:
                return lockNode;
            case KIND_CHARACTER:
                return lockNode;
            }
        }
        
        return null;
    }

    private int lockedOffset()
    {
        if (lockState == LOCK_FORWARD)
        {
            switch (lockKind)
            {
            case KIND_CHILD:
                // While the lock lasts the child's current parent and index are read live, so the
                // point follows that child if siblings are inserted or removed in front of it.
                return DOMToolkit.indexOf(lockNode);
            case KIND_END:
                // A forward end lock is taken when the offset was at or past the child count, so
                // it resolves to whatever the child count is at the time of reading.
                return DOMToolkit.getChildCount(container);
            case KIND_CHARACTER:
                if (container != null)
                {
                    // The stored count of characters from the end is turned back into an offset.
                    // With a text of length 10 locked at offset 7, lockOffset is 3; after 5
                    // characters are inserted before the point, the length is 15 and the offset
                    // becomes 12, so the point stays in front of the same 3 trailing characters.
                    return getMaxOffset(container) - lockOffset;
                }
                break;
            }
        }
        else if (lockState == LOCK_BACKWARD)
        {
            switch (lockKind)
            {
            case KIND_CHILD:
                // Backward child locks hold the node before the point, so the offset is one past
                // that node's index. A locked child at index 2 yields offset 3.
                return DOMToolkit.indexOf(lockNode) + 1;
            case KIND_END:
                // A backward end lock is taken only at offset 0, so it always resolves to the
                // start of the container.
                return 0;
            case KIND_CHARACTER:
                return lockOffset;
            }
        }

        return 0;
    }
    
    /**
     * Compares the two boundary points and returns an indicator flag that says how
     * <code>boundaryPoint1</code> is located in contrast to <code>boundaryPoint2</code>.
     *
     * @param boundaryPoint1 the first boundary point used for comparison
     * @param boundaryPoint2 the second boundary point used for comparison
     * @return 		-1 if the first boundary point is 'in front of' the second one<br>
     *      +1 if the first boundary point is 'behind' the second one<br>
     *      0 if both boundary points are located at the same place<br>
     *      {@link BoundaryPoint#NOT_RELATED NOT_RELATED}, if the two points (or their container nodes) belong to different document trees 
     */
    public static short compareBoundaryPoints(BoundaryPoint boundaryPoint1, BoundaryPoint boundaryPoint2)
    {
        return compareBoundaryPoints(
            boundaryPoint1.getContainer(),
            boundaryPoint1.getOffset(),
            boundaryPoint2.getContainer(),
            boundaryPoint2.getOffset()
        );
    }
    
    /**
     * Compares the two provided boundary points and returns an indicator flag.
     * <pre>
     * Return value 	Description
     *                      -1	if the first point is 'in front of' the second point
     *                      +1	if the first point is 'behind' the second point
     *                      0	if both boundary points are located at the same place
     *                      {@link BoundaryPoint#NOT_RELATED NOT_RELATED}	if the two points (or their container nodes) belong to different document trees
     * </pre>
     *
     * @param node1 the container of the first boundary point
     * @param offset1 the offset of the first boundary point
     * @param node2 the container of the second boundary point
     * @param offset2 the offset of the second boundary point
     * @return an indicator for the respective location of the given boundary points
     */
    public static short compareBoundaryPoints(Node node1, final int offset1, Node node2, final int offset2)
    {
        if (node1 != null && node2 != null)
        {
            // Are both points in the same container?
            if (node2 == node1)
            {
                // Within one container only the offsets decide the order.
                if (offset2 < offset1)
                {
                    return +1;
                }
                else if (offset2 > offset1)
                {
                    return -1;
                }
                else // offset2 == offset1
                {
                    return 0;
                }
            }

            Node parent1 = node1.getParentNode();
            Node parent2 = node2.getParentNode();

            // If none of them has a parent node, then none of them is an ancestor
            if (parent1 == null && parent2 == null)
            {
                return NOT_RELATED;
            }

            // Containers with the same parent are compared as siblings below
            if (parent1 != parent2)
            {
                // depth accumulates node2's depth minus node1's depth, so the later loops know
                // which node to raise and by how much.
                int depth = 0;

                // Is node1 an ancestor of node2?
                Node top2 = node2;
                while (parent2 != null)
                {
                    if (parent2 == node1)
                    {
                        // node1 is an ancestor of node2: top2 is node1's child on the path to
                        // node2, and its index is compared with offset1 to decide the order.
                        return (DOMToolkit.isNodeIndexSmaller(top2, offset1)) ? (short)+1 : (short)-1;
                    }
                    ++depth;
                    top2 = parent2;
                    parent2 = parent2.getParentNode();
                }

                // Is node2 an ancestor of node1?
                Node top1 = node1;
                while (parent1 != null)
                {
                    if (parent1 == node2)
                    {
                        // node2 is an ancestor of node1: top1 is node2's child on the path to
                        // node1, and its index is compared with offset2, with the result mirrored.
                        return (DOMToolkit.isNodeIndexSmaller(top1, offset2)) ? (short)-1 : (short)+1;
                    }
                    --depth;
                    top1 = parent1;
                    parent1 = parent1.getParentNode();
                }

                // Different roots: the points belong to different trees
                if (top1 != top2)
                {
                    return NOT_RELATED;
                }

                // Bring both nodes to the same depth
                while (depth > 0)
                {
                    node2 = node2.getParentNode();
                    depth--;
                }
                while (depth < 0)
                {
                    node1 = node1.getParentNode();
                    depth++;
                }

                // Walk up until both nodes are children of the shared ancestor
                Node parent = node1.getParentNode();
                // Both nodes are now at equal depth and are raised together until their parents
                // coincide, leaving node1 and node2 as sibling children of the shared ancestor.
                for (parent2 = node2.getParentNode(); parent != parent2; parent = parent.getParentNode(), parent2 = parent2.getParentNode())
                {
                    node1 = parent;
                    node2 = parent2;
                }

                assert (parent == parent2);
                assert (parent != null);
                if (parent == null || parent != parent2)
                {
                    return NOT_RELATED;
                }
            }

            // Both nodes are siblings now: node1 is behind node2 if it follows it
            Node next = node2.getNextSibling();
            while (next != null)
            {
                if (next == node1)
                {
                    return +1;
                }
                next = next.getNextSibling();
            }

            return -1;
        }
        else
        {
            return NOT_RELATED;
        }
    }

    /**
     * Tells whether the two passed boundary points are equal.
     *
     * @param point1 the first boundary point
     * @param point2 the second boundary point
     * @return <code>true</code> if the first point is not null and equals the second one, <code>false</code> otherwise
     */
    public static boolean boundaryPointEquals(final BoundaryPoint point1, final BoundaryPoint point2)
    {
        // A null first argument is never equal, even when the second one is null too.
        return (point1 != null && point1.equals(point2));
    }

    /**
     * Returns the maximum legal offset within the passed node, depending on the type of the node:
     * <pre>
     * Type of node 	maximum legal offset (length)
     *                      Text / Comment node 		Text length
     *                      CDATASection Node 			CDATASection length
     *                      ProcessingInstruction Node  PI data length
     *                      Element Node			Number of child nodes
     *                      else						Number of child nodes
     * </pre>
     * 
     * @param node the node to return the maximal offset for
     * @return the value of 'Offset-End' from the given node, or 0 if the node is null
     */
    public static int getMaxOffset(final Node node)
    {
        if (node != null)
        {
            final short type = node.getNodeType();
            // Elements and all types other than character data and processing instructions use the
            // child count, so both branches return the same measure.
            if (type == Node.ELEMENT_NODE)
            {
                // Offset-End in Elements is the number of their child nodes:
                return node.getChildNodes().getLength();
            }
            else if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE)
            {
                // Offset-End in Texts, Comments and CDATASections is their length:
                return ((CharacterData)node).getLength();
            }
            else if (type == Node.PROCESSING_INSTRUCTION_NODE)
            {
                // Offset-End in ProcessingInstructions is the length of their data:
                return ((ProcessingInstruction)node).getData().length();
            }
            else
            {
                // Offset-End in other nodes is the number of their child nodes:
                return node.getChildNodes().getLength();
            }
        }

        // Otherwise: no valid value:
        return 0;
    }

    /**
     * Answers the first node which is resolved behind the passed boundary point.
     *
     * @param boundaryPoint the boundary point to take the container and offset values from
     * @return the first node that lies beyond the passed boundary point, or <code>null</code> if no such node exists
     */
    public static Node getFirstNodeAfter(final BoundaryPoint boundaryPoint)
    {
        if (boundaryPoint != null)
        {
            return getFirstNodeAfter(
                boundaryPoint.getContainer(),
                boundaryPoint.getOffset()
            );
        }

        return null;
    }

    /**
     * This method returns a reference to the node located behind the boundary point:
     * <pre>
     * - the container node itself, if it is a Text, Comment or CDATASection node
     * - the child node at the offset, if the container node is an Element
     * - the container node itself, if it is an Element and the offset equals the number of its children
     * - null otherwise
     * </pre>
     *
     * @param container the container node at which the boundary point is located
     * @param offset the offset of the boundary point in relation to the container node
     * @return node located behind the boundary point
     */
    public static Node getFirstNodeAfter(final Node container, final int offset)
    {
        Node current = null;

        if (container != null)
        {
            final short type = container.getNodeType();

            // For character data the offset is not checked, so any offset yields the container
            // itself.
            if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE)
            {
                current = container;
            }
            else if (type == Node.ELEMENT_NODE)
            {
                final NodeList children = container.getChildNodes();
                final int length = children.getLength();
                if (offset >= 0 && offset < length)
                {
                    // Offset corresponds to a child node:
                    current = children.item(offset);
                }
                else if (offset == length)
                {
                    // End of the element:
                    current = container;
                }
                else
                {
                    // Error: offset is out of range
                }
            }
            else
            {
                // Error: unkown container node type
            }
        }

        return current;
    }

    /**
     * Answers the first node which is resolved before the passed boundary point.
     *
     * @param boundaryPoint the boundary point to take the container and offset values from
     * @return the first node that lies in front of the passed boundary point, or <code>null</code> if no such node exists
     */
    public static Node getFirstNodeBefore(final BoundaryPoint boundaryPoint)
    {
        if (boundaryPoint != null)
        {
            return getFirstNodeBefore(
                boundaryPoint.getContainer(),
                boundaryPoint.getOffset()
            );
        }

        return null;
    }

    /**
     * This method returns a reference to the node located in front of the boundary point:
     * <pre>
     * - the container node itself, if it is a Text, Comment or CDATASection node
     * - the child node before the offset, if the container node is an Element
     * - the container node itself, if it is an Element and the offset is 0
     * - null otherwise
     * </pre>
     *
     * @param container the container node at which the boundary point is located
     * @param offset the offset value of the boundary point in relation to the container node
     * @return node located in front of the boundary point
     */
    public static Node getFirstNodeBefore(final Node container, final int offset)
    {
        Node current = null;

        if (container != null)
        {
            final short type = container.getNodeType();

            if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE)
            {
                current = container;
            }
            else if (type == Node.ELEMENT_NODE)
            {
                final NodeList children = container.getChildNodes();
                final int length = children.getLength();
                if (offset > 0 && offset <= length)
                {
                    // Offset corresponds to a child node:
                    current = children.item(offset - 1);
                }
                else if (offset == 0)
                {
                    // Start of the element:
                    current = container;
                }
                else
                {
                    // Error: offset is out of range
                }
            }
            else
            {
                // Error: unkown container node type
            }
        }

        return current;
    }

    /**
     * Returns the deepest common ancestor of the two boundary points' container nodes.
     *
     * @param boundaryPoint1 the first boundary point to use for the algorithm
     * @param boundaryPoint2 the second boundary point to use for the algorithm
     * @return The deepest common ancestor
     */
    public static Node getCommonAncestorContainer(final BoundaryPoint boundaryPoint1, final BoundaryPoint boundaryPoint2)
    {
        if (boundaryPoint1 != null && boundaryPoint2 != null)
        {
            return DOMToolkit.getCommonAncestorContainer(
                boundaryPoint1.getContainer(),
                boundaryPoint2.getContainer()
            );
        }

        return null;
    }

    /**
     * Returns the deepest common ancestor position of the two boundary points' container nodes.
     *
     * @param boundaryPoint1 the first boundary point to use for the algorithm
     * @param boundaryPoint2 the second boundary point to use for the algorithm
     * @return The deepest common ancestor position
     */
    public static BoundaryPoint getCommonAncestorPosition(final BoundaryPoint boundaryPoint1, final BoundaryPoint boundaryPoint2)
    {
        if (boundaryPoint1 != null && boundaryPoint2 != null)
        {
            Node bp1Node = boundaryPoint1.getContainer();
            if (bp1Node == null)
            {
                return null;
            }

            Node bp2Node = boundaryPoint2.getContainer();
            if (bp2Node == null)
            {
                return null;
            }

            // Handle trivial case:
            if (bp1Node == bp2Node)
            {
                // The copy takes over the forwards flag of boundaryPoint1 as well.
                return new BoundaryPoint(boundaryPoint1);
            }

            // Count the depths of the two nodes. If they aren't the same, subtract
            // so we move up whichever is deeper. At that point, we can trace their
            // respective parents chains to spot the first common point.
            int uplevel = DOMToolkit.getNodeDepth(bp2Node) - DOMToolkit.getNodeDepth(bp1Node);

            Node prv1, prv2;
            if (uplevel < 0)
            {
                prv1 = bp1Node;
                for (; uplevel < 0; uplevel++)
                {
                    // prv1 keeps the last node below bp1Node, which becomes the child of bp2Node
                    // when the climb reaches it.
                    prv1 = bp1Node;
                    bp1Node = bp1Node.getParentNode();
                }

                if (bp1Node == bp2Node)
                {
                    final int index = DOMToolkit.indexOf(prv1);
                    // When node2 contains node1, the ancestor position is placed in front of the
                    // child on node1's path if that child lies at or after node2's offset, and
                    // behind it otherwise.
                    if (index >= boundaryPoint2.getOffset())
                    {
                        return new BoundaryPoint(bp1Node, index);
                    }
                    else
                    {
                        return new BoundaryPoint(bp1Node, index + 1);
                    }
                }
            }
            else if (uplevel > 0)
            {
                for (; uplevel > 0; uplevel--)
                {
                    bp2Node = bp2Node.getParentNode();
                }

                if (bp1Node == bp2Node)
                {
                    // When node1 contains node2, the first point is already located in the common
                    // ancestor and is returned as a copy.
                    return new BoundaryPoint(boundaryPoint1);
                }
            }

            prv1 = bp1Node;
            prv2 = bp2Node;
            // Both chains climb in step; prv1 and prv2 end as the children of the common ancestor
            // on each path, and bp1Node becomes null when the trees are disjoint.
            for (; bp1Node != null && bp1Node != bp2Node; bp1Node = bp1Node.getParentNode(), bp2Node = bp2Node.getParentNode())
            {
                prv1 = bp1Node;
                prv2 = bp2Node;
            }

            if (bp1Node != null)
            {
                final int index = DOMToolkit.indexOf(prv1);
                // The resulting position lies before prv1 when prv1 comes at or after prv2, and
                // after prv1 otherwise.
                if (index >= DOMToolkit.indexOf(prv2))
                {
                    return new BoundaryPoint(bp1Node, index);
                }
                else
                {
                    return new BoundaryPoint(bp1Node, index + 1);
                }
            }
        }

        return null;
    }

    /**
     * Creates a <code>BoundaryPoint</code> that is located directly in front of 
     * the passed node.
     * 
     * @see #createBefore(Node)
     *
     * @param node the node the returned <code>BoundaryPoint</code> will be in front of
     * @return <code>BoundaryPoint</code> that is located directly in front of the passed node
     */
    public static BoundaryPoint createBoundaryPointBefore(final Node node)
    {
    	return createBefore(node);
    }

    /**
     * Creates a <code>BoundaryPoint</code> that is located directly in front of 
     * the passed node.
     *
     * @param node the node the returned <code>BoundaryPoint</code> will be in front of
     * @return <code>BoundaryPoint</code> that is located directly in front of the passed node
     */
    public static BoundaryPoint createBefore(final Node node)
    {
        if (node != null)
        {
            // A parentless node gives a point with a null container, which isValid() reports as
            // invalid.
            return new BoundaryPoint(
                node.getParentNode(),
                DOMToolkit.indexOf(node)
            );
        }
        return null;
    }

    /**
     * Creates a <code>BoundaryPoint</code> that is located directly behind 
     * the passed node.
     * 
     * @see #createAfter(Node)
     *
     * @param node the node the returned <code>BoundaryPoint</code> will be behind
     * @return <code>BoundaryPoint</code> that is located directly behind the passed node
     */
    public static BoundaryPoint createBoundaryPointAfter(final Node node)
    {
    	return createAfter(node);
    }

    /**
     * Creates a <code>BoundaryPoint</code> that is located directly behind 
     * the passed node.
     *
     * @param node the node the returned <code>BoundaryPoint</code> will be behind
     * @return <code>BoundaryPoint</code> that is located directly behind the passed node
     */
    public static BoundaryPoint createAfter(final Node node)
    {
        if (node != null)
        {
        		// A parentless node gives a point with a null container, which isValid() reports
        		// as invalid.
        		return new BoundaryPoint(
	                node.getParentNode(),
	                DOMToolkit.indexOf(node) + 1
	            );
        }

        return null;
    }

    /**
     * Creates a <code>BoundaryPoint</code> that is located before or behind 
     * the passed node depending on the value of <code>after</code>.
     *
     * @param node the node the returned <code>BoundaryPoint</code> will be somewhere near by
     * @param after if true, the point will appear behind node, in front of it otherwise
     * @return <code>BoundaryPoint</code> that is located directly before or behind the passed node
     */
    public static BoundaryPoint create(final Node node, final boolean after)
    {
        if (after)
        {
            return createAfter(node);
        }
        else // before
        {
            return createBefore(node);
        }
    }

    /**
     * Creates a <code>BoundaryPoint</code> that is located at the start of the passed node
     * (offset 0).
     *
     * @param node the node to set the boundary point into
     * @return <code>BoundaryPoint</code> that is located at the start of the passed node
     */
    public static BoundaryPoint createFirst(final Node node)
    {
        if (node != null)
        {
            return new BoundaryPoint(node, 0);
        }
        return null;
    }

    /**
     * Creates a <code>BoundaryPoint</code> that is located at the end of the passed node
     * (its maximum offset).
     *
     * @param node the node to set the boundary point into
     * @return <code>BoundaryPoint</code> that is located at the end of the passed node
     */
    public static BoundaryPoint createLast(final Node node)
    {
        if (node != null)
        {
            return new BoundaryPoint(node, getMaxOffset(node));
        }
        return null;
    }

    /**
     * Creates a <code>BoundaryPoint</code> near the passed node depending on the values of
     * <code>after</code> and <code>first</code>:
     * <pre>
     * after  first   result
     * true   true    start of the node
     * true   false   in front of the node
     * false  true    end of the node
     * false  false   behind the node
     * </pre>
     *
     * @param node the node the returned <code>BoundaryPoint</code> will be somewhere near by
     * @param after selects the start side (true) or the end side (false) of the node
     * @param first if true, the point is placed inside the node, otherwise outside of it
     * @return <code>BoundaryPoint</code> that is located near the passed node
     */
    public static BoundaryPoint create(final Node node, final boolean after, final boolean first)
    {
        if (after)
        {
            if(first)
            {
                return createFirst(node);
            }
            else
            {
                return createBefore(node);
            }
        }
        else // before
        {
            if (first)
            {
                return createLast(node);
            }
            else
            {
                return createAfter(node);
            }
        }
    }
    
    /**
     * Creates a <code>BoundaryPoint</code> for the start or the end of the passed range.
     * If the range is an instance of {@link BoundaryContainer},
     * its forwards flag for that end is taken over.
     * 
     * @param range the range to create a <code>BoundaryPoint</code> for
     * @param start if true, the start of the range is used, otherwise its end
     * @return <code>BoundaryPoint</code> that is located at the 
     * start or end of the passed range
     */
    public static BoundaryPoint create(final Range range, final boolean start)
    {
    	if (range != null)
    	{
    		// Only a BoundaryContainer carries forwards flags; other ranges give points with the
    		// default backwards orientation.
    		if (range instanceof BoundaryContainer)
    		{
    			if (start)
    			{
    		        return new BoundaryPoint(
    	            range.getStartContainer(),
    	            range.getStartOffset(),
					((BoundaryContainer)range).isStartForwards()
    		        );
    			}
    			else
    			{
		    		return new BoundaryPoint(
		    	            range.getEndContainer(),
		    	            range.getEndOffset(),
							((BoundaryContainer)range).isEndForwards()
		    		);
    			}
        	}
    		else
    		{
    			if (start)
    			{
		    		return new BoundaryPoint(
		    	            range.getStartContainer(),
		    	            range.getStartOffset()
		    	);
    			}
    			else
    			{
		    		return new BoundaryPoint(
		    	            range.getEndContainer(),
		    	            range.getEndOffset()
		    	);
    			}
    		}
    	}
    	return null;
    }

    /**
     * Estimates the character position of the passed boundary point within the markup text
     * of its document by searching the start tags of the elements preceding it.
     *
     * @param content the markup text of the document
     * @param boundaryPoint the boundary point to locate
     * @return the estimated position, or 0 if it could not be determined
     */
    public static int determineTextPosition(final String content, final BoundaryPoint boundaryPoint)
    {
        if (content != null && boundaryPoint != null)
        {
            final LinkedList parents = new LinkedList();
            final Node container = boundaryPoint.getContainer();
            // A null container makes this line throw, because only content and boundaryPoint are
            // checked for null.
            final Element document = container.getOwnerDocument().getDocumentElement();
            Node node = container;
            if (document != null)
            {
                // First get to the document element:
                while (node != document)
                {
                    final Node parent = node.getParentNode();
                    while (node != null)
                    {
                        if (node.getNodeType() == Node.ELEMENT_NODE)
                        {
                            parents.add(node);
                        }
                        node = node.getPreviousSibling();
                    }

                    node = parent;
                }
                parents.add(document);

                // Find the nearest element:
                int point = 0;
                // Iterating from the tail visits the document element first and then the preceding
                // elements in document order, so each tag search starts where the previous one
                // matched.
                ListIterator iter = parents.listIterator(parents.size());
                while (iter.hasPrevious())
                {
                    final String name = ((Element)iter.previous()).getTagName();
                    final int nearest = content.indexOf("<" + name, point);
                    if (nearest != -1)
                    {
                        // The search position moves past "<" and the tag name, so the next search
                        // cannot match the same start tag again.
                        point = nearest + 1 + name.length();
                    }
                    else
                    {
                        // Not found:
                        return 0;
                    }
                }

                // close this element:
                final int end = content.indexOf(">", point);
                // If no closing ">" is found, the position stays just after the last tag name.
                if (end != -1)
                {
                    point = end + 1;
                }
                else
                {
                    // Invalid:
                }

                // Find data of the container node:
                final short type = container.getNodeType();
                if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE)
                {
                    final int dataPoint = content.indexOf(
                        ((CharacterData)container).getData(),
                        point
                    );
                    if (dataPoint != -1)
                    {
                        // Adds the offset to where the node's data first occurs after the tag; the
                        // data is searched literally, so escaped markup text may not be found, and
                        // the point then stays at the tag end.
                        point = dataPoint + boundaryPoint.getOffset();
                    }
                    else
                    {
                        // Problem: could not find data.
                    }
                }

                return point;
            }
        }

        return 0;
    }

}
