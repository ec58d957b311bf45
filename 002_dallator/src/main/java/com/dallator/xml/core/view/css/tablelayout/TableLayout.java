/*
 * Holds the layout state of one CSS table box: the table layout code, the border collapse setting,
 * border spacing, the saved border edge and styles, and a width cache. layout() fills tableLayout
 * and sets either the collapsed borders or the border spacing, which computeCellWidths and the
 * coordinate methods read afterwards. A layout is the root when its tableBox holds the same table
 * data as its box; the other layouts reach the grid, the collapse value and the cache through
 * getRootLayout(). Column and row queries walk the grid and the row group children of the box.
 * Width distribution goes to a fixed or an auto calculator.
 */
package com.dallator.xml.core.view.css.tablelayout;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.floating.Formatter2;
import com.dallator.xml.core.view.css.tablelayout2.AutoWidthCalculator;
import com.dallator.xml.core.view.css.tablelayout2.ColumnGrid;
import com.dallator.xml.core.view.css.tablelayout2.ColumnWidthCalculator;
import com.dallator.xml.core.view.css.tablelayout2.FixedWidthCalculator;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.css.CSSValue;

/**
 * Layout data of a CSS table box.
 */
public class TableLayout {

    //===========================================================================================
    // Members
    //===========================================================================================

    /** The column grid. Only created for the root table; nested layouts use the root's grid. */
	private ColumnGrid grid;

    /** The table box. */
    private BoxView box;

    /** The table box whose layout data is shared as the root layout. */
    private BoxView tableBox;

    /** The table layout property. */
    private short tableLayout;

    /** The border collapse property. */
    private short borderCollapse;

    /** The horizontal spacing between columns (if collapsed border is false). */
    private int horizontalSpacing;

    /** The vertical spacing between rows (if collapsed border is false). */
    private int verticalSpacing;

    /**
     * The saved border edge. If not <code>null</code>, the border edge is
     * temporarily replaced. Value only used if collapsed border is true.
     */
    private Edge savedBorderEdge;

    /**
     * Copies of the box's border styles, made in applyCollapsedBorders before the box's own styles
     * are overwritten; they stay at 0 until a collapsed layout runs.
     */
    short startBorderStyle;

    short endBorderStyle;

    short beforeBorderStyle;

    short afterBorderStyle;

    /**
     * Available width of the last getCachedSize computation; only the root layout's copy is read,
     * and -1234 is the start value that resetCache restores.
     */
    private int cachedKey = -1234;

    /**
     * Result of computeCellWidths for cachedKey; only the root layout's copy is read.
     */
    private int cachedValue = -1234;

    //===========================================================================================
    // Constructors
    //===========================================================================================

    /**
     * Initializes a new <code>TableLayout</code> object.
     * @param aBox the box of the table element.
     */
    public TableLayout(BoxView aBox) {
        // tableBox starts as the box itself, so a new layout is its own root until setTableBox
        // points it at another table.
        box = aBox;
        tableBox = aBox;
    }

    public void layout() {
        // determine table layout
        if (box.isInline() && box.getWidthComputedValue().isAuto()) {
            // An inline table with auto width takes code 2 instead of the table-layout property;
            // computeCellWidths only singles out 165, so this case gets the auto calculator.
            tableLayout = 2;
        } else {
            tableLayout = box.getCSSNumericalStringValue("table-layout");
        }

        // collapsed border

        if (isBorderCollapsed()) {
            // Spacing is zeroed before the collapsed borders are applied, so the coordinate
            // methods that subtract half the spacing use 0.
            resetSpacing();
            applyCollapsedBorders();
        } else {
            // Dropping the saved edge makes the next collapsed layout allocate a fresh spare Edge.
            setSavedBorderEdge(null);
            computeBorderSpacing();
        }
    }

    public final boolean isBorderCollapsed() {
        // This layout's own borderCollapse is refreshed only once the box's layout state is at
        // least 2, but the answer comes from the root layout's value, so a nested layout follows
        // its root table.
        if (box.getLayoutState() >= 2) {
            borderCollapse = box.getCSSNumericalStringValue("border-collapse");
        }
        return isCollapseValue(getRootLayout().borderCollapse);
    }

    private boolean isCollapseValue(short aValue) {
		return aValue == 303;
	}

