package com.dallator.xml.core.view.css.columns;

import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.floating.MultiColumnFormatter;

import java.util.List;

/**
 * Balances columns by a binary search on the column height
 */ 
class SearchBalancer extends AbstractBalancer {
    private int lastCount = 0;

    /** Number of columns desired */
    private int lineCount = 0;

    /** Column count reported by the layout */
    private int targetHeight;

    /** Number of columns currently laid out */
    private int nodeCount;

    /** Sum of all column heights */
    private int totalHeight;
    /**
     * The largest column height
     */
    private int maxHeight;

    /** Column area still not filled on each column */
    private int[] slack;

    /** Height of each column */
    private int[] columnHeights;

    /** Page height passed to the layout */
    private int spacing;

    public SearchBalancer(MultiColumnFormatter layout) {
        super(layout);
    }

    @Override
    protected void doBalance() {
        // With a column count of zero or less nothing is measured and the previous result is kept.
        if (lineCount > 0) {
            measureColumns();
            // When the layout reports no lines in the last column, result keeps its earlier value.
            if (lastCount > 0) {
                if (needsRebalance()) {
                    assert nodeCount <= targetHeight;
                    result = searchBalance();
                } else {
                    result = maxHeight;
                }
            }
        }
    }

    /** Gathers the current column measurements */
    private void measureColumns() {
        // Measurement order matters: slack and totalHeight are derived from columnHeights, which
        // needs nodeCount first.
        lastCount = layout.countLastColumnLines(spacing);
        nodeCount = layout.countMatchingSiblings(container);
        targetHeight = layout.getColumnCount();
        assert nodeCount > 0;
        columnHeights = collectColumnHeights(nodeCount);
        maxHeight = maxValue(columnHeights);
        slack = slackOf(columnHeights, maxHeight);
        totalHeight = sumOf(columnHeights);
    }

    /** Retrieve current height of all columns */
    protected int[] collectColumnHeights(int len) {
        int[] rval = new int[len];
        int next = 0;
        ColumnBox current = container;
        int columnNumber = current.getColumnNumber();
        // Collects only consecutive siblings sharing the first box's column number; if fewer exist
        // than len, the trailing entries stay zero.
        while (current != null && current.getColumnNumber() == columnNumber) {
            rval[next++] = current.getContentHeight();
            current = (ColumnBox) current.getNextSibling();
        }
        return rval;
    }

    /** Calculate maximum */
    protected int maxValue(int[] nums) {
        // Expects at least one element; an empty array throws.
        int result = nums[0];
        if (nums.length == 1) {
            return result;
        }
        for (int i = 1; i < nums.length; i++) {
            result = Math.max(result, nums[i]);
        }
        return result;
    }

    /** Returns the sum of a series of integers */
    private int sumOf(int[] something) {
        int rval = 0;
        for (int i = 0; i < something.length; i++) {
            rval += something[i];
        }
        return rval;
    }

    private int[] slackOf(int[] nums, int max) {
        int[] rval = new int[nums.length];
        for (int i = 0; i < rval.length; i++) {
            rval[i] = max - nums[i];
        }
        return rval;
    }

	private boolean needsRebalance() {
        // Assumes at least one segment child; an empty list throws on the last-element lookup.
        List segments = layout.collectSegmentChildren(container);
        ColumnBox lastSegment = (ColumnBox) segments.get(segments.size() - 1);
		// Rebalances only when no more columns exist than requested, the last descendant has no
		// further twin, and a full set of columns does not already end in a short last column.
		if (nodeCount <= targetHeight
				&& !lastSegment.getLastDescendant().hasNextTwin()
                && (nodeCount != targetHeight || !isLastColumnShort(maxHeight))
                ) {
			if (nodeCount == targetHeight && isTrimmable(targetHeight, lastCount)) {
                return false;
            }
            return true;
        }
        return false;
	}

    /** True if the maximum height equals lastCount or the column at index columns - 1 has the maximum height */
    private boolean isTrimmable(int columns, int lastCount) {
        // Also false for an empty column count, since index columns - 1 must exist in
        // columnHeights.
        if (maxHeight == lastCount) return true;

        else if (columnHeights[columns - 1] == maxHeight) {
            return true;
        } else return false;
    }

