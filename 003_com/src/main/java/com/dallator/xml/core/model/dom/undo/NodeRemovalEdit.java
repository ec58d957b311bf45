/*
 * Undoes a node removal by reinserting a deep clone at the recorded index; redo removes the node
 * there again and clones it for the next undo.
 */
package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class NodeRemovalEdit extends MutationEdit {
  private Node nodeRemoved;

  public NodeRemovalEdit(MutationEvent mutationEvent, UndoableEditManager manager) {
    super(mutationEvent, manager);
    // DOMNodeRemoved fires while the node is still attached, so the clone captures it whole.
    nodeRemoved = ((Node) mutationEvent.getTarget()).cloneNode(true);
  }

  protected void applyUndo(Node parent) {
    Node ref = parent.getChildNodes().item(index);
    parent.insertBefore(nodeRemoved, ref);
    nodeRemoved = null;
  }

  protected void applyRedo(Node parent) {
    Node child = parent.getChildNodes().item(index);
    nodeRemoved = child.cloneNode(true);
    parent.removeChild(child);
  }

  protected void clearData() {
    nodeRemoved = null;
  }

  public Node getNode() {
    return nodeRemoved;
  }
}
