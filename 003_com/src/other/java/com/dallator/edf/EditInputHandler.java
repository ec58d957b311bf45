package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.util.awt.MouseEventUtils;
import com.dallator.util.swing.ComponentScroller;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.w3c.dom.Document;

/**
 * An input handler for text editing.
 */
public class EditInputHandler extends InputHandler {

    /**
     * Arrow cursor, shown while over a selection or a replaced element.
     */
    public static final Cursor arrowCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /**
     * Text cursor, used when no default cursor is set.
     */
    public static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

    /** Constant for nothing interesting happening. */
    private static final int IDLE_STATE = 0;
    /**
     * Constant for mouse over an interactive element but it has not been
     * pressed yet.
     */
    private static final int OVER_ELEMENT_STATE = 1;
    /** Constant for dragging mouse over an interactive element. */
    private static final int DRAGGING_ELEMENT_STATE = 2;
    /** Constant for selecting, that is, dragging with mouse down. */
    private static final int SELECTING_STATE = 3;
    /**
     * Constant for mouse over an existing selection but it has not been
     * pressed yet.
     */
    private static final int OVER_SELECTION_STATE = 4;
    /**
     * Constant for state: user has pressed down over existing selection,
     * start of drag export will occur once mouse is dragged.
     */
    private static final int DRAG_EXPORT_PENDING_STATE = 5;
    /**
     * Constant for mouse over a replaced block, which is similar to a
     * selection, in that, direct drag export or extension will occur.
     */
    private static final int OVER_REPLACED_STATE = 6;
    /**
     * State where the mouse is down on a replaced block, but not dragging
     * yet.
     */
    private static final int REPLACED_PRESSED_STATE = 7;

    /** The current state of the input handler. */
    int mouseState = IDLE_STATE;
    /** The active box view editor. */
    BoxViewEditor activeEditor;
    /**
     * The last mouse event received, used for cursor recalculation.
     */
    MouseEvent lastMouseEvent;
    /**
     * The event when mouse was pressed, stored for drag export calculation.
     */
    MouseEvent pressEvent;

    /** The backing mouse handler for current document. */
    private MouseHandler mouseHandler;
    /** The backing key handler for current document. */
    private KeyHandler keyHandler;

    /** The default cursor for text mode. */
    Cursor defaultCursor2 = textCursor;

    /**
     * A mouse action to perform AFTER the release event had been consumed
     * (usually, an extension action).
     */
    MouseAction mouseAction;

    /** A mouse adapter to handle mouse events BEFORE doing anything else. */
    MouseAdapter overwriteMouseAdapter;

    /**
     * Create a new input handler with no editor component.
     */
    public EditInputHandler() {
        this(null);
    }

    /**
     * Create a new input handler for the given component.
     *
     * @param component the component for which input is handled.
     */
    public EditInputHandler(EditorComponent component) {
        super(component);
        // Attach handlers for whatever document is already present; later swaps arrive through the
        // "document" listener registered next, so without this call an initial document would get
        // no mouse or key handling.
        changeDocument(null, getDocument());
        addPropertyChangeListener("document", new EditInputHandler.DocumentChangeListener());
    }

    /**
     * Set the cursor to use as editing cursor (it defaults to text if not
     * set or null). Useful while overwriting an input handler but still
     * allow for the cursor to be changed by an editor.
     *
     * @param cursor the cursor to show while over text (and other)
     *               components if editing is allowed.
     */
    public void setDefaultCursor(Cursor cursor) {
        if (cursor != defaultCursor2) {
            defaultCursor2 = cursor;
            // Re-evaluates at the last known mouse position so the new cursor shows without
            // waiting for the next mouse move.
            refreshCursor();
        }
    }

    /**
     * Get the default editing mode cursor. See
     * {@link #setDefaultCursor(java.awt.Cursor)}.
     *
     * @return the current default cursor for editing mode, if such exists,
     *         otherwise null.
     */
    public Cursor getDefaultCursor() {
        return defaultCursor2;
    }

    /**
     * Overwrite this input handler mouse adapter, but the handler may still
     * change the cursor and get connected/disconnected from the document but
     * shouldn't do anything else.
     *
     * @param adapter the mouse adapter receiving all mouse events.
     */
    public void setOverwriteMouseAdapter(MouseAdapter adapter) {
        if (adapter != overwriteMouseAdapter) {
            overwriteMouseAdapter = adapter;
            if (overwriteMouseAdapter == null) {
                // Once the overwrite adapter is removed, the cursor it left behind is replaced by
                // the editing cursor, falling back to the text cursor when the default was set to
                // null.
                setCursorLater(defaultCursor2 != null ? defaultCursor2 : textCursor);
            }
        }
    }

