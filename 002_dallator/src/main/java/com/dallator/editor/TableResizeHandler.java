/*
 * Base for draggable handles that resize a table by rewriting CSS on the table element. On press
 * it records the unzoomed start point, the table's content size, border-box width, first-row
 * heights and margins, and opens a named undoable edit. On each drag step, with the view root's
 * auto-update off, it undoes every change made since the press. It then calls the subclass's
 * applyResize with the total offset from the start, so steps never add up. Release closes the
 * edit, leaving the whole drag as one undo step.
 */
package com.dallator.editor;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.css.CssUtil;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.DocumentState;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.layout.WidthResolver;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

abstract class TableResizeHandler extends InteractiveRegion {
  
  private final static boolean ALLOW_DRAG_OUTSIDE = false;
  private final static boolean SHOW_HANDLE_HINT = true;
  private final static String RESIZE_UNDO_NAME = "Table Resize";
  private final static String LEFT_PROP = "left";
  private final static String MARGIN_RIGHT_PROP = "margin-right";
  private final static String MARGIN_LEFT_PROP = "margin-left";
  protected final static String WIDTH_PROP = "width";
  protected final static String HEIGHT_PROP = "height";
  private final static String RIGHT_PROP = "right";
  private final static String ALIGN_PROP = "align";
  
  /**
   * Document state captured when the drag starts; null before the first press and after release.
   */
  private DocumentState undoState = null;
  
  /** Table BoxView corresponding to table */
  private BoxView box;
  /** Table node */
  private Node node;
  /**
   * Unzoomed pointer position at press; drag offsets are measured from it.
   */
  private int startX = 0;
  private int startY = 0;
  /**
   * Holds the content width in pixels at press, as set in onMousePressed.
   */
  private int widthDelta = 0;
  private int totalHeight = 0;
  /**
   * Border-box width at press, in pixels; applyLeftColumnSize uses it to cap how far the left
   * margin may grow.
   */
  private int fixedOffset = 0;
  /**
   * Margins at press, in pixels; for captioned tables they come from the caption container.
   */
  private int marginLeft = 0;
  private int marginRight = 0;
  
  /**
   * Row heights at press. containerWidth is the containing block's padding-box width, read once at
   * construction and not refreshed per drag.
   */
  private float[] rowHeights;
  private int containerWidth;
  
  /**
   * Reads the containing block and node once here, so the box must already be laid out. The handle
   * is tinted half-transparent cyan.
   */
  public TableResizeHandler(InputHandler ih, int x, int y, int width, int height,
                            BoxView box, Cursor cursor) {
    super(ih, x, y, width, height, cursor);
    this.box = box;
    containerWidth = box.getContainingBlockBox().getPaddingBoxWidth();
    node = box.getNodeOrAnonymousNode();
    setColor(new Color(0,0.75f,0.75f,0.5f));
  }
  
  @Override
  public void onMousePressed(MouseEvent e) {
    // Removing the zoom keeps the start point and later drag positions in the same document pixel
    // space.
    int x = getZoomedX(e);
    int y = getZoomedY(e);
    startX = x;
    startY = y;
    BoxView box = getBox();
    setWidthDelta(toPixels(box.getContentRectangle().width));
    setTotalHeight(toPixels(box.getContentRectangle().height));
    setFixedOffset(toPixels(computeWidth(box)));
    rowHeights = computeRowHeights(box);
    
    // Captioned tables take their margins from the anonymous caption container
    if(box.isCaptionedContent()) {
      // Walks up to the nearest anonymous caption container; if none is found, the table's own
      // margins are used. Only the two margins read below come from this box.
      BoxView caption = (BoxView) box.getParent();
      while(caption!=null && !caption.isAnonymousCaptionContainer()) {
        caption = (BoxView) caption.getParent();
      }
      if(caption!=null) {
        box = caption;
      }
    }
    marginLeft = toPixels(box.getMarginLeftValue());
    marginRight = toPixels(box.getMarginRightValue());
    // Opened after all measurements, so the captured state is the table as it was before this
    // drag.
    setUndoState(beginUndoableEdit(RESIZE_UNDO_NAME));
    onResizeStarted(e);
  }
  
  /**
   * WidthResolver writes into r, and only r[0] is read. The left and right border widths are added
   * to it, so a resolved width of 400 with 1-pixel borders gives 402.
   */
  private int computeWidth(BoxView box) {
    int[] r = new int[3];
    WidthResolver.resolveWidths(box, r,
        true, false, false, box.getContainingBlockBox().getMarginBoxWidth());
    return r[0] + (box.getBorderEdge().left.getWidth()+box.getBorderEdge().right.getWidth());
  }
  
