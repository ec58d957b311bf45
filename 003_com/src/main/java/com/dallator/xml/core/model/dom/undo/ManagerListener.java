package com.dallator.xml.core.model.dom.undo;

/**
 * To be implemented to react to status changes in the
 * <code>UndoableEditManager</code>. This listener is fired while a new edit is
 * being added. It allows the user to get the context of the openly ended
 * <code>SequencedCompoundEdit</code>.
 */
public interface ManagerListener {

  /**
   * Called once when a compound edit is opened, before its first mutation is added.
   */
  public void onBeforeChange(ManagerEvent e);

  /**
   * Called when the pending compound edit is committed or discarded.
   */
  public void onAfterChange(ManagerEvent e);
}
