/*
 * Drives mouse interaction through a state machine kept in the state field. Mouse moves and
 * presses sort the point under the pointer into hover states (cursor box, inside selection,
 * replaced element, plain text) and set the cursor to match. A press in a hover state enters the
 * matching dragging state, while a press when idle enters selecting and moves or extends the
 * caret. Drags then extend the selection, forward events to the cursor box, or start a copy drag
 * export once the pointer moves more than 20 pixels. Releasing button 1 returns to idle. The mouse
 * listener is rebuilt on each "document" property change and stays attached only while a document
 * exists.
 */
package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.swing.ComponentScroller;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.w3c.dom.Document;

public class EditInputHandler extends InputHandler
{
	public static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	public static final Cursor TEXT_CURSOR = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

	/**
	 * Hover states are entered by updateCursor; dragging states and STATE_SELECTING are entered
	 * only by a press.
	 */
	private static final int STATE_IDLE                 = 0;
    private static final int STATE_HOVER_CURSOR_BOX     = 1;
    private static final int STATE_DRAGGING_CURSOR_BOX  = 2;
    private static final int STATE_SELECTING            = 3;
    private static final int STATE_HOVER_SELECTION      = 4;
    private static final int STATE_DRAGGING_SELECTION   = 5;
    private static final int STATE_HOVER_REPLACED       = 6;
    private static final int STATE_DRAGGING_REPLACED    = 7;

    /**
     * Present only while a document is loaded; it is added as both mouse and motion listener.
     */
    private CaretMouseListener caretMouseListener;

    /**
     * The cursor box that gets press, drag and release events while STATE_DRAGGING_CURSOR_BOX is
     * active.
     */
    private CursorBox cursorBox;
    private int state = STATE_IDLE;
    /**
     * The press that started a selection or replaced-element drag; it is the origin for the drag
     * distance and the trigger event passed to the export.
     */
    private MouseEvent pressEvent;

    public EditInputHandler()
    {
        this(null);
    }

    public EditInputHandler(EditorComponent component)
    {
        super(component);
        // Attaches listeners at once if a document is already set; later changes go through the
        // property listener.
        updateMouseListeners(null, getDocument());
        addPropertyChangeListener("document", new DocumentListener());
    }

    private void updateMouseListeners(Document oldDocument, Document newDocument)
    {
        // The old listener is removed before a new one is made, and state goes back to idle so no
        // drag from the old document continues.
        if (oldDocument != null) {
            EditorComponent comp = getComponent();
            comp.removeMouseListener(caretMouseListener);
            comp.removeMouseMotionListener(caretMouseListener);
            caretMouseListener = null;
            state = STATE_IDLE;
        }
        if (newDocument != null) {
            EditorComponent comp = getComponent();
            caretMouseListener = new CaretMouseListener();
            comp.addMouseListener(caretMouseListener);
            comp.addMouseMotionListener(caretMouseListener);
            state = STATE_IDLE;
        }
    }

    private void updateCursor(MouseEvent e)
    {
    	try {
            // Consumed events leave both the cursor and the state unchanged.
            if (e.isConsumed()) {
                return;
            }

            // Only idle and hover states re-check the pointer; while selecting or dragging, the
            // cursor and state stay as they are.
            switch (state) {
                case STATE_IDLE :
                case STATE_HOVER_CURSOR_BOX :
                case STATE_HOVER_SELECTION :
                case STATE_HOVER_REPLACED :
                {
                    ComponentScroller scrl = getComponent().getComponentScroller();
                    // With scrolling enabled the move cursor is shown and the state is left alone.
                    if (scrl != null && scrl.isScrollingEnabled()) {
                        setCursorLater(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                        return;
                    }

                    int mx = getComponent().normalize(e.getX());
                    int my = getComponent().normalize(e.getY());
                    BlockBox bvn = getComponent().getViewRoot().findBoxView(mx, my);
                    // A miss or a hit on the view root falls back to the root's first child.
                    if (bvn == null || bvn.isViewRoot()) {
                        bvn = getComponent().getViewRoot().getFirstChild();
                    }

                    if (bvn != null) {

                        // Checks run in priority order: cursor box, then inside selection, then
                        // replaced element, else text.
                        CursorBox cb = getComponent().getBoxViewEditorList().getCursorBox(mx, my);
                        if (cb != null) {
                            setCursorLater(cb.getCursor());
                            state = STATE_HOVER_CURSOR_BOX;
                            return;
                        }

                        // With Shift held or more than two clicks, the selection hover is skipped
                        // so the press extends or selects instead of starting a drag.
                        if (getCaret().isInsideSelection(mx, my) && !e.isShiftDown() && e.getClickCount() <= 2) {
                            setCursorLater(DEFAULT_CURSOR);
                            state = STATE_HOVER_SELECTION;
                            return;
                        }

                        if (bvn.isReplacedElement() && !e.isShiftDown() && e.getClickCount() <= 2) {
                            setCursorLater(DEFAULT_CURSOR);
                            state = STATE_HOVER_REPLACED;
                            return;
                        }

                        setCursorLater(TEXT_CURSOR);
                        state = STATE_IDLE;
                        return;
                    }
                }
            }
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    }

    final class DocumentListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            updateMouseListeners((Document) evt.getOldValue(), (Document) evt.getNewValue());
        }
    }

