/*
 * Implements a browser-style window over an HTML document, covering geometry, dialogs, timers,
 * frame navigation, named-element lookup and the on* event handler properties. In console mode,
 * alert, confirm and prompt write to the console log instead of opening Swing dialogs. In console
 * mode or sandbox mode, the geometry getters report the screen's available area and the geometry
 * setters do nothing. Every bounds change builds a fresh Rectangle and passes through
 * setWindowBounds, which fires a "windowBounds" property change only when the value actually
 * differs. Parent and top are found by going from the frame element to its owner document's
 * default view, which the static factories set. Screen, location, navigator, console, history, the
 * handler map and the nested-frame collection are created on first access, and several of them
 * capture the view root at that moment.
 */
package com.dallator.xml.core.bom;

import com.dallator.apache.xerces.impl.dv.util.Base64;
import com.dallator.util.ObjectUtils;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.bom.interfaces.Window;
import com.dallator.xml.core.bom.publicjsapi.RoProvider;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.model.dom.events.DOMListenerList;
import com.dallator.xml.core.model.dom.html.EventHandlerMap;
import com.dallator.xml.core.model.dom.html.HTMLAreaElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLCollectionFilter;
import com.dallator.xml.core.model.dom.html.HTMLCollectionImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLEmbedElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLIFrameElementImpl;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLAnchorElement;
import org.w3c.dom.html.HTMLAppletElement;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLFrameElement;
import org.w3c.dom.html.HTMLFrameSetElement;
import org.w3c.dom.html.HTMLIFrameElement;
import org.w3c.dom.html.HTMLImageElement;
import org.w3c.dom.html.HTMLObjectElement;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * One window per document, created through createWindow, which also registers it as the document's
 * default view. State is mutable and not synchronized, so callers share it as it stands.
 */
public class WindowImpl extends AbstractBomObject implements Window {

    /**
     * When true, dialogs are logged to the console instead of shown, and geometry reads fall back
     * to the screen's available area. moveBy, moveTo, resizeBy and resizeTo check only this flag.
     */
    private final boolean consoleMode;
    /**
     * When true, the four single-axis geometry setters are ignored and the matching getters report
     * screen values. moveBy, moveTo, resizeBy and resizeTo do not check this flag.
     */
    private final boolean sandboxed;
    /**
     * Null for a top-level window. Otherwise it is the iframe or frame element hosting this
     * window, and getParent and getTop use it to climb to the embedding window.
     */
    private Element frameElement;

    /**
     * Cached live collection of iframes in this window's document. It is built once by
     * getNestedFrames and backs getLength and get(int).
     */
    private HTMLCollectionImpl nestedFrames;

    private HTMLDocumentImpl document;
    /**
     * Listeners added through addEventListener are kept here, and dispatchEvent delivers events to
     * them.
     */
    private final DOMListenerList listenerList = new DOMListenerList(this);
    /**
     * Created lazily by getEventHandlerMap and shared by every on* getter and setter.
     */
    private EventHandlerMap eventHandlerMap;

    /**
     * Used by getComputedStyle, getConsole, getRo, getScreen and getNavigator. The last two read
     * it only once, when first created.
     */
    private ViewRoot viewRoot;

    /**
     * Used as the parent component of the alert, confirm and prompt dialogs. It may stay null, and
     * JOptionPane then uses its default frame.
     */
    private JFrame frame;
    /**
     * Replaced as a whole, never mutated in place, so the value passed as "old" in the property
     * change event stays unchanged.
     */
    private Rectangle windowBounds;
    /**
     * Both the status and the defaultStatus accessors read and write this single field.
     */
    String status = "";
    String name = "";

    /**
     * Stays null until setJavaScriptContext is called. Until then the timer methods return null
     * and cancelling does nothing.
     */
    private JavaScriptContext javaScriptContext;

    private ScreenImpl screen;
    private LocationImpl location;
    private NavigatorImplConv navigator;
    private ConsoleImpl console;
    private HistoryImpl history;

    /**
     * Does not register the window as the document's default view. Only createWindow does that,
     * and without it nested windows cannot find this one as their parent.
     */
    public WindowImpl(final HTMLDocumentImpl document, boolean cMode, boolean sandboxed, final Element frameElement) {
        this.document = document;
        this.frameElement = frameElement;
        this.consoleMode = cMode;
        this.sandboxed = sandboxed;
    }

    public void setFrame(final JFrame frame) {
        this.frame = frame;
    }

    /**
     * Fires a change only when the new bounds differ from the current ones. The old value is kept
     * before assigning, so listeners get both the old and new rectangles, and getWindowBounds
     * already returns the new one while they run.
     */
    public void setWindowBounds(final Rectangle bounds) {
        if (!ObjectUtils.isEqual(bounds, windowBounds)) {
            Rectangle temp = windowBounds;
            windowBounds = bounds;
            firePropertyChange("windowBounds", temp, windowBounds);
        }
    }

    public Rectangle getWindowBounds() {
        return windowBounds;
    }

    public boolean getClosed() {
        return false;
    }

    /**
     * Writes the same field as setStatus, so getDefaultStatus and getStatus always return
     * whichever value was set last.
     */
    public void setDefaultStatus(String status) {
        this.status = status;
    }

