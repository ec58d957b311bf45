/*
 * Carries the document state that was current before a change and the one current after it, for
 * DocumentStateListener callbacks.
 */
package com.dallator.xml.core.model.dom.undo;

public class DocumentStateEvent {

  private DocumentState oldState;
  private DocumentState newState;

  public DocumentStateEvent(DocumentState oldState, DocumentState newState) {
    this.oldState = oldState;
    this.newState = newState;
  }

  public DocumentState getOldState() {
    return oldState;
  }

  public DocumentState getNewState() {
    return newState;
  }

}
