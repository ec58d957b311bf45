/*
 * Decides which elements an HTMLCollectionImpl counts, indexes or finds by name.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Node;

public interface HTMLCollectionFilter
{
  
  boolean acceptNode(Node node);

  boolean acceptNode(Node node, String name);

}
