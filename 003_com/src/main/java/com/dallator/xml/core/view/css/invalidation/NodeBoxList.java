package com.dallator.xml.core.view.css.invalidation;

import com.dallator.xml.core.view.css.BlockBox;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Keeps the boxes registered for one DOM node in two intrusive doubly linked chains, one for boxes
 * without a pseudo-element and one for pseudo-element boxes. The chains are threaded through each
 * box's node-map next and previous links. New boxes are pushed at the head, so each chain runs
 * from newest to oldest. BoxRegistry uses the chains to answer scope queries and to fill its
 * buffer. A box has only one pair of links, so it can sit in only one chain at a time.
 */
final class NodeBoxList {

    /**
     * Head of the chain of boxes without a pseudo-element; null when there are none.
     */
    private BlockBox plainBoxes;
    /**
     * Head of the chain of pseudo-element boxes; null when there are none.
     */
    private BlockBox pseudoBoxes;

    /**
     * Pushes the box at the head of the chain that matches its pseudo-element and links the old
     * head back to it. The box's own previous link is not reset, so the box is expected to be
     * unlinked.
     */
    public void add(BlockBox box) {
        if (box.getPseudoElement() != null) {
            if (this.pseudoBoxes != null) {
                box.setNodeMapNextEntry(this.pseudoBoxes);
                this.pseudoBoxes.setNodeMapPreviousEntry(box);
            }
            this.pseudoBoxes = box;
        } else {
            if (this.plainBoxes != null) {
                box.setNodeMapNextEntry(this.plainBoxes);
                this.plainBoxes.setNodeMapPreviousEntry(box);
            }
            this.plainBoxes = box;
        }
    }

    /**
     * A head box is replaced by its successor; any other box is bridged over by joining its
     * neighbours. Bridging relies on the box's previous link, so the box must currently be in this
     * list.
     */
    public void remove(BlockBox box) {
        if (box.getPseudoElement() != null) {
            if (box == this.pseudoBoxes) {
                // For the chain C -> B -> A, removing C makes B the head and clears B's previous
                // link.
                this.pseudoBoxes = box.getNodeMapNextEntry();
                // remove the next-previous relation
                if (this.pseudoBoxes != null) {
                    this.pseudoBoxes.setNodeMapPreviousEntry(null);
                    box.setNodeMapNextEntry(null);
                }
            } else {
            	// else remove the box from list
                BlockBox next     = box.getNodeMapNextEntry();
                BlockBox previous = box.getNodeMapPreviousEntry();
                // Removing B from C -> B -> A links C forward to A and A back to C, then clears
                // B's links.
                previous.setNodeMapNextEntry(next);
                // remove the next-previous relation
                if (next != null) {
                    next.setNodeMapPreviousEntry(previous);
                    box.setNodeMapNextEntry(null);
                }
                box.setNodeMapPreviousEntry(null);
            }
        } else {
            if (box == this.plainBoxes) {
                this.plainBoxes = box.getNodeMapNextEntry();
                if (this.plainBoxes != null) {
                    this.plainBoxes.setNodeMapPreviousEntry(null);
                    box.setNodeMapNextEntry(null);
                }
            } else {
                BlockBox next     = box.getNodeMapNextEntry();
                BlockBox previous = box.getNodeMapPreviousEntry();
                previous.setNodeMapNextEntry(next);
                if (next != null) {
                    next.setNodeMapPreviousEntry(previous);
                    box.setNodeMapNextEntry(null);
                }
                box.setNodeMapPreviousEntry(null);
            }
        }
    }

    public boolean isEmpty() {
        return this.plainBoxes == null && this.pseudoBoxes == null;
    }

    /**
     * Under MAIN_AND_RO_GC the generated-content side walks the chain, since only read-only DOM
     * generated content counts there. The other scopes need only a non-null head.
     */
    public boolean hasBoxes(BoxRegistry.Scope scope) {
        if (scope.includesMain && this.plainBoxes != null) {
            return true;
        }
        if (scope.includesGeneratedContent) {
            if (scope == BoxRegistry.Scope.MAIN_AND_RO_GC) {
                for (BlockBox box = this.pseudoBoxes; box != null; box = box.getNodeMapNextEntry()) {
                    if (box.isDOMROGeneratedContent()) {
                        return true;
                    }
                }
                return false;
            }
            if (this.pseudoBoxes != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used for text and CDATA nodes looked up through their parent. It is true when a box in the
     * scope is a text-formatting context whose character data is the given node itself.
     */
    public boolean containsBox(Node node, BoxRegistry.Scope scope) {
        if (scope.includesMain) {
            for (BlockBox box = this.plainBoxes; box != null; box = box.getNodeMapNextEntry()) {
                if (isTextFormattingFor(box, node)) {
                    return true;
                }
            }
        }
        if (scope.includesGeneratedContent) {
        	BlockBox box    = this.pseudoBoxes;
            boolean  roOnly = (scope == BoxRegistry.Scope.MAIN_AND_RO_GC);
            for (; box != null; box = box.getNodeMapNextEntry()) {
                if (isTextFormattingFor(box, node)) {
                    if (!roOnly || box.isDOMROGeneratedContent()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isTextFormattingFor(BlockBox box, Node node) {
        return box.isTextFormattingContext() && box.getTextData().getCharacterData() == node;
    }

    /**
     * Appends the boxes in the scope to the registry buffer, main boxes first and each chain
     * newest first. BoxRegistry sorts the buffer afterwards, so callers never see this order.
     */
    public void collectBoxes(BoxRegistry.Scope scope, BoxRegistry boxRegistry) {
        if (scope.includesMain) {
            for (BlockBox box = this.plainBoxes; box != null; box = box.getNodeMapNextEntry()) {
                boxRegistry.appendToBuffer(box);
            }
        }
        if (scope.includesGeneratedContent) {
        	BlockBox box    = this.pseudoBoxes;
            boolean  roOnly = (scope == BoxRegistry.Scope.MAIN_AND_RO_GC);
            for (; box != null; box = box.getNodeMapNextEntry()) {
                if (!roOnly || box.isDOMROGeneratedContent()) {
                    boxRegistry.appendToBuffer(box);
                }
            }
        }
    }

    @Override
    public String toString() {
    	// Lists both chains, sorted by natural order, for toString output.
    	ArrayList<BlockBox> allBoxes = new ArrayList<BlockBox>();
        for (BlockBox box = this.plainBoxes; box != null; box = box.getNodeMapNextEntry()) {
        	allBoxes.add(box);
        }
        for (BlockBox box = this.pseudoBoxes; box != null; box = box.getNodeMapNextEntry()) {
        	allBoxes.add(box);
        }
        allBoxes.sort(null);
        return allBoxes.toString();
    }
}
