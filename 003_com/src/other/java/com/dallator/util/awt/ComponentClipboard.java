package com.dallator.util.awt;

import com.dallator.util.ClassNames;

import java.awt.AWTPermission;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A utility class for transferring data of components via the system clipboard.
 * <p>
 * This class simplifies connecting system clipboard operations (i.e. Cut Copy
 * Paste) with component objects. It wraps the original clipboard objects and
 * adds guarded access and updates as well as flavor-based transfers to the
 * clipboard interface. If the system clipboard is not accessible, an internal
 * clipboard is used.
 * <p>
 * <strong>WARNING:</strong> To use this class for Copy it needs to be connected
 * to a transfer handler.
 *
 */
public class ComponentClipboard {

    /**
     * Read once at class load; the wait cursor setting is fixed for the life of the class.
     */
    private static final boolean useWaitCursor = !ClassNames.isWaitCursorSuppressed();
    private static final Cursor waitCursor = createWaitCursor();
    /**
     * Checked before the system clipboard is used whenever a security manager is installed.
     */
    private static final AWTPermission clipboardPermission = new AWTPermission("accessClipboard");

    private final JComponent component;


    /**
     * Created lazily, one per instance, so contents are not shared between ComponentClipboard
     * instances. Used only while the system clipboard is not accessible.
     */
    private Clipboard internalClipboard;


    /**
     * Creates a clipboard for access to a components content. The component
     * should have a transfer handler associated.
     */
    public ComponentClipboard(JComponent component) {
	// The field is final and checked here, so the later component null checks never fail.
	this.component = Objects.requireNonNull(component);
    }

    public final JComponent getComponent() {
	return component;
    }

    /**
     * Cut the components contents and export it to the system clipboard. Activation of the
     * given transfer action is forwarded to the transfer handler set on the component.
     */
    public void cut() {
	if (component != null) {
	    TransferHandler th = component.getTransferHandler();
	    if (th != null) {
		Clipboard clipboard = getClipboard();
		if (clipboard != null) {
		    // With MOVE, the handler's exportDone may remove the exported data from the component.
		    th.exportToClipboard(component, clipboard, TransferHandler.MOVE);
		}
	    }
	}
    }
    
    /**
     * Cut the components content and export it to the specified clipboard. Activation of the
     * given transfer action is forwarded to the transfer handler set on the component.
     * @param clipboard the target clipboard
     */
    public void cutTo(Clipboard clipboard) {
	if (component != null && clipboard != null) {
	    TransferHandler th = component.getTransferHandler();
	    if (th != null) {
		th.exportToClipboard(component, clipboard, TransferHandler.MOVE);
	    }
	}
    }

    /**
     * Copy the components contents and export it to the system clipboard. Activation of the
     * given transfer action is forwarded to the transfer handler set on the component.
     */
    public void copy() {
	if (component != null) {
	    TransferHandler th = component.getTransferHandler();
	    if (th != null) {
		Clipboard clipboard = getClipboard();
		if (clipboard != null) {
		    th.exportToClipboard(component, clipboard, TransferHandler.COPY);
		}
	    }
	}
    }

    /**
     * Copy the components contents and export it to the specified clipboard. Activation of the
     * given transfer action is forwarded to the transfer handler set on the component.
     * @param clipboard the target clipboard
     */
    public void copyTo(Clipboard clipboard) {
	if (component != null && clipboard != null) {
	    TransferHandler th = component.getTransferHandler();
	    if (th != null) {
		th.exportToClipboard(component, clipboard, TransferHandler.COPY);
	    }
	}
    }

    /**
     * Copies the text to the clipboard.
     * @param text  the added label/text
     * @param url   the added URL reference (may be <code>null</code>)
     */
    public void copyText(String text, String url) {
	if (text != null) {
	    Clipboard clipboard = getClipboard();
	    if (clipboard != null) {
		// Only copyText writes to a clipboard directly. The cut and copy methods go through the
		// transfer handler.
		setContents(clipboard, new TextTransferable(text, url));
	    }
	}
    }

    /**
     * Paste from system clipboard. Activation of the
     * given transfer action is forwarded to the transfer handler set on the component.
     */
    public void paste() {
	importFrom(getClipboard());
    }

    /**
     * Paste from system clipboard. Activation of the given transfer action is forwarded
     * to the transfer handler set on the component. The given data flavor map is used to map flavors
     * from the clipboard to local ones recognized by the data destination.
     */
    public void pasteFlavors(Map map) {
	pasteFrom(getClipboard(), map);
    }

