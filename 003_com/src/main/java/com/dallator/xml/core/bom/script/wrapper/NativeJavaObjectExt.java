/*
 * Extends Rhino's Java object wrapper with the DOM-like behaviour that the other wrappers build
 * on. String conversion gives an [object Name] tag derived from the wrapped class and its W3C
 * interfaces. Writes go to the native Java member when one exists, and otherwise become dynamic
 * fields kept by the JavaScriptContext for this wrapper. Reads look at those fields first, then
 * native members, then prototype overrides, then fallbacks for iteration, forEach, hasOwnProperty
 * and toLocaleString. Indexed reads fall back to item(index), and methods with optional IDL
 * parameters are wrapped to pad missing arguments with nulls.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSObject;
import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Callable;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeJavaObject;
import com.dallator.mozilla.javascript.RhinoException;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.mozilla.javascript.WrappedException;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsInitializer;
import com.dallator.xml.core.bom.script.annotations.IdlParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.DOMException;

public class NativeJavaObjectExt extends NativeJavaObject
{

    /**
     * A name with this prefix asks get for the native member under the rest of the name, skipping
     * the prototype preference; ProtoRedirFun builds such names.
     */
    private static final String PROTO_REDIR_PREFIX = "__ro_proto_redir_fun__";

    public NativeJavaObjectExt(Scriptable scriptable, Object o, Class<?> c, boolean b)
    {
        super(scriptable, o, c, b);
    }

    public NativeJavaObjectExt(Scriptable scriptable, Object o, Class<?> c)
    {
        super(scriptable, o, c);
    }

    public NativeJavaObjectExt()
    {
        super();
    }

    @Override
    public String toString()
    {
        return getDefaultValue(ScriptRuntime.StringClass).toString();
    }

    @Override
    public Object getDefaultValue(Class<?> hint)
    {
        Object value = super.getDefaultValue(hint);
        // Only a string default is replaced by the tag; other hints pass through as the superclass
        // gives them.
        if (value instanceof String)
        {
            return objectTag();
        }
        else
        {
            return value;
        }
    }

    protected String objectTag()
    {
        String baseName = wrappedClassName();
        return "[object " + stripImplSuffixes(baseName) + "]";
    }

    /**
     * Names the wrapped object after the first W3C interface whose simple name appears, ignoring
     * case, in its class's simple name. It checks the interfaces each class declares directly,
     * from the concrete class upward. For NodeListImpl implementing NodeList, "nodelistimpl"
     * contains "nodelist", so NodeList is used.
     */
    private String wrappedClassName()
    {
        Object jo = this.unwrap();
        Class<?> cls = jo.getClass();
        String baseName = cls.getSimpleName().toLowerCase();
        Class<?> a = cls;
        while (a != Object.class)
        {
            for (Class<?> i : a.getInterfaces())
            {
                String simpleName = i.getSimpleName();
                if ((i.getName().startsWith("org.w3c.") || i.getName().startsWith("com.dallator.w3c.")) && baseName.contains(simpleName.toLowerCase()))
                {
                    if (simpleName.equals("Element"))
                    {
                        String concreteName = cls.getSimpleName();
                        if (concreteName.startsWith("HTML") && concreteName.endsWith("ElementImpl"))
                        {
                            // baseName is as long as concreteName, so this drops the trailing
                            // Impl: HTMLDivElementImpl gives HTMLDivElement instead of the generic
                            // Element.
                            return concreteName.substring(0, baseName.length() - 4);
                        }
                    }
                    return simpleName;
                }
            }
            a = a.getSuperclass();
        }
        String simpleName = cls.getSimpleName();
        // With no matching interface, the class's simple name is used. CSS objects get a CSS
        // prefix unless the name already starts with CSS in any case.
        if ((jo instanceof CSSObject || jo instanceof AbstractCSSNode) && !simpleName.toUpperCase().startsWith("CSS"))
        {
            simpleName = "CSS" + simpleName;
        }
        return simpleName;
    }

    /**
     * Removes the suffixes Ext, Impl, Wrapper and Object in that order, each only if at least two
     * characters remain. SVGNodeObjectImpl loses Impl and then Object, giving SVGNode.
     */
    private String stripImplSuffixes(String aString)
    {
        String s = aString;
        if (s.length() > 4 && s.endsWith("Ext"))
        { // Strip "Ext", e.g. CSSDocumentExt
            s = s.substring(0, s.length() - 3);
        }
        if (s.length() > 5 && s.endsWith("Impl"))
        { // Strip "Impl", e.g.
            // NodeListImpl
            s = s.substring(0, s.length() - 4);
        }
        if (s.length() > 8 && s.endsWith("Wrapper"))
        { // Strip
            // "Wrapper", e.g.
            // NodeListWrapper
            s = s.substring(0, s.length() - 7);
        }
        if (s.length() > 7 && s.endsWith("Object"))
        { // Strip
            // "Object",
            // e.g.
            // SVGNodeObject
            s = s.substring(0, s.length() - 6);
        }
        return s;
    }

    @Override
    public void put(int index, Scriptable start, Object value)
    {
        // Indexed writes never reach a native member; they always go to the dynamic field store.
        this.putIndexed(index, start, value);
    }

    protected void putIndexed(int i, Scriptable start, Object value)
    {
        storeDynamicField(i, value);
    }

    @Override
    public void put(String name, Scriptable start, Object value)
    {
        // put named property, prioritise native implementation
        if (super.has(name, start) || super.get(name, start) != UniqueTag.NOT_FOUND)
        { // don't even attempt setting the native
            // property unless it's available
            try
            {
                super.put(name, start, value);
                return;
            }
            catch (RhinoException ex)
            { // some natively implemented functionality may throw an
                // exception; only DOM exceptions are rethrown
                Throwable x = ex;
                // The cause is unwrapped through any chain of WrappedException to look for a
                // DOMException. Any other failure is swallowed, and the value is then stored as a
                // dynamic field below.
                while (x instanceof WrappedException)
                {
                    x = ((WrappedException) x).getWrappedException();
                }
                if (x instanceof DOMException)
                {
                    throw ex;
                }
            }
        }
        try
        {
            // Subclasses can override putSpecific; any exception it throws reaches script as a
            // runtime error.
            this.putSpecific(name, start, value);
        }
        catch (Exception ex)
        {
            throw Context.throwAsScriptRuntimeEx(ex);
        }
    }

    protected void putSpecific(String name, Scriptable start, Object value)
    {
        storeDynamicField(name, value);
    }

    private void storeDynamicField(Object name, Object value)
    {
        // Without a JavaScriptContext, the write is dropped without an error.
        JavaScriptContext jsc = JavaScriptContext.getJavaScriptContext(this);
        if (jsc != null)
        {
            jsc.setDynamicField(name, this, value);
        }
    }

    @Override
    public Object get(int index, Scriptable start)
    {
        // A dynamic field stored for this index wins. Undefined.instance means there is none, and
        // a null start is replaced by this wrapper.
        Object predefinedObject = getIndexed(index, scopeOrSelf(start));
        if (predefinedObject != Undefined.instance)
        {
            return predefinedObject;
        }
        else
        {
            // Falls back to the native item method, so list-like Java objects answer obj[i] with
            // item(i). A null result or any exception from it gives undefined.
            Object item = super.get("item", start);
            if (item instanceof Function)
            {
                // fall back to item(index)
                try
                {
                    Object value = JavaScriptContext.getJavaScriptContext(this).invokeFunction((Function) item, start, start, index);
                    if (value != null)
                    {
                        return value;
                    }
                }
                catch (Exception ex)
                {
                }
            }
            return Undefined.instance;
        }
    }

    protected Object getIndexed(int i, Scriptable start)
    {
        return getDynamicField(i);
    }

    @Override
    public Object get(String name, Scriptable start)
    {
        return get(name, start, false);
    }

    public Object get(String name, Scriptable start, boolean isProto)
    {
        String baseName = name;
        // A prefixed name is looked up without its prefix and skips the prototype preference
        // below, so the native member itself is returned.
        boolean isRedir = baseName.startsWith(PROTO_REDIR_PREFIX);
        if (isRedir)
        {
            baseName = baseName.substring(PROTO_REDIR_PREFIX.length());
        }
        // handle commonly used functions here
        if (NativeJavaObjectFunctions.TO_STRING_NAME.equals(baseName))
        {
            // A new toString function is returned on every read, ahead of any native or dynamic
            // toString, and it yields the object tag.
            return JsInitializer.initBaseFunctionProto(new NativeJavaObjectFunctions.toStringFunction(this), start);
        }
        // first try if dynamic fields exist
        if (!isProto)
        {
            // isProto skips dynamic fields, so redirected calls reach the Java member even if
            // script stored a field with the same name.
            Object dynamicField = getNamed(baseName, scopeOrSelf(start));
            if (dynamicField != Undefined.instance)
            {
                return dynamicField;
            }
        }
        Object result = super.get(baseName, start);
        if (result == UniqueTag.NOT_FOUND)
        { // still not found? try special cases
            // These fallbacks apply only when the native lookup found nothing. Iterator and
            // forEach still give NOT_FOUND for objects without a numeric length.
            if (JsIterator.ITERATOR_NAME.equals(baseName))
            {
                return JsIterator.createIterator(this);
            }
            if (JsIterator.FOR_EACH_NAME.equals(baseName))
            {
                return JsIterator.createForEach(this);
            }
            if (NativeJavaObjectFunctions.HAS_OWN_PROPERTY_NAME.equals(baseName))
            {
                return JsInitializer.initBaseFunctionProto(new NativeJavaObjectFunctions.hasOwnPropertyFunction(this), start);
            }
            if (NativeJavaObjectFunctions.TO_LOCALE_STRING_NAME.equals(baseName))
            {
                return get(NativeJavaObjectFunctions.TO_STRING_NAME, start);
            }
        }
        else if (!isRedir && getPrototype() != null)
        { // prefer properties defined on the prototype
            // A non-null, defined value on the prototype overrides a native member of the same
            // name, so script can replace Java methods through the prototype.
            Object protoResult = ScriptableObject.getProperty(getPrototype(), baseName);
            if (protoResult != null && protoResult != Undefined.instance && protoResult != Scriptable.NOT_FOUND)
            {
                return protoResult;
            }
        }
        // Functions are wrapped for optional IDL arguments; anything else, including NOT_FOUND,
        // passes through unchanged.
        return withOptionalArgs(baseName, result, start);
    }

    /**
     * A function that forwards a call to the native member of the same name on its this value,
     * using the redirect prefix.
     */
    public static final class ProtoRedirFun extends BaseFunction
    {
        private final String name;
        private final Scriptable scope;

        public ProtoRedirFun(String name, Scriptable scope)
        {
            this.name = name;
            this.scope = scope;
        }

        @Override
        public Object call(Context ctx, Scriptable scope, Scriptable scriptable, Object[] objects)
        {
            // When called with the captured scope as this, it does nothing and returns undefined.
            if (scriptable == this.scope)
            {
                return Undefined.instance;
            }
            String realName = PROTO_REDIR_PREFIX + name;
            // For these wrappers, get is asked with isProto true, so dynamic fields are skipped as
            // well; other objects are read through the prefixed property.
            Callable realFun = scriptable instanceof NativeJavaObjectExt
                               ? (Callable) ((NativeJavaObjectExt) scriptable).get(realName, scriptable, true)
                               : (Callable) ScriptableObject.getProperty(scriptable, realName);
            return realFun.call(ctx, scope, scriptable, objects);
        }

        @Override
        public String getFunctionName()
        {
            return name;
        }

        @Override
        public String toString()
        {
            return name + "RoPrototypeRedirectFunction";
        }

    }

    /**
     * Rhino matches a Java method only by its exact argument count: a call that leaves out the
     * optional arguments of a prototype interface method (IdlParams nonOptionalCount) is completed
     * with nulls up to the Java method's parameter count.
     */
    private Object withOptionalArgs(String name, Object result, Scriptable scope)
    {
        if (!(result instanceof Function))
        {
            return result;
        }
        // {required count, Java parameter count}, per class and name
        final int[] counts = OPTIONAL_ARGS.computeIfAbsent(javaObject.getClass().getName() + '#' + name, k -> optionalArgs(javaObject.getClass(), name));
        // A negative required count means no annotated method has this name; a required count at
        // or above the parameter count means nothing is optional.
        if (counts[0] < 0 || counts[0] >= counts[1])
        {
            return result;
        }
        final Function function = (Function) result;
        return JsInitializer.initBaseFunctionProto(new BaseFunction()
        {
            @Override
            public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args)
            {
                // For example, with 1 required of 3 parameters, a call with one argument is padded
                // to (a, null, null). Calls with no arguments, or with three or more, are passed
                // unchanged.
                return function.call(cx, callScope, thisObj, args.length >= counts[0] && args.length < counts[1] ? Arrays.copyOf(args, counts[1]) : args);
            }
        }, scope);
    }

    private static final Map<String, int[]> OPTIONAL_ARGS = new ConcurrentHashMap<>();

    /**
     * Searches the declared methods of each class, up to and including Object, plus all public
     * methods of the interfaces each class implements. It takes the largest nonOptionalCount and
     * the largest parameter count over every matching annotated method, and these two may come
     * from different overloads.
     */
    private static int[] optionalArgs(Class<?> cls, String name)
    {
        int required = -1;
        int paramCount = 0;
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
        {
            List<Method> methods = new ArrayList<>(Arrays.asList(c.getDeclaredMethods()));
            for (Class<?> i : c.getInterfaces())
            {
                methods.addAll(Arrays.asList(i.getMethods()));
            }
            for (Method m : methods)
            {
                IdlParams idl = m.getName().equals(name) ? m.getAnnotation(IdlParams.class) : null;
                if (idl != null && !idl.nonIdl() && !m.isVarArgs())
                {
                    required = Math.max(required, idl.nonOptionalCount());
                    paramCount = Math.max(paramCount, m.getParameterCount());
                }
            }
        }
        return new int[] { required, paramCount };
    }

    protected Object getNamed(String name, Scriptable start)
    {
        return getDynamicField(name);
    }

    private Object getDynamicField(Object i)
    {
        JavaScriptContext jsc = JavaScriptContext.getJavaScriptContext(this);
        return jsc != null ? jsc.getDynamicField(i, this) : Undefined.instance;
    }

    @Override
    public boolean has(int index, Scriptable start)
    {
        // True when a dynamic field or item(index) gives a defined value, or when the superclass
        // reports the index.
        return get(index, start) != Undefined.instance || super.has(index, start);
    }

    @Override
    public boolean has(String name, Scriptable start)
    {
        // Anything get returns other than NOT_FOUND counts, so dynamic fields and the toString,
        // forEach and iterator fallbacks make this true.
        return super.has(name, start) || get(name, start) != UniqueTag.NOT_FOUND;
    }

    /**
     * An undefined dynamic field reads as absent, so a later indexed get falls through to
     * item(index) again.
     */
    @Override
    public void delete(int index)
    {
        // deleting stores undefined
        put(index, null, Undefined.instance);
    }

    /**
     * A name the native object has is set to undefined on the Java side through put. Other names
     * get an undefined dynamic field, which get treats as absent.
     */
    @Override
    public void delete(String name)
    {
        // deleting stores undefined
        put(name, null, Undefined.instance);
    }

    /**
     * Index ids come before member ids. For example, length 3 gives 0, 1, 2 followed by the
     * members. The bean property "class" (from getClass) is left out: the sandbox refuses to hand
     * java.lang.Class to scripts, so reading every listed id would fail.
     */
    @Override
    public Object[] getIds()
    {
        Object[] ids = java.util.Arrays.stream(super.getIds()).filter(id -> !"class".equals(id)).toArray();
        // Index ids are added only when getItemCount is positive; -1 and 0 add none.
        int itemCount = getItemCount();
        if (itemCount > 0)
        {
            Object[] newIds = new Object[itemCount + ids.length];
            for (int i = 0; i < itemCount; i++)
            {
                newIds[i] = i;
            }
            System.arraycopy(ids, 0, newIds, itemCount, ids.length);
            ids = newIds;
        }
        return ids;
    }

    /**
     * Return the number of available items or <code>-1</code> if not supported
     */
    protected int getItemCount()
    {
        // Needs both a native item function and a numeric length; a negative length also gives -1.
        Object item = super.get("item", null);
        if (item instanceof Function)
        {
            Object lengthObj = super.get("length", null);
            if (lengthObj instanceof Number)
            {
                int length = ((Number) lengthObj).intValue();
                return length >= 0 ? length : -1;
            }
        }
        return -1;
    }

    private Scriptable scopeOrSelf(Scriptable scriptable)
    {
        return scriptable != null ? scriptable : this;
    }
}
