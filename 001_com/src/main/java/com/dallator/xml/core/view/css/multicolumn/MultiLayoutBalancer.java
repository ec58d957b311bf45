package com.dallator.xml.core.view.css.multicolumn;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.MultiColumnFormatter;

/**
 * This is a helper class to balance the column heights of a
 * MultiColumnFormatter.
 * The balance is done by modifying the balancing mod in MultiColumnFormatter.
 * To balance the columns the balancer does several iterations.
 * In each interation it chooses a different balancing mod. After a layout is done
 * the eventually exes heights are removed from or added to the last column till
 * the desired number of columns in reached and a equalangement is achieved.
 * The algoritm use a kind of binaersearch to find a additional/decreasing height
 * to use.
 */
class MultiLayoutBalancer extends AbstractBalancer {

    /** The number of columns in the view */
    private int columnCount;

    /** The number of columns, that should be available*/
    private int usedColumnCount;

    /** The remaining Height available for the columns. */
    private int remainingHeight = 0;

    /** The max available width in on colum, during the balancing. */
    private int maxAvailableWidth = 0;

    /** The content height of the columns. */
    private int[] columnHeights;

    /** The maximum height of all cols. */
    private int maxUsedHeight;

    /** The height gaps of the columns, compared to tallest. */
    private int[] gaps;

    /** The sum of the content heights of all columns */
    private int totalHeight;

    /** Height already consumed by column boxes */
    private int consumedHeight;

    /**
     * Creates a new MultiLayoutBalancer.
     *
     * @param formatter the formatter requesting to balance the table columns
     */
    public MultiLayoutBalancer(MultiColumnFormatter formatter) {
        super(formatter);
    }

    /**
     * Balances the columns of the formatters view by modifying the balancing
     * mod until the desired number of columns is reached.
     */
    protected void doBalance() {
        // Nothing is done when there is no width or no remaining height, and balancedHeight keeps
        // its old value.
        if (maxAvailableWidth > 0) {
            updateMetrics();
            if (remainingHeight > 0) {
                if (needsBalancing()) {
                    // needsBalancing returned false whenever columnCount exceeded usedColumnCount.
                    assert columnCount <= usedColumnCount;
                    balancedHeight = balanceInternal();
                } else {
                    balancedHeight = maxUsedHeight;
                }
            }
        }
    }

    /**  Update balancing properties computed by this class.
     */
    private void updateMetrics() {
        // getHeights and the gap checks assume at least one column.
        remainingHeight = formatter.getRemainingContentHeight(consumedHeight);
        columnCount     = formatter.getView().getChildCount();
        usedColumnCount = formatter.getUsedColumnCount();
        assert columnCount > 0;
        columnHeights = getHeights(columnCount);
        maxUsedHeight = getMaxValue(columnHeights);
        gaps          = computeGaps(columnHeights, maxUsedHeight);
        totalHeight   = sumHeights(columnHeights);
    }

    /** Retrieves all heights of all columns.
     * @param colCount number of columns.
     * @return all heights of all columns.
     */
    protected int[] getHeights(int colCount) {
        BoxViewNode view = formatter.getView();
        // Array size comes from the live child count, not colCount.
        int[] heights = new int[view.getChildCount()];
        ColumnBox col = (ColumnBox) view.getFirstChild();
        for (int i = 0; col != null; i++) {
            heights[i] = col.getContentHeight();
            col = (ColumnBox) col.getNextSibling();
        }
        return heights;
    }

    /**
     * @return the maximum value of all colums
     */
    protected int getMaxValue(int[] heights){
        // Throws on an empty array.
        int maxValue=heights[0];
        if (heights.length==1) return maxValue;

        for (int i=1; i < heights.length; i++) {
            maxValue=Math.max(maxValue, heights[i]);
        }

        return maxValue;
    }

    /**
     * @return the sum of all heights
     */
    private int sumHeights(int[] heights){
        int heightSum=0;
        for (int i=0; i < heights.length; i++) {
            heightSum+=heights[i];
        }
        return heightSum;
    }

    /** Computes gaps, i.e. distances between the height of the column compared to the largest one.
     * @param heights heights of all layed out columns.
     * @param maxHeight the height of the largest column.
     * @return gaps, i.e. distances between the height of the column compared to the largest one.
     */
    private int[] computeGaps(int[] heights, int maxHeight) {
        int[] gaps = new int[heights.length];
        for (int i = 0; i < gaps.length; i++) {
            gaps[i] = maxHeight - heights[i];
        }
        return gaps;
    }

    /** Returns true, if balancing necessary.
     * @return true, if balancing necessary
     */
    private boolean needsBalancing() {
        // Skips balancing when there are too many columns, content continues past the view, the
        // last column's gap is under 5%, or with full columns the tallest reaches the remaining
        // height or the last column is the tallest.
        return !(columnCount > usedColumnCount || formatter.getView().getLastDescendant().hasNextTwin() || (columnCount == usedColumnCount && isGapNegligible(maxUsedHeight)))
                    && !(columnCount == usedColumnCount && isTargetHeightReached(usedColumnCount, remainingHeight));
    }

    /** Returns true if target height is reached i.e. if the maxUsedHeight is identical to remaining height or to the height of the last column.
     * @param usedColumnCount number of columns.
     * @param remainingHeight remaing height.
     * @return true if target height is reached.
     */
    private boolean isTargetHeightReached(int usedColumnCount, int remainingHeight) {
            if (maxUsedHeight == remainingHeight) {
                return true;
            }
            // Assumes usedColumnCount does not exceed the length of columnHeights.
            if (columnHeights[usedColumnCount - 1] == maxUsedHeight) {
                return true;
            }
        return false;
    }

