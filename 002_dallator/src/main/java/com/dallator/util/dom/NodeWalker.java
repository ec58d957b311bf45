package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * These objects can be used to walk across the DOM without the burden
 * of maintaining state in the program code. That is, the state is
 * stored in the NodeWalker object itself. This class can perform
 * forward as well as backward traversal.
 */
public class NodeWalker {

    //================================== BEGIN STATIC SECTION ==================================

    /**
     * This mode means that the traversal will always include any eventual
     * children.
     */
    public static final int MODE_DEFAULT = 0;

    /**
     * This mode means that the traversal will never enter a childNodes list
     * node, whether there are any or not.
     */
    public static final int MODE_NO_CHILDREN = 1;

    /**
     * This mode means that traversal will never enter a siblingNodes, whether there
     * are any or not.
     */
    public static final int MODE_NO_SIBLINGS = 2;

    /**
     * This mode means that no 'next' or 'previous' operations have been performed
     * yet on this walker. The currentNode of the walker is undefined. A walker can
     * be set to this state after clear.
     */
    public static final int STATE_NONE = 0;

    /**
     * The last 'next' operation took the walker to the first child of the previous
     * node.
     */
    public static final int STATE_FIRST_CHILD = 1;

    /**
     * The last 'next' operation took the walker to the next sibling of the previous
     * node.
     */
    public static final int STATE_NEXT_SIBLING = 2;

    /**
     * The last 'next' operation took the walker to the parent node of the previous
     * node.
     */
    public static final int STATE_PARENT = 3;

    /**
     * The last 'previous' operation took the walker to the last child of the
     * previous node.
     */
    public static final int STATE_LAST_CHILD = 4;

    /**
     * The last 'previous' operation took the walker to the previous sibling of
     * the previous node.
     */
    public static final int STATE_PREV_SIBLING = 5;

    /**
     * The last previous operation took the walker to the parent of the previous
     * node.
     */
    public static final int STATE_PREV_PARENT = 6;

    //=================================== END STATIC SECTION ===================================

    /**
     * The Node where this iterator is currently at.
     */
    public Node currentNode;

    /**
     * This value is used by nextNode/previousNode to determine what the next
     * traversal step is.
     */
    private int state = STATE_NONE;

    //=====================================================================

    /**
     * Constructs an unitialized NodeWalker.
     */
    public NodeWalker() {

    }

    /**
     * Constructor.
     */
    public NodeWalker(Node currentNode)
    {
        this.currentNode = currentNode;
    }

    /**
     * Sets the state of this iterator, which determines the next
     * nextNode/previousNode step. Invalid values are ignored.
     */
    public void setState(int state)	{
        // Out-of-range values leave the current state unchanged rather than failing.
        if(isValidState(state)) this.state = state;
    }

    /**
     * Returns the state of this iterator.
     */
    public int getState() {
        return state;
    }

    /**
     * Advances the state of the NodeWalker to the next node in the
     * traversal sequence, using forward, pre-order (for reverse traversal
     * use previousNode).
     *
     * @param mode Determines how traversal will operate. Any
     *	of the <code>NodeWalker</code> MODE_ constants are valid.
     */
    public Node nextNode(int mode)
    {
        if(currentNode != null)	{
            Node child = currentNode.getFirstChild();

            // STATE_PARENT means we just came up out of this node's children, so descending again
            // would loop forever.
            if(child != null && mode == MODE_DEFAULT && state != STATE_PARENT)	{

                //
                //	Step into the subtree beginning with the first child,
                //	unless we just came up from it.
                //

                state = STATE_FIRST_CHILD;
                currentNode = child;
            }
            else	{
                Node sibl = currentNode.getNextSibling();
                // MODE_NO_SIBLINGS skips straight to the parent, so the walk climbs upward from
                // the current node.
                if(sibl != null && mode != MODE_NO_SIBLINGS)	{

                    //
                    //	Move to the next sibling.
                    //

                    state = STATE_NEXT_SIBLING;
                    currentNode = sibl;
                }
                else	{

                    //
                    //	Return to the parent.
                    //

                    currentNode = currentNode.getParentNode();
                    // Reaching a null parent means the walk has left the tree root; the walker
                    // then reports STATE_NONE and returns null.
                    if(currentNode != null)
                        state = STATE_PARENT;
                    else
                        state = STATE_NONE;
                }
            }
        }
        else
            state = STATE_NONE;

        // Every child is entered before its siblings, so nodes appear in document pre-order, with
        // each ancestor revisited once on the way back up.
        return currentNode;
    }

    /**
     * Advances the state of the NodeWalker to the previous node in the
     * traversal sequence, using backward traversal (for forward traversal
     * use nextNode).
     *
     * @param mode Determines how traversal will operate. Any
     *	of the <code>NodeWalker</code> MODE_ constants are valid.
     */
    public Node previousNode(int mode)
    {
        if(currentNode != null)	{
            Node child = currentNode.getLastChild();
            // STATE_PREV_PARENT is the backward counterpart of STATE_PARENT and likewise stops
            // re-entering the subtree just left.
            if(child != null && mode == MODE_DEFAULT && state != STATE_PREV_PARENT)	{

                //
                //	Step into the last child ...
                //

                state = STATE_LAST_CHILD;
                currentNode = child;
            }
            else	{
                Node sibl = currentNode.getPreviousSibling();
                if(sibl != null && mode != MODE_NO_SIBLINGS)	{

                    //
                    //	Move to the previous sibling.
                    //
                    state = STATE_PREV_SIBLING;
                    currentNode = sibl;
                }
                else	{

                    //
                    //	Return parent to ascend again.
                    //
                    currentNode = currentNode.getParentNode();
                    if(currentNode != null)
                        state = STATE_PREV_PARENT;
                    else
                        state = STATE_NONE;
                }
            }
        }
        else
            state = STATE_NONE;

        return currentNode;
    }