    /**
     * Get the current overwritten mouse adapter, if such exists.
     *
     * @return the mouse adapter to receive all mouse events as-is.
     */
    public MouseAdapter getOverwriteMouseAdapter() {
        return overwriteMouseAdapter;
    }

    /**
     * Set a mouse action to perform AFTER the release event had been
     * consumed (usually, an extension action), only one mouse action can be
     * installed at any given time.
     *
     * @param action the action to perform after the mouse release event has
     *               been consumed by an editor.
     */
    public void setMouseAction(MouseAction action) {
        mouseAction = action;
    }

    /**
     * Get the mouse action installed, if any.
     *
     * @return the mouse action to perform AFTER the release event had been
     *         consumed, if any.
     */
    public MouseAction getMouseAction() {
        return mouseAction;
    }

    /**
     * Update the cursor according to current mouse position.
     */
    private void refreshCursor() {
        if (lastMouseEvent != null) {
            // Does nothing until at least one mouse event has been seen, since there is no
            // position to evaluate yet.
            updateCursor(lastMouseEvent.getX(), lastMouseEvent.getY(), lastMouseEvent.isShiftDown(), lastMouseEvent.getClickCount());
        }
    }

    /**
     * Change document listeners: installs the key/mouse handlers of this
     * input handler on the editor component of the new document. This
     * method is called from the document property change listener.
     *
     * @param oldDocument the old document, connected to the views.
     * @param newDocument the new document, connected to the views.
     */
    final void changeDocument(Document oldDocument, Document newDocument) {
        // first detach listeners from old document
        if (oldDocument != null) {
            // Both handlers are removed before new ones are created, so a document swap never
            // leaves two sets of listeners on the component.
            EditorComponent component = getComponent();
            component.removeMouseListener(mouseHandler);
            component.removeMouseMotionListener(mouseHandler);
            mouseHandler = null;
            component.removeKeyListener(keyHandler);
            keyHandler = null;
            // Any pressed, dragging or selecting state belongs to the old document, so it is
            // dropped.
            mouseState = IDLE_STATE;
        }
        // then attach them to new one
        if (newDocument != null) {
            EditorComponent component = getComponent();
            mouseHandler = new EditInputHandler.MouseHandler();
            component.addMouseListener(mouseHandler);
            component.addMouseMotionListener(mouseHandler);
            keyHandler = new EditInputHandler.KeyHandler();
            component.addKeyListener(keyHandler);
            mouseState = IDLE_STATE;
        }
    }

