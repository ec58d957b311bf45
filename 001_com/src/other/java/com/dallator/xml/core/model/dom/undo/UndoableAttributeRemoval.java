package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Class UndoableAttributeRemoval.
 */
public final class UndoableAttributeRemoval
        extends UndoableDOMMutation {

  private String qualifiedName;
  private String localName;
  private String namespaceUri;
  private String nodeValue;

  /**
   * Instantiates a new UndoableAttributeRemoval.
   * @param event The event
   * @param undoableEditManager The undoable edit manager
   */
  public UndoableAttributeRemoval(MutationEvent event,
                                  UndoableEditManager undoableEditManager) {
    super(event, undoableEditManager);
    // The related node is the removed attribute, so its value is taken before the removal leaves
    // it detached.
    Node relatedNode = event.getRelatedNode();
    qualifiedName = relatedNode.getNodeName();
    localName = relatedNode.getLocalName();
    namespaceUri = relatedNode.getNamespaceURI();
    nodeValue = relatedNode.getNodeValue();
  }

  /**
   * Handle undo.
   * @see com.dallator.xml.core.model.dom.undo.UndoableDOMMutation#handleUndo(Node)
   */
  protected void handleUndo(Node node) {
    Element element = (Element) node.getChildNodes().item(childIndex);
    // The removal is undone by setting the attribute again, with its qualified name so the prefix
    // is kept.
    element.setAttributeNS(namespaceUri, qualifiedName, nodeValue);
  }

  /**
   * Handle redo.
   * @see com.dallator.xml.core.model.dom.undo.UndoableDOMMutation#handleRedo(Node)
   */
  protected void handleRedo(Node node) {
    Element element = (Element) node.getChildNodes().item(childIndex);
    // The removal is redone by namespace and local name, matching the way removeAttributeNS is
    // called in the addition class, or by qualified name when the attribute has no local name.
    if (localName == null) {
      element.removeAttribute(qualifiedName);
    } else {
      element.removeAttributeNS(namespaceUri, localName);
    }
  }

  /**
   * Handle die.
   * @see com.dallator.xml.core.model.dom.undo.UndoableDOMMutation#handleDie()
   */
  protected void handleDie() {
    // References are dropped so that a dead mutation holds no strings.
    qualifiedName = null;
    localName = null;
    namespaceUri = null;
    nodeValue = null;
  }
}
