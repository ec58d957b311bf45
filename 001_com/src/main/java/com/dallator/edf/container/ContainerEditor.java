/*
 * Edits one container box in the view. When the component is enabled and editable, and the
 * container grid is switched on, it draws a dashed black-and-white outline around the content box.
 * On every update it places two resize handles just outside the left and right content edges.
 * Dragging a handle rewrites the node's inline margin-left or margin-right CSS and removes its
 * width attribute, so the width changes through the margins. Pressing a handle opens an undo group
 * and records the document state. Each drag step rolls the document back to that state and applies
 * the new margins from the values measured at the press, so drag events do not add up. Releasing
 * the handle commits the group.
 */
package com.dallator.edf.container;

import com.dallator.edf.BoxViewEditor;
import com.dallator.edf.CursorBox;
import com.dallator.edf.InputHandler;
import com.dallator.edf.EditorComponent;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.DocumentState;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;

import org.w3c.dom.Node;

public class ContainerEditor extends BoxViewEditor {

  /**
   * Both strokes use 4px dashes, with phase 0 and phase 4, so the white dashes fill the gaps
   * between the black ones and the outline shows on light and dark backgrounds alike.
   */
  private static final BasicStroke dashStroke = new BasicStroke(
      1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 4.0f }, 0.0f);
  private static final BasicStroke dashStrokeOffset = new BasicStroke(
      1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 4.0f }, 4.0f);

  /**
   * Width in pixels of each resize handle strip.
   */
  private static final int handleWidth = 10;


  public ContainerEditor(InputHandler inputHandler, BlockBox boxView) {
    super(boxView, inputHandler);
    setPaintBorderRectangle(true);
  }

  public void init() {
    super.init();
  }

  /**
   * Handles are rebuilt on every update so they follow the current content box.
   */
  public void update() {
    super.update();
    addResizeHandles();
  }

  public void release() {
    super.release();
  }

  /**
   * Nothing is painted unless the component is editable and enabled and its container grid is
   * shown.
   */
  public void paint(Graphics2D g) {
    EditorComponent component = getComponent();
    if (component.isEditable() && component.isEnabled()) {
      if (component.getShowContainerGrid()) {
        super.paint(g);
      }
    }
  }

  /**
   * Paints a dotted rectangle indicating the border of the content.
   * @param g the graphics device
   * @param content the content rectangle
   */
  protected void paintBorderRectangle(Graphics2D g, Rectangle content) {
    // Half-pixel offsets centre the 1px lines on pixel rows; width and height end up holding the
    // right and bottom coordinates. For x=10, y=20, w=100, h=50 the lines run from 10.5 to 109.5
    // across and from 20.5 to 69.5 down.
    float x = (float) content.x + 0.5f;
    float y = (float) content.y + 0.5f;
    float width = (float) content.x - 0.5f;
    float height = (float) content.y - 0.5f;
    width += (float) content.width;
    height += (float) content.height;
    Line2D.Float top = new Line2D.Float(x, y, width, y);
    Line2D.Float bottom = new Line2D.Float(x, height, width, height);
    Line2D.Float left = new Line2D.Float(x, y, x, height);
    Line2D.Float right = new Line2D.Float(width, y, width, height);
    drawOutline(g, top);
    drawOutline(g, bottom);
    drawOutline(g, left);
    drawOutline(g, right);
  }

  /**
   * Draws the shape twice, black with the first dash phase and then white with the offset phase.
   */
  private void drawOutline(Graphics2D g, Shape shape) {
    g.setStroke(dashStroke);
    g.setColor(Color.BLACK);
    g.draw(shape);
    g.setStroke(dashStrokeOffset);
    g.setColor(Color.WHITE);
    g.draw(shape);
  }

  /**
   * Old cursor boxes are removed first so repeated updates do not pile up handles; new ones are
   * added only when the container toolkit has editors enabled.
   */
  private void addResizeHandles() {
    removeAllCursorBoxes();
    if (getComponent().isEnabled() && getComponent().isEditable() && getComponent().getEditorKit().getContainerToolkit().getEditorsEnabled()) {
      Rectangle contentBounds = getBoxView().getContentBox().toRectangle();
      // The left handle covers x-10 to x-1 and the right starts at x+width-1; for x=10 and
      // width=100 that gives 0 to 9 and 109 to 118, each the full content height.
      ResizeTableBottomLeft resizeTableBottomLeft = new ResizeTableBottomLeft(getInputHandler(), contentBounds.x-handleWidth, contentBounds.y, handleWidth, contentBounds.height, getBoxView(), Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
      ResizeTableBottomRight resizeTableBottomRight = new ResizeTableBottomRight(getInputHandler(), contentBounds.x+contentBounds.width-1, contentBounds.y, handleWidth, contentBounds.height, getBoxView(), Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
      addCursorBox(resizeTableBottomLeft);
      addCursorBox(resizeTableBottomRight);
    }
  }

  /**
   * Values at or below min become 0, and negatives are clamped to 0: (3,0) gives "3px", while
   * (0,0) and (-5,0) give "0px".
   */
  private String toPixelValue(int value, int min) {
    if (value <= min)
      value = 0;
    return Math.max(value, 0) + "px";
  }

  /**
   * Commits any open group first so the resize forms its own undo step, names it, and returns the
   * state used by resizeTo to roll back; returns null when there is no component, document or
   * manager.
   */
  private DocumentState beginUndoableEdit(String type) {
    EditorComponent component = getComponent();
    if (component != null) {
      PSVIDocumentImplExt document = component.getDocument();
      if (document != null) {
        UndoableEditManager undoableEditManager = document.getUndoableEditManager();
        if (undoableEditManager != null) {
          undoableEditManager.commitGroup();
          undoableEditManager.setPresentationName(type);
          undoableEditManager.setUndoName(type);
          undoableEditManager.setRedoName(type);
          return undoableEditManager.getDocumentState();
        }
      }
    }
    return null;
  }

  /**
   * Base class for a resize handle. It records the table geometry and the press point, turns mouse
   * positions into unzoomed coordinates, and passes the offset from the press point to
   * updateInternal.
   */
  private abstract class ResizeCursorBox extends CursorBox {

    private BlockBox tableView = null;
    private Node tableNode = null;

    /**
     * Press position in unzoomed coordinates, subtracted from each drag position.
     */
    private int mouseX = 0;
    private int mouseY = 0;

    /**
     * Geometry measured at the press; subclasses compute new margins from these values, not from
     * the current ones.
     */
    private int tableWidth = 0;
    private int tableMinWidth = 0;
    private int tableHeight = 0;
    private int tableMarginLeft = 0;
    private int tableMarginRight = 0;

    /**
     * Document state at the press, the point each drag step rolls back to.
     */
    private DocumentState undoState = null;

    /**
    * Creates a new cursor box.
    * @param x the box's position
    * @param y the box's position
    * @param width the box's size
    * @param height the box's size
    */
    public ResizeCursorBox(InputHandler inputHandler, int x, int y, int width, int height, BlockBox view, Cursor cursor) {
      super(inputHandler, x, y, width, height, cursor);
      this.tableView = view;
      this.tableNode = view.getNodeOrAnonymousNode();
    }

    public Node getNode() {
      return tableNode;
    }

    public int getMouseX() {
      return mouseX;
    }

    public int getMouseY() {
      return mouseY;
    }

    public int getTableWidth() {
      return tableWidth;
    }

    public int getTableMinWidth() {
      return tableMinWidth;
    }

    public int getTableHeight() {
      return tableHeight;
    }

    public int getTableMarginLeft() {
      return tableMarginLeft;
    }

    public int getTableMarginRight() {
      return tableMarginRight;
    }

    /** Starts a resize and records the initial table geometry and mouse position. */
    public void mousePressed(MouseEvent e) {
      undoState = beginUndoableEdit("Container Resize");
      tableWidth = tableView.getContentBox().toRectangle().width;
      tableHeight = tableView.getContentBox().toRectangle().height;
      tableMarginLeft = Math.round(tableView.getMarginLeft());
      tableMarginRight = Math.round(tableView.getMarginRight());
      mouseX = e.getX();
      mouseY = e.getY();
      // Removes zoom so the offset is in the same pixels as the CSS margins written later;
      // mouseDragged converts the same way.
      int x = Math.round(getComponent().removeZoom(e.getX()));
      int y = Math.round(getComponent().removeZoom(e.getY()));
      mouseX = x;
      mouseY = y;
    }

    /** Resizes the table. */
    public void mouseDragged(MouseEvent e) {
      resizeTo(Math.round(getComponent().removeZoom(e.getX())), Math.round(getComponent().removeZoom(e.getY())));
    }

    /** Ends the undoable edit of the resize. */
    public void mouseReleased(MouseEvent e) {
      // Closes the group so the whole drag undoes in a single step.
      getComponent().getDocument().getUndoableEditManager().commitGroup();
      undoState = null;
    }

    protected abstract void updateInternal(int dx, int dy);

    /**
     * setAutoUpdate(false) returns a flag that is kept, and auto update is switched back on only
     * when that flag is true, so an earlier disabled setting stays as it was.
     */
    private void resizeTo(int x, int y) {
      ViewRoot root = getComponent().getViewRoot();
      boolean autoUpdate = false;
      if (root != null) {
        autoUpdate = root.setAutoUpdate(false);
      }
      try {
        // If anything changed since the press, for example margin-left:30px from an earlier drag
        // event, undoAll returns to the press state so this step starts from the original margins.
        if (undoState != getComponent().getDocument().getUndoableEditManager().getDocumentState()) {
          undoState.undoAll();
        }
        updateInternal(x-mouseX, y-mouseY);
      } catch (Throwable th) {
        th.printStackTrace();
      } finally {
        if (autoUpdate) {
          root.setAutoUpdate(true);
        }
      }
    }

  }

  private class ResizeTableBottomLeft extends ResizeCursorBox {

    public ResizeTableBottomLeft(InputHandler inputHandler, int x, int y, int width, int height, BlockBox view, Cursor cursor) {
      super(inputHandler, x, y, width, height, view, cursor);
    }

    /**
     * Dragging the left handle right by 20 from a 50px left margin gives 70px, which narrows the
     * content; a result of 4 or less snaps to 0. The right margin is pinned to its measured value,
     * and a right-floated node loses its inline margin-left.
     */
    protected void updateInternal(int dx, int dy) {
      Node node = getNode();
      if (node != null) {
        int marginLeft = getTableMarginLeft()+dx;
        if (marginLeft <= 4)
          marginLeft = 0;
        // Drops the width attribute so that only the margins written below set the size.
        DOMToolkit.removeAttribute(node, "width", true);
        DOMToolkit.setCSSInlineProperty(node, "margin-right", toPixelValue(getTableMarginRight(), 0), null);
        if (getEditorKit().isLeftFloated(node)) {
          DOMToolkit.setCSSInlineProperty(node, "margin-left", toPixelValue(marginLeft, 0), null);
        } else if (getEditorKit().isRightFloated(node)) {
          DOMToolkit.removeCSSInlineProperty(node, "margin-left");
        } else {
          DOMToolkit.setCSSInlineProperty(node, "margin-left", toPixelValue(marginLeft, 0), null);
        }
      }
    }

  }

  private class ResizeTableBottomRight extends ResizeCursorBox {

    public ResizeTableBottomRight(InputHandler inputHandler, int x, int y, int width, int height, BlockBox view, Cursor cursor) {
      super(inputHandler, x, y, width, height, view, cursor);
    }

    /**
     * The offset is subtracted, so dragging right by 20 from a 50px right margin gives 30px and
     * widens the content; a result of 4 or less snaps to 0. The left margin is pinned to its
     * measured value, and a left-floated node loses its inline margin-right.
     */
    protected void updateInternal(int dx, int dy) {
      Node node = getNode();
      if (node != null) {
        int marginRight = getTableMarginRight() - dx;
        if (marginRight <= 4)
          marginRight = 0;
        DOMToolkit.removeAttribute(node, "width", true);
        DOMToolkit.setCSSInlineProperty(node, "margin-left", toPixelValue(getTableMarginLeft(), 0), null);
        if (getEditorKit().isLeftFloated(node)) {
          DOMToolkit.removeCSSInlineProperty(node, "margin-right");
        } else if (getEditorKit().isRightFloated(node)) {
          DOMToolkit.setCSSInlineProperty(node, "margin-right", toPixelValue(marginRight, 0), null);
        } else {
          DOMToolkit.setCSSInlineProperty(node, "margin-right", toPixelValue(marginRight, 0), null);
        }
      }
    }

  }

}