    /**
     * Sets this object's currentNode and state so that the object
     * is ready to move to the previous/next node in the document tree.
     *
     * @param parent This is the container Node of the position.
     * @param offset Specifies the point from where the object will be positioned.
     */
    public void setBeforeOffset(Node parent, int offset) {
        if(parent != null) {
            short type = parent.getNodeType();
            if(type == Node.ELEMENT_NODE) {
                // Offsets from 0 up to the child count minus one name a child; the walker is
                // positioned on that child as though it had just been reached moving forward.
                if(offset < DomUtil.getChildCount(parent)) {
                    //
                    //	Offset refers to Node encapsuled by parent.
                    //
                    currentNode = DomUtil.getChildAt(parent, offset);
                    if(currentNode != null) {
                        // The state mimics how this node would have been reached forwards, so the
                        // next previousNode or nextNode step continues correctly.
                        if(currentNode.getPreviousSibling() != null)
                            state = STATE_NEXT_SIBLING;
                        else
                            state = STATE_FIRST_CHILD;
                    }
                    else {
                        //
                        //	No Node corresponds to offset, step into parent like if
                        //	we weren't at it a moment ago.
                        //
                        currentNode = parent;
                        // Acting as though we just ascended to parent makes nextNode move past
                        // parent rather than into its children.
                        state = STATE_PARENT;
                    }
                }
                else {
                    //
                    //	Offset beyond last child; step into parent as if we
                    //	weren't at it a moment ago.
                    //
                    currentNode = parent;
                    state = STATE_PARENT;
                }
            }
            else if(type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE) {
                //
                //	Produce next and/or prevSibling node with prior history as
                //	if we were at the specified node.
                //
                currentNode = parent;
                // For character data the offset is ignored; the node itself becomes the position.
                if(parent.getPreviousSibling() != null)
                    state = STATE_NEXT_SIBLING;
                else
                    state = STATE_FIRST_CHILD;
            }
            else
                clear();
        }
        else
            clear();
    }

    /**
     * Sets this object's currentNode and state so that the object
     * is ready to move to the previous/next node in the document tree.
     */
    public void setBeforeOffset(BoundaryPoint bp) {
        if(bp != null) {
            setBeforeOffset(bp.getContainer(), bp.getOffset());
        }
    }

    /**
     * Sets this object's currentNode and state so that the object
     * is ready to move after the specified offset in its container Node.
     *
     * @param parent This is the container Node of the position.
     * @param offset This value specifies the point where the object will be positioned.
     */
    public void setAfterOffset(Node parent, int offset) {
        if(parent != null) {
            short type = parent.getNodeType();
            if(type == Node.ELEMENT_NODE) {
                // Offset 0 has no preceding child, so the walker is placed on the parent as if it
                // had just ascended backward from it.
                if(offset > 0) {
                    //
                    //	Some node prior to bound has been referenced.
                    //
                    currentNode = DomUtil.getChildAt(parent, offset - 1);
                    if(currentNode != null) {
                        if(currentNode.getNextSibling() != null)
                            state = STATE_PREV_SIBLING;
                        else
                            state = STATE_LAST_CHILD;
                    }
                    else {
                        //
                        //	No matching node can be found.
                        //	As if we were coming up to 'parent' from its lastChild.
                        //
                        currentNode = parent;
                        state = STATE_PREV_PARENT;
                    }
                }
                else {
                    //
                    //	bound is at first of parent children. As if we
                    //	were coming up to 'parent' from its lastChild.
                    //
                    currentNode = parent;
                    state = STATE_PREV_PARENT;
                }
            }
            else if(type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE) {
                //
                //	As if we were at 'parent' just a moment ago ...
                //
                currentNode = parent;
                if(parent.getNextSibling() != null)
                    state = STATE_PREV_SIBLING;
                else
                    state = STATE_LAST_CHILD;
            }
            else
                clear();
        }
        else
            clear();
    }

    /**
     * Sets this object's currentNode and state so that the object
     * is ready to move after the specified offset in its container Node.
     *
     */
    public void setAfterOffset(BoundaryPoint bp) {
        if(bp != null) {
            setAfterOffset(bp.getContainer(), bp.getOffset());
        }
    }

    /**
     * Sets the walker back to its initial, undefined state.
     */
    public void clear() {
        currentNode = null;
        state = STATE_NONE;
    }

    /**
     * Returns a BoundaryPoint that corresponds to the current state of this
     * object, or null if the walker is in STATE_NONE.
     */
    public BoundaryPoint toPosition() {
        // STATE_PARENT, STATE_PREV_SIBLING and STATE_LAST_CHILD mean the position lies after
        // currentNode; every other state places it before.
        return state == STATE_NONE ? null :
               BoundaryPoint.after(currentNode,
                   state == STATE_PARENT
                   || state == STATE_PREV_SIBLING
                   || state == STATE_LAST_CHILD
               );
    }

    private static boolean isValidMode(int mode) {
        return mode >= MODE_DEFAULT && mode <= MODE_NO_SIBLINGS;
    }

    private static boolean isValidState(int value) {
        return value >= STATE_NONE && value <= STATE_PREV_PARENT;
    }

}
