/*
 * Inserts a node at a boundary point taken from the position value, using two helper operations
 * run one after the other. When the boundary sits in text, a comment or CDATA, a VirtualCell
 * helper runs on it first and its result becomes the target; otherwise a copy of the boundary is
 * the target. A VirtualTable helper then inserts getTextNode() at that target if it is an element,
 * document or fragment, and its block range is kept. Both helpers are created lazily and silent,
 * share the pendingNodes list as their items, and receive the kit passed to setEditorKit.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.editop.RestrictionSets;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * NodeInsertion inserts a node at a boundary position. When the position lies
 * inside character data, that data is split first so that the node can be
 * inserted into a container.
 */
public class NodeInsertion extends PositionedEditOperation {
    /**
     * True only after the inserter has run in the current doEdit; reset at its start.
     */
    private boolean inserted;
    private CaretRange insertedRange;

    /**
     * One list object, passed by reference to both helpers when they are created, so refilling it
     * in place keeps them in step; emptied after every doEdit.
     */
    private ArrayList<Object> pendingNodes;
    private VirtualCell copier;
    private VirtualTable inserter;

    public NodeInsertion() {
        this(null);
    }

    public NodeInsertion(XMLEditorKit kit) {
        super(kit, "Node Insertion");
    }

    @Override
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);

        if (copier != null) {
            copier.setEditorKit(kit);
        }
        if (inserter != null) {
            inserter.setEditorKit(kit);
        }
    }

    public boolean isInserted() {
        return inserted;
    }

    @Override
    public CaretRange computeBlockRange() {
        // Hands out a copy of the stored range; null when the last doEdit inserted nothing.
        return (insertedRange != null ? new CaretRange(insertedRange) : null);
    }

    @Override
    public void doEdit() {
        reset();

        try {
            BoundaryPoint boundary = getPositionValue();
            Node source = getTextNode();

            if (boundary != null && boundary.isValid() && source != null) {
                XMLEditorKit xkit = getEditorKit();

                // Silent runs bypass the EDIT restriction check on the boundary's node.
                if (isSilent() || !xkit.isRestrictedNode(boundary.getNode(), true, RestrictionSets.EDIT)) {
                    initPending();

                    BoundaryPoint target;

                    // Processing instructions are not treated as character-like here, unlike in
                    // RangeOperation.
                    if (isCharacterLike(boundary)) {
                        ensureCopier();
                        copier.setPosition(boundary);
                        copier.setInsertionMode(getInsertionMode());
                        copier.doEdit();
                        target = copier.getResult();

                    } else {
                        target = new BoundaryPoint(boundary);
                    }

                    // If the target is not an element, document or fragment, or the copier
                    // returned null, nothing is inserted and inserted stays false.
                    if (isContainer(target)) {
                        // The original boundary joins the shared items list after any split and
                        // before the inserter runs.
                        pendingNodes.add(boundary);
                        ensureInserter();
                        inserter.setPosition(target);
                        inserter.setNode(source);
                        inserter.setInsertionMode(getInsertionMode());
                        inserter.doEdit();
                        insertedRange = inserter.computeBlockRange();
                        inserted = true;
                    }
                }
            }
        } finally {
            // Runs even if a helper throws, so no entries carry over into the next doEdit.
            clearPending();
        }
    }

    private boolean isCharacterLike(BoundaryPoint boundary) {
        if (boundary != null) {
            Node node = boundary.getNode();

            if (node != null) {
                switch (node.getNodeType()) {
                case Node.CDATA_SECTION_NODE:
                case Node.COMMENT_NODE:
                case Node.TEXT_NODE:
                    return true;
                }
            }

        }
        return false;
    }

    private boolean isContainer(BoundaryPoint boundary) {
        if (boundary != null) {
            Node node = boundary.getNode();

            if (node != null) {
                switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                case Node.DOCUMENT_NODE:
                case Node.DOCUMENT_FRAGMENT_NODE:
                    return true;
                }
            }

        }
        return false;
    }

    private void reset() {
        inserted = false;
        insertedRange = null;
    }

    private void clearPending() {
        if (pendingNodes != null) {
            pendingNodes.clear();
        }
    }

    private void initPending() {
        if (pendingNodes == null) {
            pendingNodes = new ArrayList<Object>();
        } else {
            // Cleared in place rather than replaced, because the helpers hold this exact list
            // object.
            pendingNodes.clear();
        }

        // The items list is stored as a single element, not entry by entry.
        List items = getItems();
        if (items != null) {
            pendingNodes.add(items);
        }
    }

    private void ensureCopier() {
        if (copier == null) {
            copier = new VirtualCell(getEditorKit());
            copier.setSilent(true);
            copier.setItems(pendingNodes);
        }
    }

    private void ensureInserter() {
        if (inserter == null) {
            inserter = new VirtualTable(getEditorKit());
            inserter.setSilent(true);
            inserter.setItems(pendingNodes);
        }
    }
}
