/*
 * Scrolls the view by dragging with the primary mouse button, like a hand tool. A mouse listener
 * is attached to the host component while a document is loaded, and it is replaced whenever the
 * document property changes. Pressing stores the press point in component coordinates, turns
 * autoscroll off and shows the grab cursor. Dragging maps the pointer into viewport coordinates
 * and asks the component to scroll so the press point follows it. Releasing clears the drag and
 * restores the cursor and autoscroll.
 */
package com.dallator.editor;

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

public class ScrollInputHandler extends InputHandler {

  /**
   * Both cursors come from image resources with the hotspot at 7,7. The idle cursor shows once a
   * document is attached, and the drag cursor while the button is held.
   */
  private Cursor idleCursor = getCursor("handCursor1.gif", 7, 7, "handCursor1");
  private Cursor dragCursor = getCursor("handCursor2.gif", 7, 7, "handCursor2");
  private DragScrollListener dragListener;
  private Point2D.Double pressPoint;
  /**
   * Shared with the inner listener. Set by a primary-button press and cleared by its release, so
   * drags without that press scroll nothing.
   */
  private boolean dragging;
  
  public ScrollInputHandler() {
    this(null);
  }

  public ScrollInputHandler(ComponentHost comp) {
    super(comp);
    // Handles a document already present at construction, since the property listener only sees
    // later changes.
    onDocumentChanged(null, getDocument());
    addPropertyChangeListener("document", new DocumentChangeListener());
  }
  
  private void onDocumentChanged(Document oldDoc, Document newDoc) {
    // Removing the old listener before adding a new one keeps at most one on the component. With
    // no new document, the listener stays null.
    if (oldDoc != null) {
      final ComponentHost comp = getComponent();
      comp.removeMouseListener(dragListener);
      comp.removeMouseMotionListener(dragListener);
      dragListener = null;
    }
    
    if (newDoc != null) {
      dragListener = new DragScrollListener();
      final ComponentHost comp = getComponent();
      comp.addMouseListener(dragListener);
      comp.addMouseMotionListener(dragListener);      
      setCursorLater(idleCursor);
    }
  }
  
  final class DocumentChangeListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent event) {
      onDocumentChanged((Document) event.getOldValue(), (Document) event.getNewValue());
    }
  }
  
  final class DragScrollListener implements MouseListener, MouseMotionListener {
    
    private boolean savedAutoscroll;
    
    public void mouseClicked(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
      try {
        if (event.getButton() == MouseEvent.BUTTON1) {
          ComponentHost comp = getComponent();
          savedAutoscroll = comp.getAutoscrolls();
          // Turned off during the drag so Swing's own drag autoscrolling does not move the view as
          // well. The earlier value is restored on release.
          comp.setAutoscrolls(false);

          dragging = true;
          pressPoint = getComponent().getPoint(event.getX(), event.getY());
          setCursorLater(dragCursor);
        }
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }

    public void mouseReleased(MouseEvent event) {
      try {
        if (event.getButton() == MouseEvent.BUTTON1) {
          dragging = false;
          pressPoint = null;
          setCursorLater(idleCursor);
          getComponent().setAutoscrolls(savedAutoscroll);
        }
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }

    public void mouseDragged(MouseEvent event) {
      try {
        if (dragging) {
          final JViewport vp = getComponent().getViewport();
          // The viewport stays still while the component moves under it, so viewport coordinates
          // give a stable pointer position to scroll by.
          Point pt = SwingUtilities.convertPoint(getComponent(), event.getX(), event.getY(), vp);
          getComponent().scrollToViewport(pressPoint, pt.x, pt.y);
        }
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }

    public void mouseMoved(MouseEvent event) {
    }
    
  }
  
}
