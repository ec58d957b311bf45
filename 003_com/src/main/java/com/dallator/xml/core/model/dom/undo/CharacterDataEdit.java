/*
 * Makes a character-data change undoable by keeping one value and swapping it with the node's
 * current value, so undo and redo are the same operation.
 */
package com.dallator.xml.core.model.dom.undo;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public final class CharacterDataEdit extends MutationEdit {
  private String oldValue;

  public CharacterDataEdit(MutationEvent mutationEvent, UndoableEditManager manager) {
    super(mutationEvent, manager);
    oldValue = mutationEvent.getPrevValue();
  }

  protected void applyUndo(Node parent) {
    Node child = parent.getChildNodes().item(index);
    String temp = child.getNodeValue();
    child.setNodeValue(oldValue);
    oldValue = temp;
  }

  protected void applyRedo(Node parent) {
    applyUndo(parent);
  }

  protected void clearData() {
    oldValue = null;
  }

  /**
   * Absorbs a later character-data edit at the same parent path and index by killing it. This edit
   * keeps the earliest value, so one undo restores the text from before the whole run of changes.
   */
  public boolean addEdit(UndoableEdit edit) {
    if (edit instanceof CharacterDataEdit) {
      CharacterDataEdit next = (CharacterDataEdit) edit;
      if (index == next.index && parentNode.equals(next.parentNode)) {
        edit.die();
        return true;
      }
    }
    return false;
  }
}
