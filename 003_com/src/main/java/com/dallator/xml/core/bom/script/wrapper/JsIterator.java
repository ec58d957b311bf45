/*
 * Builds script functions that make Java-backed array-like objects iterable: an @@iterator
 * function that yields a value iterator, and a forEach function that visits each index. Both are
 * offered only when the object's length property is a Number. Otherwise NOT_FOUND is returned, so
 * the caller reports the property as missing.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Callable;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.NativeArrayIterator;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.util.CollectionUtils;

public class JsIterator
{

    public static final String ITERATOR_NAME = "@@iterator";
    public static final String NEXT = "next";
    public static final String VALUE = "value";
    public static final String DONE = "done";

    public static final String FOR_EACH_NAME = "forEach";

    public static final String LENGTH = "length";

    /**
     * For example, an object whose length is 3 gets an iterator function, while one with no length
     * or a string length gets NOT_FOUND.
     */
    public static Object createIterator(Scriptable s)
    {
        if (hasLength(s))
        {
            return new IteratorFunction(s);
        }
        return UniqueTag.NOT_FOUND;
    }

    private final static class IteratorFunction extends BaseFunction
    {
        private final Scriptable target;

        private IteratorFunction(Scriptable target)
        {
            this.target = target;
            // Parented to the target's top-level scope so the function carries the standard
            // Function prototype.
            ScriptRuntime.setFunctionProtoAndParent(this, ScriptableObject.getTopLevelScope(target));
        }

        @Override
        public Object call(Context ctx, Scriptable scope, Scriptable scriptable, Object[] objects)
        {
            // Each call returns a fresh iterator over the captured target's values; the call's
            // this value and arguments are ignored.
            return new NativeArrayIterator(scope, target, NativeArrayIterator.ARRAY_ITERATOR_TYPE.VALUES);
        }
    }

    public static Object createForEach(Scriptable s)
    {
        if (hasLength(s))
        {
            return new ArrayLikeForEachFunction(s);
        }
        return UniqueTag.NOT_FOUND;
    }

    public static abstract class ForEachFunction extends BaseFunction
    {
        @Override
        public Object call(Context ctx, Scriptable scope, Scriptable scriptable, Object[] objects)
        {
            // Without a callable first argument, nothing is visited and undefined is returned. A
            // second argument is used as this only when it is a Scriptable; otherwise the forEach
            // receiver is used.
            if (!CollectionUtils.isNullOrEmpty(objects) && objects[0] instanceof Callable)
            {
                Callable fn = (Callable) objects[0];
                Object _this = scriptable;
                if (objects.length > 1 && objects[1] instanceof Scriptable)
                {
                    _this = (Scriptable) objects[1];
                }
                int i = 0;
                Object[] props;
                while ((props = nextArgs(i++)) != null)
                {
                    fn.call(ctx, scope, (Scriptable) _this, props);
                }
            }
            return Undefined.instance;
        }

        protected abstract Object[] nextArgs(int i);
    }

    private final static class ArrayLikeForEachFunction extends ForEachFunction
    {
        private final Scriptable s;
        private final int l;

        private ArrayLikeForEachFunction(Scriptable s)
        {
            this.s = s;
            // Length is read once here, so elements added later are not visited. A length that
            // cannot be read as a Number becomes -1, and then nothing is visited.
            this.l = JsIterator.getLength(s);
            ScriptRuntime.setFunctionProtoAndParent(this, s);
        }

        @Override
        protected Object[] nextArgs(int i)
        {
            // The arguments match Array.prototype.forEach: value, index, object. With length 2,
            // the callback gets (s[0], 0, s) and then (s[1], 1, s), and index 2 returns null,
            // which ends the loop.
            return i >= l ? null : new Object[] { ScriptableObject.getProperty(s, i), i, s };
        }
    }

    private static boolean hasLength(Scriptable s)
    {
        return s != null && getLengthProperty(s) instanceof Number;
    }

    private static final int getLength(Scriptable s)
    {
        int l = -1;
        try
        {
            l = ((Number) getLengthProperty(s)).intValue();
        }
        catch (Exception ignored)
        {
        }
        return l;
    }

    private static Object getLengthProperty(Scriptable s)
    {
        return ScriptableObject.getProperty(s, LENGTH);
    }
}
