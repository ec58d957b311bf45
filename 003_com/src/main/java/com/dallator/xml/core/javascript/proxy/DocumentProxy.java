/*
 * Wraps an HTML document for script and changes one read: when the parent lookup returns a string
 * for xmlVersion, null is returned instead, while any non-string result passes through unchanged.
 */
package com.dallator.xml.core.javascript.proxy;

import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;

import java.util.HashMap;

public class DocumentProxy extends NodeProxy {

  public DocumentProxy(HTMLDocumentImpl target, HashMap<String, PropertyAccessor> properties, Object oContext, ObjectBridge bridge) {
    super(target, properties,oContext,bridge);
  }

  @Override
  protected Object lookupMember(String key) {
    Object result = super.lookupMember(key);
    if (key.equals("xmlVersion")) {
      if (result instanceof String) {
        return null;
      }
    }
    return result;
  }

}
