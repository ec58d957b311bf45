/*
 * Window object for scripts that ties together a document, location, navigator, console and
 * screen, and keeps all window geometry in one Rectangle. The move, resize and position methods
 * never change the current rectangle in place. They build a new one, copy the fields that stay the
 * same, and pass it to setWindowBounds, which fires a windowBounds change event when the value
 * differs. Dialogs are Swing option panes parented on the frame. Timers forward to a
 * JavaScriptContext and do nothing until one is set. DOM events go to a listener list owned by
 * this window.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.bom.interfaces.Window;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.model.dom.events.DOMListenerList;
import com.dallator.xml.core.model.dom.html.EventHandlerMap;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;

import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;

public class WindowImpl extends AbstractBomObject
    implements Window
{
    public String getClassName()
    {
        return "Window";
    }

    /**
     * The document must be non-null, because its base URI is read first. A null or unparsable URI
     * leaves the location without a URL.
     */
    public WindowImpl(final HTMLDocumentImpl theDocument)
    {
        location = new LocationImpl(theDocument.getBaseURI());
        navigator = new NavigatorImpl();
        console = new ConsoleImpl();
        setDocument(theDocument);
    }

    private HTMLDocumentImpl document;

    /**
     * Holds the listeners added through addEventListener and dispatches events to them, with this
     * window as owner.
     */
    private DOMListenerList listenerList = new DOMListenerList(this);

    private EventHandlerMap eventHandlerMap;

    /**
     * Parent for the alert, confirm and prompt dialogs. While it is null, JOptionPane uses its
     * default frame.
     */
    private JFrame frame;

    public void setFrame(final JFrame frame)
    {
        this.frame = frame;
    }


    /**
     * Null until some geometry method runs. Until then getOuterWidth, getOuterHeight, getScreenX
     * and getScreenY throw NullPointerException.
     */
    private Rectangle windowBounds;


    /**
     * Stores the reference without copying it. Every caller in this class passes a fresh
     * Rectangle, so the old value carried in the event is not altered afterwards.
     */
    public void setWindowBounds(final Rectangle windowBounds)
    {
        if (!SystemToolkit.objectEquals(windowBounds, this.windowBounds)) {
            final Rectangle oldWindowBounds = this.windowBounds;
            this.windowBounds = windowBounds;
            firePropertyChangeEvent("windowBounds", oldWindowBounds,
                    this.windowBounds);
        }
    }

    public Rectangle getWindowBounds()
    {
        return windowBounds;
    }

    private JavaScriptContext javaScriptContext;

    private Object onload;

    /**
     * Stores the given onload handler.
     */
    public void setOnload(final Object function)
    {
        this.onload = function;
    }

    /**
     * Returns the stored onload handler.
     */
    public Object getOnload()
    {
        return onload;
    }

    /**
     * The closed state, default status and name are not stored. Their setters ignore the argument
     * and their getters return fixed values.
     */
    public void setClosed(final boolean closed)
    {
    }

    public boolean getClosed()
    {
        return false;
    }

    public void setDefaultStatus(final String defaultStatus)
    {
    }

    public String getDefaultStatus()
    {
        return "";
    }

    public void setName(final String name)
    {
    }

    public String getName()
    {
        return "WindowName";
    }

    /**
     * When no bounds exist, only the width is set and x, y and height stay 0. For example,
     * setOuterWidth(800) with no bounds gives (0, 0, 800, 0). An unchanged width fires nothing.
     */
    public void setOuterWidth(final int width)
    {
        if (windowBounds == null || width != windowBounds.width) {
            final Rectangle bounds = new Rectangle();
            bounds.width = width;
            if (windowBounds != null) {
                bounds.x = windowBounds.x;
                bounds.y = windowBounds.y;
                bounds.height = windowBounds.height;
            }
            setWindowBounds(bounds);
        }
    }

    public int getOuterWidth()
    {
        return windowBounds.width;
    }

    /**
     * Follows the same pattern as setOuterWidth, but for height, keeping x, y and width.
     */
    public void setOuterHeight(final int height)
    {
        if (windowBounds == null || height != windowBounds.height) {
            final Rectangle bounds = new Rectangle();
            bounds.height = height;
            if (windowBounds != null) {
                bounds.x = windowBounds.x;
                bounds.y = windowBounds.y;
                bounds.width = windowBounds.width;
            }
            setWindowBounds(bounds);
        }
    }

    public int getOuterHeight()
    {
        return windowBounds.height;
    }

    private ScreenImpl screen = new ScreenImpl();

    public ScreenImpl getScreen()
    {
        return screen;
    }

    /**
     * Changes only x and keeps the other three fields. With no bounds, setScreenX(40) gives (40,
     * 0, 0, 0).
     */
    public void setScreenX(final int screenX)
    {
        if (windowBounds == null || screenX != windowBounds.x) {
            final Rectangle bounds = new Rectangle();
            bounds.x = screenX;
            if (windowBounds != null) {
                bounds.y = windowBounds.y;
                bounds.width = windowBounds.width;
                bounds.height = windowBounds.height;
            }
            setWindowBounds(bounds);
        }
    }

    public int getScreenX()
    {
        return windowBounds.x;
    }

    public void setScreenY(final int screenY)
    {
        if (windowBounds == null || screenY != windowBounds.y) {
            final Rectangle bounds = new Rectangle();
            bounds.y = screenY;
            if (windowBounds != null) {
                bounds.x = windowBounds.x;
                bounds.width = windowBounds.width;
                bounds.height = windowBounds.height;
            }
            setWindowBounds(bounds);
        }
    }

    public int getScreenY()
    {
        return windowBounds.y;
    }

    private LocationImpl location;

    public LocationImpl getLocation()
    {
        return location;
    }

    private NavigatorImpl navigator;

    public NavigatorImpl getNavigator()
    {
        return navigator;
    }

    private ConsoleImpl console;

    public ConsoleImpl getConsole()
    {
        return console;
    }

    public WindowImpl getSelf()
    {
        return this;
    }

    public WindowImpl getWindow()
    {
        return this;
    }

    /**
     * Does not rebuild location, which keeps the base URI of the document passed to the
     * constructor, nor an event handler map already created.
     */
    public void setDocument(final HTMLDocumentImpl theDocument)
    {
        this.document = theDocument;
    }

    /**
     * Returned through the DOM Document interface, although it is stored as HTMLDocumentImpl.
     */
    public Document getDocument()
    {
        return document;
    }

    public void close()
    {
    }

    public void stop()
    {
    }

    public void focus()
    {
    }

    public void blur()
    {
    }

    /**
     * Modal: blocks the calling thread until the user dismisses the dialog.
     */
    public void alert(final String message)
    {
        JOptionPane.showMessageDialog(frame, message, "Alert",
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Only the Yes button yields true; No or closing the dialog yields false.
     */
    public boolean confirm(final String message)
    {
        return JOptionPane.showConfirmDialog(frame, message, "Confirm",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * Returns null when the user cancels or closes the dialog.
     */
    public String prompt(final String message, final String defaultValue)
    {
        return JOptionPane.showInputDialog(frame, message, defaultValue);
    }

    /**
     * Relative move from the current position, or from (0, 0, 0, 0) if no bounds exist, so
     * moveBy(10, 5) then gives (10, 5, 0, 0). Zero offsets return without any event.
     */
    public void moveBy(final int x, final int y)
    {
        if (x != 0 || y != 0) {
            final Rectangle bounds = new Rectangle();
            if (windowBounds != null) {
                bounds.x = windowBounds.x;
                bounds.y = windowBounds.y;
                bounds.width = windowBounds.width;
                bounds.height = windowBounds.height;
            }
            bounds.x += x;
            bounds.y += y;
            setWindowBounds(bounds);
        }
    }

    /**
     * Absolute move that keeps the size. It is skipped when the position already matches, so no
     * redundant event fires.
     */
    public void moveTo(final int x, final int y)
    {
        if (windowBounds == null || x != windowBounds.x || y
                != windowBounds.y) {
            final Rectangle bounds = new Rectangle();
            if (windowBounds != null) {
                bounds.width = windowBounds.width;
                bounds.height = windowBounds.height;
            }
            bounds.x = x;
            bounds.y = y;
            setWindowBounds(bounds);
        }
    }

    /**
     * Adds the deltas to width and height. For example, 800x600 resized by (-100, 50) becomes
     * 700x650. Zero deltas fire nothing.
     */
    public void resizeBy(final int x, final int y)
    {
        if (x != 0 || y != 0) {
            final Rectangle bounds = new Rectangle();
            if (windowBounds != null) {
                bounds.x = windowBounds.x;
                bounds.y = windowBounds.y;
                bounds.width = windowBounds.width;
                bounds.height = windowBounds.height;
            }
            bounds.width += x;
            bounds.height += y;
            setWindowBounds(bounds);
        }
    }

    /**
     * Replaces the size and keeps the position. With no bounds, resizeTo(640, 480) gives (0, 0,
     * 640, 480).
     */
    public void resizeTo(final int x, final int y)
    {
        if (windowBounds == null || x != windowBounds.width || y
                != windowBounds.height) {
            final Rectangle bounds = new Rectangle();
            if (windowBounds != null) {
                bounds.x = windowBounds.x;
                bounds.y = windowBounds.y;
            }
            bounds.width = x;
            bounds.height = y;
            setWindowBounds(bounds);
        }
    }

    /**
     * The last argument tells the context whether to repeat: false here for a one-shot timer, true
     * in setInterval. Without a context the handler is dropped and null is returned as the id.
     */
    public Object setTimeout(final Object handler, final int timeout)
    {
        if (javaScriptContext != null) {
            return javaScriptContext.execute(handler, timeout, false);
        } else
            return null;
    }

    public Object setInterval(final String handler, final int timeout)
    {
        if (javaScriptContext != null) {
            return javaScriptContext.execute(handler, timeout, true);
        } else
            return null;
    }

    /**
     * Without a context the id is ignored. Ids are whatever the context returned from execute.
     */
    public void clearTimeout(final Object id)
    {
        if (javaScriptContext != null) {
            javaScriptContext.cancel(id);
        }
    }

    /**
     * Intervals and timeouts share one cancel path through the context.
     */
    public void clearInterval(final Object id)
    {
        clearTimeout(id);
    }

    /**
     * Until this is called, setTimeout, setInterval and the clear methods do nothing.
     */
    public void setJavaScriptContext(final JavaScriptContext jsc)
    {
        javaScriptContext = jsc;
    }

    public void addEventListener(final String type,
                                 final EventListener listener,
                                 final boolean useCapture)
    {
        listenerList.addEventListener(type, listener, useCapture);
    }

    public void removeEventListener(final String type,
                                    final EventListener listener,
                                    final boolean useCapture)
    {
        listenerList.removeEventListener(type, listener, useCapture);
    }

    public boolean dispatchEvent(final Event event)
            throws EventException
    {
        return listenerList.dispatchEvent(event);
    }

    // Created lazily on first access.
    final EventHandlerMap getEventHandlerMap()
    {
        // Built from the document current at the first call. A later setDocument does not rebuild
        // it.
        if (eventHandlerMap == null) {
            eventHandlerMap = new EventHandlerMap(document, this);
        }
        return eventHandlerMap;
    }

}
