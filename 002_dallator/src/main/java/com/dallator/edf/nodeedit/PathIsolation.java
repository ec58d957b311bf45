package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import org.w3c.dom.Node;

/**
 * PathIsolation checks whether a node can be isolated from the nodes around it
 * by searching along a path within a container in both directions.
 */
public class PathIsolation extends EditOperation {
    /**
     * Mode in which the isolated node itself is the result.
     */
    public static final int MODE_PARENT = 0;
    /**
     * Mode that searches backward first and prefers the nodes found by the
     * searches as the result.
     */
    public static final int MODE_START = 1;
    /**
     * Mode that searches forward first and prefers the nodes found by the
     * searches as the result.
     */
    public static final int MODE_END = 2;

    private Node container;
    private Node node;
    private boolean selectSelf;
    private int mode = MODE_PARENT;

    private boolean isolated;
    private Node result;

    private PathSearch searcher;

    public PathIsolation() {
        this(null);
    }

    /**
     * Creates a PathIsolation operation.
     * 
     * @param kit
     *            the editor kit with which to associate this operation
     */
    public PathIsolation(XMLEditorKit kit) {
        super(kit, "Path Isolation");
    }

    /**
     * Specifies the <i>container</i> to which the PATH applies.
     */
    public void setContainer(Node value) {
        container = value;
    }

    /**
     * Returns the container to which the PATH applies.
     */
    public Node getContainer() {
        return container;
    }

    /**
     * Specifies the <b>node</b> whose PATH should be isolated.
     */
    public void setNode(Node value) {
        node = value;
    }

    /**
     * Returns the <b>node</b> whose PATH should be isolated.
     */
    public Node getNode() {
        return node;
    }

    /**
     * Turns on/off <code>selectSelf</code> feature. With <code>selectSelf</code>
     * on, the search starts at the <b>node</b> itself; otherwise it starts at
     * the parent of the <b>node</b>.
     */
    public void setSelectSelf(boolean value) {
        selectSelf = value;
    }

    /**
     * Returns whether the <code>selectSelf</code> feature is on or off.
     */
    public boolean isSelectSelf() {
        return selectSelf;
    }

    /**
     * Specifies the walk mode.
     * @see #MODE_PARENT
     * @see #MODE_START
     * @see #MODE_END
     */
    public void setMode(int value) {
        mode = value;
    }

    /**
     * Returns the walk mode.
     * @see #MODE_PARENT
     * @see #MODE_START
     * @see #MODE_END
     */
    public int getMode() {
        return mode;
    }

    @Override
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);

        if (searcher != null) {
            searcher.setEditorKit(kit);
        }
    }

    /**
     * Returns whether node is isolated along PATH.
     */
    public boolean isIsolated() {
        return isolated;
    }

    /**
     * Returns the found node along the search PATH.
     */
    public Node getResult() {
        return result;
    }

    @Override
    public void doEdit() {
        reset();

        if (container != null) {
            // With selectSelf off the search begins at the parent, so a node without a parent
            // yields no start and leaves isolated false.
            Node start = findStartNode();
            if (start != null) {
                boolean forward = isForwardMode();
                boolean backward = isBackwardMode();

                // One searcher is reused for both passes; it is created without undo so the two
                // probes record no edits of their own.
                ensureSearcher();
                searcher.setStartNode(start);
                searcher.setItems(getItems());
                // The first pass runs in the mode's primary direction; MODE_END searches forward
                // first, MODE_START backward, MODE_PARENT uses the defaults of both flags off.
                searcher.setLimit(container, forward);
                searcher.setBackward(backward);
                searcher.setSilent(isSilent());
                searcher.doEdit();

                if (searcher.isSuccessful()) {
                    Node forwardResult = searcher.getFoundNode();
                    // The second pass flips both the limit direction and the backward flag, so the
                    // node counts as isolated only when both directions succeed.
                    searcher.setLimit(container, !forward);
                    searcher.setBackward(!backward);
                    searcher.doEdit();

                    if (searcher.isSuccessful()) {
                        Node backwardResult = searcher.getFoundNode();
                        isolated = true;

                        // A mode value other than the three constants sets isolated to true but
                        // leaves result null.
                        switch (mode) {
                        case MODE_START:
                        case MODE_END:
                            // The second-pass result wins over the first; the node itself is only
                            // the fallback when neither pass found a node.
                            if (backwardResult != null) {
                                result = backwardResult;
                            } else if (forwardResult != null) {
                                result = forwardResult;
                            } else {
                                result = node;
                            }
                            break;

                        case MODE_PARENT:
                            result = node;
                        }
                    }
                }
            }
        }
    }

    private Node findStartNode() {
        return (node != null && !selectSelf ? node.getParentNode() : node);
    }

    private boolean isForwardMode() {
        switch (mode) {
        case MODE_PARENT:
        case MODE_START:
            return false;
        case MODE_END:
            return true;
        }
        // Unknown modes fall back to the non-forward direction, like MODE_PARENT.
        return false;
    }

    private boolean isBackwardMode() {
        switch (mode) {
        case MODE_PARENT:
        case MODE_END:
            return false;
        case MODE_START:
            return true;
        }
        return false;
    }

    /**
     * Cleared on every run so a failed search never reports the previous run's result.
     */
    private void reset() {
        isolated = false;
        result = null;
    }

    private void ensureSearcher() {
        if (searcher == null) {
            searcher = new PathSearch(getEditorKit());
            searcher.setUndoable(false);
        }
    }
}
