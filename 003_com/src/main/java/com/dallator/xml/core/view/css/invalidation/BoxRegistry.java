/*
 * Indexes block boxes by their DOM node so callers can ask whether a node has boxes and fetch
 * them. Each node maps to a NodeBoxList, which chains that node's boxes through the boxes' own
 * next and previous links. A text or CDATA node with no entry of its own is looked up through its
 * parent element's list, keeping only text-formatting boxes whose character data is that very
 * node. collectBoxes gathers matches into one reusable buffer, sorts them and copies them out, so
 * it must not be re-entered while it runs.
 */
package com.dallator.xml.core.view.css.invalidation;

import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.BlockBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

public final class BoxRegistry {

    /**
     * Chooses which of a node's boxes a query sees: main boxes have no pseudo-element, and
     * generated-content boxes have one. ALL and MAIN_AND_RO_GC carry the same flags. NodeBoxList
     * tells them apart by identity and, for MAIN_AND_RO_GC, keeps only generated-content boxes
     * that report isDOMROGeneratedContent.
     */
    public static enum Scope {
    	
        ALL                (true, true),
        MAIN_AND_RO_GC     (true, true),
        GC                 (false, true),
        MAIN               (true, false);
        
        final boolean includesMain;
        final boolean includesGeneratedContent;
        
        private Scope(boolean main, boolean generatedContent) {
            this.includesMain = main;
            this.includesGeneratedContent = generatedContent;
        }
    }

    /**
     * Holds entries only for nodes that still have at least one box, because remove drops emptied
     * entries; size() therefore counts nodes, not boxes.
     */
    private final HashMap<Node,NodeBoxList> nodeEntries;
    /**
     * Set for the whole of collectBoxes, because a nested call would overwrite the shared buffer
     * in use.
     */
    private boolean                  iterating;
    /**
     * Scratch space filled by NodeBoxList.collectBoxes through appendToBuffer; only the first
     * bufferSize slots hold boxes.
     */
    private BlockBox[] buffer;
    private int bufferSize;

    public BoxRegistry() {
        this.nodeEntries = new HashMap<Node,NodeBoxList>();
        this.buffer = new BlockBox[10];
    }

    public int size() {
        return this.nodeEntries.size();
    }

    /**
     * Boxes without a node are ignored here and in remove, so they are never indexed.
     */
    public void add(BlockBox box) {
        Node node = box.getNode();
        if (node != null) {
            NodeBoxList nodeBoxList = this.nodeEntries.get(node);
            if (nodeBoxList == null) {
                nodeBoxList = new NodeBoxList();
                this.nodeEntries.put(node, nodeBoxList);
            }
            nodeBoxList.add(box);
        }
    }

    /**
     * Removing a box whose node has no entry does nothing.
     */
    public void remove(final BlockBox box) {
        Node node = box.getNode();
        if (node != null) {
            NodeBoxList nodeBoxList = this.nodeEntries.get(node);
            if (nodeBoxList == null) {
                return;
            }
            nodeBoxList.remove(box);
            if (nodeBoxList.isEmpty()) {
                this.nodeEntries.remove(node);
            }
        }
    }

    /**
     * A node with its own entry is answered from that entry alone. Otherwise a text or CDATA node
     * counts as present when its parent's list holds a text-formatting box for it in the scope.
     */
    public boolean containsBox(Node node, Scope scope) {
        NodeBoxList nodeBoxList = this.nodeEntries.get(node);
        if (nodeBoxList != null) {
            return nodeBoxList.hasBoxes(scope);
        }
        // special function for text/cdata boxes - do it the long way...
        if (NodeUtils.isTextOrCDATA(node)) {
            nodeBoxList = this.nodeEntries.get(node.getParentNode());
            if (nodeBoxList != null) {
                return nodeBoxList.containsBox(node, scope);
            }
        }
        return false;
    }

