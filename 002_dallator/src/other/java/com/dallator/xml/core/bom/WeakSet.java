package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.util.ArrayUtil;
import com.dallator.util.WeakObjectSet;
import com.dallator.xml.core.bom.script.JsToolkit;

import java.util.List;

/**
 * Implementation of the <a href=
 * "https://developer.mozilla.org/en-US/docs/Web/JavaScript/Reference/Global_Objects/WeakSet"
 * target="_blank">WeakSet</a> class.<br>
 * <p>
 * The WeakSet object is a collection of objects in which the references to each
 * object are weak.
 *
 */
public class WeakSet extends ScriptableObject
{
   /**
    * Members are held weakly, so they drop out once they are otherwise unreachable.
    */
   private final WeakObjectSet<Object> members = new WeakObjectSet<>();

   /**
    * The WeakSet constructor creates WeakSet objects.
    *
    * @param cx          The Context
    * @param args        initial values in an array (or null)
    * @param ctorObj     The function object
    * @param inNewExpr   true if constructed via "new"
    * @return the instantiated WeakSet
    */
   public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr)
   {
      WeakSet result = new WeakSet();
      result.setParentScope(ctorObj.getParentScope());
      // Only the first argument is read. Every element it lists is added through jsFunction_add
      // and goes through the same object check.
      if (!ArrayUtil.isEmpty(args))
      {
         // collect list of initial elements
         List<Object> elemList = NativeArray.toList(args[0], cx, result, result);
         for (Object oEntry : elemList)
         {
            // add element to set
            result.jsFunction_add(oEntry);
         }
      }
      return result;
   }

   @Override
   public String getClassName()
   {
      return "WeakSet";
   }

   @Override
   public String toString()
   {
      return getClassName();
   }

   public Object jsFunction_add(Object value)
   {
      // Members are stored unwrapped. has and delete unwrap their argument the same way so that
      // lookups match.
      value = JsToolkit.unwrap(value);
      WeakMap.checkObject(value);
      members.add(value);
      return this;
   }

   public Object jsFunction_has(Object value)
   {
      value = JsToolkit.unwrap(value);
      return members.contains(value);
   }

   public Object jsFunction_delete(Object value)
   {
      value = JsToolkit.unwrap(value);
      // The return value reports whether the value was a member before the removal.
      boolean containsKey = members.contains(value);
      members.remove(value);
      return containsKey;
   }
}
