package com.dallator.xml.core.ui.xhtml;

import org.w3c.dom.Node;

/**
 * The NamedNode class lets you store a Node together with its name and value.
 *
 */
public class NamedNode {

   //Private Fields

   private Node node = null;
   private String name = null;
   private String value = null;

   //Constructors

   /**
    * Initialize this NamedNode.
    * @param node An object of type Node
    * @param name An object of type String
    * @param value An object of type String
    */
   public NamedNode(Node node, String name, String value) {
      this.node = node;
      this.name = name;
      this.value = value;
   }

   //Public Methods

   public void setNode(Node node) {
      this.node = node;
   }

   public Node getNode() {
      return node;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return value;
   }
}
