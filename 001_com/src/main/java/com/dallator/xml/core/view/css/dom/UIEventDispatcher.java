package com.dallator.xml.core.view.css.dom;

import com.dallator.apache.xerces.dom.PSVIDocumentImpl;
import com.dallator.xml.core.model.dom.events.KeyboardEventImpl;
import com.dallator.xml.core.model.dom.events.MouseEventImpl;
import com.dallator.xml.core.model.dom.events.TextEventImpl;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;

/**
 * The UIEventDispatcher is the center point for all interface elements
 * (as Mouse, Keyboard) interacting with the document object model.
 */
public class UIEventDispatcher {

    private final ViewRoot viewRoot;

    private BoxViewNode hoveredNode;

    /**
     * The default constructor.
     *
     * @param viewRoot
     *            The current view root to be bound in this event dispatcher.
     */
    public UIEventDispatcher(final ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }

    /**
     * Interface for the AWT mouse down event.
     *
     * @param originalEvent
     * @return boolean
     */
    public boolean dispatchMouseDown(final MouseEvent originalEvent) {
        // A null view (no box under the pointer) makes dispatchMouseEvent() target the document.
        final BoxViewNode view = viewRoot.findBoxViewNode(originalEvent.getX(), originalEvent.getY());
        return dispatchMouseEvent(view, null, "mousedown", originalEvent);
    }

    /**
     * Interface for the AWT mouse up event.
     *
     * @param originalEvent
     * @return boolean
     */
    public boolean dispatchMouseUp(final MouseEvent originalEvent) {
        final BoxViewNode view = viewRoot.findBoxViewNode(originalEvent.getX(), originalEvent.getY());
        return dispatchMouseEvent(view, null, "mouseup", originalEvent);
    }

    /**
     * Interface for the AWT mouse clicked event.
     *
     * @param originalEvent
     * @return boolean
     */
    public boolean dispatchMouseClicked(final MouseEvent originalEvent) {
        final BoxViewNode view = viewRoot.findBoxViewNode(originalEvent.getX(), originalEvent.getY());
        return dispatchMouseEvent(view, null, "click", originalEvent);
    }

    /**
     * Interface for the AWT mouse moved event.
     *
     * @param originalEvent
     * @return boolean
     */
    public boolean dispatchMouseMoved(final MouseEvent originalEvent) {
        final BoxViewNode view = viewRoot.findBoxViewNode(originalEvent.getX(), originalEvent.getY());
        // Order matters: mouseout on the old view, then mousemove, then mouseover on the new one.
        // Without a hovered view there is nothing to leave.
        if (hoveredNode != null) {
            dispatchMouseOut(view, originalEvent);
        }
        // Only the mousemove result decides consumption; the out and over results are dropped.
        final boolean consume = dispatchMouseEvent(view, null, "mousemove", originalEvent);
        // When no box is under the pointer, no mouseover is sent.
        if (view != null) {
            dispatchMouseOver(view, originalEvent);
        } else {
            hoveredNode = null;
        }
        return consume;
    }

    /**
     * Interface for the AWT mouse entered event.
     *
     * @param originalEvent
     * @return boolean
     */
    public boolean dispatchMouseEntered(final MouseEvent originalEvent) {
        final BoxViewNode view = viewRoot.findBoxViewNode(originalEvent.getX(), originalEvent.getY());
        return dispatchMouseOver(view, originalEvent);
    }

    /**
     * Interface for the AWT mouse exited event.
     *
     * @param originalEvent
     * @return boolean
     */
    public boolean dispatchMouseExited(final MouseEvent originalEvent) {
        // No related view is given for mouseout. hoveredNode is cleared afterwards, so the next
        // enter or move fires mouseover again.
        final boolean consume = dispatchMouseOut(null, originalEvent);
        hoveredNode = null;
        return consume;
    }

    /**
     * This method will only dispatch mouseover if the target view has changed,
     * i.e. the pointer is crossing a view boundary.
     * Note that this does not mean crossing node boundaries: The pointer might
     * pass a whole tree of views for the same node, or even a view splitter,
     * leaving alone anonymous box views.
     *
     * @param view the view that will be hovered
     * @param originalEvent an AWT event indicating the mouse position
     * @return true to consume the AWT event.
     */
    private boolean dispatchMouseOver(final BoxViewNode view, final MouseEvent originalEvent) {
        // Views are compared by identity, not by node. Moving between two boxes of one split node
        // still fires mouseover.
        if (hoveredNode != view) {
            // The related view is the one being left; for mouseout it is the one being entered.
            final boolean consume = dispatchMouseEvent(view, hoveredNode, "mouseover", originalEvent);
            hoveredNode = view;
            return consume;
        }
        return false;
    }

