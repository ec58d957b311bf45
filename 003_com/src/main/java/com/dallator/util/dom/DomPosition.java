package com.dallator.util.dom;

import com.dallator.apache.xerces.dom.ChildNode;

import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.ranges.Range;

/**
 * A position within a document, represented as a <code>container</code> node and an <code>offset</code>.
 * <p>
 * For character nodes the offset counts characters within the container, otherwise it counts the children
 * of the container. The offset is zero-based.
 * <p>
 * This class supports a <em>lazy</em> mode (see {@link #setBias(boolean)}). In this mode the position is
 * anchored to a node and container and offset are resolved from that anchor until {@link #commit} is called.
 * <p>
 * The ordering given by {@link #compareTo(Object)} is the <em>document order</em> of the positions.
 *
 * @see Comparable
 * @see org.w3c.dom.ranges.Range
 */
public class DomPosition extends AbstractPosition {

    /**
     * Indicates incomparable document order, for example positions in different documents or in
     * disconnected {@link Node}s.
     */
    public static final short INCOMPARABLE = Short.MIN_VALUE;

    /**
     * Lazy-mode state: STATE_NONE means container and offset are stored directly; MODE_START and
     * MODE_END mean they are resolved from lazyNode on every read until commit.
     */
    private static final byte STATE_NONE = 0;
    private static final byte MODE_START = 1;
    private static final byte MODE_END = 2;

    /**
     * How lazyNode relates to the position in lazy mode: KIND_PARENT anchors to a child of the
     * container, KIND_ELEMENT to the container itself at one of its ends, KIND_TEXT to a character
     * node plus textRemainder.
     */
    private static final int KIND_PARENT = 0;
    private static final int KIND_ELEMENT = 1;
    private static final int KIND_TEXT = 2;

    private Node container;
    private int offset;
    private boolean preferEnd = false;
    private byte mode = STATE_NONE;
    private int kind = KIND_PARENT;
    /**
     * For KIND_TEXT with MODE_START this is the number of characters after the position, so text
     * inserted before it shifts the offset; with MODE_END it is the offset from the start of the
     * text.
     */
    private int textRemainder = -1;
    private Node lazyNode = null;

    /**
     * Creates an empty position with <code>null</code> container and <code>0</code> offset.
     */
    public DomPosition() {
        super();
    }

    /**
     * Creates a position that clones the position of <var>position</var>.
     *
     * @param position
     *                Another position.
     */
    public DomPosition(DomPosition position) {
        this();
        copyFrom(position);
    }

    /**
     * Creates a position from a <var>container</var> and <var>offset</var>.
     *
     * @param container
     *                The container <code>Node</code>.
     * @param offset
     *                An offset within the container node.
     */
    public DomPosition(Node container, int offset) {
        this();
        setPosition(container, offset);
    }

    /**
     * Creates a position from a <var>container</var>, <var>offset</var> and an <var>preferEnd</var> preference.
     *
     * @param container
     *                The container <code>Node</code>.
     * @param offset
     *                An offset within the container node.
     * @param preferEnd
     *                The <var>preferEnd</var> flag of this position.
     */
    public DomPosition(Node container, int offset, boolean preferEnd) {
        // Calls super() rather than this(), so the field initializers alone give the empty state
        // before setPosition runs.
        super();
        setPosition(container, offset);
        setPreferEnd(preferEnd);
    }

    /**
     * Sets the container <code>Node</code>. A pending lazy position is committed first.
     *
     * @param container
     *                The container <code>Node</code>.
     */
    public void setContainer(Node container) {
        // Commit first so a later resolve cannot overwrite the container being set here with a
        // value taken from the old anchor.
        commit();
        this.container = container;
    }

    /* (non-Javadoc)
     * @see com.dallator.util.dom.AbstractPosition#getContainer()
     */
    @Override
    public Node getContainer() {
        // In lazy mode the stored container is stale, so the container is always taken from the
        // anchor.
        return mode != STATE_NONE ? resolveContainer() : container;
    }

