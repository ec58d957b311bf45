/*
 * Binds an EditorComponent to its document and to its list of viewport block boxes, keeping one
 * box editor for each box that calls for one. setComponent unhooks the old component's document
 * listener and box-list listener, detaching every editor, before hooking up the new component, and
 * then fires a "component" property change. The inner document listener keeps the cached document
 * in step with the component and fires "document" changes. The box-list listener creates,
 * rebuilds, updates or releases editors as boxes are added, changed or removed. The cursor fields
 * hold configurable cursors, and the move and resize cursors default to images loaded once per
 * class.
 */
package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.container.ContainerEditor;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.resources.EDFAnchor;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.Painter;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class InputHandler extends BeanObject {

  public final static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  public final static Cursor TEXT_CURSOR = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

  /**
   * Loaded once when the class initialises; each is null when running headless or when loading the
   * image throws IOException, so instance defaults may be null.
   */
  private static final Cursor defaultMoveCursor = getCursor("move.png", 11, 11, "moveCursor");
  private static final Cursor defaultResizeSWCursor = getCursor("resizeSW.png", 8, 8, "resizeSWCursor");
  private static final Cursor defaultResizeSECursor = getCursor("resizeSE.png", 8, 8, "resizeSECursor");

  private EditorComponent component;
  private PSVIDocumentImplExt document;
  private DocumentListener documentListener;
  /**
   * The four select cursors have no default and stay null until a setter is called.
   */
  private Cursor selectLeftCursor;
  private Cursor selectRightCursor;
  private Cursor selectUpCursor;
  private Cursor selectDownCursor;
  private Cursor moveCursor = defaultMoveCursor;
  private Cursor resizeSWCursor = defaultResizeSWCursor;
  private Cursor resizeSECursor = defaultResizeSECursor;
  private ViewportBoxListListener viewportBoxListListener;
  /**
   * Copied into each TableEditor only when that editor is created, so changing it later leaves
   * existing table editors as they were.
   */
  private boolean tableCellHeightEditable = true;
  private Painter painter = new Painter();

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
   * Does nothing when the component is unchanged. The old document is reset to null, which fires a
   * "document" change, before the new component's document is adopted, so listeners see two
   * changes when switching.
   */
  public final void setComponent(EditorComponent component) {
    if (!SystemToolkit.objectEquals(component, this.component)) {
      EditorComponent oldComponent = this.component;
      if (oldComponent != null) {
        oldComponent.removePropertyChangeListener("document", documentListener);
        documentListener = null;
        updateDocument(null);

        oldComponent.getViewportBoxList().removeListener(viewportBoxListListener);
        // Must run before the field is reassigned below, because detaching removes editors through
        // getComponent(), which still returns the old component at this point.
        viewportBoxListListener.detachAllEditors();
        viewportBoxListListener = null;
      }
      this.component = component;
      if (component != null) {
        // The current document is read before the listener is registered, so later "document"
        // events only bring it up to date.
        updateDocument(component.getDocument());
        documentListener = new DocumentListener();
        component.addPropertyChangeListener("document", documentListener);

        viewportBoxListListener = new ViewportBoxListListener();
        component.getViewportBoxList().addListener(viewportBoxListListener);
      }
      firePropertyChange("component", oldComponent, component);
    }
  }

  public final EditorComponent getComponent() {
    return component;
  }

  /**
   * Casts to PSVIDocumentImplExt, so any other non-null Document type throws ClassCastException
   * here.
   */
  private void updateDocument(Document document) {
    if (!SystemToolkit.objectEquals(document, this.document)) {
      PSVIDocumentImplExt oldDocument = this.document;
      this.document = (PSVIDocumentImplExt)document;
      firePropertyChange("document", oldDocument, document);
    }
  }

  public final Document getDocument() {
    return document;
  }

  /**
   * Silently does nothing when no component is bound, as the other cursor and caret accessors
   * below do.
   */
  public void setCursor(Cursor cursor) {
    if (component != null)
      component.setCursor(cursor);
  }

  public void setCursorLater(Cursor cursor) {
    if (component != null)
      component.setCursorLater(cursor);
  }

  public Cursor getCursor() {
    if (component != null)
      return component.getCursor();
    else
      return null;
  }

  public Caret getCaret() {
    if (component != null) {
      return component.getCaret();
    }
    return null;
  }

  public Painter getPainter() {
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
   * Returns null instead of a cursor when headless or when the image cannot be read.
   */
  protected static Cursor getCursor(String fileName, int x, int y, String name) {
    try {
      if (SystemToolkit.isHeadless()) return null;
      return ResourceToolkit.getCustomCursor(URLToolkit.getResource(EDFAnchor.class, fileName), x, y, name);
    }
    catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  final class DocumentListener implements PropertyChangeListener {

    /**
     * Ignores the event values and re-reads the component's current document.
     */
    public void propertyChange(PropertyChangeEvent evt) {
      updateDocument(component.getDocument());
    }

  }

  final class ViewportBoxListListener implements ViewportBoxListener {

    /**
     * Maps each BlockBox to the BoxViewEditor attached for it; boxes that got no editor have no
     * entry.
     */
    private HashMap editors = new HashMap();

    public void boxAdded(BlockBox box) {
      attachEditor(box);
    }

    /**
     * A box with no editor gets a new attempt, so a box that earlier qualified for none is checked
     * again. Replaced-element editors are rebuilt once the box stops being a block with inline
     * formatting. Table editors are rebuilt once table formatting is gone and the box is not
     * restricted. Paragraph and container editors are always rebuilt, and any other editor is
     * updated in place.
     */
    public void boxChanged(BlockBox box) {
      Object editor = editors.get(box);
      if (editor == null) {
        attachEditor(box);
      }
      else if (editor instanceof ReplacedElementEditor && (
          !box.isBlock()
          || !box.isInlineFormattingContext())) {
        detachEditor(box);
        attachEditor(box);
      }
      else if (editor instanceof TableEditor
          && !box.isTableFormattingContext()
          && !isRestricted(box)) {
        detachEditor(box);
        attachEditor(box);
      }
      else if (editor instanceof ParagraphEditor) {
        detachEditor(box);
        attachEditor(box);
      }
      else if (editor instanceof ContainerEditor) {
        detachEditor(box);
        attachEditor(box);
      }
      else {
        ((BoxViewEditor)editor).update();
      }
    }

    public void boxRemoved(BlockBox box) {
      detachEditor(box);
    }

    /**
     * A box counts as restricted when the editor kit restricts its node for NO_FORMATTING; such
     * boxes get neither a table nor a container editor.
     */
    private boolean isRestricted(BlockBox box) {
      Node node = box.getNode();
      XMLEditorKit editorKit = component.getEditorKit();
      return editorKit.isRestrictedNode(node, false, RestrictionSet.NO_FORMATTING);
    }

    /**
     * The checks run in order: table, then paragraph, then container. For example, a restricted
     * box with table formatting skips the table editor and can still become a paragraph editor if
     * it is an editable inline block. The method returns null when there is no component, no box,
     * no formatter or no match.
     */
    private BoxViewEditor createEditor(BlockBox box) {
      if (component == null || box == null) {
        return null;
      }
      else {
        if (box.getFormatter() != null) {
          if (box.isTableFormattingContext() && !isRestricted(box)) {
            TableEditor editor = new TableEditor(InputHandler.this, box);
            editor.setTableCellHeightEditable(tableCellHeightEditable);
            return editor;
          }
          else if (box.isInlineFormattingContext() && box.isBlock() && box.hasEditableContent()) {
            return new ParagraphEditor(InputHandler.this, box);
          }
          else {
            XMLEditorKit editorKit = component.getEditorKit();
            if (editorKit != null && editorKit.isContainer(box.getNode())
                && box.isBlockFormattingContext() && !isRestricted(box)) {
              return new ContainerEditor(InputHandler.this, box);
            }
          }
        }
      }
      return null;
    }

    /**
     * The editor is added to the component's list, initialised and updated before it is recorded
     * in the map; a null editor leaves the box unmapped.
     */
    private void attachEditor(BlockBox box) {
      if (box instanceof BlockBox) {
        BoxViewEditor editor = createEditor(box);
        if (editor != null) {
          getComponent().getBoxViewEditorList().addEditor(editor);
          editor.init();
          editor.update();
          editors.put(box, editor);
        }
      }
    }

    private void detachAllEditors() {
      // The keys are copied first because detachEditor removes entries from the map and would
      // otherwise disturb the iteration.
      Object[] boxes = editors.keySet().toArray();
      for (int i = 0; i < boxes.length; i++) {
        detachEditor((BlockBox)boxes[i]);
      }
    }

    /**
     * Removes the editor from the map and from the component's list before releasing it; a box
     * with no editor is ignored.
     */
    private void detachEditor(BlockBox box) {
      Object editor = editors.remove(box);
      if (editor != null) {
        getComponent().getBoxViewEditorList().removeEditor((BoxViewEditor)editor);
        ((BoxViewEditor)editor).release();
      }
    }
  }

}
