/*
 * Presents a DOM named node map to script both as an object keyed by item name and as an array
 * indexed by position. Named items come first: they shadow properties on read, and writes or
 * deletes aimed at them are ignored, while other keys go to the parent. Index access is read-only,
 * since set does nothing and remove returns false.
 */
package com.dallator.xml.core.javascript.proxy;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.proxy.ProxyArray;
import com.dallator.xml.core.javascript.bridge.HostObjectProxy;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;

import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NamedNodeMapProxy extends HostObjectProxy implements ProxyArray {


  /**
   * The target is typed as Object, but every member casts it to NamedNodeMap, so only such maps
   * can be passed in.
   */
  public NamedNodeMapProxy(Object target, HashMap<String, PropertyAccessor> properties, Object oContext, ObjectBridge bridge) {
    super(target, properties,oContext,bridge);
  }

  @Override
  protected Object lookupMember(String key) {
    // a named item takes precedence over a property
    Node result = ((NamedNodeMap)target).getNamedItem(key);
    if (!bridge.isUndefined(result)) {
      return result;
    }
    return super.lookupMember(key);
  }

  @Override
  public boolean hasMember(String key) {
    return hasNamedItem(key) || super.hasMember(key);
  }

  @Override
  public void putMember(String key, Value value) {
    if (hasNamedItem(key)) {
      // setting is not allowed
      return;
    }
    super.putMember(key, value);

  }

  @Override
  public boolean removeMember(String key) {
    if (hasNamedItem(key)) {
      // removing is not allowed
      return false;
    }
    return super.removeMember(key);
  }

  private boolean hasNamedItem(String key) {
    return ((NamedNodeMap)target).getNamedItem(key)!=null;
  }

  @Override
  public Object get(long idx) {
    Node node = ((NamedNodeMap)target).item((int) idx);
    // An index with no item, such as index 3 of a two-item map, yields a new bridge object rather
    // than null.
    if (node==null) {
      return bridge.newObject();
    } else {
      return bridge.toJs(node);
    }
  }

  @Override
  public void set(long idx, Value value) {
    // setting a value is not allowed
  }

  @Override
  public boolean remove(long idx) {
    // removing items is not allowed
    return false;
  }

  @Override
  public long getSize() {
    return ((NamedNodeMap)target).getLength();
  }
}
