/*
 * Sends mouse, motion and key events from one Swing component to the view's event dispatcher, and
 * consumes each event the dispatcher reports as handled. install always calls uninstall first, so
 * at most one component is wired at a time. uninstall detaches the three listeners and clears the
 * component, context and target node. The inner handlers read renderContext and targetNode from
 * the enclosing instance, and each logs any RuntimeException through the context's logger rather
 * than letting it reach the Swing caller.
 */
package com.dallator.xml.core.view.events;

import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

import org.w3c.dom.Node;

public final class ListenerInstaller
{
	private Component component;

	private MouseHandler mouseHandler;

	private MouseMotionHandler mouseMotionHandler;

	private KeyHandler keyHandler;

	/**
	 * Read by every inner handler; it stays non-null from a successful install until uninstall.
	 */
	ViewRoot renderContext;

	/**
	 * Passed only with key events, as the node that receives key and text input.
	 */
	Node targetNode;

	public void install( JComponent c, ViewRoot context, Node node )
	{
		// Detaches any previous component before attaching a new one; a null argument therefore
		// leaves nothing installed.
		uninstall();

		if ( c == null || context == null || node == null )
		{
			return;
		}
		component = c;
		renderContext = context;
		targetNode = node;

		// Handlers are non-null only while a component is installed, so after the uninstall above
		// each check creates a new listener and adds it.
		if ( mouseHandler == null )
		{
			mouseHandler = new MouseHandler();
			c.addMouseListener( mouseHandler );
		}

		if ( mouseMotionHandler == null )
		{
			mouseMotionHandler = new MouseMotionHandler();
			c.addMouseMotionListener( mouseMotionHandler );
		}

		if ( keyHandler == null )
		{
			keyHandler = new KeyHandler();
			c.addKeyListener( keyHandler );
		}
	}

	public void uninstall()
	{
		if ( component == null )
		{
			return;
		}

		if ( mouseHandler != null )
		{
			component.removeMouseListener( mouseHandler );
			mouseHandler = null;
		}

		if ( mouseMotionHandler != null )
		{
			component.removeMouseMotionListener( mouseMotionHandler );
			mouseMotionHandler = null;
		}

		if ( keyHandler != null )
		{
			component.removeKeyListener( keyHandler );
			keyHandler = null;
		}

		// Cleared last, after the listeners are removed from this same component.
		component = null;
		renderContext = null;
		targetNode = null;
	}

	final class MouseHandler implements MouseListener
	{
		/**
		 * Each mouse callback forwards to the matching dispatcher method and consumes the event
		 * only when that method returns true.
		 */
		@Override
		public void mouseClicked( MouseEvent e )
		{
			try
			{
				if ( renderContext.getEventDispatcher().click( e ) )
				{
					e.consume();
				}
			}
			catch ( RuntimeException ex )
			{
				renderContext.getLogger().throwable( ex, "Unable to handle mouse clicked event" );
			}
		}

		@Override
		public void mouseEntered( MouseEvent e )
		{
			try
			{
				if ( renderContext.getEventDispatcher().mouseEnter( e ) )
				{
					e.consume();
				}
			}
			catch ( RuntimeException ex )
			{
				renderContext.getLogger().throwable( ex, "Unable to handle mouse entered event" );
			}
		}

		@Override
		public void mouseExited( MouseEvent e )
		{
			try
			{
				if ( renderContext.getEventDispatcher().mouseExit( e ) )
				{
					e.consume();
				}
			}
			catch ( RuntimeException ex )
			{
				renderContext.getLogger().throwable( ex, "Unable to handle mouse exited event" );
			}
		}

		@Override
		public void mousePressed( MouseEvent e )
		{
			try
			{
				if ( renderContext.getEventDispatcher().mouseDown( e ) )
				{
					e.consume();
				}
			}
			catch ( RuntimeException ex )
			{
				renderContext.getLogger().throwable( ex, "Unable to handle mouse pressed event" );
			}
		}

		@Override
		public void mouseReleased( MouseEvent e )
		{
			try
			{
				if ( renderContext.getEventDispatcher().mouseUp( e ) )
				{
					e.consume();
				}
			}
			catch ( RuntimeException ex )
			{
				renderContext.getLogger().throwable( ex, "Unable to handle mouse released event" );
			}
		}
	}

	final class MouseMotionHandler implements MouseMotionListener
	{
		@Override
		public void mouseDragged( MouseEvent e )
		{
			// Drags reach the dispatcher as plain moves.
			mouseMoved( e );
		}

		@Override
		public void mouseMoved( MouseEvent e )
		{
			try
			{
				if ( renderContext.getEventDispatcher().mouseMove( e ) )
				{
					e.consume();
				}
			}
			catch ( RuntimeException ex )
			{
				renderContext.getLogger().throwable( ex, "Unable to handle mouse moved event" );
			}
		}

	}

	final class KeyHandler implements KeyListener
	{
		@Override
		public void keyPressed( KeyEvent e )
		{
			try
			{
				if ( renderContext.getEventDispatcher().keyDown( e, targetNode ) )
				{
					e.consume();
				}
			}
			catch ( RuntimeException ex )
			{
				renderContext.getLogger().throwable( ex, "Unable to handle key pressed event" );
			}
		}

		@Override
		public void keyReleased( KeyEvent e )
		{
			try
			{
				if ( renderContext.getEventDispatcher().keyUp( e, targetNode ) )
				{
					e.consume();
				}
			}
			catch ( RuntimeException ex )
			{
				renderContext.getLogger().throwable( ex, "Unable to handle key released event" );
			}
		}

		@Override
		public void keyTyped( KeyEvent e )
		{
			try
			{
				// Action keys and Control combinations are skipped, so only plain typed characters
				// become one-character text input.
				if ( !e.isActionKey()
					&& !e.isControlDown()
					&& renderContext.getEventDispatcher().textInput( String.valueOf( e.getKeyChar() ), targetNode ) )
				{
					e.consume();
				}
			}
			catch ( RuntimeException ex )
			{
				renderContext.getLogger().throwable( ex, "Unable to handle key typed event" );
			}
		}
	}
}
