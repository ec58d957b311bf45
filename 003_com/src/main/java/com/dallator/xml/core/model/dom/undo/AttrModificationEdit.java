/*
 * Makes a change to an existing attribute's value undoable. The constructor keeps the old and new
 * values, plus the attribute's qualified name and namespace. Undo and redo both resolve the parent
 * path against the document and take the element at the recorded child index. Undo then sets the
 * attribute back to the old value and redo sets it to the new one.
 */
package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class AttrModificationEdit extends MutationEdit {
  private String prevValue;
  private String newValue;
  private String nodeName;
  private String namespaceURI;

  public AttrModificationEdit(MutationEvent mutationEvent, UndoableEditManager manager) {
    super(mutationEvent, manager);
    prevValue = mutationEvent.getPrevValue();
    newValue = mutationEvent.getNewValue();
    Node attrNode = mutationEvent.getRelatedNode();
    nodeName = attrNode.getNodeName();
    // could be null for documents without namespaces:
    namespaceURI = attrNode.getNamespaceURI();
  }

  protected void applyUndo(Node node) {
    Node child = node.getChildNodes().item(index);
    ((Element) child).setAttributeNS(namespaceURI, nodeName, prevValue);
  }

  protected void applyRedo(Node node) {
    Node child = node.getChildNodes().item(index);
    ((Element) child).setAttributeNS(namespaceURI, nodeName, newValue);
  }

  protected void clearData() {
    prevValue = null;
    newValue = null;
    nodeName = null;
    namespaceURI = null;
  }
}
