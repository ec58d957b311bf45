package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A table row box; its cell list is indexed by column number and may hold nulls for columns that
 * no cell starting or continuing in this row occupies.
 */
public class TableRowBoxView extends BoxView {
    private static final boolean DEBUG_CHECKS = false;
    /**
     * Holds the spare Edge that updateBoxStyle swaps with borderEdge under the collapsing border
     * model; null otherwise.
     */
    Edge collapsedEdge;
    private int rowNumber;
    List cells;
    private int distributableHeight;
    private boolean heightAsDefined = false;

    public TableRowBoxView(final Node node, final ViewRoot viewRoot, final PseudoClassCombination pseudoClassCombination) {
        super(node, viewRoot, pseudoClassCombination);
    }

    public final boolean isTableRowBoxView() {
        return true;
    }

    public short getBoxViewType() {
        return 5;
    }

    final boolean usesFixedLayout(final int width) {
        // A splittable table forces fixed layout on every row, whatever the width.
        return getTableFormatter().isSplittable() || super.usesFixedLayout(width);
    }

    public final TableFormatter getTableFormatter() {
        // Assumes the parent is a row group whose parent holds the TableFormatter.
        return (TableFormatter) getParent().getParent().getFormatter();
    }

    /**
     * Returns the number of columns in this table row.
     */
    public final int getNumberOfColumns() {
        return getColumnCount();
    }

    public final int getColumnCount() {
        // Throws if cells has not yet been set by setCells or by the row formatter's layout.
        return this.cells.size();
    }

    public void setCells(final List cells) {
        this.cells = cells;
    }

    public void setRowNumber(final int rowNumber) {
        this.rowNumber = rowNumber;
    }

    /**
     * Number of this table row (the first has number 0).
     */
    public final int getRowNumber() {
        return this.rowNumber;
    }

    /**
     * The TableRowGroupBoxView this row is a child of.
     */
    final TableRowGroupBoxView getParentGroup() {
        return (TableRowGroupBoxView) getParent();
    }

    /**
     * Checks if this is the first row in the table.
     */
    final boolean isFirstRowInTable() {
        // The row number test and the group test must agree with the formatter's own notion of the
        // first row.
        assert ((getRowNumber() == 0) || (isFirstInGroup() && (TableRowGroupBoxView) getParent() == getTableFormatter().getFirstRowGroup())) == (this == getTableFormatter().getFirstRow());
        return getRowNumber() == 0 || (isFirstInGroup() && (TableRowGroupBoxView) getParent() == getTableFormatter().getFirstRowGroup());
    }
    
    /**
     * Checks if this is the last row of the last row group.
     */
    final boolean isLastRowInTable() {
        return isLastChild() && getParentGroup().isLastChild();
    }

    final boolean isFirstRow() {
        // Compares against getLastRow2, not the first row; layoutCells uses this to decide whether
        // to size every cell.
        return this == getTableFormatter().getLastRow2();
    }

    /**
     * Checks if this row is the first child of its row group.
     */
    final boolean isFirstInGroup() {
        assert getParent().isTableRowGroup();
        return isFirstChild();
    }

    /**
     * Checks if this row is the last child of its row group.
     */
    final boolean isLastInGroup() {
        assert getParent().isTableRowGroup();
        return isLastChild();
    }

    /**
     * Returns the TableRowBoxView that follows this one, considering subsequent tables.
     *
     * @return TableRowBoxView following this or null.
     * @see #getNextRow(boolean)
     */
    public final TableRowBoxView getNextRow() {
        return getNextRow(true);
    }

    /**
     * Returns the TableRowBoxView that follows this one. The following row of the last row in a group is the
     * first row of the next group.
     *
     * @param considerNextTable whether subsequent (splitted) tables may be considered.
     * @return TableRowBoxView following this or null.
     */
    public final TableRowBoxView getNextRow(final boolean considerNextTable) {
        // Siblings of a row are assumed to be rows, so the cast holds within a group.
        if (nextSibling != null) {
            return (TableRowBoxView) nextSibling;
        }

        // At the end of a group, continue with the first row of the next group, which may belong
        // to a following split table.
        final TableRowGroupBoxView nextGroup = ((TableRowGroupBoxView) getParent()).getNextGroup(considerNextTable);
        return (nextGroup != null) ? nextGroup.getFirstRow() : null;
    }

    public final TableRowBoxView getPreviousRow() {
        return getPreviousRow(true);
    }

    public final TableRowBoxView getPreviousRow(final boolean considerPreviousTable) {
        if (getPreviousSibling() != null) {
            return (TableRowBoxView) getPreviousSibling();
        }

        final TableRowGroupBoxView previousGroup = ((TableRowGroupBoxView) getParent()).getPreviousGroup(considerPreviousTable);
        return (previousGroup != null) ? previousGroup.getLastRow() : null;
    }

