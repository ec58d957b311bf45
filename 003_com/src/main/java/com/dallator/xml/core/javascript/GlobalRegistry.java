/*
 * Holds a table of browser-style global constructors such as XMLHttpRequest, URL, Event and
 * MutationObserver, and installs each one on a window when asked. The constructor only records
 * entries for each global name. Each entry has a supplier of a ProxyInstantiable that turns
 * JavaScript constructor arguments into a host object through ObjectBridge.toJs, plus optional
 * static members and default constructor arguments. install consumes an entry: it wraps the
 * instantiable in a ConstructorProxy, builds a JavaScript function or object from it through
 * ScriptContext, puts it on the window, and sets its prototype from a throwaway instance. Entries
 * are removed when installed or removed, so isDefined and getNames report only names still
 * pending.
 */
package com.dallator.xml.core.javascript;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.proxy.ProxyInstantiable;
import com.dallator.xml.core.javascript.bridge.ConstructorProxy;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.proxy.WindowProxy;
import com.dallator.xml.core.javascript.proxy.factory.ImageFactory;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;
import com.dallator.xml.core.javascript.objects.Blob;
import com.dallator.xml.core.javascript.objects.CustomEventImpl;
import com.dallator.xml.core.javascript.objects.DOMParser;
import com.dallator.xml.core.javascript.objects.EventTargetImpl;
import com.dallator.xml.core.javascript.objects.FileReader;
import com.dallator.xml.core.javascript.objects.Url;
import com.dallator.xml.core.javascript.objects.UrlSearchParams;
import com.dallator.xml.core.javascript.objects.XMLHttpRequest;
import com.dallator.xml.core.javascript.objects.XMLSerializer;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.EventImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.mutationobserver.MutationObserver;
import com.dallator.xml.core.model.dom.mutationobserver.MutationObserverCallback;
import com.dallator.xml.core.model.dom.mutationobserver.MutationObserverManager;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.function.Supplier;

public class GlobalRegistry {
  
  /**
   * Maps a global name to its static members, keyed by member name; only URL has any, and install
   * uses an empty map for names missing here.
   */
  private final HashMap<String, HashMap<String, PropertyAccessor>> staticMembers = new HashMap<>();
  /**
   * Holds JavaScript source text spliced between the parentheses of the throwaway `new Name(...)`
   * in install; names without an entry get an empty argument list.
   */
  private final HashMap<String, String> defaultArguments = new HashMap<>();
  /**
   * Holds the pending globals; install and remove take entries out, so each name can be installed
   * at most once per registry.
   */
  private final HashMap<String, Supplier<ProxyInstantiable>> constructors = new HashMap<>();

  private final ScriptContext scriptContext;
  private final ObjectBridge engine;

