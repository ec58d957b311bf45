package com.dallator.xml.core.view.css.scope;

/**
 * Holds the scope names of one entry; UserToolkit treats null as no scopes.
 */
public abstract class ScopeNameHolder {

  /**
   * List of scope names.
   */
  protected String[] names;

  /**
   * Get the names.
   * @return string array of names, may be null.
   */
  public String[] getNames() {
    return names;
  }
}
