/*
 * Receives notice that an edit group was created or closed.
 */
package com.dallator.xml.core.model.dom.undo;

public interface UndoableEditGroupListener {

  void groupCreated(UndoableEditGroupEvent e);

  void groupClosed(UndoableEditGroupEvent e);

}
