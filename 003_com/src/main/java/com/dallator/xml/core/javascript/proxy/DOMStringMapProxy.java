/*
 * Exposes a string map to script so that its entries read, write and delete like ordinary object
 * members. Keys that name a registered property accessor keep the parent's behaviour, and every
 * other write or delete acts on a map entry. Exceptions from the map are passed to the bridge to
 * be thrown as script errors. On reads an entry shadows a property of the same name, and the
 * enumerated keys are the map's entries only.
 */
package com.dallator.xml.core.javascript.proxy;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.xml.core.bom.DOMStringMap;
import com.dallator.xml.core.javascript.bridge.HostObjectProxy;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;

import java.util.HashMap;

public class DOMStringMapProxy extends HostObjectProxy {

  public DOMStringMapProxy(DOMStringMap target, HashMap<String, PropertyAccessor> properties, Object oContext, ObjectBridge bridge) {
    super(target, properties,oContext,bridge);
  }

  @Override
  public void putMember(String key, Value value) {
    if (properties.containsKey(key)) {
      // handle this as usual
      super.putMember(key, value);
    } else {
      try {
        ((DOMStringMap)target).setProperty(key, (String)bridge.fromJs(value, String.class,false));
      } catch (Exception e) {
        bridge.throwAsJsError(e);
      }
    }
  }

  @Override
  public boolean removeMember(String key) {
    if (properties.containsKey(key)) {
      return super.removeMember(key);
    }
    try {
      // Deleting an entry that does not exist reports false without touching the map.
      if (!((DOMStringMap)target).hasProperty(key)) {
        return false;
      }
      ((DOMStringMap)target).removeProperty(key);
      return true;
    } catch (Exception e) {
      bridge.throwAsJsError(e);
      return false;
    }
  }

  @Override
  protected Object lookupMember(String key) {
    String prop=((DOMStringMap)target).getPropertyValue(key);
    if (!bridge.isUndefined(prop)) {
      return prop;
    }
      return super.lookupMember(key);
  }

  @Override
  public Object getMemberKeys() {
    return ((DOMStringMap)target).getProperties();
  }

  @Override
  public boolean hasMember(String key) {
    // An entry counts as a member even when no accessor exists for it.
    return ((DOMStringMap)target).hasProperty(key) || super.hasMember(key);
  }
}
