/*
 * Supplies the shared machinery behind the script Map and Set objects: key normalization, the
 * iterators returned by keys, values and entries, the callback driver for forEach, and helpers
 * that read a script value as a Java list. Each iterator and forEach function wraps a Java
 * iterator over Map.Entry objects, taken when it is created, and advances it one entry per step.
 * The withKey and withValue flags fix which part of an entry comes out, and forSet or forMap
 * choose between the Set and Map behaviour. Map's constructor uses toList to read both its outer
 * argument and each inner pair.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Callable;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.ES6Iterator;
import com.dallator.mozilla.javascript.IdScriptableObject;
import com.dallator.mozilla.javascript.IteratorLikeIterable;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.SymbolKey;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsInitializer;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.wrapper.JsIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
public class JsCollectionUtils {
    /**
     * Double.equals compares bit patterns, so -0d and 0d are unequal; these constants let
     * normalizeKey fold the one into the other.
     */
    private static final Double NEGATIVE_ZERO = -0d;
    private static final Double ZERO = 0d;

    private JsCollectionUtils() {
    }

    /**
     * Unwraps a script key and turns a Double -0.0 into 0.0, so that map.set(-0, x) and map.get(0)
     * reach the same storage entry; keys of other types, including an Integer zero, pass through
     * unchanged after unwrapping.
     */
    static final Object normalizeKey(Object key) {
        key = JsToolkit.unwrap(key);
        if (NEGATIVE_ZERO.equals(key)) {
            key = ZERO;
        }
        return key;
    }

    /**
     * Picks the Set or Map iterator class; both share the stepping logic in CollectionIterator and
     * differ only in tag and class name.
     */
    static final Scriptable createIterator(boolean withKey, boolean withValue, Iterator<java.util.Map.Entry<Object, Object>> iterator, Scriptable parent, boolean forSet) {
        if (forSet) {
            return new SetIterator(withKey, withValue, iterator, parent);
        } else {
            return new MapIterator(withKey, withValue, iterator, parent);
        }
    }

    /**
     * forMap makes the callback's first argument the entry value; for a set it is the key.
     */
    static final Callable createForEachFunction(boolean forMap, Iterator<java.util.Map.Entry<Object, Object>> iterator, Scriptable parent) {
        return JsInitializer.initBaseFunctionProto(new CollectionForEachFunction(iterator, forMap, parent), parent);
    }

    /**
     * The returned function takes a new iterator from its this object on every call, whereas
     * createIterator is handed one fixed iterator.
     */
    static final BaseFunction createIteratorFunction(boolean withKey, boolean withValue, boolean forSet, Scriptable parent) {
        return new IteratorFunction(withKey, withValue, forSet, parent);
    }

    private abstract static class CollectionIterator extends ES6Iterator {

        /**
         * withKey and withValue together decide the shape of each step's result, as laid out in
         * nextValue.
         */
        final boolean withKey;
        final boolean withValue;
        /**
         * Advanced by both isDone, through hasNext, and nextValue; once exhausted the iterator
         * stays done.
         */
        final Iterator<java.util.Map.Entry<Object, Object>> iterator;

        public CollectionIterator(boolean withKey, boolean withValue, Iterator<java.util.Map.Entry<Object, Object>> iterator, Scriptable parent, String tag) {
            super(parent, tag);
            this.withKey = withKey;
            this.withValue = withValue;
            this.iterator = iterator;
        }

        /**
         * Leaves both flags false and the iterator null, so only instances made by the other
         * constructor have entries to step through.
         */
        public CollectionIterator() {
            withKey = false;
            withValue = false;
            iterator = null;
        }

        @Override
        protected boolean isDone(Context context, Scriptable scope) {
            // Done as soon as the underlying Java iterator has no more entries.
            return !iterator.hasNext();
        }

        @Override
        protected Object nextValue(Context context, Scriptable scope) {
            // Each call consumes exactly one entry.
            final java.util.Map.Entry<Object, Object> entry = iterator.next();
            final Object key = entry.getKey();
            final Object value = entry.getValue();

            // The flags map to results as follows: (false, false) gives the key, (false, true)
            // gives the value, (true, false) gives a two-element [key, value] array built in the
            // scope's context, and (true, true) gives [key, key].
            if (withKey) {
                if (withValue) {
                    return JavaScriptContext.getJavaScriptContext(scope).newArray(new Object[] {key, key});
                } else {
                    return JavaScriptContext.getJavaScriptContext(scope).newArray(new Object[] {key, value});
                }
            } else {
                if (withValue) {
                    return value;
                } else {
                    return key;
                }
            }
        }
    }

    public static final class MapIterator extends CollectionIterator {
        public MapIterator(boolean withKey, boolean withValue, Iterator<java.util.Map.Entry<Object, Object>> iterator, Scriptable parent) {
            super(withKey, withValue, iterator, parent, "MapIterator");
        }

        public MapIterator() {
        }

        /**
         * Installs the prototype of an iterator class in the scope under the given tag.
         */
        public static void initPrototype(ScriptableObject scope, boolean sealed, IdScriptableObject prototype, String tag) {
            init(scope, sealed, prototype, tag);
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
        public SetIterator(boolean withKey, boolean withValue, Iterator<java.util.Map.Entry<Object, Object>> iterator, Scriptable parent) {
            super(withKey, withValue, iterator, parent, "SetIterator");
        }

        public SetIterator() {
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

        private final Iterator<java.util.Map.Entry<Object, Object>> iterator;
        private final boolean forMap;
        private final Scriptable parent;

        private CollectionForEachFunction(Iterator<java.util.Map.Entry<Object, Object>> iterator, boolean forMap, Scriptable parent) {
            this.iterator = iterator;
            this.forMap = forMap;
            this.parent = parent;
        }

        /**
         * Returns null once the entries run out; otherwise returns the callback arguments
         * (element, key, parent), where element is the value for a map and the key for a set, so a
         * map entry 1→'a' gives ('a', 1, map) when Map passes itself as parent.
         */
        @Override
        protected Object[] nextArgs(int index) {
            if (!iterator.hasNext()) {
                return null;
            }
            final java.util.Map.Entry<Object, Object> entry = iterator.next();
            final Object key = entry.getKey();
            final Object value = entry.getValue();
            return new Object[] {forMap ? value : key, key, parent};
        }
    }

    private static final class IteratorFunction extends BaseFunction {

        private final boolean withKey;
        private final boolean withValue;
        private final boolean forSet;

        public IteratorFunction(boolean withKey, boolean withValue, boolean forSet, Scriptable parent) {
            this.withKey = withKey;
            this.withValue = withValue;
            this.forSet = forSet;
            ScriptRuntime.setFunctionProtoAndParent(this, parent);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // A this object that is not a Java Iterable, such as an entries.call({}) on a plain
            // object, raises a TypeError naming the expected collection.
            if (!(thisObj instanceof Iterable)) {
                throw ScriptRuntime.typeError("'this' is not a " + (forSet ? "Set" : "Map"));
            }
            // Each call takes a fresh Java iterator from this and so starts from the first entry;
            // the cast relies on the Iterable yielding Map.Entry objects, as Map's iterator does.
            return createIterator(withKey, withValue, ((Iterable<java.util.Map.Entry<Object, Object>>) thisObj).iterator(), scope, forSet);
        }
    }

    /**
     * Whether a script value can be read as a list: an object with a Symbol.iterator method, or
     * one with a numeric length.
     */
    public static boolean isIterableOrArrayLike(Object value) {
        if (!(value instanceof Scriptable)) {
            return false;
        }
        final Scriptable object = (Scriptable) value;
        // Symbol.iterator is checked first; a plain object with length 0 still counts as
        // list-like.
        return ScriptableObject.getProperty(object, SymbolKey.ITERATOR) instanceof Callable
                || ScriptableObject.getProperty(object, "length") instanceof Number;
    }

    /**
     * The elements of an iterable script value in iteration order, else of an array-like one by
     * index; any other value gives an empty list. Iterators are created in scope; thisObj is the
     * object the list is read for.
     */
    public static List<Object> toList(Object value, Context cx, Scriptable scope, Scriptable thisObj) {
        final List<Object> list = new ArrayList<>();
        if (!(value instanceof Scriptable)) {
            return list;
        }
        final Scriptable object = (Scriptable) value;
        // An iterable takes precedence over a length property, so a script array is read through
        // its iterator rather than by index.
        if (ScriptableObject.getProperty(object, SymbolKey.ITERATOR) instanceof Callable) {
            // try-with-resources closes the iterator wrapper both when the loop finishes and when
            // reading an element throws.
            try (IteratorLikeIterable iterable = new IteratorLikeIterable(cx, scope, ScriptRuntime.callIterator(object, cx, scope))) {
                for (final Object element : iterable) {
                    list.add(element);
                }
            }
        } else if (ScriptableObject.getProperty(object, "length") instanceof Number) {
            // longValue truncates length, so 2.7 reads indexes 0 and 1, while zero or a negative
            // length adds nothing.
            final long length = ((Number) ScriptableObject.getProperty(object, "length")).longValue();
            for (int i = 0; i < length; i++) {
                final Object element = ScriptableObject.getProperty(object, i);
                // Missing indexes become undefined rather than NOT_FOUND, so {length: 2, 0: 'a'}
                // yields ['a', undefined].
                list.add(element == Scriptable.NOT_FOUND ? Undefined.instance : element);
            }
        }
        return list;
    }
}
