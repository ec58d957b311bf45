package com.dallator.xml.core.view.css.dom;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import org.w3c.dom.Node;

/**
 * This class is subscribing on the assigned {@link java.awt.Component} for
 * intrinsic user interaction events. It delegates the e.g.
 * {@link java.awt.event.MouseEvent}s to the UIEventDispatcher of the assigned
 * {@link com.dallator.xml.core.view.css.ViewRoot}.
 *
 * @see com.dallator.xml.core.view.css.invalidation.UIEventDispatcher
 * @see com.dallator.xml.core.view.css.ViewRoot
 * @see java.awt.Component
 */
public class IntrinsicEventListener {

    /**
     * Only read when the listeners are attached; every handler calls through it without a null
     * check.
     */
    ViewRoot viewRoot;

    private Component component;

    /**
     * May be null; key and text events are then not dispatched, and the handlers never consume
     * them.
     */
    Node targetNode;

    private ComponentMouseListener mouseListener;

    private ComponentMouseMotionListener mouseMotionListener;

    private ComponentKeyListener keyListener;

    /**
     * Assigns the current view root (after having removed all event listeners
     * from the current component). Sets up the event listeners again if both
     * a component and a view root are assigned.
     *
     * @param viewRoot
     */
    public void setViewRoot(final ViewRoot viewRoot) {
        // Setting the same view root again does nothing, so the listeners are never registered
        // twice.
        if (!SystemToolkit.objectEquals(viewRoot, this.viewRoot)) {
            detachListeners();
            this.viewRoot = viewRoot;
            attachListeners();
        }
    }

    /**
     * Returns the current view root.
     *
     * @return
     */
    public ViewRoot getViewRoot() {
        return viewRoot;
    }

    /**
     * Assigns the current component (after having removed all event listeners
     * from the current component). Registers the event listeners on the new
     * component.
     *
     * @param component
     */
    public void setComponent(final Component component) {
        // detachListeners() removes from the field's component, so it must run before the field is
        // replaced. Otherwise the old component would keep the listeners.
        if (!SystemToolkit.objectEquals(component, this.component)) {
            detachListeners();
            this.component = component;
            attachListeners();
        }
    }

    /**
     * Returns the current component.
     *
     * @return
     */
    public Component getComponent() {
        return component;
    }

    /**
     * Sets the node that receives the dispatched key and text input events.
     *
     * @param target
     */
    public void setTargetNode(final Node target) {
        this.targetNode = target;
    }

    /**
     * Returns the node that receives the dispatched key and text input events.
     *
     * @return
     */
    public Node getTargetNode() {
        return targetNode;
    }

    /**
     * Adds event listeners to the assigned component if a view root is assigned.
     */
    private void attachListeners() {
        // Fresh listener instances are created on each attach. All three are created or cleared
        // together.
        if ((component != null) && (viewRoot != null)) {
            mouseListener = new ComponentMouseListener();
            component.addMouseListener(mouseListener);

            mouseMotionListener = new ComponentMouseMotionListener();
            component.addMouseMotionListener(mouseMotionListener);

            keyListener = new ComponentKeyListener();
            component.addKeyListener(keyListener);
        }
    }

    /**
     * Removes event listeners from the current component.
     */
    private void detachListeners() {
        // A non-null mouseListener means all three listeners are on the current component, which
        // is then non-null. attachListeners() only runs with a component, and setComponent()
        // detaches before replacing it.
        if (mouseListener != null) {
            component.removeMouseListener(mouseListener);
            mouseListener = null;

            component.removeMouseMotionListener(mouseMotionListener);
            mouseMotionListener = null;

            component.removeKeyListener(keyListener);
            keyListener = null;
        }
    }

    /**
     * Implements the {@link MouseListener} interface and is assigned to the
     * component.
     */
    class ComponentMouseListener implements MouseListener {

        public void mouseClicked(final MouseEvent e) {
            // Any failure in DOM dispatch is logged and swallowed, so it does not escape into
            // AWT's event handling. The AWT event is consumed only when the dispatcher returns
            // true.
            try {
                if (viewRoot.getUIEventDispatcher().dispatchClick(e)) {
                    e.consume();
                }
            } catch (Throwable th) {
                viewRoot.getLog().throwable(th);
            }
        }

        public void mouseEntered(final MouseEvent e) {
            try {
                if (viewRoot.getUIEventDispatcher().dispatchMouseEntered(e)) {
                    e.consume();
                }
            } catch (Throwable th) {
                viewRoot.getLog().throwable(th);
            }
        }

        public void mouseExited(final MouseEvent e) {
            try {
                if (viewRoot.getUIEventDispatcher().dispatchMouseExited(e)) {
                    e.consume();
                }
            } catch (Throwable th) {
                viewRoot.getLog().throwable(th);
            }
        }

        public void mousePressed(final MouseEvent e) {
            try {
                if (viewRoot.getUIEventDispatcher().dispatchMousePressed(e)) {
                    e.consume();
                }
            } catch (Throwable th) {
                viewRoot.getLog().throwable(th);
            }
        }

        public void mouseReleased(final MouseEvent e) {
            try {
                if (viewRoot.getUIEventDispatcher().dispatchMouseReleased(e)) {
                    e.consume();
                }
            } catch (Throwable th) {
                viewRoot.getLog().throwable(th);
            }
        }
    }

    /**
     * Implements the {@link MouseMotionListener} interface and is assigned to
     * the component.
     */
    final class ComponentMouseMotionListener implements MouseMotionListener {

        public void mouseDragged(final MouseEvent e) {
            // Drags are reported as plain mouse moves; no separate drag type reaches the DOM.
            mouseMoved(e);
        }

        public void mouseMoved(final MouseEvent e) {
            try {
                if (viewRoot.getUIEventDispatcher().dispatchMouseMoved(e)) {
                    e.consume();
                }
            } catch (Throwable th) {
                viewRoot.getLog().throwable(th);
            }
        }
    }

    /**
     * Implements the {@link KeyListener} interface and is assigned to the
     * component.
     */
    final class ComponentKeyListener implements KeyListener {

        public void keyPressed(final KeyEvent e) {
            try {
                if (viewRoot.getUIEventDispatcher().dispatchKeyDown(e, targetNode)) {
                    e.consume();
                }
            } catch (Throwable th) {
                viewRoot.getLog().throwable(th);
            }
        }

        public void keyReleased(final KeyEvent e) {
            try {
                if (viewRoot.getUIEventDispatcher().dispatchKeyUp(e, targetNode)) {
                    e.consume();
                }
            } catch (Throwable th) {
                viewRoot.getLog().throwable(th);
            }
        }

        public void keyTyped(final KeyEvent e) {
            try {
                // Action keys and Control combinations produce no textInput. Each typed character
                // is sent as a one-character string.
                if (!e.isActionKey() && !e.isControlDown()
                        && viewRoot.getUIEventDispatcher().dispatchTextInput(String.valueOf(e.getKeyChar()), targetNode)) {
                    e.consume();
                }
            } catch (Throwable th) {
                viewRoot.getLog().throwable(th);
            }
        }
    }

}
