/*
 * Presents a DOM Document as a Swing tree model, with the Document as root and child lookups
 * delegated to DOMToolkit. setDocument registers four mutation listeners on the document and turns
 * each DOM mutation into a tree model event. A subtree change becomes a structure event at the
 * target's path, an insertion becomes an insert event under the related node, and character data
 * or element name changes become change events under the parent. The document must implement
 * EventTarget for setDocument to work. Errors inside the listeners are printed rather than
 * propagated into the DOM code.
 */
package com.dallator.util.swing;

import com.dallator.util.dom.DOMToolkit;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

public class DocumentTreeModel extends AbstractTreeModel {

    /**
     * Event type strings must match exactly between addEventListener and removeEventListener.
     */
    private static final String subtreeModifiedEvent = "DOMSubtreeModified";
    private static final String nodeInsertedEvent = "DOMNodeInserted";
    private static final String characterDataModifiedEvent = "DOMCharacterDataModified";
    private static final String elementNameChangedEvent = "DOMElementNameChanged";

    private Document document;
    private SubtreeModifiedListener subtreeModifiedListener;
    private NodeInsertedListener nodeInsertedListener;
    private CharacterDataModifiedListener characterDataModifiedListener;
    private ElementNameChangedListener elementNameChangedListener;

    public DocumentTreeModel() {
    }

    public DocumentTreeModel(Document document) {
        setDocument(document);
    }

    /**
     * Detaches the listeners from the old document before switching, so it stops notifying this
     * model, then attaches new ones and fires a whole-tree structure event, including when the new
     * document is null.
     */
    public void setDocument(Document document) {

        // Setting the same instance again returns early, without re-registering listeners and
        // without any event.
        if (document == this.document)
            return;

        if (this.document != null) {
            // This cast requires the DOM implementation to support events.
            EventTarget target = (EventTarget) this.document;
            target.removeEventListener(subtreeModifiedEvent, subtreeModifiedListener, false);
            subtreeModifiedListener = null;
            target.removeEventListener(nodeInsertedEvent, nodeInsertedListener, false);
            nodeInsertedListener = null;
            target.removeEventListener(characterDataModifiedEvent, characterDataModifiedListener, false);
            characterDataModifiedListener = null;
            target.removeEventListener(elementNameChangedEvent, elementNameChangedListener, false);
            elementNameChangedListener = null;
        }

        this.document = document;

        if (this.document != null) {
            EventTarget target = (EventTarget) this.document;
            // Each listener is kept in a field because removal needs the same object and the same
            // capture flag, false.
            target.addEventListener(subtreeModifiedEvent, subtreeModifiedListener = new SubtreeModifiedListener(), false);
            target.addEventListener(nodeInsertedEvent, nodeInsertedListener = new NodeInsertedListener(), false);
            target.addEventListener(characterDataModifiedEvent, characterDataModifiedListener = new CharacterDataModifiedListener(), false);
            target.addEventListener(elementNameChangedEvent, elementNameChangedListener = new ElementNameChangedListener(), false);
        }

        // fire structure change
        fireStructureEvent(new TreeModelEvent(this, (TreePath) null));
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Same as setDocument.
     */
    public void init(Document document) {
        setDocument(document);
    }

    /**
     * Detaching by setting null removes the listeners and empties the tree.
     */
    public void release() {
        setDocument(null);
    }

    /**
     * Edits made in a tree editor are ignored; the model changes only through the DOM.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public Object getChild(Object parent, int index) {
        return DOMToolkit.getChild((Node) parent, index);
    }

    public int getChildCount(Object parent) {
        return DOMToolkit.getChildCount((Node) parent);
    }

    /**
     * The index is computed from the child alone, and the parent argument is not consulted.
     */
    public int getIndexOfChild(Object parent, Object child) {
        return DOMToolkit.indexOf((Node) child);
    }

    public Object getRoot() {
        return document;
    }

    /**
     * A null node counts as a leaf.
     */
    public boolean isLeaf(Object node) {
        return ((node == null) || !(((Node) node).hasChildNodes()));
    }

    /**
     * The event target is the node whose subtree changed, so the structure event is rooted at that
     * node's path.
     */
    final class SubtreeModifiedListener implements EventListener {
        public void handleEvent(Event evt) {
            try {
                Node mn = (Node) evt.getTarget();
                TreeModelEvent tme = new TreeModelEvent(DocumentTreeModel.this, DOMToolkit.getPath(mn));
                fireStructureEvent(tme);
            } catch (Throwable exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * For an insertion, the related node is the new parent, and the index is read after the node
     * is already in place.
     */
    final class NodeInsertedListener implements EventListener {
        public void handleEvent(Event evt) {
            try {
                MutationEvent me = (MutationEvent) evt;
                Node mn = (Node) me.getTarget();
                Node rn = me.getRelatedNode();
                int ni = DOMToolkit.indexOf(mn);
                TreeModelEvent tme = new TreeModelEvent(DocumentTreeModel.this, DOMToolkit.getPath(rn), new int[]{ni}, new Object[]{mn});
                fireInsertedEvent(tme);
            } catch (Throwable exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * The path is that of the parent of the text node, and the changed node is reported by its
     * index there.
     */
    final class CharacterDataModifiedListener implements EventListener {
        public void handleEvent(Event evt) {
            try {
                MutationEvent me = (MutationEvent) evt;
                Node mn = (Node) me.getTarget();
                Node pn = mn.getParentNode();
                int ni = DOMToolkit.indexOf(mn);
                TreeModelEvent tme = new TreeModelEvent(DocumentTreeModel.this, DOMToolkit.getPath(pn), new int[]{ni}, new Object[]{mn});
                fireChangedEvent(tme);
            } catch (Throwable exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * A renamed element is reported as a change at its own index under its parent.
     */
    final class ElementNameChangedListener implements EventListener {
        public void handleEvent(Event evt) {
            try {
                MutationEvent me = (MutationEvent) evt;
                Node mn = (Node) me.getTarget();
                Node pn = mn.getParentNode();
                int ni = DOMToolkit.indexOf(mn);
                TreeModelEvent tme = new TreeModelEvent(DocumentTreeModel.this, DOMToolkit.getPath(pn), new int[]{ni}, new Object[]{mn});
                fireChangedEvent(tme);
            } catch (Throwable exc) {
                exc.printStackTrace();
            }
        }
    }
}