  public GlobalRegistry(ScriptContext scriptContext, ObjectBridge engine, ScriptContext2 scriptContext2) {
    this.scriptContext = scriptContext;
    this.engine = engine;
    ViewRoot viewRoot = scriptContext2.getViewRoot();
    // Looked up once; it assumes the window's document is a PSVIDocumentImplExt, and every
    // MutationObserver built later shares this manager.
    MutationObserverManager manager = ((PSVIDocumentImplExt) engine.getWindow().getDocument()).getMutationObserverManager();

    // Each supplier returns a ProxyInstantiable lambda whose args are the JavaScript constructor
    // arguments, and each call builds a new host object.
    constructors.put("XMLHttpRequest", () -> args -> engine.toJs(new XMLHttpRequest(scriptContext2, engine, scriptContext)));

    constructors.put("XMLSerializer", () -> args -> engine.toJs(new XMLSerializer()));

    constructors.put("DOMParser", () -> args -> engine.toJs( new DOMParser(viewRoot.getUrlStreamHandler(), viewRoot.getLog().getLogger())));
    // Image is the one entry whose instantiable is an ImageFactory rather than a lambda.
    constructors.put("Image", () -> new ImageFactory(engine, viewRoot.getDocument()));

    constructors.put("Range", () -> args -> engine.toJs(viewRoot.getDocument().createRange()));

    constructors.put("URL", () -> args -> engine.toJs(new Url(scriptContext, engine, args)));
    // The URL constructor reads its arguments, so the prototype probe in install passes it a
    // quoted string literal.
    defaultArguments.put("URL", "'" + "http://foo.bar" + "'");

    HashMap<String, PropertyAccessor> urlMembers = new HashMap<>();
    // Each static function is created from the single Url method found by name, together with a
    // fixed array of context objects handed to createFunction.
    urlMembers.put("createObjectURL", engine.createFunction(Collections.singleton(findMethod(Url.class, "createObjectURL")), null, new Object[] { scriptContext, engine, engine.getWindow() }));
    urlMembers.put("revokeObjectURL", engine.createFunction(Collections.singleton(findMethod(Url.class, "revokeObjectURL")), null, new Object[] { engine, engine.getWindow() }));
    staticMembers.put("URL", urlMembers);

    constructors.put("URLSearchParams", () -> args -> engine.toJs(new UrlSearchParams(scriptContext, engine, args)));

    constructors.put("Blob", () -> args -> engine.toJs(new Blob(scriptContext, scriptContext2, engine, args)));

    constructors.put("FileReader", () -> args -> engine.toJs(new FileReader(scriptContext, scriptContext2, engine)));

    constructors.put("Event", () -> args -> {
      // Requires at least one argument, the event type, converted to a Java String; a second
      // argument becomes the init dictionary, otherwise null is passed.
      String eventType = (String) engine.fromJs(args[0], String.class, false);
      EventImplExt.EventInit eventInit = args.length > 1 ? (EventImplExt.EventInit) engine.fromJs(args[1], EventImplExt.EventInit.class, false) : null;
      return engine.toJs(EventImplExt.init(eventType, viewRoot.getDocument(), eventInit));
    });

    constructors.put("CustomEvent", () -> args -> {
      String eventType = (String) engine.fromJs(args[0], String.class, false);
      CustomEventImpl.CustomEventInit eventInit = args.length > 1 ? (CustomEventImpl.CustomEventInit) engine.fromJs(args[1], CustomEventImpl.CustomEventInit.class, false) : null;
      return engine.toJs(CustomEventImpl.init(eventType, viewRoot.getDocument(), eventInit));
    });

    defaultArguments.put("Event", "'" + "event" + "'");
    defaultArguments.put("CustomEvent", "'" + "event" + "'");

    constructors.put("EventTarget", () -> args -> engine.toJs(new EventTargetImpl((HTMLDocumentImpl) viewRoot.getDocument())));

    constructors.put("MutationObserver", () -> args -> {
      // The first argument must convert to a MutationObserverCallback; the default argument below
      // gives the prototype probe an empty function to pass.
      MutationObserverCallback callback = (MutationObserverCallback) engine.fromJs(args[0], MutationObserverCallback.class, false);
      return engine.toJs(new MutationObserver(callback, manager));
    });
    defaultArguments.put("MutationObserver", "function() {}");

  }

  /**
   * Returns the first public method, inherited ones included, whose name matches, ignoring
   * parameters; with overloads the pick follows getMethods order, and an unknown name yields null.
   */
  private static Method findMethod(Class<?> cls, String name) {
    for (Method method : cls.getMethods()) {
      if (method.getName().equals(name)) {
        return method;
      }
    }
    return null;
  }

  public boolean isDefined(String name) {
    return constructors.containsKey(name);
  }

  public Value install(String name, WindowProxy window) {
    // Removing up front makes a repeat call, or a call with an unknown name, return null without
    // touching the window.
    Supplier<ProxyInstantiable> instantiableSupplier = constructors.remove(name);
    if (instantiableSupplier == null) {
      return null;
    }
    Value ret;
    HashMap<String, PropertyAccessor> staticMethods = staticMembers.get(name);
    String argsStr = defaultArguments.containsKey(name) ? defaultArguments.get(name) : "";
    ConstructorProxy proxy = new ConstructorProxy(null, staticMethods == null ? new HashMap<>() : staticMethods, null, engine, instantiableSupplier.get());
    // Callable proxies go through newFunctionWrapper, so a JavaScript call on the result performs
    // `new` on the proxy; otherwise a plain object is made that only receives the copied members.
    if (proxy instanceof ProxyInstantiable) {
      ret = scriptContext.newFunctionWrapper(proxy);
    } else {
      ret = scriptContext.newObject();
    }
    // Static members such as URL.createObjectURL become own properties of the installed global.
    for (Object key : (Collection<?>) proxy.getMemberKeys()) {
      ret.putMember((String) key, proxy.getMember((String) key));
    }
    window.putMember(name, ret);
    scriptContext.fixInstanceof(ret);
    // give the constructor the prototype of a default instance
    scriptContext.evaluate(name + ".prototype = new " + name + "(" + argsStr + ").__proto__;", "Set " + name + " constructor prototype");
    // For Event the probe above runs `Event.prototype = new Event('event').__proto__;`, which
    // builds one throwaway instance, so constructor side effects happen once during install.
    return ret;
  }

  public boolean remove(String name) {
    // Drops a pending name without installing it; returns true only if it was still pending.
    return constructors.remove(name) != null;
  }

  public Set<String> getNames() {
    // The key set is a live view of the pending map, so names vanish from it as they are installed
    // or removed.
    return constructors.keySet();
  }

}
