package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Records the removed attribute from the related Attr node. The owning element is the child at
 * index under parentNode.
 */
public final class AttrRemovalEdit extends MutationEdit {
  private String nodeName;
  private String localName;
  private String namespaceURI;
  private String value;

  public AttrRemovalEdit(MutationEvent mutationEvent, UndoableEditManager manager) {
    super(mutationEvent, manager);
    Node attrNode = mutationEvent.getRelatedNode();
    nodeName = attrNode.getNodeName();
    // could be null for documents without namespaces:
    localName = attrNode.getLocalName();
    namespaceURI = attrNode.getNamespaceURI();
    value = attrNode.getNodeValue();
  }

  /**
   * Undo re-adds the attribute by qualified name; redo removes it by namespace and local name,
   * or by qualified name when no local name was recorded.
   */
  protected void applyUndo(Node node) {
    Node child = node.getChildNodes().item(index);
    ((Element) child).setAttributeNS(namespaceURI, nodeName, value);
  }

  protected void applyRedo(Node node) {
    Node child = node.getChildNodes().item(index);
    if (localName == null) {
      ((Element) child).removeAttribute(nodeName);
    } else {
      ((Element) child).removeAttributeNS(namespaceURI, localName);
    }
  }

  protected void clearData() {
    nodeName = null;
    localName = null;
    namespaceURI = null;
    value = null;
  }
}
