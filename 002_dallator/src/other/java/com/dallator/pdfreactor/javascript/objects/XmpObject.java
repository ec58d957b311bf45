/*
 * Holds XMP metadata content, a URI and a priority for scripts. The priority is kept as an
 * XmpPriority constant name, and two methods hidden from scripts convert it to and from the codes
 * 1 for HIGH, 0 for LOW and -1 otherwise.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.pdfreactor.Configuration;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

public class XmpObject extends AbstractJavaScriptObject {

  private static final String CONTENT_PROPERTY = "content";
  private static final String URI_PROPERTY = "uri";
  private static final String PRIORITY_PROPERTY = "priority";

  private String content;
  private String uri;
  private String priority;

  public XmpObject() {
    // default
  }

  public XmpObject(String content, String uri, int priority) {
    this.setContent(content);
    this.setUri(uri);
    this.setPriorityFromInt(priority);
  }

  /**
   * Each key is optional and copied as toString text; priority is not checked against the constant
   * names.
   */
  public XmpObject(NativeObject object) {
    if (object.containsKey(CONTENT_PROPERTY)) {
      this.setContent(object.get(CONTENT_PROPERTY).toString());
    }
    if (object.containsKey(URI_PROPERTY)) {
      this.setUri(object.get(URI_PROPERTY).toString());
    }
    if (object.containsKey(PRIORITY_PROPERTY)) {
      this.setPriority(object.get(PRIORITY_PROPERTY).toString());
    }
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public String getPriority() {
    return priority;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  @HideFromJs
  public int getPriorityAsInt() {
    // Any other text, including "NONE", lowercase names or null, yields -1.
    if (Configuration.XmpPriority.HIGH.name().equals(this.priority)) {
      return 1;
    } else if (Configuration.XmpPriority.LOW.name().equals(this.priority)){
      return 0;
    } else {
      return -1;
    }
  }

  @HideFromJs
  public void setPriorityFromInt(int priority) {
    // Only 0 and 1 map to LOW and HIGH; any other code, e.g. 5, stores "NONE", which reads back as
    // -1.
    switch(priority) {
      case 0:
        this.setPriority(Configuration.XmpPriority.LOW.name());
        break;
      case 1:
        this.setPriority(Configuration.XmpPriority.HIGH.name());
        break;
      case -1:
      default:
        this.setPriority(Configuration.XmpPriority.NONE.name());
        break;
    }
  }
}
