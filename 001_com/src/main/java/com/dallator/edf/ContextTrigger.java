/*
 * Turns popup gestures on an editor component into ContextTriggerEvents and delivers them to
 * registered listeners. setComponent moves one mouse listener and one key listener to the new
 * component. A mouse press or release that the platform reports as a popup trigger first moves the
 * selection to the clicked point, unless that point is already selected, and then fires at the
 * mouse coordinates. A key press or release that matches an accelerator fires at the caret's
 * absolute position. By default the context-menu key and, on Windows, Shift+F10 are registered.
 */
package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.util.ListenerList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.xml.core.view.css.BoxViewBoundary;

import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.KeyStroke;

/**
 * ContextTrigger delivers trigger activation events signalled
 * by platform-specific popup trigger gestures and other accelerator keys.
 */
public class ContextTrigger {

	/**
	 * Null when KeyEvent has no VK_CONTEXT_MENU field. The stroke is built for key release, so it
	 * matches only the release event.
	 */
	public static final KeyStroke WINDOWS_CONTEXT_MENU_KEY_STROKE = createContextMenuKeyStroke();

	/**
	 * Null outside Windows, and addAccelerator skips null strokes.
	 */
	public static final KeyStroke WINDOWS_SHIFT_F10_KEY_STROKE = createShiftF10KeyStroke();

	EditorComponent component;

	private ComponentMouseListener mouseListener;

	private ComponentKeyListener keyListener;

	private ListenerList triggerListeners;

	/**
	 * A list of KeyStroke, created lazily, so it is null until the first accelerator is added.
	 */
	ArrayList accelerators;

	/**
	 * Creates a ContextTrigger object
	 */
	public ContextTrigger() {
		this(true);
	}

	/**
	 * Passing false leaves the trigger with no accelerators until some are added.
	 */
	public ContextTrigger(boolean defaults) {
		if (defaults) {
			registerPlatformAccelerators();
		}
	}

	/**
	 * Duplicates are allowed; ArrayList.remove in removeAccelerator takes out only the first
	 * matching entry.
	 */
	public void addAccelerator(KeyStroke stroke) {
		if (stroke != null) {
			if (this.accelerators == null) {
				this.accelerators = new ArrayList();
			}
			this.accelerators.add(stroke);
		}
	}

	public void removeAccelerator(KeyStroke stroke) {
		if (stroke != null && this.accelerators != null) {
			this.accelerators.remove(stroke);
		}
	}

	public void removeAllAccelerators() {
		if (this.accelerators != null) {
			this.accelerators.clear();
		}
	}

	/**
	 * Registers platform-specific default accelerators.
	 */
	protected void registerPlatformAccelerators() {
		addAccelerator(WINDOWS_CONTEXT_MENU_KEY_STROKE);
		addAccelerator(WINDOWS_SHIFT_F10_KEY_STROKE);
	}

	public void addTriggerListener(ContextTriggerListener listener) {
		if (triggerListeners == null) {
			triggerListeners = new ListenerList();
		}
		this.triggerListeners.add(listener);
	}

	public void removeTriggerListener(ContextTriggerListener listener) {
		if (this.triggerListeners != null) {
			this.triggerListeners.remove(listener);
		}
	}

	/**
	 * Sets the component this trigger listens to.
	 * 
	 * @param aComponent The component this gesture is associated with
	 */
	public void setComponent(EditorComponent aComponent) {
		// Setting the same component again does nothing, which avoids registering the listeners
		// twice. The old component loses its listeners before the new one gets fresh ones.
		if (SystemToolkit.objectEquals(aComponent, this.component) == false) {
			if (this.component != null) {
				this.component.removeMouseListener(this.mouseListener);
				this.mouseListener = null;
				this.component.removeKeyListener(this.keyListener);
				this.keyListener = null;
			}
			this.component = aComponent;
			if (this.component != null) {
				this.mouseListener = new ComponentMouseListener();
				this.component.addMouseListener(this.mouseListener);
				this.keyListener = new ComponentKeyListener();
				this.component.addKeyListener(this.keyListener);
			}
		}
	}

	public EditorComponent getComponent() {
		return this.component;
	}

