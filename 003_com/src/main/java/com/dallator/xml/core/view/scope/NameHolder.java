/*
 * Base of handlers whose names array, null until set, subclasses fill.
 */
package com.dallator.xml.core.view.scope;

public abstract class NameHolder {
  protected String[] names;

  public String[] getNames() {
    return names;
  }

}