    /**
     * Sets the offset that represents the position within the container node.
     *
     * @param offset
     *                The offset within the container.
     */
    public void setOffset(int offset) {
        commit();
        this.offset = offset;
    }

    /* (non-Javadoc)
     * @see com.dallator.util.dom.AbstractPosition#getOffset()
     */
    @Override
    public int getOffset() {
        return mode != STATE_NONE ? resolveOffset() : offset;
    }

    /**
     * Sets the <var>preferEnd</var> flag. It is copied along with the position but does not change
     * container or offset.
     *
     * @param preferEnd
     *                The new flag value.
     */
    public void setPreferEnd(boolean preferEnd) {
        this.preferEnd = preferEnd;
    }

    /**
     * Returns the <var>preferEnd</var> flag of this position.
     *
     * @return The <var>preferEnd</var> flag.
     */
    public boolean isPreferEnd() {
        return preferEnd;
    }

    /**
     * Sets this <code>DomPosition</code> to the point referred to by <var>position</var>.
     * <p>
     * If the container of <var>position</var> is <code>null</code>, the container of this position will
     * also be set to <code>null</code>.
     *
     * @param position
     *                A <code>DomPosition</code>.
     */
    public void copyFrom(DomPosition position) {
        if (position != null) {
            // Commit before overwriting, otherwise the pending mode would stay set and later reads
            // would ignore the copied values.
            commit();
            container = position.getContainer();
            offset = position.getOffset();
            preferEnd = position.isPreferEnd();
        }
    }

    /**
     * Sets the position anchored at <var>container</var> in the specified <var>offset</var>.
     *
     * @param container
     *                The <code>Node</code>.
     * @param offset
     *                The offset within the <code>Node</code>.
     *
     * @see #nodeLength(Node)
     */
    public void setPosition(Node container, int offset) {
        commit();
        this.container = container;
        this.offset = offset;
    }

    /**
     * Clears this position. The container is <code>null</code> and the offset <code>0</code> after this method executes.
     */
    public void clear() {
        setPosition(null, 0);
    }

    /**
     * Returns <code>true</code> if the position is un-set (has the zero-values).
     *
     * @return True if the position is blank.
     */
    public boolean isEmpty() {
        return getContainer() == null && getOffset() == 0;
    }

    /**
     * Returns <code>true</code> if the position is anchored within the boundaries of its container. This does
     * not check the validity of the container itself.
     *
     * @return True if the position is within the boundaries of its container.
     */
    public boolean isValid() {
        Node container = getContainer();
        if (container != null) {
            int offset = getOffset();
            // The offset may equal the length, because a position can sit after the last character
            // or child.
            return offset >= 0 && offset <= nodeLength(container);
        }
        return false;
    }

    /**
     * Moves the position <em>after</em> the <var>node</var>. Nothing happens if the node has no parent.
     *
     * @param node
     *                The <code>Node</code> to be skipped.
     */
    public void moveAfter(Node node) {
        if (node != null) {
            Node container = node.getParentNode();
            if (container != null) {
                // After the node means one past its index in the parent, for example index 2 gives
                // offset 3.
                setPosition(container, NodeUtils.getIndex(node) + 1);
            }
        }
    }

    /**
     * Moves the position <em>before</em> the <var>node</var>. Nothing happens if the node has no parent.
     *
     * @param node
     *                The <code>Node</code> to be skipped.
     */
    public void moveBefore(Node node) {
        if (node != null) {
            Node container = node.getParentNode();
            if (container != null) {
                setPosition(container, NodeUtils.getIndex(node));
            }
        }
    }

