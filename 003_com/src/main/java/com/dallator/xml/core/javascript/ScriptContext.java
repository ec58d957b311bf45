/*
 * Wraps one GraalJS polyglot context that runs page scripts, and gives the host side small helpers
 * for creating and converting JavaScript values. The constructor builds the context with
 * restricted host access, UTC time and an optional statement limit. It allows no host file or
 * socket IO; file and module reads go through a UrlFileSystem. It then evaluates a set of short
 * JavaScript functions once and keeps them as Values. Methods such as newObject, parseJson,
 * bindFunction or throwError execute those cached functions with Java arguments. Helper sources
 * are marked internal while evaluateFile sources are not, which decides what the statement limit
 * counts; after close, from a caller or the limit handler, isClosed reports true.
 */
package com.dallator.xml.core.javascript;

import com.dallator.graalvm.polyglot.Context;
import com.dallator.graalvm.polyglot.EnvironmentAccess;
import com.dallator.graalvm.polyglot.HostAccess;
import com.dallator.graalvm.polyglot.PolyglotAccess;
import com.dallator.graalvm.polyglot.PolyglotException;
import com.dallator.graalvm.polyglot.ResourceLimits;
import com.dallator.graalvm.polyglot.Source;
import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.io.IOAccess;
import com.dallator.graalvm.polyglot.proxy.ProxyExecutable;
import com.dallator.graalvm.polyglot.proxy.ProxyObject;
import com.dallator.xml.core.javascript.objects.Promise;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Proxy;
import java.net.URLStreamHandler;
import java.time.ZoneId;
import java.util.Map;
import java.util.function.Consumer;

public class ScriptContext implements Closeable {

  private final Context context;

  private final Value topLevelObject;
  private final Value undefinedValue;
  private final Value nullValue;

  private final Value throwErrorFunction;

  /**
   * Helper functions compiled once by the constructor; each method below executes one of them
   * instead of evaluating new source on every call.
   */
  private final Value resolvedPromiseFunction;
  private final Value newPromiseFunction;
  private final Value jsonStringifyFunction;
  private final Value jsonParseFunction;
  private final Value newArrayFunction;
  private final Value newObjectFunction;
  private final Value newFunctionWrapperFunction;
  private final Value newArrayBufferFunction;
  private final Value bindFunction;
  private final Value instanceofFixFunction;
  private final Value truthinessFunction;
  private final Value toStringFunction;
  private final Value executeFunction;
  private final Value newUint8ArrayFunction;

  /**
   * Resolves file and module reads against baseUri and keeps the aliases added by importModules.
   */
  private final UrlFileSystem fileSystem;

  /**
   * The engine's type of the host-side wrappers of guest objects. The engine keeps it package
   * private, so it is looked up by name.
   */
  public static final Class<?> POLYGLOT_WRAPPER = polyglotWrapperClass();

  /**
   * Runs during class initialization, so a missing engine class makes the first use of
   * ScriptContext fail with an error wrapping this IllegalStateException.
   */
  private static Class<?> polyglotWrapperClass() {
    try {
      return Class.forName("com.dallator.oracle.truffle.polyglot.PolyglotWrapper");
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("GraalJS is missing", e);
    }
  }

  /**
   * Set only by close, which the statement-limit handler also calls; it is never reset.
   */
  private boolean closed = false;