    final class CaretMouseListener implements MouseListener, MouseMotionListener
    {
        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
        }

        public void mouseMoved(MouseEvent e)
        {
            updateCursor(e);
        }

        public void mousePressed(MouseEvent e)
        {
            // The state is re-checked at the press point before the switch uses it.
            updateCursor(e);
            try {
                if (e.isConsumed()) {
                    return;
                }
                // Only the primary button acts; others leave the state untouched.
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }

                int mx = getComponent().normalize(e.getX());
                int my = getComponent().normalize(e.getY());

                BlockBox bvn = getComponent().getViewRoot().findBoxView(mx, my);
                if (bvn == null || bvn.isViewRoot()) {
                    bvn = getComponent().getViewRoot().getFirstChild();
                }

                if (bvn != null) {
                    Caret caret = getCaret();
                    EditorComponent component = getComponent();

                    if (caret != null && component != null) {

                        // One click acts by state; two select a word and three a block, only when
                        // idle and not over a comment node; higher counts do nothing.
                        switch (e.getClickCount()) {
                            case 1 : {
                                switch (state) {
                                    case STATE_IDLE : {
                                        // The state becomes selecting even when the component is
                                        // disabled; the drag handler checks enabled again itself.
                                        state = STATE_SELECTING;

                                        if (component.isEnabled()) {
                                            // The primary modifier selects a sentence, Shift
                                            // extends to the point, and otherwise the caret moves.
                                            if (AWTToolkit.isPrimaryKeyDown(e)) {
                                                caret.selectSentence(mx, my);
                                                return;
                                            }
                                            if (e.isShiftDown()) {
                                                caret.selectToPoint(mx, my);
                                                return;
                                            }
                                            caret.moveToPoint(mx, my);
                                        }
                                    } return;

                                    case STATE_HOVER_CURSOR_BOX : {
                                        CursorBox cb = component.getBoxViewEditorList().getCursorBox(mx, my);
                                        // The cursor box is fetched again at the press point; if
                                        // none is there, the state stays hover.
                                        if (cb != null) {
                                            state = STATE_DRAGGING_CURSOR_BOX;
                                            cursorBox = cb;
                                            cursorBox.mousePressed(e);
                                        }
                                    } return;

                                    case STATE_HOVER_SELECTION : {
                                        // The state becomes dragging only if the point is still
                                        // inside the selection.
                                        if (caret.isInsideSelection(mx, my)) {
                                            state = STATE_DRAGGING_SELECTION;
                                            pressEvent = e;
                                        }
                                    } return;

                                    case STATE_HOVER_REPLACED : {
                                        state = STATE_DRAGGING_REPLACED;
                                        pressEvent = e;

                                        // The caret moves to the replaced element on press, so a
                                        // later drag exports from there.
                                        if (component.isEnabled()) {
                                            caret.moveToPoint(mx, my);
                                        }
                                    } return;

                                }
                            } return;

                            case 2 : {
                                if (state == STATE_IDLE) {
                                    if (component.isEnabled()) {
                                        if (component.getCommentListStyleRange().getCommentNode(bvn) == null) {
                                            caret.selectWord(mx, my);
                                        }
                                    }
                                }
                            } return;

                            case 3 : {
                                if (state == STATE_IDLE) {
                                    if (component.isEnabled()) {
                                        if (component.getCommentListStyleRange().getCommentNode(bvn) == null) {
                                            caret.selectBlock(mx, my);
                                        }
                                    }
                                }
                            } return;
                        }

                    }
                }
    		} catch (Throwable t) {
    			t.printStackTrace();
    		}
        }

        public void mouseReleased(MouseEvent e)
        {
        	try {
	            // Releases of other buttons leave the state and any drag untouched.
	            if (e.getButton() == MouseEvent.BUTTON1) {
	            	try {
		                if (!e.isConsumed()) {
		                    int mx = getComponent().normalize(e.getX());
		                    int my = getComponent().normalize(e.getY());

		                    switch (state) {
		                        case STATE_DRAGGING_CURSOR_BOX : {
		                            if (cursorBox != null) {
		                                cursorBox.mouseReleased(e);
		                                // The box is cleared after it gets the release, so later
		                                // events cannot reach it.
		                                cursorBox = null;
		                            }
		                        } break;

		                        // A release inside the selection without a drag export collapses
		                        // the caret to the release point.
		                        case STATE_DRAGGING_SELECTION : {
		                        	EditorComponent component = getComponent();
		                        	if (component.isEnabled()) {
		                	            Caret caret = getCaret();
		                	            if (caret != null) {
		                	                caret.moveToPoint(mx, my);
		                	            }
		                            }
		                        } break;
		                    }
		                }
	            	} catch (Throwable t) {
	            		t.printStackTrace();
	            	}
	                // Runs even if handling above threw, since the inner catch swallows it, so
	                // every button-1 release ends in idle.
	                pressEvent = null;
	                state = STATE_IDLE;
	            }
	    	} catch (Throwable t) {
	    		t.printStackTrace();
	    	}
            // Runs after the reset, so the hover state under the pointer is worked out afresh.
            updateCursor(e);
        }

        public void mouseClicked(MouseEvent e)
        {
        }

        public void mouseDragged(MouseEvent e)
        {
        	try {
	            if (e.isConsumed()) {
	                return;
	            }

	            int mx = getComponent().normalize(e.getX());
	            int my = getComponent().normalize(e.getY());

	            BlockBox bvn = getComponent().getViewRoot().findBoxView(mx, my);
	            if (bvn == null || bvn.isViewRoot()) {
	                bvn = getComponent().getViewRoot().getFirstChild();
	            }

	            if (bvn != null) {
	                switch (state) {
	                    case STATE_DRAGGING_CURSOR_BOX : {
	                        if (cursorBox != null) {
	                            cursorBox.mouseDragged(e);
	                        }
	                    } return;

	                    // Selecting extends the selection to the pointer unless the component is
	                    // disabled or the box is a comment node.
	                    case STATE_SELECTING : {
	                    	EditorComponent component = getComponent();
                            if (component.isEnabled()) {
                                if (component.getCommentListStyleRange().getCommentNode(bvn) == null) {

		                            Caret caret = getCaret();
		                            if (caret != null) {
		                                caret.selectToPoint(mx, my);
		                            }
                                }
                            }
                      } return;

	                    case STATE_DRAGGING_SELECTION : {
	                        // Distance uses raw event pixels, not normalized ones: a press at
	                        // (100,100) dragged to (115,121) gives dy 21 and starts the export;
	                        // (115,120) does not.
	                        int dx = Math.abs(e.getX() - pressEvent.getX());
	                        int dy = Math.abs(e.getY() - pressEvent.getY());
	                        if (dx > 20 || dy > 20) {
	                            try {
	                                // invoke DragHandler
	                            	EditorComponent component = getComponent();
                                    // The export uses the stored press as its trigger with a copy
                                    // action; state returns to idle even if the export throws.
                                    component.getTransferHandler().exportAsDrag((JComponent) e.getSource(), pressEvent, TransferHandler.COPY);
	                            } catch (Throwable t) {
	                                t.printStackTrace();
	                            }
	                            pressEvent = null;
	                            state = STATE_IDLE;
	                        }
	                    } return;

	                    case STATE_DRAGGING_REPLACED : {
	                        int dx = Math.abs(e.getX() - pressEvent.getX());
	                        int dy = Math.abs(e.getY() - pressEvent.getY());
	                        // Same 20-pixel threshold and copy export as for a selection drag,
	                        // starting from the replaced element.
	                        if (dx > 20 || dy > 20) {
	                            try {
	                                // invoke DragHandler
	                            	EditorComponent component = getComponent();
                                    component.getTransferHandler().exportAsDrag((JComponent) e.getSource(), pressEvent, TransferHandler.COPY);
	                            } catch (Throwable t) {
	                                t.printStackTrace();
	                            }
	                            pressEvent = null;
	                            state = STATE_IDLE;
	                        }
	                    } return;

	                }
	            }
	    	} catch (Throwable t) {
	    		t.printStackTrace();
	    	}
        }

    }

}
