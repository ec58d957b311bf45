/*
 * Balances columns in two phases. balanceColumns lowers a target column height and lays the
 * columns out again, at most six times, until the wanted column count appears. redistributeBoxes
 * then copies each column's child boxes into lists, moves boxes between neighbouring lists until
 * their sums differ by at most 10% of the tallest, splits the view tree before the first box of
 * each later list, and lays out once more. Width, maximum column height and consumed height must
 * be set before balance runs.
 */
package com.dallator.xml.core.view.css.multicolumn;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.MultiColumnFormatter;
import com.dallator.xml.core.view.css.pagination.SplitViewTreeBeforeInternal;

import java.util.ArrayList;

/**
 * This class implements the prototype balancing mechanism.
 */
class PrototypeBalancer extends AbstractBalancer {

    /**
     * Lists in column order; moves keep document order, since a box leaves one end of a list and
     * enters the adjacent end of its neighbour.
     */
    private ArrayList[] columns;
    private int[] columnHeights;
    /**
     * Running maximum raised by collectColumns, computeColumnHeights and getContentHeights and
     * never lowered here, so it can keep a value from an earlier balance call on the same
     * instance.
     */
    private int maxHeight = 0;

    int width;
    int maxColumnHeight;
    int consumedHeight;

    /**
     * Creates a new PrototypeBalancer.
     *
     * @param formatter The formatter requesting to balance the columns
     */
    public PrototypeBalancer(MultiColumnFormatter formatter) {
        super(formatter);
    }

    /**
     * The height from balanceColumns feeds the modification in redistributeBoxes before
     * balancedHeight is replaced by the tallest content height after the final layout.
     */
    protected void doBalance() {
        balancedHeight = balanceColumns(
            formatter.getView(), formatter.getUsedColumnCount(), maxColumnHeight, width
        );
        redistributeBoxes();
        balancedHeight = maxValue(getContentHeights());
    }

    /**
     * Balances the column in an iterative approach starting with the maximum height.
     *
     * @param columnContainer the view containing the columns
     * @param usedColumnCount the number of columns to use
     * @param maxColumnHeight the maximum column height
     * @param width the width passed to the column layout
     */
    private int balanceColumns(BoxViewNode columnContainer, int usedColumnCount, int maxColumnHeight, int width) {
        int balancedHeight;
        if (usedColumnCount > columnContainer.getChildCount()) {
            int minMax = estimateBalancedHeight();
            // Starts one column's share of the gap below the maximum: with maxColumnHeight 1000,
            // minMax 400 and 3 columns this gives 1000 - 600 / 3 = 800.
            balancedHeight = maxColumnHeight - (maxColumnHeight - minMax) / usedColumnCount;
                int maxSteps = 6;
            // After each pass that still has the wrong column count the target drops by half its
            // distance to minMax, 800 then 600 then 500 in the example.
            for (int i = 0; i < maxSteps && usedColumnCount != columnContainer.getChildCount() && balancedHeight <= maxColumnHeight; balancedHeight -= usedColumnCount != columnContainer.getChildCount() ? (balancedHeight - minMax) / 2 : 0, i++) {
                // No layout runs while the target equals maxColumnHeight, as when (1000 - 999) / 3
                // rounds to 0; the target then never moves and the loop uses up its steps.
                if (balancedHeight != maxColumnHeight) {
                    resetBoxLayout();
                    formatter.layoutColumns(width, balancedHeight, true);
                }
            }
        } else {
            balancedHeight = maxColumnHeight;
        }
        return balancedHeight;
    }

    private void redistributeBoxes() {
        int height = estimateBalancedHeight();
        distributeBoxes(height);
        BoxViewNode[] splitList = getSplitNodes();

        if (splitList != null) {
            SplitViewTreeBeforeInternal op =
                new SplitViewTreeBeforeInternal(formatter.getView().getViewRoot());
            for (int listIndex = splitList.length - 1; listIndex >= 0; listIndex--) {
                op.setBox(splitList[listIndex]);
                op.setContainerType((short) 3);
                op.perform();
            }
        }
        resetBoxLayout();
        // The modification is the balanced height minus the maximum, for example 800 - 1000 =
        // -200.
        formatter.setBalancingModification(balancedHeight - maxColumnHeight);
        formatter.layoutColumns(width, consumedHeight, false);
    }