  /**
   * The array length is the layout's column count. Rows fill it in order until either rows or
   * slots run out, and unused slots stay 0.
   */
  private float[] computeRowHeights(BoxView box) {
    TableLayout layout = box.getTableData();
    int sz = layout.getColumnCount();
    float[] result = new float[sz];
    TableRowBoxView row = layout.getFirstRow();
    for(int i=0; row!=null && i<sz; row=row.getNextRow(),i++) {
      result[i] = row.getHeight();
    }
    return result;
  }
  
  @Override
  public void onMouseReleased(MouseEvent e) {
    // Ends the edit opened at press, so every step of the drag undoes together.
    getEditor().getDocument().getUndoableEditManager().endUndoableEdit();
    undoState = null;
    onResizeFinished(e);
  }
  
  @Override
  public void onMouseDragged(MouseEvent e) {
    final int x = getZoomedX(e);
    final int y = getZoomedY(e);
    resizeTable(x, y);
  }

  protected void onResizeStarted(MouseEvent e) {
    // empty
  }
  
  protected void onResizeFinished(MouseEvent e) {
    // empty
  }
  
  /**
   * Receives the total offset from the press point, not the movement since the last event; the
   * changes from earlier steps have already been undone.
   */
  protected abstract void applyResize(int deltaX, int deltaY);

  private void resizeTable(int x, int y) {
    ViewRoot vr = getEditor().getViewRoot();
    // setAutoUpdate returns the previous setting. The finally block turns updating back on only if
    // it was on before, even when applyResize throws.
    boolean prevAutoUpdate = false;
    if(vr!=null) {
      prevAutoUpdate = vr.setAutoUpdate(false);
    }
    try {
      DocumentState edit = getUndoState();
      // Revert the changes of the previous drag step
      if(edit != getEditor().getDocument().getUndoableEditManager().getCurrentDocumentState()) {
        edit.undoAllFollowing();
      }
      applyResize(x-getStartX(), y-getStartY());
      // The table is marked as resized on every step, both as an attribute and as a marked
      // property with the same name and value.
      String marker = "ro-table-resized";
      DomUtil.setAttribute(getNode(), marker, marker, true);
      DomUtil.markProperty(getNode(), marker, true);
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      if(prevAutoUpdate) {
        vr.setAutoUpdate(true);
      }
    }
  }
  
  /**
   * Moves the left edge: the width shrinks by deltaW while the margin written from startA grows by
   * it. A drag past a positive startA stops at margin 0, and with startA at 0 or below only
   * positive deltas proceed. The total is capped to fit containerWidth. For example, container
   * 600, fixedOffset 400, startA 50, startB 50 and deltaW 150 gives 650, which exceeds 600, so
   * deltaW becomes 100.
   */
  protected void applyLeftColumnSize(Node table, XMLEditorKit editorKit, int tableW,
                                     int deltaW, int startA, int startB) {
    if(table!=null) {
      if(startA>0) {
        if(deltaW<0 && deltaW+startA<0) {
          deltaW = -startA;
        }
      } else if(deltaW<=0) {
        return;
      }
      short unit = findEditorKit().getTableConfig().getWidthUnit();
      if(startA+startB+deltaW+fixedOffset>containerWidth) {
        deltaW = containerWidth-fixedOffset-startB-startA;
      }
      DomUtil.markProperty(table, ALIGN_PROP, true);
      DomUtil.markProperty(table, WIDTH_PROP, true);
      float newW = toCssLength(tableW-deltaW, tableW, unit);
      float newMarginB = toPixelMargin(startB, tableW, unit);
      DomUtil.setProperty(table, WIDTH_PROP, formatCssValue(newW, unit), null);
      DomUtil.setProperty(table, MARGIN_RIGHT_PROP, 
                formatCssValue(newMarginB, CSSPrimitiveValue.CSS_PX), null);
      // Left-floated and non-floated tables get the new left margin; a right-floated table has its
      // left margin removed instead.
      if(editorKit.isLeftFloated(table)) {
        float newMarginA = toPixelMargin(startA+deltaW, tableW, unit);
        DomUtil.setProperty(table, MARGIN_LEFT_PROP,
                  formatCssValue(newMarginA, CSSPrimitiveValue.CSS_PX), null);
      } else if(editorKit.isRightFloated(table)) {
        DomUtil.removeProperty(table, MARGIN_LEFT_PROP);        
      } else {
        float newMarginA = toPixelMargin(startA+deltaW, tableW, unit);
        DomUtil.setProperty(table, MARGIN_LEFT_PROP,
                  formatCssValue(newMarginA, CSSPrimitiveValue.CSS_PX), null);        
      }
    }
  }
  
