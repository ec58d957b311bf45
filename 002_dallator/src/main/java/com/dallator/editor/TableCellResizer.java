package com.dallator.editor;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.css.CssUtil;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.undo.DocumentState;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * TableResizeHandler subclass for resizeing table columns or rows by moving the edge between 
 * two adjacent table cells in a column or row. 
 */
abstract class TableCellResizer extends TableResizeHandler {

	/** Row or column index. */
    private int rowIndex    = -1;
    /**
     * Both indexes start at -1 and are set through setColumnIndex() and setRowIndex() before any
     * measuring happens.
     */
    private int columnIndex = -1;
    
    /** 
     * Start width/height information for new size calculation. 
     * Filled by measureColumns() or measureRows().
     */
    private ArrayList leftCells  = null;
    /**
     * Filled by measureColumns() with cell nodes, spanning-1 cells first, and cleared again in
     * onResizeEnd().
     */
    private ArrayList rightCells = null;
    private Node      leftNode   = null;
    private Node      rightNode  = null;
    private int       leftWidth  = 0;
    private int       rightWidth = 0;
    /**
     * Content heights in CSS pixels of the upper and the lower row, set by measureRows().
     */
    private int  	  leftHeight  = 0;
    private int  	  rightHeight = 0;
    
    /** 
     * Combined size of the column pair (leftSize) and of the row pair (rightSize) in the configured unit.
     * Set by measureColumns() or measureRows().
     */
    private float leftSize  = 0;
    private float rightSize = 0;

    /**
     * The bounds and cursor are passed straight to TableResizeHandler.
     */
    public TableCellResizer(InputHandler handler, int left, int top, int right, int bottom, BoxView box, Cursor cursor) {
        super(handler, left, top, right, bottom, box, cursor);
    }
    
    /**
     * Clears the stored cells and nodes when resizing ends.
     */
    @Override
    protected void onResizeEnd(MouseEvent e) {
        // clean up
        leftCells  = null;
        rightCells = null;
        leftNode   = null;
        rightNode  = null;
    }

    /**
     * Stores information about the size for the columns left and right of the specified 
     * resize handler. stored values may be used to compute changes.
     * @param tableConfig table configuration
     */
    protected void measureColumns(TableConfig tableConfig) {
        // Columns at columnIndex and columnIndex + 1 form the pair on either side of the dragged
        // edge.
        TableLayout    table    = getBox().getTableData();
        List leftCellList  = table.getColumnCells(columnIndex);
        List rightCellList = null;
        // With no column to the right, rightCells stays as it was and rightWidth keeps its
        // previous value.
        if (columnIndex < table.getGrid().getColumnCount()) {
            rightCellList = table.getColumnCells(columnIndex + 1);
        }
        if (leftCellList != null) {
            leftCells = new ArrayList(leftCellList.size());
            leftWidth = collectCellsWidth(leftCellList, leftCells);
        }
        if (rightCellList != null) {
            rightCells = new ArrayList(rightCellList.size());
            rightWidth = collectCellsWidth(rightCellList, rightCells);
        }
        // The pair's total is fixed here so that a later drag only moves width between the two
        // columns. For example, 120 px + 80 px with a percent unit and a reference width of 400
        // gives 50.
        leftSize    = Math.round(Math.floor(toCssUnit(leftWidth + rightWidth, 
                                                     getWidthDelta(), 
                                                     tableConfig.getWidthUnit())));
    }

