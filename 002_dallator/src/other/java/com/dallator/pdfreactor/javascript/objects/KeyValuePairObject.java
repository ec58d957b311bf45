/*
 * Holds a key and a value as strings for scripts, set directly or read from a script object.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;

public class KeyValuePairObject extends AbstractJavaScriptObject {

  private static final String KEY_PROPERTY = "key";
  private static final String VALUE_PROPERTY = "value";

  private String key;
  private String value;

  public KeyValuePairObject() {
    //default
  }

  public KeyValuePairObject(String key, String value) {
    this.key = key;
    this.value = value;
  }

  /**
   * A missing key or value property leaves that field null; a present one is stored as its
   * toString text.
   */
  public KeyValuePairObject(NativeObject object) {
    if (object.containsKey(KEY_PROPERTY)) {
      this.setKey(object.get(KEY_PROPERTY).toString());
    }
    if (object.containsKey(VALUE_PROPERTY)) {
      this.setValue(object.get(VALUE_PROPERTY).toString());
    }
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
