package com.dallator.util.awt;

import com.dallator.util.GeneralUtils;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Utility class encapsulating access to the clipboard that is related to a
 * {@link javax.swing.JComponent} instance.
 */
public class ComponentClipboard {

	/**
	 * Evaluated once at class load. When headless, the cursor is never touched and busyCursor
	 * stays null.
	 */
	private static final boolean busyCursorEnabled = !GeneralUtils
			.isHeadless();

	private static final Cursor busyCursor = createBusyCursor();

	private final JComponent component;
	/**
	 * Created lazily and used only while the system clipboard cannot be reached. Its contents are
	 * visible only through this instance.
	 */
	private Clipboard internalClipboard;

	/**
	 * Creates clipboard for the specified component.
	 * 
	 * @param component the component that has focus when something should be copied.
	 */
	public ComponentClipboard(JComponent component) {
		this.component = component;
	}

	public final JComponent getComponent() {
		return this.component;
	}

	/**
	 * Automatically cuts the selected component's data into the system's clipboard.
	 */
	public void cut() {
		if (component != null) {
			// MOVE lets the transfer handler remove the exported data from the component after
			// export.
			TransferHandler handler = component.getTransferHandler();
			if (handler != null) {
				Clipboard systemClipboard = getClipboard();
				if (systemClipboard != null)
					handler.exportToClipboard(component, systemClipboard,
							TransferHandler.MOVE);
			}
		}
	}

	/**
	 * Cuts the selected component's data into the specified clipboard.
	 * 
	 * @param clipboard the clipboard to export the data to.
	 */
	public void cut(Clipboard clipboard) {
		if (component != null && clipboard != null) {
			TransferHandler handler = component.getTransferHandler();
			if (handler != null) {
				handler.exportToClipboard(component, clipboard,
						TransferHandler.MOVE);
			}
		}
	}

	/**
	 * Automatically copies the selected component's data into the system's clipboard.
	 */
	public void copy() {
		if (component != null) {
			TransferHandler handler = component.getTransferHandler();
			if (handler != null) {
				Clipboard systemClipboard = getClipboard();
				if (systemClipboard != null)
					handler.exportToClipboard(component, systemClipboard,
							TransferHandler.COPY);
			}
		}
	}

	/**
	 * Copies the selected component's data into the specified clipboard.
	 * 
	 * @param clipboard the clipboard to export the data to.
	 */
	public void copy(Clipboard clipboard) {
		if (component != null && clipboard != null) {
			TransferHandler handler = component.getTransferHandler();
			if (handler != null)
				handler.exportToClipboard(component, clipboard,
						TransferHandler.COPY);
		}
	}

	/**
	 * Copies the specified key value pair to the system's clipboard.
	 * 
	 * @param key the key to be copied.
	 * @param value the value assigned to the key.
	 */
	public void copyKeyValueToSystem(String key, String value) {
		// A null key copies nothing.
		if (key != null) {
			Clipboard systemClipboard = getClipboard();
			if (systemClipboard != null)
				setClipboardContents(systemClipboard, new StringTransferable(
						key, value));
		}
	}

	/**
	 * Automatically pastes the contents of the system's clipboard into the selected
	 * component.
	 */
	public void paste() {
		pasteFrom(getClipboard());
	}

	/**
	 * Automatically pastes the contents of the system's clipboard into the selected
	 * component, remapping keys according to a given map.
	 * 
	 * @param mapping mapping between old IDs and new IDs in the clip board.
	 */
	public void pasteMapped(Map mapping) {
		pasteFromMapped(getClipboard(), mapping);
	}

	/**
	 * Pastes the contents of the given clipboard into the selected component.
	 * 
	 * @param clipboard the clipboard to paste from.
	 */
	public void pasteFrom(Clipboard clipboard) {
		// A null clipboard or a missing component yields no contents, so nothing is imported.
		importTransferable(getClipboardContents(clipboard));
	}

	/**
	 * Pastes the contents of the given clipboard into the selected component,
	 * remapping keys according to a given map.
	 * 
	 * @param clipboard the clipboard to paste from.
	 * @param mapping mapping between old IDs and new IDs in the clip board.
	 */
	public void pasteFromMapped(Clipboard clipboard, Map mapping) {
		importTransferableMapped(getClipboardContents(clipboard), mapping);
	}

