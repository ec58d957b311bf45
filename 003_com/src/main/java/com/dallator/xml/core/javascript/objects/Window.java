/*
 * Implements the script-visible browser window over an HTMLDocumentImpl. It exposes screen
 * metrics, location, storage, timers, frame access by index and by name, event listeners, computed
 * styles and media-query matching. Most helper objects are created lazily by their getters and
 * then cached in fields. Timers all go through the EventLoop passed to setFunctionQueue, which
 * must be set before any timer method is called. The layout view root is either set directly or
 * resolved from the hosting iframe's layout box. Parent and top windows are found through the
 * frame element's owner document and its default view, which createBrowsingContent links back to
 * the new window.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.css.dom.CSSMediaRuleImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssUnit;
import com.dallator.graalvm.polyglot.Value;
import com.dallator.util.Escaper;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.url.UrlUtils;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.html.HTMLAnchorElement;
import com.dallator.w3c.dom.html.HTMLAppletElement;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.w3c.dom.html.HTMLFormElement;
import com.dallator.w3c.dom.html.HTMLFrameElement;
import com.dallator.w3c.dom.html.HTMLFrameSetElement;
import com.dallator.w3c.dom.html.HTMLIFrameElement;
import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.w3c.dom.html.HTMLObjectElement;
import com.dallator.xml.core.bom.ResolvedComputedStyle;
import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.JSName;
import com.dallator.xml.core.bom.script.proto.ProtoEventTarget;
import com.dallator.xml.core.javascript.EventLoop;
import com.dallator.xml.core.javascript.objects.ro.Ro;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.MediaFeature;
import com.dallator.xml.core.model.style.MediaQuery;
import com.dallator.xml.core.model.dom.html.EventHandlerMap;
import com.dallator.xml.core.model.dom.html.HTMLAreaElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLCollectionFilter;
import com.dallator.xml.core.model.dom.html.HTMLCollectionImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLEmbedElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLIFrameElementImpl;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.replacedElements.InnerXhtmlElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * This class represents a window containing a DOM document; the document property points to the DOM document loaded in that window.
 */
@JsToString 
public class Window implements ListenerUtil.ListenerTarget, ViewCSS, ProtoEventTarget {
    /**
     * Event loop that receives every timeout, interval, microtask and animation-frame callback. It
     * stays null until setFunctionQueue is called, so scheduling before then throws
     * NullPointerException.
     */
    private EventLoop functionQueue;
    private Ro ro;
    
    /**
     * Document shown in this window. getNestedFrames and get(String) return null while it is null;
     * the listener, location and CSS methods dereference it directly.
     */
    private HTMLDocumentImpl document;
    private EventHandlerMap eventHandlerMap;
    /**
     * Package-private and starts empty; both the status and defaultStatus accessors read and write
     * this one field.
     */
    String status = "";
    String name = "";
    private ScreenImpl screen;
    private LocationImpl location;
    private CssImpl css;
    private NavigatorImpl navigator;
    private HistoryImpl history;
    private StorageImpl sessionStorage;
    private StorageImpl localStorage;
    /**
     * A value of zero or below means not yet resolved; getDevicePixelRatio stores the first
     * positive value it finds here and reuses it.
     */
    private double devicePixelRatio = -1;
    private ConsoleImpl consoleInternal;
    /**
     * Element in the parent document that hosts this window, or null for a top-level window; when
     * null, getParent returns this window.
     */
    private Element frameElement;
    /**
     * Live collection of the document's iframes, built on first use by getNestedFrames.
     */
    private HTMLCollectionImpl nestedFrames;
    private Object topLevelObject = null;

    
    /**
     * Does not register the window as the document's default view; createBrowsingContent does
     * that.
     */
    public Window(HTMLDocumentImpl document, Element frameElement) {
        this.document = document;
        this.frameElement = frameElement;
    }
    
    /**
     * A boolean value indicating whether the window is closed or not.
     * @return Always false.
     */
    public boolean getClosed() {
        return false;
    }
    
