package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Records the added attribute. Undo removes it by namespace and local name (or by qualified name
 * when it has no local name); redo re-adds it by
 * qualified name.
 */
public final class AttrAdditionEdit extends MutationEdit {
  private String nodeName;
  private String localName;
  private String namespaceURI;
  private String value;

  public AttrAdditionEdit(MutationEvent mutationEvent, UndoableEditManager manager) {
    super(mutationEvent, manager);
    // Values are read from the related Attr node when the event fires.
    Node attrNode = mutationEvent.getRelatedNode();
    nodeName = attrNode.getNodeName();
    // could be null for documents without namespaces:
    localName = attrNode.getLocalName();
    namespaceURI = attrNode.getNamespaceURI();
    value = attrNode.getNodeValue();
  }

  protected void applyUndo(Node node) {
    Node child = node.getChildNodes().item(index);
    if (localName == null) {
      ((Element) child).removeAttribute(nodeName);
    } else {
      ((Element) child).removeAttributeNS(namespaceURI, localName);
    }
  }

  protected void applyRedo(Node node) {
    Node child = node.getChildNodes().item(index);
    ((Element) child).setAttributeNS(namespaceURI, nodeName, value);
  }

  protected void clearData() {
    nodeName = null;
    localName = null;
    namespaceURI = null;
    value = null;
  }
}