	/**
	 * Imports the given transferable into the selected component.
	 * 
	 * @param transferable the data to import to the component.
	 */
	public void importTransferable(Transferable transferable) {
		if (transferable != null && component != null) {
			TransferHandler handler = component.getTransferHandler();
			if (handler != null)
				handler.importData(component, transferable);
		}
	}

	/**
	 * Imports the given transferable into the selected component, remapping keys
	 * according to a given map.
	 * 
	 * @param transferable
	 *            the data to import to the component.
	 * @param idMap
	 *            mapping between old IDs and new IDs in the clip board.
	 */
	public void importTransferableMapped(Transferable transferable, Map idMap) {
		importTransferable(new MappedTransferable(transferable, idMap));
	}

	/**
	 * Copies the specified key value pair into the selected component.
	 * 
	 * @param key the key to be copied.
	 * @param value the value assigned to the key.
	 */
	public void copyKeyValue(String key, String value) {
		// Imports straight into the component instead of going through a clipboard.
		copyKeyValueMapped(key, value, null);
	}

	/**
	 * Copies the specified key value pair into the selected component, renaming the key
	 * according to a given map.
	 * 
	 * @param key the key to be copied.
	 * @param value the value assigned to the key.
	 * @param idMap
	 *            mapping between old IDs and new IDs in the clip board.
	 */
	public void copyKeyValueMapped(String key, String value, Map idMap) {
		importTransferableMapped(new StringTransferable(key, value), idMap);
	}

	/**
	 * Returns a valid clipboard instance. If the system clipboard cannot be retrieved, a local
	 * replacement is created and configurable for internal copy&paste operations.
	 * 
	 * @return a non-null clipboard
	 */
	public Clipboard getClipboard() {
		// The system clipboard is looked up on every call, so access that becomes possible later
		// is used at once. The result is never null.
		Clipboard systemClipboard = findClipboard();
		if (systemClipboard != null)
			return systemClipboard;
		if (internalClipboard == null)
			internalClipboard = new Clipboard(
					"Internal Clipboard");
		return internalClipboard;
	}

	private void setClipboardContents(Clipboard clipboard,
			Transferable transferable) {
		if (clipboard != null && component != null && transferable != null) {
			Cursor oldCursor = null;
			// The cursor is restored in finally, so a failing transfer does not leave the wait
			// cursor on the component.
			if (busyCursorEnabled) {
				oldCursor = component.getCursor();
				component.setCursor(busyCursor);
			}
			try {
				// A null owner means there is no lostOwnership callback when other content
				// replaces this.
				clipboard.setContents(transferable, null);
			} finally {
				if (busyCursorEnabled)
					component.setCursor(oldCursor);
			}
		}
	}

	private Transferable getClipboardContents(Clipboard clipboard) {
		if (clipboard != null && component != null) {
			Cursor oldCursor = null;
			if (busyCursorEnabled) {
				oldCursor = component.getCursor();
				component.setCursor(busyCursor);
			}
			try {
				// The component is passed as the requestor of the contents.
				return clipboard.getContents(component);
			} finally {
				if (busyCursorEnabled)
					component.setCursor(oldCursor);
			}
		}
		return null;
	}

	private Clipboard findClipboard() {
		if (isClipboardAccessible()) {
			Toolkit toolkit = getToolkit();
			if (toolkit != null)
				return toolkit.getSystemClipboard();
		}
		return null;
	}

	private boolean isClipboardAccessible() {
		// A headless environment gets no system clipboard. With a security manager, access counts
		// only if checkSystemClipboardAccess does not throw.
		if (!GraphicsEnvironment.isHeadless()) {
			SecurityManager securityManager = System.getSecurityManager();
			if (securityManager != null) {
				try {
					securityManager.checkSystemClipboardAccess();
					return true;
				} catch (SecurityException e) {
				}
			} else
				return true;
		}
		return false;
	}

	private Toolkit getToolkit() {
		// Prefers the component's toolkit and falls back to the default one when there is no
		// component or it has none.
		if (component != null) {
			Toolkit tk = component.getToolkit();
			if (tk != null)
				return tk;
		}
		return Toolkit.getDefaultToolkit();
	}

	private static Cursor createBusyCursor() {
		if (!GeneralUtils.isHeadless())
			return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		return null;
	}

}