    /**
     * Returns the node following this position: a character container itself while the offset lies inside
     * its data, the child at the offset of a container node, or otherwise the next sibling of the container
     * or of its nearest ancestor that has one.
     *
     * @return The next <code>Node</code> or <code>null</code>
     */
    public Node nextNode() {
        if (atCharacterNode()) {
            Node container = getContainer();
            int offset = getOffset();
            int length = 0;
            // Offsets in character data count characters, so the position is inside the data only
            // while offset is less than the length.
            if (container instanceof CharacterData) {
                length = ((CharacterData)container).getLength();
            } else if (container instanceof ProcessingInstruction) {
                length = ((ProcessingInstruction)container).getData().length();
            }
            if (offset < length) {
                return container;
            } else if (offset == length) {
                Node aux = container;
                do {
                    Node sibling = aux.getNextSibling();
                    if (sibling != null) {
                        return sibling;
                    }
                    aux = aux.getParentNode();
                } while (aux != null);
            }
        } else if (atContainerNode()) {
            Node container = getContainer();
            int offset = getOffset();
            NodeList children = container.getChildNodes();
            if (offset < children.getLength()) {
                return children.item(offset);
            } else if (offset == children.getLength()) {
                Node aux = container;
                do {
                    Node sibling = aux.getNextSibling();
                    if (sibling != null) {
                        return sibling;
                    }
                    aux = aux.getParentNode();
                } while (aux != null);
            }
        }
        return null;
    }

    /**
     * Returns the node preceding this position: a character container itself while the offset lies inside
     * its data, the child before the offset of a container node, or otherwise the previous sibling of the
     * container or of its nearest ancestor that has one.
     *
     * @return The previous <code>Node</code> or <code>null</code>
     */
    public Node previousNode() {
        if (atCharacterNode()) {
            Node container = getContainer();
            int offset = getOffset();
            int length = 0;
            if (container instanceof CharacterData) {
                length = ((CharacterData)container).getLength();
            } else if (container instanceof ProcessingInstruction) {
                length = ((ProcessingInstruction)container).getData().length();
            }
            // Any offset from 1 to the length still has characters of this container before it, so
            // the container itself is returned.
            if (offset > 0 && offset <= length) {
                return container;
            } else if (offset == 0) {
                Node aux = container;
                do {
                    Node sibling = aux.getPreviousSibling();
                    if (sibling != null) {
                        return sibling;
                    }
                    aux = aux.getParentNode();
                } while (aux != null);
            }
        } else if (atContainerNode()) {
            Node container = getContainer();
            int offset = getOffset();
            NodeList children = container.getChildNodes();
            if (offset > 0 && offset <= children.getLength()) {
                return children.item(offset - 1);
            } else if (offset == 0) {
                Node aux = container;
                do {
                    Node sibling = aux.getPreviousSibling();
                    if (sibling != null) {
                        return sibling;
                    }
                    aux = aux.getParentNode();
                } while (aux != null);
            }
        }
        return null;
    }

