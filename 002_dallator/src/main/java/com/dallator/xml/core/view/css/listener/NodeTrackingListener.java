/*
 * Mirrors the document's elements into the owning cache. On attach it walks every existing
 * element, then listens for DOM insertion and removal events on the document. Subclasses decide
 * through createItem which elements yield an item and what adding or removing it means; a null
 * item leaves the element untracked, though its descendants are still examined. Inserted subtrees
 * are walked here because a DOMNodeInserted event targets only the inserted node.
 */
package com.dallator.xml.core.view.css.listener;

import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeWalker;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public abstract class NodeTrackingListener<I, E> implements EventListener {

  protected CssIndexCache<I, E> owner;

  public NodeTrackingListener(CssIndexCache<I, E> owner) {
    this.owner = owner;
  }

  public void attach() {
    // Existing elements are indexed before listening starts, so elements present at attach are
    // covered.
    indexExisting();
    PSVIDocumentImplExt document = owner.getDocument();
    document.addEventListener("DOMNodeInserted", this, false);
    document.addEventListener("DOMNodeRemoved", this, false);
  }

  /**
   * Items are left in place here; CssIndexCache.detach clears its entries itself.
   */
  public void detach() {
    PSVIDocumentImplExt document = owner.getDocument();
    document.removeEventListener("DOMNodeInserted", this, false);
    document.removeEventListener("DOMNodeRemoved", this, false);
  }
  
  private void indexExisting() {
    PSVIDocumentImplExt document =  owner.getDocument();
    NodeWalker walker = new NodeWalker(document);
    Node node = walker.nextNode(0);
    while(node != null) {
      if (DomUtil.isElement(node)) {
        addElement((Element)node);
      }
      node = walker.nextNode(0);
    }
    
  }

  /**
   * Only element targets are handled; other node types are ignored.
   */
  public void handleEvent(Event event) {
    String type = event.getType();
    Node target = (Node)event.getTarget();
    if (!DomUtil.isElement(target)) {
      return;
    }
    if (type.equals("DOMNodeInserted")) {
      addElement((Element)target);
      // The element is added before its descendants, which follow depth-first in document order.
      addChildren((Element)target);
    }
    else if (type.equals("DOMNodeRemoved")) {
      removeElement((Element)target);
    }
  }

  
  protected abstract I createItem(Element element);
  
  protected abstract void onItemAdded(I item, Element element);
  
  private void addElement(Element element) {
    I item = createItem(element);
    if (item != null) {
      onItemAdded(item, element);
    }
  }

  private void addChildren(Element element) {
    Node node = element.getFirstChild();
    while (node != null) {
      if (DomUtil.isElement(node)) {
        Element child = (Element)node;
        addElement(child);
        // Recursion depth grows with the depth of the inserted subtree.
        addChildren(child);
      }
      node = node.getNextSibling();
    }
  }

  protected abstract boolean removeItem(I item, Element element);
  
  private void removeElement(Element element) {
    // The item is rebuilt with createItem instead of being looked up. If removeItem returns false,
    // for example because the element was never tracked, its descendants are checked one by one.
    I item = createItem(element);
    // Children are only visited when the element itself was not removed as an item
    if (item != null && removeItem(item, element)) {
      return;
    }
    if (element.hasChildNodes()) {
      removeChildren(element);
    }
  }

  private void removeChildren(Element element) {
    Node node = element.getFirstChild();
    while (node != null) {
      if (DomUtil.isElement(node)) {
        Element child = (Element)node;
        removeElement(child);
      }
      node = node.getNextSibling();
    }
  }

  
}
