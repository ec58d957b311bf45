/*
 * Holds the JavaScript environment of one view root and builds it lazily. The constructors only
 * bind a Window to the document. The first getEngine(), getExports() or loadImportMap() call runs
 * initialize(), which creates the script environment, the event loop and the object bridge, then
 * defines the globals and evaluates the polyfills. A child context for a frame first initializes
 * its parent. It then shares the parent's time source and engine supplier and chains its bridge to
 * the parent's bridge. close() only tears things down once initialization has happened.
 */
package com.dallator.xml.core.javascript;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.util.annotations.CodeMarker;
import com.dallator.xml.core.bom.script.JsSettings;
import com.dallator.xml.core.bom.script.polyfills.Polyfills;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.objects.ConsoleImpl;
import com.dallator.xml.core.javascript.objects.Window;
import com.dallator.xml.core.javascript.objects.ro.Ro;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.io.Closeable;
import java.util.function.Supplier;

public class ScriptContext2 implements Closeable {

    private final ViewRoot viewRoot;
    private final Ro ro;
    private final Supplier<TerminationReason> engineSupplier;
    private final ScriptContext2 parent;
    /**
     * Null until initialize(). isInitialized() tests this field alone.
     */
    private ScriptContext environment;
    private EventLoop engine;
    private ObjectBridge wrapperManager;
    /**
     * One instance is shared by a root context and all of its descendant contexts.
     */
    private NanoTimeSource timers;
    private ConsoleImpl console;
    private JsSettings settings;

    public ScriptContext2(final JsSettings settings, ViewRoot viewRoot, Ro ro, final Supplier<TerminationReason> engineSupplier) {
        this.viewRoot = viewRoot;
        this.ro = ro;
        this.engineSupplier = engineSupplier;
        this.parent = null;
        this.settings = settings;
        bindWindow(viewRoot);

    }

    /**
     * The child's Ro comes from the parent's createSubProvider(), or is null when the parent has
     * none.
     */
    public ScriptContext2(final JsSettings settings, ViewRoot viewRoot, ScriptContext2 parent) {
        this.viewRoot = viewRoot;
        this.ro = parent.ro == null ? null : parent.ro.createSubProvider(viewRoot);
        this.engineSupplier = parent.engineSupplier;
        this.parent = parent;
        this.settings = settings;
        bindWindow(viewRoot);
    }

    /**
     * Reuses the document's existing window, or creates one. In both cases the window gets this
     * view root and Ro.
     */
    private void bindWindow(ViewRoot newRoot) {
        HTMLDocumentImpl document = (HTMLDocumentImpl) newRoot.getDocument();
        Window window = (Window) ViewUtils.getWindowView(document);
        if (window == null) {
            window = Window.createBrowsingContent(document);
        }
        window.setViewRoot(newRoot);
        window.setRo(ro);

    }