    /**
     * Returns true, if the gap of the last column is negligible, which is if
     * it is less than 5% of the given column height
     * @param colHeight The used kolum height
     * @return true if gap is negligible.
     */
    private boolean isGapNegligible(int colHeight) {
        // A zero or negative height counts as negligible, which also avoids dividing by zero.
        if (colHeight<=0) return true;

        int lastHeight = gaps[gaps.length - 1];
        // Example: a gap of 9 in a 200 column gives 4%, which is negligible.
        int percent = (int) ((float) lastHeight * 100 / colHeight);
        return (percent < 5);
    }

    /**
     * @return whether the last column is shorter than the tallest column
     */
    private boolean hasRemainingGap() {
        return (gaps[gaps.length - 1] > 0);
    }


    /**
     * Balances columns, which is using an efficient binary search for
     * columns balance. The principle in short:
     *
     * <ul><li> Equal distribution of the full height over columns.</li>
     *     <li> Find inittial maximum.</li>
     *     <li> Reduce (or expand) maximum.</li>
     *     <li> Determine resulting number of columns.</li>
     *     <li> Repeat/back to step 4 until number of resulting columns is correct.</li></ul>
     *
     *
     * @return a finally balanced height
     */
    protected int balanceInternal() {
        // Binary search between the even share, totalHeight / usedColumnCount, and the unbalanced
        // tallest height. Example: total 600 over 3 columns with tallest 300 starts at 200 + 50 =
        // 250.
        int initialMax = totalHeight / usedColumnCount;
        int startMax   = maxUsedHeight;
        int baseMax    = startMax; // modifications are relative to the unbalanced maximum

        // first step: halven difference
        int modHeight = initialMax + (startMax - initialMax) / 2; // find star value
        // The formatter takes an offset from the unbalanced maximum, not an absolute height.
        int mod       = modHeight - baseMax;

        int resultCol=0;
        int step = 0;
        int maxSteps = 5;
        int maxSteps2 = 10; // upper step limit
        int lastModHeight = 0;
        int first = -1; // height of the latest step with the desired column count
        int lastBestColCount=-1;
        int lastBestMod=Integer.MAX_VALUE;

        BoxView view = formatter.getView();
        // Stops when the bounds meet or the midpoint no longer moves.
        while (initialMax < startMax && lastModHeight != modHeight) {
            formatter.setBalancingModification(mod);
            layout(maxAvailableWidth, consumedHeight);

            resultCol = view.getChildCount();
            // Too few columns means the height is too large, so lower the upper bound and keep the
            // smallest such height as a fallback.
            if (resultCol<usedColumnCount)  {
                startMax=modHeight;
                if (resultCol>=lastBestColCount){
                    if (modHeight<lastBestMod){
                        lastBestColCount=resultCol;
                        lastBestMod=modHeight;
                    }
                }
            }
            else if (resultCol>usedColumnCount) initialMax=modHeight;
            else {
                // Exact column count: stop after 10 steps, once the gap is small after 5, or when
                // the last column is already as tall as the rest.
                if (step>maxSteps2) break;
                // Reads the new layout, so maxUsedHeight and gaps describe this trial.
                updateMetrics();
                if ((step>maxSteps && isGapNegligible(modHeight)) || !hasRemainingGap())
                    break;

                startMax=modHeight;
                first=modHeight;
                lastBestMod=modHeight;
            }
            lastModHeight=modHeight;

                modHeight = initialMax + (startMax - initialMax) / 2; // find star value


            mod = modHeight - baseMax;

            step++;
        }


        // The loop ended on a wrong count, so lay out again with the best height found:
        // exact-count first, otherwise the fallback; abort if there is neither.
        if (resultCol!=usedColumnCount) {
            if (first>0){
                formatter.setBalancingModification(first - baseMax);
                layout(maxAvailableWidth, consumedHeight);
            }
            else if (lastBestMod<=0 || lastBestMod>=Integer.MAX_VALUE){
                setBalancingAborted(true);
                return maxUsedHeight;
            }
            else {
                formatter.setBalancingModification(lastBestMod - baseMax);
                layout(maxAvailableWidth, consumedHeight);
            }
        }

        // columnCount may be stale if the final layout changed the number of columns.
        columnHeights = getHeights(columnCount);
        maxUsedHeight = getMaxValue(columnHeights);

        return maxUsedHeight;
    }

    /** Changes this max available width
     *
     * @param maxAvailableWidth The maxAvailableWidth to set.
     */
    public void setMaxAvailableWidth(int maxAvailableWidth) {
        this.maxAvailableWidth = maxAvailableWidth;
    }

    /** Returns this max available width for each column
     *
     * @return This max available width
     */
    protected int getMaxAvailableWidth(){
        return maxAvailableWidth;
    }

    /**
     * Sets the height already consumed by the view before the balancing.
     *
     * @param consumedHeight The consumedHeight to set.
     */
    public void setConsumedHeight(int consumedHeight) {
            this.consumedHeight = consumedHeight;
    }

    protected int getColCount(){
        return columnCount;
    }

    protected int getConsumedHeight(){
        return consumedHeight;
    }

    protected int getMaxUsedHeight() {
        return maxUsedHeight;
    }
}
