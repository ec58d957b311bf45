/*
 * Mutable holder for a name and a value, both the empty string until set. ParseResult keeps these
 * in its pair list.
 */
package com.dallator.xml.html;

public class NamePair {

  private String name = "";

  private String value = "";

  // setter
  public void setName(String n) {
    name = n;
  }

  // getter
  public String getName() {
    return name;
  }

  // setter
  public void setValue(String v) {
    value = v;
  }

  // getter
  public String getValue() {
    return value;
  }

}