    /** If border collapse property = collapse:
     * Remove padding. Split the border width between the table and its saved border edge.
     */
    private void applyCollapsedBorders() {
        box.getPaddingEdge().reset();
        Formatter2.collapseBorders(box);

        // The first collapsed layout allocates the spare Edge; on later collapsed layouts the edge
        // swapped out last time is reused.
        if (getSavedBorderEdge() == null) {
            setSavedBorderEdge(new Edge((short) 0));
        }
        // swap border and saved border
        Edge saved = getSavedBorderEdge();
        // Swap: the box's full border edge becomes the saved edge, and the spare object becomes
        // the box's border edge and is rewritten with halves.
        Edge border = box.getBorderEdge();
        setSavedBorderEdge(border);
        box.setBorderEdge(saved);
        //table: round down
        saved.top.setValue(border.top.value / 2);
        // Top and left get the rounded-down half and right and bottom the rounded-up half; a
        // border of 5 gives top 2 and right 3, while the saved edge still holds 5.
        saved.right.setValue(border.right.value - border.right.value / 2);
        saved.bottom.setValue(border.bottom.value - border.bottom.value / 2);
        saved.left.setValue(border.left.value / 2);

        // The four original styles are cached before being overwritten, so they stay readable
        // through the getters after the box's own styles change.
        BorderStyles borderStyles = box.getBorderStyles();

        // Cache border styles for later painting.

        setStartBorderStyle(borderStyles.getStartStyle());
        setEndBorderStyle(borderStyles.getEndStyle());
        setBeforeBorderStyle(borderStyles.getBeforeStyle());
        setAfterBorderStyle(borderStyles.getAfterStyle());

        // Disable table box borders.

        borderStyles.setAfterStyle((short) 1);
        borderStyles.setStartStyle((short) 1);
        borderStyles.setEndStyle((short) 1);
        borderStyles.setBeforeStyle((short) 1);
    }

    /** Apply the border spacing property. */
    private void computeBorderSpacing() {
        
        // border-spacing is read from this box, and each length is converted with the view's CSS
        // pixel resolution and pixel conversion factor.
        CSSValueImpl cssvalue = box.getCSSValue("border-spacing");
        CssLength size = new CssLength();
        ViewRoot viewRoot = box.getViewRoot();
        int resolution = viewRoot.getCssPixelResolution(); 
        float scaleFactor = viewRoot.getPixelConversionFactor();

        if (cssvalue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
            assert false;
            size.compute(cssvalue, resolution, scaleFactor);
            horizontalSpacing = Math.max(0, size.value);
            verticalSpacing = getRootLayout().horizontalSpacing;
        } else {
            assert cssvalue.getCssValueType() == CSSValue.CSS_VALUE_LIST;
            CSSValueImpl cssvalue1 = (CSSValueImpl) cssvalue.item(0);
            size.compute(cssvalue1, resolution, scaleFactor);

            // Negative lengths are clamped, so a computed -3 becomes 0.
            horizontalSpacing = Math.max(0, size.value);

            // The second list item gives the vertical spacing, clamped at 0 the same way.
            cssvalue1 = (CSSValueImpl) cssvalue.item(1);
            size.compute(cssvalue1, resolution, scaleFactor);
            verticalSpacing = Math.max(0, size.value);
        }
    }

    public void resetSpacing() {
        horizontalSpacing = 0;
        verticalSpacing = 0;
    }

    /**
     * If not <code>null</code>, the border edge is
     * temporarily replaced. Value only used if border collapse is true.
     */
    public Edge getSavedBorderEdge() {
        return savedBorderEdge;
    }

    
    public short getStartBorderStyle() {
        return startBorderStyle;
    }

    
    public short getEndBorderStyle() {
        return endBorderStyle;
    }

    
    public short getBeforeBorderStyle() {
        return beforeBorderStyle;
    }

    
    public short getAfterBorderStyle() {
        return afterBorderStyle;
    }

    //===========================================================================================

    public void setSavedBorderEdge(Edge aSavedBorderEdge) {
        savedBorderEdge = aSavedBorderEdge;
    }

    
    public void setStartBorderStyle(short anInStartBorderStyle) {
        startBorderStyle = anInStartBorderStyle;
    }

    
    public void setEndBorderStyle(short anInEndBorderStyle) {
        endBorderStyle = anInEndBorderStyle;
    }

    
    public void setBeforeBorderStyle(short anInBeforeBorderStyle) {
        beforeBorderStyle = anInBeforeBorderStyle;
    }

    
    public void setAfterBorderStyle(short anInAfterBorderStyle) {
        afterBorderStyle = anInAfterBorderStyle;
    }

