package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * Cursor for walking the DOM tree (depth-first) to (and from) DomPosition
 * objects.
 */
public class NodeCursor {

    /** Traversal mode: visit children and siblings. */
    public static final int MODE_ALL = 0;

    /** Traversal mode: do not descend into children. */
    public static final int MODE_SKIP_CHILDREN = 1;

    /** Traversal mode: do not move to siblings. */
    public static final int MODE_SKIP_SIBLINGS = 2;

    /** State: no current node. */
    public static final int STATE_NONE = 0;

    /** State: reached the current node as a first child. */
    public static final int STATE_FIRST_CHILD = 1;

    /** State: reached the current node as a next sibling. */
    public static final int STATE_NEXT_SIBLING = 2;

    /** State: reached the current node as a parent, moving forward. */
    public static final int STATE_PARENT = 3;

    /** State: reached the current node as a last child. */
    public static final int STATE_LAST_CHILD = 4;

    /** State: reached the current node as a previous sibling. */
    public static final int STATE_PREV_SIBLING = 5;

    /** State: reached the current node as a parent, moving backward. */
    public static final int STATE_BACK_PARENT = 6;

    /** The node the cursor is currently on. */
    public Node currentNode;

    /** How the cursor reached the current node. */
    private int state;


    /**
     * Leaves the cursor with no current node and STATE_NONE, so the first step of either walk
     * returns null.
     */
    public NodeCursor() {
        super();
    }

    /**
     * Starts on the given node with STATE_NONE; the first nextNode call descends into its first
     * child if it has one.
     */
    public NodeCursor(Node node) {
        this();
        currentNode = node;
    }



