/*
 * Turns mouse input on the editor component into caret moves, selections, drags of interactive
 * regions and drag-and-drop exports, driven by the integer state field. updateCursor picks the
 * cursor from what lies under the pointer and sets a hover state: idle, over a region, inside the
 * selection or over a replaced element. mousePressed reads that hover state to choose its action
 * and moves into a selecting or dragging state. mouseDragged and mouseReleased act on that state,
 * and a left-button release always returns it to idle. The mouse handler is attached only while a
 * document is set, and changeDocument swaps it each time the inherited "document" property
 * changes. lastMouseEvent keeps the latest pointer position so the cursor can be recomputed
 * without a new event.
 */
package com.dallator.editor;

import com.dallator.edf.caret.Caret;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.swing.ComponentScroller;
import com.dallator.xml.core.view.css.Box;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.w3c.dom.Document;

public class EditInputHandler extends InputHandler {

    public static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    public static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    private static final int idleState = 0;
    private static final int overBoxState = 1;
    private static final int draggingBoxState = 2;
    private static final int selectingState = 3;
    private static final int insideSelectionState = 4;
    private static final int draggingSelectionState = 5;
    private static final int overReplacedState = 6;
    private static final int draggingReplacedState = 7;

    private EditInputHandler.MouseHandler mouseHandler;

    /**
     * Current mouse state, one of the constants above; written by updateCursor, the mouse handler
     * and changeDocument.
     */
    int state = idleState;
    /**
     * Press that armed a selection drag or replaced-element drag; mouseDragged measures distance
     * from it, and a release or an export clears it.
     */
    MouseEvent pressEvent;
    /**
     * Cursor shown over plain text when no other case applies; null falls back to textCursor.
     */
    Cursor overwriteDefaultCursor = EditInputHandler.textCursor;
    /**
     * Region hit by the press; it receives the dragged and released events while state is
     * draggingBoxState.
     */
    InteractiveRegion activeEditHandle;
    /**
     * Latest event of any kind, so setOverwriteDefaultCursor can recompute the cursor at the last
     * known pointer position.
     */
    MouseEvent lastMouseEvent;
    /**
     * Optional action run after each left-button release that is not consumed, once state and
     * cursor have been updated.
     */
    MouseAction mouseAction;

    public EditInputHandler() {
        this(null);
    }

    public EditInputHandler(ComponentHost component) {
        super(component);
        // The superclass constructor fires "document" inside setComponent, before the listener
        // below exists, so this explicit call is what attaches the handler for a document that is
        // already present.
        changeDocument(null, getDocument());
        addPropertyChangeListener("document", new DocumentChangeListener());
    }

    public void setOverwriteDefaultCursor(Cursor overwriteDefaultCursor) {
        // Compared by reference, so setting the same cursor object again does no work.
        if (overwriteDefaultCursor != this.overwriteDefaultCursor) {
            this.overwriteDefaultCursor = overwriteDefaultCursor;
            // Recomputes at the last position so the new cursor shows at once instead of on the
            // next mouse move.
            if (lastMouseEvent != null) {
                updateCursor(lastMouseEvent.getX(),
                        lastMouseEvent.getY(),
                        lastMouseEvent.isShiftDown(),
                        lastMouseEvent.getClickCount());
            }
        }
    }

    public Cursor getOverwriteDefaultCursor() {
        return overwriteDefaultCursor;
    }

    public void setMouseAction(MouseAction mouseAction) {
        this.mouseAction = mouseAction;
    }

    public MouseAction getMouseAction() {
        return mouseAction;
    }

    /**
     * The old handler is detached before a new one is attached, so a document switch replaces the
     * handler rather than adding a second one. Both branches reset state to idle so no drag or
     * selection carries over.
     */
    final void changeDocument(Document old, Document doc) {
        if (old != null) {
            ComponentHost componentHost = getComponent();
            componentHost.removeMouseListener(mouseHandler);
            componentHost.removeMouseMotionListener(mouseHandler);
            mouseHandler = null;
            state = idleState;
        }
        if (doc != null) {
            ComponentHost componentHost = getComponent();
            mouseHandler = new EditInputHandler.MouseHandler();
            componentHost.addMouseListener(mouseHandler);
            componentHost.addMouseMotionListener(mouseHandler);
            state = idleState;
        }
    }

