/*
 * Removes, copies or discards the content of a DOM Range, depending on the operation code. doEdit
 * reads the two boundary containers and picks one of four paths: both in one container, start
 * container an ancestor of the end, end container an ancestor of the start, or neither, in which
 * case it climbs to the two children of their nearest common ancestor. Partial branches at each
 * edge are split level by level, with the selected parts rebuilt as a chain of shallow clones
 * inside the fragment, and whole nodes in between are moved, deep-cloned or removed. Under
 * OP_DELETE, selection boundaries in the items are remapped after each step through RangeEdit.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionTarget;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * RangeOperation removes or copies the content of a given range, splitting the
 * partially selected nodes along the range boundaries.
 */
public class RangeOperation extends EditOperation {
    /**
     * Read only by deleteWithinText for a collapsed range under OP_DELETE: ROLE_START records
     * nothing, ROLE_END moves every selection boundary at that point, and ROLE_BOTH moves only
     * those whose isAnchored() is true.
     */
    public static final int ROLE_START = 0;
    public static final int ROLE_END = 1;
    public static final int ROLE_BOTH = 2;

    /**
     * Moves the range content into the fragment.
     */
    public static final int OP_DELETE = 0;
    /**
     * Copies the range content into the fragment and leaves the document
     * unchanged.
     */
    public static final int OP_EXTRACT = 1;
    /**
     * Removes the range content without building a fragment.
     */
    public static final int OP_CLONE = 2;
    /**
     * OP_COLLAPSE has no case in moveChildren, so whole nodes stay in place; a fragment is still
     * created, TextSplit still runs with a null target, and the range is still collapsed.
     */
    public static final int OP_COLLAPSE = 3;

    /**
     * Third argument of recordSplice: SIDE_MIDDLE skips the range's own start point, SIDE_END
     * skips its own end point, and SIDE_START never skips.
     */
    private static final int SIDE_START = 0;
    private static final int SIDE_MIDDLE = 1;
    private static final int SIDE_END = 2;

    /**
     * Fourth argument of recordSplice, deciding whether every boundary at the point moves:
     * TYPE_NONE always, TYPE_FORWARD never (only those matching the anchored flag), TYPE_BACKWARD
     * unless the point is the range start, and TYPE_SPLIT unless it is the range end.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_FORWARD = 1;
    private static final int TYPE_BACKWARD = 2;
    private static final int TYPE_SPLIT = 3;

    private Range range;
    private int operation = OP_DELETE;
    private int flag = ROLE_START;

    /**
     * Created fresh in each doEdit in the start container's document; stays null for OP_CLONE.
     */
    private DocumentFragment fragment;

    /**
     * Helpers created lazily on first use; setEditorKit forwards the kit to textSplit and
     * nodeMove.
     */
    private TextSplit textSplit;
    private ContentOperation nodeMove;
    private RangeEdit rangeEdit;

    /**
     * Copied from the range at the start of doEdit and compared against in recordSplice; the
     * containers are nulled in finally, while the offsets keep their last values.
     */
    private Node startContainer;
    private int startOffset;
    private Node endContainer;
    private int endOffset;

    public RangeOperation() {
        this(null);
    }

    /**
     * Creates a RangeOperation.
     * 
     * @param kit
     *            the editor kit with which to associate this operation
     */
    public RangeOperation(XMLEditorKit kit) {
        super(kit, "Range Operation");
    }

    /**
     * Specifies the <b>range</b> on which the operation should process its
     * <i>range operation</i>.
     */
    public void setRange(Range value) {
        range = value;
    }

    /**
     * Returns the <b>range</b> on which the operation should process its
     * <i>range operation</i>.
     */
    public Range getRange() {
        return range;
    }

    /**
     * Specifies which OPERATION should be performed on the <b>range</b>
     * contents.
     * 
     * @see #OP_CLONE
     * @see #OP_COLLAPSE
     * @see #OP_DELETE
     * @see #OP_EXTRACT
     */
    public void setOperation(int value) {
        operation = value;
    }

    /**
     * Returns the OPERATION to be performed on the <b>range</b> contents.
     * 
     * @see #OP_CLONE
     * @see #OP_COLLAPSE
     * @see #OP_DELETE
     * @see #OP_EXTRACT
     */
    public int getOperation() {
        return operation;
    }

    /**
     * Specifies the FLAG that affects how the selection is adjusted when the
     * range is collapsed.
     * 
     * @see #ROLE_BOTH
     * @see #ROLE_END
     * @see #ROLE_START
     */
    public void setFlag(int value) {
        flag = value;
    }

