/*
 * Forwards AWT mouse and key input from one component to a view's UI event dispatcher, and
 * consumes each AWT event for which the dispatcher returns true. Listeners are attached only while
 * both a view and a component are set. setView and setComponent detach from the current component
 * before changing the value, then reattach, so at most one set of listeners is registered at a
 * time. Key and text events are sent to the node field, while mouse events carry only coordinates.
 */
package com.dallator.xml.core.view.css.event;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import org.w3c.dom.Node;

public class ComponentListenerBinder {
    ViewRoot view;
    Node node;
    private Component component;
    /**
     * The three listener fields are created and cleared together, and detachListeners uses
     * mouseListener alone as the sign that all three are registered.
     */
    private MouseListenerAdapter mouseListener;
    private MouseMotionHandler mouseMotionListener;
    private KeyHandler keyListener;
    
    /**
     * Detach and reattach run only when the new view differs by GeneralUtils.isEqual; setting a
     * null view leaves the listeners removed.
     */
    public void setView(ViewRoot newView) {
        if (!GeneralUtils.isEqual(newView, view)) {
            detachListeners();
            view = newView;
            attachListeners();
        }                
    }

    public ViewRoot getView() { return view; }
    
    /**
     * Detaching runs before component is reassigned, so the old listeners are removed from the
     * component they were added to; with a null component nothing is attached afterwards.
     */
    public void setComponent(Component c) {
        if (!GeneralUtils.isEqual(c, component)) {
            detachListeners();
            component = c;
            attachListeners();
        }
    }

    public Component getComponent() {
        return component;
    }

    /**
     * No reattach is needed, since KeyHandler reads this field on every key event; with a null
     * node the dispatcher's key and text methods return false and nothing is consumed.
     */
    public void setNode(Node node) {
        this.node = node;
    }
    
    public Node getNode() {
        return node;
    }
    
    private void attachListeners() {
        // Both are required because every handler calls view on each event and registers on
        // component.
        if (component != null && view != null) {
            mouseListener = new MouseListenerAdapter();
            component.addMouseListener(mouseListener);                
            mouseMotionListener = new MouseMotionHandler();
            component.addMouseMotionListener(mouseMotionListener);
            keyListener = new KeyHandler();
            component.addKeyListener(keyListener);
        }
    }

    /**
     * Relies on component still being the one the listeners were added to, which setView and
     * setComponent ensure by calling this before changing any field.
     */
    private void detachListeners() {
        if (mouseListener != null) {
            component.removeMouseListener(mouseListener);
            mouseListener = null;
            component.removeMouseMotionListener(mouseMotionListener);
            mouseMotionListener = null;
            component.removeKeyListener(keyListener);
            keyListener = null;
        }
    }
    
    class MouseListenerAdapter implements MouseListener {
        public void mouseClicked(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchClick(e)) {
                    e.consume();
                }
            } catch(Throwable t) {
                view.getLog().throwable(t);
            }
        }

        public void mouseEntered(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchMouseOver(e)) {
                    e.consume();
                }
            } catch(Throwable t) {
                view.getLog().throwable(t);
            }
        }

        public void mouseExited(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchMouseExit(e)) {
                    e.consume();
                }
            } catch(Throwable t) {
                view.getLog().throwable(t);
            }
        }

        public void mousePressed(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchMousePressed(e)) {
                    e.consume();
                }
            } catch(Throwable t) {
                view.getLog().throwable(t);
            }
        }

        public void mouseReleased(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchMouseReleased(e)) {
                    e.consume();
                }
            } catch(Throwable t) {
                view.getLog().throwable(t);
            }
        }
    }

    final class MouseMotionHandler implements MouseMotionListener {
        public void mouseDragged(MouseEvent e) {
            // Drags are reported as plain moves, so the dispatcher turns them into mousemove with
            // the same hover tracking.
            mouseMoved(e);
        }

        public void mouseMoved(MouseEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchMouseMoved(e)) {
                    e.consume();
                }
            } catch(Throwable t) {
                view.getLog().throwable(t);
            }
        }
    }

    final class KeyHandler implements KeyListener {
        public void keyPressed(KeyEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchKeyDown(e, node)) {
                    e.consume();
                }
            } catch(Throwable t) {
                view.getLog().throwable(t);
            }
        }
        
        public void keyReleased(KeyEvent e) {
            try {
                if (view.getUIEventDispatcher().dispatchKeyUp(e, node)) {
                    e.consume();
                }
            } catch(Throwable t) {
                view.getLog().throwable(t);
            }
        }
        
        public void keyTyped(KeyEvent e) {
            try {
                // Action keys and keys typed with Control held produce no textInput; otherwise the
                // typed character is sent as a one-character string.
                if (!(e.isActionKey() || e.isControlDown())) {
                    if (view.getUIEventDispatcher().dispatchTextInput(String.valueOf(e.getKeyChar()), node)) {
                        e.consume();
                    }
                }
            } catch(Throwable t) {
                view.getLog().throwable(t);
            }
        }
    }
}
