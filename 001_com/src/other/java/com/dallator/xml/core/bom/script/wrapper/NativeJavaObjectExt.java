package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeJavaObject;
import com.dallator.mozilla.javascript.RhinoException;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.xml.core.bom.script.JavaScriptContext;

/**
 * Base wrapper that keeps script-added properties as dynamic fields in the JavaScriptContext and
 * shortens class names in string output.
 */
public class NativeJavaObjectExt extends NativeJavaObject {

    public NativeJavaObjectExt(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
        super(scope, javaObject, staticType, isAdapter);
    }

    public NativeJavaObjectExt(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    public NativeJavaObjectExt() {
    }

    public String toString() {
        return simplifyClassName(unwrap().toString());
    }

    public Object getDefaultValue(Class<?> hint) {
        Object value = super.getDefaultValue(hint);
        if (value instanceof String) {
        	return simplifyClassName((String) value);
        }
        return value;
    }

    private String simplifyClassName(String className) {
        // Trims text such as "a.b.FooImpl@1f" to "Foo", but only when the text after the last '@'
        // parses as hex.
        int position = className.lastIndexOf('@');
        if (position > -1) {
            String key = className.substring(position);
            try {
                // Used only as a check; a NumberFormatException leaves the text unchanged.
                Integer.parseInt(className.substring(position + 1), 16);

                className = className.substring(className.lastIndexOf('.') + 1, position);
                // Each length check keeps at least one character, so a name that is only "Impl",
                // "Wrapper" or "Object" is never cut to empty.
                if (className.length() > 5 && className.endsWith("Impl")) {
                    className = className.substring(0, className.length() - 4);
                }
                if (className.length() > 8 && className.endsWith("Wrapper")) {
                    className = className.substring(0, className.length() - 7);
                }
                if (className.length() > 7 && className.endsWith("Object")) {
                    className = className.substring(0, className.length() - 6);
                }
            } catch (NumberFormatException e) {
                // use classname as it is
            }
        }

        return className;
    }

    public void put(int index, Scriptable start, Object value) {
        putSpecific(index, start, value);
    }

    /**
     * Stores an indexed property on the wrapped object. Stores it as a dynamic field by default; subclasses can
     * override this to handle special properties.
     */
    protected void putSpecific(int index, Scriptable start, Object value) {
        // store dynamic field under index
        storeDynamicField(Integer.valueOf(index), value);
    }

    public void put(String name, Scriptable start, Object value) {
        // first try real fields
        Object object = super.get(name, start);
        if (object != UniqueTag.NOT_FOUND) {
            try {
                super.put(name, start, value);
                return;
            } catch (RhinoException e) {
                // ignored, continue using custom implementation
            }
        }

        // then more special access
        putSpecific(name, start, value);
    }

    protected void putSpecific(String name, Scriptable start, Object value) {
        // store dynamic field under name
        storeDynamicField(name, value);
    }

    private void storeDynamicField(Object nameOrIndex, Object value) {
        JavaScriptContext context = JavaScriptContext.getJavaScriptContext(this);
        if (context != null) {
            context.setDynamicField(nameOrIndex, this, value);
        }
    }

    public Object get(int index, Scriptable start) {
        // Dynamic fields take precedence; Undefined means nothing is stored there.
        Object object = getSpecific(index, nonNullScope(start));
        if (object != Undefined.instance) {
            return object;
        }

        // Falls back to calling item(index), so list-like Java objects can be indexed; any error
        // there yields undefined.
        object = super.get("item", start);
        if (object instanceof Function) {
            try {
                return JavaScriptContext.getJavaScriptContext(this).execute((Function) object, start, new Object[]{index});
            } catch (Exception e) {
                // ignored, falls back to undefined
            }
        }

        return Undefined.instance;
    }

    /**
     * Reads an indexed property of the wrapped object before the default lookup. Loads a dynamic field by default;
     * subclasses can override this to handle special properties. Returns Undefined.instance if nothing is found.
     */
    protected Object getSpecific(int index, Scriptable start) {
        return loadDynamicField(Integer.valueOf(index));
    }

    public Object get(String name, Scriptable start) {
        Object object = getSpecific(name, nonNullScope(start));
        if (object != Undefined.instance) {
            return object;
        }

        return super.get(name, start);
    }

    /**
     * Reads a named property of the wrapped object before the default lookup. Loads a dynamic field by default;
     * subclasses can override this to handle special properties. Returns Undefined.instance if nothing is found.
     */
    protected Object getSpecific(String name, Scriptable start) {
        return loadDynamicField(name);
    }

    private Object loadDynamicField(Object nameOrIndex) {
        JavaScriptContext context = JavaScriptContext.getJavaScriptContext(this);
        if (context != null) {
            return context.getDynamicField(nameOrIndex, this);
        }
        return Undefined.instance;
    }

    public boolean has(int index, Scriptable start) {
        // Because get(int) never returns null here, this is always true.
        return (get(index, start) != null) || super.has(index, start);
    }

    public boolean has(String name, Scriptable start) {
        return super.has(name, start) || (get(name, start) != UniqueTag.NOT_FOUND);
    }

    public void delete(int index) {
        // Deleting stores Undefined rather than removing the entry, so later reads see undefined.
        put(index, null, Undefined.instance);
    }

    public void delete(String name) {
        put(name, null, Undefined.instance);
    }

    /**
     * Callers may pass a null start, as delete does, so this wrapper is used as the scope instead.
     */
    private Scriptable nonNullScope(Scriptable start) {
        return start != null ? start : this;
    }

}