    /**
     * The parent is initialized first so that parent.timers is set before it is copied.
     */
    private void initialize() {
        if (parent != null) {
            parent.ensureInitialized();
            // Share TimeSource
            timers = parent.timers;
        } else {
            timers = new NanoTimeSource(settings.isNoVirtualTime(), settings.isNoVirtualTime(), settings.isTimeLapse());
        }

        final JsLogBridge logBridge = new JsLogBridge(viewRoot.getLog());
        this.environment = new ScriptContext(logBridge, timers, settings.getStatementLimit(), viewRoot.getBaseUri(), viewRoot.getUrlStreamHandler());
        this.engine = new EventLoop(environment, timers, viewRoot, engineSupplier);
        engine.setMaxTasks(settings.getMaxQueuedTasks());
        engine.setMaxTasksWithoutDomChange(settings.getMaxTasksWithoutDomChange());
        engine.setMaxRepeats(settings.getMaxTasksRepeated());
        engine.setMaxVirtualTime(settings.getMaxVirtualTimeOffset());
        engine.setReportUncaught(settings.isTerminateOnUncaught());

        // Connected after the engine exists, because the engine is built from an environment that
        // already holds the bridge.
        logBridge.setHandler(engine);
        final Window window = (Window) ViewUtils.getWindowView(viewRoot.getDocument());
        window.setDisableNamedAccess(true); // Named access stays disabled while the global scope is set up

        window.setFunctionQueue(engine);
        window.setTopLevelObject(environment.getTopLevelObject());
        viewRoot.getDocument().getMutationObserverManager().setWindow(window);

        // A root context passes null as the parent bridge. A child passes its parent's bridge.
        wrapperManager = new ObjectBridge(environment, window, parent == null ? null : parent.wrapperManager, this);
        if (ro != null) {
            ro.setWrapperManager(wrapperManager);
        }

        // Must be defined before the next script, which refers to roWindow.
        defineGlobal("roWindow", window);
        // Names not found on the global object fall through to the window proxy. self and window
        // both name the global object.
        environment.evaluate("this.__proto__ = new Proxy(roWindow, {}); self = this; window = self;", "Init Window as Global Proto");
        environment.evaluate("document.fonts = { ready: new Promise(resolve => resolve()) };", "Init document.fonts.ready shim");

        console = new ConsoleImpl(viewRoot.getLog(), environment, wrapperManager);
        defineGlobal("console", console);
        engine.setConsole(console);
        window.setConsoleInternal(console);

        // Evaluated after the window prototype, the fonts shim and the console are in place, and
        // while named access is still disabled.
        environment.evaluate(Polyfills.getPolyfills(false), "polyfills");

        window.setDisableNamedAccess(false);
    }

    /**
     * Returns null when there is no Ro, no exports, or a null JS value. A JS string is returned as
     * it is, and any other value is returned as JSON text.
     */
    public String getExports() {
        if (ro == null) {
            return null;
        }
        if (ro.getExports() == null) {
            return null;
        }
        ensureInitialized();
        final Value obj = environment.evaluate("ro.exports", "get exports object");
        if (obj.isNull()) {
            return null;
        }
        if (obj.isString()) {
            return obj.asString();
        }
        return environment.stringifyJson(obj);
    }

    public EventLoop getEngine() {
        ensureInitialized();
        return this.engine;
    }

    private void ensureInitialized() {
        if (!isInitialized()) {
            initialize();
        }
    }

    boolean isInitialized() {
        return environment != null;
    }

    @Override
    public void close() {
        if (isInitialized()) {
            if (ro != null) {
                ro.afterProcessing();
            }
            // Ro.afterProcessing() runs before the environment closes. A context that was never
            // initialized skips both.
            environment.close();
        }
    }

    private void defineGlobal(final String name, final Object value) {
        environment.setGlobal(name, wrapperManager.toJs(value));
    }

    public void loadImportMap(final String importMap) {
        ensureInitialized();
        environment.importModules(importMap);
    }

    public ViewRoot getViewRoot() {
        return viewRoot;
    }

    /**
     * Only resets the engine's DOM-change counter, and does nothing before initialization.
     */
    public void flushQueue() {
        if (engine != null) {
            engine.resetDomChangeCount();
        }
    }

    public ConsoleImpl getConsole() {
        return console;
    }

    ObjectBridge getWrapperManager() {
        return wrapperManager;
    }

    /**
     * A CharSequence that carries its source element or attribute node to the engine. subSequence
     * keeps the same attachment.
     */
    public static class TaggedSource implements CharSequence {

        private final CharSequence text;
        private final Object attachment;

        public TaggedSource(final CharSequence text, final Object attachment) {
            this.text = text;
            this.attachment = attachment;
        }

        @CodeMarker(attachment = true)
        public Object getAttachment() {
            return attachment;
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public char charAt(final int index) {
            return text.charAt(index);
        }

        @Override
        public CharSequence subSequence(final int start, final int end) {
            return new TaggedSource(text.subSequence(start, end), attachment);
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }

}