    /**
     * Update the cursor according to mouse location (raw data, which is
     * unscaled). The shift modifier suppresses the over-selection and
     * over-replaced modes, to show the editing cursor instead.
     *
     * @param x           the raw mouse location, as specified by the current zoom.
     * @param y           the raw mouse location, as specified by the current zoom.
     * @param shiftDown   true if shift modifier key is down.
     * @param clickCounts the click-count when raising the event
     *                    (convenience).
     */
    final void updateCursor(int x, int y, boolean shiftDown, int clickCounts) {
        EditorComponent component = getComponent();
        // Only the hover states are re-evaluated; while pressing, dragging, selecting or waiting
        // for a drag export, the cursor and state are left unchanged until release puts the
        // handler back to idle.
        switch (mouseState) {
            case OVER_REPLACED_STATE:
            case OVER_SELECTION_STATE:
            case OVER_ELEMENT_STATE:
            case IDLE_STATE: {
                ComponentScroller componentScroller = component.getComponentScroller();
                if (componentScroller != null && componentScroller.isScrollingEnabled()) {
                    // While the component scroller is active, the move cursor takes precedence and
                    // the state is left as it is.
                    setCursorLater(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                } else {
                    // Raw coordinates are converted to zoom 1.0 before any hit test, because
                    // views, editors and the caret work in normalized coordinates.
                    x = component.normalize(x);
                    y = component.normalize(y);
                    BoxView mousePoint = findBoxAt(x, y);
                    if (mousePoint == null) {
                        // Leaves cursor and state unchanged when no box is found, which only
                        // happens if the view root has no first child.
                        return;
                    }
                    BoxViewEditor editor = component.getBoxViewEditorList().getEditorAt(x, y);
                    if (editor != null) {
                        setCursorLater(editor.getCursor());
                        mouseState = OVER_ELEMENT_STATE;
                    } // if not otherwise specified, then show default
                    // cursors or over selection show arrow
                    else {
                        boolean overSelection = getCaret().isInsideSelection(x, y);
                        // Shift, or a click count above two, shows the editing cursor instead, so
                        // a shift-click extends the selection and a triple-click selects a block
                        // rather than starting a drag export.
                        if (overSelection && !shiftDown && clickCounts <= 2) {
                            setCursorLater(arrowCursor);
                            mouseState = OVER_SELECTION_STATE;
                        } // otherwise, we're over a replaced blocks that
                        // shows its own cursors but we should sense the
                        // double-click
                        else if (mousePoint.isReplacedElement() && !shiftDown && clickCounts <= 2) {
                            setCursorLater(arrowCursor);
                            mouseState = OVER_REPLACED_STATE;
                        } // note, user might have called
                        // setDefaultCursor with null value, revert to
                        // one of known (text) cursors
                        else {
                            setCursorLater(defaultCursor2 != null ? defaultCursor2 : textCursor);
                            mouseState = IDLE_STATE;
                        }
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    final void handleMouseClick(MouseEvent event) {
        Caret caret = getCaret();
        EditorComponent component = getComponent();
        // Without a caret or component there is nothing to move or select, so the press is
        // ignored.
        if (caret == null || component == null) return;
        int x = component.normalize(event.getX());
        int y = component.normalize(event.getY());
        BoxView boxView = findBoxAt(x, y);
        if (boxView == null) {
            // that shouldn't happen
            return;
        }
        // The click count picks the gesture: 1 moves or extends the caret, 2 selects a word, 3
        // selects a block. The mouse state set by updateCursor just before decides which branch
        // applies.
        switch (event.getClickCount()) {
            case 1: {
                switch (mouseState) {
                    case IDLE_STATE: {
                        // Selecting starts even on a disabled component, so later drags keep this
                        // state; only the caret changes are skipped.
                        mouseState = SELECTING_STATE;
                        if (component.isEnabled()) {
                            if (MouseEventUtils.isSelectSentenceGesture(event)) {
                                caret.selectSentence(x, y);
                            } else if (event.isShiftDown()) {
                                caret.selectToPoint(x, y);
                            } else {
                                caret.moveToPoint(x, y);
                            }
                        }
                        break;
                    }
                    case OVER_ELEMENT_STATE: {
                        // fire a mouse pressed
                        BoxViewEditor editor = component.getBoxViewEditorList().getEditorAt(x, y);
                        if (editor != null) {
                            mouseState = DRAGGING_ELEMENT_STATE;
                            activeEditor = editor;
                            activeEditor.mousePressed(event);
                        }
                        break;
                    }
                    case OVER_REPLACED_STATE: {
                        mouseState = REPLACED_PRESSED_STATE;
                        // The press is kept as the starting point for the drag threshold and as
                        // the gesture source for exportAsDrag.
                        pressEvent = event;
                        if (component.isEnabled()) {
                            caret.moveToPoint(x, y);
                        }
                        break;
                    }
                    case OVER_SELECTION_STATE: {
                        // Checked again because the selection may have changed since the hover
                        // that set the state; if the press falls outside it, the state stays
                        // OVER_SELECTION_STATE.
                        if (caret.isInsideSelection(x, y)) {
                            mouseState = DRAG_EXPORT_PENDING_STATE;
                            pressEvent = event;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (mouseState == IDLE_STATE) {
                    // Word selection is not offered inside a tracked change, the same as block
                    // selection on triple-click.
                    if (component.isEnabled() && !isInTrackedChange(boxView)) {
                        caret.selectWord(x, y);
                    }
                } else if (mouseState == OVER_ELEMENT_STATE) {
                    // fire a mouse pressed
                    BoxViewEditor editor = component.getBoxViewEditorList().getEditorAt(x, y);
                    if (editor != null) {
                        mouseState = DRAGGING_ELEMENT_STATE;
                        activeEditor = editor;
                        activeEditor.mousePressed(event);
                    }
                }
                // a double-click over a replaced block is evaluated in
                // the mouse-up event
                break;
            }
            case 3: {
                if (mouseState == IDLE_STATE && component.isEnabled()) {
                    if (!isInTrackedChange(boxView)) {
                        caret.selectBlock(x, y);
                    } // else, disable selecting block with triple-click
                    // from within tracked-change
                }
                break;
            }
        }
    }

    final void handleMouseDrag(MouseEvent event) {
        EditorComponent component = getComponent();
        // Unlike handleMouseClick, caret and component are not checked for null here.
        Caret caret = component.getCaret();
        int x = component.normalize(event.getX());
        int y = component.normalize(event.getY());
        BoxView boxView = findBoxAt(x, y);
        if (boxView == null) {
            // that shouldn't happen
            return;
        }
        switch (mouseState) {
            case DRAGGING_ELEMENT_STATE: {
                if (activeEditor != null) {
                    activeEditor.mouseDragged(event);
                }
                break;
            }
            case DRAG_EXPORT_PENDING_STATE:
            case REPLACED_PRESSED_STATE: {
                // start a drag sequence if the mouse has moved far enough
                if (startDragExport(event)) {
                    // now reset state to idle
                    pressEvent = null;
                    mouseState = IDLE_STATE;
                }
                break;
            }
            case SELECTING_STATE: {
                if (component.isEnabled() && !isInTrackedChange(boxView)) {
                    // Drags over tracked changes leave the selection where it was until the
                    // pointer reaches text outside them.
                    caret.selectToPoint(x, y);
                }
                break;
            }
        }
    }

    final void handleMouseRelease(MouseEvent event) {
        EditorComponent component = getComponent();
        Caret caret = component.getCaret();
        MouseAction postMouseAction = null;
        // Only the primary button ends a gesture; other buttons leave the state and pressEvent
        // untouched and only refresh the cursor.
        if (event.getButton() == MouseEvent.BUTTON1) {
            if (!event.isConsumed()) {
                int x = component.normalize(event.getX());
                int y = component.normalize(event.getY());
                switch (mouseState) {
                    case OVER_ELEMENT_STATE:
                    case DRAGGING_ELEMENT_STATE: {
                        if (activeEditor != null) {
                            activeEditor.mouseReleased(event);
                            // The active editor is released here, so key events stop going to it
                            // after the button is released.
                            activeEditor = null;
                        }
                        break;
                    }
                    case OVER_SELECTION_STATE:
                    case OVER_REPLACED_STATE:
                    case REPLACED_PRESSED_STATE: {
                        // only invoke action if double-click
                        if (event.getClickCount() == 2) {
                            // A double-click on a selection or replaced element runs the kit's
                            // default edit-element extension action. A single click runs nothing
                            // here.
                            getEditorKit().invokeAction(getEditorKit().getDefaultEditElementExtensionAction());
                        }
                        break;
                    }
                    case DRAG_EXPORT_PENDING_STATE: {
                        if (component.isEnabled()) {
                            // A press on a selection that never moved past the drag threshold
                            // counts as a plain click, so the caret moves to the release point.
                            caret.moveToPoint(x, y);
                        }
                        break;
                    }
                }
                if (mouseAction != null) {
                    // Copied into a local variable so the action runs only after the state is
                    // reset and the cursor is updated.
                    postMouseAction = mouseAction;
                }
            }
            pressEvent = null;
            // Reset on every primary-button release, consumed or not, so a consumed release cannot
            // leave a press state behind.
            mouseState = IDLE_STATE;
        }
        if (!event.isConsumed()) {
            updateCursor(event.getX(), event.getY(), event.isShiftDown(), event.getClickCount());
        }
        // handle any registered post mouse action
        if (postMouseAction != null) {
            // Runs last, after this handler is back to idle, so the action sees a finished
            // gesture.
            postMouseAction.perform();
        }
    }

    private boolean startDragExport(MouseEvent event) {
        // start a drag sequence
        int deltaX, deltaY, threshold;
        // check the threshold to fire a drag event
        deltaX = Math.abs(event.getX() - pressEvent.getX());
        deltaY = Math.abs(event.getY() - pressEvent.getY());
        threshold = 20;
        // start drag sequence if mouse moved far enough
        if (deltaX > threshold || deltaY > threshold) {
            // - try to export as a drag gesture
            component.getTransferHandler().exportAsDrag((JComponent) event.getSource(), pressEvent, TransferHandler.COPY);
            return true;
        }
        return false;
    }

    /**
     * Find a box view at the specified normalized coordinates (that is, if
     * you translated to fit a zoom level of 1.0). If no view was found at
     * given location, or the view root was found, then this method returns
     * the first child of the view root.
     *
     * @param x the mouse x.
     * @param y the mouse y.
     * @return the box view at given coordinate, or the first child of the
     *         view root.
     */
    final BoxView findBoxAt(int x, int y) {
        ViewRoot viewRoot = getComponent().getViewRoot();
        BoxView boxView = viewRoot.findBoxView(x, y);
        if (boxView == null || boxView.isViewRoot()) {
            // in editable version find first node
            boxView = viewRoot.getFirstChild();
        }
        return boxView;
    }

    /**
     * Return true if the box view is in a tracked-changes node.
     *
     * @param boxView the box view to test for tracked changes.
     * @return true if the node is a tracked node (change), false otherwise.
     */
    private boolean isInTrackedChange(BoxView boxView) {
        return getComponent().getChangeListStyleRange().getContainingChangeNode(boxView) != null;
    }

    // =================================================================================================================
    // === Inner classes ===============================================================================================
    // =================================================================================================================

    final class DocumentChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent event) {
            // The event values are cast straight to Document, so this listener assumes the
            // "document" property only ever holds Document values or null.
            changeDocument((Document) event.getOldValue(), (Document) event.getNewValue());
        }
    }

    final class MouseHandler extends MouseAdapter {

        public void mouseMoved(MouseEvent event) {
            lastMouseEvent = event;
            // An installed overwrite adapter receives every event as it arrives, even consumed
            // ones, and this handler does no work of its own besides recording the event for
            // refreshCursor.
            if (overwriteMouseAdapter != null) {
                overwriteMouseAdapter.mouseMoved(event);
            } else if (event.isConsumed()) {
                return;
            } else {
                updateCursor(event.getX(), event.getY(), event.isShiftDown(), event.getClickCount());
            }
        }

        public void mousePressed(MouseEvent event) {
            lastMouseEvent = event;
            if (overwriteMouseAdapter != null) {
                overwriteMouseAdapter.mousePressed(event);
            } else if (event.isConsumed()) {
                return;
            } else {
                // update the mouse cursor before handling the press
                updateCursor(event.getX(), event.getY(), event.isShiftDown(), event.getClickCount());
                if (event.getButton() == MouseEvent.BUTTON1) {
                    handleMouseClick(event);
                }
            }
        }

        public void mouseReleased(MouseEvent event) {
            lastMouseEvent = event;
            if (overwriteMouseAdapter != null) {
                overwriteMouseAdapter.mouseReleased(event);
            } else {
                // Consumed releases are still passed on, so the state is reset even when another
                // listener took the event.
                handleMouseRelease(event);
            }
        }

        public void mouseDragged(MouseEvent event) {
            lastMouseEvent = event;
            if (overwriteMouseAdapter != null) {
                overwriteMouseAdapter.mouseDragged(event);
            } else if (event.isConsumed()) {
                return;
            } else {
                handleMouseDrag(event);
            }
        }

        public void mouseClicked(MouseEvent event) {
            lastMouseEvent = event;
            if (overwriteMouseAdapter != null) {
                overwriteMouseAdapter.mouseClicked(event);
            }
        }

        public void mouseEntered(MouseEvent event) {
            lastMouseEvent = event;
            if (overwriteMouseAdapter != null) {
                overwriteMouseAdapter.mouseEntered(event);
            }
        }

        public void mouseExited(MouseEvent event) {
            lastMouseEvent = event;
            if (overwriteMouseAdapter != null) {
                overwriteMouseAdapter.mouseExited(event);
            }
        }
    }

    final class KeyHandler implements KeyListener {

        public void keyTyped(KeyEvent event) {
            // Key events go only to an editor that is active from a press until the matching
            // release; otherwise they are ignored here.
            if (activeEditor != null) {
                activeEditor.keyTyped(event);
            }
        }

        public void keyPressed(KeyEvent event) {
            if (activeEditor != null) {
                activeEditor.keyPressed(event);
            }
        }


        public void keyReleased(KeyEvent event) {
            if (activeEditor != null) {
                activeEditor.keyReleased(event);
            }
        }
    }
}
