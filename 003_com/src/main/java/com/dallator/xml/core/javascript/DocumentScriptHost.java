/*
 * Runs the JavaScript of one HTML document and of the iframes inside it. The constructor installs
 * three hooks on the document: a wrapper for proxy listeners, a script event handler, and a
 * listener for subtree changes. close() removes all three. attachDocument() walks the element tree
 * from the root. It fetches or reads each script element and queues it on the event loop, and it
 * gives each iframe a child host with its own context. A temporary insertion listener catches
 * elements added during that walk. If the context was initialized by then, attachDocument
 * dispatches DOMContentLoaded and calls finish(). finish() queues the load events, runs the queued
 * tasks and rethrows any termination.
 */
package com.dallator.xml.core.javascript;

import com.dallator.security.SecurityContext;
import com.dallator.util.Escaper;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.text.charset.DocumentDecoder2;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.xml.core.bom.script.JSScriptInfo;
import com.dallator.xml.core.bom.script.JsSettings;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.javascript.objects.Window;
import com.dallator.xml.core.javascript.objects.ro.Ro;
import com.dallator.xml.core.model.dom.events.EventImplExt;
import com.dallator.xml.core.model.dom.html.HTMLBodyElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLIFrameElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLImageElementImpl;
import com.dallator.xml.core.model.dom.html.ScriptEventHandler;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * Manages JavaScript execution bound to a single HTML {@link Document}.
 * Script and iframe elements of the document are processed, and script
 * evaluation is scheduled in this host's associated {@link EventLoop}.
 */