    public final TableCellBoxView getFirstCellInRow() {
        TableCellBoxView cell = null;
        // Skips leading null columns; returns null when the row holds no cell at all.
        for (int i = 0; (cell == null) && (i < getNumberOfColumns()); i++) {
            cell = getCell(i);
        }
        return cell;
    }

    public final TableCellBoxView getNextCellInRow(final TableCellBoxView cell) {
        // Avoids stepping past the last column, which would otherwise scan an empty tail.
        if (cell.isLastColumn()) {
            return null;
        }

        int columnNumber = cell.getNextColumnNumber();
        TableCellBoxView nextCell = null;
        // Skips null entries; columnNumber advances past each probed slot.
        while ((nextCell == null) && (columnNumber < getNumberOfColumns())) {
            nextCell = getCell(columnNumber++);
        }

        return nextCell;
    }

    public final List getRowCells() {
        // Returns a copy so callers cannot alter the row's cell list.
        return new ArrayList(this.cells);
    }

    public final TableCellBoxView getCell(final int columnNumber) {
        // Out of range column numbers yield null rather than an exception.
        return ((columnNumber >= 0) && (columnNumber < this.cells.size())) ? (TableCellBoxView) this.cells.get(columnNumber) : null;
    }

    final TableRowBoxView getAdjacentRow(final boolean previous) {
        return previous ? getPreviousRow() : getNextRow();
    }

    /**
     * The baseline of a row is equal to the max of the baseline of all contained cells.
     */
    public final int getBaseline() {
        int maxBaseline = 0;
        for (TableCellBoxView cell = getFirstCellInRow(); cell != null; cell = getNextCellInRow(cell)) {
            // Style is refreshed first so that usesVerticalAlignment and getBaseline see current
            // values.
            cell.updateStyle();
            // Cells spanning down from an earlier row are ignored; a row with no qualifying cell
            // has baseline 0.
            if (cell.getRow() == this) { // only cells that start in this row
                if (cell.usesVerticalAlignment()) {
                    maxBaseline = Math.max(maxBaseline, cell.getBaseline());
                }
            }
        }
        return maxBaseline;
    }

    public boolean getAvoidBreakInRowSetting() {
        return false;
    }

    /**
     * @param height distributable height.
     */
    public void setDistributableHeight(final int height) {
        this.distributableHeight = height;
    }

    /**
     * Returns the portion of distributable table height that has been used for this row.
     *
     * @return height.
     */
    public int getDistributableHeight() {
        return this.distributableHeight;
    }

    /**
     * Returns whether the height of the row corresponds to the size defined explicitly or implicitly by the height of a cell.
     *
     * @return whether the height has been defined.
     */
    public boolean isHeightAsDefined() {
        return this.heightAsDefined;
    }

    void updateBoxStyle() {
        super.updateBoxStyle();

        // remove indent
        this.indent.setZero();

        if (getTableFormatter().isCollapsingBordersModel()) {
            if (this.collapsedEdge == null) {
                this.collapsedEdge = new Edge((short) 0);
            }
            // With collapsing borders the computed borders move into collapsedEdge and borderEdge
            // becomes a blank edge, so the row itself draws no separate border; the two Edge
            // objects are reused on each update.
            Edge swap = this.collapsedEdge;
            this.collapsedEdge = borderEdge;
            borderEdge = swap;

            TableFormatter.normalizeBorderStyles(this);
        } else {
            this.collapsedEdge = null;
        }
        // Runs in both models, so a row never keeps its own border widths in the box edge.
        borderEdge.reset();

        this.offsets.setZero();
    }

    boolean hasCellsOfOtherRow() {
        TableCellBoxView cell = getFirstCellInRow();

        while (null != cell) {
            // A cell whose start row differs from this row spans into it from above.
            if (cell.getRow() != this) {
                return true;
            }
            cell = getNextCellInRow(cell);
        }
        return false;
    }

    public void relayout(final int maxWidth) {
        // Row layout depends on the whole table, so relayout is delegated upward.
        getParent().relayout(maxWidth);
    }

    void computeLayoutInfo() {
        super.computeLayoutInfo();

        // Cells are sized before the height check, which reads the cell heights.
        layoutCells();
        computeHeightAsDefined();

    }

    /**
     * Recomputes the size of the cells that end in this row, or of all cells if isFirstRow() holds.
     */
    void layoutCells() {
        TableCellBoxView cell = getFirstCellInRow();
        final boolean firstRow = isFirstRow();
        while (cell != null) {
            // A cell is resized only in the row where its span ends, so each spanned cell is
            // computed once, unless this is the row returned by isFirstRow.
            if (firstRow || (cell.getNextRowNumber() == (this.rowNumber + 1))) {
                // Cells without a view root are skipped.
                if (cell.getViewRoot() != null) {
                    cell.computeSize();
                }
            }
            cell = getNextCellInRow(cell);
        }
    }

