/*
 * Carries an edit manager's previous and new current DocumentState to each StateChangeListener.
 * Both fields are fixed at construction.
 */
package com.dallator.xml.core.model.dom.undo;

/**
 * Indicates the transition from one <code>DocumentState</code> to another.
 */
public class StateTransition {
  private DocumentState before;
  private DocumentState after;

  public StateTransition(DocumentState before, DocumentState after) {
    super();
    this.before = before;
    this.after = after;
  }

  public DocumentState getBefore() {
    return before;
  }

  public DocumentState getAfter() {
    return after;
  }
}
