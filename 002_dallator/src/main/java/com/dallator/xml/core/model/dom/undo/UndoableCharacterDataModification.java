/*
 * Undoable record of a text-like node's value changing, holding one saved value that undo and redo
 * swap with the node's current value.
 */
package com.dallator.xml.core.model.dom.undo;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class UndoableCharacterDataModification extends UndoableDOMMutation {

  private String value;

  public UndoableCharacterDataModification(MutationEvent event, UndoableEditManager manager) {
    super(event, manager);  // May throw an exception
    this.value = event.getPrevValue();
  }

  protected void undoOn(Node node) {
    Node subnode = node.getChildNodes().item(childIndex);
    // Swapping means one field is enough: after undo it holds the newer text for redo, and after
    // redo it holds the older text again.
    String oldValue = subnode.getNodeValue();
    subnode.setNodeValue(value);
    value = oldValue;
  }

  protected void redoOn(Node node) {
    Node subnode = node.getChildNodes().item(childIndex);
    String oldValue = subnode.getNodeValue();
    subnode.setNodeValue(value);
    value = oldValue;
  }

  protected void clearState() {
    value = null;
  }

  /**
   * Absorbs a later edit on the same child of the same parent and kills it, so consecutive changes
   * undo as one step back to the value from before the first change.
   */
  public boolean addEdit(UndoableEdit anEdit) {
    if (anEdit instanceof UndoableCharacterDataModification) {
      UndoableCharacterDataModification tmp = (UndoableCharacterDataModification)anEdit;
      if (this.childIndex == tmp.childIndex &&
          this.target.equals(tmp.target)) {
        anEdit.die();
        return true;
      }
    }
    return false;
  }

}
