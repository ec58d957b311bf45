package com.dallator.xml.core.view.layout;

import org.w3c.dom.Node;

/**
 * Linkers that put a box built for a node inserted later into the document among the boxes that
 * are already there.
 */
public final class BoxLinkers {

    /**
     * Inserts the box before the first child of the parent whose node follows the box's node in
     * document order; appends it when there is none.
     */
    public static final BoxTreeBuilder.Linker conditionalPrependLinker = (parent, box) -> {
        Node node = box.getNode();
        if (node != null) {
            for (LayoutBox child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                Node other = child.getNode();
                if (other != null && other != node
                        && (node.compareDocumentPosition(other) & Node.DOCUMENT_POSITION_FOLLOWING) != 0) {
                    parent.insertChild(box, child);
                    return;
                }
            }
        }
        BoxTreeBuilder.appendLinker.link(parent, box);
    };

    private BoxLinkers() {
    }
}
