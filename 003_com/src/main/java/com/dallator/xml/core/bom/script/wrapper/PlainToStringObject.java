/*
 * Wraps Java objects whose script string form is the wrapped object's own toString instead of an
 * [object Name] tag.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Scriptable;

public class PlainToStringObject extends NativeJavaObjectExt
{
    public PlainToStringObject(Scriptable scriptable, Object o, Class<?> c, boolean b)
    {
        super(scriptable, o, c, b);
    }

    public PlainToStringObject(Scriptable scriptable, Object o, Class<?> c)
    {
        super(scriptable, o, c);
    }

    public PlainToStringObject()
    {
        super();
    }

    @Override
    protected String objectTag()
    {
        // getDefaultValue uses this text for string hints, so String(obj) and obj.toString() both
        // give it.
        return unwrap().toString();
    }
}