  public ScriptContext(JsLogBridge logBridge, Consumer<Object> nanoTimeConsumer, long statementLimit, String baseUri, URLStreamHandler urlStreamHandler) {
    ValueDebugger.dumpValue(this);
    Context.Builder builder = Context.newBuilder("js");

    // Keep reflective and process-related host classes out of reach of scripts
    HostAccess.Builder hostAccessBuilder = HostAccess.newBuilder(HostAccess.ALL);
    hostAccessBuilder
            .denyAccess(Class.class)
            .denyAccess(ClassLoader.class)
            .denyAccess(Runtime.class)
            .denyAccess(ProcessBuilder.class)
            .denyAccess(Process.class)
            .denyAccess(System.class)
            .denyAccess(Thread.class)
            .denyAccess(ThreadGroup.class)
            .denyAccess(AccessibleObject.class)
            .denyAccess(Proxy.class)
            .denyAccess(MethodHandle.class)
            .denyAccess(MethodHandles.class)
            .denyAccess(MethodHandles.Lookup.class)
    ;

    // Resolved by name; a missing class means the JVM is too old for GraalJS
    for (String className : new String[]{"java.lang.Module", "java.lang.ModuleLayer", "java.lang.ProcessHandle"}) {
      try {
        hostAccessBuilder.denyAccess(Class.forName(className));
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("GraalJS requires Java 17 or later: " + className + " is missing", e);
      }
    }

    builder.allowHostAccess(hostAccessBuilder.build());
    builder.allowValueSharing(true);
    builder.allowAllAccess(false);
    builder.allowPolyglotAccess(PolyglotAccess.NONE);
    builder.allowEnvironmentAccess(EnvironmentAccess.NONE);
    // A null predicate lets scripts look up no host class by name.
    builder.allowHostClassLookup(null);
    builder.allowCreateProcess(false);
    builder.allowCreateThread(false);
    builder.allowHostClassLoading(false);
    builder.allowInnerContextOptions(false);
    builder.allowNativeAccess(false);
    builder.allowExperimentalOptions(false);
    // Date and time functions in scripts see UTC whatever the host's zone.
    builder.timeZone(ZoneId.of("UTC"));
    // A limit of zero or less installs no resource limits at all.
    if (statementLimit > 0) {
      // Only statements from non-internal sources count: evaluate builds internal sources, so the
      // helpers below run uncounted, while evaluateFile sources count.
      builder.resourceLimits(
              ResourceLimits.newBuilder()
                      .statementLimit(statementLimit, source -> !source.isInternal())
                      .onLimit(resourceLimitEvent -> {
                        StringBuilder reasonBuilder = new StringBuilder();
                        // The limit is printed with digit grouping, for example 1000000 as
                        // 1,000,000 in an English default locale.
                        reasonBuilder.append("The limit of JavaScript statement executions (").append(String.format("%,d", statementLimit)).append(") in the same task has been exceeded.");
                        if (logBridge != null) {
                          logBridge.reportTermination(TerminationReason.STATEMENT_LIMIT, reasonBuilder.toString());
                        }
                        // Sets closed and closes the context; callers use resetLimits to start a
                        // fresh count between tasks.
                        close();
                      })
                      .build());
    }
    builder.option("engine.WarnInterpreterOnly", "false");
    builder.option("js.ecmascript-version", "latest");
    builder.option("js.intl-402", "true");
    builder.option("js.foreign-object-prototype", "true");
    builder.option("js.timer-resolution", "1");
    builder.option("js.unhandled-rejections", "throw"); // throw Error for unhandled rejected promises
    // Created before build so that the IO settings can route every file and module read through
    // it.
    fileSystem = new UrlFileSystem(baseUri, urlStreamHandler);
    builder.allowIO(IOAccess.newBuilder()
            .allowHostFileAccess(false)
            .allowHostSocketAccess(false)
            .fileSystem(fileSystem)
            .build());

    builder.option("log.level", "ALL");
    builder.option("log.js.level", "ALL");
    builder.option("log.js.com.oracle.truffle.js.parser.JavaScriptLanguage.level", "ALL");
    if (logBridge != null) {
      logBridge.configureBuilder(builder);
    }

    context = builder.build();

    if (nanoTimeConsumer != null) {
      // Runs before any helper script, with a source object that carries the consumer.
      evaluate(new ScriptContext2.TaggedSource("undefined", nanoTimeConsumer), "register nano time source");
    }

    // Replaces isPrototypeOf for all scripts in this context: non-objects, functions included,
    // give false, and the walk starts at o's own prototype, so o itself never matches.
    evaluate(
            "Object.prototype.isPrototypeOf = function (o) {" +
              "    if (typeof o != \"object\") {" +
              "        return false;" +
              "    }" +
              "    while (true) {" +
              "        o = o.__proto__;" +
              "        if (o === undefined || o === null) {" +
              "            return false;" +
              "        }" +
              "        if (this === o) {" +
              "            return true;" +
              "        }" +
              "    }" +
              "}"
    , "Fix isPrototypeOf");

    // Evaluated at top level, so this is the global object.
    topLevelObject = evaluate("this", "get top level object");
    undefinedValue = evaluate("undefined", "get JS undefined");
    nullValue = evaluate("null", "get JS null");

    // when writing a java based js error, auto detect error type
    throwErrorFunction = evaluate(
        "(function(s, o) {" +
        "    let e = null;" +
        "    if (o && o.name && (o.name + '')) {" +
        "        let c = this[o.name + ''];" +
        "        if (c && c.constructor) {" +
        "            e = new c(s);" +
        "        }" +
        "    }" +
        "    if (!e) {" +
        "        e = new Error(s);" +
        "    }" +
        "    if (o) {" +
        "        for (k in o) {" +
        "            e[k] = o[k];" +
        "        }" +
        "    }" +
        "    throw e;" +
        "});"
    , "get throw Error function");

    // The executor resolves at once with obj, so the returned promise is already settled before
    // any callback runs.
    resolvedPromiseFunction = evaluate("(function(obj) {" +
            "    return new Promise(resolve => resolve(obj));" +
            "});", "get new instant resolve Promise function");

    newPromiseFunction = evaluate("(function(fun) {" +
            "    return new Promise(fun);" +
            "});", "get new Promise function");

    jsonStringifyFunction = evaluate("(function(obj) {" +
            "    return JSON.stringify(obj);" +
            "});", "get JSON stringify function");

    jsonParseFunction = evaluate("(function(str) {" +
            "    return JSON.parse(str);" +
            "});", "get JSON parse function");

    newArrayFunction = evaluate("(function() {" +
            "    return [];" +
            "});", "get new array function");

    newObjectFunction = evaluate("(function() {" +
            "    return {};" +
            "});", "get new object function");

    // The wrapper forwards at most eight arguments to `new fun`, so calling it with or without new
    // constructs fun, and any further arguments are dropped.
    newFunctionWrapperFunction = evaluate("(function(fun) {" +
            "    return function(a, b, c, d, e, f, g, h) {" +
            "        return new fun(a, b, c, d, e, f, g, h);" +
            "    };" +
            "});", "get new function function");

    newArrayBufferFunction = evaluate("(function(len) {" +
            "    return new ArrayBuffer(len);" +
            "});", "get new array function");

    // A falsy param binds only this; otherwise exactly one leading argument is bound, so param 5
    // makes the bound function call fun(5, ...).
    bindFunction = evaluate("(function(fun, thisObj, param) {" +
            "    return !param ? Function.prototype.bind.call(fun, thisObj) : Function.prototype.bind.call(fun, thisObj, param);" +
            "});", "get new function bind function");

    // The hasInstance hook reads the constructor's prototype each time it runs, so a prototype
    // assigned after the fix still takes effect.
    instanceofFixFunction = evaluate("(function(obj) {" +
            "    Object.defineProperty(obj, Symbol.hasInstance, {" +
            "        value: function (obj) {" +
            "            while (obj != null) {" +
            "                if (this.prototype == obj) {" +
            "                    return true;" +
            "                }" +
            "                obj = obj.__proto__;" +
            "            }" +
            "            return false;" +
            "        }" +
            "    });" +
            "});", "get new fix instanceof function");

    truthinessFunction = evaluate("(function(obj) {" +
            "    return !!obj;" +
            "});", "get to truthiness function");

    toStringFunction = evaluate("(function(obj) {" +
            "    return '' + obj;" +
            "});", "get to string function");

    // The helper has no return statement, so executeFunction always yields undefined; a falsy
    // thisObj falls back to the helper's own this, and missing params to an empty list.
    executeFunction = evaluate("(function(fun, thisObj, params) {" +
            "    fun.apply(thisObj || this, params || []);" +
            "});", "get new execute function");

    newUint8ArrayFunction = evaluate("(function(param1, param2, param3) {" +
            "    return new Uint8Array(param1, param2, param3);" +
            "});", "get new Uint8Array");
  }

