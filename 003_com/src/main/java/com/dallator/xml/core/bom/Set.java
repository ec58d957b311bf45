/*
 * A script-facing Set built on SafeIterableMap. Members are stored as keys with null values after
 * normalization through JsCollectionUtils, so insertion order is kept and changes during iteration
 * are tolerated. The jsFunction_ and jsGet_ methods are exposed to scripts as functions and
 * properties.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.util.CollectionUtils;

import java.util.Iterator;

public class Set extends ScriptableObject implements Iterable<java.util.Map.Entry<Object, Object>> {
    final SafeIterableMap<Object, Object> entries = new SafeIterableMap<Object, Object>();
    /**
     * Single function returned for keys, values and the iterator property; null for sets built
     * with the no-argument constructor.
     */
    private final BaseFunction iteratorFunction;

    public Set() {
        // Empty Set
        iteratorFunction = null;
    }

    public Set(Scriptable scope) {
        iteratorFunction = createIteratorFunction(scope);

    }

    public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
        // The constructor function serves as scope for the iterator function, and its parent scope
        // becomes the new set's parent scope.
        Set result = new Set(ctorObj);
        result.setParentScope(ctorObj.getParentScope());
        // With a first argument, each element it yields is added in order, so duplicates collapse
        // into one member.
        if (!CollectionUtils.isNullOrEmpty(args)) {
            Iterable it = JsCollectionUtils.toList(args[0], cx, result, result);
            for (Object e : it) {
                result.jsFunction_add(e);
            }
        }
        
        return result;
    }

    @Override
    public String getClassName() {
        return "Set";
    }

    @Override
    public String toString() {
        return getClassName();
    }

    public Object jsFunction_add(Object key) {
        // Returns the set itself so calls can be chained.
        entries.put(JsCollectionUtils.normalizeKey(key), null);
        return this;
    }

    public Object jsFunction_has(Object key) {
        return entries.hasKey(JsCollectionUtils.normalizeKey(key));
    }

    public Object jsFunction_delete(Object key) {
        // True only if the normalized key was present.
        return entries.remove(JsCollectionUtils.normalizeKey(key));
    }

    public void jsFunction_clear() {
        entries.clear();
    }

    public int jsGet_size() {
        return entries.size();
    }

// JS iteration

    @Override
    public Iterator<java.util.Map.Entry<Object, Object>> iterator() {
        return entries.iterator();
    }

    public Object jsGet_forEach() {
        // Each read builds a new forEach function over a fresh iterator.
        return JsCollectionUtils.createForEachFunction(false, iterator(), this);
    }

    public Object jsFunction_entries() {
        return JsCollectionUtils.createIterator(true, true, iterator(), this, true);
    }

    public Object jsGet___iterator() {
        // keys, values and the iterator property all return this same function object.
        return iteratorFunction;
    }

    public Object jsGet_values() {
        return iteratorFunction;
    }

    public Object jsGet_keys() {
        return iteratorFunction;
    }

    private BaseFunction createIteratorFunction(Scriptable scope) {
        return JsCollectionUtils.createIteratorFunction(false, false, true, scope);
    }


}
