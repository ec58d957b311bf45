/*
 * Lets an implementer hand out the UndoableEditManager it works with.
 */
package com.dallator.xml.core.model.dom.undo;

public interface DocumentUndo {

  public UndoableEditManager getUndoableEditManager(); 

}