  @Override
  public void close() {
    // The flag is set first, so isClosed is already true even if context.close throws.
    closed = true;
    context.close();
  }

  public boolean isClosed() { return closed; }

  public void resetLimits() {
    // Restarts the statement count kept by the resource limits.
    context.resetLimits();
  }

  /**
   * Uses an internal, non-module source, which the statement limit does not count.
   */
  public Value evaluate(CharSequence source, String name) {
    return evaluateWith(source, name, true, null, false);
  }

  /**
   * Uses a non-internal source, so it counts toward the statement limit, and path becomes the
   * source name seen in stack frames.
   */
  public Value evaluateFile(CharSequence content, String path, File file, boolean module) {
    return evaluateWith(content, path, false, file, module);
  }

  private Value evaluateWith(CharSequence content, String path, boolean internal, File file, boolean module) {
    Source source = buildSource(content, path, internal, file, module);
    return evaluateSource(source);
  }

  public Value evaluateSource(Source source) {
    return context.eval(source);
  }

  public void importModules(String json) {
    // Expects an import map shaped like {"imports": {"name": "target"}}; JSON without an imports
    // object is ignored, and text that is not JSON makes JSON.parse throw.
    Value imports = parseJson(json);
    if (imports != null && imports.hasMembers() && imports.hasMember("imports")) {
      imports = imports.getMember("imports");
      if (imports != null && imports.hasMembers()) {
        for (String key : imports.getMemberKeys()) {
          // Targets are turned into text by Java string concatenation of the Value.
          fileSystem.addAlias(key, (imports.getMember(key) + ""));
        }
      }
    }
  }

