/*
 * Records a text change on one character-data node and swaps it back and forth, with one stored
 * string holding whichever value the node does not currently hold. Later changes to the same node
 * fold into this edit, so one undo restores the text from before the whole run.
 */
package com.dallator.xml.core.model.dom.undo;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Class UndoableCharacterDataModification.
 */
public final class UndoableCharacterDataModification
        extends UndoableDOMMutation {

  private String storedValue;

  /**
   * Instantiates a new UndoableCharacterDataModification.
   * @param event The event
   * @param undoableEditManager The undoable edit manager
   */
  public UndoableCharacterDataModification(MutationEvent event,
                                           UndoableEditManager undoableEditManager) {
    super(event, undoableEditManager);
    storedValue = event.getPrevValue();
  }

  /**
   * Handle undo.
   * @see com.dallator.xml.core.model.dom.undo.UndoableDOMMutation#handleUndo(Node)
   */
  protected void handleUndo(Node node) {
    // Swap: with node "ab" and stored "a", undo leaves node "a" and stored "ab", which redo swaps
    // back.
    Node value = node.getChildNodes().item(childIndex);
    String current = value.getNodeValue();
    value.setNodeValue(storedValue);
    storedValue = current;
  }

  /**
   * Handle redo.
   * @see com.dallator.xml.core.model.dom.undo.UndoableDOMMutation#handleRedo(Node)
   */
  protected void handleRedo(Node node) {
    // Same swap as undo; it relies on the base class's applied flag forcing undo and redo to
    // alternate.
    Node value = node.getChildNodes().item(childIndex);
    String current = value.getNodeValue();
    value.setNodeValue(storedValue);
    storedValue = current;
  }

  /**
   * Handle die.
   * @see com.dallator.xml.core.model.dom.undo.UndoableDOMMutation#handleDie()
   */
  protected void handleDie() {
    storedValue = null;
  }

  /**
   * Adds an edit.
   * @see com.dallator.xml.core.model.dom.undo.UndoableDOMMutation#addEdit(UndoableEdit)
   */
  public boolean addEdit(UndoableEdit anEdit) {
    if (anEdit instanceof UndoableCharacterDataModification) {
      UndoableCharacterDataModification other = (UndoableCharacterDataModification) anEdit;
      // A later change to the same node is dropped, so this edit keeps the oldest text, and
      // returning true tells the group not to append it.
      if (childIndex == other.childIndex && parentPath.equals(other.parentPath)) {
        anEdit.die();
        return true;
      }
    }
    return false;
  }
}
