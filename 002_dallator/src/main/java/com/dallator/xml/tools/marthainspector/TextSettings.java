/*
 * Holds a name, a description and an array of string values, each set and read through plain
 * accessors.
 */
package com.dallator.xml.tools.marthainspector;

public class TextSettings {

  public TextSettings() {
  }

  /**
   * The array is stored by reference, so later changes to the caller's array show through
   * getValues.
   */
  public void setValues(final String[] values) {
    this.values = values;
  }

  public String[] getValues() {
    return values;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }


  private String[] values;
  private String name;
  private String description;

}
