/*
 * Helpers behind the JavaScript Set and Map objects: they normalize keys, build iterator objects
 * and build forEach callbacks, all driven by one SafeIterableMap.ItMapIterator. A call to an
 * IteratorFunction takes the map of its Set or Map receiver, asks it for a fresh iterator and
 * hands that to createIterator, which wraps it in a SetIterator or MapIterator. CollectionIterator
 * and CollectionForEachFunction both step the shared iterator with hasNext and next, and only call
 * getValue after next, so the value read goes with the key just taken.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Callable;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.ES6Iterator;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.xml.core.bom.script.JsInitializer;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.wrapper.JsIterator;

public class JsCollectionUtils {

  /**
   * Boxed constants used only as comparison targets and as the normalized result in
   * unwrapNormalized.
   */
  private final static Double NEGATIVE_ZERO = Double.valueOf(-0.0);
  private final static Double POSITIVE_ZERO = Double.valueOf(0.0);

  private JsCollectionUtils() {
  }

  /**
   * Unwrap and normalize such that keys are unwrapped and -0 is converted to positive 0.
   */
  static final Object unwrapNormalized(final Object key) {
    Object unwrappedKey = JsToolkit.unwrap(key);
    // Double.equals compares bit patterns, so -0.0 matches only NEGATIVE_ZERO and not 0.0; the
    // explicit check maps a key of -0 to 0, so set(-0, x) followed by get(0) finds the same entry,
    // as JavaScript SameValueZero keys require.
    if (NEGATIVE_ZERO.equals(unwrappedKey)) {
      return POSITIVE_ZERO;
    }
    return unwrappedKey;

  }

  /**
   * Creates an iterator over the entries of a set or a map.
   *
   * @param isSet
   *          --set or a map
   */
  final static Scriptable createIterator(final boolean entries, final boolean valuesOnly,
      final SafeIterableMap.ItMapIterator<Object, Object> iterator, final Scriptable scope, final boolean isSet) {
    // The flag only selects the wrapper class; both share CollectionIterator stepping and differ
    // only in tag and class name.
    if (isSet) {
      return new SetIterator(entries, valuesOnly, iterator, scope);
    } else {
      return new MapIterator(entries, valuesOnly, iterator, scope);
    }
  }

  /**
   * Creates the callback iteration function used by forEach of a set or a map.
   *
   * @param useValue
   *          --is used in forEach of map; if true, call with map's value, else call with key.
   */
  final static Callable createForEachFunction(final boolean useValue,
      final SafeIterableMap.ItMapIterator<Object, Object> iterator, final Scriptable scope) {
    return JsInitializer.initBaseFunctionProto(new CollectionForEachFunction(iterator, useValue, scope), scope);
  }

  final static BaseFunction createIteratorFunction(final boolean entries, final boolean valuesOnly, final boolean isSet,
      final Scriptable scope) {
    return new IteratorFunction(entries, valuesOnly, isSet, scope);
  }

  private static abstract class CollectionIterator extends ES6Iterator {

    final boolean entries;
    final boolean valuesOnly;
    final SafeIterableMap.ItMapIterator<Object, Object> iterator;

    public CollectionIterator(final boolean entries, final boolean valuesOnly,
        final SafeIterableMap.ItMapIterator<Object, Object> iterator, final Scriptable scope) {
      super(scope);
      this.entries = entries;
      this.valuesOnly = valuesOnly;
      this.iterator = iterator;
    }

    public CollectionIterator() {
      super();
      entries = false;
      valuesOnly = false;
      iterator = null;
    }

    @Override
    protected boolean isDone(final Context cx, final Scriptable scope) {
      // Reads hasNext without advancing, so it can be checked any number of times before nextValue
      // consumes an entry.
      return !iterator.hasNext();
    }

    @Override
    protected Object nextValue(final Context cx, final Scriptable scope) {
      // The two flags give four shapes: entries with valuesOnly gives [key, key], as Set entries
      // do; entries alone gives [key, value]; valuesOnly alone gives the value; neither gives the
      // key. For a map entry "a" -> 1 these are ["a","a"], ["a",1], 1 and "a".
      Object key = iterator.next();
      if (entries) {
        if (valuesOnly) {
          return new NativeArray(new Object[] { key, key });
        } else {
          final Object value = iterator.getValue();
          return new NativeArray(new Object[] { key, value });
        }
      } else {
        if (valuesOnly) {
          return iterator.getValue();
        } else {
          return key;
        }
      }
    }

  }

  public static final class MapIterator extends CollectionIterator {

    public MapIterator(final boolean entries, final boolean valuesOnly,
        final SafeIterableMap.ItMapIterator<Object, Object> iterator, final Scriptable scope) {
      super(entries, valuesOnly, iterator, scope);
    }

    public MapIterator() {
      super();
    }

    @Override
    protected String getTag() {
      return "MapIterator";
    }

    @Override
    public String getClassName() {
      return "Map Iterator";
    }

  }

  public static final class SetIterator extends CollectionIterator {

    public SetIterator(final boolean entries, final boolean valuesOnly,
        final SafeIterableMap.ItMapIterator<Object, Object> iterator, final Scriptable scope) {
      super(entries, valuesOnly, iterator, scope);
    }

    public SetIterator() {
      super();
    }

    @Override
    protected String getTag() {
      return "SetIterator";
    }

    @Override
    public String getClassName() {
      return "Set Iterator";
    }

  }

  private static final class CollectionForEachFunction extends JsIterator.ForEachFunction {

    private final SafeIterableMap.ItMapIterator<Object, Object> iterator;
    private final boolean useValue;
    private final Scriptable scope;

    private CollectionForEachFunction(final SafeIterableMap.ItMapIterator<Object, Object> iterator,
        final boolean useValue, final Scriptable scope) {
      super();
      this.iterator = iterator;
      this.useValue = useValue;
      this.scope = scope;
    }

    @Override
    protected Object[] nextArgs(final int currentIndex) {
      // Returning null here, rather than throwing, is how this method reports that the entries are
      // used up.
      if (!iterator.hasNext()) {
        return null;
      }

      Object key = iterator.next();

      // The callback gets the value (or the key again when useValue is false), then the key, then
      // the scope as its third argument.
      return new Object[] { useValue ? iterator.getValue() : key, key, scope };
    }
  }

  private final static class IteratorFunction extends BaseFunction {

    private final boolean entries;
    private final boolean valuesOnly;
    private final boolean isSet;

    public IteratorFunction(final boolean entries, final boolean valuesOnly, final boolean isSet,
        final Scriptable scope) {
      super();
      this.entries = entries;
      this.valuesOnly = valuesOnly;
      this.isSet = isSet;

      ScriptRuntime.setFunctionProtoAndParent(this, scope);
    }

    @Override
    public Object call(final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {

      SafeIterableMap<Object, Object> map = null;

      // The receiver must match the kind this function was built for; calling a Set's iterator
      // function on a Map leaves map null and raises a TypeError.
      if (isSet) {
        if (thisObj instanceof Set) {
          map = ((Set) thisObj).map;
        }
      } else {
        if (thisObj instanceof Map) {
          map = ((Map) thisObj).map;
        }
      }

      if (map == null) {
        throw ScriptRuntime.typeError("'this' is not a " + (isSet ? "Set" : "Map"));
      }

      // Each call asks the map for a new iterator, so two iterators obtained from separate calls
      // advance independently.
      return createIterator(entries, valuesOnly, map.iterator(), scope, isSet);

    }
  }
}
