/*
 * Gives array-like script objects, those whose length property reads as a Number, an iterator
 * function and a forEach function. createIterator and createForEach return NOT_FOUND for any other
 * object, so the lookup carries on as if the property were absent. The iterator function hands out
 * a NativeArrayIterator over the wrapped object. forEach reads the length once when it is created,
 * then calls the callback with value, index and object for each index below that length.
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
import com.dallator.util.ArrayUtil;

/**
 * 
 * Adds support for iteration operations in Javascript to Java-Classes.
 *
 */
public class JsIterator {
    
    
    public static final String ITERATOR_NAME = "@@iterator", NEXT = "next", VALUE = "value", DONE = "done";
    
    public static final String FOR_EACH_NAME = "forEach", LENGTH = "length";
    
    
    public static Object createIterator(Scriptable javaToJs) {
        if (hasLengthProperty(javaToJs))
            return new IteratorFunction(javaToJs);
        else
            return UniqueTag.NOT_FOUND;
    }
    
    private static final class IteratorFunction extends BaseFunction {
        
        private final Scriptable array;
        
        private IteratorFunction(Scriptable array) {
            this.array = array;
            // Gives the function the top-level scope's Function prototype and parent, so script
            // code can treat it like an ordinary function.
            ScriptRuntime.setFunctionProtoAndParent(this, ScriptableObject.getTopLevelScope(array));
        }
        
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Every call builds a fresh iterator, so the returned function can be called again for
            // a new pass.
            return new NativeArrayIterator(scope, array);
        }
    }
    

    public static Object createForEach(Scriptable javaToJs) {
        if (hasLengthProperty(javaToJs))
            return new ArrayLikeForEachFunction(javaToJs);
        else
            return UniqueTag.NOT_FOUND;
    }
    
    /**
     * Subclasses supply the callback arguments for each index and return null to end the loop.
     */
    public static abstract class ForEachFunction extends BaseFunction {
        
        protected abstract Object[] nextArgs(int index);
        
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Without a callable first argument no callback runs and undefined is still returned.
            if (!ArrayUtil.isEmpty(args) && args[0] instanceof Callable) {
                final Callable callback = (Callable) args[0];
                final Scriptable thisObject;
                // A Scriptable second argument becomes the callback's this; otherwise the object
                // forEach was invoked on is used.
                if (args.length > 1 && args[1] instanceof Scriptable)
                    thisObject = (Scriptable) args[1];
                else
                    thisObject = thisObj;
                Object[] nextArgs;
                int i = 0;
                // The index counts up from 0 until nextArgs returns null; callback results are
                // discarded.
                while ((nextArgs = nextArgs(i++)) != null)
                    callback.call(cx, scope, thisObject, nextArgs);
            }
            return Undefined.instance;
        }
        
    }

    private static final class ArrayLikeForEachFunction extends ForEachFunction {
        
        private final Scriptable target;
        private final int length;
        
        private ArrayLikeForEachFunction(Scriptable target) {
            this.target = target;
            // The length is fixed here, so elements added later are not visited; if reading fails
            // the length is -1 and no callback runs.
            length = readLength(target);
            ScriptRuntime.setFunctionProtoAndParent(this, target);
        }
        
        @Override
        protected Object[] nextArgs(int index) {
            if (index >= length)
                return null;
            // Arguments follow forEach order: element value, index, then the object itself.
            return new Object[] { ScriptableObject.getProperty(target, index), index, target };
        }
    }
    
    private static boolean hasLengthProperty(Scriptable javaToJs) {
        // getProperty also searches the prototype chain; a missing length comes back as NOT_FOUND,
        // which is not a Number.
        return javaToJs != null && getLengthProperty(javaToJs) instanceof Number;
    }
    
    private static final int readLength(Scriptable target) {
        // return value to indicate error
        int length = -1;
        try {
            // intValue truncates a fractional length, e.g. 2.7 becomes 2.
            length = ((Number) getLengthProperty(target)).intValue();
        } catch (Exception e) {
            // ignore error and return -1
        }
        return length;
    }
    
    private static Object getLengthProperty(Scriptable target) {
        return ScriptableObject.getProperty(target, LENGTH);
    }
    
}