    /**
     * Collects the DOM nodes of the given cells, cells with a column span of 1 first, and returns
     * the smallest content width in CSS pixels of those cells (or of the spanning cells if there are none).
     * @param originalList List of all BoxViews in a column affected by the drag action.
     * @param newList List of all DOM element in a column affected by the drag action. 
     */
    private int collectCellsWidth(List<BoxView> originalList, List<Node> newList) {
        if (originalList != null) {
            ViewRoot root  = getEditor().getViewRoot();
            int      count = originalList.size();   
            ArrayList spanList = null;
            ArrayList colList  = null;
            // Both minimums start at Integer.MAX_VALUE, and each min result is truncated to int. A
            // value still at MAX_VALUE afterwards means no cell of that kind was found.
            float width   = Integer.MAX_VALUE;
            float colsMin = Integer.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                TableCellBox cell = (TableCellBox) originalList.get(i);
                if (cell != null) {
                    if (cell.getColumnSpan() == 1) {
                        if (spanList == null) {
                            spanList = new ArrayList();
                        }
                        spanList.add(cell.getNode());
                        // The smallest content width among cells with column span 1 is taken, so
                        // the narrowest cell sets the measure.
                        width = (int) Math.min(width, root.getCssPixel(cell.getContentBounds().width));
                    }
                    else {
                        if (colList == null) {
                            colList = new ArrayList();
                        }
                        colList.add(cell.getNode());
                        colsMin = (int) Math.min(colsMin, root.getCssPixel(cell.getContentBounds().width));
                    }
                }
            }
            if (width == Integer.MAX_VALUE) {
                width = 0;
            }
            if (colsMin == Integer.MAX_VALUE) {
                colsMin = 0;
            }
            // Width is measured from cells with span 1 whenever there are any; spanning cells are
            // then appended after them so they come later in newList.
            if (spanList != null && ! spanList.isEmpty()) {
                newList.addAll(spanList);
                if (colList != null) {
                    newList.addAll(colList);
                }
                return Math.round(width);
            }
            // This is reached only when no cell with span 1 exists; colList is null if every entry
            // was null.
            if (colList != null) {
                newList.addAll(colList);
            }
            return Math.round(colsMin);
        }
        return 0;
    }

    /**
     * Calculates the row heights for rows left and above the specified split box.
     * @param tableConfig table configuration
     */
    protected void measureRows(TableConfig tableConfig) {
        if (tableConfig.getHeightUnit() == 2) {
        }
        TableLayout table    = getBox().getTableData();
        ViewRoot     root    = getEditor().getViewRoot();
        BoxView      topRow  = table.getRow(rowIndex);
        BoxView      lowRow  = null;
        // The row bound is checked against the column count, not the row count.
        if (rowIndex < table.getColumnCount()) {
            lowRow = table.getRow(rowIndex + 1);
        }
        if (topRow != null) {
            // A null top row leaves leftHeight and leftNode from any earlier measurement.
            leftHeight = Math.round(root.getCssPixel(topRow.getContentBounds().height));
            leftNode   = topRow.getNode();
        }
        if (lowRow != null) {
            rightHeight = Math.round(root.getCssPixel(lowRow.getContentBounds().height));
            rightNode   = lowRow.getNode();
        }
        // Unlike the columns, the row pair's total goes into rightSize and is measured against
        // getTotalHeight().
        rightSize = Math.round(Math.floor(toCssUnit(leftHeight + rightHeight,
                                                    getTotalHeight(), 
                                                    tableConfig.getHeightUnit())));
    }

    /**
     * Recalculates column widths for the column pair left of the specified split box 
     * and applies new widths.
     * @param deltaWidth change in width in CSS pixels
     * @param tableConfig table configuration
     */
    protected void applyColumnWidths(int deltaWidth, TableConfig tableConfig) {
        ViewRoot root           = getEditor().getViewRoot();
        boolean  autoUpdateSave = false;
        if (root != null) {
            // Automatic view updates are switched off while attributes change and restored in the
            // finally block only if they were on before.
            autoUpdateSave = root.setAutoUpdate(false);
        }
        try {
            DocumentState undoState = getUndoState();
            // Edits made since the drag began are undone first, so each drag step is applied to
            // the starting state and not stacked on earlier steps.
            if (undoState != getEditor().getDocument().getUndoableEditManager().getCurrentDocumentState()) {
            	undoState.undoAllFollowing();
            }
            setColumnWidths(deltaWidth, leftWidth, getWidthDelta(), leftSize, leftCells, rightCells, tableConfig);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if (autoUpdateSave) {
                root.setAutoUpdate(true);
            }
        }
    }

    /**
     * Recalculates row heights for the row pair above the specified split box
     * and applies new heights.
     * @param heightDelta change in height in CSS pixels
     * @param tableConfig table configuration
     */
    protected void applyRowHeights(int heightDelta, TableConfig tableConfig) {
        ViewRoot root           = getEditor().getViewRoot();
        boolean  autoUpdateSave = false;
        if (root != null) {
            autoUpdateSave = root.setAutoUpdate(false);
        }
        try {
            DocumentState undoState = getUndoState();
            // As with the columns, later undo states are rolled back before the new height is
            // applied.
            if (undoState != getEditor().getDocument().getUndoableEditManager().getCurrentDocumentState()) {
            	undoState.undoAllFollowing();
            }
            setRowHeight(heightDelta, leftHeight, getTotalHeight(), rightSize, leftNode, rightNode, tableConfig);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if (autoUpdateSave) {
                root.setAutoUpdate(true);
            }
        }
    }

    /**
     * Set the width of a bounding pair of column and its cells to the specified difference.
     * @param deltaWidth change in width in CSS pixels
     * @param leftWidth old width of the left cells in pixel
     * @param leftCells list of left table cells
     * @param rightCells list of right table cells
     */
    private void setColumnWidths(int deltaWidth, 
                                 int leftWidth, 
                                 int referenceWidth, 
                                 float totalSize,
                                 List leftCells, 
                                 List rightCells, 
                                 TableConfig tableConfig) {
        // The new left width is floored in the target unit and never drops below 1. The right
        // column gets the remainder of the fixed total, also at least 1. For example, a total of
        // 50 with a new left of 30 gives a right of 20.
        float newLeft  = Math.max(1, Math.round(Math.floor(toCssUnit(leftWidth + deltaWidth, 
                                                                referenceWidth, 
                                                                tableConfig.getWidthUnit()))));
        float newRight = Math.max(1, totalSize - newLeft);
        String unitString = CssUtil.unitSuffix(tableConfig.getWidthUnit());
        if (leftCells != null) { 
            setCellWidths(leftCells, newLeft, unitString);
        }
        if (rightCells != null) { 
            // Right cells are skipped when there was no right column.
            setCellWidths(rightCells, newRight, unitString);
        }
    }
    
    /** 
     * Applies the width to a list of cell nodes; once cells with differing column spans
     * are met, the width is removed instead.
     */
    private void setCellWidths(List<Node> cellList, float cellWidth, String unitString) {
        // The span of each node is compared with the one before it.
        TableToolkit toolKit = getEditorKit().getTableToolkit();
        boolean ensureEqualSpan = true;
        int lastSpan = -1;
        for (int i = 0; i < cellList.size(); i++) {
            Node cell = cellList.get(i);
            int  span = toolKit.getColumnSpan(cell);
            // Once the span differs from the previous one, ensureEqualSpan stays false for the
            // rest of the list, so every later cell loses its width.
            if (lastSpan != -1 && lastSpan != span) {
                ensureEqualSpan = false;
            }
            lastSpan = span;
            if (ensureEqualSpan) {
                // The HTML width attribute is removed so that it cannot compete with the style
                // width.
                DomUtil.removeAttribute(cell, "width", true);
                // The float is written as is, so a width of 30 becomes "30.0" followed by the unit
                // suffix.
                DomUtil.setStyleProperty(cell, "width", ""  + cellWidth + unitString, null);
            }
            else {
                DomUtil.removeAttribute(cell, "width", true);
                DomUtil.removeStyleProperty(cell, "width");
            }
        }
    }

    /**
     * Set the height of a bounding pair of rows and its cells to the specified difference.
     * @param oldHeightLeft old height of the upper row in pixel
     * @param deltaHeight change in height in CSS pixels
     * @param leftRow an upper table row
     * @param rightRow a lower table row
     */
    private void setRowHeight(int deltaHeight, 
                              int oldHeightLeft,
                              int totalSize,
                              float steadySize,
                              Node leftRow, 
                              Node rightRow, 
                              TableConfig tableConfig) {
        // Only the upper row gets a height; the lower row's node and steadySize are passed in but
        // never written.
        float newHeightLeft = Math.max(1, Math.round(Math.floor(toCssUnit(oldHeightLeft + deltaHeight, 
                                                                           totalSize, 
                                                                           tableConfig.getHeightUnit()))));
        String unitString   = CssUtil.unitSuffix(tableConfig.getHeightUnit()); 
        if (leftRow != null) {
            DomUtil.removeAttribute(leftRow, "height", true);
            DomUtil.setStyleProperty(leftRow, "height", newHeightLeft + unitString, null);
        }
    }

    /** Converts a number from CSS pixels to CSS units (unit type 2 gives a percentage of totalSize). */
    private float toCssUnit(float pixel, float totalSize, short unitType) {
        int resolution = getEditor().getViewRoot().getCssPixelResolution();
        if (unitType == 2) {
            // For the percent unit, the pixel value is divided by totalSize; a totalSize of 0
            // yields Infinity or NaN. For example, 150 px of 600 gives 25.
            return Math.round(((double) pixel * 100) / totalSize);
        }
        // Any other unit is converted from unit type 5 at the view's CSS pixel resolution.
        return CSSUnitConversion.convertUnit((float) pixel, 
                (short) 5, unitType, resolution);
    }

    public void setColumnIndex(int index) {
        this.columnIndex = index;
    }

    public void setRowIndex(int index) {
        this.rowIndex = index;
    }

    public int getLeftWidth() {
        return leftWidth;
    }
    
    public int getRightWidth() {
        return rightWidth;
    }

    public int getLeftHeight() {
        return leftHeight;
    }

    public int getRightHeight() {
        return rightHeight;
    }

    public float getLeftSize() {
        return leftSize;
    }
    
    public float getRightSize() {
        return rightSize;
    }

    public ArrayList getLeftCells() {
        return leftCells;
    }

    public ArrayList getRightCells() {
        return rightCells;
    }

    public Node getLeftNode() {
        return leftNode;
    }
    
    public Node getRightNode() {
        return rightNode;
    }
}
