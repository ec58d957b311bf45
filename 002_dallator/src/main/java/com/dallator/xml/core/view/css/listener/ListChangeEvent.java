/*
 * Holds one change to a keyed list: its kind (ADD, REMOVE or CLEAR), the key and the affected
 * values. getValues returns the stored array itself.
 */
package com.dallator.xml.core.view.css.listener;

public class ListChangeEvent {

  public static final short ADD = 0;
  public static final short REMOVE = 1;
  public static final short CLEAR = 2;
  
  private short type;
  private String key;
  private Object[] values;
  
  public ListChangeEvent(short type, String key, Object...values) {
    this.type = type;
    this.key = key;
    this.values = values;
  }

  public short getType() {
    return type;
  }

  public String getKey() {
    return key;
  }

  public Object[] getValues() {
    return values;
  }
  
  
  
}
