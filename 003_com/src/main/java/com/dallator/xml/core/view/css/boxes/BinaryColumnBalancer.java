package com.dallator.xml.core.view.css.boxes;

import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.css.BlockBox;

/**
 * The <code>BinaryColumnBalancer</code> is the fast and simple strategy
 * to compute balancing heights, based on candidate heights
 * on a fixed, predetermined-up-front number of columns.
 * The strategy will search for a column height in a binary
 * search mode to try to find an equal distribution of contents
 * onto the number of columns.
 */
class BinaryColumnBalancer extends AbstractColumnBalancer {

	private float lowerBound = 0.0f;
	
	private float targetHeight = 0.0f;
	
	private float gapHeight;

	private float maxColumnHeight;
	
	private float[] columnHeights;
	
	private int columnCount;
	
	private int maxColumns;
	
	private float[] slack;
	
	private float totalContent;

	public BinaryColumnBalancer(MultiColumnFormatter formatter) {
		super(formatter);
	}

	/**
	 * Nothing is computed when the target height is zero or negative, or when no column fits the
	 * gap height; balancedHeight then keeps its earlier value.
	 */
	@Override
	protected void doBalance() {
		if (targetHeight > 0.0f) {
			measure();
			if (lowerBound > 0.0f) {
				if (shouldRebalance()) {
		    		balancedHeight = searchBalancedHeight();
				} else {
		    		balancedHeight = maxColumnHeight;
				}
			}
		}
	}

	/**
	 * Measures the actual height of the first n columns, where n is the
	 * number of columns spanned by the children of the column-spanning parent box.
	 */
	private void measure() {
		// Height left in the container below the gap height; it doubles as the "no room" test in
		// doBalance and the height threshold in searchBalancedHeight.
		lowerBound = formatter.getRemainingContainerHeight(gapHeight);
		columnCount = formatter.countSpannedSiblings(columnBox);
		maxColumns = formatter.getColumnCount();
		columnHeights = collectHeights(columnCount);
		maxColumnHeight = findMax(columnHeights);
		slack = computeSlack(columnHeights, maxColumnHeight);
		totalContent = sumHeights(columnHeights);
	}

	/**
	 * Reads at most the given number of heights starting at columnBox and stops at the first
	 * sibling with a different column index; unfilled entries stay 0.
	 */
	protected float[] collectHeights(int columns) {
		float[] heights = new float[columns];
		ColumnBox child = columnBox;
		int columnIndex = child.getColumnIndex();
		int counter = 0;
		while (child != null && child.getColumnIndex() == columnIndex && counter < heights.length) {
			heights[counter] = child.getContentHeight();
			child = (ColumnBox)child.getNextSibling();
			counter++;
		}
		return heights;
	}

	/**
	 * Throws on an empty array, so callers must pass at least one height.
	 */
	protected float findMax(float[] heights) {
		float maxValue = heights[0];
		if (heights.length == 1) {
			return maxValue;
		}
		for (int i = 1; i < heights.length; i++) {
			maxValue = Math.max(maxValue, heights[i]);
		}
		return maxValue;
	}
	
	private float sumHeights(float[] heights) {
		float result = 0.0f;
		for (int i = 0; i < heights.length; i++) {
			result += heights[i];
		}
		return(result);
	}

	/**
	 * Free space per column relative to the tallest, e.g. heights {100, 80, 40} give slack {0, 20,
	 * 60}.
	 */
	private float[] computeSlack(float[] heights, float maxColumnHeight) {
		float[] result = new float[heights.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = maxColumnHeight - heights[i];
		}
		return(result);
	}

	/**
	 * Rebalancing is skipped when more columns are used than allowed, when the following twin has
	 * content and this run has no further sibling, or when all columns are in use and the last one
	 * is nearly full or already matches the target.
	 */
	private boolean shouldRebalance() {
		if (columnCount <= maxColumns) {
			boolean nextTwinHasContent = nextTwinHasContent();
			if (nextTwinHasContent && columnBox.findColumnEnd().getNextSibling() == null) {
				return(false);
			}
			if (columnCount == maxColumns && isLastColumnSmall(maxColumnHeight)) {
				return(false);
			}
			if (columnCount == maxColumns) {
				if (isNearTarget(maxColumns, lowerBound)) {
					return(false);
				}
			}
			return(true);
		}
		return(false);
	}

	private boolean nextTwinHasContent() {
		BlockBox nextTwinBlock = columnBox.getNextTwin();
		if (nextTwinBlock != null && nextTwinBlock.hasChildren()) {
			BlockBox block = nextTwinBlock.getFirstChild().getFirstChild();
			return block != null;
		}
		return(false);
	}

	private boolean isNearTarget(int columnCount2, float lowerBound2) {
		if (FloatUtils.isApproximatelyEqual(maxColumnHeight, lowerBound2)) {
			return(true);
		}
		if (FloatUtils.isApproximatelyEqual(columnHeights[columnCount2 - 1], maxColumnHeight)) {
			return(true);
		}
		return(false);
	}