	/**
	 * Each listener is called in turn. One that throws has its trace printed, and the rest are
	 * still called.
	 */
	void fireTrigger(ContextTriggerEvent evt) {
		if (this.triggerListeners != null) {
			int size = this.triggerListeners.size();
			if (size > 0) {
				Object[] listeners = this.triggerListeners.toArray();
				for (int i = 0; i < size; i++) {
					try {
						((ContextTriggerListener) listeners[i]).handleEvent(evt);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	void reportError(Throwable t) {
		if (this.component != null) {
			this.component.getLog().throwable(t);
		}
		else {
			t.printStackTrace();
		}
	}

	// VK_CONTEXT_MENU is looked up reflectively since the running JDK may
	// not define it.
	private static final KeyStroke createContextMenuKeyStroke() {
		Class clazz;
		try {
			// The KeyEvent class is cached in a static field after the first load.
			clazz = keyEventClass == null ? (keyEventClass = loadClass("java.awt.event.KeyEvent"))
					: keyEventClass;
			Field field = clazz
					.getField("VK_CONTEXT_MENU");
			if (field == null) {
				return null;
			}
			else {
				// getInt(null) reads the static constant's value.
				return KeyStroke.getKeyStroke(field.getInt(null), 0, true);
			}
		} catch (NoSuchFieldException ex) {
			// Key not available, no stroke
			return null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	private static final KeyStroke createShiftF10KeyStroke() {
		if (SystemToolkit.isWindows()) {
			return KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK);
		}
		else {
			return null;
		}
	}

	static Class keyEventClass;

	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError that keeps the original as its
	 * cause.
	 */
	static Class loadClass(String name) throws Throwable {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex) {
			NoClassDefFoundError err = new NoClassDefFoundError();
			err.initCause(ex);
			throw err;
		}
	}

	// Listen for keyboard gestures to signal trigger events for the keys
	// that are registered as accelerators.
	final class ComponentKeyListener extends KeyAdapter {
		/**
		 * Both press and release are examined. KeyStroke equality includes whether it is a press
		 * or a release, so each accelerator fires on only one of the two.
		 */
		public void keyPressed(KeyEvent evt) {
			handleKeyEvent(evt);
		}

		public void keyReleased(KeyEvent evt) {
			handleKeyEvent(evt);
		}

		private void handleKeyEvent(KeyEvent evt) {
			try {
				if (isTriggerKey(evt)) {
					// Consumed events are skipped, so an earlier handler can suppress the menu.
					if (!evt.isConsumed()) {
						Point p = getKeyPopupPoint();
						fireTrigger(new ContextTriggerEvent(evt, component, p.x, p.y));
					}
				}
			} catch (Throwable t) {
				reportError(t);
			}
		}

		private boolean isTriggerKey(KeyEvent evt) {
			if (ContextTrigger.this.accelerators != null) {
				KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(evt);
				if (stroke != null) {
					int size = ContextTrigger.this.accelerators.size();
					for (int i = 0; i < size; i++) {
						if (stroke.equals(ContextTrigger.this.accelerators.get(i))) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Converts the caret's dot position to absolute coordinates, and falls back to (10,10)
		 * when there is no dot.
		 */
		private Point getKeyPopupPoint() {
			if (ContextTrigger.this.component != null) {
				Point p = ContextTrigger.this.component.getCaret().getDotPosition();
				if (p != null) {
					return ContextTrigger.this.component.makeAbsolute(p);
				}
			}
			// Fallback position near the top left corner
			return new Point(10, 10);
		}
	}

	// Listens for platform popup trigger mouse gestures.
	final class ComponentMouseListener extends MouseAdapter {
		public void mousePressed(MouseEvent evt) {
			handlePopup(evt);
		}

		public void mouseReleased(MouseEvent evt) {
			handlePopup(evt);
		}

		public void handlePopup(MouseEvent evt) {
			try {
				// Whether press or release is the popup trigger differs by platform, which is why
				// both handlers call this.
				if (evt.isPopupTrigger() && !evt.isConsumed()
						&& component.isInitialized()) {
					int x = evt.getX();
					int y = evt.getY();
					try {
						// Normalized coordinates are used only for the selection, while the event
						// carries the raw mouse coordinates. A failed selection is logged, but the
						// event is still fired.
						selectAtPoint(component.normalize(x), component.normalize(y));
					} catch (Throwable t) {
						reportError(t);
					}
					fireTrigger(new ContextTriggerEvent(evt, component, x, y));
				}
			} catch (Throwable t) {
				reportError(t);
			}
		}

		private void selectAtPoint(int x, int y) {
			Caret caret = component.getCaret();
			// The selection is replaced only when the point lies outside it by both the caret's
			// hit test and a check of the new dot against the current range list.
			if (caret != null && caret.isInsideSelection(x, y) == false) {
				SelectionDescriptor d1 = caret.getSelectionDescriptor();
				SelectionDescriptor d2 = caret.getSelectionManager()
						.getAtPoint(x, y);
				if (d1 != null && d2 != null) {
					BoxViewBoundary bp = d2.getDot();
					if (BoundaryContainer.contains(d1.getRangeList(), bp) == false) {
						caret.select(d2, true);
					}
				}
			}
		}
	}
}