  public void throwError(String msg, Map<String, Object> obj) {
    ProxyObject object = obj == null ? null : ProxyObject.fromMap(obj);
    // For example, throwError("bad", {name: "TypeError"}) finds the global TypeError and throws
    // new TypeError("bad"), then copies every enumerable entry of the map onto it; an unknown
    // name, or a null map, gives a plain Error.
    throwErrorFunction.execute(msg, object);
  }

  public Value resolvedPromise(Object result) {
    // Plain Java objects are rejected before they reach JavaScript.
    return resolvedPromiseFunction.execute(checkHostValue(result));
  }

  public static Object checkHostValue(Object o) {
    // Accepts null, polyglot Values, proxies, engine wrappers, strings and boxed primitives; any
    // other host object, such as a java.util.Date, makes it throw IllegalArgumentException.
    if (o != null
            && !(o instanceof Value)
            && !(o instanceof com.dallator.graalvm.polyglot.proxy.Proxy)
            && !POLYGLOT_WRAPPER.isInstance(o)
            && !(o instanceof String)
            && !(o instanceof Boolean)
            && !(o instanceof Character)
            && !(o instanceof Double)
            && !(o instanceof Float)
            && !(o instanceof Long)
            && !(o instanceof Integer)
            && !(o instanceof Short)
            && !(o instanceof Byte)) {
      throw new IllegalArgumentException("Unwrapped Java object handed to JavaScript: " + o.getClass().getName());
    }
    return o;
  }

  public Promise newPromise() {
    Promise promise = new Promise();
    // The Promise constructor runs the executor synchronously, so the settlers are stored on the
    // Java Promise before newPromise returns it.
    promise.setPromise(
      newPromiseFunction.execute(Value.asValue((ProxyExecutable) values -> {
        promise.setSettlers(values[0], values[1]);
        return null;
      }))
    );
    return promise;
  }

  public String stringifyJson(Object obj) {
    Value value = jsonStringifyFunction.execute(obj);
    // JSON.stringify yields undefined for inputs such as undefined or a function; any non-string
    // result is reported as null.
    if (value.isNull()) {
      return null;
    }
    if (value.isString()) {
      return value.asString();
    }
    return null;
  }

  public Value parseJson(String str) {
    return jsonParseFunction.execute(str);
  }

  public Value newArray() {
    return newArrayFunction.execute();
  }

  public Value newObject() {
    return newObjectFunction.execute();
  }

  public Value newFunctionWrapper(Object fun) {
    return newFunctionWrapperFunction.execute(fun);
  }

