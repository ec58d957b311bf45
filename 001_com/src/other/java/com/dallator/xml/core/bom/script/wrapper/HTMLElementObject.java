/*
 * Wraps an HTML DOM element for scripts, changing two kinds of property read on top of the
 * inherited lookup. A getAttribute read yields a function that returns null when the element lacks
 * the named attribute and otherwise delegates to the original function. Reads of nodeName or
 * tagName come back upper-cased.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.xml.core.bom.script.JavaScriptContext;

import org.w3c.dom.html.HTMLElement;

public class HTMLElementObject extends NodeObject {

    public HTMLElementObject() {
    }

    public HTMLElementObject(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    public HTMLElementObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
        super(scope, javaObject, staticType, isAdapter);
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object object;
        object = super.get(name, start);
        // The wrapper is built only when the inherited lookup gave a Function, so a missing or
        // non-function value passes through unchanged.
        if (name.equals("getAttribute") && (object instanceof Function)) {
            final Object result = object;
            object = new BaseFunction() {
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // Null is returned only when the first argument is a String and the unwrapped
                    // receiver is an HTMLElement without that attribute; no arguments or a
                    // non-string name go straight to the original function.
                    if (args.length > 0) {
                        if ((args[0] instanceof String)) {
                            Object javaObject = JavaScriptContext.unwrap(thisObj);
                            if (javaObject instanceof HTMLElement) {
                                if (!((HTMLElement) javaObject).hasAttribute((String) args[0])) {
                                    return null;
                                }
                            }
                        }
                    }
                    return ((Function) result).call(cx, scope, thisObj, args);
                }

                public Object get(String name, Scriptable start) {
                    // toString yields function-like text that embeds the original function's own
                    // text inside a block comment.
                    if (name.equals("toString")) {
                        return new BaseFunction() {
                            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                                return "function getAttribute() {/*\n" + result.toString() + "*/}\n";
                            }
                        };
                    } else {
                        return super.get(name, start);
                    }
                }
            };
        } else if ((name.equals("nodeName") || (name.equals("tagName"))) && (object instanceof String)) {
            // For example "div" becomes "DIV"; non-string values are left as they are.
            object = ((String) object).toUpperCase();
        }

        return object;
    }

}