	/**
	 * Checks whether the contents is evenly distributed across the given
	 * columns, defined as any two-against-each-other differences of the
	 * free column space being less than 5% of the given height.
	 */
	private boolean isEvenlyDistributed(float maxValue) {
		if (maxValue <= 0) {
			return(true);
		}
		for (int i = 0; i < slack.length; i++) {
			float fillSpace = slack[i];
			for (int j = 0; j < slack.length; j++) {
				if (i == j) {
					continue;
				}
				// Truncated percentage: a slack difference of 4.9 against a height of 100 is 4.9%
				// and still counts as even, while 5.0 fails.
				float percent = Math.abs(fillSpace - slack[j]) * 100 / maxValue;
				if (((int)percent) >= 5) {
					return(false);
				}
			}
		}
		return(true);
	}

	/**
	 * Checks whether the free space in the last column is less than 5%
	 * of the given height.
	 */
	private boolean isLastColumnSmall(float maxValue) {
		if (maxValue <= 0) {
			return(true);
		}
		// Example: slack 4 at height 100 gives 4%, which counts as small; slack 5 gives 5%, which
		// does not.
		float percent = slack[slack.length - 1] * 100 / maxValue;
		return(((int)percent) < 5);
	}

	private boolean lastColumnNonEmpty() {
		return slack[slack.length - 1] > 0;
	}
	
	/**
	 * Calculates a balanced column height by binary search
	 * through the range of column heights (this will create
	 * a number of layout runs).
	 */
	protected float searchBalancedHeight() {
		// Search range runs from the average height when content spreads over all columns up to
		// the content in one column, e.g. 300 over 3 columns gives [100, 300]: each trial splits
		// the content from one column (relayoutColumns), and a column's measured height leaves out
		// the bottom margin its last block needs to stay in it, so the current tallest column may
		// be too low for a trial to keep the current columns.
		float lowBound = totalContent / maxColumns;
		float highBound = totalContent;
		float testHeight = lowBound + (highBound - lowBound) / 2.0f;
		if (columnCount == maxColumns) {
			if (maxColumnHeight < lowerBound) {
				testHeight = maxColumnHeight;
			}
		}
		float baseHeight = maxColumnHeight;
		float lastTestedHeight = 0.0f;
		// The formatter takes a height offset from the current tallest column, not an absolute
		// height.
		float relayoutHeightDiff = testHeight - baseHeight;
		int columnCount = 0;
		int count = 0;
		int borderline = 5;
		float lastPossibleHeight = -1;
		int maxTries = 10;
		float lightestHeight = Integer.MAX_VALUE;
		int lightestColumnCount = -1;
		// Stops when the bounds meet or successive test heights differ by 1 or less; each
		// iteration costs one relayout.
		while (lowBound < highBound && Math.abs(testHeight - lastTestedHeight) > 1) {
			formatter.setExtraHeight(relayoutHeightDiff);
			relayoutColumns(targetHeight, gapHeight);
			columnCount = formatter.countSpannedSiblings(columnBox);
			if (columnCount < maxColumns) {
				// testHeight too high
				highBound = testHeight;
				// Remembers the smallest too-high height that produced the most columns, used as a
				// fallback when no height hits the column count exactly.
				boolean update = columnCount >= lightestColumnCount && testHeight < lightestHeight;
				if (update) {
					lightestHeight = testHeight;
					lightestColumnCount = columnCount;
				}
			} else if (columnCount > maxColumns) {
				// testHeight too low
				lowBound = testHeight;
			} else {
				// column count hit
				if (count > maxTries) {
					break;
				}
				measure();
				// After more than five tries a nearly full last column is accepted; an empty last
				// column always ends the search.
				if (count > borderline && isLastColumnSmall(testHeight) || !lastColumnNonEmpty()) {
					break;
				}
				highBound = testHeight;
				lastPossibleHeight = testHeight;
				// Assume that this is the lowest possible and store it
				lightestHeight = testHeight;
			}
			// do binary search iteration with next test height
			lastTestedHeight = testHeight;
			testHeight = lowBound + (highBound - lowBound) / 2.0f;
			relayoutHeightDiff = testHeight - baseHeight;
			count++;
		}
		// The last layout does not hold the exact column count, so the best known height is laid
		// out again; if none exists, balancing reports failure and keeps the unbalanced height.
		if (columnCount != maxColumns) {
			if (lastPossibleHeight > 0) {
				formatter.setExtraHeight(lastPossibleHeight - baseHeight);
				relayoutColumns(targetHeight, gapHeight);
			} else {
				if (lightestHeight > 0 && lightestHeight < Integer.MAX_VALUE) {
					formatter.setExtraHeight(lightestHeight - baseHeight);
					relayoutColumns(targetHeight, gapHeight);
				} else {
					setBalanced(true);
					return(maxColumnHeight);
				}
			}
			columnCount = formatter.countSpannedSiblings(columnBox);
		}
		columnHeights = collectHeights(columnCount);
		maxColumnHeight = findMax(columnHeights);
		return(maxColumnHeight);
	}

	public void setTargetHeight(float targetHeight) {
		this.targetHeight = targetHeight;
	}

	protected float getTargetHeight() {
		return targetHeight;
	}

	public void setGapHeight(float gapHeight) {
		this.gapHeight = gapHeight;
	}

	protected float getGapHeight() {
		return gapHeight;
	}

	protected int getColumnCount() {
		return columnCount;
	}

	protected float getMaxColumnHeight() {
		return maxColumnHeight;
	}

}
