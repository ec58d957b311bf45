/*
 * Wraps an HTML element for script and upper-cases nodeName and tagName when NodeUtils treats the
 * element as XHTML, so a result of "div" is returned as "DIV". Results for other keys, other
 * elements and values that are not text pass through unchanged.
 */
package com.dallator.xml.core.javascript.proxy;

import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;

import java.util.HashMap;

public class ElementProxy extends NodeProxy {

  public ElementProxy(HTMLElementImpl target, HashMap<String, PropertyAccessor> properties, Object oContext, ObjectBridge bridge) {
    super(target, properties,oContext,bridge);
  }

  @Override
  protected Object lookupMember(String key) {
    Object result = super.lookupMember(key);
    if (key.equals("nodeName") || key.equals("tagName")) {
      if (result instanceof CharSequence) {
        if (NodeUtils.isXhtmlElement((HTMLElementImpl)target,true)) {
          return result.toString().toUpperCase();
        }
      }
    }
    return result;
  }
}
