/*
 * Builds the mouse hot spots (cursor boxes) around and inside a table's box view, so the user can
 * select whole rows or columns and resize columns, rows or the whole table by dragging. Each
 * update calls addTableCursorBoxes, which first clears every box. Only when the component is
 * enabled and editable and the box view is a TableBox does it add new ones: selection strips along
 * all four border edges, bottom corner resizers (skipped when the box has a next twin), side and
 * inner column resizers, and row resizers. The geometry comes from the box's border and padding
 * rectangles and from the table's shared spacing and column track edges. The inner cursor-box
 * classes read the enclosing editor's box view and tableConfig when the mouse acts on them, and
 * the static grid helpers at the end supply the row indices, column count and per-row cell lists
 * used by the builders.
 */
package com.dallator.edf;

import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.util.dom.LazyRange;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableColumn;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor for one table box; the cursor boxes it owns are rebuilt on every update, and the inner
 * cursor-box classes share its box view and table settings.
 */
public class TableEditor
        extends BoxViewEditor {
    /**
     * Table settings from the component's editor kit, read once in the constructor; the column and
     * row resize boxes pass them to their width and height computations and updates.
     */
    private TableConfig tableConfig = null;
    /**
     * When false, addAllRowResizeCursorBoxes adds no row resizers; column, side and selection
     * boxes are unaffected.
     */
    private boolean tableCellHeightEditable = true;

    /**
     * Creates a <code>TableEditor</code> which edits the given
     * <code>BlockBox</code>.
     *
     * @param inputHandler Input handler
     * @param boxView      Box view.
     */
    public TableEditor(final InputHandler inputHandler, final BlockBox boxView) {
        super(boxView, inputHandler);

        // The table config is taken only here, so a later change to the component's editor kit is
        // not seen by this editor.
        final EditorComponent component = inputHandler.getComponent();

        tableConfig = component.getEditorKit().getTableConfig();
    }

    /**
     * Sets whether the table cells are editable height-wise.
     *
     * @param editable Flag indicating whether the cell is to be editable or not.
     */
    public void setTableCellHeightEditable(final boolean editable) {
        // Takes effect only when update next rebuilds the cursor boxes; row resizers already added
        // stay until then.
        tableCellHeightEditable = editable;
    }

    /**
     * Determines whether the table cells are editable height-wise.
     *
     * @return <code>true</code> if editable, <code>false</code> otherwise.
     */
    public boolean isTableCellHeightEditable() {
        return tableCellHeightEditable;
    }

    /**
     * Initializes this TableEditor.
     */
    public void init() {
        super.init();
    }

    /**
     * Updates this TableEditor.
     */
    public void update() {
        // Runs after the superclass update, so each update replaces the previous set of table
        // cursor boxes with boxes built from the current geometry.
        super.update();
        addTableCursorBoxes();
    }

    /**
     * Releases this TableEditor.
     */
    public void release() {
        super.release();
    }

    /**
     * Paints the cursor boxes for the table.
     *
     * @param g2D The graphics context to paint into.
     */
    public void paint(final Graphics2D g2D) {
        super.paint(g2D);
    }

    /**
     * Adds cursor boxes for the table.
     */
    private void addTableCursorBoxes() {
        // Clears first, so a disabled or read-only component, or a box view that is not a
        // TableBox, ends up with no cursor boxes at all.
        removeAllCursorBoxes();

        final EditorComponent component = getComponent();

        if (!component.isEnabled() || !component.isEditable()) {
            return;
        }

        // The cast assumes the component's kit is an XHTMLEditorKit; any other kit type throws
        // ClassCastException here.
        final XHTMLEditorKit editorKit = (XHTMLEditorKit) component.getEditorKit();
        final BlockBox bv = getBoxView();

        if (bv instanceof TableBox) {
            final TableBox tableFormatter = (TableBox) bv;
            // The view root's getCorePixel value for 4 is rounded up to a whole pixel, e.g. 4.5
            // becomes 5; this size is used for every handle and strip built below.
            final int resizerSize = (int) Math.ceil(getInputHandler().getComponent().getViewRoot().getCorePixel(4.0F));
            final int columnCount = getColumnCount(tableFormatter);
            // Counts only this part's rows: first index 3 and last index 7 give 5, and a part with
            // no rows gives -1 - 0 + 1 = 0.
            final int rowCount = (getLastRowIndex(tableFormatter) - getFirstRowIndex(tableFormatter) + 1);

            addSelectionCursorBoxes(bv, resizerSize, editorKit);
            // Only a box without a next twin gets the bottom corner resizers; the selection, side,
            // column and row boxes are added for every piece.
            if (!bv.hasNextTwin()) {
                addBottomResizeCursorBoxes(bv, rowCount, columnCount, resizerSize);
            }
            addSideResizeCursorBoxes(bv, resizerSize, columnCount, editorKit);
            addAllRowResizeCursorBoxes(tableFormatter, resizerSize, rowCount, editorKit);
        }
    }

    /**
     * Adds four selection strips: column selectors above and below the table (true marks the top
     * one) and row selectors to the left and right (true marks the left one), each with its own
     * cursor from the editor kit.
     */
    private void addSelectionCursorBoxes(final BlockBox bv, final int resizerSize, final XMLEditorKit editorKit) {
        final java.awt.Rectangle rTop = getSelectionTopRectangle(bv, resizerSize);

        addCursorBox(new SelectColumnCursorBox(getInputHandler(),
                rTop.x,
                rTop.y,
                rTop.width,
                rTop.height,
                true,
                editorKit.getTableSelectionTopCursor()));

        final java.awt.Rectangle rBottom = getSelectionBottomRectangle(bv, resizerSize);

        addCursorBox(new SelectColumnCursorBox(getInputHandler(),
                rBottom.x,
                rBottom.y,
                rBottom.width,
                rBottom.height,
                false,
                editorKit.getTableSelectionBottomCursor()));

        final java.awt.Rectangle rLeft = getSelectionLeftRectangle(bv, resizerSize);

        addCursorBox(new SelectRowCursorBox(getInputHandler(),
                rLeft.x,
                rLeft.y,
                rLeft.width,
                rLeft.height,
                true,
                editorKit.getTableSelectionLeftCursor()));

        final java.awt.Rectangle rRight = getSelectionRightRectangle(bv, resizerSize);

        addCursorBox(new SelectRowCursorBox(getInputHandler(),
                rRight.x,
                rRight.y,
                rRight.width,
                rRight.height,
                false,
                editorKit.getTableSelectionRightCursor()));

    }

    /**
     * Adds two corner handles at the inner bottom-left and bottom-right of the border box. Both
     * record the last row index; the left one records column 0 and the right one the last column
     * (columnCount - 1, which is -1 for a table with no column tracks). Their constructors enlarge
     * the hit area.
     */
    private void addBottomResizeCursorBoxes(final BlockBox bv, final int rowCount, final int columnCount, final int resizerSize) {
        final java.awt.Rectangle left = getResizerBottom(bv, resizerSize, true);

        addCursorBox(new ResizeTableBottomLeft(getInputHandler(),
                left.x,
                left.y,
                left.width,
                left.height,
                getBoxView(),
                getInputHandler().getResizeSWCursor(),
                getLastRowIndex((TableBox) bv),
                0));

        final java.awt.Rectangle right = getResizerBottom(bv, resizerSize, false);

        addCursorBox(new ResizeTableBottomRight(getInputHandler(),
                right.x,
                right.y,
                right.width,
                right.height,
                getBoxView(),
                getInputHandler().getResizeSECursor(),
                getLastRowIndex((TableBox) bv),
                columnCount - 1));
    }

    /**
     * With no column tracks nothing is added. Otherwise there is one resizer for each inner column
     * boundary (columnCount - 1 of them, e.g. 2 for 3 columns), while the outer left and right
     * edges get the whole-table side resizers.
     */
    private void addSideResizeCursorBoxes(final BlockBox bv, final int resizerSize, final int columnCount, final XHTMLEditorKit editorKit) {
        if (columnCount > 0) {
            final TableBox tableFormatter = (TableBox) bv;

            for (int a = 0; a < (columnCount - 1); a++) {
                addColumnResizeCursorBox(a, tableFormatter, resizerSize, editorKit);
            }

            final java.awt.Rectangle left = getSideRectangle(bv, resizerSize, true);

            addCursorBox(new ResizeTableLeft(getInputHandler(),
                    left.x,
                    left.y,
                    left.width,
                    left.height,
                    bv,
                    editorKit.getTableResizeWidthCursor()));

            final java.awt.Rectangle right = getSideRectangle(bv, resizerSize, false);

            addCursorBox(new ResizeTableRight(getInputHandler(),
                    right.x,
                    right.y,
                    right.width,
                    right.height,
                    bv,
                    editorKit.getTableResizeWidthCursor()));

        }
    }

    /**
     * Adds row resizers for each row index of this part from first to last, but only when cell
     * heights are editable and there is at least one row.
     */
    private void addAllRowResizeCursorBoxes(final TableBox tableFormatter, final int resizerSize, final int rowCount, final XHTMLEditorKit editorKit) {
        if (tableCellHeightEditable && (rowCount > 0)) {
            for (int a = getFirstRowIndex(tableFormatter); a <= getLastRowIndex(tableFormatter); a++) {
                addRowResizeCursorBoxes(a, tableFormatter, resizerSize, editorKit);
            }
        }
    }

    /**
     * Walks the column's cell list over this part's rows. Rows at or past the list size are
     * skipped, and a null list adds nothing.
     */
    private void addColumnResizeCursorBox(final int col, final TableBox tableFormatter, final int resizerSize, final XMLEditorKit editorKit) {
        final List columnList = tableFormatter.getSharedTableData().getColumnCells(col);

        if (columnList != null) {
            final int rc = columnList.size();
            final int lastRow = getLastRowIndex(tableFormatter);

            for (int row = getFirstRowIndex(tableFormatter); row <= lastRow; row++) {
                if (row < rc) {
                    final TableCellBox cell = (TableCellBox) columnList.get(row);

                    // A resizer goes only on a cell that ends at col and starts at this row. A
                    // cell with start column 1 and end column 3 matches only col 2, and a cell
                    // spanning several rows gets one resizer, at its start row.
                    if ((cell != null) &&
                            (((cell.getEndColumn() - 1) == col) && (cell.getStartRow() == row))) {
                        final java.awt.Rectangle resizer = getResizerColumn(tableFormatter, cell, resizerSize);

                        addCursorBox(new ResizeColumnCursorBox(getInputHandler(),
                                resizer.x,
                                resizer.y,
                                resizer.width,
                                resizer.height,
                                getBoxView(),
                                editorKit.getTableResizeWidthCursor(),
                                col));
                    }
                }
            }
        }
    }

    /**
     * Adds a height resizer under each cell of the row whose last covered row is row and whose
     * last covered column is col. getRowCells repeats a spanning cell at each column it covers, so
     * the column test keeps one resizer per cell. A cell whose row span ends further down gets
     * none for this row.
     */
    private void addRowResizeCursorBoxes(final int row, final TableBox tableFormatter, final int resizerSize, final XMLEditorKit editorKit) {
        final List rowList = getRowCells(tableFormatter, row);

        if (rowList != null) {
            final BlockBox v = tableFormatter;

            for (int col = 0; col < rowList.size(); col++) {
                final TableCellBox cell = (TableCellBox) rowList.get(col);

                if (cell != null) {
                    if ((cell != null) &&
                            (((cell.getEndRow() - 1) == row) &&
                                    ((cell.getEndColumn() - 1) == col))) {
                        final java.awt.Rectangle resizer = getResizerRow(v, cell, resizerSize);

                        addCursorBox(new ResizeRowCursorBox(getInputHandler(),
                                resizer.x,
                                resizer.y,
                                resizer.width,
                                resizer.height,
                                getBoxView(),
                                editorKit.getTableResizeHeightCursor(),
                                row));
                    }
                }
            }
        }
    }

    /*
	 * Returns the rectangle of the left/right bottom resizer in real
	 * coordinates.
	 */
    public java.awt.Rectangle getResizerBottom(final BlockBox boxView, final int resizerSize, final boolean left) {
        // Square of resizerSize inside the border box, just above the bottom border and just
        // inside the left or right border. Example: border box (10, 20) of 200 by 100 with borders
        // of 2 and size 4 gives a left square at (12, 114) and a right square at (204, 114).
        final java.awt.Rectangle b = boxView.getBorderBox().toRectangle();
        final int b2 = Math.round(boxView.getBorderBottomWidth());

        if (left) {
            final int b4 = Math.round(boxView.getBorderLeftWidth());

            return new java.awt.Rectangle(b.x + b4, b.y + b.height - b2 - resizerSize, resizerSize, resizerSize);
        } else {
            final int b4 = Math.round(boxView.getBorderRightWidth());

            return new java.awt.Rectangle(b.x + b.width - b4 - resizerSize, b.y + b.height - b2 - resizerSize, resizerSize, resizerSize);
        }
    }


    /*
	 * Returns the rectangle of the top selection area in real coordinates.
	 */
    public java.awt.Rectangle getSelectionTopRectangle(final BlockBox boxView, final int resizerSize) {
        final java.awt.Rectangle b = boxView.getBorderBox().toRectangle();
        final int b1 = Math.round(boxView.getBorderTopWidth());
        final int b4 = Math.round(boxView.getBorderLeftWidth());
        final int b2 = Math.round(boxView.getBorderRightWidth());

        // Spans the width between the left and right borders, starting resizerSize above the
        // border box and reaching down through the top border; the example border box (10, 20),
        // 200 wide, borders 2, size 4, gives (12, 16, 196, 6).
        return new java.awt.Rectangle(b.x + b4, b.y - resizerSize, b.width - b4 - b2, resizerSize + b1);
    }

    /*
	 * Returns the rectangle of the bottom selection area in real coordinates.
	 */
    public java.awt.Rectangle getSelectionBottomRectangle(final BlockBox boxView, final int resizerSize) {
        final java.awt.Rectangle b = boxView.getBorderBox().toRectangle();
        final int b4 = Math.round(boxView.getBorderLeftWidth());
        final int b2 = Math.round(boxView.getBorderRightWidth());
        final int b3 = Math.round(boxView.getBorderBottomWidth());

        // Starts at the top of the bottom border and reaches resizerSize past the border box; with
        // the example box 100 high this gives (12, 118, 196, 6).
        return new java.awt.Rectangle(b.x + b4, b.y + b.height - 1 + 1 - b3, b.width - b4 - b2, resizerSize + b3);
    }

    /*
	 * Returns the rectangle of the left selection area in real coordinates.
	 */
    public java.awt.Rectangle getSelectionLeftRectangle(final BlockBox boxView, final int resizerSize) {
        final java.awt.Rectangle b = boxView.getBorderBox().toRectangle();
        final int b1 = Math.round(boxView.getBorderTopWidth());
        final int b4 = Math.round(boxView.getBorderLeftWidth());
        final int b3 = Math.round(boxView.getBorderBottomWidth());

        // Mirrors the top strip on the left: from resizerSize left of the border box through the
        // left border, between the top and bottom borders; the example gives (6, 22, 6, 96).
        return new java.awt.Rectangle(b.x - resizerSize, b.y + b1, resizerSize + b4, b.height - b1 - b3);
    }

    /*
	 * Returns the rectangle of the right selection area in real coordinates.
	 */
    public java.awt.Rectangle getSelectionRightRectangle(final BlockBox boxView, final int resizerSize) {
        final java.awt.Rectangle b = boxView.getBorderBox().toRectangle();
        final int b1 = Math.round(boxView.getBorderTopWidth());
        final int b2 = Math.round(boxView.getBorderRightWidth());
        final int b3 = Math.round(boxView.getBorderBottomWidth());

        // Mirrors the left strip on the right: it starts at the right border and reaches
        // resizerSize past the box; the example gives (208, 22, 6, 96).
        return new java.awt.Rectangle(b.x + b.width - 1 + 1 - b2, b.y + b1, resizerSize + b2, b.height - b1 - b3);
    }

    /*
	 * Returns the rectangle of the left/right side resizer in real
	 * coordinates.
	 */
    private java.awt.Rectangle getSideRectangle(final BlockBox boxView, final int resizerSize, final boolean left) {
        final TableBox tableFormatter = (TableBox) boxView;
        // Width is the larger of resizerSize and half the rounded horizontal spacing, using
        // integer division: spacing 11 gives 5, which beats a size of 4. The cast assumes a
        // TableBox.
        final int rs = Math.max(resizerSize, Math.round(tableFormatter.getSharedTableData().getHorizontalSpacing()) / 2);
        int x = boxView.getPaddingBox().toRectangle().x;

        if (!left) {
            // The right strip ends exactly at the padding box's right edge.
            x += boxView.getPaddingBox().toRectangle().width - rs;
        }

        final int ty = boxView.getPaddingBox().toRectangle().y;
        final int by = ty + boxView.getPaddingBox().toRectangle().height - 1;

        // by - ty + 1 equals the padding box height, so the strip covers its full height.
        return new java.awt.Rectangle(x, ty, rs, by - ty + 1);
    }

    /*
	 * Returns the rectangle of the column resizer in real coordinates.
	 * @param v the TableBoxView
	 * @param cell the table cell 
	 * @param resizerSize the size of a resizer
	 */
    public java.awt.Rectangle getResizerColumn(final BlockBox v, final TableCellBox cell, final int resizerSize) {
        final java.awt.Rectangle borderRect = v.getBorderBox().toRectangle();
        final java.awt.Rectangle cellBorderRect = cell.getBorderBox().toRectangle();
        final int borderTop = Math.round(v.getBorderTopWidth());
        final int borderBottom = Math.round(v.getBorderBottomWidth());
        final TableBox tableFormatter = (TableBox) v;
        final int rsHeight = Math.round(tableFormatter.getSharedTableData().getVerticalSpacing());
        final int rsWidth = Math.max(resizerSize, Math.round(tableFormatter.getSharedTableData().getHorizontalSpacing()) / 2);
        // Centres the strip on the column track edge after the cell's last column, with track
        // edges taken relative to the border box x. Example: border x 10, track edge 120 and width
        // 5 give x = 10 + 120 - 2 = 128.
        final int x = borderRect.x + Math.round(tableFormatter.getSharedTableData().getColumnTrackList().getTrackEdge(cell.getStartColumn() + cell.getColumnSpan())) - rsWidth / 2;
        final int y;

        // A first-row cell's strip starts above the top border, so it can be grabbed in the
        // table's top border area; other rows start half the vertical spacing above the cell.
        if (cell.getStartRow() == getFirstRowIndex(tableFormatter)) {
            y = cellBorderRect.y - rsHeight - borderTop;
        } else {
            y = cellBorderRect.y - rsHeight / 2;
        }

        // Example with cell top 50, height 30 and vertical spacing 6 for a middle row: y 47 and
        // height 36, i.e. 3 pixels beyond the cell at each end. First and last rows add their
        // border plus half the spacing.
        final int height = cellBorderRect.height + rsHeight + ((cell.getStartRow() == getFirstRowIndex(tableFormatter)) ? (borderTop + rsHeight / 2) : 0) + ((cell.getStartRow() == getLastRowIndex(tableFormatter)) ? (borderBottom + rsHeight / 2) : 0);

        return new java.awt.Rectangle(x, y, rsWidth, height);
    }

    /*
	 * Returns the rectangle of the row resizer in real coordinates.
	 * @param v the TableBoxView
	 * @param cell the table cell 
	 * @param resizerSize the size of a resizer
	 */
    public java.awt.Rectangle getResizerRow(final BlockBox v, final TableCellBox cell, final int resizerSize) {
        final TableBox tableFormatter = (TableBox) v;
        final int rsHeight = Math.round(tableFormatter.getSharedTableData().getHorizontalSpacing());
        final int rsWidth = Math.max(resizerSize, Math.round(tableFormatter.getSharedTableData().getVerticalSpacing()) / 2);
        // When the strip is thicker than the horizontal spacing it is centred on the cell's bottom
        // edge; otherwise it starts spacing minus thickness below it. Example: horizontal 2,
        // vertical 6, size 4 give thickness 4 and ydiff -2, so a cell bottom of 80 yields y 78.
        final int ydiff = (rsWidth > rsHeight) ? -rsWidth / 2 : rsHeight - rsWidth;
        final int y = cell.getBorderBox().toRectangle().y + cell.getBorderBox().toRectangle().height + ydiff;
        // The strip extends half the horizontal spacing beyond each side of the cell; with spacing
        // 2 that is x - 1 and width + 2.
        final int x = cell.getBorderBox().toRectangle().x - rsHeight / 2;
        final int width = cell.getBorderBox().toRectangle().width + rsHeight;

        return new java.awt.Rectangle(x, y, width, rsWidth);
    }

    /**
     * Cursor box that keeps a box view reference but does nothing on press, drag or release.
     */
    private class MoveCursorBox
            extends CursorBox {
        public BlockBox boxView = null;

        /**
         * Creates a MoveCursorBox.
         */
        public MoveCursorBox(final InputHandler inputHandler, final int x, final int y, final int width, final int height, final BlockBox boxView, final java.awt.Cursor cursor) {
            super(inputHandler, x, y, width, height, cursor);

            this.boxView = boxView;
        }

        public void mousePressed(final java.awt.event.MouseEvent e) {
        }

        public void mouseDragged(final java.awt.event.MouseEvent e) {
        }

        public void mouseReleased(final java.awt.event.MouseEvent e) {
        }
    }

    /**
     * Row selector: a press selects the row under the pointer, a drag extends the selection from
     * that row to the current one, and a release ends the drag.
     */
    private class SelectRowCursorBox
            extends CursorBox {
        public boolean isLeft = false;
        /**
         * Anchor row of the current drag; it is null before a press, after a release, or when the
         * press hit no row, and in those cases drags select nothing.
         */
        private TableRowBox2 selectedRow = null;

        public SelectRowCursorBox(final InputHandler inputHandler, final int x, final int y, final int width, final int height, final boolean isLeft, final java.awt.Cursor cursor) {
            super(inputHandler, x, y, width, height, cursor);

            this.isLeft = isLeft;
        }

        public void mousePressed(final java.awt.event.MouseEvent e) {
            // Uses the component-normalized y, so the lookup matches the table's own coordinates
            // rather than raw mouse pixels.
            final int posY = getComponent().normalize(e.getY());
            final TableBox tableFormatter = (TableBox) TableEditor.this.getBoxView();

            selectedRow = tableFormatter.getRowAtY(posY);

            if (selectedRow != null) {
                // The union of the row with itself gives the range of that single row; toContainer
                // yields null for a null range, and the caret selection is then left as it was.
                final BoundaryContainer bc = toContainer(getComponent().getViewRoot().getCaretToolkit().unionRange(selectedRow, selectedRow));

                if (bc != null) {
                    getCaret().select(bc);
                }
            }
        }

        public void mouseDragged(final java.awt.event.MouseEvent e) {
            final int posY = getComponent().normalize(e.getY());
            final TableBox tableFormatter = (TableBox) TableEditor.this.getBoxView();
            final TableRowBox2 row = tableFormatter.getRowAtY(posY);

            // Needs both the anchor and a current row; dragging outside any row keeps the last
            // selection.
            if ((selectedRow != null) && (row != null)) {
                final BoundaryContainer bc = toContainer(getComponent().getViewRoot().getCaretToolkit().unionRange(selectedRow, row));

                if (bc != null) {
                    getCaret().select(bc);
                }
            }
        }

        public void mouseReleased(final java.awt.event.MouseEvent e) {
            selectedRow = null;
        }
    }

    /**
     * Column selector: a press anchors the column found at the normalized x, and a drag selects
     * the ranges between the anchor and the current column. The caret receives one container per
     * range that getSelectedRangesByIndex returns.
     */
    private class SelectColumnCursorBox
            extends CursorBox {
        public boolean isTop = false;
        private TableColumn selectedColumn = null;

        /**
         * Creates a SelectColumnCursorBox.
         */
        public SelectColumnCursorBox(final InputHandler inputHandler, final int x, final int y, final int width, final int height, final boolean isTop, final java.awt.Cursor cursor) {
            super(inputHandler, x, y, width, height, cursor);

            this.isTop = isTop;
        }

        public void mousePressed(final java.awt.event.MouseEvent e) {
            final int posX = getComponent().normalize(e.getX());
            final TableBox tableFormatter = (TableBox) TableEditor.this.getBoxView();

            selectedColumn = tableFormatter.getCellAtX(posX);

            if (selectedColumn != null) {
                final BoundaryContainer[] bc = toContainers(getComponent().getViewRoot().getCaretToolkit().getSelectedRangesByIndex(tableFormatter, selectedColumn, selectedColumn));

                if (bc != null) {
                    getCaret().select(bc);
                }
            }
        }

        /**
         * Looks up the column by the normalized x, as the press does.
         */
        public void mouseDragged(final java.awt.event.MouseEvent e) {
            final int posY = getComponent().normalize(e.getX());
            final TableBox tableFormatter = (TableBox) TableEditor.this.getBoxView();
            final TableColumn column = tableFormatter.getCellAtX(posY);

            // Needs both the anchor and a current column; a drag where getCellAtX finds nothing
            // keeps the last selection.
            if ((selectedColumn != null) && (column != null)) {
                final BoundaryContainer[] bc = toContainers(getComponent().getViewRoot().getCaretToolkit().getSelectedRangesByIndex(tableFormatter, selectedColumn, column));

                if (bc != null) {
                    getCaret().select(bc);
                }
            }
        }

        public void mouseReleased(final java.awt.event.MouseEvent e) {
            selectedColumn = null;
        }
    }

    /**
     * Column width resizer for the column set by setIndexColumn. A press computes the column
     * widths from tableConfig, and each update passes the x coordinate with tableConfig to
     * updateX.
     */
    private class ResizeColumnCursorBox
            extends ResizeTableElementCursorBox {
        /**
         * Creates a ResizeColumnCursorBox.
         */
        public ResizeColumnCursorBox(final InputHandler inputHandler, final int x, final int y, final int width, final int height, final BlockBox boxView, final java.awt.Cursor cursor, final int colIndex) {
            super(inputHandler, x, y, width, height, boxView, cursor);

            setIndexColumn(colIndex);
            // Half-transparent yellow.
            setColor(new java.awt.Color(0.9f, 0.9f, 0.0f, 0.5f));
        }

        protected void updateInternal(final int x, final int y) {
            updateX(x, tableConfig);
        }

        protected void mousePressedInternal(final MouseEvent e) {
            computeColumnWidths(tableConfig);
        }
    }

    /**
     * Row height resizer for the row set by setIndexRow. A press computes the row heights from
     * tableConfig, and each update passes the y coordinate to updateY.
     */
    private class ResizeRowCursorBox
            extends ResizeTableElementCursorBox {
        /**
         * Creates a ResizeRowCursorBox.
         */
        public ResizeRowCursorBox(final InputHandler inputHandler, final int x, final int y, final int width, final int height, final BlockBox boxView, final java.awt.Cursor cursor, final int rowIndex) {
            super(inputHandler, x, y, width, height, boxView, cursor);

            setIndexRow(rowIndex);
        }

        protected void updateInternal(final int x, final int y) {
            updateY(y, tableConfig);
        }

        protected void mousePressedInternal(final MouseEvent e) {
            computeRowHeights(tableConfig);
        }
    }

    /**
     * Bottom-right corner: a press computes row heights and column widths; each update resizes the
     * height from y and the right side from x using the current size and margins.
     */
    private class ResizeTableBottomRight
            extends ResizeTableElementCursorBox {
        /**
         * Creates a ResizeTableBottomRight.
         */
        public ResizeTableBottomRight(final InputHandler inputHandler, final int x, final int y, final int width, final int height, final BlockBox boxView, final java.awt.Cursor cursor, final int rowIndex, final int colIndex) {
            // The hit area is twice the square in each direction from its corner, so it extends
            // one square right of and below the handle.
            super(inputHandler, x, y, width * 2, height * 2, boxView, cursor);
            setIndexRow(rowIndex);
            setIndexColumn(colIndex);
        }

        protected void updateInternal(final int x, final int y) {
            resizeTableBottom(getNode(), getEditorKit(), getTableHeight(), y);
            resizeTableRight(getNode(), getEditorKit(), getTableWidth(), x, getTableMarginLeft(), getTableMarginRight());
        }

        protected void mousePressedInternal(final MouseEvent e) {
            computeRowHeights(tableConfig);
            computeColumnWidths(tableConfig);
        }
    }

    /**
     * Bottom-left corner: like the bottom-right one, but the width change is applied to the left
     * side.
     */
    private class ResizeTableBottomLeft
            extends ResizeTableElementCursorBox {
        /**
         * Creates a ResizeTableBottomLeft.
         */
        public ResizeTableBottomLeft(final InputHandler inputHandler, final int x, final int y, final int width, final int height, final BlockBox boxView, final java.awt.Cursor cursor, final int rowIndex, final int colIndex) {
            // Shifted left by one width and doubled, so the hit area covers the handle, the square
            // to its left and the two squares below.
            super(inputHandler, x - width, y, width * 2, height * 2, boxView, cursor);
            setIndexRow(rowIndex);
            setIndexColumn(colIndex);
        }

        protected void updateInternal(final int x, final int y) {
            resizeTableBottom(getNode(), getEditorKit(), getTableHeight(), y);
            resizeTableLeft(getNode(), getEditorKit(), getTableWidth(), x, getTableMarginLeft(), getTableMarginRight());
        }

        protected void mousePressedInternal(final MouseEvent e) {
            computeRowHeights(tableConfig);
            computeColumnWidths(tableConfig);
        }
    }

    /**
     * Whole-table right-edge resizer; each update passes x, the current width and the left and
     * right margins to resizeTableRight, with no press step of its own.
     */
    private class ResizeTableRight
            extends ResizeTableCursorBox {
        /**
         * Creates a ResizeTableRight.
         */
        public ResizeTableRight(final InputHandler inputHandler, final int x, final int y, final int width, final int height, final BlockBox boxView, final java.awt.Cursor cursor) {
            super(inputHandler, x, y, width, height, boxView, cursor);

            // Half-transparent green, the same as the left resizer.
            setColor(new java.awt.Color(0.0f, 0.9f, 0.0f, 0.5f));
        }

        protected void updateInternal(final int x, final int y) {
            resizeTableRight(getNode(), getEditorKit(), getTableWidth(), x, getTableMarginLeft(), getTableMarginRight());
        }
    }

    /**
     * Whole-table left-edge resizer; like the right one, but each update calls resizeTableLeft.
     */
    private class ResizeTableLeft
            extends ResizeTableCursorBox {
        /**
         * Creates a ResizeTableLeft.
         */
        public ResizeTableLeft(final InputHandler inputHandler, final int x, final int y, final int width, final int height, final BlockBox boxView, final java.awt.Cursor cursor) {
            super(inputHandler, x, y, width, height, boxView, cursor);

            setColor(new java.awt.Color(0.0f, 0.9f, 0.0f, 0.5f));
        }

        protected void updateInternal(final int x, final int y) {
            resizeTableLeft(getNode(), getEditorKit(), getTableWidth(), x, getTableMarginLeft(), getTableMarginRight());
        }
    }

    // ***** Table grid *****

    /**
     * The number of columns of the table.
     */
    public static int getColumnCount(final TableBox table) {
        // Counts the column tracks in the shared table data, so the result covers the whole table,
        // not just this part.
        return table.getSharedTableData().getColumnTrackList().getTrackCount();
    }

    /**
     * The index (in the whole table) of the first row of this part of the table; 0 without rows.
     */
    public static int getFirstRowIndex(final TableBox table) {
        final TableRowBox2 row = table.getFirstRow(false);
        // Pairs with getLastRowIndex, so a part with no rows yields last - first + 1 = 0.
        return row != null ? row.getRowIndex() : 0;
    }

    /**
     * The index (in the whole table) of the last row of this part of the table; -1 without rows.
     */
    public static int getLastRowIndex(final TableBox table) {
        final TableRowBox2 row = table.getLastRow(false);
        return row != null ? row.getRowIndex() : -1;
    }

    /**
     * The cell at each column of a row (a spanning cell stands at each column it covers), or null
     * for an index outside the rows.
     */
    public static List getRowCells(final TableBox table, final int row) {
        // Rows are indexed in the whole table's shared row list; indices below 0 or at or past its
        // size give null.
        final List<TableRowBox2> rows = table.getSharedTableData().getRowBoxes();
        if (row < 0 || row >= rows.size()) {
            return null;
        }
        final TableRowBox2 rowBox = rows.get(row);
        final int columnCount = getColumnCount(table);
        final List<TableCellBox> cells = new ArrayList<TableCellBox>(columnCount);
        for (int col = 0; col < columnCount; col++) {
            // Each entry is whatever getCell returns for the column; callers skip null entries.
            cells.add(rowBox.getCell(col));
        }
        return cells;
    }

    /**
     * Wraps a range for the caret; null stays null, and callers then skip selecting.
     */
    private static BoundaryContainer toContainer(final LazyRange range) {
        return range != null ? new BoundaryContainer(range) : null;
    }

    /**
     * Wraps each range in order, one container per range; a null array gives null, while a null
     * element inside is passed to BoundaryContainer as it is.
     */
    private static BoundaryContainer[] toContainers(final LazyRange[] ranges) {
        if (ranges == null) {
            return null;
        }
        final BoundaryContainer[] containers = new BoundaryContainer[ranges.length];
        for (int i = 0; i < ranges.length; i++) {
            containers[i] = new BoundaryContainer(ranges[i]);
        }
        return containers;
    }
}