  /**
   * Mirror of the left case for the right edge: the width grows by deltaW and the margin written
   * from startB shrinks by it, while startA stays as the left margin. For example, startB 30 with
   * deltaW 50 clamps deltaW to 30, giving width plus 30 and margin-right 0. With startB at 0 or
   * below, positive deltas return early.
   */
  protected void applyRightColumnSize(Node table, XMLEditorKit editorKit, int tableW,
                                      int deltaW, int startA, int startB) {
    if(table!=null) {
      if(startB>0) {
        if(startB-deltaW<0) {
          deltaW = startB;
        }
      } else if(deltaW>0) {
        return;
      }
      short unit = findEditorKit().getTableConfig().getWidthUnit();
       DomUtil.markProperty(table, ALIGN_PROP, true);
       DomUtil.markProperty(table, WIDTH_PROP, true);
       float newW = toCssLength(tableW+deltaW, tableW, unit);
       float newMarginA = toPixelMargin(startA, tableW, unit);
       DomUtil.setProperty(table, WIDTH_PROP, formatCssValue(newW, unit), null);
       DomUtil.setProperty(table, MARGIN_LEFT_PROP,
                 formatCssValue(newMarginA, CSSPrimitiveValue.CSS_PX), null);
       // A left-floated table loses its right margin; otherwise the reduced right margin is
       // written.
       if(editorKit.isLeftFloated(table)) { 
         DomUtil.removeProperty(table, MARGIN_RIGHT_PROP);
       } else if(editorKit.isRightFloated(table)) {
         float newMarginB = toPixelMargin(startB-deltaW, tableW, unit);
         DomUtil.setProperty(table, MARGIN_RIGHT_PROP,
                   formatCssValue(newMarginB, CSSPrimitiveValue.CSS_PX), null);
       } else {
         float newMarginB = toPixelMargin(startB-deltaW, tableW, unit);
         DomUtil.setProperty(table, MARGIN_RIGHT_PROP,
                   formatCssValue(newMarginB, CSSPrimitiveValue.CSS_PX), null);
       }
    }
  }
  
  /**
   * Resizes the rows of the given table.
   * 
   * @param table
   * table element
   * @param editorKit
   * editor kit
   * @param tableHeight
   * table height
   * @param deltaHeight
   * change in pixel
   */
  protected void applyHeight(Node table, XMLEditorKit editorKit, int tableHeight, int deltaHeight) {
    if(table!=null) {
      // Heights use their own configured unit, separate from the width unit.
      short unit = findEditorKit().getTableConfig().getHeightUnit();
      DomUtil.markProperty(table, HEIGHT_PROP, true);
      // With the table height auto and the cell heights removed, the row heights written next
      // decide the table's height.
      DomUtil.setProperty(table, HEIGHT_PROP, "auto", null);
      // Reset cell heights
      TableToolkit kit = editorKit.getTableToolkit();
      resetCellHeights(table, kit);
      applyScaledRowHeights(deltaHeight, table, kit, rowHeights, unit);
    }
  }
  
  private void resetCellHeights(Node table, TableToolkit kit) {
    Node row = kit.getFirstRow(table);
    while(row!=null) {
      Node cell = kit.getFirstCell(row);
      while(cell!=null) {
        DomUtil.markProperty(cell, HEIGHT_PROP, true);
        DomUtil.removeProperty(cell, HEIGHT_PROP);
        cell = kit.getNextCell(cell);
      }
      row = kit.getNextRow(row);
    }
  }
  
  // Distributes the height change among the rows in proportion to their previous heights
  private void applyScaledRowHeights(int deltaHeight, Node table, TableToolkit kit, float[] heights,
                                     short unit) {
    Node row = kit.getFirstRow(table);
    int i=0;
    for(; row!=null && i<heights.length; row=kit.getNextRow(row), i++) {
      // For example, rows of 20 and 60 with totalHeight 80 and deltaHeight 40 become 30 and 90.
      // Heights never drop below 0, and rows past the array length keep their current height.
      float percent = heights[i]/totalHeight;
      float newHeight =
          Math.max(0.0f, heights[i] + (deltaHeight * percent));
      DomUtil.markProperty(row, HEIGHT_PROP, true);
      DomUtil.setProperty(row, HEIGHT_PROP, formatCssValue(newHeight, unit), null);
    }
  }
  
