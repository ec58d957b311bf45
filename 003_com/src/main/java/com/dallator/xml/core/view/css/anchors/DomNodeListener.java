/*
 * Keeps the anchor registry's set of running elements in step with the DOM. attach first walks the
 * existing document element tree, then subscribes to DOMNodeInserted and DOMNodeRemoved on the
 * document. Each event's target element goes through the same recursive walk, which registers or
 * unregisters elements whose computed style names a running element and descends only into
 * elements that are neither running nor hidden. detach unsubscribes this same instance.
 */
package com.dallator.xml.core.view.css.anchors;

import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class DomNodeListener implements EventListener {

  private AnchorRegistry registry;


  public DomNodeListener(AnchorRegistry registry) {
    this.registry = registry;
  }

  /**
   * Scanning before subscribing registers the elements already in the tree, and later inserts
   * arrive as events. Does nothing when the owner has no document.
   */
  public void attach() {
    PSVIDocumentImplExt document = registry.getOwner().getDocument();
    if (document != null) {
      onNodeInserted(document.getDocumentElement());
      document.addEventListener("DOMNodeInserted", this, false);
      document.addEventListener("DOMNodeRemoved", this, false);
    }
  }

  /**
   * DOM removal matches on listener identity, event type and capture flag, so it must use this
   * instance and the same flags that attach used.
   */
  public void detach() {
    PSVIDocumentImplExt document = registry.getOwner().getDocument();
    if (document != null) {
      document.removeEventListener("DOMNodeInserted", this, false);
      document.removeEventListener("DOMNodeRemoved", this, false);
    }
  }


  @Override
  public void handleEvent(Event event) {


    String type = event.getType();
    EventTarget target = event.getTarget();
    // Only Element targets are handled, so inserting or removing text and other nodes is ignored.
    if (target instanceof Element) {
      if (type.equals("DOMNodeInserted")) {
        onNodeInserted((Element) target);
      } else if (type.equals("DOMNodeRemoved")) {
        onNodeRemoved((Element) target);
      }
    }
  }

  private void onNodeInserted(Element element) {

    // A running element is registered under its name and its subtree is not scanned, so running
    // elements nested inside it are not registered here. A hidden element that is not running is
    // skipped along with its whole subtree.
    String name = registry.getOwner().getRunningName(element);
    if (name != null) {
      registry.addElement(element, name);
    } else if (!registry.getOwner().getStyledDocument().isElementHidden(element, false)) {
      // is not running and not hidden, scan children (might contain running nodes )
      scanChildren(element);
    }

  }

  private void scanChildren(Element parent) {
    Node child = parent.getFirstChild();
    while (child != null) {
      if (NodeUtils.isElement(child)) {
        onNodeInserted((Element) child);
      }
      child = child.getNextSibling();
    }
  }

  private void onNodeRemoved(Element element) {

    String name = registry.getOwner().getRunningName(element);
    // If the element is running and the registry reports it removed, its subtree is left alone,
    // which mirrors onNodeInserted never registering the descendants of a running element.
    // Otherwise the walk descends, but only through non-hidden elements that have children.
    if (name != null && registry.removeElement(element, name)) {
      return;
    }
    if (element.hasChildNodes()) {
      if (!registry.getOwner().getStyledDocument().isElementHidden(element, false)) {
        removeChildren(element);
      }
    }
  }

  private void removeChildren(Element parent) {
    Node child = parent.getFirstChild();
    while (child != null) {
      if (NodeUtils.isElement(child)) {
        onNodeRemoved((Element) child);
      }
      child = child.getNextSibling();
    }

  }
}
