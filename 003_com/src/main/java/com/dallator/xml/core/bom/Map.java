/*
 * Script Map backed by a SafeIterableMap. set, get, has and delete normalize the key, unwrapping
 * it and folding -0 into 0, before touching storage, and set also unwraps the value. Iteration
 * runs through the Java Iterable view of storage: keys, values, forEach and entries each take an
 * iterator from iterator() and hand it to JsCollectionUtils, which turns entries into script
 * results. The parent-taking constructor builds the entries function once per map.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.bom.script.JsToolkit;

import java.util.Iterator;
import java.util.List;

/**
 * JavaScript Map object.
 */
@SuppressWarnings("unused")
public class Map extends ScriptableObject implements Iterable<java.util.Map.Entry<Object, Object>> {
    final SafeIterableMap<Object, Object> storage = new SafeIterableMap<>();
    private final BaseFunction iteratorFunction;

    public Map() {
        // With no parent there is no entries function, so entries and the iterator getter return
        // null for such a map.
        iteratorFunction = null;
    }

    public Map(Scriptable parent) {
        iteratorFunction = createIteratorFunction(parent);
    }

    /**
     * Reads args[0] as a sequence and each element as a pair; elements with fewer than two items
     * are skipped and extra items are ignored, so new Map([[1, 'a'], [2], [3, 'c', 'x']]) holds
     * 1→'a' and 3→'c'.
     */
    public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
        Map startMap = new Map(ctorObj);
        // The map takes the constructor's parent scope, while the constructor itself serves as
        // parent of the map's entries function.
        startMap.setParentScope(ctorObj.getParentScope());
        if (! CollectionUtils.isEmpty(args)) {
            final List<Object> entries = JsCollectionUtils.toList(args[0], cx, startMap, startMap);
            for (Object entry : entries) {
                List<Object> keyValue = JsCollectionUtils.toList(entry, cx, startMap, startMap);
                if (keyValue.size() > 1) {
                    startMap.jsFunction_set(keyValue.get(0), keyValue.get(1));
                }
            }
        }

        return startMap;
    }

    @Override
    public String getClassName() {
        return "Map";
    }

    @Override
    public String toString() {
        return getClassName();
    }

    /**
     * Returns the map itself so calls can be chained.
     */
    @SuppressWarnings("UnusedDeclaration")
    public Object jsFunction_set(Object key, Object value) {
        storage.put(JsCollectionUtils.normalizeKey(key), JsToolkit.unwrap(value));
        return this;
    }

    @SuppressWarnings("UnusedDeclaration")
    public Object jsFunction_get(Object key) {
        key = JsCollectionUtils.normalizeKey(key);
        // Checking the key first separates a missing key, which gives undefined, from a key stored
        // with any value.
        if (! storage.hasKey(key)) {
            return Undefined.instance;
        }
        return storage.get(key);
    }

    public Object jsFunction_has(Object key) {
        return storage.hasKey(JsCollectionUtils.normalizeKey(key));
    }

    public Object jsFunction_delete(Object key) {
        return storage.remove(JsCollectionUtils.normalizeKey(key));
    }

    @SuppressWarnings("UnusedDeclaration")
    public void jsFunction_clear() {
        storage.clear();
    }

    public int jsGet_size() {
        return storage.size();
    }

    @Override
    public Iterator<java.util.Map.Entry<Object, Object>> iterator() {
        return storage.iterator();
    }

    /**
     * A new forEach function over a new iterator is made each time the property is read, so each
     * forEach call walks the entries from the start.
     */
    @SuppressWarnings("UnusedDeclaration")
    public Object jsGet_forEach() {
        return JsCollectionUtils.createForEachFunction(true, iterator(), this);
    }

    /**
     * Flags (false, false) make each step yield the key; values below uses (false, true) to yield
     * the value.
     */
    public Object jsFunction_keys() {
        return JsCollectionUtils.createIterator(false, false, iterator(), this, false);
    }

    public Object jsFunction_values() {
        return JsCollectionUtils.createIterator(false, true, iterator(), this, false);
    }

    /**
     * Returns the same function object as entries, so iterating the map yields [key, value]
     * arrays.
     */
    public Object jsGet___iterator() {
        return iteratorFunction;
    }

    public Object jsGet_entries() {
        return iteratorFunction;
    }

    /**
     * withKey true and withValue false give [key, value] pairs, and forSet false selects the Map
     * iterator class.
     */
    private BaseFunction createIteratorFunction(Scriptable parent) {
        return JsCollectionUtils.createIteratorFunction(true, false, false, parent);
    }
}
