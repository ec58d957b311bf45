/*
 * Exposes an UndoableEditManager to callers that hold only this interface.
 */
package com.dallator.xml.core.model.dom.undo;

public interface UndoableEditManagerProvider {

   public UndoableEditManager getUndoableEditManager();

}
