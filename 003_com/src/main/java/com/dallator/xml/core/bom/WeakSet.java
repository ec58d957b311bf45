/*
 * Gives scripts a WeakSet of objects held in a WeakHashSet, with the same unwrapping and primitive
 * check as WeakMap.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.util.WeakHashSet;
import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.bom.script.JsToolkit;

public class WeakSet extends ScriptableObject  {
  
  private final WeakHashSet members = new WeakHashSet();

  public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
    WeakSet m = new WeakSet();
    m.setParentScope(ctorObj.getParentScope());
    // Each item of the first argument is added in order, so any primitive item makes construction
    // throw a TypeError.
    if (!CollectionUtils.isEmpty(args)) {
      var list = JsCollectionUtils.toList(args[0], cx, m, m);
      for (var value : list) {
        m.jsFunction_add(value);
      }
    }
    return m;
  }

  @Override
  public String getClassName() {
    return "WeakSet";
  }

  @Override
  public String toString() {
    return getClassName();
  }

  public Object jsFunction_add(Object value) {
    value = JsToolkit.unwrap(value);
    WeakMap.checkNotPrimitive(value);
    members.add(value);
    return this;
  }

  public Object jsFunction_has(Object value) {
    value = JsToolkit.unwrap(value);
    return members.contains(value);
  }

  public Object jsFunction_delete(Object value) {
    value = JsToolkit.unwrap(value);
    // Returns whether the value was a member before removal.
    boolean res = members.contains(value);
    members.remove(value);
    return res;
  }
}
