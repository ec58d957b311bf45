/*
 * Turns popup gestures on an XMLDocumentView into calls to registered ChangeHandler listeners.
 * setComponent attaches a mouse listener and a key listener to the view and removes them from any
 * previous one. A mouse popup trigger first tries to move the caret selection to the clicked spot,
 * then fires an EventContext at the mouse point. A configured trigger keystroke fires one at the
 * caret's absolute position. Errors are sent to the view's log, or printed when no view is set.
 */
package com.dallator.editor;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretSelection;
import com.dallator.util.GeneralUtils;
import com.dallator.util.ObserverList;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.view.css.CaretPosition;

import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.KeyStroke;

/**
 * The context popup trigger watches a document view for mouse popup triggers and configured
 * trigger keys and notifies the registered popup listeners.
 */
public class ContextMenuTrigger
{

	/**
	 * The context menu key, if <code>KeyEvent</code> defines <code>VK_CONTEXT_MENU</code>,
	 * otherwise <code>null</code>.
	 */
	public static final KeyStroke CONTEXT_MENU_KEY = contextMenuKeyStroke();

	/**
	 * Shift+F10 on Windows platforms, otherwise <code>null</code>.
	 */
	public static final KeyStroke SHIFT_F10_KEY = shiftF10KeyStroke();

	/**
	 * The watched view, null until setComponent is given one; the inner listeners and reportError
	 * read it directly.
	 */
	XMLDocumentView component;

	private MouseTriggerListener mouseListener;

	private KeyTriggerListener keyListener;

	private ObserverList popupListeners;

	/**
	 * Created on the first non-null add and may hold duplicates; null means no key triggers a
	 * popup.
	 */
	ArrayList triggerKeyStrokes;

	/**
	 * Creates a new context popup trigger with the default keys installed.
	 */
	public ContextMenuTrigger()
	{
		this(true);
	}

	/**
	 * Creates a new context popup trigger.
	 *
	 * @param addDefaultKeys flag whether to add the default keys.
	 */
	public ContextMenuTrigger(boolean addDefaultKeys)
	{
		super();

		// With false, no key triggers a popup until addTriggerKey is called.
		if (addDefaultKeys)
		{
			installDefaultKeys();
		}
	}

	/**
	 * Adds a keystroke to trigger the popup menu. Adding an already registered keystroke makes no
	 * sense but is done so anyway.
	 */
	public void addTriggerKey(KeyStroke keyStroke)
	{
		// Null is ignored, so a default key that is null on this platform adds nothing.
		if (keyStroke != null)
		{
			if (triggerKeyStrokes == null)
			{
				triggerKeyStrokes = new ArrayList();
			}

			triggerKeyStrokes.add(keyStroke);
		}
	}

	/**
	 * Removes a keystroke that should no longer trigger the popup menu.
	 */
	public void removeTriggerKey(KeyStroke keyStroke)
	{
		if (keyStroke != null)
		{
			if (triggerKeyStrokes != null)
			{
				// ArrayList.remove drops only the first equal entry, so a keystroke added twice
				// must be removed twice.
				triggerKeyStrokes.remove(keyStroke);
			}
		}
	}

	/**
	 * Clears all keystrokes that trigger the popup menu.
	 */
	public void clearTriggerKeys()
	{
		if (triggerKeyStrokes != null)
		{
			triggerKeyStrokes.clear();
		}
	}

	/**
	 * Installs the default platform dependent keys.
	 */
	protected void installDefaultKeys()
	{
		addTriggerKey(CONTEXT_MENU_KEY);
		addTriggerKey(SHIFT_F10_KEY);
	}

	public void addPopupListener(ChangeHandler listener)
	{
		if (popupListeners == null)
		{
			popupListeners = new ObserverList();
		}

		popupListeners.add(listener);
	}

	public void removePopupListener(ChangeHandler listener)
	{
		if (popupListeners != null)
		{
			popupListeners.remove(listener);
		}

	}

	public void setComponent(XMLDocumentView component)
	{
		if (!GeneralUtils.isEqual(component, this.component))
		{
			// The old view loses both listeners before the field is replaced, so it no longer
			// fires popups.
			if (this.component != null)
			{
				this.component.removeMouseListener(mouseListener);
				mouseListener = null;

				this.component.removeKeyListener(keyListener);
				keyListener = null;
			}

			this.component = component;

			if (this.component != null)
			{
				// Fresh listener instances are created on each attach.
				mouseListener = new MouseTriggerListener();
				this.component.addMouseListener(mouseListener);

				keyListener = new KeyTriggerListener();
				this.component.addKeyListener(keyListener);
			}
		}
	}

	public XMLDocumentView getComponent()
	{
		return component;
	}

	final class MouseTriggerListener extends MouseAdapter
	{

		@Override
		public void mousePressed(MouseEvent event)
		{
			handleMouse(event);
		}

