/*
 * Keeps the anchor registry in step with the box tree. When a box is added or removed, it scans
 * the DOM nodes that directly follow the box's node: first the node's leading children, then its
 * following siblings. Each element in an unbroken run of elements with a running name is gathered
 * as an AnchorBinding. On add, the gathered list is stored against the box in the manager's anchor
 * registry; on remove, the box's entry is dropped. refreshAround lets the manager rerun this scan
 * for the boxes around a newly added running element, so that a neighbouring box picks it up.
 */
package com.dallator.xml.core.view.css.running;

import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.dispatch.CssRuleListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/* package */ class BoxTreeListener implements CssRuleListener {

    /**
     * Owner that supplies the resolver context and the anchor registry; it is only set in the
     * constructor.
     */
    private RunningElementManager manager;

    public BoxTreeListener(RunningElementManager manager) {
        this.manager = manager;
    }

    /**
     * The manager runs detach before attach, so this listener is not registered twice with the
     * tree structure manager.
     */
    public void attach() {
        manager.getContext().getView().getTreeStructureManager().addListener(this);
    }

    public void detach() {
        manager.getContext().getView().getTreeStructureManager().removeListener(this);
    }

    @Override
    public void onAdded(BoxView box) {
        // A null result means the box is no anchor candidate or no running element follows it; in
        // that case the registry is not touched.
        List<AnchorBinding> elements = collectChanges(box);
        if (elements != null) {
            manager.getAnchors().setElements(box, elements);
        }
    }

    @Override
    public void onRemoved(BoxView box) {
        // The scan result only decides whether to act; the whole entry stored for the box is
        // removed, whatever the new list holds.
        List<AnchorBinding> elements = collectChanges(box);
        if (elements != null) {
            manager.getAnchors().removeElements(box);
        }
    }

    /**
     * n must have a parent node. Example: for children A, n, B the boxes of A and of B are
     * rescanned; for children n, B the boxes of the parent and of B are rescanned, since the
     * parent's child scan is what reaches a first child.
     */
    public void refreshAround(Element n) {
        if (n.getParentNode().getFirstChild() == n) {
            refreshNode(n.getParentNode());
        } else {
            refreshNode(n.getPreviousSibling());
        }

        if (n.getNextSibling() != null) {
            refreshNode(n.getNextSibling());
        }
    }

    /**
     * Each box found for the node goes through onAdded, which replaces its stored list when the
     * rescan finds running elements.
     */
    private void refreshNode(Node n) {
        List nodes = manager.getContext().getView().findBoxViewNodes(n);
        if (nodes != null) {
            for (Iterator i = nodes.iterator(); i.hasNext();) {
                BoxView box = (BoxView) i.next();
                onAdded(box);
            }
        }
    }

    /**
     * Collects the running elements that follow the box in the DOM, among its children and siblings.
     */
    private List<AnchorBinding> collectChanges(BoxView box) {
        // Boxes that are generated content, have no DOM node, or are themselves running elements
        // never serve as anchors.
        if (isRunningCandidate(box)) {
            List<AnchorBinding> collected = null;

            if (box.getNode().hasChildNodes()
                && (!box.hasTwins() // - no twins, all children should be re-scanned
                || box.getPreviousTwin() == null // - first twin, the rest of children should be re-scanned
                )
            ) {
                collected = collectChildChanges(collected, box);
            }

            // Sibling results are appended after any child results, so the list stays in document
            // order.
            collected = collectSiblingChanges(collected, box);
            return collected;
        }
        return null;
    }

    /**
     * The child scan stops at the node of the first box child that has a node. With no box
     * children, lastChild stays null and the scan runs until a non-running element or the end. If
     * box children exist but none has a node, nothing is scanned.
     */
    private List<AnchorBinding> collectChildChanges(List<AnchorBinding> collected, BoxView box) {
        Node lastChild = null;
        BoxView firstChild = (BoxView) box.getFirstChild();
        if (firstChild != null) {
            lastChild = firstChild.getNode();
            if (lastChild == null) {
                // first box child has no node: use the next box sibling that has one
                BoxView next = nextBoxSibling(firstChild);
                if (next == null) {
                    return collected;
                } else {
                    lastChild = next.getNode();
                }
            }
        }

        // scan the DOM children from the first one up to the node of the first box child
        return collectNodeRange(
            collected,
            box.getNode().getFirstChild(),
            lastChild
        );
    }

    /**
     * With no later box sibling that has a node, lastSibling stays null and the scan runs to the
     * end of the siblings or the first non-running element.
     */
    private List<AnchorBinding> collectSiblingChanges(List<AnchorBinding> collected, BoxView box) {
        Node lastSibling = null;
        BoxView next = nextBoxSibling(box);
        if (next != null) {
            lastSibling = next.getNode();
        }

        // scan the DOM siblings up to the node of the next box sibling
        return collectNodeRange(
            collected,
            box.getNode().getNextSibling(),
            lastSibling
        );
    }

    /**
     * Returns the first following box that has a DOM node, or null when there is none.
     */
    private BoxView nextBoxSibling(BoxView box) {
        BoxView next = (BoxView) box.getNextSibling();
        while (next != null && next.getNode() == null) {
            next = (BoxView) next.getNextSibling();
        }
        return next;
    }

    /**
     * Only an unbroken run counts: the first element without a running name ends the scan, while
     * text and other non-element nodes are passed over. The list is created lazily, so null means
     * nothing was found and no list was passed in. Example: nodes R1, text, R2, P, R3 collect R1
     * and R2 only.
     */
    private List<AnchorBinding> collectNodeRange(List<AnchorBinding> collected, Node firstNode, Node lastNode) {
        RunningElementResolver resolver = manager.getContext();
        for (Node sibling = firstNode; sibling != null && sibling != lastNode;
            sibling = sibling.getNextSibling()) {
            if (DomUtil.isElement(sibling)) {
                String name = resolver.getRunningName((Element) sibling);
                if (name != null) {
                    if (collected == null) {
                        collected = new ArrayList<>();
                    }
                    collected.add(
                        new AnchorBinding(name, (Element) sibling)
                    );
                } else {
                    break;
                }
            }
        }
        return collected;
    }

    private boolean isRunningCandidate(BoxView box) {
        return box != null
            && !box.isGeneratedContent()
            && box.getNode() != null
            && !manager.getContext().isRunningElementNode(box);
    }

    /**
     * Pairs a running name with the element that carries it; the registry stores a list of these
     * for each anchor box.
     */
    public class AnchorBinding {

        private String name;
        private Element element;

        public AnchorBinding(String name, Element element) {
            this.name = name;
            this.element = element;
        }

        public String getName() {
            return name;
        }

        public Element getElement() {
            return element;
        }
    }
}