    public short getTableLayout() {
        return tableLayout;
    }

    /** Return the border collapse property. */
    public short getBorderCollapse() {
        // This layout's own copy, refreshed by isBorderCollapsed; the collapse decision itself
        // reads the root layout's copy.
        return borderCollapse;
    }


    /**
     * Zero while borders are collapsed, because layout() resets the spacing in that case.
     */
    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }


    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    public ColumnGrid getGrid() {
        // Only the root layout owns a grid, created on first request; every other layout forwards
        // to the root, so nested layouts share one grid.
        if (isRootTable()) {
            if (grid == null) {
                grid = new ColumnGrid(this);
            }

            return grid;
        } else {
            return getRootLayout().getGrid();
        }
    }

    public boolean isRootTable() {
        // Identity comparison: the layout stored on tableBox must be the same object as the one on
        // this box.
        return tableBox.getTableData() == box.getTableData();
    }

    
    public TableLayout getRootLayout() {
        return tableBox.getTableData();
    }

    

    public BoxView getBox() {
        return box;
    }

    
    public BoxView getTableBox() {
        return tableBox;
    }

    /**
     * Changing tableBox changes what getRootLayout returns and whether isRootTable holds.
     */
    public void setTableBox(BoxView newTableBox) {
        tableBox = newTableBox;
    }

    //===========================================================================================
    // Column cell accessors
    //===========================================================================================

    /**
     * Return the column which contains the given coordinate.
     * If returnDefault is set, the first column ending at or after the coordinate is returned,
     * or the right-most column if there is none.
     */
    public final ColumnGrid.Column findColumn(int anXCoordinate, boolean returnDefault) {
        int size = getGrid().getColumnCount();
        ColumnGrid.Column col = null;
        // Left edge of the column area.
        int tableWidth = box.getBoxSize().x + box.getBoxData().getOffset().x - horizontalSpacing / 2;

        // tableWidth is the left edge of the column area, box x plus offset x minus half the
        // spacing. Column i covers (left + extraSpace, left + extraSpace + width + spacing]; with
        // x 0, offset 10 and spacing 4 the left edge is 8, and extraSpace 0 with width 50 covers
        // (8, 62].
        for (int i = 0; i < size; i++) {
            col = getGrid().getColumn(i);
            int columnStart = col.getExtraSpace();

            // With returnDefault the lower bound is skipped, so the first column whose end is at
            // or past the coordinate wins.
            if ((returnDefault || anXCoordinate > tableWidth + columnStart)
                    && anXCoordinate <= tableWidth + columnStart + col.getWidthValue().value
                            + horizontalSpacing) {
                return col;
            }
        }

        // After the loop col is the last column checked, or null when the grid has no columns.
        return returnDefault ? col : null;
    }

    public final ColumnGrid.Column getColumnAt(int anXCoordinate) {
        return findColumn(anXCoordinate, false);
    }

    public final List getColumnCells(int anXCoordinate) {
        // The argument goes straight to getColumn as an index; null comes back when no column is
        // found.
        ColumnGrid.Column col = getGrid().getColumn(anXCoordinate);
        return col != null ? col.getCells() : null;
    }


    /**
     * The column X coordinate.
     * If aColumnIndex is out of bounds, the next column coordinate is returned.
     */
    public int getColumnX(int aColumnIndex) {
        int size = getGrid().getColumnCount();
        // An empty grid yields 0 for any index.
        if (size == 0) {
            return 0;
        }
        if (aColumnIndex >= size) {
            // Past the last column the right boundary is returned: right border plus the last
            // column's extraSpace and width minus 1, plus right padding and half the spacing
            // rounded up, so spacing 5 adds 3.
            ColumnGrid.Column col = getGrid().getColumn(size - 1);
            // right-most boundary
            return box.getBorderEdge().right.getValue() + col.getExtraSpace()
                    + col.getWidthValue().getValue() - 1 + box.getPaddingEdge().right.getValue()
                    + (int) Math.ceil(horizontalSpacing / 2.0f);
        }
        // Negative indexes clamp to column 0; the left boundary is left border plus extraSpace
        // plus left padding, minus half the spacing rounded up.
        ColumnGrid.Column col = getGrid().getColumn(Math.max(0, aColumnIndex));
        return box.getBorderEdge().left.getValue() + col.getExtraSpace() + box.getPaddingEdge().left.getValue()
                - (int) Math.ceil(horizontalSpacing / 2.0f);
    }

    public final int getColumnCount() {
        // Returns the grid's row count, which getRowY also uses as its bound.
        return getGrid().getRowCount();
    }

    public int getLeadingRowCount() {
        // Counts inclusive indexes, so a first row index of 2 and a last of 5 give 4; 0 when no
        // body row group is found.
        return hasFirstRow() ? getLastRowIndex() + 1 - getFirstRowIndex() : 0;
    }

    public final int getFirstRowIndex() {
        TableRowGroupBox first = getFirstCell();
        // -1 when no body row group is found, otherwise the column index stored on that group's
        // first row.
        return first == null ? -1 : first.getFirstRow().getColumnIndex();
    }

    public final int getLastRowIndex() {
        TableRowGroupBox last = getLastCell();
        return last == null ? -1 : last.getLastRow().getColumnIndex();
    }

    //===========================================================================================
    // Row cell accessors
    //===========================================================================================

    public final TableRowBoxView getRow(int anYCoordinate) {
        // The argument is passed straight to the grid's getRow.
        return getGrid().getRow(anYCoordinate);
    }

    public final List getRowCells(int anYCoordinate) {
        TableRowBoxView row = getRow(anYCoordinate);
        return row != null ? row.getCells() : null;
    }


    /**
     * Return the row which contains the given coordinate.
     * If no row covers the coordinate, null is returned.
     */
    public final TableRowBoxView findRowAtY(int anXCoordinate) {
        // Walks rows from findRow(false) through getNextRow(false) and returns the first whose
        // border bounds contain the coordinate, both edges inclusive, so a value on a shared edge
        // matches the earlier row.
        TableRowBoxView row = findRow(false);
        while (row != null) {
            java.awt.Rectangle bounds = row.getBorderBounds();
            if (bounds.y <= anXCoordinate && bounds.y + bounds.height >= anXCoordinate) {
                return row;
            }
            row = row.getNextRow(false);
        }
        return null;
    }

    /**
     * The row Y coordinate. Boundary of aRowIndex and aRowIndex-1.
     * If aRowIndex is out of bounds, the next row coordinate is returned.
     */
    public int getRowY(int aRowIndex) {
        int size = getColumnCount();
        if (size == 0) {
            return 0;
        }
        if (aRowIndex >= getColumnCount()) {
            // For an index past the end, the bottom boundary of the last row: bottom border plus
            // the row group's and row's y offsets, row height minus 1, bottom padding and half the
            // vertical spacing rounded up.
            TableRowBoxView row = getRow(size - 1);
            // bottom boundary
            return box.getBorderEdge().bottom.getValue()
                    + ((BoxView) row.getParent()).getBoxOffset().y + row.getBoxOffset().y + row.getHeight() - 1
                    + box.getPaddingEdge().bottom.getValue() + (int) Math.ceil(verticalSpacing / 2.0f);
        }

        // Negative indexes clamp to row 0; the top boundary adds both y offsets to top border and
        // padding and subtracts half the spacing rounded up, so spacing 3 removes 2.
        TableRowBoxView row = getRow(Math.max(0, aRowIndex));
        // top boundary
        return box.getBorderEdge().top.getValue() + ((BoxView) row.getParent()).getBoxOffset().y
                + row.getBoxOffset().y + box.getPaddingEdge().top.getValue()
                - (int) Math.ceil(verticalSpacing / 2.0f);
    }

    public final TableRowBoxView getFirstRow() {
        return findRow(true);
    }

    public final TableRowBoxView findRow(boolean isAscending) {
        // Starts at findStartCell and skips row groups without children in the given direction,
        // returning the first row of the first non-empty group, or null.
        TableRowGroupBox row = findStartCell();
        while (row != null && null == row.getFirstChild()) {
            row = row.findNextRowGroup(isAscending);
        }

        return row != null ? (TableRowBoxView) row.getFirstChild() : null;
    }

    public final TableRowBoxView getLastRow() {
        return getGrid().getLastRow();
    }

    public final boolean hasFirstRow() {
        return getFirstCell() != null;
    }

    public final TableRowGroupBox getFirstCell() {
        // The first child must be a TableRowGroupBox or the cast fails; findNextBodyGroup then
        // searches from there.
        return box.getFirstChild() != null ? ((TableRowGroupBox) box.getFirstChild()).findNextBodyGroup() : null;
    }

    public final TableRowGroupBox getLastCell() {
        return box.getLastChild() != null ? ((TableRowGroupBox) box.getLastChild()).findPreviousBodyGroup() : null;
    }

    public final TableRowGroupBox findFirstSpecialCell() {
        return findFirstCellOfType((short) 217);
    }

    public final TableRowGroupBox findLastSpecialCell() {
        return findLastCellOfType((short) 217);
    }

    public final TableRowGroupBox findFirstSpacer() {
        return findFirstCellOfType((short) 216);
    }

    public final TableRowGroupBox findLastSpacer() {
        return findLastCellOfType((short) 216);
    }

    /**
     * Searches forward from the first child for a box of the given type and casts it to
     * TableRowGroupBox; null when the box has no children.
     */
    final TableRowGroupBox findFirstCellOfType(short aBoxType) {
        return box.getFirstChild() != null ? (TableRowGroupBox) ((BoxView) box.getFirstChild()).findNextBoxType(aBoxType) : null;
    }

    /**
     * Same search backward from the last child.
     */
    final TableRowGroupBox findLastCellOfType(short aBoxType) {
        return box.getLastChild() != null ? (TableRowGroupBox) ((BoxView) box.getLastChild()).findPreviousBoxType(aBoxType) : null;
    }

    public final TableRowGroupBox findStartCell() {
        // The box's formatter must be a Formatter2 for this cast; it is only used when this table
        // has no group of type 216, no body group and no group of type 217.
        Formatter2 formatter = (Formatter2) box.getFormatter();
        TableRowGroupBox row = findFirstSpacer();
        if (null == row) {
            row = getFirstCell();
        }
        if (null == row) {
            row = findFirstSpecialCell();
        }
        if (null == row) {
            // try next outer table.
            Formatter2 outer = formatter.getOuterFormatter();
            // With no group in this table, the search repeats on the outer formatter's table,
            // going outward until a group turns up or there is no outer formatter.
            if (outer != null) {
                row = outer.getBox().getTableData().findStartCell();
            }
        }
        return row;
    }

    public final TableRowGroupBox findEndCell() {
        // Tries type 217 first, then the body group, then type 216, and follows findNextGroup to
        // the last group of the chain; null when none of the three exists.
        TableRowGroupBox result = findFirstSpecialCell();
        TableRowGroupBox specialCell = null;
        if (null == result) {
            result = getFirstCell();
        }
        if (null == result) {
            result = findFirstSpacer();
        }
        while (result != null) {
            specialCell = result;
            result = result.findNextGroup();
        }
        return specialCell;
    }


    /**
     * Distributes the table width over the given columns.
     */
    public final int computeCellWidths(int aTableWidth, ArrayList cols, boolean preset) {
        // Reset saved width values.
        resetCache();

        ColumnWidthCalculator calc = null;
        // The calculator is chosen from this layout's tableLayout, set by layout(): 165 selects
        // the fixed calculator and any other value the auto one, and both work on the root layout.
        if (tableLayout == 165) {
            calc = new FixedWidthCalculator(getRootLayout());
        } else {
            calc = new AutoWidthCalculator(getRootLayout());
        }
        return calc.distribute(aTableWidth, cols, preset);
    }


    /**
     * Return a cached size for the table. If the requested width differs from the
     * cached width, compute a new cached size.
     */
    public final int getCachedSize(int anAvailableWidth) {

        // The cache lives on the root layout, so all layouts of one table share a single key and
        // value.
        if (getRootLayout().cachedKey == anAvailableWidth) {
            return getRootLayout().cachedValue;
        }
        // The key is stored only after computing, because computeCellWidths resets the key first;
        // storing it earlier would get it cleared.
        getRootLayout().cachedValue = computeCellWidths(anAvailableWidth, getRootLayout().getGrid().getColumns(), true);
        getRootLayout().cachedKey = anAvailableWidth;
        return getRootLayout().cachedValue;
    }

    public final void resetCache() {
        // Only the key is reset; the next getCachedSize call recomputes for any width other than
        // -1234.
        getRootLayout().cachedKey = -1234;
    }
}