    /**
     * Returns the FLAG that affects how the selection is adjusted when the
     * range is collapsed.
     * 
     * @see #ROLE_BOTH
     * @see #ROLE_END
     * @see #ROLE_START
     */
    public int getFlag() {
        return flag;
    }

    @Override
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);

        if (textSplit != null) {
            textSplit.setEditorKit(kit);
        }
        if (nodeMove != null) {
            nodeMove.setEditorKit(kit);
        }
    }

    /**
     * Returns the DocumentFragment built by the last operation; it is null
     * for the <code>OP_CLONE</code> operation.
     */
    public DocumentFragment getFragment() {
        return fragment;
    }

    @Override
    public void doEdit() {
        // Cleared first, so a run without a usable range leaves getFragment returning null.
        fragment = null;

        try {
            if (range != null) {
                startContainer = range.getStartContainer();
                endContainer = range.getEndContainer();

                if (startContainer != null && endContainer != null) {
                    startOffset = range.getStartOffset();
                    endOffset = range.getEndOffset();

                    if (operation != OP_CLONE) {
                        fragment = startContainer.getOwnerDocument().createDocumentFragment();
                    }
                    // One shared container also covers a collapsed range.
                    if (startContainer == endContainer) {
                        deleteWithinText();

                    } else {
                        // Climbs from the end container; if the start container is met, member is
                        // the start container's child that holds the end point. endDepth counts
                        // the ancestors passed.
                        int endDepth = 0;
                        Node member = endContainer;
                        Node anchor = member.getParentNode();

                        while (anchor != null) {
                            if (anchor == startContainer) {
                                deleteFromStartOf(member);
                                return;
                            } else {
                                ++endDepth;
                                member = anchor;
                                anchor = anchor.getParentNode();
                            }
                        }

                        // Same climb from the start side; member becomes the end container's child
                        // that holds the start. Getting past this loop means neither container
                        // contains the other.
                        int depth = 0;
                        member = startContainer;
                        anchor = member.getParentNode();
                        while (anchor != null) {
                            if (anchor == endContainer) {
                                deleteToEndOf(member);
                                return;
                            } else {
                                ++depth;
                                member = anchor;
                                anchor = anchor.getParentNode();
                            }
                        }

                        // depth and endDepth count each container's ancestors. Example: depth 4
                        // and endDepth 2 give 2, so startAnchor rises two levels and both anchors
                        // sit at the same depth.
                        int offset = depth - endDepth;

                        Node startAnchor = startContainer;
                        while (offset > 0) {
                            startAnchor = startAnchor.getParentNode();
                            --offset;
                        }
                        Node endAnchor = endContainer;
                        while (offset < 0) {
                            endAnchor = endAnchor.getParentNode();
                            ++offset;
                        }

                        // Climbing both sides in lockstep stops once they share a parent;
                        // startAnchor and endAnchor are then sibling children of the common
                        // ancestor, on the start and end sides.
                        Node startMember = startAnchor.getParentNode();
                        Node endMember = endAnchor.getParentNode();

                        while (startMember != endMember) {
                            startAnchor = startMember;
                            startMember = startMember.getParentNode();
                            endAnchor = endMember;
                            endMember = endMember.getParentNode();
                        }

                        deleteBetween(startAnchor, endAnchor);
                    }
                }
            }
        } finally {
            // Runs even on an exception, so the containers are not held between runs.
            startContainer = null;
            endContainer = null;
        }
    }

    private void deleteWithinText() {
        if (startOffset == endOffset) {
            // Collapsed range: only OP_DELETE with ROLE_END or ROLE_BOTH remaps the boundaries at
            // this point, to offset 0 in the fragment.
            if (operation == OP_DELETE && flag != ROLE_START) {
                recordSplice(startContainer, startOffset, SIDE_START, flag == ROLE_END ? TYPE_NONE : TYPE_FORWARD, flag == ROLE_BOTH, fragment, 0);
            }

        } else if (isCharacterNode(startContainer)) {
            // OP_EXTRACT leaves character data untouched here and only copies the selected text
            // into the fragment.
            if (operation != OP_EXTRACT) {
                // TextSplit gets the selected span, offset startOffset and length endOffset −
                // startOffset; under OP_DELETE its target is the fragment, and other operations
                // pass no target.
                ensureTextSplit();
                textSplit.setTextNode((CharacterData) startContainer);
                textSplit.setOffset(startOffset);
                textSplit.setLength(endOffset - startOffset);

                if (operation == OP_DELETE) {
                    textSplit.setTarget(fragment);
                    textSplit.setPrepend(false);
                    textSplit.setSplitBefore(false);
                    textSplit.setSplitAfter(false);
                } else {
                    textSplit.setTarget(null);
                }

                textSplit.setItems(getItems());
                textSplit.setSilent(isSilent());
                textSplit.doEdit();

                range.collapse(true);
            } else {
                // Example: a value of "Hello world" with offsets 6 and 11 gives a shallow copy
                // holding "world".
                Node copy = startContainer.cloneNode(false);
                copy.setNodeValue(startContainer.getNodeValue().substring(startOffset, endOffset));
                fragment.appendChild(copy);
            }
        } else {
            // For a non-character container the offsets index children, so offsets 1 and 3 handle
            // children 1 and 2.
            moveChildren(startContainer.getChildNodes().item(startOffset), endOffset - startOffset, fragment);

            if (operation != OP_EXTRACT) {
                range.collapse(true);
            }
        }
    }

    private void deleteToEndOf(Node startBorder) {
        splitStartBranch(startBorder);
        // Counts the siblings after startBorder up to endOffset, read after the start branch is
        // split. Example: startBorder at index 2 and endOffset 5 give children 3 and 4.
        moveChildren(startBorder.getNextSibling(), endOffset - com.dallator.util.dom.DomUtil.indexOf(startBorder) - 1, fragment);

        if (operation != OP_EXTRACT) {
            range.setStartAfter(startBorder);
            range.collapse(true);
        }
    }

    private void deleteFromStartOf(Node endBorder) {
        // Children from startOffset up to, but not including, endBorder, with the index read
        // before any of them move. Example: startOffset 1 and endBorder at 4 move 3 nodes.
        moveChildren(startContainer.getChildNodes().item(startOffset), com.dallator.util.dom.DomUtil.indexOf(endBorder) - startOffset, fragment);
        splitEndBranch(endBorder);

        if (operation != OP_EXTRACT) {
            // The range ends just before endBorder and collapses onto that end point.
            range.setEndBefore(endBorder);
            range.collapse(false);
        }
    }

    private void deleteBetween(Node startBorder, Node endBorder) {
        splitStartBranch(startBorder);
        // indexOfSibling gives the steps from startBorder to endBorder, and one less is the number
        // of nodes strictly between. Example: start, a, b, end gives 3 − 1 = 2. If endBorder is
        // not found the count is −1 and nothing moves.
        moveChildren(startBorder.getNextSibling(), indexOfSibling(startBorder, endBorder) - 1, fragment);
        splitEndBranch(endBorder);

        if (operation != OP_EXTRACT) {
            range.setStartAfter(startBorder);
            range.collapse(true);
        }
    }

    /**
     * Walks from the start container up to border, moving each level's content after the cut into
     * target, a shallow clone of that level, then wrapping target in a clone of the next ancestor;
     * the fragment ends up with a clone chain holding the right-hand parts.
     */
    private void splitStartBranch(Node border) {
        Node branch;
        Node nextBranch;
        Node target;

        // A character start container is split first; its tail goes into a clone of its parent, or
        // straight into the fragment when the container is the border itself, and then the walk is
        // skipped.
        if (isCharacterNode(startContainer)) {
            branch = startContainer.getParentNode();
            nextBranch = startContainer.getNextSibling();
            target = resolveTarget(startContainer, branch, border);
            splitText(startContainer, true, target);
            if (startContainer == border) {
                recordSplice(branch, com.dallator.util.dom.DomUtil.indexOf(startContainer) + 1, SIDE_START, TYPE_SPLIT, false, fragment, 1);
                return;
            }
        } else {
            branch = startContainer;
            nextBranch = startContainer.getChildNodes().item(startOffset);
            // No clone is built for OP_CLONE, because that operation has no fragment.
            target = operation != OP_CLONE ? branch.cloneNode(false) : null;
        }

        while (branch != null) {
            // Records the cut point and then the old end of branch, each mapped to the matching
            // point in target; the branch length is read before the move.
            if (nextBranch != null) {
                int offset = com.dallator.util.dom.DomUtil.indexOf(nextBranch);
                recordSplice(branch, offset, SIDE_MIDDLE, TYPE_FORWARD, false, target, com.dallator.util.dom.BoundaryPoint.getLength(target));
                offset = com.dallator.util.dom.BoundaryPoint.getLength(branch);
                moveChildren(nextBranch, offset - com.dallator.util.dom.DomUtil.indexOf(nextBranch), target);
                recordSplice(branch, offset, SIDE_START, TYPE_NONE, true, target, com.dallator.util.dom.BoundaryPoint.getLength(target));
            } else {
                // Nothing follows the cut at this level, so the branch end maps to offset 1 in
                // target.
                recordSplice(branch, com.dallator.util.dom.BoundaryPoint.getLength(branch), SIDE_START, TYPE_BACKWARD, true, target, 1);
            }

            if (branch == border) {
                if (operation != OP_CLONE) {
                    fragment.appendChild(target);
                    recordSplice(branch.getParentNode(), com.dallator.util.dom.DomUtil.indexOf(branch) + 1, SIDE_START, TYPE_SPLIT, false, fragment, 1);
                }
                break;
            } else {
                // The siblings after branch become the next level's content after the cut.
                nextBranch = branch.getNextSibling();
                branch = branch.getParentNode();
                if (operation != OP_CLONE) {
                    // A shallow clone of the new level, with the chain built so far as its only
                    // child.
                    Node copy = branch.cloneNode(false);
                    copy.appendChild(target);
                    target = copy;
                }
            }
        }
    }

    private void splitEndBranch(Node border) {
        Node branch;
        Node previousBranch;
        Node target;

        // Mirror of the start side: the head of a character end container, offsets 0 to endOffset,
        // goes into a clone of its parent, or into the fragment when the container is the border.
        if (isCharacterNode(endContainer)) {
            branch = endContainer.getParentNode();
            previousBranch = endContainer.getPreviousSibling();
            target = resolveTarget(endContainer, branch, border);
            splitText(endContainer, false, target);
            if (endContainer == border) {
                recordSplice(branch, com.dallator.util.dom.DomUtil.indexOf(endContainer), SIDE_START, TYPE_BACKWARD, true, fragment, com.dallator.util.dom.BoundaryPoint
                        .getLength(fragment) - 1);
                return;
            }
        } else {
            branch = endContainer;
            // The last child before the end point; item returns null for endOffset 0, which leads
            // to the TYPE_SPLIT branch below.
            previousBranch = endContainer.getChildNodes().item(endOffset - 1);
            target = operation != OP_CLONE ? branch.cloneNode(false) : null;
        }

        while (branch != null) {
            if (previousBranch != null) {
                recordSplice(branch, 0, SIDE_START, TYPE_NONE, false, target, 0);
                // Moves the children from the first one through previousBranch. Example:
                // previousBranch at index 2 moves children 0, 1 and 2.
                moveChildren(branch.getFirstChild(), com.dallator.util.dom.DomUtil.indexOf(previousBranch) + 1, target);
                recordSplice(branch, 0, SIDE_END, TYPE_FORWARD, true, target, com.dallator.util.dom.BoundaryPoint.getLength(target));
            } else {
                recordSplice(branch, 0, SIDE_START, TYPE_SPLIT, false, target, 0);
            }

            if (branch == border) {
                if (operation != OP_CLONE) {
                    fragment.appendChild(target);
                    recordSplice(branch.getParentNode(), com.dallator.util.dom.DomUtil.indexOf(branch), SIDE_START, TYPE_BACKWARD, true, fragment, com.dallator.util.dom.BoundaryPoint
                            .getLength(fragment) - 1);
                }
                break;
            } else {
                // The siblings before branch become the next level's content before the cut.
                previousBranch = branch.getPreviousSibling();
                branch = branch.getParentNode();
                if (operation != OP_CLONE) {
                    Node copy = branch.cloneNode(false);
                    copy.appendChild(target);
                    target = copy;
                }
            }
        }
    }

    private void moveChildren(Node child, int count, Node target) {
        while (count > 0) {
            // Read before acting, because moving or removing child takes it out of the sibling
            // chain.
            Node nextSibling = child.getNextSibling();

            switch (operation) {
            case OP_DELETE:
                moveNode(child, target, false);
                break;
            case OP_EXTRACT:
                // Deep copy under OP_EXTRACT; the document is left unchanged.
                target.appendChild(child.cloneNode(true));
                break;
            case OP_CLONE:
                removeNode(child);
                break;
            }

            child = nextSibling;
            --count;
        }
    }

    protected void moveNode(Node node, Node container, boolean before) {
        ensureNodeMove();

        nodeMove.setNode(node);
        nodeMove.setTarget(container);
        nodeMove.setBefore(before);
        nodeMove.setItems(getItems());
        nodeMove.setSilent(isSilent());
        nodeMove.doEdit();
    }

    protected void removeNode(Node node) {
        ensureNodeMove();

        nodeMove.setNode(node);
        // Same helper as moveNode, but with a null target; this is the OP_CLONE path.
        nodeMove.setTarget(null);

        nodeMove.setItems(getItems());
        nodeMove.setSilent(isSilent());
        nodeMove.doEdit();
    }

    private void splitText(Node textNode, boolean start, Node target) {
        if (operation != OP_EXTRACT) {
            ensureTextSplit();
            textSplit.setTextNode((CharacterData) textNode);

            // The start side sets splitAfter and takes the tail from startOffset; the end side
            // sets splitBefore and takes offsets 0 to endOffset. Example: "abcdef" with
            // startOffset 2 gives offset 2, length 4.
            textSplit.setSplitBefore(!start);
            textSplit.setSplitAfter(start);
            if (start) {
                textSplit.setOffset(startOffset);
                textSplit.setLength(textNode.getNodeValue().length() - startOffset);

            } else {
                textSplit.setOffset(0);
                textSplit.setLength(endOffset);
            }

            if (operation == OP_DELETE) {
                textSplit.setTarget(target);
                // Start-side text is prepended in target, end-side text appended.
                textSplit.setPrepend(start);
            } else {
                textSplit.setTarget(null);
            }

            textSplit.setItems(getItems());
            textSplit.setSilent(isSilent());
            textSplit.doEdit();
        }
    }

    private Node resolveTarget(Node start, Node node, Node match) {
        if (start == match) {
            return fragment;
        } else {
            return operation != OP_CLONE ? node.cloneNode(false) : null;
        }
    }

    /**
     * Acts only under OP_DELETE. Note the crossing of names: the caller's boolean forward becomes
     * rangeEdit.checkOffset, while rangeEdit.forward takes the flag computed from the TYPE value.
     */
    private void recordSplice(Node reference, int boundary, int type, int offset, boolean forward, Node newReference, int newBoundary) {
        if (operation == OP_DELETE) {
            switch (type) {
            case SIDE_MIDDLE:
                if (reference == startContainer && boundary == startOffset) {
                    return;
                }
                break;
            case SIDE_END:
                if (reference == endContainer && boundary == endOffset) {
                    return;
                }
                break;
            }

            boolean checkForward = false;
            if (offset == TYPE_BACKWARD) {
                checkForward = reference != startContainer || boundary != startOffset;
            } else if (offset == TYPE_SPLIT) {
                checkForward = reference != endContainer || boundary != endOffset;
            } else {
                checkForward = offset == TYPE_NONE;
            }

            ensureRangeEdit();
            rangeEdit.node = reference;
            rangeEdit.offset = boundary;
            rangeEdit.forward = checkForward;
            rangeEdit.checkOffset = forward;
            rangeEdit.target = newReference;
            rangeEdit.targetOffset = newBoundary;
            rangeEdit.applyTo(getItems());
        }
    }

    /**
     * Unlike NodeInsertion, processing instructions count as character nodes here.
     */
    private boolean isCharacterNode(Node node) {
        switch (node.getNodeType()) {
        case Node.CDATA_SECTION_NODE:
        case Node.COMMENT_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE:
        case Node.TEXT_NODE:
            return true;
        }
        return false;
    }

    private int indexOfSibling(Node firstSibling, Node node) {
        int index = 0;

        while (firstSibling != null) {
            if (firstSibling == node) {
                return index;
            } else {
                firstSibling = firstSibling.getNextSibling();
                ++index;
            }
        }

        // Returns 0 when node is not found among the following siblings.
        return 0;
    }

    private void ensureTextSplit() {
        if (textSplit == null) {
            textSplit = new TextSplit(getEditorKit());
        }
    }

    private void ensureNodeMove() {
        if (nodeMove == null) {
            nodeMove = new ContentOperation(getEditorKit());
        }
    }

    private void ensureRangeEdit() {
        if (rangeEdit == null) {
            rangeEdit = new RangeEdit();
        }
    }

    // Moves selection boundaries that sit at a recorded position to the new position.
    final class RangeEdit extends SelectionTarget {
        /**
         * Point to match (node, offset) and the point (target, targetOffset) that a matching
         * boundary is moved to.
         */
        Node node;
        int offset;
        boolean forward;
        boolean checkOffset;
        Node target;
        int targetOffset;

        @Override
        protected void processRange() {
            if (getContainer() == node && getOffset() == offset) {
                // A boundary at the recorded point moves when forward is set, or else only when
                // its isAnchored() value equals checkOffset.
                if (forward || isAnchored() == checkOffset) {
                    setBoundary(target, targetOffset);
                }
            }
        }
    }
}
