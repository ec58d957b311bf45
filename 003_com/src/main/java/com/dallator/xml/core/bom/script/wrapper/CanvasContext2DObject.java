/*
 * Wraps a CanvasContext2D for Rhino and swaps its getLineDash member for a script function that
 * returns a JavaScript array instead of a Java float array; all other members pass through
 * unchanged.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsInitializer;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.replacedElements.canvas.g2d.CanvasContext2D;

public class CanvasContext2DObject extends NativeJavaObjectExt {

    public CanvasContext2DObject(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    @Override
    public Object get(final String name, Scriptable scope) {

        // Provide a JS array of numbers instead of a Java array.
        final Object ret = super.get(name, scope);
        // The swap happens only when the normal lookup found a function, and a new function object
        // is built on each read.
        if (name.equals("getLineDash") && ret instanceof Function) {
            final BaseFunction fun = new BaseFunction() {

                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {

                    // Get Context2D.
                    final CanvasContext2D ctx = (CanvasContext2D) JsToolkit.<Object>unwrap(thisObj);

                    // Get dashArray and box it manually.
                    final float[] nv = ctx.getLineDash();
                    // Each float is boxed one by one, e.g. {5f, 3f} becomes Float[]{5.0, 3.0},
                    // which newArray turns into the script array [5, 3]; an empty dash gives an
                    // empty array.
                    final Float[] na = new Float[nv.length];
                    for (int i = 0; i < na.length; i++) {
                        na[i] = nv[i];
                    }

                    return JavaScriptContext.getJavaScriptContext(scope).newArray(na);
                }

            };
            return JsInitializer.initBaseFunctionProto(fun, scope);

        } else {
            return ret;
        }
    }

}
