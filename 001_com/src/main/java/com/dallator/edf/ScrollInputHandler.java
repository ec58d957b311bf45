/*
 * Implements a hand-tool mode in which dragging with the primary button scrolls the editor's
 * viewport instead of editing. A caret mouse listener is attached to the component whenever a
 * document is present. A "document" property listener swaps it when the document changes. On press
 * it records the drag origin and turns off autoscrolling. Drags convert the pointer into viewport
 * coordinates and pass it, with the origin, to scrollToViewport. Release restores autoscrolling
 * and the open-hand cursor.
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

public class ScrollInputHandler extends InputHandler
{
	private CaretMouseListener caretListener;

	/**
	 * The open hand shows while idle and the closed hand while the button is held. Both use
	 * hotspot 7,7.
	 */
	private Cursor grabCursor = getCursor("handCursor1.gif", 7, 7, "handCursor1");
	private Cursor grabbingCursor = getCursor("handCursor2.gif", 7, 7, "handCursor2");

	private boolean dragging;
	private Point2D.Double dragOrigin;

	public ScrollInputHandler()
	{
		this(null);
	}

	public ScrollInputHandler(EditorComponent component)
	{
		super(component);

		// Attaches the listener at construction if a document is already set.
		updateCaretListener( null, getDocument() );
		addPropertyChangeListener( "document", new DocumentListener() );
	}

	private void updateCaretListener( Document oldDoc, Document newDoc )
	{
		// The old listener is removed only when an old document existed. A new one is added only
		// when a new document exists, so a change from one document to another swaps them.
		if( oldDoc != null )
		{
			EditorComponent component = getComponent();
			component.removeMouseListener( caretListener );
			component.removeMouseMotionListener( caretListener );
			caretListener = null;
		}

		if( newDoc != null )
		{
			caretListener = new CaretMouseListener();
			EditorComponent component = getComponent();
			component.addMouseListener( caretListener );
			component.addMouseMotionListener( caretListener );
			setCursorLater(grabCursor);
		}
	}

	final class DocumentListener implements PropertyChangeListener
	{
		public void propertyChange( PropertyChangeEvent pce )
		{
			updateCaretListener( (Document)pce.getOldValue(),
				(Document)pce.getNewValue() );
		}
	}

	final class CaretMouseListener implements MouseListener, MouseMotionListener
	{
		/**
		 * The component's autoscroll setting at press time, restored on release.
		 */
		private boolean autoscrollsWas;

		public void mouseClicked( MouseEvent me )
		{
		}

		public void mouseEntered( MouseEvent me )
		{
		}

		public void mouseExited( MouseEvent me )
		{
		}

		public void mouseMoved( MouseEvent me )
		{
		}

		public void mousePressed( MouseEvent me )
		{
			try
			{
				// Only the primary button starts a drag. Other buttons leave dragging unchanged.
				if ( me.getButton() == MouseEvent.BUTTON1)
				{
					EditorComponent component = getComponent();
					autoscrollsWas = component.getAutoscrolls();
					component.setAutoscrolls( false );
					dragging = true;
					dragOrigin = getComponent().getPoint(me.getX(), me.getY());
					setCursorLater( grabbingCursor );
				}
			}
			catch ( Throwable t )
			{
				// Errors are printed and swallowed so the listener keeps handling later events.
				t.printStackTrace();
			}
		}

		public void mouseReleased( MouseEvent me )
		{
			try
			{
				if ( me.getButton() == MouseEvent.BUTTON1)
				{
					dragging = false;
					dragOrigin = null;
					setCursorLater( grabCursor );
					getComponent().setAutoscrolls( autoscrollsWas );
				}
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
		}

		public void mouseDragged( MouseEvent me )
		{
			try
			{
				// Drags after a press with another button are ignored, since dragging is still
				// false.
				if (dragging)
				{
					JViewport viewPort = getComponent().getViewport();
					// Viewport coordinates do not move with the scrolled content, so the pointer
					// position stays stable while the view scrolls.
					Point dragLocation = SwingUtilities.convertPoint(getComponent(), me.getX(), me.getY(), viewPort);
					getComponent().scrollToViewport(dragOrigin, dragLocation.x, dragLocation.y);
				}
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
		}
	}
}