    /** An algorithm for determining whether columns have similar heights
    (within a "reasonable tolerance")
    and that a series of columns forms a "sufficiently regular shape." 
    @param maxH    Largest height of the set of columns being analyzed
    */
    private boolean isWithinTolerance(int maxH) {
        if (maxH <= 0) {
            return true;
        }
        int tolerance = 5; // % regular shape tolerance
        for (int alpha = 0; alpha < slack.length; alpha++) {
            int space = slack[alpha];
            for (int beta = 0; beta < slack.length; beta++) {
                if (alpha != beta
                        && (int) (Math.abs(space - slack[beta]) * 100.0F / maxH) >= tolerance) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isLastColumnShort(int maxH) {
        if (maxH <= 0)
            return true;
        // max % Slack for last column to be labeled "short"
        int tolerance = 5;
        // With maxH 200 and last slack 9, this gives 4%, so the last column counts as short.
        return (int) ((100 * (float) slack[slack.length - 1]) / maxH) < tolerance;
    }

    private boolean hasContent() {
        // Positive slack on the last column means it is shorter than the tallest one.
        return slack[slack.length - 1] > 0;
    }

    /**
     * A binary search for a column height that lays out the desired
     * number of columns with approximately equal heights.
     * If no such height is found, the best measured height is applied;
     * if there is none, the balancer is marked done and the current
     * maximum height is returned.
     *
     * @return the balanced value for the column height
     */
    protected int searchBalance() {
        // The lower bound is the average column height, for example total 900 over 3 columns gives
        // 300; targetHeight must not be zero.
        int lowerBound = totalHeight / targetHeight;
        int upperBound = this.maxHeight;
        int startUpper = upperBound;
        int mid = lowerBound + (upperBound - lowerBound) / 2;
        // The layout takes the height as an offset from the starting maximum, so the offset is
        // zero or negative.
        int offset = mid - startUpper;

        int columns = 0;
        int iteration = 0;
        int maxIterations = 10;
        int seekIfNoContent = 5;
        int lastMid = 0;
        int lastCount = -1;
        int bestColumns = -1;
        int lastMeasuredCount = Integer.MAX_VALUE;

        // Search for a column height that will produce the desired number
        // columns in the layout
        while (lowerBound < upperBound) {
            // Stops once the midpoint stops moving, which happens when the bounds are adjacent.
            if (lastMid == mid) {
                break;
            }
            layout.setColumnOffset(offset);
            applyColumns(lineCount, spacing);
            columns = layout.countMatchingSiblings(container);

            //Record last best results
            if (columns < targetHeight) {
                upperBound = mid;
                if (columns >= bestColumns && mid < lastMeasuredCount) {
                    bestColumns = columns;
                    lastMeasuredCount = mid;
                }
            } else if (columns > targetHeight) {
                lowerBound = mid;
            } else { // columns == targetHeight
                // Once more than maxIterations steps have run, a matching column count is accepted
                // as is.
                if (iteration > maxIterations) {
                    break;
                }

                measureColumns();
                boolean shortLastColumn = isLastColumnShort(mid);
                boolean hasOverflowContent = hasContent();

                // After seekIfNoContent steps a short last column is good enough; an exactly
                // filled last column always ends the search.
                if (iteration > seekIfNoContent && shortLastColumn) {
                    break;
                } else if (!hasOverflowContent) {
                    break;
                }
                // Keeps shrinking the height while the column count still matches, aiming for the
                // smallest height that fits.
                upperBound = mid; // Try to find smallest column height that produces the desired number of columns
                lastCount = mid;
                lastMeasuredCount = mid;
            }
            lastMid = mid;
            mid = lowerBound + (upperBound - lowerBound) / 2;
            offset = mid - startUpper;
            iteration++;
        }

        // The final layout may not match the target, so the best matching height is reapplied, or
        // else the smallest height that produced fewer columns.
        if (columns != targetHeight) {
            if (lastCount > 0) {
                layout.setColumnOffset(lastCount - startUpper);
                applyColumns(lineCount, spacing);
            } else if (lastMeasuredCount > 0 && lastMeasuredCount < Integer.MAX_VALUE) {
                layout.setColumnOffset(lastMeasuredCount - startUpper);
                applyColumns(lineCount, spacing);
            } else {
                setDone(true); // use defaults
                return maxHeight;
            }
            columns = layout.countMatchingSiblings(container);
        }

        // maxH and columnHeights values need to be consistent
        columnHeights = collectColumnHeights(columns);
        maxHeight = maxValue(columnHeights);
        return maxHeight;
    }

    /** Defines the number of columns to balance */
    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    /** Fetches intended number of columns */
    protected int getLineCount() {
        return lineCount;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /** Number of columns currently laid out */
    protected int getNodeCount() {
        return nodeCount;
    }

    protected int getSpacing() {
        return spacing;
    }

    protected int getMaxHeight() {
        return maxHeight;
    }
}
