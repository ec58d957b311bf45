package com.dallator.edf.lists;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

/**
 * An edit operation that merges a list with the lists adjacent to it.
 */
public class ListRootCleanup extends EditOperation {


    // Fields ---------------------------------------------

    private XMLEditorKit editKit;
    private ListToolkit toolkit;
    private ListMergeOp blockOp;

    private BoundaryPoint range;
    private boolean forward;
    private Node root;


    public ListRootCleanup(XMLEditorKit editor) {

        super(editor, "List Root Cleanup");
    }



    // Properties ---------------------------------------------

    /**
     * Sets the root of the list structure that is to be cleaned up. The boundary point is cleared.
     *
     * @see #setRange(BoundaryPoint)
     */
    public void setRoot(Node n) {
        root = n;
        range = null;
    }


    /**
     * Returns the root of the list structure that is to be cleaned up.
     *
     * @see #setRange(BoundaryPoint)
     */
    public Node getRoot() {
        return root;
    }


    /**
     * Sets a boundary point whose container or child node is the list to be cleaned up. The root is cleared.
     *
     * @see #setRoot(Node)
     */
    public void setRange(BoundaryPoint b) {
        range = b;
        root = null;
    }


    /**
     * Returns the boundary point at which the list to be cleaned up is looked up.
     *
     * @see #setRoot(Node)
     */
    public BoundaryPoint getRange() {
        return range;
    }


    /**
     * Sets the direction in which adjacent lists are merged.
     *
     * @see #setRoot(Node)
     * @see #setRange(BoundaryPoint)
     */
    public void setForward(boolean b) {
        forward = b;
    }


    /**
     * Returns whether the lists are to be merged forward or backward.
     *
     * @see #setForward(boolean)
     */
    public boolean getForward() {
        return forward;
    }


    @Override
    public void setEditorKit(XMLEditorKit kit) {

        super.setEditorKit(kit);
        if (blockOp != null) {
            blockOp.setEditorKit(kit);
        }
    }


    // Editing  ---------------------------------------------

    @Override
    public void doEdit() {
        // Range takes precedence over root; the setters clear the other one anyway.
        prepare();
        try {
            editKit = getEditorKit();
            toolkit = getListToolkit();
            if (range != null) {
                cleanRoot(findRootList());
            } else if (root != null) {
                cleanRoot(root);
            }
        } finally {
            releaseResources();
        }
    }


    /**
     * Returns the list at the boundary point, or null if there is none.
     */
    private Node findRootList() {

        // The container is tried before the child node at the boundary point.
        Node container = range.getContainer();
        if (toolkit.isList(container)) {
            return container;
        }
        container = range.getChildNode();
        if (toolkit.isList(container)) {
            return container;
        }
        return null;
    }


    /**
     * Cleans up a list structure by merging it with the lists adjacent to it.
     */
    private void cleanRoot(Node root) {

        // Merges with the preceding list first, then looks at the list that followed the original
        // root and merges it with whatever now precedes it. The direction flag is inverted between
        // the two merges.
        if (root == null) {
            return;
        }
        ensureBlockOp();
        blockOp.setReadItems(readItems());
        blockOp.setSilent(isSilent());

        Node node1 = null;
        Node node2 = findAdjacentList(root, true);
        // The following list is looked up before the first merge, because the merge may move or
        // remove the root.
        node1 = findAdjacentList(root, false);
        if (isAdjacent(node2, root)) {
            // merge the preceding list with the root
            blockOp.setFirstList(node2);
            blockOp.setSecondList(root);
            blockOp.setMoveFirst(!forward);
            blockOp.doEdit();
        }

        // A null following list is passed on here; the adjacency check then decides whether the
        // second merge runs.
        node2 = findAdjacentList(node1, true);

        // merge the following list with the list before it
        if (isAdjacent(node2, node1)) {
            blockOp.setFirstList(node2);
            blockOp.setSecondList(node1);
            blockOp.setMoveFirst(forward);
            blockOp.doEdit();
        }
    }


    /**
     * Returns the list that is adjacent to the specified node, or null if the adjacent range is no list.
     *
     * @param root   The node whose neighbour list is to be determined
     * @param before If <code>true</code> the list before the node is determined. If <code>false</code> the list
     *               after the node is determined.
     */
    private Node findAdjacentList(Node root, boolean before) {

        CaretRange ch = editKit.getBlockLevelIterator().adjacent(root, before);
        if (ch != null) {
            Node node = ch.getNode();
            if (toolkit.isList(node)) {
                return node;
            }
        }
        return null;
    }


    private boolean isAdjacent(Node node1, Node node2) {
        return DomUtil.areAdjacent(node1, node2, isExcludingBoundary());
    }


    private final void prepare() {
    }


    private final void releaseResources() {
        editKit = null;
        toolkit = null;
    }


    // Service Methods

    private final void ensureBlockOp() {
        if (blockOp == null) {
            blockOp = new ListMergeOp(editKit);
        }
    }

}
