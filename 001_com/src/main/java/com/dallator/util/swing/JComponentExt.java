package com.dallator.util.swing;

import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * <code>JComponentExt</code> is a lightweight component additionally
 * supporting scrolling, cursor setting, key stroke processing and
 * optional mouse wheel event redispatching.
 *
 * @see java.awt.Component
 * @see com.dallator.util.awt.AWTToolkit
 */
public class JComponentExt extends JComponent {

    public static final String VIEWPORT_PROPERTY_NAME = "viewport" ; //$NON-NLS-1$
    public static final JViewport VIEWPORT_DEFAULT_VALUE = null ;

    public static final String SCROLL_PANE_PROPERTY_NAME = "scrollPane" ; //$NON-NLS-1$
    public static final JScrollPane SCROLL_PANE_DEFAULT_VALUE = null ;

    public static final String REDISPATCH_MOUSE_WHEEL_EVENTS_PROPERTY_NAME = "redispatchMouseWheelEvents" ; //$NON-NLS-1$
    public static final boolean REDISPATCH_MOUSE_WHEEL_EVENTS_DEFAULT_VALUE = false ;

    public static final String CLIP_SCROLL_REQUESTS_PROPERTY_NAME = "clipScrollRequests" ; //$NON-NLS-1$
    public static final boolean CLIP_SCROLL_REQUESTS_DEFAULT_VALUE = false ;

    /**
     * All scrolling and viewport tracking is delegated to this helper; it is created with this
     * component, so it exists before the constructor registers its listeners.
     */
    private final ScrollSupport scrollableSupport = new ScrollSupport(this) ;

    private boolean redispatchMouseWheelEvents = REDISPATCH_MOUSE_WHEEL_EVENTS_DEFAULT_VALUE ;

    private boolean clipScrollRequests = CLIP_SCROLL_REQUESTS_DEFAULT_VALUE ;


    public JComponentExt() {
        super() ;
        // The scroll support's viewport and scroll pane changes are re-fired as property changes
        // of this component, so listeners can register here instead of on the helper.
        scrollableSupport.addPropertyChangeListener(VIEWPORT_PROPERTY_NAME, new ViewportListener()) ;
        scrollableSupport.addPropertyChangeListener(SCROLL_PANE_PROPERTY_NAME, new ScrollPaneListener()) ;
    }


    /**
     * Returns the scroll support of this component.
     */
    public final ScrollSupport getScrollableSupport() {
        return scrollableSupport ;
    }


    // INHERITED METHODS


    /**
     * Sets the cursor image to the specified cursor, but only if it differs
     * from the current cursor.
     *
     * @param cursor the new cursor.
     */
    public void setCursor(Cursor cursor) {
        // Skipping an equal cursor avoids a redundant native cursor update and the property change
        // that the inherited setter would otherwise trigger.
        if (!SystemToolkit.objectEquals(cursor, getCursor())) {
            super.setCursor(cursor) ;
        }
    }

    /**
     * Sets the cursor of this component later using
     * {@link AWTToolkit#setCursorLater}.
     */
    public void setCursorLater(Cursor cursor) {
        AWTToolkit.setCursorLater(this, cursor) ;
    }

    /**
     * Sets whether mouse wheel events processed by this component are
     * redispatched afterwards and fires a property change event if the
     * value changes.
     *
     * @see #isRedispatchMouseWheelEvents()
     * @see #processMouseWheelEvent(MouseWheelEvent)
     * @see com.dallator.util.awt.AWTToolkit#redispatchMouseEvent
     */
    public void setRedispatchMouseWheelEvents(boolean redispatch) {
        // A property change is fired only when the value actually changes, so setting the current
        // value again notifies nobody.
        if (redispatchMouseWheelEvents != redispatch) {
            boolean oldValue = redispatchMouseWheelEvents ;
            redispatchMouseWheelEvents = redispatch ;
            firePropertyChange(REDISPATCH_MOUSE_WHEEL_EVENTS_PROPERTY_NAME, oldValue, redispatch) ;
        }
    }

    /**
     * Returns whether mouse wheel events processed by this component are
     * redispatched afterwards. By default this is set to <code>false</code>.
     *
     * @see #setRedispatchMouseWheelEvents(boolean)
     */
    public boolean isRedispatchMouseWheelEvents() {
        return redispatchMouseWheelEvents ;
    }