    /**
     * Returns the next position in document order. Character containers advance by one character, the
     * position enters a following child that has children, and at the end of the container it moves
     * behind the container in its parent. Returns <code>null</code> if there is no such position.
     *
     * @return The next position in the document (or <code>null</code> if this position is the last one in the document).
     *
     * @see #previousPosition
     */
    public DomPosition nextPosition() {
        Node container = getContainer();
        if (container != null) {
            int offset = getOffset();
            if (offset < DomPosition.nodeLength(container)) {
                short type = container.getNodeType();
                // Character containers step one character at a time. Elements either step over a
                // leaf child or descend into a child that has children.
                if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.PROCESSING_INSTRUCTION_NODE) {
                    return new DomPosition(container, offset + 1);
                } else {
                    Node child = NodeUtils.getChildAt(container, offset);
                    if (child != null) {
                        if (child.hasChildNodes()) {
                            return new DomPosition(child, 0);
                        } else {
                            return new DomPosition(container, offset + 1);
                        }
                    }
                }
            }
            // return to parent, next position
            Node parent = container.getParentNode();
            if (parent != null) {
                return new DomPosition(parent, NodeUtils.getIndex(container) + 1);
            }
        }
        return null;
    }

    /**
     * Returns the previous position in document order. Character containers recede by one character, the
     * position enters the end of a preceding child that has children, and at the start of the container it
     * moves before the container in its parent. Returns <code>null</code> if there is no such position.
     *
     * @return The previous position in the document (or <code>null</code> if this position is the first one in the document).
     *
     * @see #nextPosition
     */
    public DomPosition previousPosition() {
        Node container = getContainer();
        if (container != null) {
            int offset = getOffset();
            if (offset > 0) {
                short type = container.getNodeType();
                if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.PROCESSING_INSTRUCTION_NODE) {
                    return new DomPosition(container, offset - 1);
                } else {
                    Node child = NodeUtils.getChildAt(container, offset - 1);
                    if (child != null) {
                        if (child.hasChildNodes()) {
                            // Stepping backward into a child with children lands at its end,
                            // mirroring nextPosition, which lands at the start.
                            return new DomPosition(child, nodeLength(child));
                        } else {
                            return new DomPosition(container, offset - 1);
                        }
                    }
                }
            }
            // return to parent, previous position
            Node parent = container.getParentNode();
            if (parent != null) {
                return new DomPosition(parent, NodeUtils.getIndex(container));
            }
        }
        return null;
    }

    /**
     * Puts this position into lazy mode. With <code>true</code> the position is anchored to the node after it
     * (text offsets are kept relative to the end of the text), with <code>false</code> to the node before it
     * (text offsets are kept relative to the start of the text).
     *
     * @param side
     *                The side the position is anchored to.
     */
    public void setBias(boolean side) {
        // A previous lazy anchor is resolved first, so that container and offset below are
        // current.
        if (mode != STATE_NONE) {
            commit();
        }
        if (container != null) {
            if (side) {
                mode = MODE_START;
                short type = container.getNodeType();
                // Only elements and documents get child anchors. Other container types, such as
                // fragments, set the mode but keep the KIND_PARENT default with a null lazyNode,
                // so they resolve to a null container.
                if (type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE) {
                    int size = NodeUtils.getChildCount(container);
                    // Anchoring to the child at the offset keeps the position before that child
                    // when siblings are inserted or removed ahead of it; at the end the container
                    // itself is used instead.
                    if (offset < size) {
                        kind = KIND_PARENT;
                        lazyNode = NodeUtils.getChildAt(container, offset);
                    } else {
                        kind = KIND_ELEMENT;
                        lazyNode = container;
                    }
                } else if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE) {
                    kind = KIND_TEXT;
                    lazyNode = container;
                    // For example, length 10 and offset 4 store 6, so inserting 3 characters
                    // earlier resolves to 13 - 6 = 7.
                    textRemainder = ((CharacterData) container).getLength() - offset;
                }
            } else {
                mode = MODE_END;
                short type = container.getNodeType();
                if (type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE) {
                    // Anchoring to the child before the offset keeps the position just after that
                    // child; at offset 0 the container is used, and resolveOffset then gives 0.
                    if (offset > 0) {
                        kind = KIND_PARENT;
                        lazyNode = NodeUtils.getChildAt(container, offset - 1);
                    } else {
                        kind = KIND_ELEMENT;
                        lazyNode = container;
                    }
                } else if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE) {
                    kind = KIND_TEXT;
                    lazyNode = container;
                    textRemainder = offset;
                }
            }
        }
    }

    /**
     * Resolves a lazy position into its container and offset and leaves lazy mode.
     */
    public void commit() {
        if (mode != STATE_NONE) {
            // The container must be resolved first because resolveOffset reads the field container
            // for KIND_ELEMENT and KIND_TEXT.
            container = resolveContainer();
            offset = resolveOffset();
            mode = STATE_NONE;
        }
    }

    /**
     * @see #commit
     */
    public void flush() {
        commit();
    }

    /**
     * Indicates lazy commitment mode.
     *
     * @return True if the current position is in {@link #setBias(boolean) lazy} mode.
     */
    public boolean isPending() {
        return mode != STATE_NONE;
    }

    /**
     * Returns null for a KIND_PARENT anchor without a node or for a detached anchor child.
     */
    private Node resolveContainer() {
        if (mode == MODE_START) {
            switch (kind) {
            case KIND_PARENT:
                if (lazyNode != null) {
                    return lazyNode.getParentNode();
                }
                break;

            case KIND_ELEMENT:
                return lazyNode;

            case KIND_TEXT:
                return lazyNode;
            }
        } else if (mode == MODE_END) {
            switch (kind) {
            case KIND_PARENT:
                if (lazyNode != null) {
                    return lazyNode.getParentNode();
                }
                break;

            case KIND_ELEMENT:
                return lazyNode;

            case KIND_TEXT:
                return lazyNode;
            }
        }
        return null;
    }

    private int resolveOffset() {
        if (mode == MODE_START) {
            switch (kind) {
            case KIND_PARENT:
                return NodeUtils.getIndex(lazyNode);

            case KIND_ELEMENT:
                // Reads the committed container field, not lazyNode; both are the same node when
                // the anchor was created by setBias.
                return NodeUtils.getChildCount(container);

            case KIND_TEXT:
                if (container != null) {
                    // Reconstructs the start-side text offset from the stored remainder, as in the
                    // example in setBias.
                    return ((CharacterData) container).getLength() - textRemainder;
                }
                break;
            }
        } else if (mode == MODE_END) {
            switch (kind) {
            case KIND_PARENT:
                return NodeUtils.getIndex(lazyNode) + 1;

            case KIND_ELEMENT:
                return 0;

            case KIND_TEXT:
                return textRemainder;
            }
        }
        return 0;
    }

    /**
     * Compares two positions in document order.
     *
     * @return -1, 0, 1 or INCOMPARABLE.
     *
     * @see #compare(Node, int, Node, int)
     */
    public static short compare(DomPosition left, DomPosition right) {
        return compare(left.getContainer(), left.getOffset(), right.getContainer(), right.getOffset());
    }

    /**
     * Returns -1 if (n1, o1) precedes (n2, o2), 1 if it follows, 0 if equal, and INCOMPARABLE for
     * null nodes or separate trees. The casts to ChildNode require nodes from the Xerces
     * implementation.
     */
    public static short compare(Node n1, int o1, Node n2, int o2) {
        // Fast-path for same container nodes
        if (n2 == n1) {
            if (n1 == null) {
                return INCOMPARABLE;
            }
            if (o2 < o1) {
                return 1;
            }
            if (o2 > o1) {
                return -1;
            }
            return 0;
        }
        if (n1 != null && n2 != null) {
            Node p1 = n1.getParentNode();
            Node p2 = n2.getParentNode();
            // Two distinct parentless nodes are separate roots and cannot be ordered.
            if (p1 == null && p2 == null) {
                return INCOMPARABLE;
            }
            if (p1 != p2) {
                // Walk up from n2; if n1 is an ancestor, compare against the offset in n1
                int depthDiff = 0;
                Node child2 = n2;
                for (; p2 != null; p2 = p2.getParentNode()) {
                    if (p2 == n1) {
                        // If n1 is an ancestor of n2, the child of n1 on the path to n2 is
                        // compared with o1. An equal index counts as after o1 because n2 lies
                        // inside that child, so the result is -1.
                        return NodeUtils.getIndex(child2) < o1 ? (short) 1 : (short) -1;
                    }
                    depthDiff++;
                    child2 = p2;
                }
                Node root2 = child2;
                // Walk up from n1; if n2 is an ancestor, compare against the offset in n2
                Node child1 = n1;
                for (; p1 != null; p1 = p1.getParentNode()) {
                    if (p1 == n2) {
                        // If n2 is an ancestor of n1, the result is symmetric to the case above: a
                        // child index equal to o2 puts n1 after the point.
                        return NodeUtils.getIndex(child1) < o2 ? (short) -1 : (short) 1;
                    }
                    // depthDiff ends as the depth of n2 minus the depth of n1, for use when
                    // equalizing below.
                    depthDiff--;
                    child1 = p1;
                }
                // Different roots
                if (child1 != root2) {
                    return INCOMPARABLE;
                }
                // Equalize depths, then climb until both share a parent
                for (; depthDiff > 0; depthDiff--) {
                    n2 = n2.getParentNode();
                }
                for (; depthDiff < 0; depthDiff++) {
                    n1 = n1.getParentNode();
                }
                Node a1 = n1.getParentNode();
                Node a2 = n2.getParentNode();
                for (; a1 != a2; a1 = a1.getParentNode(), a2 = a2.getParentNode()) {
                    n1 = a1;
                    n2 = a2;
                }
                if (a1 == null || a1 != a2) {
                    return INCOMPARABLE;
                }
            }
            // Siblings under the common ancestor decide the order
            return (short) (NodeUtils.getIndex(n2) < NodeUtils.getIndex(n1) ? 1 : -1);
        }
        return INCOMPARABLE;
    }

    public static boolean samePosition(DomPosition left, DomPosition right) {
        return left != null && left.equals(right);
    }

    public static int nodeLength(Node node) {
        if (node != null) {
            switch (node.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
                return ((CharacterData) node).getLength();

            case Node.PROCESSING_INSTRUCTION_NODE:
                return ((ProcessingInstruction) node).getData().length();

            default:
                // For elements, documents and other nodes the length is the child count.
                return node.getChildNodes().getLength();
            }
        }
        return 0;
    }

    public static Node nodeAt(DomPosition position) {
        return position != null ? nodeAt(position.getContainer(), position.getOffset()) : null;
    }

    public static Node nodeAt(Node container, int offset) {
        if (container != null) {
            short type = container.getNodeType();
            // A character container is returned whatever the offset, and processing instructions
            // are not included here. For elements, an offset equal to the child count returns the
            // element itself; any other out-of-range offset returns null.
            if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE) {
                return container;
            } else if (type == Node.ELEMENT_NODE) {
                NodeList children = container.getChildNodes();
                int size = children.getLength();
                if (offset >= 0 && offset < size) {
                    return children.item(offset);
                } else if (offset == size) {
                    return container;
                }
            }
        }
        return null;
    }

    /**
     * Returns the node before the given position.
     *
     * @return The node before the position, if it has one.
     */
    public static Node nodeBefore(DomPosition position) {
        return position != null ? nodeBefore(position.getContainer(), position.getOffset()) : null;
    }

    public static Node nodeBefore(Node container, int offset) {
        if (container != null) {
            short type = container.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE) {
                return container;
            } else if (type == Node.ELEMENT_NODE) {
                NodeList children = container.getChildNodes();
                int size = children.getLength();
                // Offset 0 returns the element itself instead of a child, matching how nodeAt
                // returns the element at the end.
                if (offset > 0 && offset <= size) {
                    return children.item(offset - 1);
                } else if (offset == 0) {
                    return container;
                }
            }
        }
        return null;
    }

    public static Node commonAncestor(DomPosition left, DomPosition right) {
        if (left != null && right != null) {
            return NodeUtils.getCommonAncestor(left.getContainer(), right.getContainer());
        }
        return null;
    }

    public static DomPosition intersection(DomPosition left, DomPosition right) {
        if (left != null && right != null) {
            Node ln = left.getContainer();
            if (ln == null) {
                return null;
            }
            Node rn = right.getContainer();
            if (rn == null) {
                return null;
            }
            if (ln == rn) {
                return new DomPosition(left);
            }
            // Lift the deeper container to the depth of the other one, so both can then climb in
            // step toward their common ancestor.
            int diff = NodeUtils.getDepth(rn) - NodeUtils.getDepth(ln);
            if (diff < 0) {
                // ln is deeper than rn
                Node l  = ln;
                while (diff < 0) {
                    l = ln;
                    ln = ln.getParentNode();
                    ++diff;
                }
                // rn is an ancestor of left's container. The result is the child of rn that holds
                // left, adjusted by one when that child lies before right's offset.
                if (ln == rn) {
                    int index = NodeUtils.getIndex(l);
                    if (index >= right.getOffset()) {
                        return new DomPosition(ln, index);
                    }
                    return new DomPosition(ln, index + 1);
                }
            } else if (diff > 0) {
                // rn is deeper than ln
                while (diff > 0) {
                    rn = rn.getParentNode();
                    --diff;
                }
                if (ln == rn) {
                    // ln is an ancestor of right's container, so left itself is returned.
                    return new DomPosition(left);
                }
            }
            Node l = ln;
            Node r = rn;
            // Climb both in step; l and r end as the children of the common ancestor that lead to
            // each side.
            while (ln != null && ln != rn) {
                l = ln;
                r = rn;
                ln = ln.getParentNode();
                rn = rn.getParentNode();
            }
            if (ln != null) {
                int index = NodeUtils.getIndex(l);
                if (index >= NodeUtils.getIndex(r)) {
                    return new DomPosition(ln, index);
                }
                return new DomPosition(ln, index + 1);
            }
        }
        return null;
    }

    /**
     * Returns a position before the provided input node.
     *
     * @param node
     *                The input node to position before.
     *
     * @return The position.
     *
     * @see #positionAfter
     */
    public static DomPosition positionBeforeNode(Node node) {
        return positionBefore(node);
    }

    /**
     * Returns a position before the provided input node.
     *
     * @param node
     *                The input node to position before.
     *
     * @return The position.
     *
     * @see #positionAfter
     */
    public static DomPosition positionBefore(Node node) {
        if (node != null) {
            // For a parentless node this yields a position whose container is null.
            return new DomPosition(node.getParentNode(), NodeUtils.getIndex(node));
        }
        return null;
    }

    /**
     * Returns a position after the provided input node.
     *
     * @param node
     *                The input node to position after.
     *
     * @return The position.
     *
     * @see #positionBeforeNode(Node)
     */
    public static DomPosition positionAfterNode(Node node) {
        return positionAfter(node);
    }

    /**
     * Returns a position after the provided input node.
     *
     * @param node
     *                The input node to position after.
     *
     * @return The position.
     *
     * @see #positionBeforeNode(Node)
     */
    public static DomPosition positionAfter(Node node) {
        if (node != null) {
            return new DomPosition(node.getParentNode(), NodeUtils.getIndex(node) + 1);
        }
        return null;
    }

    public static DomPosition positionFor(Node node, boolean after) {
        if (after) {
            return positionAfter(node);
        } else {
            return positionBefore(node);
        }
    }

    public static DomPosition positionStartOf(Node node) {
        if (node != null) {
            return new DomPosition(node, 0);
        }
        return null;
    }

    public static DomPosition positionEndOf(Node node) {
        if (node != null) {
            return new DomPosition(node, nodeLength(node));
        }
        return null;
    }

    public static DomPosition positionFor(Node node, boolean before, boolean inside) {
        if (before) {
            return inside ? positionStartOf(node) : positionBefore(node);
        } else {
            return inside ? positionEndOf(node) : positionAfter(node);
        }
    }

    /* the names the view classes use for the members above */

    public static DomPosition before(Node node) {
        return positionBefore(node);
    }

    public static DomPosition after(Node node) {
        return positionAfter(node);
    }

    public static DomPosition beside(Node node, boolean after) {
        return positionFor(node, after);
    }

    public static DomPosition atNode(Node node, boolean after) {
        return positionFor(node, after);
    }

    public static DomPosition within(Node node, boolean before, boolean inside) {
        return positionFor(node, before, inside);
    }

    public static DomPosition inside(Node node, boolean before, boolean inside) {
        return positionFor(node, before, inside);
    }

    public static DomPosition atContentEdge(Node node, boolean before, boolean inside) {
        return positionFor(node, before, inside);
    }

    public static DomPosition atLeadingEdge(Node node) {
        return positionBefore(node);
    }

    public static DomPosition atTrailingEdge(Node node) {
        return positionAfter(node);
    }

    public static int getLength(Node node) {
        return nodeLength(node);
    }

    public static int getNodeLength(Node node) {
        return nodeLength(node);
    }

    public Node getNode() {
        return getContainer();
    }

    public boolean getBias() {
        return isPreferEnd();
    }

    /** A copy of this position, to be used as the start of a range. */
    public DomPosition asRangeStart() {
        return new DomPosition(this);
    }

    /** A copy of this position, to be used as the end of a range. */
    public DomPosition asRangeEnd() {
        return new DomPosition(this);
    }

    public DomPosition toStartPoint() {
        return asRangeStart();
    }

    public DomPosition toEndPoint() {
        return asRangeEnd();
    }

    public static DomPosition positionFor(Range range, boolean start) {
        if (range != null) {
            if (range instanceof LazyRange) {
                if (start) {
                    // LazyRange supplies the inclusive flags, which are carried over as preferEnd;
                    // plain ranges leave it false.
                    return new DomPosition(range.getStartContainer(), range.getStartOffset(), ((LazyRange) range).isStartInclusive());
                } else {
                    return new DomPosition(range.getEndContainer(), range.getEndOffset(), ((LazyRange) range).isEndInclusive());
                }
            }
            if (start) {
                return new DomPosition(range.getStartContainer(), range.getStartOffset());
            }

            return new DomPosition(range.getEndContainer(), range.getEndOffset());
        }
        return null;
    }

    /**
     * Returns the character index of <var>position</var> within the markup provided, found by searching the
     * start tags of the position's element ancestors and their preceding sibling elements in order.
     *
     * @param markup
     *                The markup to search in.
     * @param position
     *                The position to look for.
     *
     * @return The index within the markup or zero if not found.
     */
    public static int indexInMarkup(String markup, DomPosition position) {
        if (markup != null && position != null) {
            LinkedList elements = new LinkedList();
            Node container = position.getContainer();
            // The container must not be null here, or a NullPointerException is thrown.
            Element root = container.getOwnerDocument().getDocumentElement();
            Node node = container;
            if (root != null) {
                Node parent;
                // collect element ancestors and their preceding sibling elements, innermost first
                for (; node != root; node = parent) {
                    parent = node.getParentNode();
                    for (; node != null; node = node.getPreviousSibling()) {
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            elements.add(node);
                        }
                    }
                }
                elements.add(root);
                // match start tags in document order
                ListIterator j = elements.listIterator(elements.size());
                int base = 0;
                while (j.hasPrevious()) {
                    // Each start tag is searched after the previous match, so the chain matches in
                    // document order; any missing tag gives 0.
                    String name = ((Element) j.previous()).getTagName();
                    int index = markup.indexOf("<" + name, base);
                    if (index == -1) {
                        return 0;
                    }
                    // Skip past "<" plus the tag name, so the next search starts after this tag's
                    // name.
                    base = index + 1 + name.length();
                }
                // Move past the closing ">" of the innermost start tag found.
                int index = markup.indexOf(">", base);
                if (index != -1) {
                    base = index + 1;
                }
                // in character data, find the text and add the offset
                short type = container.getNodeType();
                if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE) {
                    // The first occurrence of the text after the tag is assumed to be the
                    // container's own data, and the character offset is added to it.
                    int textIndex = markup.indexOf(((CharacterData) container).getData(), base);
                    if (textIndex != -1) {
                        base = textIndex + position.getOffset();
                    }
                }
                return base;
            }
        }
        return 0;
    }

}
