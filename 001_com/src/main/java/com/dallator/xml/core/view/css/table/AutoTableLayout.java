/*
 * Computes column widths for automatic table layout. Every cell of every row is measured first: a
 * single-column cell feeds its own column, while cells spanning several columns are collected per
 * width kind and then widen the columns they cover until each fits. Each column then starts at its
 * minimum or wrapped minimum width, and resolveTableWidth picks the table width from the summed
 * minimum and maximum widths and the table's own width property. Width above the minimum is handed
 * out by distributeWidth through a fixed chain of ColumnDistributor stages, ending with an even
 * spread of whatever is left.
 */
package com.dallator.xml.core.view.css.table;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoTableLayout extends ColumnWidthComputer {

    public AutoTableLayout(TableSuperFormatter formatter) {
        super(formatter);
    }

    /**
     * These constants select which column width growColumns raises: the wrapped minimum, the
     * minimum, or, for the literal 4, the maximum. The same bit values make up the flags passed to
     * the cell measurements.
     */
    private static final short modeNone = 0x00;
    private static final short modeWrapped = 0x01;
    private static final short modeMinimum = 0x02;


    public int computeColumnWidths(int w, ArrayList rows, boolean recompute) {
        // The list is read as TableMatrix.Column entries, one per column.
        return computeWidths(w, rows, recompute);
    }

    private int computeWidths(int w, List columns, boolean last) {

        int columnsInRow = columns.size();

        // Border spacing sits before, between and after the columns, so n columns need n + 1 gaps:
        // 3 columns with spacing 2 reserve 8 pixels.
        int columnSpacing = formatter.getBorderSpacingHorizontal() != 0 ? formatter.getBorderSpacingHorizontal() * (columnsInRow + 1) : 0;

        // This must run before the sums below: it resets the columns, measures every cell and
        // widens columns for spanning cells, and the loop then reads those updated widths.
        applyCellSpans(w, columns, columnSpacing);

        int minw = columnSpacing;
        int maxw = columnSpacing;
        // When a break inside the first word is allowed, the smaller wrapped minimum serves as
        // each column's minimum.
        boolean breakFirstWord = getMainFormatter().getView().permitBreakInsideFirstWord();

        for (int i = 0; i < columnsInRow; i++) {
            TableMatrix.Column column = (TableMatrix.Column)columns.get(i);
            int colw = breakFirstWord ? column.getMinWrappedWidth() : column.getMinWidth();
            minw += colw;
            maxw += column.getMaxWidth();
            // Each column starts at its minimum; resolveTableWidth adds any width above that.
            column.getWidth().setPixelValue(colw);
        }

        return resolveTableWidth(w, minw, maxw, columns);
    }

    /**
     * Spanning cells are applied in the order wrapped minimum, minimum, maximum. List 0 is created
     * whenever any cell spans more than one column, so its null check covers all three lists; list
     * 1 exists only when breaking inside the first word is allowed.
     */
    private void applyCellSpans(int availableWidth, List columns, int columnSpacing) {

        resetColumns(columns);
        List[] spans_MIN = collectSpanningCells(availableWidth, columns, columnSpacing);

        if (spans_MIN[0] != null) { //table contains cell(s) with CS > 1
            if (spans_MIN[1] != null) {
                growColumns(spans_MIN[1], columns, modeWrapped);
            }
            growColumns(spans_MIN[0], columns, modeMinimum);
            // 4: maximum widths
            growColumns(spans_MIN[2], columns, 4);
        }
    }


    /**
     * Walks every row and cell once, resolving border styles and used values before measuring. A
     * single-column cell updates its own column, measured against the table width less the
     * spacing. A spanning cell is measured into widths, read as 0 wrapped minimum, 1 minimum and 2
     * maximum, and each value less the cell's collapsed width is wrapped in a ComparableCell. The
     * returned array holds the minimum list at 0, the wrapped list at 1 and the maximum list at 2;
     * all three are null when no cell spans.
     */
    private List[] collectSpanningCells(int table_width, List columns, int spacing) {
        List[] ret_list = new List[3];
        int widths[] = new int[3];


        boolean breakFirstWord = getMainFormatter().getView().permitBreakInsideFirstWord();
        // Bits 2 and 4 are always set; bit 1 is added when breaking inside the first word is
        // allowed, giving 7.
        int flags = 6;
        if (breakFirstWord) {
            flags |= 1;
        }

        TableRowBoxView row = getMainFormatter().getFirstRow();

        while (row != null) { //while we have a row see if it has some cells
            TableCellBoxView cell = (TableCellBoxView)row.getFirstChild();
            while (cell != null) {
                cell.resolveBorderStyles();
                cell.computeUsedValues();


                if (cell.getColumnSpan() == 1) {
                    assert cell.getColumnNumber() < columns.size();
                    ((TableMatrix.Column)columns.get(cell.getColumnNumber())).
                            updateFromCell(widths, cell, table_width - spacing, flags);
                } else {
                    // The lists are created only on the first spanning cell, so a table without
                    // spans returns all nulls and applyCellSpans skips the growth passes.
                    if (ret_list[0] == null) { //then initialize them lazily
                        if (breakFirstWord) {
                            ret_list[1] = new ArrayList();
                        }
                        ret_list[0] = new ArrayList();
                        ret_list[2] = new ArrayList();
                    }

                    cell.computeMinMaxWidthInternal(widths, table_width, flags);

                    int spacingAmount = cell.getCollapsedWidth();

                    if (ret_list[1]!=null) {
                        ret_list[1].add(cell.new ComparableCell(widths[0] - spacingAmount));
                    }
                    ret_list[0].add(cell.new ComparableCell(widths[1] - spacingAmount));
                    ret_list[2].add(cell.new ComparableCell(widths[2] - spacingAmount));
                }

                cell = cell.getNextCellInRow();
            }


            row = row.getNextRow();
        }
        return ret_list;
    }

    private void resetColumns(List columns) {
        for (int i = columns.size() - 1; i >= 0; i--) {
            ((TableMatrix.Column)columns.get(i)).reset();
        }
    }


    /**
     * For each spanning cell, taken in ComparableCell sort order, the shortfall is its required
     * width minus the current width of the columns it spans, counting growth already given in this
     * pass; a positive shortfall is spread over those columns. The growth accumulated per column
     * is then added to the width kind chosen by mode, and the maximum mode also records one more
     * preferred-width contribution.
     */
    private void growColumns(List cells, List columns, int mode) {

        int i = 0;
        Object arrayObj[] = cells.toArray();
        if (arrayObj.length > 1) {
            Arrays.sort(arrayObj);
        }
        // Growth per column index is shared by all cells of this pass, so later cells see what
        // earlier ones added.
        int additionalW[] = new int[columns.size()];

        for (; i < arrayObj.length; i++) {
            TableCellBoxView.ComparableCell compCell = (TableCellBoxView.ComparableCell)arrayObj[i];
            int difference = compCell.getComparedWidth() - sumSpannedWidth(columns, compCell.getTableCellBoxView(), additionalW, mode);

            if (difference > 0) {
                spreadExtraWidth(compCell.getTableCellBoxView(), columns, additionalW, difference);
            }
        }

        int colCount = getMatrix().getColumnCount();

        for (int iColumn = 0; iColumn < colCount; iColumn++) {
            if (additionalW[iColumn] > 0) {
                TableMatrix.Column col = (TableMatrix.Column)columns.get(iColumn);
                switch (mode) {
                    case modeWrapped:
                        col.setMinWrappedWidth(col.getMinWrappedWidth() + additionalW[iColumn]);
                        break;
                    case modeMinimum:
                        col.setMinWidth(col.getMinWidth() + additionalW[iColumn]);
                        break;
                    case 4:
                        col.setMaxWidth(col.getMaxWidth() + additionalW[iColumn]);
                        col.setPreferredWidthSum(col.getPreferredWidthSum() + additionalW[iColumn]);
                        col.setPreferredWidthCounters(col.getPreferredWidthCounters() + 1);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /*
    * Adds 'extraW' pixels to the columns covered by 'cell'.
    * Without auto columns the amount is split evenly among the covered columns;
    * otherwise the auto columns with the smallest additional width are raised first.
    */
    private void spreadExtraWidth(TableCellBoxView cell, List columns, int[] additionalW, int extraW) {
        // This becomes non-null once any covered auto column is seen and marks which columns take
        // part.
        boolean proportional[] = null;
        int minunits = 0;
        int nCountMin = 0;


        // Each pass either raises the columns at the lowest growth level up to the next level and
        // loops, or splits all that is left and ends.
        while (extraW > 0) {
            int biggerDifference = 0x7fffffff; // max_int

            int smallest = 0x7fffffff; // max_int
            int nCount = 0;
            // Scans the covered columns from last to first. For auto columns it finds the smallest
            // growth, how many columns share it and the gap to the next larger growth. Specified
            // columns are counted only until an auto column is found, and the first auto column
            // resets the count to 1, so with any auto column nCount counts only auto columns at
            // the smallest growth.
            for (int i = cell.getNextColumnNumber() - 1; i >= cell.getColumnNumber(); --i) {
                if (((TableMatrix.Column)columns.get(i)).getWidth().pixel <= 0) {// auto column
                    if (proportional == null) {
                        proportional = new boolean[additionalW.length];
                    }
                    proportional[i] = true;
                    if (additionalW[i] < smallest) {
                        nCount = 1;
                        if (smallest < 0x7fffffff) {
                            biggerDifference = smallest - additionalW[i];
                        }
                        smallest = additionalW[i];
                    } else if (smallest == additionalW[i]) {
                        ++nCount;
                    } else if (biggerDifference > additionalW[i] - smallest) {
                        biggerDifference = additionalW[i] - smallest;
                    }
                } else if (proportional == null) { // specified width
                    ++nCount;
                }
            }
            boolean hasAutoColumns = proportional != null;

            // True when no second growth level was found, because biggerDifference then keeps its
            // start value and growth is never negative.
            boolean hasSmallestDifference = Integer.MAX_VALUE - smallest <= biggerDifference;

            // raise the smallest auto columns up to the next-smallest one, if the extra width suffices
            boolean leaveCalc = (hasAutoColumns && !hasSmallestDifference) && (extraW > biggerDifference * nCount);

            // vwi counts the columns served; ew_muliply holds the cumulative share already handed
            // out.
            int vwi = 0;
            int ew_muliply = 0;

            for (int i = cell.getColumnNumber(); i < cell.getNextColumnNumber() && vwi < nCount; ++i) {
                if (proportional != null && !(proportional[i] && additionalW[i] == smallest)) {
                    continue;
                }
                assert proportional == null && ((TableMatrix.Column)columns.get(i)).getWidth().pixel > 0
                            || proportional != null && additionalW[i] == smallest;

                if (!leaveCalc) {
                    // Cumulative integer division keeps the parts summing to extraW: 10 over 3
                    // columns gives 3, 6 and 10, so the columns get 3, 3 and 4.
                    int multiply = extraW * (vwi + 1) / nCount;
                    additionalW[i] += multiply - ew_muliply;
                    ew_muliply = multiply;
                } else {
                    assert biggerDifference > 0;
                    // Example: growths 0, 0 and 5 with extraW 20 raise both 0 columns by 5 (20 > 5
                    // * 2), leaving 10, and the next pass splits 10 over all three as 3, 3 and 4.
                    additionalW[i] += biggerDifference;
                    extraW -= biggerDifference;
                }
                ++vwi;
            }
            assert vwi > 0;
            // After an even split nothing is left, which ends the loop.
            if (!leaveCalc) {
                extraW = 0;
            }
        }
    }


    /*
    * Sums the widths of the columns spanned by the cell; unspecified columns
    * count with the larger of their width of the given kind and their additional width.
    */
    private int sumSpannedWidth(List columns, TableCellBoxView cell, int [] additionalW, int nCall) {
        int w = 0;
        for (int i = cell.getNextColumnNumber() - 1; i >= cell.getColumnNumber(); --i) {
            TableMatrix.Column col = (TableMatrix.Column) columns.get(i);
            // A column with a set pixel width counts by that width alone; otherwise growth from
            // this pass replaces the measured width when larger, so growth does not stack on top
            // of it.
            if (col.getWidth().pixel != 0) {
                w += col.getWidth().pixel;
            } else {
                w += Math.max(col.getWidthOfKind(nCall), additionalW[i]);
            }
        }
        return w;
    }

    /**
     * Chooses the table width and sizes the columns to it, returning the chosen width.
     */
    private int resolveTableWidth(int nAvailWidth, int minw, int maxw, List columns) {

        BoxView view = getMainFormatter().getView();

        LengthProperty width = view.getWidthValue();
        //check if table width is auto
        if (!width.isAuto()) {
            // A specified width is resolved against the available width plus the surrounding area,
            // then capped by the available width.
            int w = Math.min(nAvailWidth, width.resolveAbsolute(nAvailWidth + view.getSurroundingAreaWidth()));
            // The table never gets narrower than the sum of the column minimums, even when that
            // exceeds the specified width; the columns then stay at their minimums.
            if (w <= minw) {
                w = minw;
            } else { //'w' - target width
                distributeWidth(columns, w - minw);
            }
            return w;
        } else {

            // An auto table fills the available width when its columns can use it: with minimum
            // 200 and maximum 400, an available 300 gives 300 with 100 distributed, while an
            // available 500 stops at 400 with every column at its maximum.
            int w = Math.max(nAvailWidth, minw);

            if (maxw >= w) { //'w' - target width
                distributeWidth(columns, w - minw);
            } else {
                w = maxw;
                setColumnsToMaxWidth(columns);
            }

            // Writes the chosen width back to the view's width property.
            width.setPixelValue(w);

            return w;
        }
    }

    private final void setColumnsToMaxWidth(List columns) {
        for (int i = 0, i0_max = columns.size(); i < i0_max; i++) {
            TableMatrix.Column column = (TableMatrix.Column)columns.get(i);
            column.getWidth().setPixelValue(column.getMaxWidth());
        }
    }

    /**
     * Columns with a percentage width, weighted by the percentage value; the cap is the inherited
     * specified width.
     */
    private static class PercentageValueColumnDistributor extends ColumnDistributor {

        final float weight(TableMatrix.Column column) {
            return column.getWidth().getValue();
        }

        final boolean accepts(TableMatrix.Column column) {
            return column.getWidth().isPercentage();
        }

    }

    /**
     * Auto columns, weighted by the gap between preferred and minimum width and capped at the
     * maximum width when a stage applies limits.
     */
    private static class PreferredToMinWidthColumnDistributor extends ColumnDistributor {

        final float weight(TableMatrix.Column column) {
            return column.getPreferredWidth() - column.getMinWidth();
        }

        final boolean accepts(TableMatrix.Column column) {
            return column.getWidth().isAuto();
        }

        final int limit(TableMatrix.Column column) {
            return column.getMaxWidth();
        }

    }

    /**
     * Auto columns, weighted by maximum width; only an unlimited stage uses this, so its cap is
     * never consulted.
     */
    private static class MaxWidthColumnDistributor extends ColumnDistributor {

        final float weight(TableMatrix.Column column) {
            return column.getMaxWidth();
        }

        final boolean accepts(TableMatrix.Column column) {
            return column.getWidth().isAuto();
        }

        final int limit(TableMatrix.Column column) {
            return column.getMaxWidth();
        }

    }

    /**
     * Pixel-width columns, weighted by how far the specified width lies above the minimum and
     * capped at the specified width.
     */
    private static class SpecifiedToMinWidthColumnDistributor extends ColumnDistributor {

        final float weight(TableMatrix.Column column) {
            return column.getSpecifiedWidth() - column.getMinWidth();
        }

        final boolean accepts(TableMatrix.Column column) {
            return column.getWidth().isPixel();
        }
    }

    /**
     * Pixel-width columns, weighted by their specified width; only an unlimited stage uses this.
     */
    private static class SpecifiedWidthColumnDistributor extends ColumnDistributor {

        final float weight(TableMatrix.Column column) {
            return column.getSpecifiedWidth();
        }

        final boolean accepts(TableMatrix.Column column) {
            return column.getWidth().isPixel();
        }

    }

    /**
     * Every column, weighted by the gap between its minimum and wrapped minimum and capped at the
     * minimum, so columns that start at the wrapped minimum are brought back toward their minimum
     * first.
     */
    private static class WrappedMinValueColumnDistributor extends ColumnDistributor {

        final float weight(TableMatrix.Column column) {
            return column.getMinWidth() - column.getMinWrappedWidth();
        }

        final boolean accepts(TableMatrix.Column column) {
            return true;
        }

        final int limit(TableMatrix.Column column) {
            return column.getMinWidth();
        }

    }

    private static final ColumnDistributor wrappedMinValueDistributor = new WrappedMinValueColumnDistributor();
    private static final ColumnDistributor percentageValueDistributor = new PercentageValueColumnDistributor();
    private static final ColumnDistributor specifiedToMinWidthDistributor = new SpecifiedToMinWidthColumnDistributor();
    private static final ColumnDistributor specifiedWidthDistributor = new SpecifiedWidthColumnDistributor();
    private static final ColumnDistributor preferredToMinWidthDistributor = new PreferredToMinWidthColumnDistributor();
    private static final ColumnDistributor maxWidthDistributor = new MaxWidthColumnDistributor();

    private void initialize() {
    }

    /**
     * Hands out the width above the column minimums in a fixed order, each stage receiving the
     * previous stage's remainder. The capped stages (wrapped minimum, percentages, specified
     * widths, preferred widths) run first. The uncapped stages (maximum, specified and percentage
     * weights) then see only what the capped stages could not place, and any pixels still left are
     * spread evenly over all columns.
     */
    private void distributeWidth(List columns, int width) {
        width = distributeToWrappedMin(columns, width);
        width = distributeToPercentageIteratively(columns, width);
        width = distributeToSpecifiedMin(columns, width);
        width = distributeToPreferredMin(columns, width);
        width = distributeToMaxWidth(columns, width);
        width = distributeToSpecified(columns, width);
        width = distributePercentage(columns, width);
        //now start pixelize anything left
        spreadPixels(columns, width);
    }

    private int distributeToWrappedMin(List columns, int width) {
        return distributeIteratively(wrappedMinValueDistributor, columns, width);
    }

    private int distributeToPercentageIteratively(List columns, int width) {
        return distributeIteratively(percentageValueDistributor, columns, width);
    }

    private int distributeToSpecifiedMin(List columns, int width) {
        return distributeIteratively(specifiedToMinWidthDistributor, columns, width);
    }

    private int distributeToPreferredMin(List columns, int width) {
        return distributeIteratively(preferredToMinWidthDistributor, columns, width);
    }

    private final int distributeToMaxWidth(List columns, int width) {
        return distributeRemaining(maxWidthDistributor, columns, width);
    }

    private final int distributeToSpecified(List columns, int width) {
        return distributeRemaining(specifiedWidthDistributor, columns, width);
    }

    private final int distributePercentage(List columns, int width) {
        return distributeRemaining(percentageValueDistributor, columns, width);
    }

    /**
     * Distributes the width once over the columns accepted by the distributor,
     * weighted by the distributor, without limits.
     */
    private final int distributeRemaining(ColumnDistributor distributor, List columns, int width) {
        assert width >= 0;
        if (width <= 0 || columns.size() == 0) {
            return width;
        }

        return distributeProportionally(distributor, columns, width, false);
    }

    /**
     * Distributes the width repeatedly, limited by the distributor, until it is
     * exhausted or no longer shrinks.
     */
    private int distributeIteratively(ColumnDistributor distributor, List columns, int width) {
        assert width >= 0;

        if (width <= 0 || columns.size() == 0) {
            return width;
        }
        // A pass can leave width when columns reach their limit; the next pass shares it among
        // columns still below their limit, and the loop stops when a pass places nothing. Example:
        // 10 pixels over two equal weights with headroom 2 and 20 place 2 and 5, return 3, and the
        // next pass gives those 3 to the second column.
        for (;;) {
            int old_width = width;

            width = distributeProportionally(distributor, columns, width, true);

            if (width <= 0 || old_width <= width) {
                break;
            }
        }
        return width;
    }

    /**
     * Returns the part of amount it could not place. Each accepted column with positive weight
     * gets the difference of consecutive cumulative roundings of amount * runningWeight /
     * weightSum, so without limits the parts add up to amount: 10 over three equal weights gives
     * 3, 7 and 10, which is 3, 4 and 3. With limits, a part is capped at the column's headroom and
     * the cut-off stays in the result.
     */
    private final int distributeProportionally(ColumnDistributor distributor, List columns, int amount, boolean setLimit) {
        final int nAmount = amount;
        assert amount >= 0;
        int minv = 0;
        int liveColumncount = columns.size();

        assert liveColumncount > 0;
        float weightSum = 0;
        int i;

        //sum up the weights of all columns that the distributor accepts
        for (i = liveColumncount - 1; i >= 0; --i) {
            TableMatrix.Column column = (TableMatrix.Column)columns.get(i);
            if (distributor.accepts(column)) {
                // With limits, columns already at or above their limit are left out of the weight
                // sum, so the shares of the others still add up to the whole amount.
                if (!setLimit || distributor.limit(column) > column.getWidth().pixel) {
                        float weight = distributor.weight(column);
                        if (weight > 0) {
                            weightSum += weight;
                        }
                }
            }
        }


        // Distribute the specified width in proportion to the weights
        if (weightSum > 0) {
            int altering_width_sum = 0;
            float sum = 0;
            for (int i2 = 0, lim = columns.size(); i2 < lim; i2++) {
                TableMatrix.Column column = (TableMatrix.Column)columns.get(i2);

                LengthProperty width = column.getWidth();

                // Without limits the headroom is fixed at 1, so only accepts decides.
                int usable_width = (setLimit ?
                        distributor.limit(column) - width.pixel : 1);
                if (distributor.accepts(column) && usable_width > 0) {
                    float weight = distributor.weight(column);
                    if (weight > 0) {
                        sum += weight;
                        int previous = minv;
                        minv = Math.round(nAmount * sum / weightSum);
                        int delta = minv - previous;
                        if (setLimit && usable_width < delta) {
                            delta = usable_width;
                        }
                        width.setPixelValue(width.pixel + delta);
                        altering_width_sum += delta;
                    }
                }
            }

            assert Math.abs(sum - weightSum) <= 0.01F;
            assert nAmount == minv; // rounding was ok

            return nAmount - altering_width_sum;
        }

        // When no column has positive weight, nothing is placed.
        return nAmount;
    }

    /**
     * Spreads the remaining pixels evenly over all columns.
     */
    private int spreadPixels(List columns, int avail_w) {
        assert avail_w >= 0;
        int colWidthSum = 0;

        if (avail_w <= 0) {
            return colWidthSum;
        }

        int columncount = 0;
        for (int i = 0, i0_max = columns.size(); i < i0_max; i++) {
            TableMatrix.Column column = (TableMatrix.Column)columns.get(i);

            ++columncount;
            if (avail_w > 0) {
                // Cumulative rounding again: 10 pixels over 4 columns gives 3, 5, 8 and 10, so the
                // columns get 3, 2, 3 and 2.
                int currentMax = Math.round((float)(columncount * avail_w) / columns.size()) - colWidthSum;
                column.getWidth().setPixelValue(column.getWidth().pixel + currentMax);
                colWidthSum += currentMax;
            }
        }

        return colWidthSum - avail_w;
    }

    /*
    * Decides which columns take part in a distribution, their weight and
    * the width up to which they may grow.
    */
    private abstract static class ColumnDistributor {

        abstract float weight(TableMatrix.Column column);

        abstract boolean accepts(TableMatrix.Column column);

        /**
         * This cap is consulted only when a stage applies limits; subclasses without an override
         * cap at the specified width.
         */
        int limit(TableMatrix.Column column) {
            return column.getSpecifiedWidth();
        }

    }
}
