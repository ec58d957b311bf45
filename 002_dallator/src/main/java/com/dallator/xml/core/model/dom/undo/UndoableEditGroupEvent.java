/*
 * Event passed to UndoableEditGroupListener callbacks, carrying only the UndoableEditManager
 * involved.
 */
package com.dallator.xml.core.model.dom.undo;

public class UndoableEditGroupEvent {

  private UndoableEditManager manager;

  public UndoableEditGroupEvent(UndoableEditManager manager) {
    this.manager = manager;
  }

  public UndoableEditManager getManager() {
    return manager;
  }

}
