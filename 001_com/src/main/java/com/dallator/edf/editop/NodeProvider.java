package com.dallator.edf.editop;

import org.w3c.dom.Node;

/**
 * Provides assistance on Node creation.
 */
public interface NodeProvider
{
  /**
   * Creates a table node for specified element.
   *
   * @param element Node representing a business object
   *
   * @return Node created
   */
  public Node createTableForNode(Node element);

  /**
   * Creates a table row node for specified element.
   *
   * @param element Node representing a business object
   *
   * @return Node created
   */
  public Node createTableRowForNode(Node element);

  /**
   * Creates a table cell node for specified element.
   *
   * @param element Node representing a business object
   *
   * @return Node created
   */
  public Node createTableCellForNode(Node element);

  /**
   * Creates a list node for specified element.
   *
   * @param element Node representing a business object
   *
   * @return Node created
   */
  public Node createListForNode(Node element);

  /**
   * Creates an list item node for specified element.
   *
   * @param element Node representing a business object
   *
   * @return Node created
   */
  public Node createListItemForNode(Node element);

}
