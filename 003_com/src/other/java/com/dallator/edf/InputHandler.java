/*
 * Connects an editor component to per-box editors and to a set of cursors. When a component is
 * attached, the handler copies the component's document into its own "document" bean property. It
 * also listens to the viewport box list, so each box that qualifies gets a table, shape or
 * container BoxEditor that is created, updated, rebuilt or disposed as the box changes. Each caret
 * change is passed on to all installed box editors. Detaching a component undoes all of this, and
 * the document is cleared first.
 */
package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretChangeListener;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.container.ContainerEditor;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.resources.ResourceAnchor;
import com.dallator.edf.shapes.ShapeEditor;
import com.dallator.edf.tables.TableEditor;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.security.SecurityContext;
import com.dallator.util.CursorFactory;
import com.dallator.util.ObjectUtilities;
import com.dallator.util.awt.BoxPainter;
import com.dallator.util.beans.BeanObject;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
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

    /**
     * Built once per class and shared as defaults by all instances; each one is null in a headless
     * environment or when its image cannot be loaded (see getCursor).
     */
    private static final Cursor defaultMoveCursor = getCursor("move.png", 10, 10, "moveCursor");
    private static final Cursor defaultResizeSWCursor = getCursor("resizeSW.png", 8, 8, "resizeSWCursor");
    private static final Cursor defaultResizeSECursor = getCursor("resizeSE.png", 8, 8, "resizeSECursor");

    /**
     * Package-private so that the inner listeners and same-package code can read it directly; it
     * is null until setComponent attaches a component.
     */
    EditorComponent component;

    /**
     * setDocument casts the component's document to this type, so the component must supply a
     * PSVIDocumentImplExt or the cast throws.
     */
    private PSVIDocumentImplExt document;
    private DocumentListener documentListener;

    /**
     * These four cursors have no default and stay null until a caller sets them.
     */
    private Cursor selectLeftCursor;
    private Cursor selectRightCursor;
    private Cursor selectUpCursor;
    private Cursor selectDownCursor;
    private Cursor moveCursor = defaultMoveCursor;
    private Cursor resizeSWCursor = defaultResizeSWCursor;
    private Cursor resizeSECursor = defaultResizeSECursor;

    private BoxListener boxListener;
    private CaretListener caretListener;
    /**
     * Copied into each TableEditor only when that editor is created, so a later change does not
     * reach editors already installed.
     */
    boolean tableCellHeightEditable = true;

    private BoxPainter painter = new BoxPainter();


    public InputHandler() {
    }


    public InputHandler(EditorComponent component) {
        setComponent(component);
    }


    public void setTableCellHeightEditable(boolean tableCellHeightEditable) {
        this.tableCellHeightEditable = tableCellHeightEditable;
    }


    public boolean isTableCellHeightEditable() {
        return tableCellHeightEditable;
    }


    /**
     * Does nothing when the new component equals the current one. Teardown runs while
     * this.component still refers to the old component, so the null "document" change fired by
     * setDocument(null) reaches subclass listeners that call getComponent() to remove their mouse
     * listeners. Setup mirrors this: the document is set, then the document, box and caret
     * listeners are attached, and finally a "component" change is fired.
     */
    public final void setComponent(EditorComponent component) {
        if (!ObjectUtilities.equal(component, this.component)) {
            EditorComponent oldComponent = this.component;
            if (oldComponent != null) {
                oldComponent.removePropertyChangeListener("document", documentListener);
                documentListener = null;

                setDocument(null);

                oldComponent.getViewportBoxList().removeBoxViewListener(boxListener);
                // Loops over a copy of the keys because removeEditor deletes map entries; every
                // editor belonging to the old component is disposed.
                for (BoxView box : boxListener.editors.keySet().toArray(new BoxView[0]))
                    boxListener.removeEditor(box);
                boxListener = null;

                // caretListener
                oldComponent.getCaret().removeCaretListener(caretListener);
                caretListener = null;
            }

            this.component = component;
            if (component != null) {
                // Runs after this.component is assigned, so listeners of the "document" change see
                // the new component.
                setDocument(component.getDocument());

                documentListener = new DocumentListener();
                component.addPropertyChangeListener("document", documentListener);

                boxListener = new BoxListener();
                component.getViewportBoxList().addBoxViewListener(boxListener);

                // caretListener
                caretListener = new CaretListener();
                component.getCaret().addCaretListener(caretListener);
            }
            firePropertyChange("component", oldComponent, component);
        }
    } // setComponent


    public final EditorComponent getComponent() {
        return component;
    }


    /**
     * Needs an attached component; with none it throws NullPointerException, while the cursor and
     * caret delegates below return null or do nothing.
     */
    public final XMLEditorKit getEditorKit() {
        return component.getEditorKit();
    }


    public final TableToolkit getTableToolkit() {
        return getEditorKit().getTableToolkit();
    }


    ///////////////////////////////////////
    //  Document access
    ///////////////////////////////////////
    void setDocument(Document document) {
        // Equal documents are ignored, so re-reading an unchanged document from the component
        // fires no duplicate change.
        if (!ObjectUtilities.equal(document, this.document)) {
            PSVIDocumentImplExt oldDocument = this.document;
            this.document = (PSVIDocumentImplExt) document;
            firePropertyChange("document", oldDocument, document);
        }
    }


    public final Document getDocument() {
        return document;
    }


    ///////////////////////////////////////////
    //  delegation methods
    ///////////////////////////////////////////
    public void setCursor(Cursor cursor) {
        // Without a component, setting a cursor is silently dropped.
        if (component != null) {
            component.setCursor(cursor);
        }
    }


    public void setCursorLater(Cursor cursor) {
        if (component != null) {
            component.setCursorLater(cursor);
        }
    }


    public Cursor getCursor() {
        if (component != null)
            return component.getCursor();
        else
            return null;
    }


    public Caret getCaret() {
        if (component != null)
            return component.getCaret();
        else
            return null;
    }


    ///////////////////////////////////////////
    public BoxPainter getPainter() {
        return painter;
    }


    ///////////////////////////////////////////
    public void setSelectLeftCursor(Cursor selectLeftCursor) {
        this.selectLeftCursor = selectLeftCursor;
    }


    public Cursor getSelectLeftCursor() {
        return selectLeftCursor;
    }


    ///////////////////////////////////////////
    public void setSelectRightCursor(Cursor selectRightCursor) {
        this.selectRightCursor = selectRightCursor;
    }


    public Cursor getSelectRightCursor() {
        return selectRightCursor;
    }


    ///////////////////////////////////////////
    public void setSelectUpCursor(Cursor selectUpCursor) {
        this.selectUpCursor = selectUpCursor;
    }


    public Cursor getSelectUpCursor() {
        return selectUpCursor;
    }


    ///////////////////////////////////////////
    public void setSelectDownCursor(Cursor selectDownCursor) {
        this.selectDownCursor = selectDownCursor;
    }


    public Cursor getSelectDownCursor() {
        return selectDownCursor;
    }


    ///////////////////////////////////////////
    public void setMoveCursor(Cursor moveCursor) {
        this.moveCursor = moveCursor;
    }


    public Cursor getMoveCursor() {
        return moveCursor;
    }


    ///////////////////////////////////////////
    public void setResizeSECursor(Cursor resizeSECursor) {
        this.resizeSECursor = resizeSECursor;
    }


    public Cursor getResizeSECursor() {
        return resizeSECursor;
    }


    ///////////////////////////////////////////
    public void setResizeSWCursor(Cursor resizeSWCursor) {
        this.resizeSWCursor = resizeSWCursor;
    }


    public Cursor getResizeSWCursor() {
        return resizeSWCursor;
    }


    ///////////////////////////////////////////
    public final BoxEditor getEditorForBox(BoxView boxView) {
        // Returns null when no component is attached (boxListener is cleared on detach) or when
        // the box has no editor, for example because its node is restricted or it is not a table,
        // shape or container box.
        return boxListener != null ?
                boxListener.editors.get(boxView) :
                null;
    }


    ///////////////////////////////////////////
    protected static Cursor getCursor(String location, int x, int y, String name) {
        // Returns null in headless mode, and also when loading throws IOException, after printing
        // the trace; callers must accept a null cursor. The image is resolved relative to
        // ResourceAnchor, and x, y and name are passed unchanged to CursorFactory.
        try {
            if (ObjectUtilities.isHeadless()) return null;
            return CursorFactory.createCursor(
                    SecurityContext.trusted().getResource(
                            ResourceAnchor.class,
                            location
                    ),
                    x, y, name
            );
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    } // getCursor


    ///////////////////////////////////////////
    //  inner classes
    ///////////////////////////////////////////
    final class DocumentListener implements PropertyChangeListener {

        /**
         * Ignores the event's values and re-reads the document from the component, so this
         * handler's "document" property follows the component's.
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            setDocument(
                    InputHandler.this.component.getDocument()
            );
        }
    } // class DocumentListener


    final class BoxListener implements BoxViewListener {

        /**
         * Maps each box to its installed editor; a box for which createEditor returned null has no
         * entry.
         */
        final HashMap<BoxView, BoxEditor> editors = new HashMap<BoxView, BoxEditor>();


        @Override
        public void boxAdded(BoxView box) {
            installEditor(box);
        }


        @Override
        public void boxChanged(BoxView box) {
            // A changed box that has no editor gets one now, since the change may make it qualify.
            // A TextBoxEditor is rebuilt once the box is no longer a block with inline content. A
            // TableEditor is rebuilt once the box stops being a table formatting context, unless
            // its node is restricted, in which case it is only updated. Container and shape
            // editors are always rebuilt, and any other editor is just updated.
            BoxEditor boxEditor = editors.get(box);
            if (boxEditor == null)
                installEditor(box);
            else {
                if (
                        boxEditor instanceof TextBoxEditor &&
                                !(box.isBlock() && box.isContentInline())
                        )
                    replaceEditor(box);
                else if (
                        boxEditor instanceof TableEditor &&
                                !box.isTableFormattingContext() &&
                                !isRestricted(box)
                        )
                    replaceEditor(box);
                else if (
                        boxEditor instanceof ContainerEditor ||
                                boxEditor instanceof ShapeEditor
                        )
                    replaceEditor(box);
                else {
                    // Just inform the existing editor
                    boxEditor.update();
                }
            }
        } // boxChanged


        @Override
        public void boxRemoved(BoxView box) {
            removeEditor(box);
        }


        private boolean isRestricted(BoxView box) {
            // Checks the box's node against EditOperation.EDIT; boxes whose node is restricted get
            // no editor.
            return component.getEditorKit().isRestrictedNode(box.getNode(), false, EditOperation.EDIT);
        } // isRestricted


        private void installEditor(BoxView box) {
            // Registers the editor with the component's editor list, installs and updates it, and
            // only then records it in the map; a null editor leaves the box untracked.
            BoxEditor editor = createEditor(box);
            if (editor != null) {
                getComponent().getBoxViewEditorList().addEditor(editor);
                editor.install();
                editor.update();
                editors.put(box, editor);
            }
        } // installEditor


        /**
         * Returns null when there is no component or box, when the formatter is null, or when the
         * node is restricted and an editor kit exists. A table formatting context comes first and
         * gets a TableEditor carrying the current cell-height flag. Otherwise an editor kit is
         * needed: a replaced element gets a ShapeEditor only if it is a shape, and a container
         * node that is not a comment body gets a ShapeEditor if it is a shape and a
         * ContainerEditor if not. Anything else gets null.
         */
        private BoxEditor createEditor(BoxView box) {
            BoxEditor result = null;

            if (component != null && box != null && !box.isFormatterNull()) {
                if (component.getEditorKit() != null && isRestricted(box))
                    return null;

                if (box.isTableFormattingContext()) {
                    TableEditor tableEditor = new TableEditor(InputHandler.this, box);
                    tableEditor.setCellHeightEditable(tableCellHeightEditable);
                    result = tableEditor;
                } else {
                    XMLEditorKit editorKit = component.getEditorKit();
                    if (editorKit != null) {
                        if (box.isReplacedElement()) {
                            if (editorKit.getShapeToolkit().isShape(box.getNode())) {
                                result = new ShapeEditor(InputHandler.this, box);
                            }
                        } else if (editorKit.isContainer(box.getNode()) &&
                                !editorKit.getCommentToolkit().isCommentBodyNode(box.getNode())) {
                            if (editorKit.getShapeToolkit().isShape(box.getNode()))
                                result = new ShapeEditor(InputHandler.this, box);
                            else
                                result = new ContainerEditor(InputHandler.this, box);
                        }
                    }
                }
            } // if
            return result;
        } // createEditor


        private void removeEditor(BoxView box) {
            // Removing from the map first makes a box without an editor a no-op; the editor is
            // unregistered from the component before it is disposed.
            BoxEditor editor = editors.remove(box);
            if (editor != null) {
                getComponent().getBoxViewEditorList().removeEditor(editor);
                editor.dispose();
            }
        } // removeEditor


        private void replaceEditor(BoxView box) {
            // The new editor comes from createEditor again, so it may be of a different kind or
            // there may be none.
            removeEditor(box);
            installEditor(box);
        } // replaceEditor
    } // class BoxListener


    final class CaretListener implements CaretChangeListener {

        @Override
        public void caretChanged(CaretEvent e) {
            // Iterates over a snapshot of the editors, so the map can change while an editor
            // handles the event without disturbing the loop.
            if (!boxListener.editors.isEmpty()) {
                BoxEditor[] boxEditors = boxListener.editors.values().toArray(new BoxEditor[0]);
                for (int i = 0; i < boxEditors.length; i++) {
                    boxEditors[i].caretChanged(e);
                }
            }
        } // caretChanged
    }

}