    /**
     * Values outside STATE_NONE..STATE_BACK_PARENT are ignored and leave the previous state in
     * place.
     */
    public void setState(int value) {
        if (isValidState(value)) {
            state = value;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Moves the cursor one step forward in document order.
     * @param mode The traversal mode.
     * @return The new current node, or null if the walk has ended.
     */
    public Node nextNode(int mode) {
        // Forward step order: first child, then next sibling, then parent. STATE_PARENT marks that
        // the children of the current node were already walked, so the cursor does not descend
        // again and loop forever.
        if (currentNode != null) {
            Node node = currentNode.getFirstChild();
            if (node != null
                    && mode == MODE_ALL
                    && state != STATE_PARENT) {
                state = STATE_FIRST_CHILD;
                currentNode = node;
            } else {
                node = currentNode.getNextSibling();
                if (node != null
                        && mode != MODE_SKIP_SIBLINGS) {
                    state = STATE_NEXT_SIBLING;
                    currentNode = node;
                } else {
                    // Climbing to the parent with STATE_PARENT makes the next call try the
                    // parent's next sibling. Reaching a node with no parent ends the walk with
                    // STATE_NONE and a null current node.
                    currentNode = currentNode.getParentNode();
                    if (currentNode != null) {
                        state = STATE_PARENT;
                    } else {
                        state = STATE_NONE;
                    }
                }
            }
        } else {
            state = STATE_NONE;
        }
        return currentNode;
    }

    /**
     * Moves the cursor one step backward in document order.
     * @param mode The traversal mode.
     * @return The new current node, or null if the walk has ended.
     */
    public Node previousNode(int mode) {
        // Mirror of nextNode: last child, then previous sibling, then parent, with
        // STATE_BACK_PARENT guarding against descending again into children already walked.
        if (currentNode != null) {
            Node node = currentNode.getLastChild();
            if (node != null
                    && mode == MODE_ALL
                    && state != STATE_BACK_PARENT) {
                state = STATE_LAST_CHILD;
                currentNode = node;
            } else {
                node = currentNode.getPreviousSibling();
                if (node != null
                        && mode != MODE_SKIP_SIBLINGS) {
                    state = STATE_PREV_SIBLING;
                    currentNode = node;
                } else {
                    currentNode = currentNode.getParentNode();
                    if (currentNode != null) {
                        state = STATE_BACK_PARENT;
                    } else {
                        state = STATE_NONE;
                    }
                }
            }
        } else {
            state = STATE_NONE;
        }
        return currentNode;
    }

    /**
     * Positions the cursor so that a forward walk starts at the given
     * boundary point.
     * @param node The container node.
     * @param offset The offset within the container.
     */
    public void moveBefore(Node node, int offset) {
        // Element or fragment with offset k puts the cursor on child k, so the next forward step
        // leaves that child. Example: offset 2 of a node with children a, b, c lands on c with
        // STATE_NEXT_SIBLING.
        if (node != null) {
            short nodeType = node.getNodeType();
            switch (nodeType) {
            case Node.ELEMENT_NODE :
            case Node.DOCUMENT_FRAGMENT_NODE :
                if (offset < NodeUtils.getChildCount(node)) {
                    currentNode = NodeUtils.getChildAt(node, offset);
                    if (currentNode != null) {
                        if (currentNode.getPreviousSibling() != null) {
                            // This isn't supposed to be the first child
                            // so set the state as if the cursor was coming
                            // from a sibling.
                            state = STATE_NEXT_SIBLING;
                        } else {
                            state = STATE_FIRST_CHILD;
                        }
                        } else {
                        // No child at the offset, therefore set the state
                        // as if the cursor was coming from the last child.
                        state = STATE_PARENT;
                        // An offset past the last child leaves the cursor on the container as if
                        // its children were done, so a forward walk continues after the container.
                        currentNode = node;
                    }
                    } else {
                    // Node located at offset does not exist, therefore
                    // set the state as if the cursor was coming from
                    // the last child
                    state = STATE_PARENT;
                    currentNode = node;
                }
                break;
            case Node.COMMENT_NODE :
            case Node.TEXT_NODE :
            case Node.CDATA_SECTION_NODE :
                // For character data the cursor is placed on the node
                // itself.
                currentNode = node;
                if (currentNode.getPreviousSibling() != null) {
                    // This is not supposed to be the first child
                    // so set the state as if the cursor was coming
                    // from a sibling
                    state = STATE_NEXT_SIBLING;
                } else {
                    state = STATE_FIRST_CHILD;
                }
                break;
            // Other node types (attributes, documents and so on) clear the cursor.
            default :
                clear();
                break;
            }
        } else {
            clear();
        }
    }

    public void moveBeforePoint(DomPosition point) {
        if (point != null) {
            moveBefore(point.getContainer(), point.getOffset());
        }
    }

    /**
     * Positions the cursor so that a backward walk starts at the given
     * boundary point.
     * @param node The container node.
     * @param offset The offset within the container.
     */
    public void moveAfter(Node node, int offset) {
        // Offset k puts the cursor on child k-1, the node just before the boundary. Offset 0, or a
        // missing child, puts it on the container with STATE_BACK_PARENT.
        if (node != null) {
            short nodeType = node.getNodeType();
            switch (nodeType) {
            case Node.ELEMENT_NODE :
            case Node.DOCUMENT_FRAGMENT_NODE :
                if (offset > 0) {
                    currentNode = NodeUtils.getChildAt(node, offset - 1);
                    if (currentNode != null) {
                        if (currentNode.getNextSibling() != null) {
                            // This isn't supposed to be the last child
                            // so set the state as if the cursor was coming
                            // from a sibling.
                            state = STATE_PREV_SIBLING;
                        } else {
                            state = STATE_LAST_CHILD;
                        }
                        } else {
                        // No child before the offset, therefore set the
                        // state as if the cursor was coming from the
                        // first child.
                        state = STATE_BACK_PARENT;
                        currentNode = node;
                    }
                    } else {
                    // Node located at offset - 1 does not exist, therefore
                    // set the state as if the cursor was coming from
                    // the first child.
                    state = STATE_BACK_PARENT;
                    currentNode = node;
                }
                break;
            case Node.COMMENT_NODE :
            case Node.TEXT_NODE :
            case Node.CDATA_SECTION_NODE :
                // For character data the cursor is placed on the node
                // itself.
                currentNode = node;
                if (currentNode.getNextSibling() != null) {
                    // This isn't supposed to be the last child
                    // so set the state as if the cursor was coming
                    // from a sibling.
                    state = STATE_PREV_SIBLING;
                } else {
                    state = STATE_LAST_CHILD;
                }
                break;
            default :
                clear();
                break;
            }
        } else {
            clear();
        }
    }

    public void moveAfterPoint(DomPosition point) {
        if (point != null) {
            moveAfter(point.getContainer(), point.getOffset());
        }
    }

    public void clear() {
        currentNode = null;
        state = STATE_NONE;
    }

    public DomPosition getPoint() {
        return toPoint(false);
    }

    /**
     * Returns the boundary point at the cursor, on the side of the current
     * node that the state implies.
     * @param preferEnd Passed on to the position lookup.
     * @return The position, or null if there is no current node.
     */
    public DomPosition toPoint(boolean preferEnd) {
        DomPosition result = null;
        if (state == STATE_NONE) {
            // No current node. Leave as null.
        } else {
            // The STATE_PARENT, STATE_PREV_SIBLING and STATE_LAST_CHILD states come from a
            // finished forward climb or a backward placement, so the point lies on the right of
            // the current node. All other states put it on the left.
            boolean toLeft
                = state != STATE_PARENT
                    && state != STATE_PREV_SIBLING
                    && state != STATE_LAST_CHILD;
            result = DomPosition.positionFor(currentNode, toLeft, preferEnd);
        }
        return result;
    }

    /**
     * Not used in this class; the traversal methods accept any mode value.
     */
    private static boolean isValidMode(int mode) {
        return mode >= MODE_ALL && mode <= MODE_SKIP_SIBLINGS;
    }

    private static boolean isValidState(int state) {
        return state >= STATE_NONE && state <= STATE_BACK_PARENT;
    }
}
