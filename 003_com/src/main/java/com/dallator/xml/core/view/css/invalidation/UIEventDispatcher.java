/*
 * Turns Swing mouse and key events into DOM events created by the view's document. Mouse events
 * are dispatched on the node of the box under the pointer, and key and text events on a node the
 * caller gives. The view root's hit test finds the box; where there is none, the view root stands
 * in for the box and the document becomes the target. The hoveredBox field lets pointer moves emit
 * DOM mouseout and mouseover pairs only when the box under the pointer changes. Each public method
 * returns the result of dispatchEvent.
 */
package com.dallator.xml.core.view.css.invalidation;

import com.dallator.apache.xerces.dom.PSVIDocumentImpl;
import com.dallator.xml.core.model.dom.events.KeyboardEventImpl;
import com.dallator.xml.core.model.dom.events.MouseEventImpl;
import com.dallator.xml.core.model.dom.events.TextEventImpl;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;

public class UIEventDispatcher {
    private final ViewRoot view;
    /**
     * The box that last received mouseover; null when the pointer is over no box or has left the
     * component.
     */
    private BlockBox      hoveredBox;

    public UIEventDispatcher(ViewRoot aViewport) {
        view = aViewport;
    }

    public boolean dispatchMousePressed(MouseEvent event) {
        return dispatchMouseEvent(findBoxAt(event.getX(), event.getY()), null, "mousedown", event);
    }

    public boolean dispatchMouseReleased(MouseEvent event) {
        return dispatchMouseEvent(findBoxAt(event.getX(), event.getY()), null, "mouseup", event);
    }

    public boolean dispatchClick(MouseEvent event) {
        return dispatchMouseEvent(findBoxAt(event.getX(), event.getY()), null, "click", event);
    }

    /**
     * Moving from box A to box B emits mouseout on A with related B, then mousemove on B, then
     * mouseover on B with related A. Moving within A emits only mousemove. Only the mousemove
     * result is returned.
     */
    public boolean dispatchMouseMoved(MouseEvent event) {
        BlockBox box = findBoxAt(event.getX(), event.getY());
        if (hoveredBox != null) {
            fireMouseOut(box, event);
        }
        boolean result = dispatchMouseEvent(box, null, "mousemove", event);
        if (box != null) {
            fireMouseOver(box, event);
        } else {
            // No mouseover is sent for empty space; the hover is just cleared after the mouseout
            // above.
            hoveredBox = null;
        }
        return result;
    }

    public boolean dispatchMouseEntered(MouseEvent event) {
        return fireMouseOver(findBoxAt(event.getX(), event.getY()), event);
    }

    /**
     * Sends mouseout from the hovered box with no related target. With nothing hovered,
     * fireMouseOut compares two nulls and sends nothing.
     */
    public boolean dispatchMouseExited(MouseEvent event) {
        boolean result = fireMouseOut(null, event);
        hoveredBox = null;
        return result;
    }

    /**
     * The mouseover's related target is the previously hovered box, read before hoveredBox is
     * overwritten.
     */
    private boolean fireMouseOver(BlockBox box, MouseEvent event) {
        if (hoveredBox != box) {
            boolean result = dispatchMouseEvent(box, hoveredBox, "mouseover", event);
            hoveredBox = box;
            return result;
        }
        return false;
    }

    /**
     * Leaves hoveredBox unchanged; callers update it afterwards.
     */
    private boolean fireMouseOut(BlockBox box, MouseEvent event) {
        if (hoveredBox != box) {
            return dispatchMouseEvent(hoveredBox, box, "mouseout", event);
        }
        return false;
    }

    /**
     * Mouse events bubble and are not cancelable. The detail is the AWT click count, and
     * relatedTarget is the related box's node or null.
     */
    private boolean dispatchMouseEvent(BlockBox box, BlockBox relatedBox, String type, MouseEvent event) {
        Node target;
        if (box == null) {
            box = view;
            target = getDocument();
        } else {
            target = box.getNodeOrAnonymousNode();
        }
        if (target != null) {
            MouseEventImpl evt = (MouseEventImpl) getDocument().createEvent("MouseEvent");
            // The client coordinates are copied first because convertPointToScreen rewrites pt in
            // place to screen coordinates.
            Point pt = event.getPoint();
            int clientX = pt.x;
            int clientY = pt.y;
            SwingUtilities.convertPointToScreen(pt, event.getComponent());
            evt.initMouseEvent(type, true, false, view, event.getClickCount(), pt.x, pt.y, clientX, clientY,
                    event.isControlDown(), event.isAltDown(), event.isShiftDown(), event.isMetaDown(), MouseEventImpl
                            .mapButton(event.getButton()), relatedBox != null ? (EventTarget) relatedBox.getNode() : null);
            return ((EventTarget) target).dispatchEvent(evt);
        }
        return false;
    }

    public boolean dispatchKeyDown(KeyEvent event, Node target) {
        return dispatchKeyEvent("keydown", event, target);
    }

    public boolean dispatchKeyUp(KeyEvent event, Node target) {
        return dispatchKeyEvent("keyup", event, target);
    }

    /**
     * Key events bubble and are cancelable. KeyboardEventImpl maps the AWT key code, key location
     * and modifiers to their DOM forms; a null target sends nothing.
     */
    private boolean dispatchKeyEvent(String type, KeyEvent event, Node target) {
        if (target != null) {
            KeyboardEventImpl evt = (KeyboardEventImpl) getDocument().createEvent("KeyboardEvent");
            evt.initKeyboardEvent(type, true, true, view, KeyboardEventImpl.mapKeyChar(event.getKeyCode()),
                    KeyboardEventImpl.mapKeyLocation(event.getKeyLocation()), KeyboardEventImpl.mapModifiers(event));
            return ((EventTarget) target).dispatchEvent(evt);
        }
        return false;
    }

    /**
     * Dispatches a bubbling, cancelable textInput event carrying data; a null target sends nothing
     * and returns false.
     */
    public boolean dispatchTextInput(String data, Node target) {
        if (target != null) {
            TextEventImpl evt = (TextEventImpl) getDocument().createEvent("TextEvent");
            evt.initTextEvent("textInput", true, true, view, data);
            return ((EventTarget) target).dispatchEvent(evt);
        }
        return false;
    }

    private PSVIDocumentImpl getDocument() {
        return (PSVIDocumentImpl) view.getDocument();
    }

    private BlockBox findBoxAt(int x, int y) {
        return view.findBoxView(x, y);
    }
}