    /**
     * Distributes all boxes with min height minMax.
     *
     * @param height
     */
    private void distributeBoxes(int height) {
        BoxViewNode colContainer = formatter.getView();

        if (colContainer.getChildCount() > formatter.getUsedColumnCount()) return;

        columns = new ArrayList[colContainer.getChildCount()];
        columnHeights = new int[columns.length];


        collectColumns();

        int max = maxHeight;
        // Repeats while the target is below both the recorded maximum and the tallest column seen
        // at the start of the previous round, and the columns stay uneven.
        for (int i = 0; canMoveBoxes(columnHeights, height, max); i++) {

            max = maxValue(columnHeights);
            shiftBoxesLeft(height);
            shiftBoxesRight(height);

            // Raises the target by the first column's excess per column, at least 1: first column
            // 500, target 400, 3 columns gives 433; a first column below the target still adds 1.
            height += Math.max(((columnHeights[0] - height) / columnHeights.length), 1);
        }
    }

    private BoxViewNode[] getSplitNodes() {
        if (columns != null) {
            // One split point per column after the first; moveBox never takes the last box from a
            // list, so a list that started non-empty still has a first box.
            BoxViewNode[] splitList = new BoxViewNode[columns.length - 1];
            for (int i = 0; i < splitList.length; i++) {
                splitList[i] = (BoxViewNode) columns[i + 1].get(0);
            }
            return splitList;
        }
        return null;
    }

    private void collectColumns() {
        BoxViewNode col = formatter.getView().getFirstChild();
        for (int i = 0; col != null; i++) {
            ArrayList list = columns[i];
            if (list == null) {
                list = new ArrayList();
                columns[i] = list;
            } else {
                list.clear();
            }
            columnHeights[i] = 0;
            for (BoxViewNode child = col.getFirstChild(); child != null; child = child.getNextSibling()) {
                list.add(child);
                columnHeights[i] += child.getHeight();
            }

            maxHeight = Math.max(columnHeights[i], maxHeight);

            col = col.getNextSibling();
        }
    }

    private boolean canMoveBoxes(int[] columnHeights, int minValue, int maxValue) {
        return (minValue < maxHeight && minValue < maxValue && isUnevenlyBalanced(columnHeights, 0.1f));
    }

    /** Checks, if the difference between the max and min height, relative to
     * the max height, exceeds the tolerance.
     *
     * @param heights The column heights
     * @param tolerance The tolerance factor
     *
     * @return true, if unevenly balanced
     */
    private boolean isUnevenlyBalanced(int[] heights, float tolerance) {
        if (heights == null || heights.length <= 1 || tolerance < 0 || tolerance > 100) return false;
        float maxHeight = -Integer.MAX_VALUE;
        float minHeight = Integer.MAX_VALUE;

        for (int i = 0; i < heights.length; i++) {
            maxHeight = Math.max(heights[i], maxHeight);
            minHeight = Math.min(heights[i], minHeight);
        }

        float distance = maxHeight - minHeight;
        // Heights 500 and 400 give 100 / 500 = 0.2, above a tolerance of 0.1, so they count as
        // uneven.
        return distance / maxHeight > tolerance;
    }

    private void shiftBoxesLeft(int minValue) {
        for (int i = 0; i < columns.length - 1; i++) {
            // The empty body repeats moveBox until the column is at or below the target or a move
            // is refused.
            for (boolean go = true; go && columnHeights[i] > minValue; go = moveBox(i, i + 1))
                ;
        }
    }

    private void shiftBoxesRight(int minValue) {
        for (int i = columns.length - 1; i > 0; i--) {
            for (boolean go = true; go && columnHeights[i] > minValue; go = moveBox(i, i - 1))
                ;
        }
    }

