/*
 * Drives page-wise scrolling of a component through ScrollSupport and groups successive scroll
 * calls into a session that is reported to registered listeners. The first scroll call of a
 * session dispatches a start event. Each step that ScrollSupport begins dispatches a progress
 * event, and its finish a complete notification. A call that can no longer move in the requested
 * direction dispatches an end event and calls reset. reset ends the session and notifies listeners
 * unless a callback or step is running, which inCallback tracks. Resizing the component, or any
 * viewport state change outside such a phase, also ends the session through reset.
 */
package com.dallator.util.swing;

import com.dallator.util.ObserverList;
import com.dallator.util.beans.BeanObject;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PageScroller extends BeanObject {
    /**
     * Stateless dispatchers shared by all instances; each one maps a session notification onto one
     * ClipboardListener method.
     */
    final static ScrollStartDispatcher startDispatcher = new ScrollStartDispatcher();
    final static ScrollResetDispatcher resetDispatcher = new ScrollResetDispatcher();
    final static ScrollProgressDispatcher progressDispatcher = new ScrollProgressDispatcher();
    final static ScrollCompleteDispatcher completeDispatcher = new ScrollCompleteDispatcher();
    final static ScrollEndDispatcher endDispatcher = new ScrollEndDispatcher();
    private JComponent component;
    /**
     * Whether page steps are animated; passed to ScrollSupport on each scroll call.
     */
    private boolean animated = true;

    /**
     * Created on the first registration and null until then, which every dispatch checks.
     */
    ObserverList listeners;

    final ScrollSupport scrollSupport = new ScrollSupport();

    /**
     * True from the start event until reset.
     */
    private boolean scrolling;
    /**
     * True while listeners are being called or a ScrollSupport step is running. reset does nothing
     * then, so viewport changes caused by the scroll itself do not end the session.
     */
    boolean inCallback;

    ResizeListener resizeListener;
    JViewport viewport;
    ViewportStateListener viewportStateListener;

    public PageScroller() {
        this(null);
    }

    public PageScroller(final JComponent component) {
        // ScrollSupport is configured, and the viewport listener added, before setComponent runs,
        // so a viewport property change fired while the component is assigned is seen.
        scrollSupport.setAnimationSteps(7);
        scrollSupport.setAnimationGranularityX(Integer.MAX_VALUE);
        scrollSupport.setAnimationGranularityY(Integer.MAX_VALUE);
        scrollSupport.addScrollSupportListener(new ScrollSupportHandler());
        scrollSupport.addPropertyChangeListener("viewport", new ViewportChangeListener());
        setComponent(component);
    }

    public void setComponent(final JComponent component) {
        if (component != this.component) {
            // reset any running scrolls for the old component
            try {
                // Reset runs while the old component is still assigned, because reset does nothing
                // for a null component. A failure is printed so the switch still goes ahead.
                reset();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // unregister resize listener
            if (this.component != null) {
                this.component.removeComponentListener(resizeListener);
            }
            JComponent oldComponent = this.component;
            // assign new
            this.component = component;
            if (this.component != null) {
                if (resizeListener == null) {
                    resizeListener = new ResizeListener();
                }
                this.component.addComponentListener(resizeListener);
                scrollSupport.setComponent(this.component);
            } else {
                resizeListener = null;
            }
            firePropertyChange("component", oldComponent, this.component);
        }
    }

    public JComponent getComponent() {
        return this.component;
    }

    public void setAnimated(final boolean animated) {
        this.animated = animated;
    }

    public boolean isAnimated() {
        return this.animated;
    }

    public final void scroll(final boolean forward) {
        if (component != null) {
            // forward pairs with canScrollUp and scrollBlockUp; backward pairs with canScrollDown
            // and scrollBlockDown.
            if ((forward && ScrollHelper.canScrollUp(component))
                    || (!forward && ScrollHelper.canScrollDown(component))) {
                // Only the first call of a session sends the start event; later calls just scroll
                // another block.
                if (!scrolling) {
                    try {
                        scrolling = true;
                        // inCallback is set while listeners run, so a reset triggered from a
                        // listener is ignored.
                        inCallback = true;
                        if (listeners != null && listeners.isNotEmpty()) {
                            listeners.dispatchEvent(new PageScrollEvent(forward),
                                    startDispatcher);
                        }
                    } finally {
                        inCallback = false;
                    }
                }
                if (forward) {
                    // Moves one block; ScrollSupportHandler reports the step's progress and
                    // completion.
                    scrollSupport.scrollBlockUp(1, animated);
                } else {
                    scrollSupport.scrollBlockDown(1, animated);
                }
            } else {
                // handle start
                if (!scrolling) {
                    // When no further movement is possible, a session is still opened if none is
                    // running, so listeners see a start event before the end event.
                    try {
                        scrolling = true;
                        inCallback = true;
                        if (listeners != null && listeners.isNotEmpty()) {
                            listeners.dispatchEvent(new PageScrollEvent(forward),
                                    startDispatcher);
                        }
                    } finally {
                        inCallback = false;
                    }
                } // if running, finish the current animation
                else {
                    // A running animation is completed at once, before the end event.
                    scrollSupport.finishAnimation();
                }
                // handle end of scroll
                try {
                    inCallback = true;
                    if (listeners != null && listeners.isNotEmpty()) {
                        listeners.dispatchEvent(new PageScrollEvent(forward),
                                endDispatcher);
                    }
                } finally {
                    inCallback = false;
                }
                // Runs after inCallback is cleared, so the session really ends and listeners get
                // the reset notification after the end event.
                reset();
            }
        }
    }

    public final void reset() {
        // All three conditions must hold. Calls from inside a callback or from a scroller with no
        // component are ignored.
        if (component != null && scrolling && !inCallback) {
            scrolling = false;
            // handle end of scroll
            if (listeners != null && listeners.isNotEmpty()) {
                listeners.notifyEach(resetDispatcher);
            }
        }
    }

    public void addPageScrollerListener(final ClipboardListener listener) {
        if (listener != null) {
            // Registration throws while a session is running, so the listener set only changes
            // between sessions.
            if (scrolling) {
                throw new RuntimeException("Listeners can only be registered outside a scroll session.");
            }
            if (listeners == null) {
                listeners = new ObserverList();
            }
            listeners.add(listener);
        }
    }

    public void removePageScrollerListener(final ClipboardListener listener) {
        if (listeners != null && listener != null) {
            if (scrolling) {
                throw new RuntimeException("Listeners can only be unregistered outside a scroll session.");
            }
            listeners.remove(listener);
        }
    }

    final class ScrollSupportHandler implements ScrollListener {
        public void scrollStarting(final ScrollOffset request) {
            // inCallback stays true until scrollFinished, covering the whole ScrollSupport step.
            inCallback = true;
            if (listeners != null && listeners.isNotEmpty()) {
                // A negative delta is reported as a forward step.
                listeners.dispatchEvent(new PageScrollEvent(request.getDelta() < 0),
                        progressDispatcher);
            }
        }

        public void scrollFinished() {
            try {
                if (listeners != null && listeners.isNotEmpty()) {
                    listeners.notifyEach(completeDispatcher);
                }
            } finally {
                // Cleared in finally, so a failing listener cannot leave later resets suppressed.
                inCallback = false;
            }
        }
    }

    final class ResizeListener extends ComponentAdapter {
        public void componentResized(final ComponentEvent event) {
            // reset any running scrolls
            try {
                reset();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    final class ViewportChangeListener implements PropertyChangeListener {
        public void propertyChange(final PropertyChangeEvent event) {
            // Moves the state listener from the previous viewport to the one ScrollSupport now
            // uses. With no viewport, the listener instance is dropped.
            if (viewport != null) {
                viewport.removeChangeListener(viewportStateListener);
            }
            viewport = scrollSupport.getViewport();
            if (viewport != null) {
                if (viewportStateListener == null) {
                    viewportStateListener = new ViewportStateListener();
                }
                viewport.addChangeListener(viewportStateListener);
            } else {
                viewportStateListener = null;
            }
        }
    }

    final class ViewportStateListener implements ChangeListener {
        /**
         * Any viewport state change while inCallback is false ends the session.
         */
        public void stateChanged(final ChangeEvent event) {
            // reset any running scrolls
            try {
                reset();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Start and end events reach listeners through notify and add, and progress events through
     * remove. Reset and completion call reset and clear without an event object.
     */
    static final class ScrollStartDispatcher implements ObserverList.EventHandler {
        public void handleEvent(final Object listener, final Object object) {
            ((ClipboardListener) listener).notify((PageScrollEvent) object);
        }
    }

    static final class ScrollResetDispatcher implements ObserverList.ItemVisitor {
        public void accept(final Object listener) {
            ((ClipboardListener) listener).reset();
        }
    }

    static final class ScrollProgressDispatcher implements ObserverList.EventHandler {
        public void handleEvent(final Object listener, final Object object) {
            ((ClipboardListener) listener).remove((PageScrollEvent) object);
        }
    }

    static final class ScrollCompleteDispatcher implements ObserverList.ItemVisitor {
        public void accept(final Object listener) {
            ((ClipboardListener) listener).clear();
        }
    }

    static final class ScrollEndDispatcher implements ObserverList.EventHandler {
        public void handleEvent(final Object listener, final Object object) {
            ((ClipboardListener) listener).add((PageScrollEvent) object);
        }
    }
}