    /**
     * Appends the node's boxes in the scope, sorted, to boxes and returns that list. A new
     * ArrayList is made only when boxes is null and something matched, so a null argument can come
     * back null. A nested call throws IllegalStateException.
     */
    public List<BlockBox> collectBoxes(Node node, Scope scope, List<BlockBox> boxes) {
        if (node == null) {
            return boxes;
        }
        if (this.iterating) {
            throw new IllegalStateException("recursive calls are not supported");
        }
        this.iterating = true;
        try {
            NodeBoxList nodeBoxList = this.nodeEntries.get(node);
            if (nodeBoxList != null) {
                clearBuffer();
                nodeBoxList.collectBoxes(scope, this);
                if (this.bufferSize > 0) {
                    sortBuffer();
                    if (boxes == null) {
                        boxes = new ArrayList<BlockBox>();
                    }
                    for (int i = 0; i < this.bufferSize; i++) {
                        boxes.add(this.buffer[i]);
                    }
                    // Clearing after the copy drops the buffer's references, so the registry does
                    // not keep the boxes reachable.
                    clearBuffer();
                }
            } else if (NodeUtils.isTextOrCDATA(node)) {
                // special function for text/cdata boxes - do it the long way...
                nodeBoxList = this.nodeEntries.get(node.getParentNode());
                if (nodeBoxList != null) {
                    clearBuffer();
                    nodeBoxList.collectBoxes(scope, this);
                    if (this.bufferSize > 0) {
                        sortBuffer();
                        for (int i = 0; i < this.bufferSize; i++) {
                            BlockBox box = this.buffer[i];
                            // Keeps only the text-formatting boxes that lay out this text node,
                            // not every box of the parent.
                            if (box.isTextFormattingContext() && box.getTextData().getCharacterData() == node) {
                                if (boxes == null) {
                                    boxes = new ArrayList<BlockBox>();
                                }
                                boxes.add(box);
                            }
                        }
                        clearBuffer();
                    }
                }
            }
        } finally {
            // Reset in finally so an exception from a box does not leave every later call throwing
            // IllegalStateException.
            this.iterating = false;
        }
        return boxes;
    }

    /**
     * Scans in list order for a first twin that is either a main box or, when
     * includeROGeneratedContents is true, read-only DOM generated content. Because && binds
     * tighter than ||, main boxes qualify whatever the flag.
     */
    public BlockBox findFirstTwin(List<BlockBox> boxes, boolean includeROGeneratedContents) {
        // returns the first twin in list or null if not found
        if (boxes != null) {
            for (int i = 0, size = boxes.size(); i < size; i++) {
                BlockBox box = boxes.get(i);
                if (box.isFirstTwin() && (box.getPseudoElement() == null || includeROGeneratedContents && box.isDOMROGeneratedContent())) {
                    return box;
                }
            }
        }
        return null;
    }

    private void clearBuffer() {
        if (this.bufferSize > 0) {
            for (int i = 0; i < this.bufferSize; i++) {
                this.buffer[i] = null;
            }
            this.bufferSize = 0;
        }
    }

    private void sortBuffer() {
        if (this.bufferSize > 1) {
            // Sorts by BlockBox's natural order, so results do not depend on insertion order.
            Arrays.sort(this.buffer, 0, this.bufferSize);
        }
    }

    /**
     * Grows the buffer by about half when it is full: 10 slots become 16 (10*3/2+1), then 25, then
     * 38.
     */
    void appendToBuffer(final BlockBox box) {
        if (this.bufferSize == this.buffer.length) {
            BlockBox[] newBuffer = new BlockBox[Math.max((this.bufferSize * 3) / 2 + 1, 10)];
            System.arraycopy(this.buffer, 0, newBuffer, 0, this.bufferSize);
            this.buffer = newBuffer;
        }
        this.buffer[this.bufferSize++] = box;
    }

    @Override
    public String toString() {
        return this.nodeEntries.toString();
    }
}
