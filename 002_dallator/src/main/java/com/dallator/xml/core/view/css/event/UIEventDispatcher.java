package com.dallator.xml.core.view.css.event;

import com.dallator.apache.xerces.dom.PSVIDocumentImpl;
import com.dallator.xml.core.model.dom.events.KeyboardEventImpl;
import com.dallator.xml.core.model.dom.events.MouseEventImpl;
import com.dallator.xml.core.model.dom.events.TextEventImpl;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;

/**
 * Dispatches UI events from the Java user interface form to the view's document.  This class uses the 
 * <a href="http://www.w3.org/TR/DOM-Level-2-Events/">DOM2 Event Specification</a> to fire and capture
 * user interface events.
 */
public class UIEventDispatcher {
    /**
     * lastHoverBox is the box that last received 'mouseover'; it drives the mouseout/mouseover
     * pair when the pointer crosses boxes.
     */
    private final ViewRoot view; 
    private Box lastHoverBox; 

    public UIEventDispatcher(ViewRoot view) {
        this.view = view;
    }
    
    /**
     * Fires a 'mousedown' event for a mouse pressed.
     * @return Whether or not the event was canceled.
     */
    public boolean dispatchMousePressed(MouseEvent e) {
        Box b = findBoxAt(e.getX(), e.getY());
        return fireMouseEvent(b, null, "mousedown", e);
    }

    /**
     * Fires a 'mouseup' event for a mouse released.
     * @return Whether or not the event was canceled.
     */
    public boolean dispatchMouseReleased(MouseEvent e) {
        Box b = findBoxAt(e.getX(), e.getY());
        return fireMouseEvent(b, null, "mouseup", e);
    }
    
    /**
     * Fires a 'click' event.
     * @return Whether or not the event was canceled.
     */
    public boolean dispatchClick(MouseEvent e) {
        Box b = findBoxAt(e.getX(), e.getY());
        return fireMouseEvent(b, null, "click", e);
    }
    
    /**
     * Fires a 'mousemove' event for a mouse move. When the box under the mouse
     * changes, 'mouseout' and 'mouseover' are fired as well.
     * @return Whether or not the event was canceled.
     */
    public boolean dispatchMouseMoved(MouseEvent e) {
        Box b = findBoxAt(e.getX(), e.getY());
        // 'mouseout' goes first, with the new box as related target, then 'mousemove', then
        // 'mouseover'; each fires only when the hovered box actually changed.
        if (lastHoverBox != null) {
            fireMouseOut(b, e);
        }
        
        boolean mouseMoved = fireMouseEvent(b, null, "mousemove", e );
        
        if (b != null) {
            fireMouseOver(b, e);
        } else {
            lastHoverBox = null;
        }
        // Only the 'mousemove' result is returned; the outcome of the hover events is dropped.
        return mouseMoved;
    }    

    /**
     * Fires a 'mouseover' event.
     * @return Whether or not the event was canceled.
     */
    public boolean dispatchMouseOver(MouseEvent e) {
        Box b = findBoxAt(e.getX(), e.getY());
        return fireMouseOver(b, e);
    }

    /**
     * Fires a 'mouseout' event.
     * @return Whether or not the event was canceled.
     */
    public boolean dispatchMouseExit(MouseEvent e) {
        // Leaving the component targets the document (null box), and clearing lastHoverBox makes
        // the next entry fire 'mouseover' again.
        boolean mouseExited = fireMouseOut(null, e);
        lastHoverBox = null;
        return mouseExited;
    }
    
    private boolean fireMouseOver(Box b, MouseEvent e) {
        // Returns false without firing when the box is unchanged, so repeated moves inside one box
        // send no extra 'mouseover'.
        if (lastHoverBox != b) {
            boolean mouseOver = fireMouseEvent(b, lastHoverBox, "mouseover", e);
            // Updated only after dispatch, so the event still carries the previous box as its
            // related target.
            lastHoverBox = b;
            return mouseOver;
        } else {
            return false;
        }
    }

    private boolean fireMouseOut(Box b, MouseEvent e) {
        if (lastHoverBox != b) {
            return fireMouseEvent(lastHoverBox, b, "mouseout", e);
        } else {
            return false;
        }
    }
    
    private boolean fireMouseEvent(Box b, Box relatedBox, String type, MouseEvent me) {
        Node node;
        if (b != null) {
            node = b.getNodeOrAnonymousNode();
        } else {
            // With no box under the pointer the view itself becomes the box argument and the
            // document becomes the dispatch target.
            b = view;
            node = getDocument();
        }
        if (node != null) {
            MouseEventImpl e = (MouseEventImpl) getDocument().createEvent("MouseEvent");
            // screen starts as a copy of the component-relative point, and p is then converted in
            // place to screen coordinates, so the client and screen arguments of initMouseEvent
            // receive screen and component-relative values respectively.
            Point p = me.getPoint(), screen = new Point(p.x, p.y);
            SwingUtilities.convertPointToScreen(p, me.getComponent());
            // Mouse events bubble but are not cancelable, unlike the key and text events below.
            e.initMouseEvent(type, true, false, view, me.getClickCount(), p.x, p.y, screen.x, screen.y, me.isControlDown(), me.isAltDown(), me.isShiftDown(), me.isMetaDown(), MouseEventImpl.mapButton(me.getButton()), b, relatedBox);
            return ((EventTarget)node).dispatchEvent(e);
        } else {
            return false;
        }
    }
    
    /**
     * Dispatches a 'keydown' event for a key pressed.
     * @return Whether or not the event was canceled.
     */
    public boolean dispatchKeyDown(KeyEvent ke, Node node) {
        return fireKeyEvent("keydown", ke, node);
    }
    
    /**
     * Dispatches a 'keyup' event for a key released.
     * @return Whether or not the event was canceled.
     */
    public boolean dispatchKeyUp(KeyEvent ke, Node n) {
        return fireKeyEvent("keyup", ke, n);
    }

    private boolean fireKeyEvent(String type, KeyEvent ke, Node n) {
        if (n != null) {
            KeyboardEventImpl dkk = (KeyboardEventImpl) getDocument().createEvent("KeyboardEvent");
            // Key events bubble and are cancelable; the key is mapped from the key code, not the
            // typed character.
            dkk.initKeyboardEvent(type, true, true, view, KeyboardEventImpl.mapKeyChar(ke.getKeyCode()), KeyboardEventImpl.mapKeyLocation(ke.getKeyLocation()), KeyboardEventImpl.mapModifiers(ke));
            return ((EventTarget) n).dispatchEvent(dkk);
        } else {
            return false;
        }
    }

    /**
     * Dispatches a 'textInput' event for a key typed.
     * @return Whether or not the event was canceled.
     */
    public boolean dispatchTextInput(String ch, Node node) {
        if (node != null) {
            TextEventImpl event = (TextEventImpl) getDocument().createEvent("TextEvent");
            event.initTextEvent("textInput", true, true, view, ch);
            return ((EventTarget) node).dispatchEvent(event);
        } else {
            return false;
        }
    }
    
    private PSVIDocumentImpl getDocument() { 
        return (PSVIDocumentImpl) view.getDocument(); 
    }
    
    private Box findBoxAt(int x, int y) { 
        return view.findBoxViewNode(x, y); 
    }

}
