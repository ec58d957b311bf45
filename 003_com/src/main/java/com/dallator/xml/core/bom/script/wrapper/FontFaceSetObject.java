/*
 * Wraps a FontFaceSet for Rhino. Names starting with "ready" give a promise resolved with the
 * set's getReady value. Names starting with "load" give a function that runs getLoad and returns a
 * promise of the result. Any other name is read from the set's own property values first and then
 * through the normal lookup.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.xml.core.bom.Promise;
import com.dallator.xml.core.bom.script.JsInitializer;
import com.dallator.xml.core.model.dom.html.FontFaceSet;

/**
 * A js "wrapper" that passes any unknown property to the wrapped FontFaceSet
 */
public class FontFaceSetObject extends NativeJavaObjectExt {

    public FontFaceSetObject(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    @Override
    public Object get(String name, Scriptable scope) {
        // This is a prefix match, checked before "load" and before any property value, and each
        // read makes a new promise.
        if (name.startsWith("ready")) {
            return Promise.jsStaticFunction_resolve(Context.getCurrentContext(), scope, new Object[]{
                ((FontFaceSet) javaObject).getReady()}, null);
        } else if (name.startsWith("load")) {
            // The function resolves and rejects with the scope from the get call, not the scope of
            // the later call.
            return JsInitializer.initBaseFunctionProto(new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
                    FontFaceSet set;
                    try {
                        // Any exception from getLoad is printed and turned into a promise rejected
                        // with a TypeError, so the script never sees a thrown error.
                        set = ((FontFaceSet) javaObject).getLoad(args);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return Promise.jsStaticFunction_reject(cx, scope, new Object[]{
                            ScriptRuntime.constructError("TypeError", "todo")}, null);
                    }
                    Object value = Context.javaToJS(set, this);
                    return Promise.jsStaticFunction_resolve(Context.getCurrentContext(), scope, new Object[]{value},
                            null);
                }
            }, scope);
        } else {
            // Non-null values are converted with javaToJS; null falls back to the normal member
            // lookup.
            Object value = ((FontFaceSet) javaObject).getPropertyValue(name);
            if (value != null) {
                return Context.javaToJS(value, this);
            }
            return super.get(name, scope);
        }
    }

}
