package com.dallator.xml.core.model.dom.undo;

/**
 * Describes changes to the UndoableEditManager.
 */
public class ManagerEvent {
  /**
   * Carries only the manager; listeners read the pending edit and settings from it.
   */
  private UndoableEditManager manager;

  /**
   * Creates a new instance of <code>ManagerEvent</code>.
   */
  public ManagerEvent(UndoableEditManager manager) {
    super();
    this.manager = manager;
  }

  /**
   * Returns the underlying <code>UndoableEditManager</code>.
   */
  public UndoableEditManager getManager() {
    return manager;
  }

}