    /**
     * Sets whether a rectangle passed to {@link #scrollRectToVisible(Rectangle)}
     * is clipped to this component's bounds before being handed on, and fires
     * a property change event if the value changes.
     *
     * @see #isClipScrollRequests
     * @see #scrollRectToVisible(Rectangle)
     */
    public void setClipScrollRequests(boolean clip) {
        // As with the redispatch flag, repeated calls with the same value fire no event.
        if (clipScrollRequests != clip) {
            boolean oldValue = clipScrollRequests ;
            clipScrollRequests = clip ;
            firePropertyChange(CLIP_SCROLL_REQUESTS_PROPERTY_NAME, oldValue, clip) ;
        }
    }


    /**
     * Returns whether scroll requests are clipped to this component's bounds.
     * By default this is set to <code>false</code>.
     *
     * @see #setClipScrollRequests
     */
    public boolean isClipScrollRequests() {
        return clipScrollRequests ;
    }


    // VIEWPORT


    final void onViewportChanged(PropertyChangeEvent event) {
        // The old and new values are passed through unchanged, so listeners on this component see
        // the viewports held by the scroll support.
        firePropertyChange(VIEWPORT_PROPERTY_NAME, event.getOldValue(), event.getNewValue()) ;
    }

    /**
     * Delegates to {@link ScrollSupport#getViewport}.
     */
    public JViewport getViewport() {
        return scrollableSupport.getViewport() ;
    }

    /**
     * Delegates to {@link ScrollSupport#hasViewport}.
     */
    public boolean hasViewport() {
        return scrollableSupport.hasViewport() ;
    }


    /**
     * Sets the scroll mode of this component's viewport, if there is one.
     *
     * @param scrollMode one of BLIT_SCROLL_MODE, BACKINGSTORE_SCROLL_MODE or SIMPLE_SCROLL_MODE
     */
    public void setViewportScrollMode(int scrollMode) {
        // A component outside any viewport ignores the call instead of failing.
        JViewport viewport = scrollableSupport.getViewport() ;
        if (viewport != null) {
            viewport.setScrollMode(scrollMode) ;
        }
    }

    /**
     * Returns the viewport's view rectangle converted into this component's
     * coordinate system, or the visible rectangle if there is no viewport.
     *
     * @see javax.swing.SwingUtilities#convertRectangle(java.awt.Component, java.awt.Rectangle, java.awt.Component)
     */
    public Rectangle getViewPortRectangle() {
        JViewport viewport = scrollableSupport.getViewport() ;
        if (viewport != null) {
            // The view rectangle is in the view's coordinates; converting it makes the result
            // comparable to this component's own bounds even when this component is nested inside
            // the view.
            return SwingUtilities.convertRectangle(viewport.getView(), viewport.getViewRect(), this) ;
        }
        // Without a viewport the visible rectangle stands in, so callers always receive a
        // rectangle.
        return getVisibleRect() ;
    }


    // SCROLLING


    final void onScrollPaneChanged(PropertyChangeEvent event) {
        // The old and new scroll panes are forwarded unchanged under this component's property
        // name.
        firePropertyChange(SCROLL_PANE_PROPERTY_NAME, event.getOldValue(), event.getNewValue()) ;
    }

    /**
     * Delegates to {@link ScrollSupport#getScrollPane}.
     */
    public JScrollPane getScrollPane() {
        return scrollableSupport.getScrollPane() ;
    }

    /**
     * Delegates to {@link ScrollSupport#hasScrollPane}.
     */
    public boolean hasScrollPane() {
        return scrollableSupport.hasScrollPane() ;
    }

    /**
     * Delegates to the scroll support without recursive scrolling.
     *
     * @see #scrollToViewport(int, int, int, int)
     */
    public void scrollToViewport(Point2D.Double position, Point2D.Double difference) {
        // All public scroll shortcuts pass false for recursion, so only explicit overloads with a
        // recurse flag can scroll enclosing containers.
        getScrollableSupport().scrollToViewport(position, difference, false) ;
    }

    /**
     * @see #scrollToViewport(Point2D.Double, Point2D.Double)
     */
    public void scrollToViewport(Point2D.Double position, int width, int height) {
        getScrollableSupport().scrollToViewport(position, width, height, false) ;
    }

    /**
     * @see #scrollToViewport(Point2D.Double, Point2D.Double)
     */
    public void scrollToViewport(int x, int y, int width, int height) {
        getScrollableSupport().scrollToViewport(x, y, width, height, false) ;
    }

