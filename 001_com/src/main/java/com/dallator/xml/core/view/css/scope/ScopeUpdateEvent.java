/*
 * Carries a Scope and a ValueRange, both set only in the constructor and then read back unchanged
 * through the two getters.
 */
package com.dallator.xml.core.view.css.scope;

public class ScopeUpdateEvent {

  private Scope updatedScope_ = null;

  private ValueRange updateStartRange_ = null;

  // ------------------------------------------------------------------------

  public ScopeUpdateEvent(Scope updatedScope, ValueRange updateStartRange) {
    // Arguments are stored as given with no null check, so either getter can return null.
    updatedScope_ = updatedScope;
    updateStartRange_ = updateStartRange;
  }

  // ------------------------------------------------------------------------

  public Scope getUpdatedScope() {
    return updatedScope_;
  }

  // ------------------------------------------------------------------------

  public ValueRange getUpdateStartRange() {
    return updateStartRange_;
  }

}