    private void computeHeightAsDefined() {
        final LengthProperty definedHeight = getHeightComputedValue();

        // When the height is auto or the laid-out height differs from the defined pixels, the row
        // counts as defined only if its tallest single-row cell does.
        if ((definedHeight.isAuto()) || (this.boxBounds.height != definedHeight.getPixel())) {
            final TableCellBoxView cellToCheck = findTallestSingleRowCell();
            if (cellToCheck == null) {
                this.heightAsDefined = false;
            } else {
                this.heightAsDefined = cellToCheck.isHeightAsDefined();
            }
        } else {
            this.heightAsDefined = true;
        }
    }
    
    // Returns the tallest cell spanning a single row, or the first cell if there is none.
    private TableCellBoxView findTallestSingleRowCell() {
        // Starts with the first child so that the first cell is returned when no single-row cell
        // has positive content height.
        TableCellBoxView cellToCheck = (TableCellBoxView) getFirstChild();
        int height = 0;
        TableCellBoxView taller = cellToCheck;
        while (cellToCheck != null) {
            if (cellToCheck.getUsedRowSpan() == 1) {
                // Content height excludes the cell's surrounding area, for example 50 total minus
                // 10 surrounding gives 40.
                final int childsHeight = cellToCheck.getHeight() - cellToCheck.getSurroundingAreaHeight();
                if (childsHeight > height) {
                    height = childsHeight;
                    taller = cellToCheck;
                }
            }
            cellToCheck = cellToCheck.getNextCellInRow();
        }

        return taller;
    }

    /**
     * Paints the backgrounds of all cells of this row in the given color.
     *
     * @param graphics The graphics object of the painter.
     * @param color    The color that must be used for painting the background.
     */
    void paintCellBackgrounds(final Graphics2D graphics, final Color color) {
        // Callers must pass a visible color; fully transparent colors are filtered out beforehand.
        assert color != null;
        assert color.getAlpha() > 0;

        TableCellBoxView cell = (TableCellBoxView) getFirstChild();
        // Walks children directly, so only cells that are children of this row are painted.
        while (cell != null) {
            cell.paintBackground(graphics, color);
            cell = (TableCellBoxView) cell.getNextSibling();
        }
    }

    public void paintBackgroundColor(final Graphics2D graphics, final Shape previousClippingShape, final Color color) {
        paintCellBackgrounds(graphics, color);
    }

    void paintCells(final Graphics2D painter, final BoxView row, final Rectangle visibleRect) {

        TableCellBoxView cell = getFirstCellInRow();

        while (cell != null) {
            // Cells are painted through the given row box, which may be a row group when called
            // from the group.
            row.paintChildView(painter, cell.getPaintedView(), visibleRect);

            cell = getNextCellInRow(cell);
        }
    }

    void paintRows(final Graphics2D graphics, final Rectangle paintArea, final Rectangle visibleRect) {
        assert viewRoot.currentContinuousView != this;
        assert visibleRect != null;
        paintCells(graphics, this, visibleRect);
    }

    void paintRowBackground(final Graphics2D graphics, final Color color) {
        // Paints a 10 pixel wide area right of the row, beyond the right border of the containing block.
        final BlockBoxView enclosingBlock = (BlockBoxView) getContainingBlockBox();
        if (enclosingBlock != null) {
            // The rectangle starts at the row's right border edge plus the containing block's
            // right border width and is 10 pixels wide; height stays that of the row.
            final Rectangle heightRect = getBorderRectangle();
            heightRect.x += heightRect.width + enclosingBlock.getBorderEdge().right.pixel;
            heightRect.width = 10;
            // Paints only if the rectangle falls in the area being painted.
            if (paintContent(heightRect)) {
                viewRoot.getBoxPainter().fillRectangle(graphics, color, heightRect);
            }
        }
    }

    BoxViewNode createClone() {
        // The clone shares node, view root and pseudo class combination but no layout state.
        return new TableRowBoxView(this.node, this.viewRoot, this.pseudoClassCombination);
    }

    public boolean isEmptyContentRow() {
        boolean isEmpty = true;
        BoxViewNode child = getFirstChild();
        while (isEmpty && child != null) {
            // A row counts as empty only if none of its cells has children; a row without cells is
            // empty.
            if (child.hasChildren()) {
                isEmpty = false;
            }
            child = child.getNextSibling();
        }

        return isEmpty;
    }
}
