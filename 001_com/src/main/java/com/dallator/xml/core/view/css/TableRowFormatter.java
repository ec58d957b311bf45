package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.table.TableMatrix;

import java.awt.Rectangle;
import java.util.List;

/**
 * Formatter for a table row; lays out the row's cells against the table's column widths and
 * records the row's content height.
 */
public class TableRowFormatter extends Formatter {
    public TableRowFormatter(final BoxView boxView) {
        super(boxView);
    }

    public boolean isTableRowFormatter() {
        return true;
    }

    void computeMinMaxWidth(final int[] minMax, final int availableWidth, final int containingBlockHeight) {
        final TableRowBoxView row = (TableRowBoxView) getView();
        row.getTableFormatter().computeMinMaxWidth(minMax, availableWidth, containingBlockHeight);
    }

    public void layout(final int availableWidth, final int fillHeight) {
        setLayoutComplete(true);
        final BoxView row = getView();
        // Split state is cleared before each layout and may be set again by the cells.
        row.setHasBeenSplitted(false);

        TableCellBoxView cell = (TableCellBoxView) row.firstChild;
        TableMatrix.Column column = null;
        final TableRowBoxView r = (TableRowBoxView) row;
        final TableFormatter table = r.getTableFormatter();
        // The row's cell list is refreshed from the table matrix before any cell lookup below.
        r.cells = (List) table.getMatrix().getCellRowMatrix().get(r.getRowNumber());
        setLayoutResult((short) 0);

        // Stops at the first cell whose layout requests a stop, or at a cell whose span reaches
        // past the matrix's column count.
        while ((cell != null)
               && (cell.getNextColumnNumber() <= table.getMatrix().getColumnCount())
               && !layoutCell(cell, table, column, fillHeight, row)) {
            cell = (TableCellBoxView) cell.nextSibling;

            if (cell == null) {
                if (getLayoutResult() == 0) {
                    // merge following twins of this row that have no content
                    while ((r.hasNextTwin()) && ((TableRowBoxView) r.getNextTwin()).isEmptyContentRow()) {
                        final MasterMergeOperation mmo = new MasterMergeOperation(row.getViewRoot());
                        mmo.setAnalysisResult(new MergeAnalysisResult(getView()));
                        mmo.perform();
                    }
                } else {
                    break;
                }
            }
        }

        // An incomplete layout leaves the content bounds untouched for this pass.
        if (!isLayoutComplete()) {
            return;
        }

        // Record the largest height of any cell ending in this row.
        int maxCellHeight = row.heightValue.pixel;
        final boolean lastRow = r.isLastRowInTable();
        final int nextRowNumber = r.getRowNumber() + 1;
        for (int i = 0, size = r.cells.size(); i < size; i++) {
            cell = r.getCell(i);
            if (cell != null && cell.getViewRoot() == null) {
            }

            // Only cells ending in this row, or any cell in the last row of the table, add to the
            // height.
            if ((cell != null) && (cell.getViewRoot() != null) && (lastRow || (cell.getNextRowNumber() == nextRowNumber))) {
                int heightBeforeCurrentRow = computeCellHeight(cell, cell.heightValue.pixel, cell.formatter.getHeight()) + cell.extraHeight - cell.collapsedHeight;
                // subtract the heights of the previous rows spanned by the cell
                for (int j = cell.getRowNumber(); j < r.getRowNumber(); j++) {
                    final TableRowBoxView prevRow = table.getRow(j);
                    // Rows in another kind of group are not stacked with this one and are not
                    // subtracted.
                    if (prevRow.getParentGroup().isSameGroup(r.getParentGroup())) { // only rows in same group
                        heightBeforeCurrentRow -= (prevRow.getHeight() + table.getVerticalBorderSpacing());
                    }
                }

                if (heightBeforeCurrentRow > maxCellHeight) {
                    maxCellHeight = heightBeforeCurrentRow;
                }
            }
        }

        // Distributable height is zeroed after use so a later distribution starts from a fresh
        // value.
        r.setDistributableHeight(0); // reset to calculate correct values.
        final Rectangle contentBounds = getContentBounds();
        contentBounds.width = availableWidth;
        contentBounds.height = maxCellHeight;
    }

    /**
     * Lays out a cell and updates the layout result of the row.
     *
     * @param cell Next cell to layout.
     * @param minHeight The height available for the cell.
     * @return True if the layout process can be stopped, false otherwise.
     */
    private boolean layoutCell(final TableCellBoxView cell,
                               final TableFormatter table,
                               TableMatrix.Column column,
                               final int minHeight,
                               final BoxView row) {
        cell.resolveBorderStyles();
        // Width covers the spanned columns plus the spacings between them, e.g. span 3: 2 spacings
        // plus three column widths.
        int width = (cell.columnSpan - 1) * table.getHorizontalBorderSpacing();
        // Iterating downwards leaves column set to the cell's first column, whose x offset
        // positions the cell.
        for (int i = cell.columnSpan - 1; i >= 0; i--) {
            column = table.getMatrix().getColumn(cell.columnNumber + i);
            assert column.getWidth() != null;
            width += column.getWidth().pixel;
        }

        cell.relayoutBounds(column.getXOffset() - cell.collapsedLeftInset, -cell.collapsedTopInset, width + cell.collapsedWidth,
                minHeight - cell.collapsedHeight);

        switch (cell.getFormatter().getLayoutResult()) {
            // Result 1 with an incomplete cell layout stops the row, but only for a cell that is a
            // direct child of this row.
            case 1:
                if (!cell.getFormatter().isLayoutComplete()) {
                    assert cell.getParent() == row;
                    if (cell.getParent() == row) {
                        setLayoutResult((short) 1);
                        return true;
                    }
                }
                break;
            case 2:
                // A multi-row cell in an unsplit row does not change the row result.
                if ((cell.getRowSpan() != 1) && !getView().hasBeenSplitted()) {
                    return false;
                }
                setLayoutResult((short) 2);
                return false; // continue with other cells of the row!
            case 3:
                break;
            default:
                return false;
        }
        setLayoutResult((short) 2);
        return false;
    }

    /**
     * Computes the effective height of a cell based on its real height and the height of the row it occupies.
     *
     * @param cell  The cell to compute the height.
     * @param rowh  The current row height for the cell.
     * @param cellh The current cell height for the cell.
     * @return The effective height of the cell
     */
    private int computeCellHeight(final TableCellBoxView cell, final int rowh, final int cellh) {
        // The larger of row and cell height, plus this row's distributable height share.
        final int effectiveRowHeight = Math.max(rowh, cellh);
        final TableFormatter table = (TableFormatter) ((TableRowBoxView) getView()).getTableFormatter();
        if (table != null) {
            return effectiveRowHeight + ((TableRowBoxView) getView()).getDistributableHeight();
        } else {
            return effectiveRowHeight;
        }
    }

    public Formatter cloneFormatter(final BoxView row) {
        row.formatter = new TableRowFormatter(row);
        return row.formatter;
    }
}
