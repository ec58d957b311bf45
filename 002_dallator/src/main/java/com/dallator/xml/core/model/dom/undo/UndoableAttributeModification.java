/*
 * Undoable record of an attribute's value changing. It keeps the previous and new values from the
 * mutation event, plus the attribute's qualified name and namespace. Both undo and redo call
 * setAttributeNS on the element found as the child at childIndex of the resolved parent, writing
 * back the old or the new value.
 */
package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class UndoableAttributeModification extends UndoableDOMMutation {

  private String oldValue,
                 newValue,
                 nodeName,
                 namespaceURI;

  public UndoableAttributeModification(MutationEvent event, UndoableEditManager manager) {
    super(event, manager);  // May throw an exception
    this.oldValue = event.getPrevValue();
    this.newValue = event.getNewValue();
    Node relatedNode = (Node)event.getRelatedNode();
    this.nodeName = relatedNode.getNodeName();
    this.namespaceURI = relatedNode.getNamespaceURI();
  }

  protected void undoOn(Node node) {
    Element subelement = (Element)node.getChildNodes().item(childIndex);
    subelement.setAttributeNS(namespaceURI, nodeName, oldValue);
  }

  protected void redoOn(Node node) {
    Element subelement = (Element)node.getChildNodes().item(childIndex);
    subelement.setAttributeNS(namespaceURI, nodeName, newValue);
  }

  protected void clearState() {
    oldValue = null;
    newValue = null;
    nodeName = null;
    namespaceURI = null;
  }

}