    /**
     * The default status text value; shared with the status text.
     */
    public void setDefaultStatus(String status)  {
        this.status = status;
    }
    
    public String getDefaultStatus()  {
        return status;
    } 

    /**
     * The status text value.
     */
    public void setStatus(String status)  {
        this.status = status;
    }
    
    /**
     * The status text value.
     */
    public String getStatus()  {
        return status;
    } 

    /**
     * Sets the window's name.
     */
    public void setName(String name)  {
        this.name = name;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * The viewport width in pixels; same as the outer width.
     * @return Width in pixels.
     */
    public int getInnerWidth() {
        return getOuterWidth();
    }
    
    /**
     * The viewport height in pixels; same as the outer height.
     * @return Height in pixels.
     */
    public int getInnerHeight() {
        return getOuterHeight();
    }

    /**
     * Ignored; the window's width cannot be changed.
     * @param width Width in pixels.
     */
    public void setOuterWidth(int width) {
    }

    /**
     * The width of the browser window in pixels.
     * @return Width in pixels
     */
    public int getOuterWidth() {
        // The outer size is the screen's available size, so inner width, outer width and screen
        // availWidth all report the same number.
        return getScreen().getAvailWidth();
    }

    /**
     * Ignored; the window's height cannot be changed.
     * @param height Height in pixels.
     */
    public void setOuterHeight(int height) {
    }

    /**
     * The height of the browser window in pixels.
     * @return Height in pixels
     */
    public int getOuterHeight() {
        return getScreen().getAvailHeight();
    }
    
    /**
     * @return the screen
     */
    public ScreenImpl getScreen() {
        // Built once with whatever getViewRoot returns at that moment, and kept afterwards even if
        // the view root is resolved later.
        if (screen==null) {
            screen = new ScreenImpl(getViewRoot());
        }
        
        return screen;
    }

    /**
     * Ignored; the distance from left side of screen to left side of the browser cannot be changed.
     * @param x Distance in pixels.
     */
    public void setScreenX(int x) {
    }

    /**
     * The distance from left side of screen to left side of the browser.
     * @return Distance in pixels.
     */
    public int getScreenX() {
        return getScreen().getAvailLeft();
    }

    /**
     * Ignored; the distance from top side of screen to top side of the browser cannot be changed.
     * @param y Distance in pixels.
     */
    public void setScreenY(int y) {
    }

    /**
     * The distance from top side of screen to top side of the browser.
     * @return Distance in pixels.
     */
    public int getScreenY() {
        return getScreen().getAvailTop();
    }
    
    /**
     * Reads the resolution media feature from the view root's media configuration. A resolution
     * value is converted with getFloatValue in dppx, for example 2dppx gives 2. The keyword
     * infinite gives 100. Anything else gives the fallback of 1.
     */
    public double getDevicePixelRatio() {
        // The lookup runs only while no positive value has been cached.
        if (devicePixelRatio<=0) {
            ViewRoot viewRoot = getViewRoot();
            if (viewRoot!=null) {
                CSSStyledDocument model = viewRoot.getModel();
                if (model!=null) {
                    MediaQuery config = model.getMediaTypes();
                    if (config!=null) {
                        MediaFeature resolutionFeature = config.getFeature(MediaFeature.MediaFeatureName.RESOLUTION);
                        // getFeature is checked a second time, so only a feature whose name really
                        // is RESOLUTION is used.
                        if (resolutionFeature != null && resolutionFeature.getFeature() == MediaFeature.MediaFeatureName.RESOLUTION) {
                            CSSValueImpl featureValue = resolutionFeature.getCssValue();
                            
                            if (featureValue.isResolution()) {
                                devicePixelRatio = featureValue.getFloatValue(CssUnit.DPPX);
                            } else if (featureValue.isIdentValue(CssKeyword.INFINITE)) {
                                devicePixelRatio = 100;
                            }
                        }
                    }
                }
            }
        }
        // The fallback 1 is positive, so later calls return it without reading the media
        // configuration again, even once a view root becomes available.
        if (devicePixelRatio<=0) {
            devicePixelRatio = 1;  
        }
        return devicePixelRatio;
    }

    /**
     * The window's current location.
     * @return Window.LocationImpl
     */
    public LocationImpl getLocation() {
        if (location == null) {
            // Created from the document URI read at the first access and then reused.
            location = new LocationImpl(document.getDocumentURI());
        }
        return location;
    }
    
    /** @return the navigator */
    public NavigatorImpl getNavigator() {
        if (navigator==null) {
            // Uses the model of the topmost window's view root, not this window's own, so every
            // frame builds its navigator from the top-level configuration.
            navigator = new NavigatorImpl(getTop().getViewRoot().getModel());
        }
        
        return navigator;
    }

    /**
     * The window's history.
     * @return Window.HistoryImpl
     */
    public HistoryImpl getHistory() {
        if (history==null) {
            history = new HistoryImpl();
        }
        
        return history;
    }

    /**
     * @return StorageImpl
     */
    public StorageImpl getSessionStorage() {
        // Each Window gets its own instance on first access; nothing is shared with other windows.
        if (sessionStorage==null) {
            sessionStorage = new StorageImpl();
        }
        
        return sessionStorage;
    }

    /**
     * @return StorageImpl
     */
    public StorageImpl getLocalStorage() {
        // Created on first access and held only by this Window object, so it lasts exactly as long
        // as the window.
        if (localStorage==null) {
            localStorage = new StorageImpl();
        }
        
        return localStorage;
    }

    /**
     * Returns the window itself, so frames.length and frames[i] resolve through getLength and
     * get(int).
     */
    public Window getFrames() {return this;}
    
    /**
     * Returns a new MediaQueryListImpl object that can then be used to determine if the document matches the media query string.
     * @param query
     * @return A MediaQueryListImpl object representing the parsed results of the specified media query string. An empty query matches.
     */
    public com.dallator.css.dom.MediaQueryListImpl matchMedia(String query) {
        // These defaults are returned when parsing fails or yields no media. For example, a query
        // that parses to no media gives matches false with media "not all".
        boolean matches = false;
        String media = "not all";
        
        // An empty or whitespace-only query matches, and its media text is empty.
        if (query.trim().isEmpty()) {
            return new com.dallator.css.dom.MediaQueryListImpl(true, "");
        }
        
        try {
            // The view root is obtained through getViewRoot(), so it is resolved if still unset.
            final CSSStyledDocument model = getViewRoot().getModel();
            // Wrapping the query in an empty @media rule lets the stylesheet parser's rule grammar
            // parse the query text. For example, "print" becomes "@media print{}".
            InputSource is = new InputSource(new StringReader("@media " + query + "{}"));
            // The cast relies on the parser returning a media rule for input that starts with
            // @media.
            CSSMediaRuleImpl cssMediaRule = (CSSMediaRuleImpl)model.getParser().parseRule(is);
            if (cssMediaRule!=null && cssMediaRule.getMedia().getLength()>0) {
                media = cssMediaRule.getMedia().toString();
                // Matching compares the parsed media list against the document's media types and
                // its configuration.
                matches = model.getMediaTypes().matchesConfig((MediaListImpl)cssMediaRule.getMedia(), model.getConfiguration());
            }
        } catch (IOException e) {
            // Ignore
        }
        
        return new com.dallator.css.dom.MediaQueryListImpl(matches, media);
    }

    @Override
    public DocumentView getDocument() {
        return document;
    }
    
    public void close() {
    }
    
    public void stop() {
    }
    
    public void focus() {
    }
    
    public void blur() {
    }
    
    public Window open(String url, String target, String features, boolean isDefaultFeatures) {
        return null;
    }
    
    public Window open(String url, String target, String features) {
        return open(url, target, features, false);
    }

    public Window open(String url, String target) {
        return open(url, target, null);
    }

    public Window open(String url) {
        return open(url, "_blank");
    }
    
    public String showModalDialog(String url, Object arg, String options) {
        return "";
    }
    
    public String showModalDialog(String url, Object arg) {
        return showModalDialog(url, arg, null);
    }
    
    public String showModalDialog(String url) {
        return showModalDialog(url, null);
    }
    
    public Window open() {
        return open("about:blank");
    }

    /**
     * A framed window reports its parent as opener. A top-level window is its own parent, so it
     * reports null.
     */
    public Window getOpener() {
        Window opener = getParent();
        if (opener != this) {
            return opener;
        }
        return null;
    }
    
    /**
     * Delegates to the console set through setConsoleInternal; it is null until then.
     */
    public void alert(Value... args) {
        getConsoleInternal().alert(args);
    }

    public void print() {
    }
    
    public void postMessage(Object message, String targetOrigin, Object jsTransfer) {
    }

    public void postMessage(Object message, String targetOrigin) {
        postMessage(message, targetOrigin, null);
    }

    /**
     * Only logs the message through the console; the answer is always true.
     */
    public boolean confirm(Value... args) {
        getConsoleInternal().confirm(args);
        return true;
    }
    
    /**
     * Does not wait for input; the returned text comes from the default argument, through
     * TextUtils.toStringOrEmpty.
     */
    public String prompt(Value message, String _default) {
        getConsoleInternal().prompt(message);
        return TextUtils.toStringOrEmpty((Object) _default);
    }
    
    /**
     * A null element raises TYPE_MISMATCH_ERR. A missing view root, model or cascaded style gives
     * null. Otherwise the cascaded style is wrapped with the view root and element in a
     * ResolvedComputedStyle; pseudoElt is passed to the model unchanged.
     */
    @Override
    public ResolvedComputedStyle getComputedStyle(Element elt, String pseudoElt) {
        if (elt == null) {
            throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Parameter 1 of 'getComputedStyle' is not of type 'Element'.");
        }
        ViewRoot viewRoot = getViewRoot();
        if (viewRoot == null) {
            return null;
        }
        CSSStyledDocument model = viewRoot.getModel();
        if (model == null) {
            return null;
        }
        CascadedStyle computedStyle = model.getComputedStyle(elt, pseudoElt);
        if (computedStyle == null) {
            return null;
        }
        return new ResolvedComputedStyle(viewRoot, elt, computedStyle);
    }
    
    public ResolvedComputedStyle getComputedStyle(Element elt) {
        return getComputedStyle(elt, null);
    }
    
    /**
     * The scroll position is fixed at 0 on both axes, and every scroll method ignores its
     * arguments.
     */
    public long getScrollX() {return 0;}
    public long getPageXOffset() {return getScrollX();}
    public long getScrollY() {return 0;}
    public long getPageYOffset() {return getScrollY();}
    public void scroll(long x, long y) {}
    public void scroll(Object options) {}
    public void scrollTo(long x, long y) {}
    public void scrollTo(Object options) {}
    public void scrollBy(long x, long y) {}
    public void scrollBy(Object options) {}
    
    @SuppressWarnings("UnusedParameters")
    public void moveBy(int x, int y) {}
    
    @SuppressWarnings("UnusedParameters")
    public void moveTo(int x, int y) {}
    
    @SuppressWarnings("UnusedParameters")
    public void resizeBy(int x, int y) {}
    
    @SuppressWarnings("UnusedParameters")
    public void resizeTo(int x, int y) {}
    
    /**
     * Uses URI-component escaping from UrlUtils rather than a separate legacy escape table.
     */
    public String escape(String s) {
        return UrlUtils.escapeUriComponent(s);
    }

    public String unescape(String s) {
        return Escaper.unescape(s, true, true, true);
    }
    
    /**
     * ISO-8859-1 maps byte values 0 to 255 one-to-one onto characters 0 to 255, so decoded bytes
     * survive unchanged as characters.
     */
    public String atob(String data) {
        // Each decoded byte becomes one character of the string.
        return new String(TextUtils.base64Decode(data), StandardCharsets.ISO_8859_1);
    }
    
    /**
     * String.getBytes with ISO-8859-1 replaces any character above 255 with '?' before encoding.
     */
    public String btoa(String data) {
        // Each character of the string becomes one byte before base64.
        return TextUtils.base64Encode(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The requested delay 0 is raised to 1 ms by schedule.
     */
    public Object setImmediate(Object code) {
        return schedule(code, 0, "immediate");
    }

    public Object setTimeout(final Object code, int timeout) {
        return schedule(code, timeout, "timeout(" + timeout + ")");
    }

    private Object schedule(Object code, int timeout, String comment) {
        // Every callback waits at least 1 ms: a delay of 0 or less becomes 1. For example,
        // setTimeout(f, -5) and setImmediate(f) are both queued at 1 ms.
        return functionQueue.scheduleCallback(code, comment, Math.max(timeout, 1));
    }
    
    @HideFromJs
    public void setFunctionQueue(EventLoop functionQueue) {
        this.functionQueue = functionQueue;
    }

    /**
     * Instead of a repeating task, 10 tasks are queued explicitly at multiples of the interval.
     */
    public Object setInterval(Object code, int interval) {
        // With interval 100, tasks are queued at 200, 300 and so on up to 1000, and the returned
        // handle is that of the task at 100, which is scheduled last. With interval 0, all ten
        // tasks clamp to 1 ms.
        String comment = "interval(" + interval + ")"; 
        for (int i = 2; i <= 10; ++i) {
            schedule(code, interval * i, comment);
        }
        return schedule(code, interval, comment);
    }
    
    /**
     * Queued as an ordinary 1 ms task on the event loop, the same way as setImmediate.
     */
    public Object queueMicrotask(Object code) {
        return schedule(code, 0, "microtask");
    }
    
    public void clearTimeout(Object handle) {
        // The handle is the object returned by scheduleCallback through schedule.
        functionQueue.cancelTask(handle);
    }
    
    /**
     * Note: Implementation ignores the fact that intervals are queued ten times and just cancels the first one.
     */
    public void clearInterval(Object handle) {
        clearTimeout(handle);
    }
    
    /**
     * Integer division gives 30 ms per frame.
     */
    final static private long ANIMATION_FRAME_LENGTH = 1000 / 33;

    public Object requestAnimationFrame(Object code) {
        // The callback is wrapped in a ScriptCall together with the event loop's current time,
        // taken when the request is made, and then queued 30 ms ahead.
        return schedule(new EventLoop.ScriptCall(code, functionQueue.currentTime()), (int)ANIMATION_FRAME_LENGTH, "animation frame");
    }

    public void cancelAnimationFrame(Object timeHandle) {
        clearTimeout(timeHandle);
    }
    
    /**
     * Walks up parents until getParent returns the window it was called on. For iframe window W2
     * inside top window W1: topMost starts as W1 and candidate as W2. They differ, so candidate
     * becomes W1 and topMost becomes W1.getParent(), which is W1. They are now equal, so W1 is
     * returned. A top-level window returns itself at once.
     */
    public Window getTop() {
        Window topMost = getParent();
        Window candidate = this;
        while (candidate != topMost) {
            candidate = topMost;
            topMost = topMost.getParent();
        }
        return topMost;
    }

    /**
     * The parent is the default view of the frame element's owner document. If there is no frame
     * element, the owner document is not an HTMLDocumentImpl, or its default view is not a Window,
     * the window is its own parent.
     */
    public Window getParent() {
        if (frameElement != null) {
            Document parentDocument = frameElement.getOwnerDocument();
            if (parentDocument instanceof HTMLDocumentImpl) {
                AbstractView defaultView = ((HTMLDocumentImpl)parentDocument).getDefaultView();
                if (defaultView instanceof Window) {
                    return (Window)defaultView;
                }
            }
        }
        return this;
    }
    
    public Element getFrameElement() {
        return frameElement;
    }

    /**
     * Counts iframe elements in this window's document, or returns 0 when there is no document.
     */
    public int getLength() {
        HTMLCollectionImpl children = getNestedFrames();
        if (children != null) {
            return children.getLength();
        }
        return 0;
    }
    
    @HideFromJs
    public Window get(int idx) {
        HTMLCollectionImpl children = getNestedFrames();
        if (children != null) {
            HTMLIFrameElementImpl item = (HTMLIFrameElementImpl)children.item(idx);
            if (item != null) {
                return (Window)item.getContentWindow();
            }
        }
        return null;
    }
    
    private HTMLCollectionImpl getNestedFrames() {
        // Built only once a document exists; while the document is null this returns null, and the
        // next call tries again.
        if (nestedFrames == null) {
            if (document != null) {
                nestedFrames = new HTMLCollectionImpl(document, new NestedBrowsingContextFilter(), true);
            }
        }
        return nestedFrames;
    }

   /**
    * Get the elements with the given name or id.
    */
    @HideFromJs
    public Object get(String name) {
        if (document != null && !disableNamedAccess) {
            HTMLCollectionImpl children = new HTMLCollectionImpl(document, new NamedElementFilter(name), true);
            int length = children.getLength();
            if (length == 0) {
                return null;
            }
            if (length == 1) {
                Object item = children.item(0);
                return item;
            }
            return children;
        }
        return null;
    }

    /**
     * When true, get(String) always returns null and named access is off.
     */
    private boolean disableNamedAccess = false;
    
    @HideFromJs
    public void setDisableNamedAccess(boolean disableNamedAccess) {
        this.disableNamedAccess = disableNamedAccess;
    }

    /**
     * Accepts only iframe elements, so frame elements do not count toward length or indexed
     * access. Name-based matching always rejects.
     */
    static final class NestedBrowsingContextFilter implements HTMLCollectionFilter {
        @Override
        public boolean acceptNode(Node n) {
            return n instanceof HTMLIFrameElement;
        }

        @Override
        public boolean acceptNode(Node nd, String name) {
            return false;
        }
    }
    
    /**
     * Selects elements for named window access by comparing a fixed name with the name or id
     * attribute.
     */
    static final class NamedElementFilter implements HTMLCollectionFilter {
        private final String name;

        public NamedElementFilter(String name) {
            this.name = name;
        }

        @Override
        public boolean acceptNode(Node n) {
            return acceptNodeInternal(n, name);
        }

        @Override
        public boolean acceptNode(Node n, String nm) {
            // The name passed in must equal the filter's own name before the element checks apply.
            return nm != null && nm.equals(name) && acceptNodeInternal(n, nm);
        }
        
        /**
         * The name attribute counts only for the listed element kinds, while id counts for any
         * HTML element. For example, img name="x" and div id="x" match "x", but div name="x" does
         * not.
         */
        public boolean acceptNodeInternal(Node n, String nm) {
            if ((n instanceof HTMLAnchorElement
                    || n instanceof HTMLAppletElement
                    || n instanceof HTMLAreaElementImpl
                    || n instanceof HTMLEmbedElementImpl
                    || n instanceof HTMLFormElement
                    || n instanceof HTMLFrameElement
                    || n instanceof HTMLFrameSetElement
                    || n instanceof HTMLIFrameElement
                    || n instanceof HTMLImageElement
                    || n instanceof HTMLObjectElement)
                    && nm != null && nm.equals(((Element)n).getAttribute("name"))) {
                return true;
            } else if (n instanceof HTMLElement
                    && nm != null && nm.equals(((Element)n).getAttribute("id"))) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        // Listeners are stored by the document with this window as the target, so dispatch through
        // the document can reach them.
        document.addEventListener(this, type, listener, useCapture);
    }
    
    @Override
    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        document.removeEventListener(this, type, listener, useCapture);
    }
    
    @Override
    public void addEventListener(String type, EventListener listener, ListenerUtil.Options2 options) {
        // The options form goes through ListenerUtil, with this window as the ListenerTarget.
        ListenerUtil.addListener(type, listener, options, this);
    }
    
    @Override
    public void removeEventListener(String type, EventListener listener, ListenerUtil.Options2 options) {
        ListenerUtil.removeListener(type, listener, options, this);
    }
    
    @Override
    public boolean dispatchEvent(Event event) throws EventException {
        // Dispatch runs through the document with this window as the event target.
        return document.dispatchEvent(this, event);
    }
    
    @HideFromJs
    public void setOn(String name, Object function) {
        // The handler map is created on the first on-handler assignment and is bound to both this
        // document and this window.
        if (eventHandlerMap == null) {
            eventHandlerMap = new EventHandlerMap(document, this);
        }
        eventHandlerMap.setEventHandlerByIDLAttr(name, function);
    }
    
    /**
     * Layout root for this window's content, set directly or resolved lazily by getViewRoot from
     * iframeElement.
     */
    private ViewRoot viewRoot;
    private Node iframeElement;

    @HideFromJs
    public ViewRoot getViewRoot() {
        // Resolution runs only while no view root is set and a hosting iframe node is known. A
        // failed attempt leaves the field null, so the next call tries again.
        if (viewRoot==null && iframeElement!=null) {
            try {
                // Gets the outer document's view root, where the iframe itself is laid out.
                final ViewRoot viewRoot = DomUtils.getComputedStyle(iframeElement.getOwnerDocument());
                // The returned flag is passed back in the finally block, so the outer view root's
                // previous auto-update setting is restored even when lookup throws.
                boolean autoUpdate = JsToolkit.setViewRootAutoUpdate(true, viewRoot);
                try {
                    // The iframe's box is looked up only when layout is valid; otherwise the view
                    // root stays unset for now.
                    if (viewRoot.isLayoutValid()) {
                        LayoutBox lb = viewRoot.getBox(iframeElement);
                        if (lb!=null) {
                            ReplacedElement replacedElementImage = lb.getReplacedElementImage();
                            if (replacedElementImage instanceof InnerXhtmlElement) {
                                InnerXhtmlElement innerXhtmlElement = (InnerXhtmlElement)replacedElementImage;
                                final ViewRoot innerContext = innerXhtmlElement.getInnerContext();
                                // The local variable viewRoot shadows the field, so the inner
                                // context has to be stored through setViewRoot.
                                setViewRoot(innerContext);
                            }
                        }
                    }
                } finally {
                    JsToolkit.setViewRootAutoUpdate(autoUpdate, viewRoot);
                }
            } catch (Exception ex) {
                // Ignore; the view root stays unset
            }
        }
        return viewRoot;
    }

    @HideFromJs
    public void setViewRoot(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }

    @HideFromJs
    public void setIframeElement(Node iframeElement) {
        this.iframeElement = iframeElement;
    }

    @HideFromJs
    public static Window createBrowsingContent(HTMLDocumentImpl document) {
        return createBrowsingContent(document, null);
    }

    @HideFromJs
    public static Window createBrowsingContent(HTMLDocumentImpl document, Element frameElement) {
        Window window = new Window(document, frameElement);
        // Linking the document back to the window lets child windows find this one as parent
        // through their frame element's owner document.
        document.setDefaultView(window);
        return window;
    }

    public Ro getRo() {
        return ro;
    }
    
    /**
     * @param ro the ro to set
     */
    @HideFromJs
    public void setRo(Ro ro) {
        this.ro = ro;
    }

    @JSName(name="CSS")
    public CssImpl getCSS() {
        if (css == null) {
            css = new CssImpl(document);
        }
        return css;
    }

    /**
     * No performance object is provided; scripts receive null.
     */
    public Object getPerformance() {
        return null;
    }
    
    @HideFromJs
    public Object getTopLevelObject() {
        // Opaque holder set from outside; this class only stores it and never reads it.
        return topLevelObject;
    }

    @HideFromJs
    public void setTopLevelObject(Object subWindow) {
        this.topLevelObject = subWindow;
    }
    
    @HideFromJs
    public ConsoleImpl getConsoleInternal() {
        // The console that alert, confirm and prompt delegate to; callers must set it before using
        // those methods.
        return consoleInternal;
    }
    
    @HideFromJs
    public void setConsoleInternal(ConsoleImpl consoleInternal) {
        this.consoleInternal = consoleInternal;
    }
    
    /**
     * @return a string representation of a Window instance
     */
    @Override
    public String toString() {
        // Returns the fixed string "[object Window]", matching the object's class string in
        // scripts.
        return "[object Window]";
    }
    
    
}
