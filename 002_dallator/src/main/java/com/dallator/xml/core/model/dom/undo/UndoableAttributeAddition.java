/*
 * Undoable record of an attribute being added to an element, built from a DOM mutation event whose
 * related node is the new attribute. Undo removes the attribute by namespace and local name. Redo
 * sets it again with the saved qualified name and value.
 */
package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class UndoableAttributeAddition extends UndoableDOMMutation {

  private String nodeName,
                 localName,
                 namespaceURI,
                 nodeValue;

  public UndoableAttributeAddition(MutationEvent event, UndoableEditManager manager) {
    super(event, manager);  // May throw an exception
    Node relatedNode = (Node)event.getRelatedNode();
    this.nodeName = relatedNode.getNodeName();
    this.localName = relatedNode.getLocalName();
    this.namespaceURI = relatedNode.getNamespaceURI();
    this.nodeValue = relatedNode.getNodeValue();
  }

  protected void undoOn(Node node) {
    // The base class passes the parent node here, so the element whose attribute changed is the
    // child at childIndex.
    Element subelement = (Element)node.getChildNodes().item(childIndex);
    subelement.removeAttributeNS(namespaceURI, localName);
  }

  protected void redoOn(Node node) {
    Element subelement = (Element)node.getChildNodes().item(childIndex);
    subelement.setAttributeNS(namespaceURI, nodeName, nodeValue);
  }

  protected void clearState() {
    nodeName = null;
    localName = null;
    namespaceURI = null;
    nodeValue = null;
  }

}
