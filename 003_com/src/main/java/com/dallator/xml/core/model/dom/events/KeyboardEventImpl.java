package com.dallator.xml.core.model.dom.events;

import com.dallator.xml.core.javascript.dom.KeyboardEventProto;

import java.awt.event.KeyEvent;

import org.w3c.dom.views.AbstractView;

/**
 * DOM level 3 keyboard event of the document model, made from the AWT key events of the view:
 * key identifier ("Enter", "U+0041", ...), key location and the list of pressed modifiers.
 */
public class KeyboardEventImpl
extends UIEventImpl
implements KeyboardEventProto {

	public static final String KEYBOARD_EVENT = "KeyboardEvent";
	public static final String KEYBOARD_EVENTS = "KeyboardEvents";

	public static final int DOM_KEY_LOCATION_STANDARD = 0;
	public static final int DOM_KEY_LOCATION_LEFT = 1;
	public static final int DOM_KEY_LOCATION_RIGHT = 2;
	public static final int DOM_KEY_LOCATION_NUMPAD = 3;

	private String keyIdentifier;

	private int keyLocation;

	private String modifiersList;

	public void initKeyboardEvent(String type, boolean bubbles, boolean cancelable, AbstractView view,
			String keyIdentifier, int keyLocation, String modifiersList) {
		this.keyIdentifier = keyIdentifier;
		this.keyLocation = keyLocation;
		this.modifiersList = modifiersList;
		initUIEvent(type, bubbles, cancelable, view, 0);
	}

	/**
	 * @return the key identifier of an AWT key code, e.g. "Enter" for VK_ENTER, "U+0041" for VK_A
	 */
	public static String mapKeyChar(int keyCode) {
		switch (keyCode) {
		case KeyEvent.VK_ENTER: return "Enter";
		case KeyEvent.VK_TAB: return "U+0009";
		case KeyEvent.VK_BACK_SPACE: return "U+0008";
		case KeyEvent.VK_ESCAPE: return "U+001B";
		case KeyEvent.VK_DELETE: return "U+007F";
		case KeyEvent.VK_SHIFT: return "Shift";
		case KeyEvent.VK_CONTROL: return "Control";
		case KeyEvent.VK_ALT: return "Alt";
		case KeyEvent.VK_META: return "Meta";
		case KeyEvent.VK_LEFT: return "Left";
		case KeyEvent.VK_RIGHT: return "Right";
		case KeyEvent.VK_UP: return "Up";
		case KeyEvent.VK_DOWN: return "Down";
		case KeyEvent.VK_HOME: return "Home";
		case KeyEvent.VK_END: return "End";
		case KeyEvent.VK_PAGE_UP: return "PageUp";
		case KeyEvent.VK_PAGE_DOWN: return "PageDown";
		case KeyEvent.VK_INSERT: return "Insert";
		default:
			if (keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12) {
				return "F" + (keyCode - KeyEvent.VK_F1 + 1);
			}
			return String.format("U+%04X", keyCode);
		}
	}

	/**
	 * @return the DOM key location of an AWT key location
	 */
	public static int mapKeyLocation(int keyLocation) {
		switch (keyLocation) {
		case KeyEvent.KEY_LOCATION_LEFT: return DOM_KEY_LOCATION_LEFT;
		case KeyEvent.KEY_LOCATION_RIGHT: return DOM_KEY_LOCATION_RIGHT;
		case KeyEvent.KEY_LOCATION_NUMPAD: return DOM_KEY_LOCATION_NUMPAD;
		default: return DOM_KEY_LOCATION_STANDARD;
		}
	}

	/**
	 * @return the pressed modifiers, separated by spaces, e.g. "Control Shift"
	 */
	public static String mapModifiers(KeyEvent event) {
		StringBuilder list = new StringBuilder();
		if (event.isAltDown()) list.append("Alt ");
		if (event.isControlDown()) list.append("Control ");
		if (event.isMetaDown()) list.append("Meta ");
		if (event.isShiftDown()) list.append("Shift ");
		return list.toString().trim();
	}

	/**
	 * @return <code>true</code> if the given identifier names the KeyboardEvent event type
	 */
	public static boolean isEventTypeIdentifier(String type) {
		return KEYBOARD_EVENT.equalsIgnoreCase(type) || KEYBOARD_EVENTS.equalsIgnoreCase(type);
	}
}