    /**
     * Imports the transferable data from the given clipboard.
     */
    public void importFrom(Clipboard clipboard) {
	importTransferable(getContents(clipboard));
    }

    /**
     * Imports the transferable data from the given clipboard. Activation of the given transfer action is
     * forwarded to the transfer handler set on the component. The given data flavor map is used to map flavors
     * from the clipboard to local ones recognized by the data destination.
     */
    public void pasteFrom(Clipboard clipboard, Map map) {
	importWithMap(getContents(clipboard), map);
    }

    /**
     * Imports the given data into the component.
     */
    public void importTransferable(Transferable transferable) {
	if ((transferable != null) && (component != null)) {
	    TransferHandler th = component.getTransferHandler();
	    if (th != null) {
		th.importData(component, transferable);
	    }
	}
    }


    /**
     * Pastes the given transfer data using the given data flavor map.
     */
    public void importWithMap(Transferable transferable, Map map) {
	importTransferable(new MappedTransferable(transferable, map));
    }

    /**
     * Imports the text into the component.
     * @param text  the added label/text
     * @param url   the added URL reference (may be <code>null</code>)
     */
    public void copyTextPlain(String text, String url) {
	// Nothing is written to a clipboard here; the text goes to the component's transfer handler.
	copyTextWith(text, url, null);
    }

    /**
     * Imports the text into the component, using the given data flavor map.
     */
    public void copyTextWith(String text, String url, Map map) {
	importWithMap(new TextTransferable(text, url), map);
    }

    /**
     * Returns the system clipboard. If it is not accessible, an internal clipboard is used and
     * returned.
     * @return a system clipboard obtained from the toolkit
     */
    public Clipboard getClipboard() {
	// The system clipboard is looked up again on every call. The internal one is used only while
	// access is denied, headless, or without a toolkit, and its contents persist between such
	// calls.
	Clipboard clipboard = findSystemClipboard();
	if (clipboard != null) {
	    return clipboard;
	}
	if (internalClipboard == null) {
	    internalClipboard = new Clipboard("Internal Clipboard");
	}
	return internalClipboard;
    }

    // --- helper methods ---------------------

    /**
     * Sets the contents of the given clipboard to the specified transferable.
     */
    private void setContents(Clipboard clipboard, Transferable transferable) {
	if (clipboard != null && component != null && transferable != null) {
	    // The cursor is restored in finally, so a clipboard exception cannot leave the wait cursor
	    // showing. save stays null when wait cursors are disabled.
	    Cursor save = null;
	    if (useWaitCursor) {
		save = component.getCursor();
		component.setCursor(waitCursor);
	    }
	    try {
		clipboard.setContents(transferable, null);
	    } finally {
		if (useWaitCursor) {
		    component.setCursor(save);
		}
	    }
	}
    }

    /**
     * Returns the current contents of the given clipboard.
     */
    private Transferable getContents(Clipboard clipboard) {
	if (clipboard != null && component != null) {
	    Cursor save = null;
	    if (useWaitCursor) {
		save = component.getCursor();
		component.setCursor(waitCursor);
	    }
	    try {
		// The component is passed as the requestor.
		return clipboard.getContents(component);
	    } finally {
		if (useWaitCursor) {
		    component.setCursor(save);
		}
	    }
	} else {
	    return null;
	}
    }

    private Clipboard findSystemClipboard() {
	if (canAccessClipboard()) {
	    final Toolkit tk = getToolkit();
	    if (tk != null) {
		return tk.getSystemClipboard();
	    }
	}
	return null;
    }

    private boolean canAccessClipboard() {
	// Headless environments never get the system clipboard; the toolkit would throw
	// HeadlessException.
	if (!GraphicsEnvironment.isHeadless()) {
	    SecurityManager sm = System.getSecurityManager();
	    if (sm == null) {
		return true;
	    } else {
		try {
		    sm.checkPermission(clipboardPermission);
		    return true;
		} catch (SecurityException ex) {
		    // do nothing
		}
	    }
	}
	return false;
    }

    private Toolkit getToolkit() {
	// The component's toolkit is preferred, then the default toolkit.
	if (component != null) {
	    Toolkit tk = component.getToolkit();
	    if (tk != null) {
		return tk;
	    }
	}
	return Toolkit.getDefaultToolkit();
    }

    private static Cursor createWaitCursor() {
	// Null only when suppressed. useWaitCursor is then false, so this cursor is never set.
	if (!ClassNames.isWaitCursorSuppressed()) {
	    return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	}
	return null;
    }
}
