/*
 * Base input handler that binds to one component host, mirrors that host's document as its own
 * bound "document" property, and keeps an interactive overlay for each box the host reports.
 * setComponent unhooks the old host completely before hooking the new one. After that,
 * ComponentDocumentListener re-reads the host's document on each change and fires "document" so
 * subclasses can react. BoxEditorRegistry follows the viewport box list and creates, rebuilds,
 * clears or removes a table selection handler or container resize overlay per box, keeping each
 * one registered in the host's box editor list. It also holds the cursors those overlays use; some
 * are loaded from image resources and are null in a headless runtime.
 */
package com.dallator.editor;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.container.ContainerResizeOverlay;
import com.dallator.edf.editop.RestrictionSets;
import com.dallator.edf.misc.Placeholder;
import com.dallator.util.awt.ArrowPainter;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StreamUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Document;

public class InputHandler extends BeanObject {

    public static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    public static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    // non-standard cursors loaded from image resources:
    private static final Cursor defaultMoveCursor = getCursor("move.png", 11, 11,
            "moveCursor");
    private static final Cursor resizeSWCursorImage = getCursor("resizeSW.png", 8, 8,
            "resizeSWCursor");
    private static final Cursor resizeSECursorImage = getCursor("resizeSE.png", 8, 8,
            "resizeSECursor");
    /**
     * Package-visible and read directly by the inner classes, which all assume a host is set while
     * they run.
     */
    ComponentHost component;
    private PSVIDocumentImplExt document;
    private ComponentDocumentListener documentListener;
    private Cursor selectLeftCursor;
    private Cursor selectRightCursor;
    private Cursor selectUpCursor;
    private Cursor selectDownCursor;
    private Cursor moveCursor = defaultMoveCursor;
    private Cursor resizeSWCursor = resizeSWCursorImage;
    private Cursor resizeSECursor = resizeSECursorImage;
    private InputHandler.BoxEditorRegistry boxEditorRegistry;
    /**
     * Read only when a table selection handler is created, so handlers that already exist keep the
     * value they were given.
     */
    boolean tableCellHeightEditable = true;
    private ArrowPainter painter = new ArrowPainter();

    public InputHandler() {
    }

    public InputHandler(ComponentHost component) {
        setComponent(component);
    }

    public void setTableCellHeightEditable(boolean tableCellHeightEditable) {
        this.tableCellHeightEditable = tableCellHeightEditable;
    }

    public boolean isTableCellHeightEditable() {
        return tableCellHeightEditable;
    }

    /**
     * The old host is fully detached first: listener removed, document cleared to null with a
     * "document" event, and box listener dropped. The new host's document is then set before its
     * listeners are added, and the "component" event fires last.
     */
    public final void setComponent(ComponentHost component) {
        if (!GeneralUtils.isEqual(component, this.component)) {
            ComponentHost oldComponent = this.component;
            if (oldComponent != null) {
                oldComponent.removePropertyChangeListener("document", documentListener);
                documentListener = null;
                // Clearing to null means subclasses see a detach event even when the new host
                // holds the same document, since the next step fires null to document.
                updateDocument(null);
                oldComponent.getViewportBoxList().removeBoxListener(boxEditorRegistry);
                boxEditorRegistry = null;
            }
            this.component = component;
            if (component != null) {
                updateDocument(component.getDocument());
                documentListener = new InputHandler.ComponentDocumentListener();
                component.addPropertyChangeListener("document", documentListener);
                boxEditorRegistry = new InputHandler.BoxEditorRegistry();
                component.getViewportBoxList().addBoxListener(boxEditorRegistry);
            }
            firePropertyChange("component", oldComponent, component);
        }
    }

    public final ComponentHost getComponent() {
        return component;
    }

    void updateDocument(Document newDocument) {
        if (!GeneralUtils.isEqual(newDocument, document)) {
            PSVIDocumentImplExt oldDocument = document;
            // The document must be a PSVIDocumentImplExt or null; any other Document type throws
            // ClassCastException here.
            document = (PSVIDocumentImplExt) newDocument;
            firePropertyChange("document", oldDocument, newDocument);
        }
    }

    public final Document getDocument() {
        return document;
    }

    public void setCursor(Cursor cursor) {
        if (component != null) {
            component.setCursor(cursor);
        }
    }

    /**
     * Like setCursor, this does nothing while no host is set.
     */
    public void setCursorLater(Cursor cursor) {
        if (component != null) {
            component.setCursorLater(cursor);
        }
    }

    public Cursor getCursor() {
        if (component != null) {
            return component.getCursor();
        }
        return null;
    }

    public Caret getCaret() {
        if (component != null) {
            return component.getCaret();
        }
        return null;
    }

    public ArrowPainter getPainter() {
        return painter;
    }

    public void setSelectLeftCursor(Cursor selectLeftCursor) {
        this.selectLeftCursor = selectLeftCursor;
    }

    public Cursor getSelectLeftCursor() {
        return selectLeftCursor;
    }

    public void setSelectRightCursor(Cursor selectRightCursor) {
        this.selectRightCursor = selectRightCursor;
    }

