/*
 * Presents a W3C DOM document as a Swing tree model whose root is the document node and whose
 * children are resolved through DomUtil. Setting a document registers four DOM mutation event
 * listeners on it, and setting another document or null removes them again, so the model follows
 * edits made to the DOM. Each listener turns its DOM event into a TreeModelEvent: a structure
 * change for subtree modifications, an insertion for inserted nodes, and a change for character
 * data or element name updates. Call release(), or set null, to detach the listeners from a
 * document the model no longer shows.
 */
package com.dallator.util.swing;

import com.dallator.util.dom.DomUtil;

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
   * Event type strings of the DOM mutation events. The same string is used to add and to remove
   * each listener, and both must match for removal to work.
   */
  private static final String subtreeModifiedEvent = "DOMSubtreeModified";

  private static final String nodeInsertedEvent = "DOMNodeInserted";

  private static final String characterDataModifiedEvent = "DOMCharacterDataModified";

  private static final String elementNameChangedEvent = "DOMElementNameChanged";

  /**
   * Root of the tree. It is null until a document is set, and getRoot then returns null.
   */
  private Document document;

  private DocumentTreeModel.SubtreeModifiedListener subtreeModifiedListener;

  private DocumentTreeModel.NodeInsertedListener nodeInsertedListener;

  private DocumentTreeModel.CharacterDataListener characterDataListener;

  private DocumentTreeModel.ElementNameListener elementNameListener;

  public DocumentTreeModel() {
  }

  public DocumentTreeModel(final Document document) {
    super();
    setDocument(document);
  }

  public void setDocument(final Document document) {
    // Setting the same document again does nothing and fires no event.
    if (document != this.document) {
      if (this.document != null) {
        // The document must also implement EventTarget, as DOM implementations with mutation
        // events do; otherwise this cast throws ClassCastException.
        final EventTarget target = (EventTarget) this.document;
        // Each listener is removed with the same instance that was added, then dropped, so a fresh
        // set is created for the next document.
        target.removeEventListener(subtreeModifiedEvent, subtreeModifiedListener, false);
        subtreeModifiedListener = null;
        target.removeEventListener(nodeInsertedEvent, nodeInsertedListener, false);
        nodeInsertedListener = null;
        target.removeEventListener(characterDataModifiedEvent, characterDataListener, false);
        characterDataListener = null;
        target.removeEventListener(elementNameChangedEvent, elementNameListener, false);
        elementNameListener = null;
      }
      this.document = document;
      if (this.document != null) {
        final EventTarget target = (EventTarget) this.document;
        subtreeModifiedListener = new SubtreeModifiedListener();
        target.addEventListener(subtreeModifiedEvent, subtreeModifiedListener, false);
        nodeInsertedListener = new NodeInsertedListener();
        target.addEventListener(nodeInsertedEvent, nodeInsertedListener, false);
        characterDataListener = new CharacterDataListener();
        target.addEventListener(characterDataModifiedEvent, characterDataListener, false);
        elementNameListener = new ElementNameListener();
        target.addEventListener(elementNameChangedEvent, elementNameListener, false);
      }
      // A structure event with a null path tells listeners that the whole tree, root included, has
      // changed. It is fired for a null document as well.
      fireStructureEvent(new TreeModelEvent(this, (TreePath) null));
    }
  }

  public Document getDocument() {
    return document;
  }

  /**
   * init and release are shorthands for attaching and detaching a document.
   */
  public void init(final Document document) {
    setDocument(document);
  }

  public void release() {
    setDocument(null);
  }

  public void valueForPathChanged(final TreePath path, final Object newValue) {
    // Not implemented
  }

  public Object getChild(final Object parent, final int index) {
    return DomUtil.getChildAt((Node) parent, index);
  }

  public int getChildCount(final Object parent) {
    return DomUtil.getChildCount((Node) parent);
  }

  /**
   * The parent argument is ignored. The child's position is taken from its own parent, so the
   * result is only right when child really belongs to parent.
   */
  public int getIndexOfChild(final Object parent, final Object child) {
    return DomUtil.getIndexInParent((Node) child);
  }

  public Object getRoot() {
    return document;
  }

  public boolean isLeaf(final Object node) {
    // A null node counts as a leaf, as does any node without DOM child nodes.
    return node == null || !((Node) node).hasChildNodes();
  }

  /**
   * Reports a structural change rooted at the event target; DomUtil.getPath gives the path to the
   * changed subtree.
   */
  final class SubtreeModifiedListener implements EventListener {
    public void handleEvent(final Event event) {
      // Exceptions are printed and not rethrown, so they do not reach the DOM event dispatch that
      // called this handler.
      try {
        final Node target = (Node) event.getTarget();
        final TreeModelEvent treeEvent = new TreeModelEvent(DocumentTreeModel.this, DomUtil.getPath(target));
        fireStructureEvent(treeEvent);
      } catch (final Throwable t) {
        t.printStackTrace();
      }
    }
  }

  final class NodeInsertedListener implements EventListener {
    public void handleEvent(final Event event) {
      try {
        // For DOMNodeInserted the target is the inserted node and relatedNode is its new parent,
        // so the insertion is reported under the parent's path with the child's index.
        final MutationEvent mutation = (MutationEvent) event;
        final Node target = (Node) mutation.getTarget();
        final Node relatedNode = mutation.getRelatedNode();
        final int index = DomUtil.getIndexInParent(target);
        final TreeModelEvent treeEvent = new TreeModelEvent(DocumentTreeModel.this, DomUtil.getPath(relatedNode),
                new int[] {index}, new Object[] {target});
        fireInsertedEvent(treeEvent);
      } catch (final Throwable t) {
        t.printStackTrace();
      }
    }
  }

  final class CharacterDataListener implements EventListener {
    public void handleEvent(final Event event) {
      try {
        // The changed character data node is reported as a changed child of its parent, at its
        // index within that parent.
        final Node target = (Node) ((MutationEvent) event).getTarget();
        final Node parentNode = target.getParentNode();
        final int index = DomUtil.getIndexInParent(target);
        final TreeModelEvent treeEvent = new TreeModelEvent(DocumentTreeModel.this, DomUtil.getPath(parentNode),
                new int[] {index}, new Object[] {target});
        fireChangedEvent(treeEvent);
      } catch (final Throwable t) {
        t.printStackTrace();
      }
    }
  }

  final class ElementNameListener implements EventListener {
    public void handleEvent(final Event event) {
      try {
        // A renamed element is reported as a changed child of its parent, handled the same way as
        // CharacterDataListener.
        final Node target = (Node) ((MutationEvent) event).getTarget();
        final Node parentNode = target.getParentNode();
        final int index = DomUtil.getIndexInParent(target);
        final TreeModelEvent treeEvent = new TreeModelEvent(DocumentTreeModel.this, DomUtil.getPath(parentNode),
                new int[] {index}, new Object[] {target});
        fireChangedEvent(treeEvent);
      } catch (final Throwable t) {
        t.printStackTrace();
      }
    }
  }
}
