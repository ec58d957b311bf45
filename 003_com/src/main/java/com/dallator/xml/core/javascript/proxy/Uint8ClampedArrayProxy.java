/*
 * Lets script index a clamped byte array like a JavaScript array, with reads, writes and length
 * going straight to the wrapped array. Indices are narrowed from long to int. Written values are
 * first converted to int through the bridge, so any clamping is left to the array's own set.
 */
package com.dallator.xml.core.javascript.proxy;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.proxy.ProxyArray;
import com.dallator.xml.core.javascript.bridge.HostObjectProxy;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;
import com.dallator.xml.replacedElements.canvas.g2d.Uint8ClampedArray;

import java.util.HashMap;

public class Uint8ClampedArrayProxy extends HostObjectProxy implements ProxyArray {

  public Uint8ClampedArrayProxy(Uint8ClampedArray target, HashMap<String, PropertyAccessor> properties, Object oContext, ObjectBridge bridge) {
    super(target, properties,oContext,bridge);
  }


  @Override
  public Object get(long index) {
    return ((Uint8ClampedArray)target).get((int) index);
  }

  @Override
  public void set(long index, Value value) {
    ((Uint8ClampedArray)target).set((int)index, (int)bridge.fromJs(value,int.class, false));
  }

  @Override
  public long getSize() {
    return ((Uint8ClampedArray)target).getLength();
  }
}