  public Value newArrayBuffer(int l) {
    return newArrayBufferFunction.execute(l);
  }

  public Value toArrayBuffer(byte[] b) {
    // Copies byte by byte into a new buffer of the same length; an empty array gives a zero-length
    // buffer.
    Value ret = newArrayBufferFunction.execute(b.length);
    for (int i = 0; i < b.length; i++) {
      ret.writeBufferByte(i, b[i]);
    }
    return ret;
  }

  public Value newUint8Array(byte[] data, int offset, int length) {
    return newUint8ArrayFunction.execute(data, offset, length);
  }

  public Value bindFunction(Object obj, Object thisObj, Object args) {
    return bindFunction.execute(Value.asValue(obj), thisObj, args);
  }

  public Value fixInstanceof(Object obj) {
    return instanceofFixFunction.execute(obj);
  }

  public boolean isTruthy(Object obj) {
    // Boolean.TRUE, Boolean.FALSE and null are answered in Java; any other value goes through
    // JavaScript's !!, so 0, "" and NaN give false and an empty object gives true.
    return obj == Boolean.TRUE || obj != null && obj != Boolean.FALSE && truthinessFunction.execute(obj).asBoolean();
  }

  public String toJsString(Value obj) {
    // Java null and JS null both give "null"; other non-strings go through '' + obj, so 42 gives
    // "42" and undefined gives "undefined".
    if (obj == null || obj.isNull()) {
      return "null";
    }
    return obj.isString() ? obj.asString() : toStringFunction.execute(obj).asString();
  }

  public Value executeFunction(Object fun, Object thisObj, Object ... args) {
    return executeFunction.execute(fun, thisObj, args);
  }

  public PolyglotException lastError() {
    // Throws a fresh guest error only to capture a stack trace from inside JavaScript; null is
    // returned only if the helper returned normally.
    try {
      throwError("get current error", null);
    } catch (PolyglotException e) {
      return e;
    }
    return null;
  }

  public StackFrameInfo currentErrorInfo() {
    return toErrorInfo(lastError());
  }

  /**
   * Picks the first guest frame that has a source location, passing whether a guest frame without
   * one came before it. Failing that, it falls back to the first location-less guest frame. It
   * returns null when there are no guest frames.
   */
  public StackFrameInfo toErrorInfo(PolyglotException e) {
    PolyglotException.StackFrame backup = null;
    for (PolyglotException.StackFrame frame : e.getPolyglotStackTrace()) {
      if (frame.isGuestFrame()) {
        if (frame.getSourceLocation() != null) {
          return new StackFrameInfo(frame, backup != null);
        }
        if (backup == null) {
          backup = frame;
        }
      }
    }
    if (backup != null) {
      return new StackFrameInfo(backup);
    }
    return null;
  }

  Source buildSource(CharSequence content, String path, boolean internal, File file, boolean module) {
    Source.Builder builder;
    try {
      // With a file, the content is still given explicitly and path replaces the file's name; an
      // IOException from building is rethrown unchecked.
      if (file != null) {
        builder = Source.newBuilder("js", file);
        builder.content(content);
        builder.name(path);
      } else {
        builder = Source.newBuilder("js", content, path);
      }

      // The module MIME type makes the text parse as an ECMAScript module that can use import and
      // export.
      builder.mimeType(module ? "application/javascript+module" : "application/javascript");
      builder.internal(internal);
      builder.interactive(false);
      builder.cached(false);

      return builder.build();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes straight to the JavaScript bindings, which for JavaScript are its global scope.
   */
  public void setGlobal(String name, Object value) {
    // set globals directly
    context.getBindings("js").putMember(name, value);
  }

  /**
   *
   * @return the top level object of this context
   */
  public Value getTopLevelObject() {
    return topLevelObject;
  }

  public Value asValue(Object o) {
    return context.asValue(o);
  }

  /**
   *
   * @return JS null
   */
  public Value getNullValue() {
    return nullValue;
  }

  /**
   *
   * @return JS undefined
   */
  public Value getUndefinedValue() {
    return undefinedValue;
  }

}
