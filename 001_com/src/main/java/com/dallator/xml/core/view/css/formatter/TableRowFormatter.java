/*
 * Lays out one table row by placing each cell at its column's x offset with the width of the
 * columns it spans, then sets the row's height from its own computed height and the heights of the
 * cells it must hold. Cell results are folded into the row's layout result, and a cell that ends
 * incomplete stops the row. After the last cell, following twin rows with empty content are merged
 * into this row. Column offsets and widths come from the owning table formatter, so the table must
 * have set them before its rows are laid out.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.table.TableMatrix;

import java.awt.Rectangle;
import java.util.List;

public class TableRowFormatter extends Formatter {

    public TableRowFormatter(BoxView aBoxView) {
        super(aBoxView);
    }

    @Override
    public boolean isTableRowFormatter() {
        return true;
    }

    /**
     * The complete flag is set up front and only a cell can clear it; an incomplete row returns
     * before its height and width are set.
     */
    @Override
    public void layout(int refMaxWidth, int absoluteTopPosition) {
        setLayoutComplete(true);
        BoxView tableRow = getView();
        tableRow.setHasBeenSplitted(false);
        TableCellBoxView tableCell = (TableCellBoxView) tableRow.getFirstChild();
        TableRowBoxView tableRowBox = (TableRowBoxView) tableRow;
        TableFormatter tableFormatter = tableRowBox.getTableFormatter();
        TableMatrix.Column tableColumn = null;
        TableData tableData = tableFormatter.getView().getTableData();
        // The row's cells are replaced by the matrix row at its row number, which getCell reads
        // when the height is computed.
        tableRowBox.setCells((List) tableData.getMatrix().getCellRowMatrix().get(tableRowBox.getRowNumber()));
        setLayoutResult((short) 0);
        while (tableCell != null) {
            // Cells whose next column number is past the matrix's column count are not laid out,
            // and neither are any cells after them.
            if (tableCell.getNextColumnNumber() > tableData.getMatrix().getColumnCount()) {
                break;
            }
            if (layoutCell(tableCell, tableFormatter, tableColumn, absoluteTopPosition, tableRow)) {
                break;
            }
            tableCell = (TableCellBoxView) tableCell.getNextSibling();
            // Merging runs only after the last cell when the result is still 0.
            if (tableCell == null) {
                if (getLayoutResult() != 0) {
                    break;
                }
                // merge following twins that have no content
                while (tableRowBox.hasNextTwin()) {
                    TableRowBoxView nextRow = (TableRowBoxView) tableRowBox.getNextTwin();
                    // Each merge uses an analysis built from this row; the loop stops at the first
                    // following twin that has content.
                    if (nextRow.isEmptyContentRow()) {
                        MasterMergeOperation mergeOperation = new MasterMergeOperation(tableRow.getViewRoot());
                        mergeOperation.setAnalysisResult(new MergeAnalysisResult(tableRow));
                        mergeOperation.perform();
                    } else {
                        break;
                    }
                }
            }
        }
        if (!isLayoutComplete()) {
            return;
        }
        // The row height starts at the row's computed height and only grows.
        int contentHeight = tableRow.getHeightComputedValue().pixel;
        // Named as it stands; when true, every cell in the row counts toward the height, not only
        // the cells whose span ends here.
        boolean isFirstLayoutingForRow = tableRowBox.isLastRowInPage();
        int nextRowNumber = tableRowBox.getRowNumber() + 1;
        int colCount = tableRowBox.getColumnCount();
        for (int i = 0; i < colCount; i++) {
            TableCellBoxView tableCellBoxView = tableRowBox.getCell(i);
            if (tableCellBoxView != null && tableCellBoxView.getViewRoot() == null) {
            }
            if (tableCellBoxView != null && tableCellBoxView.getViewRoot() != null) {
                // Without the flag, a cell counts only when its next row number is this row's
                // number plus one, that is, when its span ends in this row.
                if (isFirstLayoutingForRow || tableCellBoxView.getNextRowNumber() == nextRowNumber) {
                    int cellheight = computeCellHeight(tableCellBoxView, tableCellBoxView.getHeightComputedValue().pixel, tableCellBoxView.getBoxData().getHeight());
                    cellheight += tableCellBoxView.getSurroundingAreaHeight() - tableCellBoxView.getCollapsedHeight();
                    // Example: a cell starting at row 3 with height 50 measured from row 4, where
                    // row 3 is in the same group with height 20 and spacing 2, needs 50-22=28
                    // here; rows of other groups are not subtracted.
                    int borderSpacing = tableFormatter.getView().getTableData().getBorderSpacingVertical();
                    // subtract the heights of the spanned rows of the same group
                    for (int row = tableCellBoxView.getRowNumber(); row < tableRowBox.getRowNumber(); row++) {
                        TableRowBoxView r = tableData.getRow(row);
                        if (r.getRowGroup().isSameGroup(tableRowBox.getRowGroup())) {
                            cellheight -= (r.getHeight() + borderSpacing);
                        }
                    }
                    if (cellheight > contentHeight) {
                        contentHeight = cellheight;
                    }
                }
            }
        }
        ((TableRowBoxView) getView()).setDistributableHeight(0);
        // The distributable height has just been reset after computeCellHeight added it; the width
        // is the width passed in.
        Rectangle content = tableRow.getContent();
        content.width = refMaxWidth;
        content.height = contentHeight;
    }

    /**
     * Returns true only when the row must stop after this cell.
     */
    private boolean layoutCell(TableCellBoxView tableCell, TableFormatter tableFormatter, TableMatrix.Column tableColumn, int absoluteTopPosition, BoxView tableRow) {
        tableCell.resolveBorderStyles();
        TableData tableData = tableFormatter.getView().getTableData();
        // Example: a cell spanning two columns of widths 40 and 60 with spacing 3 gets
        // 3+40+60=103.
        int columnWidth = (tableCell.getColumnSpan() - 1) * tableData.getBorderSpacingHorizontal();
        // The loop runs from the last spanned column down, so tableColumn ends as the cell's first
        // column, whose x offset places the cell.
        for (int j = tableCell.getColumnSpan() - 1; j >= 0; j--) {
            tableColumn = tableData.getMatrix().getColumn(tableCell.getColumnNumber() + j);
            assert (tableColumn.getWidth() != null);
            columnWidth += tableColumn.getWidth().pixel;
        }
        // Position and size are shifted by the cell's collapsed offsets on the left and top and
        // grown by its collapsed width and height.
        b().layout(tableCell, tableColumn.getXOffset() - tableCell.getCollapsedLeft(),
                -tableCell.getCollapsedTop(),
                columnWidth + tableCell.getCollapsedWidth(),
                absoluteTopPosition - tableCell.getCollapsedHeight()
        );
        // Result 1 stops the row only for an incomplete direct child; otherwise, like 3, it falls
        // to result 2. Other results leave the row's result unchanged.
        switch (tableCell.getFormatter().getLayoutResult()) {
            case 1:
                if (!tableCell.getFormatter().isLayoutComplete()) {
                    assert (tableCell.getParent() == tableRow);
                    if (tableCell.getParent() == tableRow) {
                        setLayoutResult((short) 1);
                        return true;
                    }
                }
                break;
            case 2:
                // A cell spanning several rows in a row that has not been split returns without
                // changing the row's result.
                if (tableCell.getRowSpan() != 1 && !getView().hasBeenSplitted()) {
                    return false;
                }
                setLayoutResult((short) 2);
                return false;
            case 3:
                break;
            default:
                return false;
        }
        setLayoutResult((short) 2);
        return false;
    }

    /**
     * Takes the larger of the two heights and adds the row's distributable height when the row has
     * a table formatter.
     */
    private int computeCellHeight(TableCellBoxView tableCellBoxView, int minCellHeight, int cellHeight) {
        int height = Math.max(minCellHeight, cellHeight);
        if (((TableRowBoxView) getView()).getTableFormatter() != null) {
            return height + ((TableRowBoxView) getView()).getDistributableHeight();
        } else {
            return height;
        }
    }

    @Override
    public Formatter cloneFormatter(BoxView box) {
        box.setFormatter(new TableRowFormatter(box));
        return box.getFormatter();
    }
}
