/*
 * Keeps a StyleListenerRegistry in step with the DOM. attach first walks the existing document,
 * passing each element to onNodeInserted. It then listens for DOMNodeInserted and DOMNodeRemoved
 * on the view's DomLayoutUpdater. Subclasses supply findInfo, attachTo and detachFrom; an element
 * for which findInfo returns null is skipped. A hidden element is still handled itself, but its
 * children are not descended into, both during the scan and for inserted subtrees.
 */
package com.dallator.xml.core.view.css.listeners;

import com.dallator.util.dom.NodeCursor;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.invalidation.DomLayoutUpdater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public abstract class NodeChangeListener<I, E> implements EventListener {

    protected StyleListenerRegistry<I, E> owner;

    public NodeChangeListener(StyleListenerRegistry<I, E> owner) {
        this.owner = owner;
    }

    public void attach() {
        // The scan runs before the listeners are added, so elements that already exist are handled
        // once by the scan rather than through events.
        scanExisting();
        // add node listener for node insertion and removal
        DomLayoutUpdater manager = owner.getView().getViewRoot().getDOMViewTreeManager();
        manager.addListener("DOMNodeInserted", this);
        manager.addListener("DOMNodeRemoved", this);
    }

    /**
     * Removes only the two DOM listeners; any entries already added stay as they are.
     */
    public void detach() {
        DomLayoutUpdater manager = owner.getView().getViewRoot().getDOMViewTreeManager();
        manager.removeListener("DOMNodeInserted", this);
        manager.removeListener("DOMNodeRemoved", this);
    }

    private void scanExisting() {
        PSVIDocumentImplExt doc = owner.getDocument2();
        NodeCursor cursor = new NodeCursor(doc);
        boolean skipChildren = false;
        // 1 skips the children of the current node, 0 descends into them
        for (Node n = cursor.nextNode(0); n != null; n = cursor.nextNode(skipChildren ? 1 : 0)) {
            // Reset for every node, so a hidden element skips only its own children and not the
            // children of the node that follows it.
            skipChildren = false;
            if (NodeUtils.isElement(n)) {
                Element e = (Element) n;
                onNodeInserted(e);
                if (owner.getView().getViewRoot().getCSSStyledDocument().isElementHidden(e, false)) {
                    skipChildren = true;
                }
            }
        }
    }

    @Override
    public void handleEvent(Event evt) {
        String type = evt.getType();
        if (type.equals("DOMNodeInserted")) {
            EventTarget target = evt.getTarget();
            // Targets that are not elements, such as text nodes, are ignored.
            if (target instanceof Element) {
                onSubtreeInserted((Element) target);
            }
        } else if (type.equals("DOMNodeRemoved")) {
            EventTarget target = evt.getTarget();
            if (target instanceof Element) {
                onNodeRemoved((Element) target);
            }
        }
    }

    protected abstract I findInfo(Element e);

    protected abstract void attachTo(I info, Element e);

    private void onNodeInserted(Element e) {
        I info = findInfo(e);
        if (info != null) {
            attachTo(info, e);
        }
    }

    /**
     * Recurses through element children, so the stack depth grows with the depth of the inserted
     * subtree.
     */
    private void onSubtreeInserted(Element e) {
        onNodeInserted(e);
        // Children of hidden elements are skipped, as in the scan.
        if (owner.getView().getViewRoot().getCSSStyledDocument().isElementHidden(e, false)) {
            return;
        }
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (NodeUtils.isElement(child)) {
                onSubtreeInserted((Element) child);
            }
        }
    }

    /**
     * Returns true when the element was detached; on true the caller does not walk the element's
     * children.
     */
    protected abstract boolean detachFrom(I info, Element e);

    private void onNodeRemoved(Element e) {
        I info = findInfo(e);
        // Children are visited only when the element had no info or was not detached, has
        // children, and is not hidden.
        if (info == null || !detachFrom(info, e)) {
            if (e.hasChildNodes() && owner.getView().getViewRoot().getCSSStyledDocument().isElementHidden(e, false) == false) {
                removeChildren(e);
            }
        }
    }

    private void removeChildren(Element root) {
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (NodeUtils.isElement(child)) {
                onNodeRemoved((Element) child);
            }
        }
    }
}
