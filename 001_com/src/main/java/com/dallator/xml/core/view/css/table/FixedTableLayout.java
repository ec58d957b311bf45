/*
 * Computes column widths for fixed table layout from the first row alone. Each column takes the
 * pixel share of the first-row cell that covers it. Width left after those columns and the border
 * spacing is split evenly over the auto columns. The result is the available width when auto
 * columns absorb the rest, otherwise the width used by the fixed columns and spacing.
 */
package com.dallator.xml.core.view.css.table;

import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;

import java.util.ArrayList;
import java.util.List;

public class FixedTableLayout extends ColumnWidthComputer {

    public FixedTableLayout(TableSuperFormatter formatter) {
        super(formatter);
    }


    public int computeColumnWidths(int w, ArrayList rows, boolean recompute) {
        return computeWidths(w, rows, recompute);
    }

    private int computeWidths(int w, ArrayList columns, boolean last) {

        TableRowBoxView firstRow = getMainFormatter().getFirstRow();
        int rowWidth = firstRow.getNumberOfColumns();
        // The column list is sized to the first row's column count before it is indexed.
        getMatrix().resizeColumnList(columns, rowWidth);

        int nAuto = 0;
        int nAvailW = w;

        int i = 0;

        int nPixToDivide = 0;

        for (; i < rowWidth; i++) {
            TableMatrix.Column col = (TableMatrix.Column)columns.get(i);
            TableCellBoxView cell = firstRow.getCell(i);
            if (cell != null) {
                cell.resolveBorderStyles();
                cell.computeUsedValues();
                col.getWidth().set(cell.getWidthValue(), cell.getColumnSpan());
                if (cell.getColumnNumber() == i) {
                    // A cell's column space is computed once, at its first column, and reused for
                    // the further columns it spans. Each column gets that space divided by the
                    // span in integer division, so 100 over a span of 3 gives 33.
                    nPixToDivide = cell.computeColumnSpace();
                }
                // share of the spanning cell's space for this column
                double div = nPixToDivide / cell.getColumnSpan();
                int rate = (i - cell.getColumnNumber());
                col.getWidth().setPixelValue((int)((rate + 1) * div - rate * div));
            } else {
                col.setWidth(new LengthProperty());
            }

            if (cell != null && !col.getWidth().isAuto()) {
                nAvailW -= col.getWidth().pixel;
            } else {
                ++nAuto;
            }

        }

        if (formatter.getBorderSpacingHorizontal() != 0) {
            // Spacing goes before, between and after the columns; i equals the column count here.
            nAvailW -= formatter.getBorderSpacingHorizontal() * (i + 1);
        }


        if (nAuto > 0 && (nAvailW > 0)) {
            distributeAutoWidth(columns, nAvailW, nAuto);
            return w;
        }

        assert w >= nAvailW;

        // Example: with w 300, one 100-pixel column, two auto columns and spacing 2, 192 remains
        // and goes to the auto columns. With no auto columns, the width used by the columns and
        // spacing is returned.
        return w - nAvailW;
    }

    int distributeAutoWidth(List columns, int avail_w, int autoColumnCount) {
        assert avail_w >= 0;
        assert autoColumnCount >= 0;

        if (avail_w <= 0 || autoColumnCount <= 0) {
            return avail_w;
        }
        int i = 0;
        int calculatedAutoColumnCount = 0;
        final int columnCountMinus = columns.size();
        int nPrevPixel = 0;
        for (; i < columnCountMinus;) {
            TableMatrix.Column col = (TableMatrix.Column)columns.get(i++);

            if (col.getWidth().isAuto()) {
                // Cumulative rounding keeps the shares summing to avail_w: 100 over 3 auto columns
                // gives 33, 34 and 33.
                int nCurPixel = Math.round((float)(++calculatedAutoColumnCount * avail_w) / autoColumnCount);
                col.getWidth().setPixelValue(col.getWidth().pixel + nCurPixel - nPrevPixel);
                nPrevPixel = nCurPixel;
            }
        }
        return 0;
    }

}