public class DocumentScriptHost implements Closeable {
    /**
     * Accepted values for {@code <script type>} attributes: MIME-types for
     * ECMAScript and related or historic formats, plus module and importmap.
     */
    private final static Pattern SCRIPT_TYPE_PATTERN = Pattern.compile("\\s*(((text|application)\\/(x-)?(java|ecma|j|live)script(1\\.\\d)?)|module|importmap)\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * Read on every element visit (ignore switch, script limit) and handed to any context or child
     * host this host creates.
     */
    private final JsSettings settings;

    private final HTMLDocumentImpl document;
    private final ViewRoot viewRoot;
    /**
     * Stays null after the Ro constructor until getEngine() first runs. isActive() and the subtree
     * listener both test it for null.
     */
    private ScriptContext2 context;
    /**
     * Set by attachDocument(). Until then, an onload attribute handler on the body is stored in
     * onloadBody instead of being queued.
     */
    private boolean attached = false;
    /**
     * Onload listeners added to the document or window. finish() detaches them after its queued
     * load tasks have run.
     */
    private LinkedHashSet<PendingLoad> pendingLoads = new LinkedHashSet<>();
    private String onloadBody = null;
    /**
     * Keyed by iframe element, in insertion order. Every child host is closed before this host's
     * own context.
     */
    private LinkedHashMap<Node, DocumentScriptHost> childFrames = null;
    private SubtreeModifiedListener subtreeListener = new SubtreeModifiedListener();
    /**
     * Counts script elements taken up by processElement. Once it reaches the configured maximum,
     * every later visit returns at once.
     */
    private int scriptCount = 0;
    /**
     * Numbering source for the file names resolveScriptFile gives to scripts whose location is the
     * document itself.
     */
    private int inlineScriptCount = 0;
    private Ro ro = null;
    /**
     * Used only when getEngine() has to build the context itself.
     */
    private Supplier<TerminationReason> engineSupplier = null;

    /**
     * Used for iframe children, whose context is made in advance with the parent's context as its
     * parent.
     */
    public DocumentScriptHost(final ViewRoot viewRoot, ScriptContext2 context, final JsSettings settings) {
        this(viewRoot, context, null, null, settings);
    }

    /**
     * The context is built lazily from ro and engineSupplier on the first getEngine() call.
     */
    public DocumentScriptHost(final ViewRoot viewRoot, Ro ro, Supplier<TerminationReason> engineSupplier, final JsSettings settings) {
        this(viewRoot, null, ro, engineSupplier, settings);
    }

    private DocumentScriptHost(final ViewRoot viewRoot, ScriptContext2 context, Ro ro, Supplier<TerminationReason> engineSupplier, final JsSettings settings) {
        this.viewRoot = viewRoot;
        this.document = (HTMLDocumentImpl) viewRoot.getDocument();
        this.context = context;
        this.ro = ro;
        this.engineSupplier = engineSupplier;
        this.settings = settings;

        document.setAddEventListenerPreprocessor(new ListenerWrapperFactory());
        document.setScriptEventHandler(new ScriptHandler());
        document.addEventListener("DOMSubtreeModified", subtreeListener, false);
    }

    @Override
    public void close() {
        if (childFrames != null) {
            for (DocumentScriptHost childHost : childFrames.values()) {
                childHost.close();
            }
            childFrames.clear();
            childFrames = null;
        }
        if (context != null) {
            context.close();
        }
        document.removeEventListener("DOMSubtreeModified", subtreeListener, false);
        document.setScriptEventHandler(null);
        document.setAddEventListenerPreprocessor(null);
    }

    public ScriptContext2 getContext() {
        return context;
    }

    /**
     * The scroll flag reaches the event loop as 1 or -1. The file gives the script a location, and
     * exec is true only for modules.
     */
    public void evaluate(final CharSequence sequence, final String name, final boolean scroll, final File file, final boolean exec) {
        viewRoot.getLog().trace("Evaluating script: " + name);
        final EventLoop engine = getEngine();
        engine.scheduleCallbackFromFile(sequence, name, scroll ? 1 : -1, file, exec);
        viewRoot.getLog().trace("Finished evaluating script: " + name);
    }

    /**
     * Creates the context on demand. context.getEngine() then runs the full initialization the
     * first time, so any call here may set up the whole JS environment.
     */
    private EventLoop getEngine() {
        if (context == null) {
            context = new ScriptContext2(settings, viewRoot, ro, engineSupplier);
        }
        return context.getEngine();
    }

    /**
     * Import maps go straight to the context and never reach the event loop. For other types the
     * module flag picks both the .mjs/.js file name and the exec argument.
     */
    public void evaluateScript(CharSequence script, String innerText, String src, JSScriptInfo.JSScriptType type) {
        try {
            if (type == JSScriptInfo.JSScriptType.IMPORTMAP) {
                getEngine();
                context.loadImportMap(script.toString());
                return;
            }
            boolean module = type == JSScriptInfo.JSScriptType.MODULE;
            evaluate(script, innerText, false, resolveScriptFile(document.getBaseURI(), src, module), module);
        } catch (Exception e) {
            context.getEngine().handleUncaught(e, innerText);
        }
    }

    public void attachDocument() {
        attached = true;

        // Removed in the finally block, so it only catches nodes inserted while this walk, or
        // scripts run during it, add elements.
        final NodeInsertedListener insertListener = new NodeInsertedListener();
        try {
            document.addEventListener("DOMNodeInserted", insertListener, false);
            final Element root = document.getDocumentElement();
            processElement(root);
            // DOMContentLoaded and finish() only happen when something has already initialized the
            // context, such as a script, an iframe or an onload handler. A page with none of these
            // gets no load events here.
            if (context != null) {
                if (context.isInitialized() && document instanceof EventTarget) {
                    try {
                        ((EventTarget) document).dispatchEvent(EventImplExt.init("DOMContentLoaded", document));
                    } catch (Exception e) {
                        context.getEngine().handleUncaught(e, "Script event DOMContentLoaded");
                    }
                    finish();
                }
            }
        } finally {
            document.removeEventListener("DOMNodeInserted", insertListener, false);
        }
    }

    /**
     * The order matters. Load events go onto the queue first and the stored body onload after
     * them, and runTasks() runs them all. Only then are the document and window onload listeners
     * detached, and a termination is thrown last so that cleanup still happens.
     */
    public void finish() {
        if (isActive()) {
            fireWindowLoad();
            if (attached && !TextUtils.isEmpty(onloadBody)) {
                context.getEngine().scheduleCallback(onloadBody, "body[onload]", 1);
                onloadBody = null;
            }
            context.getEngine().runTasks();
            removePendingLoads();
            final JsTerminationException termination = context.getEngine().getTermination();
            if (termination != null) {
                throw termination;
            }
        }
    }

    public boolean isActive() {
        return context != null;
    }

    /**
     * Sentinel value: a put() that returns null means the element was seen for the first time.
     */
    private final static Object PROCESSED_MARKER = new Object();

    /**
     * Weak keys, so removed elements can still be collected while the host lives.
     */
    private WeakHashMap<Element, Object> processedElements = new WeakHashMap<>();

    /**
     * Recurses only into elements that are neither a recognized script nor an iframe. Because the
     * limit check comes first, hitting the limit also stops the walk from descending further.
     */
    private void processElement(final Element element) {
        if (settings.isIgnoreScriptElements()) return;
        if (scriptCount >= settings.getMaxScriptElements()) {
            viewRoot.getLog().warnNonRepeating("JavaScript exceed maximum amount of parsed 'script'-elements.");
            return;
        }

        // The put() both tests and marks, so an element reached twice, once by the walk and once
        // by an insertion event, is only run once.
        if (isScriptElement(element) && processedElements.put(element, PROCESSED_MARKER) == null) {
            scriptCount++;
            final String src = element.getAttribute("src");
            // Label precedence is title, then name, then id. For example, <script name="a" id="b">
            // is labeled "a".
            final String innerText = element.getAttribute("title").isEmpty() ? (element.getAttribute("name").isEmpty() ? element.getAttribute("id") : element.getAttribute("name")) : element.getAttribute("title");
            // For example, title "init", a source line end of 41 and src "lib.js" give "Script
            // element [init, 42, lib.js]". Empty parts are dropped together with their comma.
            final String description = "Script element [" + (innerText.isEmpty() ? "" : TextUtils.abbreviateMiddle(innerText, 200) + ", ") + (NodeUtils.getSourceLineEnd(element) + 1) + (src.isEmpty() ? "" : ", " + TextUtils.abbreviateMiddle(src, 200)) + "]";
            try {
                if ("importmap".equalsIgnoreCase(NodeUtils.getAttributeValueOrDefault(element, "type", "", true))) {
                    getEngine(); // Ensure context is initialized
                    context.loadImportMap(NodeUtils.getTextContentOrEmpty(element));
                } else {
                    String script = null;
                    HTMLDocumentImpl doc = (HTMLDocumentImpl) element.getOwnerDocument();
                    if (!src.isEmpty()) {
                        URL url = null;
                        try {
                            // Resolved against the owner document's base URI and fetched with
                            // sniffing turned off. Any IOException leaves script null.
                            url = SecurityContext.untrusted().withResourceType(ResourceType.SCRIPT).newURL(doc.getBaseURI(), src, document.getURLStreamHandler());
                            script = TextDecoder.newDecoder().fromConnection(url.openConnection()).withScope(DocumentDecoder2.SniffMode.NONE).getText();
                        } catch (IOException e) {
                            String lUrl = null;
                            if (url != null) {
                                lUrl = url.toExternalForm();
                            }
                            if (lUrl == null && doc != null) {
                                try {
                                    SecurityContext.inert().newURL(doc.getBaseURI(), src);
                                } catch (Exception e2) {
                                }
                            }
                            // Falls back to the raw attribute, so the warning always names
                            // something.
                            if (lUrl == null) {
                                lUrl = src;
                            }
                            viewRoot.getLog().resourceWarning(ResourceType.SCRIPT, "Script %%url%% could not be loaded", lUrl, e);
                        }
                    } else {
                        script = NodeUtils.getTextContentOrEmpty(element);
                    }
                    // When fetching failed, script is null. Nothing is evaluated and no load event
                    // is queued, so a failed script gets only the logged warning.
                    if (script != null) {
                        // currentScript is set only while evaluate() runs, and it is cleared
                        // before the load event is queued.
                        doc.setCurrentScript((HTMLElementImpl) element);
                        boolean module = "module".equalsIgnoreCase(NodeUtils.getAttributeValueOrDefault(element, "type", "", true));
                        evaluate(new ScriptContext2.TaggedSource(script, element), description, false, resolveScriptFile(doc.getBaseURI(), src, module), module);
                        doc.setCurrentScript(null);
                        fireLoad((EventTarget) element, false);
                    }
                }
            } catch (Exception e) {
                // Termination and init failures stop the whole walk. Any other error is reported
                // with this element's description, and the walk goes on.
                if (e instanceof JsTerminationException) {
                    throw (JsTerminationException) e;
                }
                if (e instanceof JsInitException) {
                    throw (JsInitException) e;
                }
                getEngine().handleUncaught(e, description);
            }
        } else if (isIframeElement(element) && processedElements.put(element, PROCESSED_MARKER) == null) {
            // The parent context must exist before the child context is built with it as its
            // parent.
            getEngine();
            JsToolkit.setViewRootAutoUpdate(JsToolkit.setViewRootAutoUpdate(true, viewRoot), viewRoot);
            HTMLIFrameElementImpl iframe = (HTMLIFrameElementImpl) element;
            if (iframe.getContentDocument() instanceof HTMLDocumentImpl && iframe.getContentWindow() instanceof Window) {
                ViewRoot newRoot = ViewUtils.getViewRootOf(iframe.getContentDocument());
                // An iframe with no view root gets no child host. It stays marked as processed, so
                // later insertion events skip it.
                if (newRoot == null) {
                    return;
                }
                ((Window) iframe.getContentWindow()).setViewRoot(newRoot);
                ScriptContext2 newContext = new ScriptContext2(settings, newRoot, context);
                DocumentScriptHost childHost = new DocumentScriptHost(newRoot, newContext, settings);
                // Runs the child document's scripts at once and, if its context got initialized,
                // its load sequence too, all before this host goes on with the walk.
                childHost.attachDocument();
                if (childFrames == null) {
                    childFrames = new LinkedHashMap<>();
                }
                childFrames.put(iframe, childHost);
            }
        } else {
            // Assumes every other element is an HTMLElementImpl. A script element whose type fails
            // the pattern also lands here, and its children are walked.
            for (Element child = ((HTMLElementImpl) element).getFirstElementChild(); child != null; child = ((HTMLElementImpl) child).getNextElementSibling()) {
                processElement(child);
            }
        }
    }

    private File resolveScriptFile(String baseUri, String script, boolean esm) {
        // Report the script's location as file; scripts located at the document itself get a numbered name
        try {
            String path = SecurityContext.inert().newURL(baseUri, script).getPath();
            if (!TextUtils.isEmpty(path) && path.startsWith("/")) {
                if (!TextUtils.isEmpty(baseUri)) {
                    try {
                        if (path.equals(SecurityContext.inert().newURL(baseUri).getPath())) {
                            path += path.endsWith("/") ? "document." : ".";
                            path += TextUtils.toDecimalPadded(++inlineScriptCount, 3);
                            path += esm ? ".mjs" : ".js";
                        }
                    } catch (MalformedURLException e) {
                    }
                }
            }
            // Two unescape passes with different flags are applied to every path, including the
            // numbered ones.
            path = Escaper.unescape(path, false, true, false);
            path = Escaper.unescape(path, true, false, false);
            return new File(path);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * An empty or missing type counts as script. Otherwise the whole trimmed value must match, for
     * example "text/javascript", "application/x-ecmascript1.5" or " module ", but not
     * "text/plain".
     */
    private boolean isScriptElement(final Element element) {
        if (element instanceof EventTarget && element.getNodeName().equalsIgnoreCase("script")) {
            String type = element.getAttribute("type");
            return TextUtils.isEmpty(type) || SCRIPT_TYPE_PATTERN.matcher(type).matches();
        }
        return false;
    }

    private boolean isIframeElement(final Node element) {
        return element.getNodeName().equalsIgnoreCase("iframe") && (element instanceof HTMLIFrameElementImpl);
    }

    /**
     * An image with a src is forced to load before its load event is queued. The tracked flag
     * reaches the event loop as 1 or -1.
     */
    private void fireLoad(EventTarget rootElement, boolean tracked) {
        if (rootElement instanceof HTMLImageElementImpl && !TextUtils.isEmpty(((HTMLImageElementImpl) rootElement).getSrc())) {
            ((HTMLImageElementImpl) rootElement).forceLoadImage();
        }
        context.getEngine().scheduleCallback(EventImplExt.init("load", rootElement, false, false), describeTarget(rootElement) + "[load]", tracked ? 1 : -1);
    }

    /**
     * Listens for new document nodes, and processes them as script or iframe
     * elements or as containers of such elements.
     */
    private final class NodeInsertedListener implements EventListener {
        /**
         * Skips non-element targets and documents that disable execution of inserted scripts.
         * Everything else goes through the same duplicate guard as the initial walk.
         */
        @Override
        public void handleEvent(final Event event) {
            final EventTarget target = event.getTarget();
            if (!(target instanceof Element)) {
                return;
            }
            if (((Element) target).getOwnerDocument() instanceof HTMLDocumentImpl && ((HTMLDocumentImpl) ((Element) target).getOwnerDocument()).isDisableInsertedScriptExecution())
                return;
            processElement((Element) target);
        }
    }

    /**
     * Runs the wrapped listener at once, on the calling thread. An exception is reported to the
     * engine under a label such as "div[onclick]" and does not propagate into DOM dispatch.
     */
    private class SafeListener implements EventListener {

        private final EventListener delegate;

        public SafeListener(EventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void handleEvent(final Event evt) {

            final Runnable currentEvent = () -> {
                try {
                    this.delegate.handleEvent(evt);
                } catch (Exception e) {
                    context.getEngine().handleUncaught(e, describeTarget(evt.getTarget()) + "[on" + evt.getType() + "]");
                }
            };

            currentEvent.run();
        }
    }

    /**
     * A script handler that defers script evaluation for events bound in the
     * document. Also fires {@code load} events for targets that get an
     * {@code onload} handler, except <code>&lt;script&gt;</code> elements and
     * images without a source.
     */
    private final class ScriptHandler implements ScriptEventHandler {
        /**
         * Handler text stays a plain String, and isFunction accepts any non-null value.
         * handleScriptEvent tells native handlers from source by that type.
         */
        @Override
        public Object createFunction(final EventTarget target, final String source) {
            return source;
        }

        @Override
        public boolean isFunction(final Object handler) {
            return handler != null;
        }

        /**
         * Never runs anything itself: every handler is queued with priority -1 and the method
         * returns null. The one exception is a body onload before attachment, which is stored for
         * finish().
         */
        @Override
        public Object handleScriptEvent(final EventTarget target, final Object handler, final Event event) {
            final Object script;
            if (!(handler instanceof String)) {
                // Native handler, queued together with the converted event.
                script = new EventLoop.ScriptCall(handler, context.getWrapperManager().toJs(event));
            } else {
                // Script code, queue for evaluation.
                Object attachment = target;
                // Trimmed comparison: an attribute onclick=" go() " matches the handler "go()". In
                // that case the attribute node, not the element, becomes the source's attachment.
                if (event != null && target instanceof Element && ((Element) target).hasAttribute("on" + event.getType()) && ((Element) target).getAttribute("on" + event.getType()).trim().equals(((String) handler).trim())) {
                    // Only a body "load" handler that arrives before attachDocument is held back.
                    // Every other matching handler is queued at once.
                    if (attached || !event.getType().equals("load") || !(target instanceof HTMLBodyElementImpl)) {
                        attachment = ((Element) target).getAttributeNode("on" + event.getType());
                    } else {
                        onloadBody = (String) handler;
                        return null;
                    }
                }
                script = new ScriptContext2.TaggedSource((String) handler, attachment);
            }
            final StringBuilder name = new StringBuilder();
            name.append(describeTarget(target));
            name.append("[on");
            if (event != null) {
                name.append(event.getType());
            }
            name.append("]");
            getEngine().scheduleCallback(script, name.toString(), -1);
            return null;
        }

        /**
         * Reacts only to "onload". Scripts never get a load event here, and images only when they
         * have a non-empty src. The document and window are recorded as pending, because finish()
         * fires their load. Any other target gets a load queued right away.
         */
        @Override
        public void eventListenerAdded(final EventTarget target, final String type, final Object handler) {
            if ("onload".equals(type) && handler != null) {
                getEngine();

                final boolean isImg = target instanceof Element && ((Element) target).getNodeName().equals("img");
                final boolean isElement = target instanceof Element && ((Element) target).getNodeName().equals("script");
                if (!isElement && (!isImg || !TextUtils.isEmpty(((Element) target).getAttribute("src")))) {
                    if ((target == document) || (target == ViewUtils.getWindowView(document))) {
                        pendingLoads.add(new PendingLoad(target, handler));
                    } else {
                        fireLoad(target, true);
                    }
                }
                if (isImg) {
                    // Added on every onload registration on an image. It fires load only when src
                    // is set to a new non-empty value, not when src is removed.
                    target.addEventListener("DOMAttrModified", event -> {
                        if ((event instanceof MutationEvent) && ((MutationEvent) event).getAttrChange() != MutationEvent.REMOVAL && "src".equalsIgnoreCase(((MutationEvent) event).getAttrName()) && !TextUtils.isEmpty(((MutationEvent) event).getNewValue()) && !((MutationEvent) event).getNewValue().equals(((MutationEvent) event).getPrevValue())) {
                            fireLoad(event.getTarget(), true);
                        }
                    }, false);
                }
            }
        }
    }

    /**
     * For example, an element gives its node name ("img"), and a null target gives "EventTarget".
     */
    private String describeTarget(final EventTarget target) {
        if (target instanceof Element) {
            return ((Element) target).getNodeName();
        } else if (target instanceof Document) {
            return "document";
        } else if (target instanceof Window) {
            return "window";
        } else if (target != null) {
            return "EventTarget(" + target + ")";
        }
        return "EventTarget";
    }

    /**
     * Document first, then window. Both are tracked, and runTasks() in finish() runs them.
     */
    private void fireWindowLoad() {
        fireLoad(document, true);
        fireLoad((EventTarget) ViewUtils.getWindowView(document), true);
    }

    /**
     * Removes both the bubbling and the capture registration, since the phase of the original
     * registration is not kept.
     */
    private void removePendingLoads() {
        for (PendingLoad pending : pendingLoads) {
            document.removeEventListener(pending.getTarget(), "load", pending.getListener(), false);
            document.removeEventListener(pending.getTarget(), "load", pending.getListener(), true);
        }
        pendingLoads.clear();
    }

    private static class PendingLoad {
        private final EventTarget target;
        private final EventListener listener;

        public PendingLoad(EventTarget target, Object handler) {
            this.target = target;
            this.listener = (EventListener) handler;
        }

        public EventTarget getTarget() {
            return target;
        }

        public EventListener getListener() {
            return listener;
        }
    }

    /**
     * Every subtree change resets the engine's count of tasks run without a DOM change. Before the
     * context exists it does nothing.
     */
    private final class SubtreeModifiedListener implements EventListener {
        @Override
        public void handleEvent(Event event) {
            if (context != null) {
                context.flushQueue();
            }
        }
    }

    /**
     * Only java.lang.reflect.Proxy listeners are wrapped in a SafeListener. All others pass
     * through unchanged.
     */
    private class ListenerWrapperFactory implements Function<EventListener, EventListener> {

        /** One wrapper per script listener, so that removing the listener finds the one added. */
        private final Map<EventListener, EventListener> wrappers = new WeakHashMap<>();

        @Override
        public EventListener apply(EventListener listener) {
            if (Proxy.isProxyClass(listener.getClass())) {
                return wrappers.computeIfAbsent(listener, SafeListener::new);
            }
            return listener;
        }
    }
}