    /**
     * Scrolls to the given location without recursive scrolling.
     * Equivalent to calling "<code>scroll(location, false)</code>".
     */
    public void scroll(Point location) {
        scrollableSupport.scroll(location, false) ;
    }

    public void scroll(int x, int y) {
        scrollableSupport.scroll(x, y, false) ;
    }

    /**
     * Scrolls to the given location.
     *
     * @param recurse flag indicating whether a non- or recursive scroll
     *          should be performed.
     */
    public void scroll(Point location, boolean recurse) {
        scrollableSupport.scroll(location, recurse) ;
    }

    public void scroll(int x, int y, boolean recurse) {
        scrollableSupport.scroll(x, y, recurse) ;
    }

    /**
     * Scrolls depending on the passed mouse wheel event.
     *
     * @param mouseWheelEvent the event to scroll by.
     * @param recurse flag indicating whether a non- or recursive scroll
     *          should be performed.
     */
    public void scrollByMouseWheelEvent(MouseWheelEvent mouseWheelEvent, boolean recurse) {
        scrollableSupport.scrollByMouseWheelEvent(mouseWheelEvent, recurse) ;
    }



    // SCROLL INCREMENTS


    /**
     * Shortcut for
     * <code>{@link SwingToolkit#getUnitIncrementUp}(this)</code>
     *
     * @see #scrollUnitUp()
     * @see #scrollUnitUp(int , boolean)
     */
    public int getUnitIncrementUp() {
        return SwingToolkit.getUnitIncrementUp(this) ;
    }

    /**
     * Scrolls one unit up without recursive scrolling.
     *
     * @see #scrollUnitUp(int , boolean)
     */
    public void scrollUnitUp() {
        // A count of 1 scrolls by a single unit; the two-argument overload accepts larger counts.
        scrollableSupport.scrollUnitUp(1, false) ;
    }

    /**
     * Scrolls the given number of units up.
     *
     * @see #getUnitIncrementUp()
     * @see #scrollUnitUp()
     */
    public void scrollUnitUp(int unitIncrements, boolean recurse) {
        scrollableSupport.scrollUnitUp(unitIncrements, recurse) ;
    }

    /**
     * Shortcut for
     * <code>{@link SwingToolkit#getBlockIncrementUp}(this)</code>
     *
     * @see #scrollBlockUp()
     * @see #scrollBlockUp(int , boolean)
     */
    public int getBlockIncrementUp() {
        return SwingToolkit.getBlockIncrementUp(this) ;
    }

    /**
     * Scrolls one block up without recursive scrolling.
     *
     * @see #scrollBlockUp(int , boolean)
     */
    public void scrollBlockUp() {
        scrollableSupport.scrollBlockUp(1, false) ;
    }

    /**
     * Scrolls the given number of blocks up.
     *
     * @see #getBlockIncrementUp()
     * @see #scrollBlockUp()
     */
    public void scrollBlockUp(int blockIncrements, boolean recurse) {
        scrollableSupport.scrollBlockUp(blockIncrements, recurse) ;
    }

    /**
     * Shortcut for
     * <code>{@link SwingToolkit#getUnitIncrementDown}(this)</code>.
     *
     * @see #scrollUnitDown()
     * @see #scrollUnitDown(int , boolean)
     */
    public int getUnitIncrementDown() {
        return SwingToolkit.getUnitIncrementDown(this) ;
    }

    /**
     * Scrolls one unit down without recursive scrolling.
     *
     * @see #scrollUnitDown(int , boolean)
     */
    public void scrollUnitDown() {
        scrollableSupport.scrollUnitDown(1, false) ;
    }

    /**
     * Scrolls the given number of units down.
     *
     * @see #getUnitIncrementDown()
     * @see #scrollUnitDown()
     */
    public void scrollUnitDown(int unitIncrements, boolean recurse) {
        scrollableSupport.scrollUnitDown(unitIncrements, recurse) ;
    }

    /**
     * Shortcut for
     * <code>{@link SwingToolkit#getBlockIncrementDown}(this)</code>
     *
     * @see #scrollBlockDown()
     * @see #scrollBlockDown(int , boolean)
     */
    public int getBlockIncrementDown() {
        return SwingToolkit.getBlockIncrementDown(this) ;
    }