    public Cursor getSelectRightCursor() {
        return selectRightCursor;
    }

    public void setSelectUpCursor(Cursor selectUpCursor) {
        this.selectUpCursor = selectUpCursor;
    }

    public Cursor getSelectUpCursor() {
        return selectUpCursor;
    }

    public void setSelectDownCursor(Cursor selectDownCursor) {
        this.selectDownCursor = selectDownCursor;
    }

    public Cursor getSelectDownCursor() {
        return selectDownCursor;
    }

    public void setMoveCursor(Cursor moveCursor) {
        this.moveCursor = moveCursor;
    }

    public Cursor getMoveCursor() {
        return moveCursor;
    }

    public void setResizeSECursor(Cursor resizeSECursor) {
        this.resizeSECursor = resizeSECursor;
    }

    public Cursor getResizeSECursor() {
        return resizeSECursor;
    }

    public void setResizeSWCursor(Cursor resizeSWCursor) {
        this.resizeSWCursor = resizeSWCursor;
    }

    public Cursor getResizeSWCursor() {
        return resizeSWCursor;
    }

    /**
     * Returns null in a headless runtime or when loading fails with an IOException, so the cursor
     * fields built from it may be null. The resource is looked up relative to the Placeholder
     * class.
     */
    protected static Cursor getCursor(String resourceName, int hotspotx, int hotspoty, String cursorName) {
        try {
            if (GeneralUtils.isHeadless()) {
                return null;
            }
            return StreamUtils.loadCursor(UrlUtil.findResource(Placeholder.class, resourceName),
                    hotspotx,
                    hotspoty,
                    cursorName);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Ignores the event's values and re-reads the host's document; updateDocument's equality check
     * drops events that change nothing.
     */
    final class ComponentDocumentListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            updateDocument(component.getDocument());
        }
    }

    /**
     * Keeps at most one overlay per box in editors and keeps that map in step with the host's box
     * editor list. Each add registers and installs an overlay, and each remove unregisters and
     * disposes it.
     */
    final class BoxEditorRegistry implements BoxListener {

        private HashMap<Box, BoxHighlighter> editors = new HashMap<Box, BoxHighlighter>();

        @Override
        public void onBoxAdded(Box n) {
            addEditor(n);
        }

        @Override
        public void onBoxUpdated(Box n) {
            // A box without an overlay is tried again, since createEditor may accept it now. With
            // && binding before ||, an overlay is rebuilt in two cases: a resize overlay on a box
            // that is not a block with inline content, or a table handler on a box that lost table
            // semantics and is not restricted. A container overlay is always rebuilt, and any
            // other overlay only clears its overlays.
            BoxHighlighter current = editors.get(n);
            if (current == null) {
                addEditor(n);
            } else if (current instanceof ResizeOverlay
                    && (!n.isBlock() || !n.isContentInline())
                    || current instanceof TableSelectionHandler
                    && !n.isTableBoxSemantic() && !isRestrictedBox(n)) {
                removeEditor(n);
                addEditor(n);

            } else if (current instanceof ContainerResizeOverlay) {
                removeEditor(n);
                addEditor(n);

            } else {
                current.clearOverlays();
            }

        }

        @Override
        public void onBoxRemoved(Box n) {
            removeEditor(n);
        }

        private boolean isRestrictedBox(Box n) {
            return component.getEditorKit().isRestrictedNode(n.getNode(), false, RestrictionSets.BOX_EDIT);
        }

        private void addEditor(Box n) {
            // Every box passed in must be a BoxView, or the cast throws. The overlay is
            // registered, installed and cleared before it goes into the map.
            BoxHighlighter r = createEditor((BoxView) n);
            if (r != null) {
                getComponent().getBoxViewEditorList().register(r);
                r.onInstall();
                r.clearOverlays();
                editors.put(n, r);
            }
        }

        private BoxHighlighter createEditor(BoxView n) {
            // Restricted boxes and boxes whose formatter is reported null get no overlay. A
            // table-semantic box gets a table handler, enabled per tableCellHeightEditable, and a
            // container node that is not a comment body gets a resize overlay. Everything else
            // gets null, and then nothing is stored for the box.
            if (component != null
                    && n != null
                    && !n.isFormatterNull()) {
                if (isRestrictedBox(n)) {
                    return null;
                }
                if (n.isTableBoxSemantic()) {
                    TableSelectionHandler handler = new TableSelectionHandler(InputHandler.this, n);
                    handler.setEnabled(tableCellHeightEditable);
                    return handler;
                } else {
                    XMLEditorKit editorKit = component.getEditorKit();
                    if (editorKit != null
                            && editorKit.isContainer(n.getNode())
                            && !editorKit.getCommentToolkit().isCommentBodyNode(n.getNode())) {
                        return new ContainerResizeOverlay(InputHandler.this, n);
                    }
                }
            }
            return null;
        }

        private void removeEditor(Box n) {
            // Removing a box that has no overlay does nothing.
            BoxHighlighter remove = editors.remove(n);
            if (remove != null) {
                getComponent().getBoxViewEditorList().unregister(remove);
                remove.dispose();
            }

        }
    }
}
