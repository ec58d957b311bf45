/*
 * Gives Rhino scriptable subclasses helpers that turn Java values into script objects through the
 * JavaScriptContext bound to this object, and turn script values back through JsToolkit.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsToolkit;

public abstract class WrappingScriptableObject extends ScriptableObject
{
    protected Object wrap(final Object java)
    {
        return wrap(java, null);
    }

    protected Object wrap(final Object java, final Scriptable scope)
    {
        // A null scope falls back to this object, so the one-argument wrap always scopes results
        // to this object.
        return JavaScriptContext.getJavaScriptContext(this).wrapIntoObject(java, scope != null ? scope : this);
    }

    protected Object unwrap(final Object js)
    {
        return JsToolkit.unwrap(js);
    }
}
