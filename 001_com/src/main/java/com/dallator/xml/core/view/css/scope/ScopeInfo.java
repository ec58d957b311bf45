/*
 * Abstract base type that exposes the scope names array its subclasses assign.
 */
package com.dallator.xml.core.view.css.scope;

public abstract class ScopeInfo {

  protected String[] scopeNames;

  public String[] getScopeNames() {
    return scopeNames;
  }

}