    /**
     * Scrolls one block down without recursive scrolling.
     *
     * @see #scrollBlockDown(int , boolean)
     */
    public void scrollBlockDown() {
        scrollableSupport.scrollBlockDown(1, false) ;
    }

    /**
     * Scrolls the given number of blocks down.
     *
     * @see #getBlockIncrementDown()
     * @see #scrollBlockDown()
     */
    public void scrollBlockDown(int blockIncrements, boolean recurse) {
        scrollableSupport.scrollBlockDown(blockIncrements, recurse) ;
    }

    /**
     * Shortcut for
     * <code>{@link SwingToolkit#getUnitIncrementLeft}(this)</code>
     *
     * @see #scrollUnitLeft()
     * @see #scrollUnitLeft(int , boolean)
     */
    public int getUnitIncrementLeft() {
        return SwingToolkit.getUnitIncrementLeft(this) ;
    }

    /**
     * Scrolls one unit left without recursive scrolling.
     *
     * @see #scrollUnitLeft(int , boolean)
     */
    public void scrollUnitLeft() {
        scrollableSupport.scrollUnitLeft(1, false) ;
    }

    /**
     * Scrolls the given number of units left.
     *
     * @see #getUnitIncrementLeft()
     * @see #scrollUnitLeft()
     */
    public void scrollUnitLeft(int unitIncrements, boolean recurse) {
        scrollableSupport.scrollUnitLeft(unitIncrements, recurse) ;
    }

    /**
     * Shortcut for
     * <code>{@link SwingToolkit#getBlockIncrementLeft}(this)</code>
     *
     * @see #scrollBlockLeft()
     * @see #scrollBlockLeft(int , boolean)
     */
    public int getBlockIncrementLeft() {
        return SwingToolkit.getBlockIncrementLeft(this) ;
    }

    /**
     * Scrolls one block left without recursive scrolling.
     *
     * @see #scrollBlockLeft(int , boolean)
     */
    public void scrollBlockLeft() {
        scrollableSupport.scrollBlockLeft(1, false) ;
    }

    /**
     * Scrolls the given number of blocks left.
     *
     * @see #getBlockIncrementLeft()
     * @see #scrollBlockLeft()
     */
    public void scrollBlockLeft(int blockIncrements, boolean recurse) {
        scrollableSupport.scrollBlockLeft(blockIncrements, recurse) ;
    }

    /**
     * Shortcut for
     * <code>{@link SwingToolkit#getUnitIncrementRight}(this)</code>.
     *
     * @see #scrollUnitRight()
     * @see #scrollUnitRight(int , boolean)
     */
    public int getUnitIncrementRight() {
        return SwingToolkit.getUnitIncrementRight(this) ;
    }

    /**
     * Scrolls one unit right without recursive scrolling.
     *
     * @see #scrollUnitRight(int , boolean)
     */
    public void scrollUnitRight() {
        scrollableSupport.scrollUnitRight(1, false) ;
    }

    /**
     * Scrolls the given number of units right.
     *
     * @see #getUnitIncrementRight()
     * @see #scrollUnitRight()
     */
    public void scrollUnitRight(int unitIncrements, boolean recurse) {
        scrollableSupport.scrollUnitRight(unitIncrements, recurse) ;
    }

    /**
     * Shortcut for
     * <code>{@link SwingToolkit#getBlockIncrementRight}(this)</code>
     *
     * @see #scrollBlockRight()
     * @see #scrollBlockRight(int , boolean)
     */
    public int getBlockIncrementRight() {
        return SwingToolkit.getBlockIncrementRight(this) ;
    }

    /**
     * Scrolls one block right without recursive scrolling.
     *
     * @see #scrollBlockRight(int , boolean)
     */
    public void scrollBlockRight() {
        scrollableSupport.scrollBlockRight(1, false) ;
    }

    /**
     * Scrolls the given number of blocks right.
     *
     * @see #getBlockIncrementRight()
     * @see #scrollBlockRight()
     */
    public void scrollBlockRight(int blockIncrements, boolean recurse) {
        scrollableSupport.scrollBlockRight(blockIncrements, recurse) ;
    }


    // GRAPHICAL UTILITIES


    /**
     * Shortcut for
     * <code>{@link SwingToolkit#getValidateRoot}(this)</code>
     */
    public JComponent getValidateRoot() {
        return SwingToolkit.getValidateRoot(this) ;
    }


