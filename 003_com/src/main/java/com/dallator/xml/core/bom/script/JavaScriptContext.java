/*
 * Runs scripts for one rendered HTML window inside the embedded JavaScript engine. initialize
 * enters an engine Context on the current thread and optionally installs a class filter. It builds
 * a top-level scope whose prototype is the wrapped window, then defines host classes, an Intl
 * object, a __proto__ accessor and polyfills. Scripts run at once through eval or invokeFunction,
 * or later through a TreeMap task queue keyed by virtual time; processTaskQueue drains that queue
 * in key order and moves the time source forward. Each iframe gets a child context that shares the
 * parent's queue, time source and debugger, so all frames run on one timeline. initialize must
 * come before any other call, and release undoes it on the same thread.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.apache.xerces.dom.events.EventImpl;
import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Callable;
import com.dallator.mozilla.javascript.ClassShutter;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.ES6Iterator;
import com.dallator.mozilla.javascript.ErrorReporter;
import com.dallator.mozilla.javascript.EvaluatorException;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.NativeJSON;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.mozilla.javascript.VMBridge;
import com.dallator.mozilla.javascript.json.JsonParser;
import com.dallator.security.SecurityContext;
import com.dallator.util.LogLevel;
import com.dallator.util.NumberFormatter;
import com.dallator.util.ResourceType;
import com.dallator.util.StringUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.NodeCursor;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.text.charset.DocumentDecoder2;
import com.dallator.xml.core.bom.Blob;
import com.dallator.xml.core.bom.DOMParser;
import com.dallator.xml.core.bom.DateTimeFormat;
import com.dallator.xml.core.bom.JsCollectionUtils;
import com.dallator.xml.core.bom.Map;
import com.dallator.xml.core.bom.NumberFormat;
import com.dallator.xml.core.bom.Promise;
import com.dallator.xml.core.bom.Set;
import com.dallator.xml.core.bom.Url;
import com.dallator.xml.core.bom.UrlSearchParams;
import com.dallator.xml.core.bom.WeakMap;
import com.dallator.xml.core.bom.WeakSet;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.XMLHttpRequest;
import com.dallator.xml.core.bom.XMLSerializer;
import com.dallator.xml.core.bom.publicjsapi.RoProvider;
import com.dallator.xml.core.bom.script.polyfills.Polyfills;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLIFrameElementImpl;
import com.dallator.xml.core.model.dom.html.ScriptEventHandler;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class JavaScriptContext extends BeanObject implements ScriptEventHandler {

	/**
	 * Queue keys are virtual time multiplied by this factor, and processTaskQueue divides a key by
	 * it to get the time to forward to. The low three digits of a key are free for
	 * nextFreeTaskTime to separate tasks that fall on the same virtual instant.
	 */
	private static final int MILLIS_PER_SECOND = 1000;

	/**
	 * Matched against the lowercased type attribute in isScriptElement. For example "
	 * text/javascript ", "application/x-ecmascript" and "text/javascript1.5" all match, while
	 * "module" or "text/plain" do not.
	 */
	private static final Pattern SCRIPT_TYPE_PATTERN = Pattern.compile("\\s*(text|application)\\/(x-)?(java|ecma|j|live)script(1\\.\\d)?\\s*");

	/**
	 * Full-match whitelist of Java class names that scripts may reach while the sandbox is on. It
	 * admits org.w3c names, com.dallator names with a dom, bom or other listed package segment
	 * (for example com.dallator.xml.core.bom.Map), JDK proxy classes, java.lang.Object and the
	 * canvas classes.
	 */
	private static final Pattern ALLOWED_CLASS_PATTERN = Pattern.compile("((org\\.w3c|(com\\.dallator(\\.\\w+)*\\.(dom|bom|mozilla"
			+ "\\.javascript|pdfreactor\\.javascript|zugferd\\.publicjsapi|xerces\\.impl)))(\\.\\w+)*\\.[\\w\\$]+"
			+ "|(com\\.sun|jdk)\\.proxy\\d*\\.\\$Proxy\\d+|java\\.lang\\.Object|com\\.dallator\\.xml\\.replaced"
			+ "Elements\\.canvas\\.(g2d||webgl)\\.[\\w\\$]+)"); // NOI18N

	/**
	 * Read once when the class loads. Only the exact property value "true", in any letter case,
	 * turns the class filter off for every context.
	 */
	private static final boolean SANDBOX_ENABLED = !"true".equalsIgnoreCase(
			System.getProperty("com.dallator.pdfreactor.javascript.disableSandbox")); // NOI18N

	/**
	 * Makes repeated initialize calls no-ops and gates eval and invokeFunction. release clears it.
	 */
	private boolean initialized;

	private Context jsContext;

	private Scriptable topScope;

	private WindowImpl window;

	/**
	 * Sorted by key so firstKey is always the earliest task. Iframe child contexts get this very
	 * map by reference, so it holds tasks from every frame.
	 */
	private TreeMap<Long, ScriptWrapper> taskQueue = new TreeMap<Long, ScriptWrapper>();

	/**
	 * Grows on each accepted enqueue and never shrinks. release reports it minus the remaining
	 * queue size as the number of tasks that ran.
	 */
	private int queuedTaskCount = 0;

	/**
	 * Created lazily by setDynamicField. Keys are unwrapped owner objects, held weakly so owners
	 * that are no longer referenced drop out.
	 */
	private WeakHashMap<Object, HashMap<Object, Object>> dynamicFields;

	private boolean executed = false;

	/**
	 * Counts only the extra script and iframe elements found while walking the cursor, not the
	 * element a walk starts from. It is checked against the configured maximum when
	 * processScriptElements is entered.
	 */
	private int scriptElementCount = 0;

	/**
	 * Each script element's code runs at most once, even if both the initial document walk and a
	 * later insertion or queued task reach it.
	 */
	private HashSet<Element> executedScriptElements = new HashSet<Element>();

	/**
	 * Inserted elements are queued (queue = true) instead of run inline, so a script added during
	 * DOM mutation runs later as its own task.
	 */
	private final EventListener nodeInsertedListener = new EventListener() {
		@Override
		public void handleEvent(Event event) {
			EventTarget target = event.getTarget();
			if (target instanceof Element) {
				// The inserted element is both the start and the end of the walk, so only that
				// element is handled.
				processScriptElements((Element) target, null, true);
			}
		}
	};

	/**
	 * Incremented by every runTask and reset by DomChangeListener when the DOM changes. Once it
	 * reaches the configured maximum, enqueueTask refuses new tasks.
	 */
	private int tasksSinceDomChange = 0;

	/**
	 * The longest run of tasks without a DOM change seen before a reset. It is only reported by
	 * release.
	 */
	private int maxSequentialTasks = 0;

	private DomChangeListener domChangeListener = new DomChangeListener();

	/**
	 * Maps each iframe's content document to its child context. runTask uses it to run a queued
	 * element in the context that owns the element's document.
	 */
	private HashMap<Document, JavaScriptContext> frameContexts = null;

	private RoProvider roProvider = null;

	/**
	 * Package-visible so a parent can replace a child's own time source with the parent's after
	 * the child has initialized.
	 */
	MarthaJsTimeSource timeSource;

	JsDebug debug = null;

	JsSettings settings = null;

	// == Package-Private Methods ==========================================================================================================

	JavaScriptContext() {
	}

	/**
	 * A context for a host that runs scripts itself (the preview GUI): realTime keeps the timers on
	 * the real clock (no virtual time).
	 */
	public JavaScriptContext(boolean realTime) {
		// realTime = true keeps timers on the real clock; these settings are used later by init.
		settings = new JsSettings().setNoVirtualTime(realTime);
	}

	/**
	 * Passes the settings from the constructor; with the no-argument constructor they are null and
	 * initialize creates defaults.
	 */
	public void init(WindowImpl window) {
		initialize(window, settings, null);
	}

	@SuppressWarnings("JavaScriptConfidence")
	void initialize(WindowImpl window, JsSettings settings, RoProvider roProvider) {
		// A second call, or a call with a null window, does nothing. The context stays
		// uninitialized in the second case.
		if (!initialized && window != null) {
			this.window = window;

			if (settings == null) {
				settings = new JsSettings();
			}
			this.settings = settings;

			if (settings.isNoLayout()) {
				JsToolkit.addNonUpdateViewRoot(window.getViewRoot());
			}

			WrapFactoryExt wrapFactoryExt = new WrapFactoryExt();
			wrapFactoryExt.setJavaPrimitiveWrap(false);

			// Binds an engine context to the calling thread; release calls Context.exit, which
			// must happen on the same thread.
			jsContext = Context.enter();

			if (SANDBOX_ENABLED) {
				Context.ClassShutterSetter classShutterSetter = jsContext.getClassShutterSetter();
				if (classShutterSetter != null) {
					classShutterSetter.setClassShutter(new RegexClassShutter());
				}
			}
			
			// Level -1 makes the engine interpret scripts instead of compiling them to Java
			// classes.
			jsContext.setOptimizationLevel(-1);

			// Tracing is held off while the setup scripts below run and is switched back on at the
			// end of initialize.
			debug = JsDebug.enableDebugging(settings.getDebugMode(), jsContext, window, settings.getDebugIndentation(), settings.isTerminateOnUncaught());
			if (debug != null) {
				debug.setEnabled(false);
				window.getViewRoot().getLog().info("JavaScript debug mode is \"" + settings.getDebugMode().toString().toLowerCase() + "\"");
			}

			// Warnings are thrown just like errors, so any compile warning aborts the evaluation
			// and reaches the caller's catch block, where it is logged.
			jsContext.setErrorReporter(new ErrorReporter() {
				@Override
				public void warning(String message, String sourceName, int line, String lineSource, int column) {
					throw new EvaluatorException(message, sourceName, line, lineSource, column);
				}

				@Override
				public void error(String message, String sourceName, int line, String lineSource, int column) {
					throw new EvaluatorException(message, sourceName, line, lineSource, column);
				}

				@Override
				public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int column) {
					return new EvaluatorException(message, sourceName, line, lineSource, column);
				}
			});

			timeSource = new MarthaJsTimeSource(settings.isTimeLapse(), settings.isNoVirtualTime());
			timeSource.accept(jsContext);

			// 200 is the engine's ES6 language level.
			jsContext.setLanguageVersion(200);
			jsContext.setWrapFactory(wrapFactoryExt);

			window.setJavaScriptContext(this);

			// The TopLevelScope back-reference lets getJavaScriptContext find this context from
			// any object created under this scope.
			topScope = jsContext.initStandardObjects(new TopLevelScope(this));

			Scriptable windowScope = wrapIntoScriptable(window);

			// A failure in any defineClass call is logged and skips the remaining definitions in
			// this block, but initialization goes on.
			try {
				ScriptableObject.defineClass(windowScope, DOMParser.class);
				ScriptableObject.defineClass(windowScope, XMLSerializer.class);
				ScriptableObject.defineClass(windowScope, Map.class);
				ScriptableObject.defineClass(windowScope, Set.class);
				ScriptableObject.defineClass(windowScope, WeakMap.class);
				ScriptableObject.defineClass(windowScope, WeakSet.class);
				ScriptableObject.defineClass(windowScope, Promise.class);
				ScriptableObject.defineClass(windowScope, Url.class);
				ScriptableObject.defineClass(windowScope, UrlSearchParams.class);
				ScriptableObject.defineClass(windowScope, Blob.class);
				ScriptableObject.defineClass(windowScope, FileReader.class);

				// Aliases for polyfills/implementations
				windowScope.put("roPromise", windowScope, windowScope.get("Promise", windowScope));
			} catch (Exception e) {
				JsToolkit.logException(e, this.window, debug, true, settings.isTerminateOnUncaught());
			}

			// Names not found on the top scope fall through to the window's properties, which
			// makes the window act as the global object.
			topScope.setPrototype(windowScope);

			// A caller-supplied provider (the iframe case) is used as given; otherwise a new
			// provider is built for this window's view root.
			if (roProvider != null) {
				this.roProvider = roProvider;
			} else {
				this.roProvider = new RoProvider(window.getViewRoot());
			}
			this.roProvider.setContext(this);

			JsInitializerGenerated jsInitializerGenerated = new JsInitializerGenerated();
			jsInitializerGenerated.init(windowScope, topScope, jsContext);

			windowScope
					.put("XMLHttpRequest", windowScope, XMLHttpRequest.getConstructorFunction(windowScope));

			// The same initPrototype call is used for both iterator kinds; they differ only in the
			// prototype instance and its name.
			JsCollectionUtils.MapIterator.initPrototype((ScriptableObject) topScope, false, new JsCollectionUtils.MapIterator(), "MapIterator");
			JsCollectionUtils.MapIterator.initPrototype((ScriptableObject) topScope, false, new JsCollectionUtils.SetIterator(), "SetIterator");

			// Set here, before the remaining steps, because applyPolyfills goes through eval,
			// which silently returns null while initialized is false.
			initialized = true;
			
			try {
				// Redefines __proto__ on Object.prototype as an accessor backed by a hidden,
				// non-enumerable ____roproto____ slot, so the slot does not appear in for-in
				// loops.
				NativeObject ObjectProto = (NativeObject) ScriptableObject.getProperty(
						(Scriptable) ScriptableObject.getProperty(windowScope, "Object"), "prototype");

				ScriptableObject descriptor = (ScriptableObject) jsContext.newObject(topScope);
				ScriptableObject.putProperty(descriptor, "enumerable", false);
				ScriptableObject.putProperty(descriptor, "configurable", true);
				ScriptableObject.putProperty(descriptor, "writable", true);
				ScriptableObject.putProperty(descriptor, "value", Undefined.instance);
				ObjectProto.defineOwnProperty(jsContext, "____roproto____", descriptor);

				descriptor = (ScriptableObject) jsContext.newObject(topScope);
				ScriptableObject.putProperty(descriptor, "enumerable", false);
				ScriptableObject.putProperty(descriptor, "configurable", true);
				// Setter: with no argument it returns undefined. Otherwise it stores the value and
				// makes it the real prototype only if it is a Scriptable, so obj.__proto__ = 5
				// stores 5 but leaves the prototype chain unchanged.
				ScriptableObject.putProperty(descriptor, "set",
						JsInitializer.initBaseFunctionProto(new BaseFunction() {
							@Override
							public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
								if (args.length < 1) {
									return Undefined.instance;
								}
								thisObj.put("____roproto____", thisObj, args[0]);
								if (args[0] instanceof Scriptable) {
									thisObj.setPrototype((Scriptable) args[0]);
								}
								return args[0];
							}
						}, windowScope));
				ScriptableObject.putProperty(descriptor, "get",
						JsInitializer
								.initBaseFunctionProto(new BaseFunction() {
									@Override
									public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
										// Getter: returns the stored slot value rather than asking
										// the engine for the actual prototype.
										return thisObj.get("____roproto____", thisObj);
									}
								}, windowScope));
				ObjectProto.defineOwnProperty(jsContext, "__proto__", descriptor);
			} catch (Exception e) {
				JsToolkit.logException(e, this.window, debug, true, settings.isTerminateOnUncaught());
			}

			java.util.Map<String, Object> intlProperties = new HashMap<String, Object>();
			intlProperties.put("NumberFormat", NumberFormat.getConstructorFunction(windowScope));
			intlProperties.put("DateTimeFormat", DateTimeFormat.getConstructorFunction(windowScope));

			// Exposes Intl.NumberFormat and Intl.DateTimeFormat; the toLocaleString polyfills
			// below depend on them.
			windowScope.put("Intl", windowScope, newObject(intlProperties));
			
			// Window named access is off while the polyfills are evaluated and switched back on
			// right after.
			window.setDisableNamedAccess(true);
			applyPolyfills("Number.prototype.toLocaleString = function(x, y) { return new Intl.NumberFormat(x, y).format(this) }",
					"Date.prototype.toLocaleString = function(x, y) { return new Intl.DateTimeFormat(x, y).format(this) }");
			window.setDisableNamedAccess(false);

			((EventTarget) window.getDocument()).addEventListener("DOMSubtreeModified", domChangeListener, false);

			// Tracing resumes only now, after the setup scripts have run.
			if (debug != null) {
				debug.setEnabled(true);
			}
		}
	}

	/**
	 * The polyfill source is evaluated under the name "ro-polyfills", which eval leaves out of the
	 * debug log. Tasks the polyfills queued then run before this method returns.
	 */
	protected void applyPolyfills(String... extra) {
		String polyfills = Polyfills.getPolyfills(true, extra);
		eval(polyfills, "ro-polyfills");
		processTaskQueue();
	}

	/**
	 * Registers this context as the document's script event handler and starts listening for
	 * inserts. It then runs all script and iframe elements in document order synchronously.
	 * DOMContentLoaded, bubbling and cancelable, is dispatched only after that.
	 */
	public void processElementsFromDocument(Document document, Element endMarker) {
		((HTMLDocumentImpl) document).setScriptEventHandler(this);
		((EventTarget) document).addEventListener("DOMNodeInserted", nodeInsertedListener, false);
		processScriptElements(document.getDocumentElement(), endMarker, false);
		((EventTarget) document).dispatchEvent(createEvent((EventTarget) document, "DOMContentLoaded", true, true));
	}

	/**
	 * Child frame contexts are released first. Statistics are logged only when the view root has
	 * no inner element, at INFO when debugging and otherwise at FINER if any task was queued.
	 */
	public void release() {
		if (initialized) {

			if (frameContexts != null) {
				for (JavaScriptContext context : frameContexts.values()) {
					context.release();
				}
			}

			if (window != null && window.getViewRoot() != null && window.getViewRoot().getInnerElement() == null) {
				boolean forceLog = debug != null;
				if (forceLog || queuedTaskCount > 0) {
					Level level = forceLog ? Level.INFO : Level.FINER;
					window.getViewRoot().getLog().log(LogLevel.from(level), "JavaScript ran " + (queuedTaskCount - taskQueue.size()) + " tasks, the last "
							+ tasksSinceDomChange + " did not modify the DOM (previous maximum " + "sequential tasks without modification: "
							+ maxSequentialTasks + ").");
					long timeFastForwarded = timeSource.forwardTo(-1) - 1;
					if (forceLog || timeFastForwarded > 0) {
						window.getViewRoot().getLog().log(LogLevel.from(level), "JavaScript virtual time was fast forwarded for a total of "
								+ NumberFormatter.formatDuration(timeFastForwarded) + ".");
					}
				}
			}

			initialized = false;
			taskQueue.clear();
			// Unlinks the window from the scope chain before the engine context is left.
			topScope.setPrototype(null);
			Context.exit();

			// The listeners are removed only when the document is an HTMLDocumentImpl, since the
			// casts require it.
			if (window.getDocument() instanceof HTMLDocumentImpl) {
				((HTMLDocumentImpl) window.getDocument()).removeEventListener("DOMNodeInserted", nodeInsertedListener, false);
				((HTMLDocumentImpl) window.getDocument()).removeEventListener("DOMSubtreeModified", domChangeListener, false);
				((HTMLDocumentImpl) window.getDocument()).setScriptEventHandler(null);
			}

			window = null;
			topScope = null;
			jsContext = null;
			// Each inner map is emptied before the outer map is dropped.
			if (dynamicFields != null) {
				for (HashMap<Object, Object> hashMap : dynamicFields.values()) {
					hashMap.clear();
				}
				dynamicFields.clear();
				dynamicFields = null;
			}
		}
	}

	public RoProvider getRoProvider() {
		return roProvider;
	}

	public WindowImpl getWindow() {
		return window;
	}

	public Object getFromTopLevelScope(String name) {
		return ScriptableObject.getProperty(topScope, name);
	}

	public Object wrapIntoObject(Object object) {
		return wrapIntoObject(object, null);
	}

	/**
	 * A null scope means the top scope. A scope that is not already Scriptable is first wrapped,
	 * with the top scope as its parent.
	 */
	public Object wrapIntoObject(Object object, Object scope) {
		if (scope == null) {
			scope = topScope;
		} else if (!(scope instanceof Scriptable)) {
			scope = wrapIntoScriptable(scope);
		}
		return jsContext.getWrapFactory().wrap(jsContext, (Scriptable) scope, object, null);
	}

	public Scriptable wrapIntoScriptable(Object object) {
		return wrapIntoScriptable(object, null);
	}

	public Scriptable wrapIntoScriptable(Object object, Object scope) {
		if (scope == null) {
			scope = topScope;
		} else if (!(scope instanceof Scriptable)) {
			scope = wrapIntoScriptable(scope);
		}
		return jsContext.getWrapFactory().wrapNewObject(jsContext, (Scriptable) scope, object);
	}

	/**
	 * The source name is the last path segment; URL.getPath leaves out the query, so
	 * ".../js/app.js?v=2" becomes "app.js". I/O failures produce a resource warning, other
	 * failures are logged, and both return null.
	 */
	public String evalFromUrl(URL url) {
		try {
			String urlPath = url.getPath();
			String fileName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
			return eval(DocumentDecoder2.newSourceDecoder().fromConnection(url.openConnection()).withScope(DocumentDecoder2.SniffMode.NONE).getText(), fileName);
		} catch (IOException e) {
			window.getViewRoot().getLog().resourceWarning(ResourceType.SCRIPT, "JavaScript %%url%% could not be loaded", url.toString(), e);
		} catch (Exception e) {
			JsToolkit.logException(e, window, debug, true, settings.isTerminateOnUncaught());
		}
		return null;
	}

	public String eval(String script, String scriptName) {
		return eval(script, scriptName, 0);
	}

	public String eval(String script, String scriptName, int scriptLine) {
		if (initialized && script != null) {
			try {
				if (debug != null && !StringUtils.isEmpty(scriptName) && !"ro-polyfills".equals(scriptName)) {
					window.getViewRoot().getLog().info("JSeval:     \"" + scriptName + "\"");
				}

				executed = true;
				// View auto-update stays off while the script runs. The finally block restores the
				// previous mode even when the script throws.
				boolean oldUpdateMode = JsToolkit.setViewRootAutoUpdate(false, window.getViewRoot());
				try {
					return Context.toString(jsContext.evaluateString(topScope, script, StringUtils.toStringOrEmpty(scriptName),
							scriptLine + 1, null));
				} finally {
					JsToolkit.setViewRootAutoUpdate(oldUpdateMode, window.getViewRoot());
				}
			} catch (Exception e) {
				JsToolkit.logException(e, window, debug, true, settings.isTerminateOnUncaught());
				return null;
			}
		}

		return null;
	}

	/**
	 * Null scope and null this both fall back to the global scope. Null arguments become an empty
	 * array. Exceptions are logged and turned into a null result.
	 */
	public Object invokeFunction(Callable callable, Object scope, Object thisExceptGlobalWhenNull, Object... functionArgs) {
		if (initialized && callable != null) {
			try {
				if (scope == null) {
					scope = topScope;
				}
				if (thisExceptGlobalWhenNull == null) {
					thisExceptGlobalWhenNull = topScope;
				}
				if (functionArgs == null) {
					functionArgs = new Object[0];
				}

				Scriptable wrappedScope = wrapIntoScriptable(scope);
				Scriptable wrappedThisExceptGlobalWhenNull = wrapIntoScriptable(
						thisExceptGlobalWhenNull);

				executed = true;
				boolean oldUpdateMode = JsToolkit.setViewRootAutoUpdate(false, window.getViewRoot());
				try {
					return call(callable, jsContext, wrappedScope, wrappedThisExceptGlobalWhenNull, functionArgs);
				} finally {
					JsToolkit.setViewRootAutoUpdate(oldUpdateMode, window.getViewRoot());
				}
			} catch (Exception e) {
				JsToolkit.logException(e, window, debug, true, settings.isTerminateOnUncaught());
				return null;
			}
		}

		return null;
	}

	/**
	 * Starts a top-level call when none is active on this context, which the engine needs for a
	 * call entered from outside script. A call nested inside running script goes straight to
	 * fun.call.
	 */
	public static Object call(Callable fun, Context cx, Scriptable scope, Scriptable thisObj, Object... args) {
		if (!ScriptRuntime.hasTopCall(cx)) {
			return ScriptRuntime.doTopCall(fun, cx, scope, thisObj, args);
		}
		return fun.call(cx, scope, thisObj, args);
	}

	/**
	 * The function must come from a scope built by initialize; otherwise getJavaScriptContext
	 * returns null. The window serves as both scope and this.
	 */
	public static Object call(Callable fun, Object... args) {
		JavaScriptContext javaScriptContext = getJavaScriptContext((Scriptable) fun);
		return call(fun, javaScriptContext.jsContext, javaScriptContext.wrapIntoScriptable(javaScriptContext.getWindow()),
				javaScriptContext.wrapIntoScriptable(javaScriptContext.getWindow()), args);
	}

	// == Private Methods ==================================================================================================================

	private HashMap<EventTarget, Event> pendingEvents = new HashMap<EventTarget, Event>();

	/**
	 * Runs or queues scriptElement plus every script or iframe found from endMarker onward until
	 * the cursor reaches scriptElement or runs out of nodes. With endMarker null, the walk starts
	 * at scriptElement itself.
	 */
	private void processScriptElements(Element scriptElement, Element endMarker, boolean queue) {
		if (settings.isIgnoreScriptElements()) {
			return;
		}

		// The limit is checked only on entry, so a single walk can push the count past the maximum
		// before the next call stops.
		if (scriptElementCount > settings.getMaxScriptElements()) {
			if (window != null && window.getViewRoot() != null) {
				window.getViewRoot().getLog().warningNonRepeating("JavaScript exceed maximum amount of parsed 'script'-elements.");
			}
			return;
		}

		if (scriptElement == null) {
			return;
		}

		if (endMarker == null) {
			endMarker = scriptElement;
		}

		LinkedList<Element> elements = new LinkedList<Element>();
		elements.add(scriptElement);
		NodeCursor cursor = new NodeCursor(endMarker);
		cursor.nextNode(0);
		// collect further script and iframe elements between the end marker and the script element
		if (endMarker != scriptElement || cursor.getState() == 1) {
			while (cursor.currentNode != null && cursor.currentNode != scriptElement) {
				if (isScriptElement(cursor.currentNode) || isIFrameElement(cursor.currentNode)) {
					elements.add((Element) cursor.currentNode);
					scriptElementCount++;
				}
				// The cursor keeps advancing while it reports state 3, and never past
				// scriptElement.
				do {
					cursor.nextNode(0);
				} while (cursor.getState() == 3 && cursor.currentNode != null && cursor.currentNode != scriptElement);
			}
		}

		for (Element element : elements) {

			// Remaining elements are dropped as soon as the view is gone or a terminating
			// exception has been recorded.
			if (window.getViewRoot() == null || window.getViewRoot().getTerminatingException() != null) {
				return;
			}

			if (isScriptElement(element)) {
				if (queue) {
					// The null entry marks the element as pending, so runTask holds back a load
					// event for it until its script has run.
					queueTask(element, 0, false);
					pendingEvents.put((EventTarget) element, null);
				} else {
					try {
						// add returns false for an element that has already run, which skips its
						// code, but the finally block still clears currentScript and releases a
						// held event.
						if (executedScriptElements.add(element)) {
							((HTMLDocumentImpl) element.getOwnerDocument()).setCurrentScript((HTMLElementImpl) element);
							String src = NodeUtils.getAttribute(element, "src", "", true);
							// A non-empty src is resolved against the document's base URI with the
							// top window's stream handler. Otherwise the element's text is
							// evaluated under its source name and line.
							if (!src.equals("")) {
								evalFromUrl(SecurityContext.untrusted().withResourceType(ResourceType.SCRIPT).newURL(
										element.getOwnerDocument().getBaseURI(), src, getWindow().getTop().getViewRoot().getURLStreamHandler()));
							} else {
								eval(NodeUtils.getTextContent(element), JsToolkit.getSourceName(element), NodeUtils.getSourceLine(element));
							}
						}
					} catch (Exception e) {
						JsToolkit.logException(e, window, debug, true, settings.isTerminateOnUncaught());
					} finally {
						((HTMLDocumentImpl) element.getOwnerDocument()).setCurrentScript(null);
						// Dispatches the load event that runTask held back while this script was
						// pending, if there is one.
						dispatchQueuedEvent(pendingEvents.remove((EventTarget) element));
					}
				}
			} else if (isIFrameElement(element)) {
				if (queue) {
					queueTask(element, 0, false);
				} else {
					// Switches auto-update on and right away restores the previous mode.
					JsToolkit.setViewRootAutoUpdate(JsToolkit.setViewRootAutoUpdate(true, window.getViewRoot()), window.getViewRoot());
					HTMLIFrameElementImpl iframe = (HTMLIFrameElementImpl) element;
					if (iframe.getContentDocument() instanceof HTMLDocumentImpl && iframe.getContentWindow() instanceof WindowImpl) {
						JsToolkit.setViewRootAutoUpdate(JsToolkit.setViewRootAutoUpdate(true, window.getViewRoot()), window.getViewRoot());

						// The child initializes with its own queue and time source, and these are
						// then replaced with the parent's. From then on, iframe tasks share one
						// timeline and one set of queue limits with the parent.
						JavaScriptContext context = new JavaScriptContext();
						if (frameContexts == null) {
							frameContexts = new HashMap<Document, JavaScriptContext>();
						}
						frameContexts.put(iframe.getContentDocument(), context);
						context.initialize((WindowImpl) iframe.getContentWindow(), this.settings,
								getRoProvider().createSubProvider(((WindowImpl) iframe.getContentWindow()).getViewRoot()));
						context.taskQueue = this.taskQueue;
						context.timeSource = this.timeSource;
						context.debug = this.debug;

						context.processElementsFromDocument(iframe.getContentDocument(), null);
					}
				}
			}
		}
	}

	/**
	 * The element must be an EventTarget named "script" in any letter case. A missing or empty
	 * type counts as JavaScript; any other type must match SCRIPT_TYPE_PATTERN after lowercasing.
	 */
	static boolean isScriptElement(Node node) {
		if (node instanceof EventTarget && node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("script")) {
			String type = ((Element) node).getAttribute("type"); // NOI18N
			if (StringUtils.isEmpty(type) || SCRIPT_TYPE_PATTERN.matcher(type.toLowerCase()).matches()) {
				return true;
			}
		}
		return false;
	}

	static boolean isNoscriptElement(Node node) {
		return node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("noscript");
	}

	/**
	 * Requires both the tag name and the implementation class, because processScriptElements casts
	 * to HTMLIFrameElementImpl.
	 */
	static boolean isIFrameElement(Node node) {
		return node.getNodeName().equalsIgnoreCase("iframe") && node instanceof HTMLIFrameElementImpl;
	}

	@SuppressWarnings("JavaScriptConfidence")
	@Override
	public Object createFunction(EventTarget eventTarget, String script) {
		try {
			return jsContext.compileFunction(wrapIntoScriptable(eventTarget), "function Event(event) { " + script + " }", "", 0, null);
		} catch (Exception e) {
			JsToolkit.logException(e, window, debug, true, settings.isTerminateOnUncaught());
		}
		return null;
	}

	public boolean hasExecuted() {
		return executed;
	}

	@SuppressWarnings("JavaScriptConfidence")
	@Override
	public boolean isFunction(Object arg) {
		if (arg instanceof Function) {
			return true;
		}

		if (arg != null && Proxy.isProxyClass(arg.getClass())) {
			InvocationHandler iHandler = Proxy.getInvocationHandler(arg);
			Class<? extends InvocationHandler> iHandlerClazz = iHandler.getClass();
			Class<?> outer = iHandlerClazz.getEnclosingClass();
			if (outer != null && VMBridge.class.isAssignableFrom(outer)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Object handleScriptEvent(EventTarget eventTarget, Object handler, Event event) {
		if (handler instanceof Function) {
			return invokeFunction((Function) handler, eventTarget, eventTarget, event);
		}
		return null;
	}

	@Override
	public void eventListenerAdded(EventTarget currentTarget, String type, Object listener) {
		// Adding an onload listener queues a load event for that target as a task, unless one is
		// queued already (it reaches every listener of the target).
		if (currentTarget != null && isFunction(listener) && "onload".equals(type) && taskQueue.values().stream().map(ScriptWrapper::getScript)
				.noneMatch(t -> t instanceof Event && ((Event) t).getTarget() == currentTarget && "load".equals(((Event) t).getType()))) {
			queueTask(createEvent(currentTarget, "load", false, false), 0, false);
		}
	}

	/**
	 * target and currentTarget are set directly, since a queued event is dispatched straight on
	 * its target and is not routed through propagation first.
	 */
	private EventImpl createEvent(EventTarget currentTarget, String type, boolean bubbling, boolean cancelable) {
		EventImpl event = new EventImpl();
		event.initEvent(type, bubbling, cancelable);
		event.target = currentTarget;
		event.currentTarget = currentTarget;
		return event;
	}

	/**
	 * Each task is removed before it runs, so tasks it queues are picked up by this same loop in
	 * key order. Virtual time is forwarded to the task's key divided by 1000. If the returned
	 * delta exceeds getMaxVirtualTimeOffset() × 1000 (60 gives 60000), the whole queue is
	 * discarded.
	 */
	public void processTaskQueue() {
		while (!taskQueue.isEmpty()) {
			Long firstKey = taskQueue.firstKey();
			ScriptWrapper removed = taskQueue.remove(firstKey);

			long delta = timeSource.forwardTo(firstKey / MILLIS_PER_SECOND);
			double maxOffset = MILLIS_PER_SECOND * settings.getMaxVirtualTimeOffset();
			if (delta > maxOffset) {
				taskQueue.clear();
				if (window != null && window.getViewRoot() != null) {
					window.getViewRoot().getLog().info("JavaScript terminated due to virtual time offset of "
							+ NumberFormatter.formatDuration(delta) + " exceeding maximum of " + NumberFormatter.formatDuration(maxOffset) + ".");
				}
				return;
			}

			// The task runs in the context that queued it, which may be an iframe child.
			runTask(removed.getScript(), removed.getJavaScriptContext(), removed.getCallerLocation());
		}
	}

	private void runTask(Object task, JavaScriptContext javaScriptContext, String callerLocation) {
		if (window.getViewRoot() == null || window.getViewRoot().getTerminatingException() != null) {
			return;
		}

		// Counted before the task runs, so a task that changes the DOM resets the counter during
		// its own run.
		tasksSinceDomChange++;

		if (debug != null) {
			debug.setCallerLocations(callerLocation);
		}

		try {

			if (task instanceof Function) {
				// Null scope and this make the function run with the global scope as both.
				javaScriptContext.invokeFunction((Function) task, null, null);
			} else if (task instanceof String) {
				javaScriptContext.eval((String) task, "queued-task");
			} else if (task instanceof FunctionCall) {
				FunctionCall functionCall = (FunctionCall) task;
				javaScriptContext.invokeFunction(functionCall.getFunction(), functionCall.getScope(), functionCall.getThisObj(),
						functionCall.getArgs());
			} else if (task instanceof Element) {
				// An element task runs in the context that owns the element's document, falling
				// back to this context.
				JavaScriptContext targetContext = null;
				if (frameContexts != null) {
					targetContext = frameContexts.get(((Element) task).getOwnerDocument());
				}
				if (targetContext == null) {
					targetContext = this;
				}
				targetContext.processScriptElements((Element) task, null, false);
			} else if (task instanceof EventImpl) {
				Event event = ((Event) task);
				// If the target's script is still pending, the event is stored and dispatched only
				// after that script runs.
				if (pendingEvents.containsKey(event.getTarget())) {
					pendingEvents.put(event.getTarget(), event);
				} else {
					dispatchQueuedEvent(event);
				}
			} else if (task instanceof IntervalTask) {
				((IntervalTask) task).runAndReadd(javaScriptContext);
			}
		} catch (Exception e) {
			JsToolkit.logException(e, window, debug, true, settings.isTerminateOnUncaught());
		}

		if (debug != null) {
			debug.setCallerLocations(null);
		}
	}

	/**
	 * Null events or events without a target are ignored. A load event on an img toggles
	 * auto-update before dispatch.
	 */
	private void dispatchQueuedEvent(Event event) {
		if (event != null && event.getTarget() != null) {
			if (event.getTarget() instanceof Element && "img".equalsIgnoreCase(((Element) event.getTarget()).getNodeName())
					&& "load".equalsIgnoreCase(event.getType())) {
				JsToolkit.setViewRootAutoUpdate(JsToolkit.setViewRootAutoUpdate(true, window.getViewRoot()), window.getViewRoot());
			}
			event.getTarget().dispatchEvent(event);
		}
	}

	/**
	 * Delays below 4 are raised to 4. At virtual time 10, queueTask(fn, 0, false) gives key (10 +
	 * 4) × 1000 = 14000, and a second identical call gives 14001. The key is returned as the
	 * cancel id even if enqueueTask then rejects the task.
	 */
	public long queueTask(Object task, int offsetSeconds, boolean repeat) {
		offsetSeconds = Math.max(offsetSeconds, 4); // enforce a minimum delay of 4
		long preferredTaskTime = nextFreeTaskTime((timeSource.getVirtualTime() + offsetSeconds) * MILLIS_PER_SECOND);
		String callerLocation = debug != null ? debug.getLocation(true, true) : null;

		if (repeat) {
			task = new IntervalTask(task, preferredTaskTime, offsetSeconds, callerLocation);
		}

		enqueueTask(task, preferredTaskTime, callerLocation);

		return preferredTaskTime;
	}

	/**
	 * Linear probing upward: 1000 tasks on the same instant spill into the next virtual time unit.
	 */
	private long nextFreeTaskTime(long preferredTime) {
		while (taskQueue.containsKey(preferredTime)) {
			preferredTime++;
		}
		return preferredTime;
	}

	private void enqueueTask(Object task, long time, String callerLocation) {

		// The check uses >, so with a limit of 100 the count can still reach 101. A refused task
		// is dropped silently apart from one non-repeating log line.
		if (queuedTaskCount > settings.getMaxQueuedTasks()) {
			window.getViewRoot().getLog().warningNonRepeating("JavaScript exceed maximum amount of tasks.");
			return;
		}

		if (tasksSinceDomChange >= settings.getMaxTasksWithoutDomChange()) {
			window.getViewRoot().getLog().infoNonRepeating("JavaScript exceed maximum amount of tasks without Dom changes.");
			return;
		}

		if (window == null || window.getViewRoot() == null) {
			return;
		}

		queuedTaskCount++;
		taskQueue.put(time, new ScriptWrapper(task, this, callerLocation));
	}

	/**
	 * Only positive numbers are treated as ids. The key is tried first. An interval that has
	 * already been rescheduled sits under a new key, so the fallback scan looks for an
	 * IntervalTask whose original id matches. Any other input is ignored.
	 */
	public void cancel(Object obj) {
		if (obj instanceof Number) {
			long lNumber = ((Number) obj).longValue();
			if (lNumber > 0) {
				Object removed = taskQueue.remove(lNumber);
				if (removed == null) {
					for (java.util.Map.Entry<Long, ScriptWrapper> entry : taskQueue.entrySet()) {
						Object script = entry.getValue().getScript();
						if (script instanceof IntervalTask && ((IntervalTask) script).hasId(lNumber)) {
							taskQueue.remove(entry.getKey());
							break;
						}
					}
				}
			}
		}
	}

	// == Private Classes ==================================================================================================================

	private static final class IntervalTask {

		private final Object callback;

		/**
		 * The key of the first scheduling; the caller gets it from queueTask and passes it to
		 * cancel.
		 */
		private final long id;

		/**
		 * The id rounded down to whole thousands, which drops the tie-break offset: id 14003 gives
		 * 14000.
		 */
		private final long baseTime;

		private final long interval;

		private final String callerLocation;

		/**
		 * Number of completed firings, used to place each next run on a fixed grid.
		 */
		private long runs = 0;

		public IntervalTask(Object callback, long id, int delay, String callerLocation) {
			this.callback = callback;
			this.id = id;
			this.baseTime = id / MILLIS_PER_SECOND * MILLIS_PER_SECOND;
			this.interval = delay * MILLIS_PER_SECOND;
			this.callerLocation = callerLocation;
		}

		public boolean hasId(long id) {
			return this.id == id;
		}

		/**
		 * Re-queued before the callback runs, so a callback that cancels its own interval finds it
		 * through hasId. With baseTime 14000 and a delay of 4 (interval 4000), the first run
		 * re-queues at 18000 and the second at 22000, with no drift. Each firing calls runTask
		 * twice, so it adds two to tasksSinceDomChange.
		 */
		public void runAndReadd(JavaScriptContext javaScriptContext) {
			runs++;
			javaScriptContext.enqueueTask(this, javaScriptContext.nextFreeTaskTime(baseTime + interval * runs), callerLocation);
			javaScriptContext.runTask(callback, javaScriptContext, callerLocation);
		}
	}

	/**
	 * The owner is unwrapped, so a script wrapper and its Java object share one entry. Storing
	 * undefined deletes the key, but the owner's map stays, even when empty.
	 */
	public void setDynamicField(Object key, Object owner, Object value) {
		if (dynamicFields == null) {
			dynamicFields = new WeakHashMap<Object, HashMap<Object, Object>>();
		}
		owner = JsToolkit.unwrap(owner);

		HashMap<Object, Object> _obj = dynamicFields.get(owner);
		if (_obj == null) {
			_obj = new HashMap<Object, Object>();
		}

		if (value == Undefined.instance) {
			_obj.remove(key);
		} else {
			_obj.put(key, value);
		}

		dynamicFields.put(owner, _obj);
	}

	/**
	 * A stored null, like a missing key or owner, is returned as undefined.
	 */
	public Object getDynamicField(Object key, Object owner) {
		if (dynamicFields == null) {
			return Undefined.instance;
		}

		owner = JsToolkit.unwrap(owner);

		HashMap<Object, Object> _obj = dynamicFields.get(owner);
		if (_obj != null && _obj.containsKey(key)) {
			Object value = _obj.get(key);
			return value == null ? Undefined.instance : value;
		}

		return Undefined.instance;
	}

	/**
	 * Pairs a queued task with the context that queued it and the caller location used for debug
	 * output.
	 */
	private static final class ScriptWrapper {

		private final Object script;

		private final JavaScriptContext javaScriptContext;

		private final String callerLocation;

		public ScriptWrapper(Object script, JavaScriptContext javaScriptContext, String callerLocation) {
			this.script = script;
			this.javaScriptContext = javaScriptContext;
			this.callerLocation = callerLocation;
		}

		public Object getScript() {
			return script;
		}

		public JavaScriptContext getJavaScriptContext() {
			return javaScriptContext;
		}

		public String getCallerLocation() {
			return callerLocation;
		}
	}

	/**
	 * A queued call with explicit scope, this and arguments. Null scope or this fall back to the
	 * global scope when runTask invokes it.
	 */
	public static final class FunctionCall {

		private final Callable function;

		private final Scriptable scope;

		private final Scriptable thisObj;

		private final Object[] args;

		public FunctionCall(Callable function, Scriptable scope, Scriptable thisObj, Object... args) {
			this.function = function;
			this.scope = scope;
			this.thisObj = thisObj;
			this.args = args;
		}

		public Callable getFunction() {
			return function;
		}

		public Scriptable getScope() {
			return scope;
		}

		public Scriptable getThisObj() {
			return thisObj;
		}

		public Object[] getArgs() {
			return args;
		}
	}

	/**
	 * The engine asks this filter about each Java class name a script touches; only names that
	 * fully match ALLOWED_CLASS_PATTERN are visible.
	 */
	private static final class RegexClassShutter implements ClassShutter {

		@Override
		public boolean visibleToScripts(String className) {
			return ALLOWED_CLASS_PATTERN.matcher(className).matches();
		}
	}

	/**
	 * A plain object that also records its owning context; getJavaScriptContext recognises
	 * contexts by this type.
	 */
	private static final class TopLevelScope extends NativeObject {

		private JavaScriptContext owner;

		public TopLevelScope(JavaScriptContext owner) {
			this.owner = owner;
		}

		public JavaScriptContext getJavaScriptContext() {
			return owner;
		}
	}

	/**
	 * Returns null for null input. An array whose component type is not Object, such as a
	 * String[], is first copied into an Object[] so that wrapped values can be stored in it.
	 * Otherwise the copy is made just before the first element is replaced, which leaves the
	 * caller's array unchanged.
	 */
	public NativeArray newArray(Object[] args) {
		if (args == null)
			return null;
		boolean modifyArgs = false;
		if (args.getClass().getComponentType() != ScriptRuntime.ObjectClass) {
			modifyArgs = true;
			Object[] args2 = new Object[args.length
					- 0];
			System.arraycopy(args, 0, args2, 0, args2.length);
			args = args2;
		}
		for (int i = 0; i != args.length; ++i) {
			Object arg = args[i];
			Object wrapped = wrapArgument(arg);
			if (wrapped != arg) {
				if (!modifyArgs) {
					modifyArgs = true;
					Object[] args2 = new Object[args.length - 0];
					System.arraycopy(args, 0, args2, 0, args2.length);
					args = args2;
				}
				args[i] = wrapped;
			}
		}
		return (NativeArray) jsContext.newArray(topScope, args);
	}

	/**
	 * Strings, numbers, booleans and Scriptables pass through unchanged. A Character becomes a
	 * one-character String. Anything else goes through the wrap factory.
	 */
	private Object wrapArgument(Object arg) {
		if (arg instanceof String || arg instanceof Number
				|| arg instanceof Boolean || arg instanceof Scriptable) {
			return arg;
		} else if (arg instanceof Character) {
			String result = String.valueOf(((Character) arg).charValue());
			return result;
		}

		return jsContext.getWrapFactory().wrap(jsContext, topScope, arg, null);
	}

	public Scriptable newObject() {
		return jsContext.newObject(topScope);
	}

	/**
	 * A null map gives an empty object; the properties are added in the map's iteration order.
	 */
	public Scriptable newObject(java.util.Map<String, Object> properties) {
		Scriptable newObject = newObject();
		if (properties != null) {
			for (String propertyName : properties.keySet()) {
				ScriptableObject.putProperty(newObject, propertyName, properties.get(propertyName));
			}
		}
		return newObject;
	}

	public Scriptable newObject(String propertyName, Object propertyValue) {
		Scriptable newObject = newObject();
		ScriptableObject.putProperty(newObject, propertyName, propertyValue);
		return newObject;
	}

	public Scriptable newObject(String propertyName1, Object propertyValue1, String propertyName2, Object propertyValue2) {
		Scriptable newObject = newObject();
		ScriptableObject.putProperty(newObject, propertyName1, propertyValue1);
		ScriptableObject.putProperty(newObject, propertyName2, propertyValue2);
		return newObject;
	}

	/**
	 * Returns an empty string rather than null when there is no debugger or it has no location.
	 */
	public String getDebugLocation() {
		if (debug != null) {
			return StringUtils.toStringOrEmpty(debug.getLocation(true, true));
		}
		return "";
	}

	/**
	 * Does nothing while the counter is 0, or once it has reached the limit; after that, DOM
	 * changes no longer reset it and enqueueTask keeps refusing tasks. Otherwise it records a new
	 * maximum before resetting the counter to 0.
	 */
	private final class DomChangeListener implements EventListener {

		@Override
		public void handleEvent(Event event) {
			if (tasksSinceDomChange >= settings.getMaxTasksWithoutDomChange() || tasksSinceDomChange <= 0) {
				return;
			}

			if (tasksSinceDomChange > maxSequentialTasks) {
				maxSequentialTasks = tasksSinceDomChange;
			}
			tasksSinceDomChange = 0;
		}
	}

	/**
	 * Returns null when the top of the object's scope chain was not created by initialize.
	 */
	public static JavaScriptContext getJavaScriptContext(Scriptable scriptable) {
		Scriptable topLevelScope = ScriptableObject.getTopLevelScope(scriptable);
		if (topLevelScope instanceof TopLevelScope) {
			return ((TopLevelScope) topLevelScope).getJavaScriptContext();
		} else {
			return null;
		}
	}

	/**
	 * Inline content takes precedence over the URI. URIs are resolved against the main document's
	 * base URI. A failing entry is logged and the loop goes on to the next one.
	 */
	public void evalList(List<JSScriptInfo> externalScripts, URLStreamHandler urlHandler) {
		if (externalScripts != null) {
			for (JSScriptInfo jsScriptInfo : externalScripts) {
				if (!StringUtils.isEmpty(jsScriptInfo.getContent())) {
					eval(jsScriptInfo.getContent(), "user-script");
					continue;
				}
				try {
					evalFromUrl(SecurityContext.untrusted().withResourceType(ResourceType.SCRIPT).newURL(
							((HTMLDocumentImpl) window.getViewRoot().getModel().getDocument()).getBaseURI(), jsScriptInfo.getUri(),
							urlHandler));
				} catch (MalformedURLException e) {
					window.getViewRoot().getLog().warning("Could not load script: " + jsScriptInfo.getUri() + " (" + e + ")");
				} catch (Exception e) {
					JsToolkit.logException(e, window, debug, true, settings.isTerminateOnUncaught());
				}
			}
		}
	}

	/**
	 * Returns null for null input and for any parse failure, so callers cannot tell invalid JSON
	 * apart from a null result. The wrapped window is the default scope.
	 */
	public Object parseJSON(String json, Scriptable scope) {
		if (json == null) {
			return null;
		}
		try {
			return new JsonParser(jsContext, scope != null ? scope : wrapIntoScriptable(window)).parseValue(json);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null for null input, for any failure, and when stringify does not yield a string, as
	 * for a value JSON cannot represent.
	 */
	public String toJSON(Object object, Scriptable scope) {
		if (object == null) {
			return null;
		}
		try {
			Object stringifed = NativeJSON.stringify(jsContext, scope != null ? scope : wrapIntoScriptable(window), object, null, null);
			if (!(stringifed instanceof String)) {
				return null;
			}
			return (String) stringifed;
		} catch (Exception e) {
			return null;
		}
	}

}
