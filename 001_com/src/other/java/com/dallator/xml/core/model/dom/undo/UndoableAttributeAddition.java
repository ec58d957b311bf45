package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Class UndoableAttributeAddition.
 */
public final class UndoableAttributeAddition
        extends UndoableDOMMutation {

  /** The qualified name. */
  private String qualifiedName;
  /** The local name. */
  private String localName;
  /** The namespace URI. */
  private String namespaceUri;
  /** The node value. */
  private String nodeValue;

  /**
   * Instantiates a new UndoableAttributeAddition.
   * @param event The event
   * @param undoableEditManager The undoable edit manager
   */
  public UndoableAttributeAddition(MutationEvent event,
                                   UndoableEditManager undoableEditManager) {
    super(event, undoableEditManager);
    // The related node is the attribute that was added, so its name and value are captured here
    // for redo.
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
    // The element is found by its index under the parent path, so the child order must match what
    // it was when the mutation was recorded.
    Element element = (Element) node.getChildNodes().item(childIndex);
    // The addition is undone by removing the attribute by namespace and local name, or by its
    // qualified name when it was added without a namespace.
    if (localName == null) {
      element.removeAttribute(qualifiedName);
    } else {
      element.removeAttributeNS(namespaceUri,
                                localName);
    }
  }

  /**
   * Handle redo.
   * @see com.dallator.xml.core.model.dom.undo.UndoableDOMMutation#handleRedo(Node)
   */
  protected void handleRedo(Node node) {
    Element element = (Element) node.getChildNodes().item(childIndex);
    // The attribute is put back with its qualified name, so the prefix is kept.
    element.setAttributeNS(namespaceUri,
                           qualifiedName,
                           nodeValue);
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
