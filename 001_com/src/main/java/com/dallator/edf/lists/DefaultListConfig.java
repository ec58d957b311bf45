package com.dallator.edf.lists;

/**
 * The <code>DefaultListConfig</code> is a default implementation of the
 * <code>ListConfig</code> interface.
 *
 */
public class DefaultListConfig implements ListConfig {

  /**
   * Every accessor returns null, which the interface allows for the element lists, so callers must
   * handle a configuration that defines no list elements.
   */
  public String[] getListRootElements() {
    return null;
  }

  public String getDefaultListElement() {
    return null;
  }

  public String[] getListItemElements() {
    return null;
  }

  public String getDefaultListItemElement() {
    return null;
  }

}