    public String getDefaultStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;

    }

    public String getStatus() {
        return status;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Inner and outer sizes are the same here, so inner width follows every outer width rule,
     * including the screen fallback.
     */
    public int getInnerWidth() {
        return getOuterWidth();
    }

    public int getInnerHeight() {
        return getOuterHeight();
    }

    /**
     * A new rectangle keeps the other three values from the current bounds. For example, bounds
     * (10,20,800,600) with outer width 1024 gives (10,20,1024,600). With no bounds yet, it gives
     * (0,0,1024,0).
     */
    public void setOuterWidth(int outerWidth) {
        if (consoleMode || sandboxed) return;
        // When nothing changes, nothing happens. Comparing with the current width avoids building
        // a rectangle and entering setWindowBounds for a no-op.
        if (windowBounds == null || outerWidth != windowBounds.width) {
            Rectangle newRect = new Rectangle();
            newRect.width = outerWidth;
            if (windowBounds != null) {
                newRect.x = windowBounds.x;
                newRect.y = windowBounds.y;
                newRect.height = windowBounds.height;
            }
            setWindowBounds(newRect);
        }
    }

    /**
     * Outside console and sandbox mode this reads windowBounds directly, so bounds must have been
     * set first.
     */
    public int getOuterWidth() {
        if (consoleMode || sandboxed) return getScreen().getAvailWidth();
        return windowBounds.width;
    }

    /**
     * Same pattern as setOuterWidth, but only the height changes. For example, (10,20,800,600)
     * with outer height 700 becomes (10,20,800,700).
     */
    public void setOuterHeight(int outerHeight) {
        if (consoleMode || sandboxed) return;
        if (windowBounds == null || outerHeight != windowBounds.height) {
            Rectangle newRect = new Rectangle();
            newRect.height = outerHeight;
            if (windowBounds != null) {
                newRect.x = windowBounds.x;
                newRect.y = windowBounds.y;
                newRect.width = windowBounds.width;
            }
            setWindowBounds(newRect);
        }
    }

    public int getOuterHeight() {
        if (consoleMode || sandboxed) return getScreen().getAvailHeight();
        return windowBounds.height;
    }

    /**
     * Built once with the current view root and flags. A screen made before setViewRoot keeps a
     * null view root for good.
     */
    public ScreenImpl getScreen() {
        if (screen == null) {
            screen = new ScreenImpl(consoleMode, sandboxed, viewRoot);
        }
        return screen;
    }

    /**
     * Moves only the x coordinate and keeps y and size. With no bounds yet, the new rectangle is
     * (x,0,0,0).
     */
    public void setScreenX(int x) {
        if (consoleMode || sandboxed) return;
        if (windowBounds == null || x != windowBounds.x) {
            Rectangle newRect = new Rectangle();
            newRect.x = x;
            if (windowBounds != null) {
                newRect.y = windowBounds.y;
                newRect.width = windowBounds.width;
                newRect.height = windowBounds.height;
            }
            setWindowBounds(newRect);
        }
    }

    /**
     * Returns the screen's available left edge in console or sandbox mode. Otherwise it needs
     * windowBounds to be set.
     */
    public int getScreenX() {
        if (consoleMode || sandboxed) return getScreen().getAvailLeft();
        return windowBounds.x;
    }

    public void setScreenY(int y) {
        if (consoleMode || sandboxed) return;
        if (windowBounds == null || y != windowBounds.y) {
            Rectangle newRect = new Rectangle();
            newRect.y = y;
            if (windowBounds != null) {
                newRect.x = windowBounds.x;
                newRect.width = windowBounds.width;
                newRect.height = windowBounds.height;
            }
            setWindowBounds(newRect);
        }
    }

    public int getScreenY() {
        if (consoleMode || sandboxed) return getScreen().getAvailTop();
        return windowBounds.y;
    }

    /**
     * The base URI is read once, when the location is first requested. Later changes to the
     * document's base URI do not reach this object.
     */
    public LocationImpl getLocation() {
        if (location == null) {
            location = new LocationImpl(document.getBaseURI());
        }
        return location;
    }

    /**
     * Reads viewRoot on first call, so setViewRoot must come first. Console mode gets a
     * NavigatorImplConv, and other windows get the NavigatorImpl subtype.
     */
    public NavigatorImplConv getNavigator() {
        if (navigator == null) {
            navigator = consoleMode ? new NavigatorImplConv(viewRoot.getCSSStyledDocument()) : new NavigatorImpl(viewRoot.getCSSStyledDocument());
        }
        return navigator;
    }

    public HistoryImpl getHistory() {
        if (history == null) {
            history = new HistoryImpl();
        }
        return history;
    }

    /**
     * A missing view root gives the console a null log. The console is cached, so setting the view
     * root afterwards does not attach a log to it.
     */
    public ConsoleImpl getConsole() {
        if (console == null) {
            console = new ConsoleImpl(getViewRoot() != null ? getViewRoot().getLog() : null);
        }
        return console;
    }

    /**
     * Returns this window; getWindow and getFrames do the same.
     */
    public WindowImpl getSelf() {
        return this;
    }

    public WindowImpl getWindow() {
        return this;
    }

    /**
     * Indexed frame access (get(int)) and getLength run on this same object, so the window also
     * serves as its own frames list.
     */
    public WindowImpl getFrames() {
        return this;
    }

    /**
     * @see org.w3c.dom.views.AbstractView#getDocument()
     */
    @Override
    public DocumentView getDocument() {
        // The stored HTML document is returned as the DOM views DocumentView, which the
        // HTMLDocumentImpl type satisfies.
        return document;
    }

    @Override
    public void close() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void focus() {

    }

    @Override
    public void blur() {

    }

    /**
     * Every shorter overload of open ends up here. The chain is open() to "about:blank", open(URL)
     * to target "_blank", open(URL, target) to null features, then replace false.
     */
    public WindowImpl open(final String URL, final String target, final String features, final boolean replace) {
        return null;
    }

    public WindowImpl open(final String URL, final String target, final String features) {
        return open(URL, target, features, false);
    }

    public WindowImpl open(final String URL, final String target) {
        return open(URL, target, null);
    }

    public WindowImpl open(final String URL) {
        return open(URL, "_blank");
    }

    /**
     * The two- and one-argument forms pass null for features and then for arguments, and end up
     * here.
     */
    public String showModalDialog(final String URL, final Object arguments, final String features) {
        return "";
    }

    public String showModalDialog(final String URL, final Object arguments) {
        return showModalDialog(URL, arguments, null);
    }

    public String showModalDialog(final String URL) {
        return showModalDialog(URL, null);
    }

    public WindowImpl open() {
        return open("about:blank");
    }

    /**
     * Returns the embedding window for a framed window. It returns null when getParent returns
     * this window itself, which is the case at top level.
     */
    public WindowImpl getOpener() {
        WindowImpl parent = getParent();
        if (parent != this) {
            return parent;
        }
        return null;
    }

    @Override
    public void alert(final String message) {
        // Outside console mode, a modal warning dialog blocks the caller until it is dismissed. In
        // console mode, the message is logged with a fixed "JSalert:" prefix.
        if (!consoleMode) JOptionPane.showMessageDialog(frame, message, "Alert", JOptionPane.WARNING_MESSAGE);
        else getConsole().logMessage("JSalert:   " + message);
    }

    public void print() {

    }

    public void postMessage(Object message, String targetOrigin, Object sqrobject) {
    }

    public void postMessage(Object message, String targetOrigin) {
        postMessage(message, targetOrigin, null);
    }

    /**
     * Swing's YES_OPTION and OK_OPTION share the value 0, so pressing Yes gives true and No or
     * closing the dialog gives false. In console mode, the message is logged and the answer is
     * always true.
     */
    public boolean confirm(final String message) {
        // The unbraced else covers only the log call. The return below is reached only in console
        // mode, because the dialog branch has already returned.
        if (!consoleMode) return JOptionPane.showConfirmDialog(frame, message, "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION;
        else getConsole().logMessage("JSconfirm: " + message);
        return true;
    }

    public String prompt(final String message, final String defaultValue) {
        // Swing returns null when the dialog is cancelled. Console mode logs the message and
        // returns defaultValue without asking.
        if (!consoleMode) return JOptionPane.showInputDialog(frame, message, defaultValue);
        else getConsole().logMessage("JSprompt:  " + message);
        return defaultValue;
    }

    public String prompt(final String message) {
        return prompt(message, "");
    }

    /**
     * Returns null when no view root is set. Otherwise the CSS-styled document of the view root
     * computes the style, with arg1 as the pseudo-element, which the one-argument form passes as
     * null.
     */
    @Override
    public CSSStyleDeclaration getComputedStyle(final Element element, final String arg1) {
        if (getViewRoot() == null) return null;
        return getViewRoot().getCSSStyledDocument().getComputedStyle(element, arg1);
    }

    public CSSStyleDeclaration getComputedStyle(final Element element) {
        return getComputedStyle(element, null);
    }

    public long getScrollX() {
        return 0;
    }

    /**
     * pageXOffset is an alias of scrollX, and pageYOffset below is an alias of scrollY.
     */
    public long getPageXOffset() {
        return getScrollX();
    }

    public long getScrollY() {
        return 0;
    }

    public long getPageYOffset() {
        return getScrollY();
    }

    public void scroll(long x, long y) {
    }

    public void scrollTo(long x, long y) {
        scroll(x, y);
    }

    public void scrollBy(long x, long y) {
        scroll(x + getScreenX(), y + getScreenY());
    }

    /**
     * Applies the delta to the current position and keeps the size. For example, (100,50,800,600)
     * moved by (10,-5) becomes (110,45,800,600). A zero delta on both axes returns early.
     */
    public void moveBy(int xDelta, int yDelta) {
        if (consoleMode) return;
        if (xDelta != 0 || yDelta != 0) {
            Rectangle newRect = new Rectangle();
            if (windowBounds != null) {
                newRect.x = windowBounds.x;
                newRect.y = windowBounds.y;
                newRect.width = windowBounds.width;
                newRect.height = windowBounds.height;
            }
            newRect.x += xDelta;
            newRect.y += yDelta;
            setWindowBounds(newRect);
        }
    }

    /**
     * Keeps the current size and replaces the position. With no bounds yet, the result is
     * (x,y,0,0).
     */
    public void moveTo(int x, int y) {
        if (consoleMode) return;
        if (windowBounds == null || x != windowBounds.x || y != windowBounds.y) {
            Rectangle newRect = new Rectangle();
            if (windowBounds != null) {
                newRect.width = windowBounds.width;
                newRect.height = windowBounds.height;
            }
            newRect.x = x;
            newRect.y = y;
            setWindowBounds(newRect);
        }
    }

    /**
     * Adds the deltas to width and height and keeps the position. For example, a size of 800x600
     * resized by (-100,50) becomes 700x650. Nothing stops the result from going negative.
     */
    public void resizeBy(int xDelta, int yDelta) {
        if (consoleMode) return;
        if (xDelta != 0 || yDelta != 0) {
            Rectangle newRect = new Rectangle();
            if (windowBounds != null) {
                newRect.x = windowBounds.x;
                newRect.y = windowBounds.y;
                newRect.width = windowBounds.width;
                newRect.height = windowBounds.height;
            }
            newRect.width += xDelta;
            newRect.height += yDelta;
            setWindowBounds(newRect);
        }
    }

    /**
     * Keeps the current position and sets both dimensions. With no bounds yet, the result is
     * (0,0,width,height).
     */
    public void resizeTo(int width, int height) {
        if (consoleMode) return;
        if (windowBounds == null || width != windowBounds.width || height != windowBounds.height) {
            Rectangle newRect = new Rectangle();
            if (windowBounds != null) {
                newRect.x = windowBounds.x;
                newRect.y = windowBounds.y;
            }
            newRect.width = width;
            newRect.height = height;
            setWindowBounds(newRect);
        }
    }

    /**
     * Delegates to the shared URL component encoder, and unescape below uses the matching decoder.
     */
    public String escape(String string) {
        return UrlUtil.encodeUrlComponent(string);
    }

    public String unescape(String string) {
        return UrlUtil.decodeUrlComponent(string);
    }

    /**
     * The decoded bytes become a String in the platform default charset, so non-ASCII results
     * depend on the JVM's setting.
     */
    public String atob(String string) {
        return new String(Base64.decode(string));
    }

    /**
     * The input is turned into bytes with the platform default charset before Base64 encoding.
     */
    public String btoa(String string) {
        return Base64.encode(string.getBytes());
    }

    /**
     * Without a delay, the callback is scheduled 1 ms out.
     */
    public Object setTimeout(Object functionObject) {
        return setTimeout(functionObject, 1);
    }

    /**
     * Passes false as the repeat flag, meaning run once. The handle comes from the JavaScript
     * context and is what clearTimeout expects.
     */
    public Object setTimeout(Object functionObject, int msDelay) {
        if (javaScriptContext != null) {
            return javaScriptContext.execute(functionObject, msDelay, false);
        } else return null;

    }

    /**
     * Same as setTimeout, but with the repeat flag true, so the context keeps re-running the
     * function every msDelay ms.
     */
    public Object setInterval(Object functionObject, int msDelay) {
        if (javaScriptContext != null) {
            return javaScriptContext.execute(functionObject, msDelay, true);
        } else return null;
    }

    /**
     * Both timeouts and intervals are cancelled through this one path.
     */
    public void clearTimeout(Object timeout) {
        if (javaScriptContext != null) {
            javaScriptContext.cancel(timeout);
        }
    }

    public void clearInterval(Object timeout) {
        clearTimeout(timeout);
    }

    /**
     * Must be set before any timer call. Without it, setTimeout and setInterval return null and
     * nothing is scheduled.
     */
    public void setJavaScriptContext(JavaScriptContext javaScriptContext) {
        this.javaScriptContext = javaScriptContext;
    }

    /**
     * Climbs parents until a window is its own parent. For example, with an iframe window W2
     * inside top window W1: top starts as W1 and self as W2; self becomes W1 and top becomes W1's
     * parent, W1; the loop ends and returns W1. A top-level window returns itself at once.
     */
    public WindowImpl getTop() {
        WindowImpl top = getParent();
        WindowImpl self = this;
        while (self != top) {
            self = top;
            top = top.getParent();
        }
        return top;
    }

    @Override
    public WindowImpl getParent() {
        // A top-level window has no frame element. A framed window's parent is found only when the
        // owner document is an HTMLDocumentImpl whose default view is a WindowImpl.
        if (frameElement != null) {
            // The parent is the window of the document that owns the frame element
            final Document doc = frameElement.getOwnerDocument();
            if (doc instanceof HTMLDocumentImpl) {
                final AbstractView dw = ((HTMLDocumentImpl) doc).getDefaultView();
                if (dw instanceof WindowImpl) {
                    return (WindowImpl) dw;
                }
            }
        }
        // Falls back to this window, so getTop and getOpener treat any unresolved chain as top
        // level.
        return this;
    }

    public Element getFrameElement() {
        return frameElement;
    }

    /**
     * Returns 0 when there is no document. Otherwise it counts the iframes in the cached
     * collection.
     */
    public int getLength() {
        final HTMLCollectionImpl nestedFrames = getNestedFrames();
        if (nestedFrames != null) {
            return nestedFrames.getLength();
        }
        return 0;
    }

    /**
     * Returns the index-th iframe's content window, or null for a missing document or an
     * out-of-range index.
     */
    public Window get(final int index) {
        final HTMLCollectionImpl nestedFrames = getNestedFrames();
        if (nestedFrames != null) {
            // The filter accepts any HTMLIFrameElement, while the cast here expects this module's
            // HTMLIFrameElementImpl.
            final HTMLIFrameElementImpl item = (HTMLIFrameElementImpl) nestedFrames.item(index);
            if (item != null) {
                return item.getContentWindow();
            }
        }
        return null;
    }

    /**
     * Built only once and only when a document exists. The collection object is then reused on
     * every call.
     */
    private HTMLCollectionImpl getNestedFrames() {
        if (nestedFrames == null && document != null) {
            nestedFrames = new HTMLCollectionImpl(document, new NestedBrowsingContextFilter(), true);
        }
        return nestedFrames;
    }

    /**
     * Looks up elements by name or id. An iframe among the matches wins and its content window is
     * returned. A single other match is returned as the node itself, several as the collection,
     * and none as null.
     */
    public Object get(final String name) {
        if (document != null) {
            // A fresh collection is built on each call because the name varies. For example, name
            // "x" matching a form and an img, with no iframe, returns the collection of both.
            final HTMLCollectionImpl col = new HTMLCollectionImpl(document, new NamedElementFilter(name), true);
            final Node[] nodes = col.toNodeArray();
            if (nodes != null && nodes.length > 0) {
                for (int i = 0; i < nodes.length; i++) {
                    // Only the first iframe in array order counts; any later iframes with the same
                    // name are never returned.
                    if (nodes[i] instanceof HTMLIFrameElement) {
                        return ((HTMLIFrameElementImpl) nodes[i]).getContentWindow();
                    }
                }
                //If there is no iframe and only one node, directly
                //return the node. Otherwise return the whole list.
                if (nodes.length == 1) return nodes[0];
                return col;
            }

        }
        return null;
    }

    @Override
    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        // After the listener is stored, the document's script event handler is told about it under
        // "on" plus the type, so "click" is reported as "onclick". This needs a non-null document.
        listenerList.addEventListener(type, listener, useCapture);
        document.getScriptEventHandler().eventListenerAdded(this, "on" + type, listener);
    }

    @Override
    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        // Only removes the listener from the list. The script event handler gets no matching
        // notification.
        listenerList.removeEventListener(type, listener, useCapture);
    }

    @Override
    public boolean dispatchEvent(Event evt) throws EventException {
        return listenerList.dispatchEvent(evt);
    }

    /**
     * Package-private and created on first use, with the document and this window as owner. All
     * the on* accessors share this one map.
     */
    final EventHandlerMap getEventHandlerMap() {
        if (eventHandlerMap == null) {
            eventHandlerMap = new EventHandlerMap(document, this);
        }
        return eventHandlerMap;
    }

    /**
     * Each on* pair below follows this pattern. The setter stores the value through
     * setEventHandlerByIDLAttr under the lowercase "on" name, and the getter reads the same key
     * back. New events need both the key string and the pair.
     */
    public void setOnabort(Object onabort) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onabort", onabort);
    }

    public Object getOnabort() {
        return getEventHandlerMap().getEventHandler("onabort");
    }

    public void setOnafterprint(Object onafterprint) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onafterprint", onafterprint);
    }

    public Object getOnafterprint() {
        return getEventHandlerMap().getEventHandler("onafterprint");
    }

    public void setOnbeforeprint(Object onbeforeprint) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onbeforeprint", onbeforeprint);
    }

    public Object getOnbeforeprint() {
        return getEventHandlerMap().getEventHandler("onbeforeprint");
    }

    public void setOnbeforeunload(Object onbeforeunload) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onbeforeunload", onbeforeunload);
    }

    public Object getOnbeforeunload() {
        return getEventHandlerMap().getEventHandler("onbeforeunload");
    }

    public void setOnblur(Object onblur) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onblur", onblur);
    }

    public Object getOnblur() {
        return getEventHandlerMap().getEventHandler("onblur");
    }

    public void setOncancel(Object oncancel) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oncancel", oncancel);
    }

    public Object getOncancel() {
        return getEventHandlerMap().getEventHandler("oncancel");
    }

    public void setOncanplay(Object oncanplay) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oncanplay", oncanplay);
    }

    public Object getOncanplay() {
        return getEventHandlerMap().getEventHandler("oncanplay");
    }

    public void setOncanplaythrough(Object oncanplaythrough) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oncanplaythrough", oncanplaythrough);
    }

    public Object getOncanplaythrough() {
        return getEventHandlerMap().getEventHandler("oncanplaythrough");
    }

    public void setOnchange(Object onchange) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onchange", onchange);
    }

    public Object getOnchange() {
        return getEventHandlerMap().getEventHandler("onchange");
    }

    public void setOnclick(Object onclick) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onclick", onclick);
    }

    public Object getOnclick() {
        return getEventHandlerMap().getEventHandler("onclick");
    }

    public void setOnclose(Object onclose) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onclose", onclose);
    }

    public Object getOnclose() {
        return getEventHandlerMap().getEventHandler("onclose");
    }

    public void setOncontextmenu(Object oncontextmenu) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oncontextmenu", oncontextmenu);
    }

    public Object getOncontextmenu() {
        return getEventHandlerMap().getEventHandler("oncontextmenu");
    }

    public void setOncuechange(Object oncuechange) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oncuechange", oncuechange);
    }

    public Object getOncuechange() {
        return getEventHandlerMap().getEventHandler("oncuechange");
    }

    public void setOndblclick(Object ondblclick) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondblclick", ondblclick);
    }

    public Object getOndblclick() {
        return getEventHandlerMap().getEventHandler("ondblclick");
    }

    public void setOndrag(Object ondrag) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondrag", ondrag);
    }

    public Object getOndrag() {
        return getEventHandlerMap().getEventHandler("ondrag");
    }

    public void setOndragend(Object ondragend) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondragend", ondragend);
    }

    public Object getOndragend() {
        return getEventHandlerMap().getEventHandler("ondragend");
    }

    public void setOndragenter(Object ondragenter) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondragenter", ondragenter);
    }

    public Object getOndragenter() {
        return getEventHandlerMap().getEventHandler("ondragenter");
    }

    public void setOndragleave(Object ondragleave) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondragleave", ondragleave);
    }

    public Object getOndragleave() {
        return getEventHandlerMap().getEventHandler("ondragleave");
    }

    public void setOndragover(Object ondragover) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondragover", ondragover);
    }

    public Object getOndragover() {
        return getEventHandlerMap().getEventHandler("ondragover");
    }

    public void setOndragstart(Object ondragstart) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondragstart", ondragstart);
    }

    public Object getOndragstart() {
        return getEventHandlerMap().getEventHandler("ondragstart");
    }

    public void setOndrop(Object ondrop) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondrop", ondrop);
    }

    public Object getOndrop() {
        return getEventHandlerMap().getEventHandler("ondrop");
    }

    public void setOndurationchange(Object ondurationchange) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondurationchange", ondurationchange);
    }

    public Object getOndurationchange() {
        return getEventHandlerMap().getEventHandler("ondurationchange");
    }

    public void setOnemptied(Object onemptied) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onemptied", onemptied);
    }

    public Object getOnemptied() {
        return getEventHandlerMap().getEventHandler("onemptied");
    }

    public void setOnended(Object onended) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onended", onended);
    }

    public Object getOnended() {
        return getEventHandlerMap().getEventHandler("onended");
    }

    public void setOnerror(Object onerror) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onerror", onerror);
    }

    public Object getOnerror() {
        return getEventHandlerMap().getEventHandler("onerror");
    }

    public void setOnfocus(Object onfocus) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onfocus", onfocus);
    }

    public Object getOnfocus() {
        return getEventHandlerMap().getEventHandler("onfocus");
    }

    public void setOnhaschange(Object onhaschange) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onhaschange", onhaschange);
    }

    public Object getOnhaschange() {
        return getEventHandlerMap().getEventHandler("onhaschange");
    }

    public void setOninput(Object oninput) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oninput", oninput);
    }

    public Object getOninput() {
        return getEventHandlerMap().getEventHandler("oninput");
    }

    public void setOninvalid(Object oninvalid) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oninvalid", oninvalid);
    }

    public Object getOninvalid() {
        return getEventHandlerMap().getEventHandler("oninvalid");
    }

    public void setOnkeydown(Object onkeydown) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onkeydown", onkeydown);
    }

    public Object getOnkeydown() {
        return getEventHandlerMap().getEventHandler("onkeydown");
    }

    public void setOnkeypress(Object onkeypress) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onkeypress", onkeypress);
    }

    public Object getOnkeypress() {
        return getEventHandlerMap().getEventHandler("onkeypress");
    }

    public void setOnkeyup(Object onkeyup) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onkeyup", onkeyup);
    }

    public Object getOnkeyup() {
        return getEventHandlerMap().getEventHandler("onkeyup");
    }

    public void setOnload(Object onload) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onload", onload);
    }

    public Object getOnload() {
        return getEventHandlerMap().getEventHandler("onload");
    }

    public void setOnloadeddata(Object onloadeddata) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onloadeddata", onloadeddata);
    }

    public Object getOnloadeddata() {
        return getEventHandlerMap().getEventHandler("onloadeddata");
    }

    public void setOnloadedmetadata(Object onloadedmetadata) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onloadedmetadata", onloadedmetadata);
    }

    public Object getOnloadedmetadata() {
        return getEventHandlerMap().getEventHandler("onloadedmetadata");
    }

    public void setOnloadstart(Object onloadstart) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onloadstart", onloadstart);
    }

    public Object getOnloadstart() {
        return getEventHandlerMap().getEventHandler("onloadstart");
    }

    public void setOnmessage(Object onmessage) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmessage", onmessage);
    }

    public Object getOnmessage() {
        return getEventHandlerMap().getEventHandler("onmessage");
    }

    public void setOnmousedown(Object onmousedown) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmousedown", onmousedown);
    }

    public Object getOnmousedown() {
        return getEventHandlerMap().getEventHandler("onmousedown");
    }

    public void setOnmousemove(Object onmousemove) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmousemove", onmousemove);
    }

    public Object getOnmousemove() {
        return getEventHandlerMap().getEventHandler("onmousemove");
    }

    public void setOnmouseout(Object onmouseout) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmouseout", onmouseout);
    }

    public Object getOnmouseout() {
        return getEventHandlerMap().getEventHandler("onmouseout");
    }

    public void setOnmouseover(Object onmouseover) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmouseover", onmouseover);
    }

    public Object getOnmouseover() {
        return getEventHandlerMap().getEventHandler("onmouseover");
    }

    public void setOnmouseup(Object onmouseup) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmouseup", onmouseup);
    }

    public Object getOnmouseup() {
        return getEventHandlerMap().getEventHandler("onmouseup");
    }

    public void setOnmousewheel(Object onmousewheel) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmousewheel", onmousewheel);
    }

    public Object getOnmousewheel() {
        return getEventHandlerMap().getEventHandler("onmousewheel");
    }

    public void setOnoffline(Object onoffline) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onoffline", onoffline);
    }

    public Object getOnoffline() {
        return getEventHandlerMap().getEventHandler("onoffline");
    }

    public void setOnonline(Object ononline) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ononline", ononline);
    }

    public Object getOnonline() {
        return getEventHandlerMap().getEventHandler("ononline");
    }

    public void setOnpause(Object onpause) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onpause", onpause);
    }

    public Object getOnpause() {
        return getEventHandlerMap().getEventHandler("onpause");
    }

    public void setOnplay(Object onplay) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onplay", onplay);
    }

    public Object getOnplay() {
        return getEventHandlerMap().getEventHandler("onplay");
    }

    public void setOnplaying(Object onplaying) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onplaying", onplaying);
    }

    public Object getOnplaying() {
        return getEventHandlerMap().getEventHandler("onplaying");
    }

    public void setOnpagehide(Object onpagehide) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onpagehide", onpagehide);
    }

    public Object getOnpagehide() {
        return getEventHandlerMap().getEventHandler("onpagehide");
    }

    public void setOnpageshow(Object onpageshow) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onpageshow", onpageshow);
    }

    public Object getOnpageshow() {
        return getEventHandlerMap().getEventHandler("onpageshow");
    }

    public void setOnpopstate(Object onpopstate) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onpopstate", onpopstate);
    }

    public Object getOnpopstate() {
        return getEventHandlerMap().getEventHandler("onpopstate");
    }

    public void setOnprogress(Object onprogress) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onprogress", onprogress);
    }

    public Object getOnprogress() {
        return getEventHandlerMap().getEventHandler("onprogress");
    }

    public void setOnratechange(Object onratechange) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onratechange", onratechange);
    }

    public Object getOnratechange() {
        return getEventHandlerMap().getEventHandler("onratechange");
    }

    public void setOnreset(Object onreset) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onreset", onreset);
    }

    public Object getOnreset() {
        return getEventHandlerMap().getEventHandler("onreset");
    }

    public void setOnresize(Object onresize) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onresize", onresize);
    }

    public Object getOnresize() {
        return getEventHandlerMap().getEventHandler("onresize");
    }

    public void setOnscroll(Object onscroll) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onscroll", onscroll);
    }

    public Object getOnscroll() {
        return getEventHandlerMap().getEventHandler("onscroll");
    }

    public void setOnseeked(Object onseeked) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onseeked", onseeked);
    }

    public Object getOnseeked() {
        return getEventHandlerMap().getEventHandler("onseeked");
    }

    public void setOnseeking(Object onseeking) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onseeking", onseeking);
    }

    public Object getOnseeking() {
        return getEventHandlerMap().getEventHandler("onseeking");
    }

    public void setOnselect(Object onselect) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onselect", onselect);
    }

    public Object getOnselect() {
        return getEventHandlerMap().getEventHandler("onselect");
    }

    public void setOnshow(Object onshow) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onshow", onshow);
    }

    public Object getOnshow() {
        return getEventHandlerMap().getEventHandler("onshow");
    }

    public void setOnstalled(Object onstalled) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onstalled", onstalled);
    }

    public Object getOnstalled() {
        return getEventHandlerMap().getEventHandler("onstalled");
    }

    public void setOnstorage(Object onstorage) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onstorage", onstorage);
    }

    public Object getOnstorage() {
        return getEventHandlerMap().getEventHandler("onstorage");
    }

    public void setOnsubmit(Object onsubmit) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onsubmit", onsubmit);
    }

    public Object getOnsubmit() {
        return getEventHandlerMap().getEventHandler("onsubmit");
    }

    public void setOnsuspend(Object onsuspend) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onsuspend", onsuspend);
    }

    public Object getOnsuspend() {
        return getEventHandlerMap().getEventHandler("onsuspend");
    }

    public void setOntimeupdate(Object ontimeupdate) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ontimeupdate", ontimeupdate);
    }

    public Object getOntimeupdate() {
        return getEventHandlerMap().getEventHandler("ontimeupdate");
    }

    public void setOnunload(Object onunload) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onunload", onunload);
    }

    public Object getOnunload() {
        return getEventHandlerMap().getEventHandler("onunload");
    }

    public void setOnvolumechange(Object onvolumechange) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onvolumechange", onvolumechange);
    }

    public Object getOnvolumechange() {
        return getEventHandlerMap().getEventHandler("onvolumechange");
    }

    public void setOnwaiting(Object onwaiting) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onwaiting", onwaiting);
    }

    public Object getOnwaiting() {
        return getEventHandlerMap().getEventHandler("onwaiting");
    }


    /**
     * Created lazily in getRo from the view root present at first call.
     */
    private RoProvider roProvider = null;

    @HideFromJs
    public ViewRoot getViewRoot() {
        return viewRoot;
    }

    @HideFromJs
    public void setViewRoot(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }

    /**
     * Creates a browsing content for the given document, nested in the given
     * frame element. The console and sandbox modes are taken over from the
     * window of the document that owns the frame element.
     *
     * @param document The document that gets the new window as its default view.
     */
    public static WindowImpl createBrowsingContent(final HTMLDocumentImpl document, final Element frameElement) {
        // Both flags default to false and are copied from the embedding window only when one can
        // be found.
        boolean consoleMode = false;
        boolean sandboxed = false;

        // Same lookup as getParent. The frame element's owner document must already have a
        // WindowImpl as its default view, or the new window starts with both flags off.
        final Document otherDoc = frameElement.getOwnerDocument();
        if (otherDoc instanceof HTMLDocumentImpl) {
            final AbstractView otherDw = ((HTMLDocumentImpl) otherDoc).getDefaultView();
            if (otherDw instanceof WindowImpl) {
                final WindowImpl otherWindow = (WindowImpl) otherDw;
                consoleMode = otherWindow.consoleMode;
                sandboxed = otherWindow.sandboxed;
            }
        }
        // Passes the frame element on, so the new window's getParent resolves to the embedding
        // window.
        return createWindow(document, consoleMode, sandboxed, frameElement);
    }

    /**
     * Creates a top-level window. With a null frame element, getParent and getTop return the
     * window itself.
     */
    public static WindowImpl createBrowsingContent(final HTMLDocumentImpl document, final boolean consoleMode, boolean sandboxed) {
        return createWindow(document, consoleMode, sandboxed, null);
    }

    /**
     * Every factory path goes through here, and it is the only place shown that links the document
     * to its window.
     */
    private static WindowImpl createWindow(final HTMLDocumentImpl document, final boolean consoleMode, boolean sandboxed, final Element frameElement) {
        final WindowImpl window = new WindowImpl(document, consoleMode, sandboxed, frameElement);
        // Setting the default view is what lets windows nested in this document find this window
        // as their parent.
        document.setDefaultView(window);
        return window;
    }

    /**
     * Built once from the view root current at first call. A later setViewRoot does not reach it.
     */
    public RoProvider getRo() {
        if (roProvider == null) {
            roProvider = new RoProvider(getViewRoot());
        }
        return roProvider;
    }

    /**
     * Selects the iframes that make up the nested browsing contexts for getLength and get(int).
     */
    final static class NestedBrowsingContextFilter implements HTMLCollectionFilter {

        @Override
        public boolean acceptNode(Node node) {
            return node instanceof HTMLIFrameElement;
        }

        @Override
        public boolean acceptNode(Node node, String name) {
            // The named form of the check always rejects, so a lookup by name in this collection
            // never matches.
            return false;
        }
    }

    /**
     * Matches elements for get(String): anchors, forms, images, frames and similar types by their
     * name attribute, and any HTML element by its id.
     */
    final static class NamedElementFilter implements HTMLCollectionFilter {
        private final String name;

        public NamedElementFilter(final String name) {
            this.name = name;
        }

        @Override
        public boolean acceptNode(Node node) {
            return acceptNodeInternal(node, this.name);
        }

        @Override
        public boolean acceptNode(Node node, String name) {
            // The requested name must equal the filter's own name before the element check runs.
            // For example, a filter built for "a" rejects every node when asked for "b".
            return name != null && name.equals(this.name) && acceptNodeInternal(node, name);
        }

        public boolean acceptNodeInternal(Node node, String name) {
            // Only these element types match by their name attribute. A div with name="x" does not
            // match here, only through its id.
            if (node instanceof HTMLAnchorElement
                    || node instanceof HTMLAppletElement
                    || node instanceof HTMLAreaElementImpl
                    || node instanceof HTMLEmbedElementImpl
                    || node instanceof HTMLFormElement
                    || node instanceof HTMLFrameElement
                    || node instanceof HTMLFrameSetElement
                    || node instanceof HTMLIFrameElement
                    || node instanceof HTMLImageElement
                    || node instanceof HTMLObjectElement) {

                if (name != null && name.equals(((Element) node).getAttribute("name"))) {
                    return true;
                }
            }
            // Any HTML element, including the types above, can match by id. An element whose name
            // and id are both "x" is accepted once either way.
            if (node instanceof HTMLElement) {
                if (name != null && name.equals(((Element) node).getAttribute("id"))) {
                    return true;
                }
            }
            // A null name never matches, and neither does a node that is not an HTMLElement.
            return false;
        }
    }
}
