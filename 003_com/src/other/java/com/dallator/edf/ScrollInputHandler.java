/*
 * Turns left-button drags into viewport scrolling. Mouse listeners are added to the component when
 * the handler's document becomes non-null and removed when a document is replaced, driven by the
 * "document" change that InputHandler fires. A left press saves the autoscroll setting, turns
 * autoscrolls off, records the press point and shows the grab cursor. Each drag then scrolls the
 * viewport relative to that point, and release restores the hand cursor and the saved autoscroll
 * setting.
 */
package com.dallator.edf;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * ScrollInputHandler lets the document be scrolled by dragging
 */
public class ScrollInputHandler extends InputHandler {
    /**
     * Instance initializers run only after the super constructor returns, so these fields are
     * still null while InputHandler's constructor runs; getCursor can also leave them null.
     */
    private Cursor handCursor = getCursor("handCursor1.gif", 7, 7, "handCursor1");
    private Cursor grabCursor = getCursor("handCursor2.gif", 7, 7, "handCursor2");
    private ScrollListener scrollListener;
    /**
     * Component point recorded at the press; it stays fixed for the whole drag and is cleared on
     * release.
     */
    private Point2D.Double lastPoint;
    private boolean scrolling;


    public ScrollInputHandler() {
        this(null);
    }


    /**
     * super(component) fires its "document" change before DocumentChangeListener is registered, so
     * the explicit installListeners call handles the initial document. Later changes arrive
     * through the listener, and with a null component nothing is installed.
     */
    public ScrollInputHandler(EditorComponent component) {
        super(component);

        installListeners(null, getDocument());
        addPropertyChangeListener("document", new DocumentChangeListener());
    } // ctor


    /**
     * Removal calls getComponent() at event time; because InputHandler clears the document before
     * switching components, the old component is the one detached. When one document replaces
     * another directly, both branches run and a fresh listener is installed.
     */
    private void installListeners(Document oldDocument, Document newDocument) {
        if (oldDocument != null) {
            EditorComponent component = getComponent();
            component.removeMouseListener(scrollListener);
            component.removeMouseMotionListener(scrollListener);
            scrollListener = null;
        }
        if (newDocument != null) {
            scrollListener = new ScrollListener();
            EditorComponent component = getComponent();
            component.addMouseListener(scrollListener);
            component.addMouseMotionListener(scrollListener);

            setCursorLater(handCursor);
        }
    } // installListeners


    /**
     * ScrollListener
     */
    final class ScrollListener implements MouseListener, MouseMotionListener {
        /**
         * Autoscroll setting saved at the press and put back on release.
         */
        private boolean autoscrollsSaved;

        /**
         * mouseClicked
         *
         * @param event MouseEvent
         */
        @Override
        public void mouseClicked(MouseEvent event) {

        }


        /**
         * mouseEntered
         *
         * @param event MouseEvent
         */
        @Override
        public void mouseEntered(MouseEvent event) {
        }


        /**
         * mouseExited
         *
         * @param event MouseEvent
         */
        @Override
        public void mouseExited(MouseEvent event) {
        }


        /**
         * mousePressed
         *
         * @param event MouseEvent
         */
        @Override
        public void mousePressed(MouseEvent event) {
            try {
                // Only the left button starts scrolling; any exception is printed rather than
                // passed back to the caller.
                if (event.getButton() == MouseEvent.BUTTON1) {
                    EditorComponent component = getComponent();
                    autoscrollsSaved = component.getAutoscrolls();
                    component.setAutoscrolls(false);
                    scrolling = true;
                    lastPoint = getComponent().getPoint(event.getX(), event.getY());
                    setCursorLater(grabCursor);
                } // if
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        /**
         * mouseReleased
         *
         * @param event MouseEvent
         */
        @Override
        public void mouseReleased(MouseEvent event) {
            try {
                if (event.getButton() == MouseEvent.BUTTON1) {
                    scrolling = false;
                    lastPoint = null;
                    setCursorLater(handCursor);
                    getComponent().setAutoscrolls(autoscrollsSaved);
                } // if
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        /**
         * mouseMoved
         *
         * @param event MouseEvent
         */
        @Override
        public void mouseMoved(MouseEvent event) {
        }


        /**
         * mouseDragged
         *
         * @param event MouseEvent
         */
        @Override
        public void mouseDragged(MouseEvent event) {
            try {
                // A drag is ignored unless a left press set scrolling. The drag position is
                // converted to viewport coordinates and passed with the press point to
                // scrollToViewport.
                if (scrolling) {
                    JViewport viewport = getComponent().getViewport();
                    Point point = SwingUtilities.convertPoint(getComponent(), event.getX(), event.getY(), viewport);
                    getComponent().scrollToViewport(lastPoint, point.x, point.y);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    } // class ScrollListener


    final class DocumentChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // The event's old value drives removal of the listeners and its new value drives
            // installation.
            installListeners(
                    (Document) event.getOldValue(),
                    (Document) event.getNewValue()
            );
        }
    } // class DocumentChangeListener
}
