/*
 * Pairs a scope with the value range a change concerns; the handle is null when SortedScopeList
 * reports removal of its last range.
 */
package com.dallator.xml.core.view.css.scope;

public class ScopeEvent {

  private Scope scope;

  private ValueRange handle;

  public ScopeEvent(Scope scope, ValueRange handle) {
    this.scope = scope;
    this.handle = handle;
  }

  public Scope getScope() {
    return scope;
  }

  public ValueRange getHandle() {
    return handle;
  }
}
