/*
 * Presents a DOM Document as a Swing tree model whose root is the document itself and whose child
 * lookups go through NodeUtils. setDocument registers four mutation listeners on the document,
 * relying on DOM events bubbling up from any changed node, and unregisters them from the previous
 * document; release() detaches them by passing null. Each listener turns one DOM mutation into a
 * TreeModelEvent whose path is the ancestor chain supplied by NodeUtils, and sends it through the
 * structure, insertion or change notifications of AbstractTreeModel.
 */
package com.dallator.util.swing;

import com.dallator.util.dom.NodeUtils;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

public class DocumentTreeModel extends AbstractTreeModel {

  private static final String SUBTREE_MODIFIED_EVENT = "DOMSubtreeModified";
  private static final String NODE_INSERTED_EVENT = "DOMNodeInserted";
  private static final String CHARACTER_DATA_MODIFIED_EVENT = "DOMCharacterDataModified";
  private static final String ELEMENT_NAME_CHANGED_EVENT = "DOMElementNameChanged";

  private Document document;
  private SubtreeModifiedListener subtreeListener;
  private NodeInsertedListener nodeInsertedListener;
  private CharacterDataListener characterDataListener;
  private ElementNameListener elementNameListener;

  public void setDocument(Document document) {
    // Passing the current document again does nothing, so no duplicate listeners are added and no
    // event is fired.
    if (document != this.document) {
      if (this.document != null) {
        // The cast requires a DOM implementation whose documents implement EventTarget, otherwise
        // a ClassCastException is thrown; the stored listener instances are kept because removal
        // only works with the same objects that were registered.
        EventTarget target = (EventTarget)this.document;
        target.removeEventListener(SUBTREE_MODIFIED_EVENT, subtreeListener, false);
        subtreeListener = null;
        target.removeEventListener(NODE_INSERTED_EVENT, nodeInsertedListener, false);
        nodeInsertedListener = null;
        target.removeEventListener(CHARACTER_DATA_MODIFIED_EVENT, characterDataListener, false);
        characterDataListener = null;
        target.removeEventListener(ELEMENT_NAME_CHANGED_EVENT, elementNameListener, false);
        elementNameListener = null;
      }
      this.document = document;
      if (this.document != null) {
        EventTarget target = (EventTarget)this.document;
        subtreeListener = new SubtreeModifiedListener();
        target.addEventListener(SUBTREE_MODIFIED_EVENT, subtreeListener, false);
        nodeInsertedListener = new NodeInsertedListener();
        target.addEventListener(NODE_INSERTED_EVENT, nodeInsertedListener, false);
        characterDataListener = new CharacterDataListener();
        target.addEventListener(CHARACTER_DATA_MODIFIED_EVENT, characterDataListener, false);
        elementNameListener = new ElementNameListener();
        target.addEventListener(ELEMENT_NAME_CHANGED_EVENT, elementNameListener, false);
      }
      // A null path tells tree listeners that the whole tree, root included, has changed; this is
      // also sent when the document becomes null.
      fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
    }
  }

  public Document getDocument() {
    return document;
  }

  public DocumentTreeModel() {
  }

  public DocumentTreeModel(Document document) {
    setDocument(document);
  }

  public void init(Document document) {
    setDocument(document);
  }

  public void release() {
    setDocument(null);
  }

  public void valueForPathChanged(TreePath path, Object newValue) {
    // this model is not user editable
  }

  public Object getChild(Object parent, int index) {
    return NodeUtils.getChildAt((Node)parent, index);
  }

  public int getChildCount(Object parent) {
    return NodeUtils.getChildCount((Node)parent);
  }

  /**
   * The parent argument is ignored: the index comes from the child's own position among its
   * siblings, which is only right when the child really belongs to that parent.
   */
  public int getIndexOfChild(Object parent, Object child) {
    return NodeUtils.getIndex((Node)child);
  }

  public Object getRoot() {
    return document;
  }

  public boolean isLeaf(Object node) {
    // A null node, as returned by getRoot when no document is set, counts as a leaf.
    return node == null || !((Node)node).hasChildNodes();
  }

  final class SubtreeModifiedListener implements EventListener {
    public void handleEvent(Event event) {
      // In this and the other three listeners, exceptions are printed and swallowed so that a
      // failure while building the tree event does not escape into the DOM dispatch of the
      // mutation.
      try {
        Node changer = (Node)event.getTarget();
        // The event target is the node whose subtree changed, so the structure event is limited to
        // the path ending at that node.
        TreeModelEvent e = new TreeModelEvent(DocumentTreeModel.this, NodeUtils.getAncestorChain(changer));
        fireStructureEvent(e);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  final class NodeInsertedListener implements EventListener {
    public void handleEvent(Event event) {
      try {
        MutationEvent mutEvent = (MutationEvent)event;
        Node inserted = (Node)mutEvent.getTarget();
        // For DOMNodeInserted the related node is the new parent; the index is read after
        // insertion, so it is the inserted node's final position.
        Node parent = mutEvent.getRelatedNode();
        int index = NodeUtils.getIndex(inserted);
        TreeModelEvent e = new TreeModelEvent(DocumentTreeModel.this, NodeUtils.getAncestorChain(parent), new int[]{index}, new Object[]{inserted});
        fireInsertedEvent(e);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  final class CharacterDataListener implements EventListener {
    public void handleEvent(Event event) {
      try {
        MutationEvent mutEvent = (MutationEvent)event;
        Node changee = (Node)mutEvent.getTarget();
        // The changed text node itself is reported as the changed child, addressed by its parent's
        // path and its index under that parent.
        Node parent = changee.getParentNode();
        int index = NodeUtils.getIndex(changee);
        TreeModelEvent e = new TreeModelEvent(DocumentTreeModel.this, NodeUtils.getAncestorChain(parent), new int[]{index}, new Object[]{changee});
        fireChangedEvent(e);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  final class ElementNameListener implements EventListener {
    public void handleEvent(Event event) {
      try {
        MutationEvent mutEvent = (MutationEvent)event;
        Node changee = (Node)mutEvent.getTarget();
        // A rename is handled like a character data change: the element is reported as a changed
        // node under its parent, with no structure event.
        Node parent = changee.getParentNode();
        int index = NodeUtils.getIndex(changee);
        TreeModelEvent e = new TreeModelEvent(DocumentTreeModel.this, NodeUtils.getAncestorChain(parent), new int[]{index}, new Object[]{changee});
        fireChangedEvent(e);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
