/*
 * Holds a DOM node together with a name string and a value string, each readable and replaceable
 * through its getter and setter. The constructor sets all three, and no argument is checked.
 */
package com.dallator.xml.core.ui.xhtml;

import org.w3c.dom.Node;

/**
 * Represents a successful Control of HTML.
 */
public class SuccessfulControl {

  private Node node = null;
  private String name = null;
  private String value = null;

  public SuccessfulControl(final Node node, final String name, final String value) {
    this.node = node;
    this.name = name;
    this.value = value;
  }

  public void setNode(final Node node) {
    this.node = node;
  }

  public Node getNode() {
    return node;
  }

  public void setName(final String name) {
    this.name = name;
  }
  
  public String getName() {
    return name;
  }

  public void setValue(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

}
