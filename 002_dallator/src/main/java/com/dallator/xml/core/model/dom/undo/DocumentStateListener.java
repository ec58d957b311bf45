/*
 * Callback interface that is handed a DocumentStateEvent whenever the current document state
 * changes.
 */
package com.dallator.xml.core.model.dom.undo;

public interface DocumentStateListener {

  void stateChanged(DocumentStateEvent event);

}