  /**
   * Maps a pixel size into the given CSS unit.
   * 
   * @param deltaW
   * The size in pixels
   * @param width
   * The width of the table in pixels
   * @param unit
   * The desired result unit
   * @return The rounded CSS value
   */
  private float toCssLength(float deltaW, float width, short unit) {
    if(unit==CSSPrimitiveValue.CSS_PERCENTAGE) {
      // Percentages are computed from the full table width
      return toCssUnits(width, width, unit);
    } else {
      // Only non-percentage units use the deltaW argument.
      return toCssUnits(deltaW, width, unit);
    }    
  }

  private float toCssValue(float deltaW, float width, short unit) {
    return toCssUnits(deltaW, width, unit);
  }
  
  /**
   * Returns pixels, not the target unit. For percentages the pixel size is kept, floored at 0.
   * Otherwise it is converted to the unit and rounded, then converted back to pixels and rounded
   * again, so margins snap to whole values of the configured unit.
   */
  private float toPixelMargin(float pixelSize, float width, short unit) {
    float result = toCssUnits(pixelSize, width, unit);
    if(unit==CSSPrimitiveValue.CSS_PERCENTAGE) {
      return Math.max(0.0f, pixelSize);
    } else {
      return Math.max(0, Math.round(CSSUnitConversion.convertUnit(
        result, unit, CSSPrimitiveValue.CSS_PX, 
        getEditor().getViewRoot().getCssPixelResolution())));
    }
  }
  
  /**
   * Appends CssUtil's suffix for the unit to the float's string form, so 25 is written as 25.0
   * followed by that suffix.
   */
  private String formatCssValue(float val, short unit) {
    return val + CssUtil.unitSuffix(unit);
  }
  
  /**
   * Percentages are taken of width and rounded, so 150 of 600 gives 25. Other units are converted
   * from pixels at the view root's CSS pixel resolution, then rounded and floored at 0.
   */
  private float toCssUnits(float deltaW, float width, short unit) {
    ViewRoot vr = getEditor().getViewRoot();
    int res = vr.getCssPixelResolution();
    if(unit==CSSPrimitiveValue.CSS_PERCENTAGE) {
      return Math.round(100.0 * deltaW / width);
    } else {
      return Math.max(0, Math.round(CSSUnitConversion.convertUnit(
          deltaW, CSSPrimitiveValue.CSS_PX, unit, res)));
    }
  }
  
  protected int getZoomedX(MouseEvent e) {
    // Rounds to whole pixels after removing the editor's zoom.
    return Math.round(getEditor().removeZoom(e.getX()));
  }

  protected int getZoomedY(MouseEvent e) {
    return Math.round(getEditor().removeZoom(e.getY()));
  }
  
  protected int toPixels(float value) {
    // Converts a CSS value to pixels through the view root and rounds to a whole pixel.
    return Math.round(getEditor().getViewRoot().getCssPixel(value));
  }

  protected DocumentState beginUndoableEdit(String name) {
    // Closes any pending edit first so earlier changes are not merged into this one, and uses the
    // same name for presentation, undo and redo. Returns null if the editor, document or manager
    // is missing.
    ComponentHost editor = getEditor();
    if(editor!=null) {
      PSVIDocumentImplExt document = editor.getDocument();
      if(document!=null) {
        UndoableEditManager manager = document.getUndoableEditManager();
        if(manager!=null) {
          manager.endUndoableEdit();
          manager.setPresentationName(name);
          manager.setUndoPresentationName(name);
          manager.setRedoPresentationName(name);
          return manager.getCurrentDocumentState();
        }
      }
    }
    return null;
  }
  
  protected DocumentState getUndoState() {
    return undoState;
  }
  
  public BoxView getBox() {
    return box;
  }
  
  public int getStartX() {
    return startX;
  }
  
  public int getStartY() {
    return startY;
  }
  
  public int getWidthDelta() {
    return widthDelta;
  }
  
  public int getTotalHeight() {
    return totalHeight;
  }
  
  public Node getNode() {
    return node;
  }
  
  public int getFixedOffset() {
    return fixedOffset;
  }
  
  public int getMarginLeft() {
    return marginLeft;
  }

  public int getMarginRight() {
    return marginRight;
  }
  
  protected void setUndoState(DocumentState undoState) {
    this.undoState = undoState;
  }
  
  protected void setWidthDelta(int widthDelta) {
    this.widthDelta = widthDelta;
  }
  
  protected void setFixedOffset(int fixedOffset) {
    this.fixedOffset = fixedOffset;
  }
  
  protected void setTotalHeight(int totalHeight) {
    this.totalHeight = totalHeight;
  }
  
}
