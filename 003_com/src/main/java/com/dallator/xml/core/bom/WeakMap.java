/*
 * Gives scripts a WeakMap whose keys must be objects and are held weakly by a WeakHashMap, so an
 * entry can vanish once nothing else holds its key. Every script method passes its key through
 * JsToolkit.unwrap before touching the map, and set also unwraps the value. set rejects primitive
 * keys through checkNotPrimitive, which WeakSet reuses.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.bom.script.JsToolkit;

import java.util.WeakHashMap;

public class WeakMap extends ScriptableObject {

  private final WeakHashMap<Object, Object> _entries = new WeakHashMap<>();

  public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr)  {
    WeakMap m = new WeakMap();
    m.setParentScope(ctorObj.getParentScope());
    // Each item of the first argument is turned into a list. Items with fewer than two elements
    // are skipped, and elements past the second are ignored.
    if (!CollectionUtils.isEmpty(args)) {
      var list = JsCollectionUtils.toList(args[0], cx, m, m);
      for (var o : list) {
        var kvList = JsCollectionUtils.toList(o, cx, m, m);
        if (kvList.size() > 1) {
          m.jsFunction_set(kvList.get(0), kvList.get(1));
        }
      }
    }
    return m;
  }  

  @Override
  public String getClassName() {
    return "WeakMap";
  }

  @Override
  public String toString() {
    return getClassName();
  }

  public Object jsFunction_set(Object key, Object value) {
    key = JsToolkit.unwrap(key);
    checkNotPrimitive(key);

    value = JsToolkit.unwrap(value);
    _entries.put(key, value);
    return this;
  }

  public Object jsFunction_get(Object key) {
     key = JsToolkit.unwrap(key);
    // containsKey is checked first, so a missing key gives undefined while a key stored with a
    // null value returns null.
    if (!_entries.containsKey(key))
      return Undefined.instance;
    else
      return _entries.get(key);
  }

  public Object jsFunction_has(Object key) {
    key = JsToolkit.unwrap(key);
    return _entries.containsKey(key);
  }

  public Object jsFunction_delete(Object key) {
    key = JsToolkit.unwrap(key);
    // Reports whether the key was present before removal, so a second delete of the same key
    // returns false.
    boolean res = _entries.containsKey(key);
    _entries.remove(key);
    return res;
  }

  /**
   * Throws a script TypeError for null, undefined, strings, booleans, characters and boxed
   * numbers; any other object passes.
   */
  static final void checkNotPrimitive(Object o) {
    if (o == null || o == Undefined.instance) {
      throw ScriptRuntime.constructError("TypeError", o + " is not a non-null object");
    }

    Class<?> cl;
    if ((cl = o.getClass()) == String.class || cl.isPrimitive() || cl == Double.class || cl == Float.class
        || cl == Integer.class || cl == Long.class || cl == Boolean.class || cl == Short.class || cl == Byte.class
        || cl == Character.class) {
      throw ScriptRuntime.constructError("TypeError", o + " is not a non-null object");
    }
  }
}
