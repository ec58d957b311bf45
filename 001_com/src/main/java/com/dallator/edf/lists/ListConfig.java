package com.dallator.edf.lists;

/**
 * The <code>ListConfig</code> interface represents a standardized way of
 * getting the list element information of a certain document structure.
 *
 */
public interface ListConfig {

  /**
   * Returns a <code>String</code> array containing the names of the elements
   * that can become a list root element.
   *
   * @return the names of the list root elements, or <code>null</code>
   */
  public String[] getListRootElements();

  /**
   * Returns the tag name of the default list element to use. This tag name
   * should be part of the tag names returned in {@link #getListRootElements()}.
   *
   * @return the tag name of the default list element to use
   */
  public String getDefaultListElement();

  /**
   * Returns a <code>String</code> array containing the names of the elements
   * that can become a list item element.
   *
   * @return a list of names for elements that are treated like list item
   * elements, or <code>null</code>
   */
  public String[] getListItemElements();

  /**
   * Returns the tag name of the default list item element to use. This tag
   * name should be part of the tag names returned in
   * {@link #getListItemElements()}.
   *
   * @return the tag name of the default list item element to use
   */
  public String getDefaultListItemElement();

}