    /**
     * Sets both cursor and hover state from a pointer position in event pixels. With shift held,
     * or from the third click on, the selection and replaced-element cases are skipped. That lets
     * shift-click extend a selection and a triple click select a block, since both need idle state
     * in mousePressed.
     */
    void updateCursor(int x, int y, boolean shiftDown, int clickCount) {
        try {
            // Only the four hover states have a case; in the selecting and dragging states the
            // switch does nothing, so cursor and state stay as the press left them until release
            // resets to idle.
            switch (state) {
                case idleState:
                case overBoxState:
                case insideSelectionState:
                case overReplacedState:
                    // check for scroll mode
                    ComponentScroller scroller = getComponent().getComponentScroller();
                    // While the scroller is in scroll mode the move cursor wins and the state is
                    // left as it was.
                    if (scroller != null
                            && scroller.isScrollingEnabled()) {
                        setCursorLater(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                        return;
                    }
                    // normalize maps event pixels to view coordinates; every hit test below uses
                    // the converted values.
                    int xx = getComponent().normalize(x);
                    int yy = getComponent().normalize(y);
                    Box bv = getComponent().getViewRoot().findBoxViewNode(xx, yy);
                    // A miss, or a hit on the root itself, falls back to the root's first child;
                    // an empty view returns without changing cursor or state.
                    if (bv == null
                            || bv.isViewRoot()) {
                        bv = getComponent().getViewRoot().getFirstChild();
                    }
                    if (bv == null) {
                        return;
                    }
                    InteractiveRegion r = getComponent().getBoxViewEditorList().getEditorAt(xx, yy);
                    // Checks run in priority order: an interactive region wins over the selection,
                    // the selection over a replaced element, and plain text is the fallback.
                    if (r != null) {
                        setCursorLater(r.getCursor());
                        state = overBoxState;
                    } else if (getCaret().isInsideSelection(xx, yy)
                            && !shiftDown
                            && clickCount <= 2) {
                        setCursorLater(defaultCursor);
                        state = insideSelectionState;
                    } else if (bv.isReplacedElement()
                            && !shiftDown
                            && clickCount <= 2) {
                        setCursorLater(defaultCursor);
                        state = overReplacedState;
                    } else {
                        setCursorLater(overwriteDefaultCursor != null ? overwriteDefaultCursor : textCursor);
                        state = idleState;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forwards each "document" change of this handler with its old and new values, so
     * changeDocument can detach and attach the mouse handler.
     */
    final class DocumentChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            changeDocument((Document) evt.getOldValue(), (Document) evt.getNewValue());
        }
    }

    final class MouseHandler implements MouseListener, MouseMotionListener {

        @Override
        public void mouseMoved(MouseEvent e) {
            lastMouseEvent = e;
            // A consumed event still updates lastMouseEvent but leaves cursor and state alone.
            if (!e.isConsumed()) {
                updateCursor(e.getX(), e.getY(), e.isShiftDown(), e.getClickCount());
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            lastMouseEvent = e;
            // The cursor pass runs first because it sets the hover state the switch below reads.
            // For example, a press inside the selection first sets insideSelectionState here and
            // then draggingSelectionState below.
            if (!e.isConsumed()) {
                updateCursor(e.getX(), e.getY(), e.isShiftDown(), e.getClickCount());
            }
            try {
                // Only an unconsumed left-button press goes on to act.
                if (e.isConsumed()
                        || e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                int xx = getComponent().normalize(e.getX());
                int yy = getComponent().normalize(e.getY());
                Box bv = getComponent().getViewRoot().findBoxViewNode(xx, yy);
                if (bv == null
                        || bv.isViewRoot()) {
                    bv = getComponent().getViewRoot().getFirstChild();
                }
                if (bv == null) {
                    return;
                }
                Caret caret = getCaret();
                ComponentHost componentHost = getComponent();
                if (caret == null
                        || componentHost == null) {
                    return;
                }
                // Click count picks the action. One click follows the hover state. Two select a
                // word and three select a block, both only from idle state and only when the
                // change list style range finds no change node around the box. Higher counts do
                // nothing.
                switch (e.getClickCount()) {
                    case 1:
                        switch (state) {
                            case idleState:
                                // State becomes selectingState even when the component is
                                // disabled, so a later drag still enters the selecting case, which
                                // checks enabled again.
                                state = selectingState;
                                if (componentHost.isEnabled()) {
                                    // A shortcut-click selects a sentence, a shift-click extends
                                    // the selection to the point, and a plain click moves the
                                    // caret.
                                    if (AwtUtils.isShortcutDown(e)) {
                                        caret.selectSentence(xx, yy);
                                    } else if (e.isShiftDown()) {
                                        caret.selectToPoint(xx, yy);
                                    } else {
                                        caret.moveToPoint(xx, yy);
                                    }
                                }
                                break;
                            case overBoxState:
                                // The region is looked up again at the press point; if none is
                                // found the state stays overBoxState.
                                InteractiveRegion r = componentHost.getBoxViewEditorList().getEditorAt(xx, yy);
                                if (r != null) {
                                    state = draggingBoxState;
                                    activeEditHandle = r;
                                    activeEditHandle.handleMousePressed(e);
                                }
                                break;
                            case insideSelectionState:
                                if (caret.isInsideSelection(xx, yy)) {
                                    state = draggingSelectionState;
                                    pressEvent = e;
                                }
                                break;
                            case overReplacedState:
                                // A replaced element both takes the caret and arms a drag, so a
                                // press and release without movement only places the caret there.
                                state = draggingReplacedState;
                                pressEvent = e;
                                if (componentHost.isEnabled()) {
                                    caret.moveToPoint(xx, yy);
                                }
                                break;
                        }
                        break;
                    case 2:
                        if (state == idleState
                                && componentHost.isEnabled()
                                && componentHost.getChangeListStyleRange().getContainingChangeNode(bv) == null) {
                            caret.selectWord(xx, yy);
                        }
                        break;
                    case 3:
                        if (state == idleState
                                && componentHost.isEnabled()
                                && componentHost.getChangeListStyleRange().getContainingChangeNode(bv) == null) {
                            caret.selectBlock(xx, yy);
                        }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            lastMouseEvent = e;
            MouseAction action = null;
            try {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    try {
                        if (!e.isConsumed()) {
                            int xx = getComponent().normalize(e.getX());
                            int yy = getComponent().normalize(e.getY());
                            switch (state) {
                                case draggingBoxState:
                                    if (activeEditHandle != null) {
                                        activeEditHandle.handleMouseReleased(e);
                                        activeEditHandle = null;
                                    }
                                    break;
                                case draggingSelectionState:
                                    if (getComponent().isEnabled()) {
                                        Caret caret = getCaret();
                                        if (caret != null) {
                                            caret.moveToPoint(xx, yy);
                                        }
                                    }
                                    break;
                            }
                            // The action is only captured here and runs at the end, after state is
                            // idle and the cursor is updated.
                            if (mouseAction != null) {
                                action = mouseAction;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs for every left-button release, consumed or not, so a consumed release
                    // still ends a drag.
                    pressEvent = null;
                    state = idleState;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // State is idle again here, so this pass restores the hover state for the pointer's
            // current position.
            if (!e.isConsumed()) {
                updateCursor(e.getX(), e.getY(), e.isShiftDown(), e.getClickCount());
            }
            try {
                // Failures in the action are printed and do not reach the event dispatcher.
                if (action != null) {
                    action.execute();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            lastMouseEvent = e;
            try {
                if (e.isConsumed()) {
                    return;
                }
                int xx = getComponent().normalize(e.getX());
                int yy = getComponent().normalize(e.getY());
                // An empty view aborts every drag case here, including region drags, before the
                // state switch is reached.
                Box bv = getComponent().getViewRoot().findBoxViewNode(xx, yy);
                if (bv == null
                        || bv.isViewRoot()) {
                    bv = getComponent().getViewRoot().getFirstChild();
                }
                if (bv == null) {
                    return;
                }
                switch (state) {
                    case draggingBoxState:
                        if (activeEditHandle != null) {
                            activeEditHandle.handleMouseDragged(e);
                        }
                        break;
                    case selectingState:
                        // The selection is extended only while enabled and outside a change node;
                        // otherwise the drag is ignored but state stays selectingState.
                        if (getComponent().isEnabled()
                                && getComponent().getChangeListStyleRange().getContainingChangeNode(bv) == null) {
                            Caret caret = getCaret();
                            if (caret != null) {
                                caret.selectToPoint(xx, yy);
                            }
                        }
                        break;
                    case draggingSelectionState:
                    case draggingReplacedState:
                        // Distance is measured in raw event pixels, not normalized ones. A move
                        // from (100,100) to (121,105) starts a copy drag because dx is 21, while
                        // (120,120) does not because neither difference exceeds 20.
                        int dx = Math.abs(e.getX() - pressEvent.getX());
                        int dy = Math.abs(e.getY() - pressEvent.getY());
                        if (dx > 20 || dy > 20) {
                            try {
                                // The drag starts from the original press event, and the event
                                // source must be a JComponent for the cast to succeed; a failure
                                // is printed and the state is still reset below.
                                getComponent().getTransferHandler().exportAsDrag((JComponent) e.getSource(), pressEvent, TransferHandler.COPY);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            pressEvent = null;
                            // Back to idle, so later drag events of the same gesture make no
                            // further export attempts.
                            state = idleState;
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            lastMouseEvent = e;
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            lastMouseEvent = e;
        }

        @Override
        public void mouseExited(MouseEvent e) {
            lastMouseEvent = e;
        }
    }


}
