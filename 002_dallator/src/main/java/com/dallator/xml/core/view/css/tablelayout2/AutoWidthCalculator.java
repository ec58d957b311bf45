/*
 * Computes column widths for automatic table layout. Every column is reset, then min, preferred
 * and max widths are gathered from the cells. A single-column cell folds straight into its column;
 * cells spanning several columns are collected and their widths spread over the spanned columns in
 * up to three passes. Each column then starts at its min or preferred width, and resolveWidth
 * picks the table width from the computed width, the assigned width and the summed widths. Space
 * above the minimum goes through a chain of weighted metrics, each passing its unplaced remainder
 * to the next.
 */
package com.dallator.xml.core.view.css.tablelayout2;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;
import com.dallator.xml.core.view.css.tablelayout2.ColumnGrid.Column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoWidthCalculator extends ColumnWidthCalculator {

	public AutoWidthCalculator(TableLayout context) {
		super(context);
	}

	private static final WidthMetric maxMetric = new MaxMetric();

	private static final WidthMetric percentMetric = new PercentMetric();

	private static final WidthMetric slackMetric = new SlackMetric();

	private static final WidthMetric minMetric = new MinMetric();

	private static final WidthMetric extraMetric = new ExtraMetric();

	private static final WidthMetric constrainedMetric = new ConstrainedMetric();

	public int distribute(int assignedWidth, ArrayList columns, boolean layoutMode) {
		return distributeList(assignedWidth, columns, layoutMode);
	}

	private int distributeList(int assignedWidth, List columns, boolean layoutMode) {
		int columnCount = columns.size();
		int cellSpacing = getContext().getHorizontalSpacing();
		// Spacing sits before, between and after the columns, so n columns take n + 1 gaps: 3
		// columns with spacing 2 reserve 8.
		int reservedWidth = cellSpacing != 0 ? cellSpacing * (columnCount + 1) : 0;

		// Must run before the loop below, because it resets the columns and fills the min,
		// preferred and max widths the loop reads.
		distributeSpare(assignedWidth, columns, reservedWidth);

		int minWidth = reservedWidth;
		int prefWidth = reservedWidth;
		final boolean permitBreakInsideFirstWord = getContext().getBox().permitBreakInsideFirstWord();
		Column column;
		for (int i = 0; i < columnCount; ++i) {
			column = (Column) columns.get(i);
			// The starting width is the column minimum when breaking inside the first word is
			// allowed, else the preferred width. minWidth sums these starting widths, while
			// prefWidth sums the max widths.
			int w = permitBreakInsideFirstWord ? column.getMinWidth() : column.getPrefWidth();
			minWidth += w;
			prefWidth += column.getMaxWidth();
			// The width value holds the starting width, which the growth metrics in
			// distributeRemainder then add to.
			column.getWidthValue().setValue(w);
		}

		return resolveWidth(assignedWidth, minWidth, prefWidth, columns);
	}

	private void noOp() {
	}

	private void distributeSpare(int max, List columns, int reservedWidth) {
		finalizeCells(columns);
		List[] lists = collectCells(max, columns, reservedWidth);
		// lists[0] is set only when some cell spans more than one column, so a table of
		// single-column cells skips all three passes.
		if (lists[0] != null) {
			// pass kinds: 1 = minimum, 2 = preferred, 4 = maximum widths
			if (lists[1] != null) {
				distributeToColumns(lists[1], columns, 1);
			}
			distributeToColumns(lists[0], columns, 2);
			distributeToColumns(lists[2], columns, 4);
		}
	}

	/**
	 * Returns the spanning cells' positions in three lists: index 0 holds preferred widths, index
	 * 1 minimum widths (created only when breaking inside the first word is allowed), index 2 max
	 * widths. The widths array is scratch space that each measurement overwrites.
	 */
	private List[] collectCells(int max, List columns, int reservedWidth) {
		List[] lists = new List[3];
		int[] widths = new int[3];
		final boolean permitBreakInsideFirstWord = getContext().getBox().permitBreakInsideFirstWord();
		// Bits 2 and 4 are always set and bit 1 only when breaking inside the first word is
		// allowed, matching the pass kinds used in distributeSpare.
		int flags = 6 | (permitBreakInsideFirstWord ? 1 : 0);
		for (TableRowBoxView row = getContext().getBox().getTableData().getFirstRow(); row != null; row = row.getNextRow()) {
			for (TableCellBox cell = (TableCellBox) row.getFirstChild(); cell != null; cell = cell.nextSiblingCell()) {
				cell.resolveCollapsedBorders();
				cell.computeUsedValues();
				// A single-column cell is measured against the width left after spacing and merged
				// into its column at once.
				if (cell.getColumnSpan() == 1) {
					assert cell.getColumn() < columns.size();
					((Column) columns.get(cell.getColumn())).accumulate(widths, cell, max - reservedWidth, flags);
				} else {
					if (lists[0] == null) {
						if (permitBreakInsideFirstWord) {
							lists[1] = new ArrayList();
						}
						lists[0] = new ArrayList();
						lists[2] = new ArrayList();
					}
					cell.computeMinMaxWidthInternal(widths, max, flags);
					// The right border remainder is taken off each measured width, as
					// Column.accumulate does for single-column cells.
					int rem = cell.getRightBorderRemainder();
					if (lists[1] != null) {
						lists[1].add(cell.new CellPosition(widths[0] - rem));
					}
					lists[0].add(cell.new CellPosition(widths[1] - rem));
					lists[2].add(cell.new CellPosition(widths[2] - rem));
				}
			}
		}
		return lists;
	}

	/**
	 * Clears every column's measured widths and width value, so repeated distribute calls start
	 * from zero.
	 */
	private void finalizeCells(List columns) {
		for (int i = columns.size() - 1; i >= 0; --i) {
			((Column) columns.get(i)).reset();
		}
	}

	/**
	 * Visits the cells in their sorted order. For each, it finds how far the cell's width exceeds
	 * the current width of its spanned columns and spreads that excess over them. Extra width is
	 * kept per column in widths during the pass and added to the chosen width kind only at the
	 * end. In the max pass the cell also counts toward sumMaxWidth and cellCount, and so toward
	 * computeAverageMaxWidth.
	 */
	private void distributeToColumns(List cellList, List columns, int width) {
		int i = 0;
		Object[] array = cellList.toArray();
		if (array.length > 1) {
			Arrays.sort(array);
		}
		int[] widths = new int[columns.size()];
		while (i < array.length) {
			TableCellBox.CellPosition cellPos = (TableCellBox.CellPosition) array[i++];
			// spanWidth includes extra already given in this pass, so a later cell only adds what
			// earlier cells left short.
			int spare = cellPos.getRawValue() - spanWidth(columns, cellPos.getCell(), widths, width);
			if (spare > 0) {
				spreadAcrossSpan(cellPos.getCell(), columns, widths, spare);
			}
		}
		int column;
		int numColumns = getGrid().getColumnCount();
		for (column = 0; column < numColumns; ++column) {
			if (widths[column] > 0) {
				Column c = (Column) columns.get(column);
				switch (width) {
					case 1: c.setMinWidth(c.getMinWidth() + widths[column]); break;
					case 2: c.setPrefWidth(c.getPrefWidth() + widths[column]); break;
					case 4:
						c.setMaxWidth(c.getMaxWidth() + widths[column]);
						c.setSumMaxWidth(c.getSumMaxWidth() + widths[column]);
						c.setCellCount(c.getCellCount() + 1);
						break;
				}
			}
		}
	}

	/**
	 * When every spanned column has a positive width value, the spare is split evenly with
	 * cumulative integer division: 10 over 3 columns gives amounts 3, 6, 10, so adds of 3, 3, 4.
	 * Otherwise only the non-positive columns are levelled. Trace with extras 0, 0, 5 and spare
	 * 14: the two lowest get 5 each, leaving 4. Then all three are equal and the 4 is split as 1,
	 * 1, 2.
	 */
	private void spreadAcrossSpan(TableCellBox cell, List columns, int[] spans, int spareWidth) {
		Column c;
		boolean[] mask = null;
		int numEqualSpans = 0;
		int minDifference = 0;
		int numCellColumns;
		int minSpan;
		while (spareWidth > 0) {
			numEqualSpans = 0;
			minDifference = Integer.MAX_VALUE;
			minSpan = Integer.MAX_VALUE;
			for (int i = cell.getColumnEnd() - 1; i >= cell.getColumn(); --i) {
				c = (Column) columns.get(i);
				if (c.getWidthValue().value <= 0) {
					if (mask == null) {
						mask = new boolean[spans.length];
					}
					mask[i] = true;
					final int span = spans[i];
					if (span < minSpan) {
						numEqualSpans = 1;
						if (minSpan < Integer.MAX_VALUE) {
							minDifference = minSpan - span;
						}
						minSpan = span;
					} else if (minSpan == span) {
						++numEqualSpans;
					} else if (minDifference > span - minSpan) {
						minDifference = span - minSpan;
					}
				} else if (mask == null) {
					++numEqualSpans;
				}
			}
			// An even split finishes the loop. It happens when no column is masked, when there is
			// no higher level to reach, or when the spare fits within one levelling step for all
			// lowest columns.
			final boolean decrement =
					mask == null
							|| minDifference >= Integer.MAX_VALUE - minSpan
							|| spareWidth <= minDifference * numEqualSpans;
			numCellColumns = 0;
			int base = 0;
			for (int i = cell.getColumn(); i < cell.getColumnEnd() && numCellColumns < numEqualSpans; ) {
				if (mask == null || (mask[i] && spans[i] == minSpan)) {
					assert (mask == null && ((Column) columns.get(i)).getWidthValue().value > 0)
							|| (mask != null && spans[i] == minSpan);
					if (decrement) {
						final int amount = spareWidth * (numCellColumns + 1) / numEqualSpans;
						spans[i] += amount - base;
						base = amount;
					} else {
						assert minDifference > 0;
						spans[i] += minDifference;
						spareWidth -= minDifference;
					}
					++numCellColumns;
				}
				++i;
			}
			assert numCellColumns > 0;
			if (decrement) {
				spareWidth = 0;
			}
		}
	}

	/**
	 * For each spanned column, uses its width value when non-zero (in the minimum pass only if at
	 * least the column's min width). Otherwise it uses the column's width of the pass kind. The
	 * extra already given in this pass is added in both cases.
	 */
	private int spanWidth(List columns, TableCellBox cell, int[] spans, int width) {
		int width2 = 0;
		for (int i = cell.getColumnEnd() - 1; i >= cell.getColumn(); --i) {
			final Column col = (Column) columns.get(i);
			final int fixed = col.getWidthValue().value;
			width2 +=
					fixed != 0 && (width != 1 || fixed >= col.getMinWidth())
							? fixed + spans[i]
							: col.getWidthFor(width) + spans[i];
		}
		return width2;
	}

	private int resolveWidth(int assignedWidth, int minWidth, int maxWidth, List columns) {
		final BoxView bx = getContext().getBox();
		final CssLength computedWidth = bx.getWidthComputedValue();
		int ret;
		// Auto width: the result is the larger of the assigned and minimum width, capped by the
		// preferred sum. For example, assigned 300, min 200, pref 400 gives 300, with 100
		// distributed. Assigned 500, min 200, pref 350 gives 350.
		if (computedWidth.isAuto()) {
			ret = Math.max(assignedWidth, minWidth);
			if (maxWidth >= ret) {
				distributeRemainder(columns, ret - minWidth);
			}
			else {
				ret = maxWidth;
				shrinkToMin(columns);
			}
			computedWidth.setValue(ret);
		}
		else {
			int usedWidth;
			// A percentage width on captioned content is resolved again against the containing
			// block, with the surrounding frame taken off both values.
			if (computedWidth.isPercentage() && bx.isCaptionedContent()) {
				final int w = bx.getContainingBlock().width;
				final int frame = bx.getSurroundingAreaWidth();
				assignedWidth = w - frame;
				usedWidth = computedWidth.resolve((float) w) - frame;
			} else {
				usedWidth = computedWidth.intValue();
			}
			// A non-auto width uses the smaller of assigned and used width but never goes below
			// the minimum; only a result above the minimum leaves room to distribute.
			ret = Math.min(assignedWidth, usedWidth);
			if (ret <= minWidth) {
				ret = minWidth;
			}
			else {
				distributeRemainder(columns, ret - minWidth);
			}
		}
		return ret;
	}

	/**
	 * Sets each column's width value to its max width.
	 */
	private final void shrinkToMin(List columns) {
		int factor = 0;
		for (int i = 0; i < (factor = columns.size()); ++i) {
			Column col = (Column) columns.get(i);
			col.getWidthValue().setValue(col.getMaxWidth());
		}
	}

	/**
	 * The stages run innermost first, from growByMax out to growByPercent; each gets what the
	 * previous one could not place. shrinkEvenly then splits any rest over all columns.
	 */
	private void distributeRemainder(List columns, int remainder) {
		shrinkEvenly(columns,
			growByPercent(columns,
				growByMin(columns,
					growByConstrained(columns,
						growByExtra(columns,
							growBySlack(columns,
								growByPref(columns,
									growByMax(columns, remainder))))))));
	}

	private int growByMax(List columns, int val) {
		return applyMetricRepeated(AutoWidthCalculator.maxMetric, columns, val);
	}

	private int growByPref(List columns, int val) {
		return applyMetricRepeated(AutoWidthCalculator.percentMetric, columns, val);
	}

	private int growBySlack(List columns, int val) {
		return applyMetricRepeated(AutoWidthCalculator.slackMetric, columns, val);
	}

	private int growByExtra(List columns, int val) {
		return applyMetricRepeated(AutoWidthCalculator.extraMetric, columns, val);
	}

	private final int growByConstrained(List columns, int val) {
		return applyMetric(AutoWidthCalculator.constrainedMetric, columns, val);
	}

	private final int growByMin(List columns, int val) {
		return applyMetric(AutoWidthCalculator.minMetric, columns, val);
	}

	private final int growByPercent(List columns, int val) {
		return applyMetric(AutoWidthCalculator.percentMetric, columns, val);
	}

	/**
	 * A single proportional pass with no per-column cap, so everything goes to eligible columns
	 * whenever one has a positive weight.
	 */
	private final int applyMetric(WidthMetric metric, List columns, int val) {
		assert val >= 0;
		if (val <= 0) {
			return val;
		}
		if (columns.size() == 0) {
			return val;
		}
		final int ret = applyMetricOnce(metric, columns, val, false);
		return ret;
	}

	private int applyMetricRepeated(WidthMetric metric, List columns, int val) {
		assert val >= 0;
		if (val <= 0) {
			return val;
		}
		if (columns.size() == 0) {
			return val;
		}
		int previousRet;
		int remainder = val;
		// Repeats capped passes until all is placed or a pass places nothing more, for example
		// once every eligible column has reached its target.
		do {
			previousRet = remainder;
			remainder = applyMetricOnce(metric, columns, remainder, true);
		} while (remainder > 0 && previousRet > remainder);
		return remainder;
	}

	/**
	 * Adds val to eligible columns in proportion to metric.measure, using cumulative rounding so
	 * the rounded shares sum to val: 10 over three equal weights gives 3, 7, 10, so adds of 3, 4,
	 * 3. With computeTarget, each add is clipped to the column's distance from its target, and the
	 * clipped amount is returned as the remainder.
	 */
	private final int applyMetricOnce(WidthMetric metric, List columns, int val, boolean computeTarget) {
		assert val >= 0;
		assert columns.size() > 0;
		float totalMetric = 0.0f;
		for (int i = columns.size() - 1; i >= 0; --i) {
			Column col = (Column) columns.get(i);
			if (!metric.applies(col)) {
				continue;
			}
			if (computeTarget && metric.target(col) <= col.getWidthValue().value) {
				continue;
			}
			final float metricValue = metric.measure(col);
			if (metricValue <= 0.0f) {
				continue;
			}
			totalMetric += metricValue;
		}
		if (totalMetric > 0.0f) {
			int lastTotalAdded = 0;
			int totalAdded = 0;
			int totalApplied = 0;
			float cumulativeWeight = 0.0f;
			for (int i = 0, len = columns.size(); i < len; ++i) {
				final Column col = (Column) columns.get(i);
				final CssLength sizeinfo = col.getWidthValue();
				// Without targets the margin is fixed at 1, so the margin check always passes and
				// no add is clipped.
				final int remainingMargin = computeTarget ? metric.target(col) - sizeinfo.value : 1;
				if (!metric.applies(col)) {
					continue;
				}
				if (remainingMargin <= 0) {
					continue;
				}
				final float metricValue = metric.measure(col);
				if (metricValue <= 0.0f) {
					continue;
				}
				cumulativeWeight += metricValue;
				lastTotalAdded = totalAdded;
				totalAdded = Math.round(val * cumulativeWeight / totalMetric);
				int delta = totalAdded - lastTotalAdded;
				if (computeTarget && remainingMargin < delta) {
					delta = remainingMargin;
				}
				sizeinfo.setValue(sizeinfo.value + delta);
				totalApplied += delta;
			}
			assert Math.abs(cumulativeWeight - totalMetric) <= 0.01F;
			assert val == totalAdded;
			final int remainder = val - totalApplied;
			return remainder;
		}
		return val;
	}

	/**
	 * Adds val to every column in near-equal shares by cumulative rounding: 10 over 4 columns
	 * rounds 2.5, 5, 7.5, 10 to 3, 5, 8, 10, giving adds of 3, 2, 3, 2. Returns 0 once all is
	 * added, and -val when there are no columns.
	 */
	private int shrinkEvenly(List columns, int val) {
		assert val >= 0;
		if (val <= 0) {
			return 0;
		}
		int cumulative = 0;
		int dTotalAdded = 0;
		for (int i = 0, len = columns.size(); i < len; ) {
			final Column col = (Column) columns.get(i++);
			if (val <= 0) {
				continue;
			}
			cumulative = Math.round(i * val / (float) len) - dTotalAdded;
			col.getWidthValue().setValue(col.getWidthValue().value + cumulative);
			dTotalAdded += cumulative;
		}
		final int remainder = dTotalAdded - val;
		return remainder;
	}

	/**
	 * Grows auto-width columns in proportion to their max width.
	 */
	private static class ConstrainedMetric extends WidthMetric {

		float measure(Column col) {
			return (float) col.getMaxWidth();
		}

		boolean applies(Column col) {
			return col.getWidthValue().isAuto();
		}

		int target(Column col) {
			return col.getMaxWidth();
		}
	}

	/**
	 * Grows auto-width columns by how far their average max width exceeds their preferred width,
	 * capped at the max width in repeated passes.
	 */
	private static class ExtraMetric extends WidthMetric {

		final float measure(Column col) {
			return col.computeAverageMaxWidth() - col.getPrefWidth();
		}

		boolean applies(Column col) {
			return col.getWidthValue().isAuto();
		}

		int target(Column col) {
			return col.getMaxWidth();
		}
	}

	/**
	 * Grows absolute-width columns in proportion to their fixed width.
	 */
	private static class MinMetric extends WidthMetric {

		float measure(Column col) {
			return col.getFixedWidth();
		}

		boolean applies(Column col) {
			return col.getWidthValue().isAbsolute();
		}
	}

	/**
	 * Grows absolute-width columns by how far their fixed width exceeds their preferred width,
	 * capped at the fixed width.
	 */
	private static class SlackMetric extends WidthMetric {

		float measure(Column col) {
			return (float) (col.getFixedWidth() - col.getPrefWidth());
		}

		boolean applies(Column col) {
			return col.getWidthValue().isAbsolute();
		}
	}

	/**
	 * Grows percentage-width columns in proportion to their percentage.
	 */
	private static class PercentMetric extends WidthMetric {

		float measure(Column col) {
			return col.getWidthValue().getPercentage();
		}

		boolean applies(Column col) {
			return col.getWidthValue().isPercentage();
		}
	}

	/**
	 * Grows every column by its preferred-minus-minimum width, capped at its preferred width, so
	 * columns with no such gap are skipped.
	 */
	private static class MaxMetric extends WidthMetric {

		float measure(Column col) {
			return (float) (col.getPrefWidth() - col.getMinWidth());
		}

		boolean applies(Column col) {
			return true;
		}

		int target(Column col) {
			return col.getPrefWidth();
		}
	}

	/**
	 * measure gives a column's weight (weights of zero or less are skipped), applies filters the
	 * columns, and target caps growth in repeated passes; by default the cap is the fixed width.
	 */
	private static abstract class WidthMetric {

		abstract float measure(Column col);

		abstract boolean applies(Column col);

		int target(Column col) {
			return col.getFixedWidth();
		}
	}

	private static final short PASS_NONE = 0;

	private static final short PASS_ONE = 1;

	private static final short PASS_TWO = 2;

}
