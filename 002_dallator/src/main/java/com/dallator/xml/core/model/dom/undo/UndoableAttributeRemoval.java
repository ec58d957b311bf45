/*
 * Undoable record of an attribute being removed from an element, working as the mirror of
 * UndoableAttributeAddition. The removed attribute's qualified name, local name, namespace and
 * value are read from the event's related node. Undo sets the attribute back with that value, and
 * redo removes it again by namespace and local name.
 */
package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class UndoableAttributeRemoval extends UndoableDOMMutation {

  private String nodeName,
                 localName,
                 namespaceURI,
                 nodeValue;

  public UndoableAttributeRemoval(MutationEvent event, UndoableEditManager manager) {
    super(event, manager);  // May throw an exception
    Node relatedNode = (Node)event.getRelatedNode();
    this.nodeName = relatedNode.getNodeName();
    this.localName = relatedNode.getLocalName();
    this.namespaceURI = relatedNode.getNamespaceURI();
    this.nodeValue = relatedNode.getNodeValue();
  }

  protected void undoOn(Node node) {
    Element subelement = (Element)node.getChildNodes().item(childIndex);
    subelement.setAttributeNS(namespaceURI, nodeName, nodeValue);
  }

  protected void redoOn(Node node) {
    Element subelement = (Element)node.getChildNodes().item(childIndex);
    subelement.removeAttributeNS(namespaceURI, localName);
  }

  protected void clearState() {
    nodeName = null;
    localName = null;
    namespaceURI = null;
    nodeValue = null;
  }

}