    /**
     * Shortcut for <code>AWTToolkit.getPoint(this, x, y)</code>.
     *
     * @see #getPoint(Point)
     * @see #getPoint(Point2D.Double)
     * @see #getPoint(Rectangle, double, double)
     */
    public Point2D.Double getPoint(int x, int y) {
        return AWTToolkit.getPoint(this, x, y) ;
    }

    /**
     * Shortcut for <code>AWTToolkit.getPoint(this, position)</code>.
     *
     * @see #getPoint(int, int)
     * @see #getPoint(Point2D.Double)
     * @see #getPoint(Rectangle, double, double)
     */
    public Point2D.Double getPoint(Point position) {
        return AWTToolkit.getPoint(this, position) ;
    }

    /**
     * Shortcut for <code>AWTToolkit.getPoint(this, position)</code>.
     *
     * @see #getPoint(int, int)
     * @see #getPoint(Point)
     * @see #getPoint(Rectangle, double, double)
     */
    public Point getPoint(Point2D.Double position) {
        return AWTToolkit.getPoint(this, position) ;
    }

    /**
     * Shortcut for <code>AWTToolkit.getPoint(this, bounds, relativeX, relativeY)</code>.
     *
     * @see #getPoint(int, int)
     * @see #getPoint(Point)
     * @see #getPoint(Point2D.Double)
     */
    public Point2D.Double getPoint(Rectangle bounds, double relativeX, double relativeY) {
        return AWTToolkit.getPoint(this, bounds, relativeX, relativeY) ;
    }


    // KEY EVENT PROCESSING


    /**
     * Processes a key stroke as a key event sent to this component.
     * Does nothing if the key stroke is <code>null</code>.
     *
     * @see java.awt.Component#processKeyEvent
     */
    public void processKeyStroke(KeyStroke keyStroke) {
        if (keyStroke != null) {
            // The synthesized event uses the current time as its timestamp and is handed straight
            // to processKeyEvent, so it bypasses the event queue and the key-binding lookup that
            // happen before dispatch.
            processKeyEvent(new KeyEvent(this, keyStroke.getKeyEventType(), System.currentTimeMillis(),
             keyStroke.getModifiers(), keyStroke.getKeyCode(), keyStroke.getKeyChar())) ;
        }
    }


    // MOUSE WHEEL EVENT PROCESSING


    /**
     * Processes mouse wheel events as usual and afterwards redispatches them
     * if redispatching is enabled.
     *
     * @param e the mouse wheel event.
     *
     * @see #setRedispatchMouseWheelEvents(boolean)
     * @see com.dallator.util.awt.AWTToolkit#redispatchMouseEvent
     */
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        // The inherited processing runs first, so this component's own wheel listeners see the
        // event before it is passed on.
        super.processMouseWheelEvent(e) ;

        if (redispatchMouseWheelEvents) {
            // Redispatching lets an enclosing component, such as a scroll pane, also react to the
            // same wheel movement.
            AWTToolkit.redispatchMouseEvent(this, e) ;
        }
    }


    // VIEWPORT


    /**
     * If scroll requests are clipped, intersects the passed rectangle with
     * this component's bounds before handing it on to the inherited method.
     *
     * @see #isClipScrollRequests
     * @see javax.swing.JComponent#scrollRectToVisible
     */
    public void scrollRectToVisible(Rectangle r) {
        // A null rectangle is handed on untouched, leaving its handling to the inherited method.
        if (clipScrollRequests && (r != null)) {
            // Bounds start at 0,0 because the rectangle is in this component's own coordinates.
            Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight()) ;
            // The result is written into bounds, so the caller's rectangle is not modified. For
            // example, r=(-10,5,50,50) on a 30x40 component becomes (0,5,30,35).
            Rectangle.intersect(r, bounds, bounds) ;
            r = bounds ;
        }
        super.scrollRectToVisible(r) ;
    }


    /**
     * Forwards viewport property changes of the scroll support as property
     * changes of this component.
     */
    final class ViewportListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent event) {
            // This is an inner class so it can reach the package-private forwarding method of its
            // enclosing instance.
            onViewportChanged(event) ;
        }
    }


    /**
     * Forwards scroll pane property changes of the scroll support as property
     * changes of this component.
     */
    final class ScrollPaneListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent event) {
            onScrollPaneChanged(event) ;
        }
    }

}
