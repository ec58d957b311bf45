/*
 * Records one attribute value change from a DOM mutation event and replays it: undo writes the old
 * value back and redo writes the new one. The base class resolves the parent node from its stored
 * tree path and passes it in, and childIndex, set by the base constructor, picks the changed
 * element among that parent's children.
 */
package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Class UndoableAttributeModification.
 */
public final class UndoableAttributeModification
        extends UndoableDOMMutation {

  private String previousValue;
  private String newValue;
  private String qualifiedName;
  private String namespaceUri;

  /**
   * Instantiates a new UndoableAttributeModification.
   * @param event The event
   * @param undoableEditManager The undoable edit manager
   */
  public UndoableAttributeModification(MutationEvent event,
                                       UndoableEditManager undoableEditManager) {
    super(event, undoableEditManager);
    // Both values come from the event, so undo and redo never read the element's current
    // attribute.
    previousValue = event.getPrevValue();
    newValue = event.getNewValue();
    Node relatedNode = event.getRelatedNode();
    // The related node is the attribute itself; its name and namespace address it again in both
    // directions.
    qualifiedName = relatedNode.getNodeName();
    namespaceUri = relatedNode.getNamespaceURI();
  }

  /**
   * Handle undo.
   * @see com.dallator.xml.core.model.dom.undo.UndoableDOMMutation#handleUndo(Node)
   */
  protected void handleUndo(Node node) {
    Element element = (Element) node.getChildNodes().item(childIndex);
    element.setAttributeNS(namespaceUri, qualifiedName, previousValue);
  }

  /**
   * Handle redo.
   * @see com.dallator.xml.core.model.dom.undo.UndoableDOMMutation#handleRedo(Node)
   */
  protected void handleRedo(Node node) {
    Element element = (Element) node.getChildNodes().item(childIndex);
    element.setAttributeNS(namespaceUri, qualifiedName, newValue);
  }

  /**
   * Handle die.
   * @see com.dallator.xml.core.model.dom.undo.UndoableDOMMutation#handleDie()
   */
  protected void handleDie() {
    previousValue = null;
    newValue = null;
    qualifiedName = null;
    namespaceUri = null;
  }
}
