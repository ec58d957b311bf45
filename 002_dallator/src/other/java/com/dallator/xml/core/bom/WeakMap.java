package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.util.ArrayUtil;
import com.dallator.xml.core.bom.script.JsToolkit;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Implementation of the <a href=
 * "https://developer.mozilla.org/en-US/docs/Web/JavaScript/Reference/Global_Objects/WeakMap"
 * target="_blank">WeakMap</a> class.<br>
 * <p>
 * The WeakMap object is a collection of key/value pairs in which the keys are
 * weakly referenced. The keys must be objects and the values can be arbitrary
 * values.
 *
 */
public class WeakMap extends ScriptableObject
{
   /**
    * Holds keys weakly, so entries vanish once the key object is otherwise unreachable. Lookups
    * use the key's equals/hashCode.
    */
   private final WeakHashMap<Object, Object> entries = new WeakHashMap<>();

   /**
    * The WeakMap constructor creates WeakMap objects.
    *
    * @param cx          The Context
    * @param args        initial values in an array (array of [key,value] arrays,
    *                    or null)
    * @param ctorObj     The function object
    * @param inNewExpr   true if constructed via "new"
    * @return the instantiated WeakMap
    */
   public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr)
   {
      WeakMap result = new WeakMap();
      result.setParentScope(ctorObj.getParentScope());
      // Only the first argument is read. Each of its elements must convert to a list, and the
      // first two items of that list become key and value.
      if (!ArrayUtil.isEmpty(args))
      {
         // collect list of initial elements
         List<Object> elemList = NativeArray.toList(args[0], cx, result, result);
         for (Object oEntry : elemList)
         {
            List<Object> entryPair = NativeArray.toList(oEntry, cx, result, result);
            // Pairs with fewer than two items are skipped silently. Items after the second are
            // ignored.
            if (entryPair.size() > 1)
            {
               // put tuple into map
               result.jsFunction_set(entryPair.get(0), entryPair.get(1));
            }
         }
      }
      return result;
   }

   @Override
   public String getClassName()
   {
      return "WeakMap";
   }

   @Override
   public String toString()
   {
      return getClassName();
   }

   public Object jsFunction_set(Object key, Object value)
   {
      // Keys and values are stored unwrapped, so get/has/delete must unwrap their argument the
      // same way before lookup.
      key = JsToolkit.unwrap(key);
      // Rejected before storing, so a failed set leaves the map unchanged.
      checkObject(key);
      value = JsToolkit.unwrap(value);
      entries.put(key, value);
      return this;
   }

   public Object jsFunction_get(Object key)
   {
      key = JsToolkit.unwrap(key);
      // Checked with containsKey so that a stored null value comes back as null, not as undefined.
      if (!entries.containsKey(key))
      {
         return Undefined.instance;
      }
      return entries.get(key);
   }

   public Object jsFunction_has(Object key)
   {
      key = JsToolkit.unwrap(key);
      return entries.containsKey(key);
   }

   public Object jsFunction_delete(Object key)
   {
      key = JsToolkit.unwrap(key);
      // The return value says whether the key was present before the removal.
      boolean containsKey = entries.containsKey(key);
      entries.remove(key);
      return containsKey;
   }

   /**
    * Used by WeakSet too. It throws a script TypeError for null, undefined, strings and boxed
    * primitives. Any other class is accepted.
    */
   static final void checkObject(Object key)
   {
      // allow all kind of objects but non-objects
      if (key == null || key == Undefined.instance || key.getClass() == String.class || key.getClass().isPrimitive()
          || key.getClass() == Double.class || key.getClass() == Float.class || key.getClass() == Integer.class
          || key.getClass() == Long.class || key.getClass() == Boolean.class || key.getClass() == Short.class
          || key.getClass() == Byte.class || key.getClass() == Character.class)
      {
         throw ScriptRuntime.constructError("TypeError", key + " is not a non-null object");
      }
   }
}
