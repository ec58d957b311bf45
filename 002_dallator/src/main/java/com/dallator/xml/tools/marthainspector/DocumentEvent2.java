/*
 * Carries an integer event type and an optional payload object, fixed at construction, to document
 * listeners.
 */
package com.dallator.xml.tools.marthainspector;

public class DocumentEvent2 {

  private int     type  = 0;
  private Object  value = null;

  public DocumentEvent2(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  public int getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

}
