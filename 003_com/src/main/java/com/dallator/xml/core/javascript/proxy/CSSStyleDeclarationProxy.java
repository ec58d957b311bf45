package com.dallator.xml.core.javascript.proxy;

import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.graalvm.polyglot.Value;
import com.dallator.util.TextUtils;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.javascript.bridge.NodeListProxy;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;

import java.util.HashMap;

public class CSSStyleDeclarationProxy extends NodeListProxy {

  public CSSStyleDeclarationProxy(CSSStyleDeclaration target, HashMap<String, PropertyAccessor> properties, Object oContext, ObjectBridge bridge) {
    super (target, properties,oContext,bridge);
  }

  /**
   * Keys in the property table keep their normal handling; any other key is written as a CSS
   * property, so backgroundColor sets background-color.
   */
  @Override
  public void putMember(String key, Value value) {
    if (properties.containsKey(key)) {
      // handle this as usual
      super.putMember(key, value);
    } else {
      // try to set this as a CSS property
      ((CSSStyleDeclaration)target).setProperty(TextUtils.toHyphenated(key,false),(String)bridge.fromJs(value,String.class,false),"");
    }
  }

  @Override
  public boolean removeMember(String key) {
    // Removal looks the key up as a hyphenated CSS property name, and returns true only
    // when that property has a value.
    if (properties.containsKey(key)) {
      return super.removeMember(key);
    }
    // remove the CSS property with this name
    String property=TextUtils.toHyphenated(key,false);
    if (((CSSStyleDeclaration)target).getPropertyCSSValue(property)!=null) {
      ((CSSStyleDeclaration)target).removeProperty(property);
      return true;
    }
    return false;
  }

  @Override
  protected Object lookupMember(String key) {
    Object result=super.lookupMember(key);
    // Only when the base lookup yields undefined is the key read as a hyphenated CSS property.
    if (bridge.isUndefined(result)) {
      // try to convert this to property name
      return ((CSSStyleDeclaration)target).getPropertyValue(TextUtils.toHyphenated(key,false));
    }
    return result;
  }

  @Override
  public boolean hasMember(String key) {
    // Known CSS property names count as members even when this declaration does not set them.
    return super.hasMember(key) || CssPropertyValidator.isKnownProperty(TextUtils.toHyphenated(key,false), CssPropertyValidator.ValidationMode.RO_THIRD_PARTY);
  }

}