    /**
     * This method will dispatch a mouseout event on the currently hovered view
     * if it differs from the view to be hovered from now.
     *
     * @param view The view to be hovered from now.
     * @param originalEvent
     * @return boolean
     */
    private boolean dispatchMouseOut(final BoxViewNode view, final MouseEvent originalEvent) {
        if (hoveredNode != view) {
            return dispatchMouseEvent(hoveredNode, view, "mouseout", originalEvent);
        }
        return false;
    }

    /**
     * For all mouse events we share some common properties.
     * If the view is null, the event will be dispatched on the document with
     * the view root as the target view.
     *
     * @param view The view bound to mouse dispatch.
     * @param relatedNode The related view box to the point that has been moved.
     * @param type The event type to be dispatched.
     * @param originalEvent The event of the interaction.
     *
     * @return true if the interaction represented by this event should not
     *      trigger further action.
     */
    private boolean dispatchMouseEvent(BoxViewNode view, final BoxViewNode relatedNode, final String type,
                                       final MouseEvent originalEvent) {
        boolean consume = false;
        org.w3c.dom.Node node;
        // Without a view the event targets the document, and the view root is passed as the view.
        if (view == null) {
            view = viewRoot;
            node = getDocument();
        } else {
            node = view.getNodeOrAnonymousNode();
        }

        // A view with neither a node nor an anonymous node dispatches nothing and returns false.
        if (node != null) {
            final PSVIDocumentImpl doc = getDocument();
            final MouseEventImpl event = (MouseEventImpl) doc.createEvent("MouseEvent");
            // x and y are captured before convertPointToScreen(), which rewrites the point in
            // place. They are the component-relative client coordinates; the converted point gives
            // the screen coordinates.
            final Point pointOnComp = originalEvent.getPoint();
            final int x = pointOnComp.x;
            final int y = pointOnComp.y;
            SwingUtilities.convertPointToScreen(pointOnComp, originalEvent.getComponent());
            final String button = MouseEventImpl.mapButton(originalEvent.getButton());

            // Mouse events bubble but are created as not cancelable.
            event.initMouseEvent(type, true, false, viewRoot,
                                 originalEvent.getClickCount(), pointOnComp.x, pointOnComp.y, x, y,
                                 originalEvent.isControlDown(), originalEvent.isAltDown(), originalEvent.isShiftDown(),
                                 originalEvent.isMetaDown(), button, view, relatedNode);
            // dispatchEvent()'s result is passed back unchanged and decides whether the AWT event
            // is consumed.
            consume = ((EventTarget) node).dispatchEvent(event);
        }
        return consume;
    }

    /**
     * Interface for the AWT key pressed event.
     *
     * @param event
     * @return boolean
     */
    public boolean dispatchKeyDown(final KeyEvent event, final Node target) {
        return dispatchKeyEvent("keydown", event, target);
    }

    /**
     * Interface for the AWT key released event.
     *
     * @param event
     * @return boolean
     */
    public boolean dispatchKeyUp(final KeyEvent event, final Node target) {
        return dispatchKeyEvent("keyup", event, target);
    }

    /**
     * For any kind of key event, we share some common properties.
     *
     * @param type
     * @param originalEvent
     * @return boolean
     */
    private boolean dispatchKeyEvent(final String type, final KeyEvent originalEvent, final Node target) {
        boolean consume = false;
        // Without a target no event is created, and false is returned.
        if (target != null) {
            final PSVIDocumentImpl doc = getDocument();
            final KeyboardEventImpl event = (KeyboardEventImpl) doc.createEvent("KeyboardEvent");
            // Unlike mouse events, key events are cancelable. The key is mapped from the key code,
            // not from the typed character.
            event.initKeyboardEvent(type, true, true, viewRoot,
                                    KeyboardEventImpl.mapKeyChar(originalEvent.getKeyCode()),
                                    KeyboardEventImpl.mapKeyLocation(originalEvent.getKeyLocation()),
                                    KeyboardEventImpl.mapModifiers(originalEvent));
            consume = ((EventTarget) target).dispatchEvent(event);
        }
        return consume;
    }

    public boolean dispatchTextInput(final String text, final Node target) {
        boolean consume = false;
        // A null target sends nothing and returns false.
        if (target != null) {
            final PSVIDocumentImpl doc = getDocument();
            final TextEventImpl event = (TextEventImpl) doc.createEvent("TextEvent");
            event.initTextEvent("textInput", true, true, viewRoot, text);
            consume = ((EventTarget) target).dispatchEvent(event);
        }
        return consume;
    }

    private PSVIDocumentImpl getDocument() {
        // The view root's document must be a PSVIDocumentImpl; any other document fails this cast
        // with a ClassCastException.
        return (PSVIDocumentImpl) viewRoot.getDocument();
    }
}
