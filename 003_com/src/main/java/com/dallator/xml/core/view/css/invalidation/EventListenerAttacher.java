/*
 * Connects one Swing component to a view root. attach registers mouse, mouse motion and key
 * listeners, and each listener hands its AWT event to the view root's UIEventDispatcher, consuming
 * the AWT event when the dispatcher returns true. Key and text input go to the stored node, while
 * the dispatcher targets mouse events by hit testing. The inner handlers read the view and node
 * fields at event time, and detach clears those fields only after the listeners are removed.
 * Runtime exceptions from dispatching are logged through the view's log instead of being thrown
 * back to the AWT event thread.
 */
package com.dallator.xml.core.view.css.invalidation;

import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

import org.w3c.dom.Node;

public final class EventListenerAttacher {
    /**
     * The three handlers are registered on component while attached and are null when detached.
     */
    private MouseHandler           mouseHandler;
    private MouseMotionHandler     mouseMotionHandler;
    private KeyHandler             keyHandler;
    private Component              component;
    /**
     * The inner handlers read this field on every event; it is package-private so they reach it
     * directly.
     */
    ViewRoot              view;
    /**
     * Target for key and text input events.
     */
    Node                  node;
    
    /**
     * Attaches mouse, mouse motion and key listeners to the component that
     * forward the events to the view root's UI event dispatcher.
     *
     * @param component the component to listen on
     * @param viewRoot the view root whose dispatcher receives the events
     * @param element the target node for key events
     */
    public void attach(JComponent component, ViewRoot viewRoot, Node element) {
    	// Detaching first means a second attach moves the listeners to the new component rather
    	// than registering them twice.
    	detach();
        // If any argument is null, the attacher stays detached after the detach above.
        if (component != null && viewRoot != null && element != null) {
            this.component = component;
            this.view      = viewRoot;
            this.node      = element;
            
            // After detach the handlers are always null here, so each successful attach creates
            // and registers a fresh set.
            if (this.mouseHandler == null) {
                this.mouseHandler = new MouseHandler();
                component.addMouseListener(this.mouseHandler);
            }
            if (this.mouseMotionHandler == null) {
                this.mouseMotionHandler = new MouseMotionHandler();
                component.addMouseMotionListener(this.mouseMotionHandler);
            }
            if (this.keyHandler == null) {
                this.keyHandler = new KeyHandler();
                component.addKeyListener(this.keyHandler);
            }
        }
    }


    /**
     * Removes the attached listeners from the component.
     */
    public void detach() {
        // Does nothing when not attached, so repeated calls have no effect.
        if (component != null) {
            if (this.mouseHandler != null) {
                component.removeMouseListener(this.mouseHandler);
                this.mouseHandler = null;
            }
            if (this.mouseMotionHandler != null) {
                component.removeMouseMotionListener(this.mouseMotionHandler);
                this.mouseMotionHandler = null;
            }
            if (this.keyHandler != null) {
                component.removeKeyListener(this.keyHandler);
                this.keyHandler = null;
            }
            // The references are dropped only once the listeners are off the component.
            this.component = null;
            this.view = null;
            node = null;
        }
    }

    /**
     * Forwards clicks, presses, releases, enters and exits; enter and exit drive the dispatcher's
     * hover state.
     */
    final class MouseHandler implements MouseListener {
        @Override
        public void mouseClicked(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchClick(e)) {
                    e.consume();
                }
            } catch (RuntimeException rex) {
                // Logging here keeps the exception out of AWT event dispatch.
                view.getLog().throwable(rex, "Unable to handle mouse clicked event");
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchMouseEntered(e)) {
                    e.consume();
                }
            } catch (RuntimeException rex) {
                view.getLog().throwable(rex, "Unable to handle mouse entered event");
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchMouseExited(e)) {
                    e.consume();
                }
            } catch (RuntimeException rex) {
            	view.getLog().throwable(rex, "Unable to handle mouse exited event");
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchMousePressed(e)) {
                    e.consume();
                }
            } catch (RuntimeException rex) {
                view.getLog().throwable(rex, "Unable to handle mouse pressed event");
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchMouseReleased(e)) {
                    e.consume();
                }
            } catch (RuntimeException rex) {
            	view.getLog().throwable(rex, "Unable to handle mouse released event");
            }
        }
    }

    final class MouseMotionHandler implements MouseMotionListener {
        @Override
        public void mouseDragged(MouseEvent e) {
            // Drags take the same path as moves, so hover changes and mousemove events continue
            // while a button is held.
            this.mouseMoved(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchMouseMoved(e)) {
                    e.consume();
                }
            } catch (RuntimeException rex) {
                view.getLog().throwable(rex, "Unable to handle mouse moved event");
            }
        }
    }

    final class KeyHandler implements KeyListener {
        @Override
        public void keyPressed(KeyEvent e) {
            try {
                // Key events go to the stored node, not to the box under the pointer.
                if (view.getUIEventDispatcher().dispatchKeyDown(e, node)) {
                    e.consume();
                }
            } catch (RuntimeException rex) {         	
                view.getLog().throwable(rex, "Unable to handle key pressed event");
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchKeyUp(e, node)) {
                    e.consume();
                }
            } catch (RuntimeException rex) {
            	view.getLog().throwable(rex, "Unable to handle key released event");
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
            try {
                // Action keys and Ctrl combinations produce no text input; every other typed
                // character is sent as a one-character textInput event.
                if (!e.isActionKey() && !e.isControlDown() &&
                        view.getUIEventDispatcher().dispatchTextInput(String.valueOf(e.getKeyChar()), node)) {
                    e.consume();
                }
            } catch (RuntimeException rex) {
            	view.getLog().throwable(rex, "Unable to handle key typed event");
            }
        }
    }
}
