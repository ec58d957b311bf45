/*
 * Converts values between Java and a GraalVM polyglot JavaScript context: toJs wraps host objects
 * in member-exposing proxies, and fromJs and toBytes turn script values back into Java objects,
 * strings and byte arrays. On construction the bridge compiles a JavaScript wrapper for native
 * functions and registers a global prototype object for each proto interface and its chain of
 * first superinterfaces. Wrappers are built by reflection: bean-style accessors become properties,
 * other public methods become lazily created overloaded functions, and each instance is linked
 * through "__proto__" to its interface's wrapped Class. Wrappers are cached weakly per target, and
 * a child bridge shares its parent's caches, so one Java object always maps to one JavaScript
 * object across related bridges.
 */
package com.dallator.xml.core.javascript.bridge;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.proxy.Proxy;
import com.dallator.graalvm.polyglot.proxy.ProxyExecutable;
import com.dallator.graalvm.polyglot.proxy.ProxyInstantiable;
import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;
import com.dallator.util.ReferenceCache;
import com.dallator.util.TextUtils;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.bom.DOMStringMap;
import com.dallator.xml.core.bom.StorageImpl;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.JSName;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.bom.script.annotations.ReturnUndefinedForNull;
import com.dallator.xml.core.javascript.GlobalRegistry;
import com.dallator.xml.core.javascript.ScriptContext;
import com.dallator.xml.core.javascript.ScriptContext2;
import com.dallator.xml.core.javascript.TerminationReason;
import com.dallator.xml.core.javascript.dom.ProtoClassRegistry;
import com.dallator.xml.core.javascript.dom.ProtoElement;
import com.dallator.xml.core.javascript.proxy.property.FieldProperty;
import com.dallator.xml.core.javascript.proxy.property.LazyProperty;
import com.dallator.xml.core.javascript.proxy.property.MethodProperty;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;
import com.dallator.xml.core.javascript.proxy.property.ValueProperty;
import com.dallator.xml.core.javascript.proxy.BlobProxy;
import com.dallator.xml.core.javascript.proxy.CanvasElementProxy;
import com.dallator.xml.core.javascript.proxy.CSSStyleDeclarationProxy;
import com.dallator.xml.core.javascript.proxy.DOMStringMapProxy;
import com.dallator.xml.core.javascript.proxy.DocumentProxy;
import com.dallator.xml.core.javascript.proxy.ElementProxy;
import com.dallator.xml.core.javascript.proxy.NamedNodeMapProxy;
import com.dallator.xml.core.javascript.proxy.NodeProxy;
import com.dallator.xml.core.javascript.proxy.StorageProxy;
import com.dallator.xml.core.javascript.proxy.Uint8ClampedArrayProxy;
import com.dallator.xml.core.javascript.proxy.WindowProxy;
import com.dallator.xml.core.javascript.convert.TypeConverter;
import com.dallator.xml.core.javascript.objects.Blob;
import com.dallator.xml.core.javascript.objects.Window;
import com.dallator.xml.core.javascript.objects.util.JsUtil;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.replacedElements.canvas.g2d.CanvasContext2D;
import com.dallator.xml.replacedElements.canvas.g2d.Uint8ClampedArray;
import com.dallator.dom.html.canvas.webgl.CanvasContextWebGL;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ObjectBridge
{
  public ObjectBridge(final ScriptContext context, final Window window, final ObjectBridge parent, final ScriptContext2 runtime)
  {
    this.context = context;
    this.window = window;
    // Child bridges reuse the parent's caches, so a Java object wrapped through either bridge
    // yields the same JavaScript wrapper.
    this.wrapperMap = parent != null ? parent.wrapperMap : ReferenceCache.createWeak();
    this.proxyCache = parent != null ? parent.proxyCache : new WeakHashMap<>();
    this.runtime = runtime;
    // Every exposed Java function is wrapped by this script: the host callable receives the
    // JavaScript "this" as its first argument, followed by the call's own arguments. When the
    // fallback property has been set and the call's "this" is the window, the fallback object is
    // passed instead. toString is overridden to report a native function carrying the name passed
    // as n.
    wrapFunction = this.context.evaluate("(function wrap(f, n) {" +
        "    let r = function roNativeFunctionWrapper() {" +
        "        let t = this;" +
        "        if (!!roNativeFunctionWrapper.roNativeFunctionWrapperFallbackThis && t == window)" +
        "          t = roNativeFunctionWrapper.roNativeFunctionWrapperFallbackThis;" +
        "        return f.apply(undefined, [t, ...arguments]);" +
        "    };" +
        "    Object.defineProperty(r, '" + FALLBACK_THIS_PROPERTY + "', { value: null, enumerable: false, writable: true });" +
        "    Object.defineProperty(r, 'toString', { value: function() { return 'function ' + n + '() { [native code] }'; }, enumerable: false, writable: true });" +
        "    return r;" +
        "})", "Native Function Wrapper");

    // The registry must exist before the loop below, because registerClass asks it which prototype
    // names are already defined.
    protoRegistry = new GlobalRegistry(context, this, runtime);

    for(final Class<?> protoClass : ProtoClassRegistry.protoClasses)
    {
      Class<?> c = protoClass;
      // Walks from each registered class up its first-interface chain, so the parent prototypes of
      // every proto interface also become globals; other superinterfaces are not followed.
      while(c != null)
      {
        registerClass(c);
        // Only the first declared interface is followed; a class with no interfaces ends the walk.
        c = c.getInterfaces().length > 0 ? c.getInterfaces()[0] : null;
      }
    }
  }

  private void registerClass(Class<?> c)
  {
    // Names the registry already reports as defined are skipped, so interfaces shared by several
    // chains are registered once.
    final String protoName = JsUtil.getProtoInterfaceName(c);
    if(protoRegistry.isDefined(protoName))
      return;
    // collectMembers with proto=true gathers only static fields, static methods and a "prototype"
    // entry. Building the "prototype" entry calls toJs on the class itself, which wraps and caches
    // the interface's instance members.
    final HostObjectProxy prototype = new HostObjectProxy(c, collectMembers(c, true), null, this);
    defineGlobal(protoName, prototype);
  }

  public void defineGlobal(final String name, final HostObjectProxy prototype)
  {
    final Value value;
    // Instantiable prototypes become callable function wrappers so scripts can use them as
    // constructors; any other prototype becomes a plain object holding the same members.
    if(prototype instanceof ProxyInstantiable)
      value = context.newFunctionWrapper(prototype);
    else
      value = context.newObject();

    // Members are copied onto the JavaScript value one by one, so later changes to the proxy's
    // member set do not reach the global.
    for(final Object key : (Collection<?>) prototype.getMemberKeys())
      value.putMember((String) key, prototype.getMember((String) key));
    context.setGlobal(name, value);
    // Called after setGlobal so the context can adjust instanceof for the value that was just
    // registered.
    context.fixInstanceof(value);
  }

  public Object toJs(final Object targetRaw)
  {
    // A Java null or a script null both become the context's null; undefined does not match
    // isNull2, so needsWrapping passes it back unchanged.
    if(isNull2(targetRaw))
      return context.getNullValue();
    else if(!needsWrapping(targetRaw))
      return targetRaw;

    // For an array, the check below tests its component type, so an int[] passes as primitive and
    // a String[] passes through the java.lang.String alternative.
    Class<?> type = targetRaw instanceof Class ? (Class<?>) targetRaw : targetRaw.getClass();
    if(type.isArray())
      type = type.getComponentType();

    // Class objects are allowed only when they are proto interfaces. Other objects must have a
    // primitive component type, be an Iterator, or have a class name that fully matches
    // ALLOWED_CLASS_PATTERN. Anything else stops the script engine with an INITIALIZATION
    // termination.
    if(targetRaw instanceof Class ? !JsUtil.isProtoInterface((Class<?>) targetRaw) :
        !type.isPrimitive() && !ALLOWED_CLASS_PATTERN.matcher(type.getName()).matches() && !(targetRaw instanceof Iterator))
    {
      final String name = type.getName();
      throw runtime.getEngine().terminateWith(TerminationReason.INITIALIZATION, "Illegal JavaScript access to class " + name + " (" + targetRaw + ")");
    }

    // The weak cache keeps wrapper identity stable: passing the same Java object to the script
    // twice yields the same proxy, so identity comparisons in the script hold.
    Object ret = wrapperMap.get(targetRaw);
    if(ret == null)
    {
      ret = wrapObject(targetRaw);
      wrapperMap.put(targetRaw, ret);
    }
    return ret;
  }

  public Value toJsArray(final Object[] array)
  {
    // A null input array yields an empty script array, not null.
    final Value ret = newArray();
    if(array != null)
      for(int i = 0; i < array.length; ++i)
        ret.setArrayElement(i, toJs(array[i]));
    return ret;
  }

  public Value toJsBytes(final byte[] array)
  {
    final Value ret = newArray();
    if(array != null)
      for(int i = 0; i < array.length; ++i)
        ret.setArrayElement(i, toJs(array[i]));
    return ret;
  }

  public Value toJsList(final Collection<?> array)
  {
    final Value ret = newArray();
    if(array != null)
    {
      int i = 0;
      for(final Object it : array)
      {
        // Elements are placed in the collection's iteration order.
        ret.setArrayElement(i++, toJs(it));
      }
    }
    return ret;
  }

  void registerProxy(final HostObjectProxy proxy)
  {
    // The cache key is the proxy's target, so a later proxy for the same target replaces the
    // earlier entry.
    proxyCache.put(proxy.target, proxy);
  }

  // returns JavaScript undefined
  public Value newObject()
  {
    return context.getUndefinedValue();
  }

  public boolean isUndefined(final Object value)
  {
    // A Java null counts as undefined. A polyglot null is told apart from JavaScript null only by
    // its string form "undefined".
    return value == null || (value instanceof Value && ((Value) value).isNull() && value.toString().equals("undefined"));
  }

  public boolean isNull2(final Object value)
  {
    // Same test as isUndefined, but matching the string form "null"; isNullish accepts both kinds.
    return value == null || (value instanceof Value && ((Value) value).isNull() && value.toString().equals("null"));
  }

  public boolean isNullish(final Object value)
  {
    return value == null || (value instanceof Value && ((Value) value).isNull());
  }

  public Value wrapValue(final Object value)
  {
    // Wraps the value in an already-resolved script Promise instead of creating a new object.
    return context.resolvedPromise(value);
  }

  public Value newArray()
  {
    return context.newArray();
  }

  public Window getWindow()
  {
    return window;
  }

  public void throwAsJsError(Throwable e)
  {
    // Unwraps a chain of nested reflective invocation exceptions down to the first cause that is
    // not one, so the script sees the real error.
    while(e instanceof InvocationTargetException && e.getCause() != null)
      e = e.getCause();
    String jsName = null;
    // A non-DOM error keeps its class name as a prefix, for example "IllegalStateException: bad
    // state"; a DOMException uses its bare message.
    String message = e.getClass().getSimpleName() + ": " + e.getMessage();
    if(e instanceof DOMException)
    {
      message = e.getMessage();
      switch(((DOMException) e).code)
      {
        case DOMException.INDEX_SIZE_ERR:
        case DOMException.DOMSTRING_SIZE_ERR:
          jsName = "RangeError";
          break;
        case DOMException.INVALID_CHARACTER_ERR:
        case DOMException.SYNTAX_ERR:
          jsName = "SyntaxError";
          break;
        case DOMException.TYPE_MISMATCH_ERR:
          jsName = "TypeError";
          break;
        default:
          // derive the error name from the name of the DOMException code constant
          final String rawValue = ClassNames.getConstantName(DOMException.class, "", ((DOMException) e).code);
          // Worked example: a constant named NOT_FOUND_ERR splits into NOT, FOUND and ERR, which
          // become "Not", "Found" and "Err", and appending "or" gives "NotFoundError". Codes
          // without a constant name ending in "_ERR" leave jsName null.
          if(rawValue != null && rawValue.endsWith("_ERR"))
          {
            final StringBuilder sb = new StringBuilder(rawValue.length());
            for(final String component : rawValue.split("_"))
            {
              sb.append(component.charAt(0)).append(component.substring(1).toLowerCase());
            }
            sb.append("or");
            jsName = sb.toString();
          }
      }
    }

    // A name attribute is passed only when a specific error name was chosen; otherwise the context
    // throws its default error type.
    final Map<String, Object> attributes = TextUtils.isEmpty(jsName) ? null : Collections.singletonMap("name", jsName);
    context.throwError(message, attributes);
  }

  private Object wrapObject(final Object value)
  {
    // For a Class value this holds the type's declared-method functions and public fields; for an
    // instance it holds bound fields, accessor properties and functions.
    HashMap<String, PropertyAccessor> jsMembers = collectInstanceMembers(value);

    Object timeToLive = null;
    HashMap<String, PropertyAccessor> allMembers = jsMembers;
    if(value != null)
    {
      Class<?> c = value instanceof Class ? (Class<?>) value : value.getClass();
      Class<?> protoClass = null;
      // Searches the directly declared interfaces of the class and then of each superclass,
      // stopping at the first proto interface. For a Class value the walk starts at the interface
      // itself, so it finds the nearest proto superinterface and chains prototypes together.
      while(c != null && protoClass == null)
      {
        for(final Class<?> iface : c.getInterfaces())
        {
          if(JsUtil.isProtoInterface(iface))
          {
            protoClass = iface;
            break;
          }
        }
        c = c.getSuperclass();
      }
      if(protoClass != null)
      {
        // the complete member set is still needed for the array-like check below
        allMembers = new HashMap<>(allMembers);
        // toJs on a proto interface returns its wrapped Class. The cast below depends on
        // wrapObject producing a HostObjectProxy for that Class.
        final Object proto = toJs(protoClass);

        // members provided by the prototype are not duplicated on the instance
        jsMembers.keySet().removeIf(x -> ((HostObjectProxy) proto).hasMember(x));
        // The prototype wrapper is passed to every proxy constructor below as well as being stored
        // under "__proto__".
        timeToLive = proto;

        jsMembers.put("__proto__", new ValueProperty(context.asValue(timeToLive)));
      }
    }

    // The first matching branch decides which proxy type the object gets, so reordering these
    // tests changes behavior for types that match several branches.
    if(value instanceof HTMLDocumentImpl)
      return new DocumentProxy((HTMLDocumentImpl) value, jsMembers, timeToLive, this);
    if(value instanceof HTMLCanvasElementImpl)
      return new CanvasElementProxy((HTMLCanvasElementImpl) value, jsMembers, timeToLive, this, context);
    else if(value instanceof HTMLElementImpl)
      return new ElementProxy((HTMLElementImpl) value, jsMembers, timeToLive, this);
    else if(value instanceof Node)
      return new NodeProxy((Node) value, jsMembers, timeToLive, this);
    else if(value instanceof CSSStyleDeclaration)
      return new CSSStyleDeclarationProxy((CSSStyleDeclaration) value, jsMembers, timeToLive, this);
    else if(value instanceof Uint8ClampedArray)
      return new Uint8ClampedArrayProxy((Uint8ClampedArray) value, jsMembers, timeToLive, this);
    else if(value instanceof DOMStringMap)
      return new DOMStringMapProxy((DOMStringMap) value, jsMembers, timeToLive, this);
    else if(value instanceof NamedNodeMap)
      return new NamedNodeMapProxy(value, jsMembers, timeToLive, this);
    else if(value instanceof Window)
      return new WindowProxy((Window) value, jsMembers, timeToLive, this, protoRegistry);
    else if(value instanceof StorageImpl)
      return new StorageProxy((StorageImpl) value, jsMembers, timeToLive, this);
    else if(value instanceof BlobProxy.BlobSource)
      return new BlobProxy((BlobProxy.BlobSource) value, jsMembers, timeToLive, this);
    else if(value != null && value.getClass().isArray())
    {
      // Java arrays become script arrays copied element by element at wrap time, so later changes
      // to the Java array are not visible to the script.
      final Value array = context.newArray();
      for(int i = 0, len = Array.getLength(value); i < len; ++i)
        array.setArrayElement(i, toJs(Array.get(value, i)));
      return array;
    }
    else if(isArrayLike(allMembers))
      return new NodeListProxy(value, jsMembers, timeToLive, this);
    else if(value instanceof Iterator)
      return new IteratorProxy((Iterator<?>) value, jsMembers, timeToLive, this);
    else if(value instanceof Iterable)
      return new IterableProxy((Iterable<?>) value, jsMembers, timeToLive, this);
    else if(value instanceof ProxyExecutable)
      return Value.asValue(value);

    return new HostObjectProxy(value, jsMembers, timeToLive, this);
  }

  public LazyProperty createFunction(final Collection<Method> methods, final Object target, final Object[] args)
  {
    // The overload dispatcher and its script wrapper are built only on first access to the
    // property, which keeps wrapping large objects with many methods cheap.
    return new LazyProperty(() -> {
      final BiFunction<Object, Value[], Object> invoker = selectInvoker(methods);
      final Object func = new OverloadDispatcher(methods, target, this, returnsUndefinedForNull(methods), invoker, args);
      // The first method's name is passed to the wrapper, so all overloads report one shared name
      // from toString.
      return wrapFunction.execute(context.asValue(func), CollectionUtils.firstOrNull(methods).getName());
    });
  }

  private BiFunction<Object, Value[], Object> selectInvoker(final Collection<Method> methods)
  {
    // Only getAttribute(String) on element types gets a post-call filter; every other group runs
    // with no invoker, passed as null.
    if(isGetAttribute(CollectionUtils.firstOrNull(methods)))
      return new AttributeFilter();

    return null;
  }

  private boolean returnsUndefinedForNull(final Collection<Method> methods)
  {
    // Overloaded groups never convert null results to undefined; only a single method can qualify.
    if(methods.size() != 1)
      return false;

    final Method method = CollectionUtils.firstOrNull(methods);
    if(method.getDeclaringClass().isAnnotationPresent(ReturnUndefinedForNull.class))
    {
      return true;
    }
    else if(method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class)
    {
      // getAttribute(String) on an Element qualifies even without the annotation on its declaring
      // class.
      if(method.getName().equals("getAttribute") && Element.class.isAssignableFrom(method.getDeclaringClass()))
        return true;
    }
    return false;
  }

  private boolean needsWrapping(Object value)
  {
    // Values that are already script values, polyglot wrappers or bridge proxies, and Java null or
    // polyglot null/undefined, go back to the script unchanged.
    if(isNullish(value) || value instanceof HostObjectProxy || ScriptContext.POLYGLOT_WRAPPER.isInstance(value) || value instanceof Value)
      return false;
    if(value instanceof String || value instanceof Boolean || value instanceof Character)
      return false;
    // Only the six standard boxed number types pass through. Other Number subclasses, such as
    // BigInteger, take the wrapping path and must then match the allowed-class pattern.
    if(value instanceof Number && (value instanceof Double || value instanceof Float
            || value instanceof Long || value instanceof Integer
            || value instanceof Short || value instanceof Byte))
      return false;
    return true;
  }

  private static boolean isExposedField(final Field field)
  {
    final int modifiers = field.getModifiers();
    // Static fields are exposed only when final. For example, a public static final constant is
    // visible, while a public static mutable counter is not.
    return Modifier.isPublic(modifiers) &&
        !field.isAnnotationPresent(HideFromJs.class) &&
        (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers));
  }

  private static boolean isExposedMethod(final Method method)
  {
    return Modifier.isPublic(method.getModifiers()) &&
        !method.isSynthetic() &&
        !method.isAnnotationPresent(HideFromJs.class);
  }

  private HashMap<String, PropertyAccessor> collectMembers(final Class<?> type, final boolean proto)
  {
    final HashMap<String, PropertyAccessor> jsMembers = new HashMap<>();
    // Instance-style collection (proto=false) turns a type's own declared public methods into
    // functions with no bound target, grouping same-named overloads into one function.
    if(!proto)
    {
      final Method[] methods = type.getDeclaredMethods();

      final HashMap<String, Collection<Method>> overloads = new HashMap<>();
      for(final Method m : methods)
      {
        if(isExposedMethod(m))
        {
          final String name = m.getName();
          addToOverloads(name, m, overloads);
        }
      }

      for(final Map.Entry<String, Collection<Method>> e : overloads.entrySet())
      {
        jsMembers.put(e.getKey(), createFunction(e.getValue(), null, null));
      }
    }

    // getFields includes inherited public fields. In prototype mode instance fields are skipped,
    // so a prototype carries only statics.
    final Field[] fields = type.getFields();
    for(final Field field : fields)
    {
      if(proto && !Modifier.isStatic(field.getModifiers()))
        continue;

      if(!isExposedField(field))
        continue;

      jsMembers.put(field.getName(), new FieldProperty(field, null, this));
    }
    if(proto)
    {
      final Method[] methods = type.getDeclaredMethods();
      for(final Method method : methods)
      {
        if(!Modifier.isStatic(method.getModifiers()))
          continue;

        if(!isExposedMethod(method))
          continue;

        // Each static method becomes its own single-method function, so a later static method with
        // the same name replaces an earlier entry in the map.
        jsMembers.put(method.getName(), createFunction(Collections.singleton(method), null, null));
      }
      // Links the global prototype object to the wrapped Class, whose members are the
      // instance-level functions built in the !proto branch.
      jsMembers.put("prototype", new ValueProperty(context.asValue(toJs(type))));
    }
    return jsMembers;
  }

  private HashMap<String, PropertyAccessor> collectInstanceMembers(final Object value)
  {
    if(value instanceof Class<?>)
      return collectMembers((Class<?>) value, false);

    final HashMap<String, PropertyAccessor> jsMembers = new HashMap<>();

    final Class<?> clazz = value.getClass();
    // Fields are bound to this instance, so reads and writes go to the object itself.
    final Field[] fields = clazz.getFields();
    for(final Field field : fields)
    {
      if(!isExposedField(field))
        continue;

      jsMembers.put(field.getName(), new FieldProperty(field, value, this));
    }

    final List<Method> methods = publicMethods(clazz);
    final HashMap<String, PropertyGroup> propertyGroups = new HashMap<>();
    final HashMap<String, Collection<Method>> overloads = new HashMap<>();

    for(final Method m : methods)
    {
      try
      {
        // Methods declared by Object or Iterable are never exposed, which keeps members such as
        // hashCode and forEach out of every wrapper.
        if(!Modifier.isPublic(m.getModifiers()) ||
            m.isSynthetic() ||
            SAFE_TYPES.contains(m.getDeclaringClass()) || // no object methods...
            m.isAnnotationPresent(HideFromJs.class))
          continue;

        final String propertyName = propertyNameFor(m);
        final JSName annotation = m.getAnnotation(JSName.class);
        // A JSName annotation renames both the accessor property and any kept method; without it
        // the bean property name or the method name is used.
        final String name = annotation != null ? annotation.name() : null;

        // bean-style accessors become properties; the method itself is only kept where required
        if(propertyName != null)
          PropertyGroup.addMethod(name != null ? name : propertyName, m, propertyGroups);

        // Accessor methods are normally hidden behind their property. They are still added as
        // callable functions when annotated KeepMethodInJs or when declared in the SVG DOM
        // packages matched here.
        if(propertyName == null ||
            m.isAnnotationPresent(KeepMethodInJs.class) ||
            m.getDeclaringClass().getName().contains(".dom.svg.") ||
            m.getDeclaringClass().getName().contains(".batik.dom.") ||
            m.getDeclaringClass().getName().contains(".batik.anim.dom."))
          addToOverloads(name != null ? name : m.getName(), m, overloads);
      }
      catch(final Exception ignored)
      {
      }
    }

    if(!propertyGroups.isEmpty())
    {
      // When the class carries ReturnUndefinedForNull, each accessor property receives the
      // undefined value to return in place of null.
      final Value undefinedIfNull = clazz.isAnnotationPresent(ReturnUndefinedForNull.class) ? context.getUndefinedValue() : null;
      for(final Map.Entry<String, PropertyGroup> attributes : propertyGroups.entrySet())
      {
        final PropertyGroup group = attributes.getValue();
        // A group with no getter, is-method or has-method yields no property; its remaining
        // methods can still become functions through getOthers.
        if(group.getResolvedMethod() != null)
          jsMembers.put(attributes.getKey(), new MethodProperty(group.getResolvedMethod(), group.getAlternate(), value, this, undefinedIfNull));
        if(group.getOthers() != null)
          group.getOthers().forEach(m -> addToOverloads(m.getName(), m, overloads));
      }
    }

    for(final Map.Entry<String, Collection<Method>> e : overloads.entrySet())
    {
      jsMembers.put(e.getKey(), createFunction(e.getValue(), value, null));
    }
    return jsMembers;
  }

  /**
   * Collects the methods that share one property name and decides which one reads the property and
   * which one writes it. addMethod fills the slots; the getters resolve lazily, once.
   */
  private static class PropertyGroup
  {
    private Method getter;
    private Method setter;
    private Method presence;
    private Set<Method> others;
    private Method alternate;
    private Method resolvedMethod;
    private boolean resolvedFlag;

    public void setGetter(final Method getter)
    {
      this.getter = getter;
    }

    public void setSetter(final Method setter)
    {
      this.setter = setter;
    }

    public void setPresence(final Method presence)
    {
      this.presence = presence;
    }

    public void addOther(final Method other)
    {
      if(others == null)
        others = new HashSet<>();
      others.add(other);
    }

    public Method getResolvedMethod()
    {
      // Resolution runs only once, guarded by resolvedFlag, so methods added after the first
      // getter call are not considered.
      resolve();
      return resolvedMethod;
    }

    public Method getAlternate()
    {
      resolve();
      return alternate;
    }

    public Set<Method> getOthers()
    {
      resolve();
      return others;
    }

    private void resolve()
    {
      if(resolvedFlag)
        return;

      resolvedFlag = true;
      // Priority is getter first, then the method stored by the 'i' case, then the has-method.
      // Each slot that loses is moved into others so it remains reachable as a function.
      Method accessor = getter;
      if(accessor == null)
        accessor = setter;
      else if(setter != null)
      {
        if(others == null)
          others = new HashSet<>();
        others.add(setter);
      }
      if(accessor == null)
        accessor = presence;
      else if(presence != null)
      {
        if(others == null)
          others = new HashSet<>();
        others.add(presence);
      }
      if(accessor == null) // can happen if non-java-bean-conform methods are exposed to JS
        return;

      resolvedMethod = accessor;

      if(others != null)
      {
        // a method taking the accessor's type as first parameter serves as the counterpart
        for(final Method other : others)
        {
          // Worked example: getWidth() returning int lands in the getter slot, and setWidth(int)
          // lands in others because it starts with 's'. Resolution picks getWidth, finds
          // setWidth's first parameter equal to int, and makes it the alternate, leaving others an
          // empty set.
          if(other.getParameterCount() > 0 && other.getParameterTypes()[0] == accessor.getReturnType())
          {
            alternate = other;
            // Removing during the loop is allowed only because the method returns immediately
            // afterwards.
            others.remove(alternate);
            return;
          }
        }
      }
    }

    public static void addMethod(final String property, final Method m, final HashMap<String, PropertyGroup> propertyGroups)
    {
      final PropertyGroup group = propertyGroups.computeIfAbsent(property, key -> new PropertyGroup());
      // Slots are chosen by the first letter of the method name alone: get-methods fill the getter
      // slot, has-methods the presence slot, is-methods the 'i' slot, and everything else,
      // including set-methods, goes to others.
      switch(m.getName().charAt(0))
      {
        case 'g':
          group.setGetter(m);
          break;
        case 'h':
          group.setPresence(m);
          break;
        case 'i':
          group.setSetter(m);
          break;
        default:
          group.addOther(m);
          break;
      }
    }
  }

  private List<Method> publicMethods(final Class<?> clazz)
  {
    // A public class reports every inherited public method through getMethods. For a non-public
    // class only methods reachable through its superclasses and interfaces are collected, so its
    // own declared methods are left out.
    if(Modifier.isPublic(clazz.getModifiers()))
      return Arrays.asList(clazz.getMethods());

    final List<Method> ret = new ArrayList<>(32);
    final Class<?> parent = clazz.getSuperclass();
    if(parent != null)
      ret.addAll(publicMethods(parent));

    for(final Class<?> iface : clazz.getInterfaces())
    {
      ret.addAll(publicMethods(iface));
    }
    return ret;
  }

  private String propertyNameFor(final Method method)
  {
    final String name = method.getName();
    // Worked examples: getFooBar() gives "fooBar", setX(v) gives "x", and hasChildren() gives
    // "children". getter() gives null, because the fourth character is not upper case.
    if(name.length() > 3 && (method.getParameterCount() == 0 && (name.startsWith("get") || name.startsWith("has")) ||
        method.getParameterCount() == 1 && name.startsWith("set")))
    {
      final char c = name.charAt(3);
      if(Character.isUpperCase(c))
        return Character.toLowerCase(c) + name.substring(4);
    }
    else if(name.length() > 2 && method.getParameterCount() == 0 && name.startsWith("is"))
    {
      final char c = name.charAt(2);
      if(Character.isUpperCase(c))
        return Character.toLowerCase(c) + name.substring(3);
    }

    return null;
  }

  private boolean isArrayLike(final Map<String, PropertyAccessor> members)
  {
    final PropertyAccessor itemAccessor = members.get("item");
    if(itemAccessor == null)
      return false;

    final PropertyAccessor lengthAccessor = members.get("length");
    // This reads the accessors' values, so it may call the object's length getter; the length must
    // be a boxed Integer.
    if(lengthAccessor == null || !(lengthAccessor.getValue() instanceof Integer))
      return false;

    final Object item = itemAccessor.getValue();
    // The "item" member counts only if its value is executable, such as the lazily built function
    // from createFunction.
    return item instanceof Value && ((Value) item).canExecute();
  }

  public Object fromJs(final Value value, final Class<?> targetClass, final boolean strict)
  {
    return fromJs(value, targetClass, strict, false);
  }

  public Object fromJs(final Value value, final Class<?> targetClass, final boolean strict, final boolean ignoreIfMembers)
  {
    // Callers that ask for Value receive the argument untouched, including null.
    if(targetClass == Value.class)
      return value;

    Object foreign = null;

    if(value != null && !value.isNull())
    {
      // support "implicit" Uint8Array constructor
      if(targetClass.isArray() && targetClass == byte[].class)
      {
        // Any non-null value targeting byte[] goes through toBytes without copying, so strings,
        // blobs, arrays and typed arrays are all accepted.
        return toBytes(value, false, false);
      }
      // Script arrays become typed Java arrays by converting each element recursively with the
      // same strictness; ignoreIfMembers disables this.
      if(!ignoreIfMembers && targetClass.isArray() && value.hasArrayElements())
      {
        final Class<?> componentClass = targetClass.getComponentType();
        final int length = (int) value.getArraySize();
        final Object array = Array.newInstance(componentClass, length);
        for(int i = 0; i < length; ++i)
        {
          final Value item = value.getArrayElement(i);
          Array.set(array, i, fromJs(item, componentClass, strict));
        }
        foreign = array;
      }
      // Mirrors JavaScript array-to-string conversion: [] gives "", ["a"] gives "a", and ["a",
      // "b"] gives "a,b"; the leading comma is dropped by substring(1).
      if(!ignoreIfMembers && targetClass == String.class && value.hasArrayElements())
      {
        final int len = (int) value.getArraySize();
        if(len < 1)
          return "";
        else if(len == 1)
          return fromJs(value.getArrayElement(0), targetClass, strict);
        else
        {
          final StringBuilder sb = new StringBuilder(len * 16);
          for(int i = 0; i < len; ++i)
          {
            sb.append(',');
            final Value item = value.getArrayElement(i);
            sb.append(fromJs(item, targetClass, strict));
          }
          return sb.substring(1);
        }
      }
      if(value.isProxyObject())
      {
        final Proxy proxy = value.asProxyObject();
        if(proxy instanceof HostObjectProxy)
        {
          foreign = ((HostObjectProxy) proxy).unwrap();
          // In strict mode, a wrapped Java object of the wrong type fails immediately instead of
          // being coerced.
          if(strict && !targetClass.isInstance(foreign))
            throw new RuntimeException();
        }
      }

      if(foreign == null)
      {
        try
        {
          // Next the value is tried as a callback implementing targetClass; a failure is fatal
          // only in strict mode.
          final Object callback = FunctionProxyHandler.createFunctionProxy(value, targetClass, this, context);
          foreign = callback;
        }
        catch(final Exception e)
        {
          if(strict)
            throw new RuntimeException(e); // should have worked!
        }
      }

      if(foreign == null)
      {
        try
        {
          // Then the polyglot library's own conversion; again only strict mode rethrows.
          final Object result = value.as(targetClass);
          foreign = result;
        }
        catch(final Exception e)
        {
          if(strict)
          {
            throw new RuntimeException(e); // should have worked!
          }
        }
      }

      // As a last resort the value becomes a generic Java object, so foreign is non-null from here
      // on for any non-null value.
      if(foreign == null)
        foreign = value.as(Object.class);

      if(!ignoreIfMembers)
      {
        if(targetClass == String.class && ScriptContext.POLYGLOT_WRAPPER.isInstance(foreign))
        {
          final String foreignString = foreign.toString();
          // A script object converted to String reads as "[object Object]" instead of the
          // wrapper's brace-delimited string form.
          if(foreignString.startsWith("{") && foreignString.endsWith("}"))
            return "[object Object]";
        }
      }
    }

    if(targetClass == String.class)
    {
      // For String targets the computed foreign value is not used; the context's script string
      // conversion decides, and null or undefined give Java null.
      if(isNullish(value))
        return null;
      return context.toJsString(value);
    }

    // Coercion fails with null, for example when foreign is null because the input was null or a
    // null-like value.
    Object ret = TypeConverter.coerce(foreign, targetClass);
    if(ret != null)
      return ret;

    try
    {
      // fill a new instance of the target class with the members of the JavaScript object
      if(!ignoreIfMembers && value != null && value.hasMembers() && !targetClass.isArray())
      {
        final Constructor<?> customConstructor = findNoArgConstructor(targetClass);
        if(customConstructor != null)
        {
          ret = customConstructor.newInstance();
          // The new instance is wrapped directly, bypassing the cache, and each script member is
          // written through the proxy so that accessors and field properties apply their
          // conversions. Any failure here, including a wrapper that is not a HostObjectProxy,
          // leaves the partially built result or null.
          final HostObjectProxy fixProxy = (HostObjectProxy) wrapObject(ret);
          for(final String key : value.getMemberKeys())
            fixProxy.putMember(key, value.getMember(key));
        }
      }
    }
    catch(final Exception e)
    {
    }

    return ret;
  }

  public Object[] fromJsArray(final Value array, final Class<?> targetClass, final boolean strict)
  {
    // A value without array elements yields an empty array; the result is always Object[],
    // whatever targetClass is.
    if(!array.hasArrayElements())
      return new Object[0];

    final int len = (int) array.getArraySize();
    final Object[] result = new Object[len];
    for(int i = 0; i < len; ++i)
    {
      final Value item = array.getArrayElement(i);
      result[i] = fromJs(item, targetClass, strict);
    }
    return result;
  }

  // normalize and support undefined/null
  public byte[] toBytes(final Object value0, final boolean copy, final boolean normalizeNewlines)
  {
    Object value = value0;
    // The script value is unwrapped here only to detect a Blob; ignoreIfMembers keeps fromJs from
    // building arrays or joined strings in the process.
    if(value instanceof Value)
      value = fromJs((Value) value, Object.class, true, true);

    if(value instanceof Blob)
    {
      final byte[] bytes = ((Blob) value).getData();
      // Blob data is returned as-is unless the caller asks for a copy.
      return copy ? CollectionUtils.copyBytes(bytes) : bytes;
    }

    // continue with the original argument
    value = value0;
    boolean copied = false;
    // byte[], String and null skip conversion; a null argument reaches String.valueOf below and
    // yields the bytes of "null".
    if(value == null || value instanceof byte[] || value instanceof String)
    {
    }
    else
    {
      Value js = value instanceof Value ? (Value) value : context.asValue(value);
      // The string form is computed first and kept as the fallback for values that turn out to
      // hold no binary data.
      value = js.isString() ? js.asString() : fromJs(js, String.class, false);

      // Typed-array views expose their bytes through a "buffer" member; only the part they cover
      // is taken.
      int offset = 0;
      int length = -1;
      if(!js.hasBufferElements() && js.hasMember("buffer")
              && js.getMember("buffer").hasBufferElements())
      {
        // Worked example: a view with byteOffset 4 and byteLength 8 over a 16-byte buffer copies
        // buffer bytes 4 to 11. A buffer read directly keeps offset 0 and copies its full size.
        offset = js.getMember("byteOffset").asInt();
        length = js.getMember("byteLength").asInt();
        js = js.getMember("buffer");
      }

      if(js.hasBufferElements())
      {
        final byte[] byteCopy = new byte[length >= 0 ? length : (int) js.getBufferSize()];
        for(int i = 0; i < byteCopy.length; i++)
          byteCopy[i] = js.readBufferByte(offset + i);
        value = byteCopy;
        // Bytes read from a buffer are already a fresh array, so the copy flag does not cause a
        // second copy.
        copied = true;
      }
    }

    if(value instanceof byte[])
    {
      final byte[] bytes = (byte[]) value;
      return copy && !copied ? CollectionUtils.copyBytes(bytes) : bytes;
    }

    String result = String.valueOf(value);
    // The CRLF alternative is listed first so a "\r\n" pair becomes a single "\n"; for example
    // "a\r\nb\rc" becomes "a\nb\nc".
    if(normalizeNewlines)
      result = result.replaceAll("(\r\n|\r|\n)", "\n");
    return result.getBytes(TextUtils.UTF_8);
  }

  public String getClassName(final Value value)
  {
    if(value == null || !value.isProxyObject())
      return null;

    final Proxy proxy = value.asProxyObject();
    if(proxy instanceof HostObjectProxy)
    {
      final Object obj = ((HostObjectProxy) proxy).target;
      // A definite name reported by JsUtil takes priority; otherwise the simple class name is used
      // only when toString is inherited from Object, and any failure gives null.
      final String definite = JsUtil.determineDefiniteClassName(obj);
      if(definite != null)
        return definite;
      try
      {
        final Method toString = obj.getClass().getMethod("toString");
        return toString.getDeclaringClass().equals(Object.class) ? JsUtil.determineSimpleClassName(obj) : null;
      }
      catch(final Exception e)
      {
        return null;
      }
    }
    return null;
  }

  /**
   * Matches the function name used inside the wrapper script compiled by the constructor.
   */
  public static final String NATIVE_FUNCTION_WRAPPER_NAME = "roNativeFunctionWrapper";
  /**
   * Non-enumerable, writable property on every wrapped function, initially null; setting it
   * redirects calls whose "this" is the window.
   */
  final static String FALLBACK_THIS_PROPERTY = "roNativeFunctionWrapperFallbackThis";
  private final ScriptContext context;
  private final Window window;
  private final Value wrapFunction;
  private final ScriptContext2 runtime;
  /**
   * Weak target-to-wrapper cache consulted by toJs, shared with child bridges.
   */
  private final ReferenceCache<Object, Object> wrapperMap;
  /**
   * Weak map from proxy targets to proxies, filled by registerProxy and shared with child bridges.
   */
  private final WeakHashMap<Object, HostObjectProxy> proxyCache;
  private final GlobalRegistry protoRegistry;

  private Constructor<?> findNoArgConstructor(final Class<?> clazz)
  {
    // Only public constructors are considered; a single constructor qualifies only if it takes no
    // arguments.
    final Constructor<?>[] constructors = clazz.getConstructors();
    if(CollectionUtils.isNullOrEmpty(constructors))
      return null;
    if(constructors.length == 1)
      return constructors[0].getParameterCount() == 0 ? constructors[0] : null;
    for(final Constructor<?> constructor : constructors)
    {
      if(constructor.getParameterCount() == 0)
        return constructor;
    }
    return null;
  }

  private static final void addToOverloads(final String name, final Method m, final HashMap<String, Collection<Method>> overloads)
  {
    // Overloads are kept in discovery order, so the dispatcher receives them in the order
    // reflection reported them.
    Collection<Method> overloaded = overloads.get(name);
    if(overloaded == null)
    {
      overloaded = new ArrayList<Method>(4);
      overloads.put(name, overloaded);
    }
    overloaded.add(m);
  }

  public static boolean isGetAttribute(final Method method)
  {
    // Matches only the one-argument String form declared on DOM Element or ProtoElement types; the
    // check in returnsUndefinedForNull accepts Element types only.
    return method.getParameterCount() == 1 &&
            method.getName().equals("getAttribute") &&
            method.getParameterTypes()[0].equals(String.class) && (
            Element.class.isAssignableFrom(method.getDeclaringClass()) ||
            ProtoElement.class.isAssignableFrom(method.getDeclaringClass()));
  }

  private final class AttributeFilter implements BiFunction<Object, Value[], Object>
  {
    @Override
    public Object apply(final Object inner, final Value[] args)
    {
      try
      {
        // Treats args[0] as the receiver element and args[1] as the attribute name. An empty
        // result for an attribute the element does not have becomes null, so an absent attribute
        // reads as null while a present empty one still reads as "". Any failure returns the
        // result unchanged.
        return "".equals(inner) && !((Element) ObjectBridge.this.fromJs(args[0], Element.class, false)).hasAttribute(args[1].asString()) ? null : inner;
      }
      catch(final Exception e)
      {
        return inner;
      }
    }
  }

  static
  {
    final StringBuilder sb = new StringBuilder();
    // typePrefix allows any number of subpackages, while the canvas entries below use only
    // typeName, limiting them to classes directly in their package.
    final String typePrefix = "(\\.\\w+)*", typeName = "[\\w\\$]+", fqn = "[\\w\\$]+";
    sb.append('(');
    {
      sb.append("(org|com\\.dallator)\\.w3c\\.dom").append(typePrefix).append("\\.").append(typeName);
      sb.append('|');
      sb.append("(com\\.dallator\\.xml\\.core\\.model\\.dom(\\.html|\\.events|\\.mutationobserver)?");
      sb.append("|com\\.dallator\\.css\\.dom");
      sb.append("|com\\.dallator\\.apache\\.xerces\\.dom");
      sb.append("|com\\.dallator\\.xml\\.core\\.bom)\\.").append(fqn);
      sb.append('|');
      sb.append("com\\.dallator\\.apache\\.batik\\.anim\\.dom\\.(SVGOM\\w*Element|(SVGOMAnimated(?!PathData)|AbstractSVGAnimated)\\w*(\\$[\\w\\$]+)?|SVGOMLength|AbstractSVGLengthList\\$SVGLengthItem|SVGOMTextContentElement\\$1\\$SVGTextLength|SVGLocatableSupport\\$[1-4]|SVGOMSVGElement\\$[1-3]|SVGPathSupport\\$1|SVGTextContentSupport\\$([1-3]|SVGTextPoint))");
      sb.append('|');
      sb.append("com\\.dallator\\.apache\\.batik\\.dom\\.svg\\.(SVGOMRect|SVGOMMatrix|SVGOMTransform(\\$1)?|AbstractSVGTransformList\\$SVGTransformItem(\\$1)?|SVGOMPoint|SVGPointItem|SVGNumberItem|SVGOMAngle)");
      sb.append('|');
      sb.append("com\\.dallator\\.apache\\.xerces\\.impl\\.xs\\.util\\.(ShortListImpl|StringListImpl|XSObjectListImpl)");
      sb.append('|');
      sb.append("com\\.dallator\\.apache\\.xerces\\.impl\\.dv\\.ValidatedInfo");
      sb.append('|');
      sb.append("com\\.dallator\\.pdfreactor\\.javascript\\.(graaljs\\.(RoExt|Pdf)|JsApiException)");
      sb.append('|');
      sb.append("com\\.dallator\\.pdfreactor\\.javascript\\.objects\\.\\w+");
      sb.append('|');
      // Admits JDK-generated dynamic proxy classes, for example jdk.proxy2.$Proxy15.
      sb.append("(com\\.sun|jdk)\\.proxy\\d*\\.\\$Proxy\\d+");
      sb.append('|');
      sb.append("java\\.lang\\.String");
      sb.append('|');
      // Package names are quoted so their dots match only literal dots. The bridge's own package is
      // the scripting root, so its proxies and converters (javascript.proxy, ...) match too.
      sb.append(Pattern.quote(ClassNames.getPackageName(ScriptContext.class))).append(typePrefix).append("\\.").append(typeName);
      sb.append('|');
      sb.append(Pattern.quote(ClassNames.getPackageName(Window.class))).append(typePrefix).append("\\.").append(typeName);
      sb.append('|');
      sb.append(Pattern.quote(Value.class.getCanonicalName()));
      sb.append('|');
      sb.append(Pattern.quote(ClassNames.getPackageName(CanvasContext2D.class))).append("\\.").append(typeName);
      sb.append('|');
      sb.append(Pattern.quote(ClassNames.getPackageName(CanvasContextWebGL.class))).append("\\.").append(typeName);
    }
    sb.append(')');
    ALLOWED_CLASS_PATTERN = Pattern.compile(sb.toString());
    final HashSet<Class<?>> safeTypes = new HashSet<>();
    // Methods declared by these types are skipped by collectInstanceMembers.
    safeTypes.add(java.lang.Object.class);// no object methods...
    safeTypes.add(java.lang.Iterable.class);
    SAFE_TYPES = safeTypes;
  }

  private static final Pattern ALLOWED_CLASS_PATTERN;
  private static final HashSet<Class<?>> SAFE_TYPES;
}
