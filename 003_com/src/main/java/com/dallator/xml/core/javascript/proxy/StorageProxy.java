/*
 * Resolves script reads on a storage object in three steps. A defined property wins, then a stored
 * item of that name, and when neither exists a new bridge object is returned instead of null. An
 * item named like a property is therefore hidden behind the property on plain reads.
 */
package com.dallator.xml.core.javascript.proxy;

import com.dallator.xml.core.bom.StorageImpl;
import com.dallator.xml.core.javascript.bridge.HostObjectProxy;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;

import java.util.HashMap;

public class StorageProxy extends HostObjectProxy {

  public StorageProxy(StorageImpl target, HashMap<String, PropertyAccessor> properties, Object oContext, ObjectBridge bridge) {
    super(target, properties,oContext,bridge);
  }

  @Override
  protected Object lookupMember(String key) {
    var result = super.lookupMember(key);
    if (!bridge.isUndefined(result)) {
      return result;
    }
    result = ((StorageImpl)target).getItem(key);
    if (result!=null) {
      return result;
    }
    return bridge.newObject();
  }
}