    /**
     * Returns false without changes when the source holds one box or the indices are not
     * neighbours; any exception also yields false, ending the caller's loop for that column.
     */
    private boolean moveBox(int fromIndex, int toIndex) {
        try {
            ArrayList from = columns[fromIndex];
            if (from.size() <= 1)  {
                return false;
            }
            ArrayList to = columns[toIndex];
            BoxViewNode boxToMove = null;
            if (fromIndex + 1 == toIndex) {
                boxToMove = (BoxViewNode) from.remove(from.size() - 1);
                to.add(0, boxToMove);
            } else if (fromIndex - 1 == toIndex) {
                boxToMove = (BoxViewNode) from.remove(0);
                to.add(boxToMove);
            }
            if (boxToMove == null) return false;
            int height = boxToMove.getHeight();
            columnHeights[fromIndex] -= height;
            columnHeights[toIndex] += height;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.print("");
            return false;
        }
        return true;
    }

    /**
     * Reads laid-out content heights of the column boxes, unlike computeColumnHeights, which sums
     * child box heights.
     */
    private int[] getContentHeights() {
        int[] contentHeights = new int[formatter.getView().getChildCount()];
        ColumnBox col = (ColumnBox) formatter.getView().getFirstChild();
        for (int i = 0; col != null; i++) {
            contentHeights[i] = col.getContentHeight();
            maxHeight = Math.max(contentHeights[i], maxHeight);
            col = (ColumnBox) col.getNextSibling();
        }
        return contentHeights;
    }

    private int estimateBalancedHeight() {
        int usedColCount = formatter.getUsedColumnCount();
        int colCount = formatter.getView().getChildCount();
        // Returns -1 when more columns exist than are wanted, or when the wanted count exists and
        // the last column holds the whole height; otherwise the average per wanted column, e.g.
        // 1200 over 3 gives 400.
        if (colCount > usedColCount) return -1;
        int[] heights = computeColumnHeights();
        int heightSum = sumHeights(heights);
        if (colCount == usedColCount && heights[usedColCount - 1] == heightSum) return -1;
        else if (colCount < usedColCount) return heightSum / usedColCount;
        else return heightSum / usedColCount;
    }

    /**
     * @return the sum of all heights
     */
    private int sumHeights(int[] heights) {
        int heightSum = 0;
        for (int i = 0; i < heights.length; i++) {
            heightSum += heights[i];
        }
        return heightSum;
    }

    private void resetBoxLayout() {
        for (ColumnBox col = (ColumnBox) formatter.getView().getFirstChild(); col != null; col = (ColumnBox) col.getNextSibling()) {
            resetBox(col);
        }
    }

    private void resetBox(ColumnBox box) {
        // Both the box's own state and its subtree get value 1, the value AbstractBalancer.layout
        // writes to subtrees before layoutColumns.
        box.setLayoutState((short) 1);
        box.setLayoutStateInSubtree((short) 1);
    }

    private int maxValue(int[] values) {
        int maxValue = values[0];
        if (values.length == 1) return maxValue;

        for (int i = 1; i < values.length; i++) {
            maxValue = Math.max(maxValue, values[i]);
        }

        return maxValue;
    }

    private int[] computeColumnHeights() {
        int[] heights = new int[formatter.getView().getChildCount()];
        BoxViewNode col = formatter.getView().getFirstChild();
        for (int i = 0; col != null; i++) {
            heights[i] = 0;
            for (BoxViewNode node = col.getFirstChild(); node != null; node = node.getNextSibling()) {
                heights[i] += node.getHeight();
            }
            maxHeight = Math.max(heights[i], maxHeight);
            col = col.getNextSibling();
        }
        return heights;
    }

    /**
     * ColumnBalancer sets all three values before every balance call.
     */
    public void setWidth(int width) {
        this.width = width;
    }
    public void setMaxColumnHeight(int maxColumnHeight) {
        this.maxColumnHeight = maxColumnHeight;
    }
    public void setConsumedHeight(int consumedHeight) {
        this.consumedHeight = consumedHeight;
    }
}
