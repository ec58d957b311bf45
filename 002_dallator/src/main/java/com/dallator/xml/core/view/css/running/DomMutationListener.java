/*
 * Tracks which DOM elements carry a running name and reports them to the manager. On attach it
 * first walks the existing document and then listens for DOMNodeInserted and DOMNodeRemoved events
 * on the document. An element with a running name is added or removed as one unit, and its subtree
 * is not visited. An element without a running name, or one whose removal the manager rejects, is
 * searched through its child elements instead.
 */
package com.dallator.xml.core.view.css.running;

import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeWalker;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/* package */ class DomMutationListener implements EventListener {

    /**
     * Source of the resolver, the document, and the addElement and removeElement calls.
     */
    private RunningElementManager manager; // parent

    public DomMutationListener(RunningElementManager manager) {
        this.manager = manager;
    }

    /**
     * Existing elements are registered before listening starts, so elements that are already in
     * the document are not missed.
     */
    public void attachListeners() {
        // collect already inserted nodes
        scanExisting();
        PSVIDocumentImplExt doc = manager.getContext().getDocument();
        if (doc != null) {
            doc.addEventListener("DOMNodeInserted", this, false);
            doc.addEventListener("DOMNodeRemoved", this, false);
        }
    }

    public void detachListeners() {
        PSVIDocumentImplExt doc = manager.getContext().getDocument();
        if (doc != null) {
            doc.removeEventListener("DOMNodeInserted", this, false);
            doc.removeEventListener("DOMNodeRemoved", this, false);
        }
    }

    private void scanExisting() {
        PSVIDocumentImplExt doc = manager.getContext().getDocument();
        NodeWalker nc = new NodeWalker(doc);
        Node n;
        for (n = nc.nextNode(0); n != null;
            n = nc.nextNode(0)) {
            if (DomUtil.isElement(n)) {
                handleInserted((Element) n);
            }
        }
    }

    /**
     * Both event types are registered with useCapture false and dispatched here by their type
     * string.
     */
    @Override
    public void handleEvent(Event evt) {
        String type = evt.getType();
        if (type.equals("DOMNodeInserted")) {
            // Only element targets are handled; non-element nodes such as text are ignored.
            if (evt.getTarget() instanceof Element) {
                handleInserted((Element) evt.getTarget());
            }
        } else if (type.equals("DOMNodeRemoved")) {
            if (evt.getTarget() instanceof Element) {
                handleRemoved((Element) evt.getTarget());
            }
        }
    }

    /**
     * Recursion stops at the first running element on each path, so a running element nested
     * inside another running element is not registered.
     */
    private void handleInserted(Element element) {
        String name = manager.getContext().getRunningName(element);
        if (name != null) {
            manager.addElement(element, name);
        } else {
            insertChildren(element);
        }
    }

    private void insertChildren(Element from) {
        for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (DomUtil.isElement(n)) {
                handleInserted((Element) n);
            }
        }
    }

    /**
     * If the manager did not have the element bound under its name, the element's descendants are
     * searched for bound running elements instead.
     */
    private void handleRemoved(Element element) {
        String name = manager.getContext().getRunningName(element);
        if (name == null || !manager.removeElement(element, name)) {
            if (element.hasChildNodes()) {
                removeChildren(element);
            }
        }
    }

    private void removeChildren(Element from) {
        for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (DomUtil.isElement(n)) {
                handleRemoved((Element) n);
            }
        }
    }
}
