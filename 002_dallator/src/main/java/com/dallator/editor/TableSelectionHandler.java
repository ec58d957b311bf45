/*
 * Builds and positions the mouse handles that appear around a table box in the XML editor, for
 * selecting rows or columns and for resizing the table, its columns and its rows.
 * updateTableSelection clears the overlays, checks that the editor is enabled and editable and
 * that the box is a table with a border edge, and then adds handle regions. The positions come
 * from the rectangle helpers, which read the box's border and padding rectangles and the
 * TableLayout spacing. Each inner handle class turns mouse input into caret selections or resize
 * calls. The resize handles share tableConfig, which is read once from the editor kit.
 */
package com.dallator.editor;

import com.dallator.edf.tables.TableConfig;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;
import com.dallator.xml.core.view.css.tablelayout2.ColumnGrid;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

/**
 * A handler that manages the display of selection and resize handles for a
 * selected table.
 */
public class TableSelectionHandler
    extends BoxHighlighter
{

  /**
   * Fetched from the editor kit in the constructor and handed to every measure and apply call that
   * the cell resize handles make on drag and on release.
   */
  private TableConfig tableConfig = null;

  /**
   * Gates only the row height handles in addCellResizeHandles; the selection, corner, width and
   * column handles are added whatever its value.
   */
  private boolean     enabled     = true;

  public TableSelectionHandler(InputHandler handler, BoxView box)

  {
    super(box, handler);
    tableConfig = handler.getComponent().getEditorKit().getTableConfig();
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  @Override
  public void onInstall()
  {
    super.onInstall();
    } // onInstall

  @Override
  public void onUninstall()
  {
    super.onUninstall();
    updateTableSelection();
    } // onUninstall

  @Override
  public void dispose()
  {
    super.dispose();
  }

  @Override
  public void paint(Graphics2D g2d)
  {
    super.paint(g2d);
  }

  private void updateTableSelection()
  {
    // Remove anything from the overlays
    clearOverlays();

    XMLDocumentView editor = getComponent();
    // When the editor is disabled or read-only, the overlays stay empty, so no handles are shown.
    if (!(editor.isEnabled() && editor.isEditable())) {
      return;
    }

    XMLEditorKit kit = editor.getEditorKit();

    BoxView box = getBox();
    // The rectangle helpers dereference the border edge, so boxes without one get no handles.
    if (!(box.isTableBoxSemantic() && box.getBorderEdge() != null)) {
      return;
    }

    // Handle thickness in pixels, taken from 4 core pixels and rounded up, so a scaled value of
    // 4.5 becomes 5.
    int size = (int) Math.ceil(getInputHandler().getComponent().getViewRoot().getCorePixel(4));

    TableLayout tl = box.getTableData();
    int columns = tl.getGrid().getColumnCount();
    int rows = tl.getLeadingRowCount();

    addTableSelectionHandles(box, size, kit);
    // A table with no leading rows gets only the four selection strips; every resize handle needs
    // at least one row.
    if (rows > 0) {
      // The corner handles sit on the bottom border and are added only when the box has no next
      // twin.
      if (!box.hasNextTwin()) {
        addResizeCorners(box, rows, columns, size);
      }
      addResizeHandles(box, size, columns, kit);
      addCellResizeHandles(box, size, rows, kit);
    }
  } // updateTableSelection

  /**
   * Top and bottom strips select columns by pointer x, and left and right strips select rows by
   * pointer y; each strip covers its border and extends size pixels outward.
   */
  private void addTableSelectionHandles(BoxView box, int size, XMLEditorKit kit)
  {
    Rectangle bounds = topHandleRect(box, size);
    addOverlay(new EdgeSelectionHandle(getInputHandler(), bounds.x, bounds.y, bounds.width, bounds.height, true,
                                       kit.getTableSelectionTopCursor()));
    bounds = bottomHandleRect(box, size);
    addOverlay(new EdgeSelectionHandle(getInputHandler(), bounds.x, bounds.y, bounds.width, bounds.height, false,
                                       kit.getTableSelectionBottomCursor()));
    bounds = leftHandleRect(box, size);
    addOverlay(new RowSelectionHandle(getInputHandler(), bounds.x, bounds.y, bounds.width, bounds.height, true,
                                      kit.getTableSelectionLeftCursor()));
    bounds = rightHandleRect(box, size);
    addOverlay(new RowSelectionHandle(getInputHandler(), bounds.x, bounds.y, bounds.width, bounds.height, false,
                                      kit.getTableSelectionRightCursor()));
  }

  /**
   * Both corners are bound to the last row (rows - 1); the south-west one is bound to column 0 and
   * the south-east one to columns - 1.
   */
  private void addResizeCorners(BoxView box, int rows, int columns, int size)
  {
    Rectangle bounds = borderSideRect(box, size, true);
    addOverlay(new CornerSWHandle(getInputHandler(), bounds.x, bounds.y, bounds.width, bounds.height, getBox(),
                                  getInputHandler().getResizeSWCursor(), rows - 1, 0));
    bounds = borderSideRect(box, size, false);
    addOverlay(new CornerSEHandle(getInputHandler(), bounds.x, bounds.y, bounds.width, bounds.height, getBox(),
                                  getInputHandler().getResizeSECursor(), rows - 1, columns - 1));
  }

  /**
   * Adds one separator handle per inner column boundary, for colIdx 0 to columns - 2, so 3 columns
   * give handles for boundaries 0 and 1; the outer boundaries get the two width handles on the
   * padding edges.
   */
  private void addResizeHandles(BoxView box, int size, int columns, XMLEditorKit kit)
  {
    Rectangle bounds;
    // at least one column
    if (columns > 0) {
      // all inner column separators
      for (int colIdx = 0; colIdx < columns - 1; colIdx++) {
        addColumnResizeHandles(colIdx, box, size, kit);

      }
      // left edge
      bounds = paddingEdgeRect(box, size, true);
      addOverlay(new TableWidthHandle(getInputHandler(), bounds.x, bounds.y, bounds.width, bounds.height, box,
                                      kit.getTableResizeWidthCursor()));
      // right edge
      bounds = paddingEdgeRect(box, size, false);
      addOverlay(new TableWidthEndHandle(getInputHandler(), bounds.x, bounds.y, bounds.width, bounds.height, box,
                                         kit.getTableResizeWidthCursor()));
    }
  } // addResizeHandles

  private void addCellResizeHandles(BoxView box, int size, int rows, XMLEditorKit kit)
  {
    if (enabled && rows > 0) {
      TableLayout tl = box.getTableData();
      // The layout's first and last row indexes bound the loop; a negative first row or an
      // inverted range means there are no rows to give handles.
      int lastrow = tl.getLastRowIndex();
      int firstrow = tl.getFirstRowIndex();

      // no rows, no resize handles
      if (firstrow < 0 || lastrow < firstrow) {
        return;
      }

      for (int rowIdx = firstrow; rowIdx <= lastrow; rowIdx++) {
        addRowResizeHandles(rowIdx, box, size, kit);
      }
    }
  } // addCellResizeHandles

  /**
   * Column cells are indexed by row, so the loop walks the layout's row range and also stops at
   * the list size.
   */
  private void addColumnResizeHandles(int colIdx, BoxView box, int size, XMLEditorKit kit)
  {
    TableLayout tl = box.getTableData();
    List colCells = tl.getColumnCells(colIdx);

    if (colCells != null) {
      int nCols = colCells.size();
      Rectangle bounds;

      int lastrow = tl.getLastRowIndex();
      int firstrow = tl.getFirstRowIndex();

      // no rows, no resize handles
      if (firstrow < 0 || lastrow < firstrow) {
        return;
      }

      // get column separators from all rows we have
      for (int rowIdx = firstrow; rowIdx <= lastrow && rowIdx < nCols; rowIdx++) {
        TableCellBox cell = (TableCellBox) colCells.get(rowIdx);
        if (cell != null) {
          // Only the cell that ends at this column boundary and starts in this row gets a handle;
          // a cell at column 0 spanning two columns has columnEnd 2, so it is handled at colIdx 1,
          // and a cell spanning rows is handled once, at its first row.
          if (cell.getColumnEnd() - 1 == colIdx && cell.getRowIndex() == rowIdx) {
            bounds = cellColumnRect(box, cell, size);
            addOverlay(new ColumnResizeHandle(getInputHandler(), bounds.x, bounds.y, bounds.width, bounds.height,
                                              getBox(), kit.getTableResizeWidthCursor(), colIdx));
          }
        }
      }
    }
  } // addColumnResizeHandles

  private void addRowResizeHandles(int rowIdx, BoxView box, int size, XMLEditorKit kit)
  {
    Rectangle bounds;
    TableLayout tl = box.getTableData();
    List rowCells = tl.getRowCells(rowIdx);

    if (rowCells != null) {
      for (int colIdx = 0; colIdx < rowCells.size(); colIdx++) {
        TableCellBox cell = (TableCellBox) rowCells.get(colIdx);
        if (cell != null) {
          // Row cells are indexed by column, and a spanning cell gets one handle, at its last row
          // and in its last column slot, so merged cells never stack duplicate handles.
          if (cell.getRowEnd() - 1 == rowIdx && cell.getColumnEnd() - 1 == colIdx) {
            bounds = cellBottomRect(box, cell, size);
            addOverlay(new RowResizeHandle(getInputHandler(), bounds.x, bounds.y, bounds.width, bounds.height, getBox(),
                                           kit.getTableResizeHeightCursor(), rowIdx));
          }
        }
      }
    }
  } // addRowResizeHandles

  // for table resizes
  public Rectangle borderSideRect(BoxView box, int size, boolean left)
  {
    // get box bounds
    Edge edge = box.getBorderEdge();
    Rectangle brect = box.getBorderRectangle();
    // attach to border
    int bottom = edge.bottom.intValue();
    Rectangle rect;
    if (left) {
      // left side
      int left1 = edge.left.intValue();
      // Square of side size inside the bottom-left border corner: with border rect
      // (10,20,200,100), left border 1, bottom border 2 and size 4, this gives (11,114,4,4).
      rect = new Rectangle(/* origin x+y */brect.x + left1, brect.y + brect.height - bottom - size,
                           /* size */size, size);
    }
    else {
      // right side
      int right = edge.right.intValue();
      rect = new Rectangle(/* origin x+y */brect.x + brect.width - right - size, brect.y + brect.height - bottom - size,
                           /* size */size, size);
    }
    return rect;
  } // borderSideRect

  // for table selection
  public Rectangle topHandleRect(BoxView box, int size)
  {
    // get box bounds
    Edge edge = box.getBorderEdge();
    Rectangle brect = box.getBorderRectangle();
    // attach to border
    int top = edge.top.intValue();
    int left = edge.left.intValue();
    int right = edge.right.intValue();
    // Spans the width between the side borders and starts size pixels above the border rectangle,
    // so its height covers the gap plus the top border: top 2 and size 4 give height 6.
    return new Rectangle(/* origin x+y */brect.x + left, brect.y - size, /* size */brect.width - left - right,
                         size + top);
  } // topHandleRect

  // for table selection
  public Rectangle bottomHandleRect(BoxView box, int size)
  {
    // get box bounds
    Edge edge = box.getBorderEdge();
    Rectangle brect = box.getBorderRectangle();
    // attach to border
    int left = edge.left.intValue();
    int right = edge.right.intValue();
    int bottom = edge.bottom.intValue();
    // The -1 and +1 cancel, so y is the inner edge of the bottom border and the strip runs size
    // pixels past the box.
    return new Rectangle(/* origin x+y */brect.x + left,
                         brect.y + brect.height /* copout */-1 + /* move over edge of box */1 - bottom,
                         /* size */brect.width - left - right, size + bottom);
  } // bottomHandleRect

  // for table selection
  public Rectangle leftHandleRect(BoxView box, int size)
  {
    // get box bounds
    Edge edge = box.getBorderEdge();
    Rectangle brect = box.getBorderRectangle();
    // attach to border
    int top = edge.top.intValue();
    int left = edge.left.intValue();
    int bottom = edge.bottom.intValue();
    // Starts size pixels left of the box and covers the left border, between the top and bottom
    // borders.
    return new Rectangle(/* origin x+y */brect.x - size, brect.y + top, /* size */size + left,
                         brect.height - top - bottom);
  }

  // for table selection
  public Rectangle rightHandleRect(BoxView box, int size)
  {
    // get box bounds
    Edge edge = box.getBorderEdge();
    Rectangle brect = box.getBorderRectangle();
    // attach to border
    int top = edge.top.intValue();
    int right = edge.right.intValue();
    int bottom = edge.bottom.intValue();
    // The -1 and +1 cancel; x is the inner edge of the right border and the strip reaches size
    // pixels past the box.
    return new Rectangle(/* origin x+y */brect.x + brect.width /* copout */-1 + /* move over edge of box */1 - right,
                         brect.y + top, /* size */size + right, brect.height - top - bottom);
  } // rightHandleRect

  /**
   * Full-height strip on the left or right padding edge, used by the table width handles.
   */
  private Rectangle paddingEdgeRect(BoxView box, int size, boolean left)
  {
    TableLayout tl = box.getTableData();
    // At least size wide, or half the horizontal cell spacing if that is larger: spacing 10 and
    // size 4 give 5.
    int width = Math.max(size, tl.getHorizontalSpacing() / 2);
    int x = box.getPaddingRectangle().x;
    if (!left) {
      x += box.getPaddingRectangle().width - width;
    }
    int y = box.getPaddingRectangle().y;
    int y2 = y + box.getPaddingRectangle().height - 1;
    return new Rectangle(/* origin x+y */x, y, /* size */width, y2 - y + 1);
  } // paddingEdgeRect

  // for columns resizes
  public Rectangle cellColumnRect(BoxView box, TableCellBox cell, int size)
  {
    // get cell bounds
    Rectangle brect = box.getBorderRectangle();
    Rectangle crect = cell.getBorderRectangle();

    Edge edge = box.getBorderEdge();
    int top = edge.top.intValue();
    int bottom = edge.bottom.intValue();

    // Center it on the outside of cell width (the separator)
    TableLayout tl = box.getTableData();
    int spaceh = tl.getVerticalSpacing();
    int width = Math.max(size, tl.getHorizontalSpacing() / 2);
    // Centers the strip on the boundary after the cell's last spanned column; getColumnX is offset
    // by the box x, so a boundary at 120 in a box at x 10 with width 6 gives x 127.
    int x = brect.x + tl.getColumnX(cell.getColumn() + cell.getColumnSpan()) - width / 2;
    // A first-row strip reaches up through the spacing and the top border; other rows start
    // halfway into the spacing above.
    int y = cell.getRowIndex() == tl.getFirstRowIndex() ? crect.y - spaceh - top : crect.y - spaceh / 2;
    // For a middle row with vertical spacing 4, crect.y 50 and height 20, this gives y 48 and h
    // 24; first and last rows add their border plus half the spacing at that end.
    int h = crect.height + spaceh
        + (cell.getRowIndex() == tl.getFirstRowIndex() ? top + spaceh / 2 : 0)
        + (cell.getRowIndex() == tl.getLastRowIndex() ? bottom + spaceh / 2 : 0);
    return new Rectangle(/* origin x+y */x, y, /* size */width, h);
  } // cellColumnRect

  // for rows resizes
  public Rectangle cellBottomRect(BoxView box, TableCellBox cell, int size)
  {
    // get cell bounds
    TableLayout tl = box.getTableData();
    int spacew = tl.getHorizontalSpacing();
    // Height is at least size, or half the vertical spacing if that is larger.
    int height = Math.max(size, tl.getVerticalSpacing() / 2);
    // A strip taller than the horizontal spacing is centered on the cell's bottom edge (height 4
    // gives offset -2); otherwise it is shifted down by the spacing minus its height.
    int offset = height > spacew ? -height / 2 : spacew - height;
    int y = cell.getBorderRectangle().y + cell.getBorderRectangle().height + offset;
    // Widens the strip by half the horizontal spacing on each side, so neighbouring row handles
    // meet in the gaps.
    int x = cell.getBorderRectangle().x - spacew / 2;
    int w = cell.getBorderRectangle().width + spacew;
    return new Rectangle(/* origin x+y */x, y, /* size */w, height);
  } // cellBottomRect

  /**
   * Dragging the left padding edge passes the width delta and pointer x to applyLeftColumnSize.
   */
  private class TableWidthHandle
      extends TableResizeHandler
  {

    public TableWidthHandle(InputHandler handler, int x, int y, int width,
                            int height, BoxView box, Cursor cursor)

    {
      super(handler, x, y, width, height, box, cursor);
      setColor(new Color(0.0f, 0.9f, 0.0f, .5f));
    }

    @Override
    protected void applyResize(int mx, int my)
    {
      applyLeftColumnSize(getNode(), getBox(), getWidthDelta(), mx, getMarginLeft(), getMarginRight());
    } // applyResize
  } // TableWidthHandle

  private class TableWidthEndHandle
      extends TableResizeHandler
  {

    public TableWidthEndHandle(InputHandler handler, int x, int y, int width,
                               int height, BoxView box, Cursor cursor)

    {
      super(handler, x, y, width, height, box, cursor);
      setColor(new Color(0.0f, 0.9f, 0.0f, .5f));
    }

    @Override
    protected void applyResize(int mx, int my)
    {
      // Same as TableWidthHandle, but resizes from the right edge through applyRightColumnSize.
      applyRightColumnSize(getNode(), getBox(), getWidthDelta(), mx, getMarginLeft(), getMarginRight());
    } // applyResize
  } // TableWidthEndHandle

  private class CornerSEHandle
      extends TableCellResizer
  {

    public CornerSEHandle(InputHandler handler, int x, int y, int width,
                          int height, BoxView box, Cursor cursor, int row, int col)

    {
      // The hit area is twice the square in each direction, reaching right and down from the
      // corner square.
      super(handler, x, y, width * 2, height * 2, box, cursor);
      setRowIndex(row);
      setColumnIndex(col);
    }

    @Override
    protected void applyDrag(int mx, int my)
    {
      // One drag changes both the table height from pointer y and the last column width from
      // pointer x.
      applyHeight(getNode(), getBox(), getTotalHeight(), my);
      applyRightColumnSize(getNode(), getBox(), getWidthDelta(), mx, getMarginLeft(), getMarginRight());
    } // applyDrag

    @Override
    protected void finishResize(MouseEvent e)
    {
      // On release both rows and columns are measured again, as the drag changed both.
      measureRows(tableConfig);
      measureColumns(tableConfig);
    } // finishResize
  } // CornerSEHandle

  private class CornerSWHandle
      extends TableCellResizer
  {

    public CornerSWHandle(InputHandler handler, int x, int y, int width,
                          int height, BoxView box, Cursor cursor, int row, int col)

    {
      // Shifted left by width, so the doubled hit area is centered horizontally on the south-west
      // square.
      super(handler, x - width, y, width * 2, height * 2, box, cursor);
      setRowIndex(row);
      setColumnIndex(col);
    }

    @Override
    protected void applyDrag(int mx, int my)
    {
      applyHeight(getNode(), getBox(), getTotalHeight(), my);
      applyLeftColumnSize(getNode(), getBox(), getWidthDelta(), mx, getMarginLeft(), getMarginRight());
    } // applyDrag

    @Override
    protected void finishResize(MouseEvent e)
    {
      measureRows(tableConfig);
      measureColumns(tableConfig);
    } // finishResize
  } // CornerSWHandle

  private class RowResizeHandle
      extends TableCellResizer
  {

    public RowResizeHandle(InputHandler handler, int x, int y, int width,
                           int height, BoxView box, Cursor cursor, int row)

    {
      super(handler, x, y, width, height, box, cursor);
      setRowIndex(row);
    }

    @Override
    protected void applyDrag(int mx, int my)
    {
      // Drag sets row heights from pointer y; only rows are measured again on release.
      applyRowHeights(my, tableConfig);
    }

    @Override
    protected void finishResize(MouseEvent e)
    {
      measureRows(tableConfig);
    } // finishResize
  } // RowResize

  private class ColumnResizeHandle
      extends TableCellResizer
  {

    public ColumnResizeHandle(InputHandler handler, int x, int y, int width,
                              int height, BoxView box, Cursor cursor, int col)

    {
      super(handler, x, y, width, height, box, cursor);
      setColumnIndex(col);
      // Yellow and translucent; drag sets column widths from pointer x, and only columns are
      // measured again on release.
      setColor(new Color(0.9f, 0.9f, 0.0f, .5f));
    }

    @Override
    protected void applyDrag(int mx, int my)
    {
      applyColumnWidths(mx, tableConfig);
    }

    @Override
    protected void finishResize(MouseEvent e)
    {
      measureColumns(tableConfig);
    } // finishResize
  } // ColumnResize

  private class PlaceholderHandle
      extends InteractiveRegion
  {

    public BoxView cell = null;

    public PlaceholderHandle(InputHandler handler, int x, int y, int width,
                             int height, BoxView cell, Cursor cursor)

    {
      super(handler, x, y, width, height, cursor);
      this.cell = cell;
    }

    @Override
    public void handleMousePressed(MouseEvent e)
    {
    }

    @Override
    public void handleMouseReleased(MouseEvent e)
    {
    }

    @Override
    public void handleMouseDragged(MouseEvent e)
    {
    }

  } // PlaceholderHandle

  // left and right handles for row selection
  private class RowSelectionHandle
      extends InteractiveRegion
  {

    public boolean      left2     = false;
    /**
     * Row under the pointer at press time; null when the press missed every row, and then release
     * and drag select nothing.
     */
    private TableRowBoxView anchorRow = null;

    public RowSelectionHandle(InputHandler handler, int x, int y, int width,
                              int height, boolean left, Cursor cursor)
    {
      super(handler, x, y, width, height, cursor);
      this.left2 = left;
    } // RowSelectionHandle

    @Override
    public void handleMousePressed(MouseEvent e)
    {
      // Pointer y is normalized before the layout lookup, and a press selects only the anchor row.
      int y = getEditor().normalize(e.getY());
      TableLayout tl = TableSelectionHandler.this.getBox().getTableData();
      anchorRow = tl.findRowAtY(y);
      if (anchorRow != null) {
        CaretRange range = getEditor().getViewRoot().getCaretToolkit().getRowRange(anchorRow, anchorRow);
        if (range != null) {
          getCaret().select(range);
        }
      } // if anchor row
    } // handleMousePressed

    @Override
    public void handleMouseReleased(MouseEvent e)
    {
      int y = getEditor().normalize(e.getY());
      TableLayout tl = TableSelectionHandler.this.getBox().getTableData();
      TableRowBoxView endRow = tl.findRowAtY(y);
      // Selects every row from the anchor to the row under the pointer; the range may run in
      // either direction, since both rows go to getRowRange.
      if (anchorRow != null && endRow != null) {
        // select the rows from the anchor row to the end row
        CaretRange range = getEditor().getViewRoot().getCaretToolkit().getRowRange(anchorRow, endRow);
        if (range != null) {
          getCaret().select(range);
        }
      } // if non-null row
    } // handleMouseReleased

    /**
     * A drag extends the selection from the anchor row to the row under the pointer.
     */
    @Override
    public void handleMouseDragged(MouseEvent e)
    {
      handleMouseReleased(e);
    }

  } // RowSelectionHandle

  // top and bottom handles for column selection
  private class EdgeSelectionHandle
      extends InteractiveRegion
  {

    public boolean               top2       = false;
    /**
     * Column under the pointer at press time; null when the press missed every column, which makes
     * release and drag do nothing.
     */
    private ColumnGrid.Column anchorCell = null;

    public EdgeSelectionHandle(InputHandler handler, int x, int y, int width,
                               int height, boolean top, Cursor cursor)

    {
      super(handler, x, y, width, height, cursor);
      this.top2 = top;
    }

    @Override
    public void handleMousePressed(MouseEvent e)
    {
      // Works like the row handle, but selects columns along x; a drag extends the selection
      // from the anchor.
      int x = getEditor().normalize(e.getX());
      TableLayout tl = TableSelectionHandler.this.getBox().getTableData();
      anchorCell = tl.getColumnAt(x);
      if (anchorCell != null) {
        CaretRange[] sel = getEditor().getViewRoot().getCaretToolkit().getColumnRanges(tl, anchorCell, anchorCell);
        if (sel != null) {
          getCaret().select(sel);
        }
      } // if anchor cell
    } // handleMousePressed

    @Override
    public void handleMouseReleased(MouseEvent e)
    {
      // Selects the anchor column through the column under the normalized pointer x;
      // getColumnRanges returns one caret range per piece and all are selected together.
      int x = getEditor().normalize(e.getX());
      TableLayout tl = TableSelectionHandler.this.getBox().getTableData();
      ColumnGrid.Column endCell = tl.getColumnAt(x);
      if (anchorCell != null && endCell != null) {
        CaretRange[] sel = getEditor().getViewRoot().getCaretToolkit().getColumnRanges(tl, anchorCell, endCell);
        if (sel != null) {
          getCaret().select(sel);
        }
      } // if columns are stable
    } // handleMouseReleased

    @Override
    public void handleMouseDragged(MouseEvent e)
    {
      handleMouseReleased(e);
    }
  } // EdgeSelectionHandle

}