		@Override
		public void mouseReleased(MouseEvent event)
		{
			handleMouse(event);
		}

		/**
		 * Depending on the platform, isPopupTrigger is true on press or on release, so both
		 * handlers route here. Consumed events and views that are not initialized are ignored.
		 */
		public void handleMouse(MouseEvent event)
		{
			try
			{
				if (event.isPopupTrigger())
				{
					if (!event.isConsumed())
					{
						if (component.isInitialized())
						{
							final int x = event.getX();
							final int y = event.getY();

							// A failed selection change is reported, but the popup still fires.
							try
							{
								// The selection uses normalized coordinates, while the
								// EventContext gets the raw event coordinates.
								selectAt(component.normalize(x), component.normalize(y));
							}
							catch (Throwable t)
							{
								reportError(t);
							}

							firePopup(new EventContext(event, component, x, y));
						}
					}

				}
			}
			catch (Throwable t)
			{
				reportError(t);
			}
		}

		private void selectAt(final int x, final int y)
		{
			Caret caret = component.getCaret();

			// A click inside the current selection keeps it, so the popup acts on what the user
			// selected.
			if ((caret != null) && !caret.isInsideSelection(x, y))
			{

				// try to set the correct caret selection before 
				// opening the context-menu...

				CaretSelection oldSelection = caret.getSelectionDescriptor();
				CaretSelection newSelection = caret.getSelectionManager().getSelectionAt(x, y);

				if (oldSelection != null && newSelection != null)
				{

					CaretPosition dot = newSelection.getDot();

					// The selection is replaced only when both selections exist and the new dot
					// lies outside every range of the old one.
					if (!CaretRange.contains(oldSelection.getRangeList(), dot))
					{

						caret.select(newSelection, true);

					}

				}

			}
		}

	}

	final class KeyTriggerListener extends KeyAdapter
	{

		@Override
		public void keyPressed(KeyEvent event)
		{
			handleKey(event);
		}

		@Override
		public void keyReleased(KeyEvent event)
		{
			handleKey(event);
		}

		private void handleKey(KeyEvent event)
		{
			try
			{
				// getKeyStrokeForEvent marks release events as onKeyRelease. So CONTEXT_MENU_KEY,
				// built for release, matches only in keyReleased, and SHIFT_F10_KEY matches only
				// in keyPressed: one popup per keystroke.
				if (isTriggerKey(event))
				{
					if (!event.isConsumed())
					{
						Point location = caretLocation();

						firePopup(new EventContext(event, component, location.x, location.y));
					}
				}
			}
			catch (Throwable t)
			{
				reportError(t);
			}
		}

		private boolean isTriggerKey(KeyEvent event)
		{
			if (triggerKeyStrokes != null)
			{
				KeyStroke eventKey = KeyStroke.getKeyStrokeForEvent(event);

				if (eventKey != null)
				{
					int count = triggerKeyStrokes.size();
					for (int i = 0; i < count; i++)
					{
						if (eventKey.equals(triggerKeyStrokes.get(i)))
						{
							return true;
						}
					}
				}
			}

			return false;
		}

		/**
		 * Returns the caret dot converted by makeAbsolute, or the fixed point (10, 10) when there
		 * is no view or no dot position.
		 */
		private Point caretLocation()
		{
			if (component != null)
			{
				Point location = component.getCaret().getDotPosition();
				if (location != null)
				{
					return component.makeAbsolute(location);
				}
			}

			return new Point(10, 10);
		}

	}

	void firePopup(EventContext context)
	{
		if (popupListeners != null)
		{
			int size = popupListeners.size();
			if (size > 0)
			{
				// Listeners are copied to an array first, so adding or removing one during
				// notification does not disturb the loop. A throwing listener is printed and the
				// rest are still called.
				Object[] listeners = popupListeners.toArray();
				for (int i = 0; i < size; i++)
				{
					try
					{
						((ChangeHandler) listeners[i]).handle(context);
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
		}
	}

	void reportError(Throwable t)
	{
		if (component != null)
		{
			component.getLog().throwable(t);
		}
		else
		{
			t.printStackTrace();
		}
	}

	private static final KeyStroke contextMenuKeyStroke()
	{
		try
		{
			// Reflection lets this run on runtimes whose KeyEvent lacks the constant. A missing
			// field yields null silently; other failures are printed.
			final Field field = KeyEvent.class.getField("VK_CONTEXT_MENU");
			if (field != null)
			{
				// The true argument makes the stroke match the key release.
				return KeyStroke.getKeyStroke(field.getInt(null), 0, true);
			}
		}
		catch (NoSuchFieldException nsfe)
		{
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return null;

	}

	private static final KeyStroke shiftF10KeyStroke()
	{
		if (GeneralUtils.isWindows())
		{
			return KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK);
		}
		else
		{
			return null;
		}

	}

}
