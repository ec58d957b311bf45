/*
 * Undoes a node insertion by removing the node at the recorded index and keeping a deep clone;
 * redo inserts that clone back before whatever node now occupies the index.
 */
package com.dallator.xml.core.model.dom.undo;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class NodeInsertionEdit extends MutationEdit {
  private Node nodeInserted;

  public NodeInsertionEdit(MutationEvent mutationEvent, UndoableEditManager manager) {
    super(mutationEvent, manager);
  }

  protected void applyUndo(Node parent) {
    Node child = parent.getChildNodes().item(index);
    nodeInserted = child.cloneNode(true);
    parent.removeChild(child);
  }

  protected void applyRedo(Node parent) {
    Node ref = parent.getChildNodes().item(index);
    // When the index is past the last child, ref is null and insertBefore appends.
    parent.insertBefore(nodeInserted, ref);
    nodeInserted = null;
  }

  protected void clearData() {
    nodeInserted = null;
  }

  public Node getNode() {
    return nodeInserted;
  }
}
