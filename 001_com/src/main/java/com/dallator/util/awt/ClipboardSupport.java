/*
 * Sends cut, copy and paste for one Swing component through that component's TransferHandler:
 * exports use MOVE or COPY, and imports hand a Transferable to importData. The clipboard comes
 * from getClipboard, which uses the system clipboard when the display is not headless and
 * clipboard access is permitted, and otherwise a per-instance internal clipboard. Direct clipboard
 * reads and writes show a wait cursor and restore the previous cursor in a finally block.
 * Overloads that take a Map wrap the data in an AttributeDecorator before importing.
 */
package com.dallator.util.awt;

import com.dallator.util.SystemToolkit;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Performs cut, copy and paste for a component through its transfer handler.
 */
public class ClipboardSupport {

    /**
     * Checked once at class load. When false, the component's cursor is never read or changed, so
     * the null waitCursor is never applied.
     */
    private static final boolean cursorEnabled = !SystemToolkit.isHeadless();
    /**
     * Null when headless, which is also the only case where cursorEnabled is false.
     */
    private static final Cursor waitCursor = createWaitCursor();
    private final JComponent component;
    /**
     * Created on first need and kept afterwards, so a later paste on this instance reads what an
     * earlier cut or copy stored.
     */
    private Clipboard internalClipboard;

    public ClipboardSupport(JComponent component) {
        this.component = component;
    }


    public final JComponent getComponent() {
        return component;
    }

    /**
     * Does nothing if the component, its transfer handler or the clipboard is null. MOVE tells the
     * handler that the export is a move, not a copy.
     */
    public void cut() {
        if (component != null) {
            TransferHandler transferHandler = component.getTransferHandler();
            if (transferHandler != null) {
                Clipboard clipboard = getClipboard();
                if (clipboard != null) {
                    transferHandler.exportToClipboard(component, clipboard, TransferHandler.MOVE);
                }
            }
        }
    }

    /**
     * Uses the caller's clipboard instead of getClipboard, so no permission check or internal
     * fallback takes place.
     */
    public void cut(Clipboard clipboard) {
        if ((component != null) && (clipboard != null)) {
            TransferHandler transferHandler = component.getTransferHandler();
            if (transferHandler != null) {
                transferHandler.exportToClipboard(component, clipboard, TransferHandler.MOVE);
            }
        }
    }

    public void copy() {
        if (component != null) {
            TransferHandler transferHandler = component.getTransferHandler();
            if (transferHandler != null) {
                Clipboard clipboard = getClipboard();
                if (clipboard != null) {
                    transferHandler.exportToClipboard(component, clipboard, TransferHandler.COPY);
                }
            }
        }
    }

    public void copy(Clipboard clipboard) {
        if ((component != null) && (clipboard != null)) {
            TransferHandler transferHandler = component.getTransferHandler();
            if (transferHandler != null) {
                transferHandler.exportToClipboard(component, clipboard, TransferHandler.COPY);
            }
        }
    }

    /**
     * Null data is ignored. The type is passed unchanged to StringTransferable.
     */
    public void copyString(String data, String type) {
        if (data != null) {
            Clipboard clipboard = getClipboard();
            if (clipboard != null) {
                setContentsWithCursor(clipboard, new StringTransferable(data, type));
            }
        }
    }

    public void paste() {
        paste(getClipboard());
    }

    public void paste(Map attributes) {
        paste(getClipboard(), attributes);
    }

    /**
     * A null clipboard makes getContentsWithCursor return null, so paste(Transferable) does
     * nothing.
     */
    public void paste(Clipboard clipboard) {
        paste(getContentsWithCursor(clipboard));
    }

    public void paste(Clipboard clipboard, Map attributes) {
        paste(getContentsWithCursor(clipboard), attributes);
    }

    public void paste(Transferable transferable) {
        if ((transferable != null) && (component != null)) {
            TransferHandler transferHandler = component.getTransferHandler();
            if (transferHandler != null) {
                transferHandler.importData(component, transferable);
            }
        }
    }

    /**
     * pasteString passes null attributes here, so the transferable is wrapped even when there are
     * no attributes.
     */
    public void paste(Transferable transferable, Map attributes) {
        paste(new AttributeDecorator(transferable, attributes));
    }

    public void pasteString(String data, String type) {
        pasteString(data, type, null);
    }

    public void pasteString(String data, String type, Map attributes) {
        paste(new StringTransferable(data, type), attributes);
    }

    /**
     * Never returns null. For example, when headless, isClipboardAccessAllowed is false and the
     * internal clipboard is returned.
     */
    public Clipboard getClipboard() {
        Clipboard clipboard = getSystemClipboardIfAllowed();
        if (clipboard != null) {
            return clipboard;
        }
        if (internalClipboard == null) {
            internalClipboard = new Clipboard("Internal Clipboard");
        }
        return internalClipboard;
    }
    

    private void setContentsWithCursor(Clipboard clipboard, Transferable transferable) {
        if ((clipboard != null) && (component != null) && (transferable != null)) {
            Cursor originalCursor = null;
            if (cursorEnabled) {
                originalCursor = component.getCursor();
                component.setCursor(waitCursor);
            }
            try {
                // A null owner means no ClipboardOwner is told when these contents are later
                // replaced.
                clipboard.setContents(transferable, null);
            }
            finally {
                if (cursorEnabled) {
                    component.setCursor(originalCursor);
                }
            }
        }
    }

    private Transferable getContentsWithCursor(Clipboard clipboard) {
        if ((clipboard != null) && (component != null)) {
            Cursor originalCursor = null;
            if (cursorEnabled) {
                originalCursor = component.getCursor();
                component.setCursor(waitCursor);
            }
            try {
                // The component is passed as the requestor. The contents are fetched before the
                // finally block restores the cursor.
                return clipboard.getContents(component);
            }
            finally {
                if (cursorEnabled) {
                    component.setCursor(originalCursor);
                }
            }
        }
        return null;
    }

    private Clipboard getSystemClipboardIfAllowed() {
        if (isClipboardAccessAllowed()) {
            Toolkit toolkit = getComponentToolkit();
            if (toolkit != null) {
                return toolkit.getSystemClipboard();
            }
        }
        return null;
    }

    /**
     * Headless always yields false. With no security manager, access is allowed; otherwise access
     * depends on the "accessClipboard" AWTPermission.
     */
    private boolean isClipboardAccessAllowed() {
        if (!GraphicsEnvironment.isHeadless()) {
            SecurityManager securityManager = System.getSecurityManager();
            if (securityManager == null) {
                return true;
            }
            try {
                securityManager.checkPermission(new java.awt.AWTPermission("accessClipboard"));
                return true;
            }
            catch (SecurityException e) {
                return false;
            }
        }
        return false;
    }

    private Toolkit getComponentToolkit() {
        if (component != null) {
            Toolkit componentToolkit = component.getToolkit();
            if (componentToolkit != null) {
                return componentToolkit;
            }
        }
        // Used when there is no component or the component reports no toolkit.
        return Toolkit.getDefaultToolkit();
    }


    private static Cursor createWaitCursor() {
        if (!SystemToolkit.isHeadless()) {
            return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        }
        return null;
    }

}
