/*
 * Callback the edit manager invokes whenever its current DocumentState object changes.
 */
package com.dallator.xml.core.model.dom.undo;

public interface StateChangeListener {

  public void stateChanged(StateTransition transition);
}
