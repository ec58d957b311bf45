/*
 * Computes table column widths from the table's width properties, column styles and cell content
 * widths, then spreads any leftover width over the columns. distributeWidth is the entry point: it
 * resolves the table's preferred, minimum and maximum outer widths and resets the WidthSolver. It
 * then fills each ColumnBox's minimum, maximum, specified width and width, either from column
 * styles and the first row (fixed layout) or from every cell's content widths, with multi-column
 * cells handled afterwards. When updateWidths is set, it resolves the final table width and hands
 * the excess over the columns' minimum or maximum total to a chain of weighted distribution rules,
 * ending with an even split. All results live in the ColumnBox objects of the passed WidthSolver;
 * the calculator itself keeps only the table reference.
 */
package com.dallator.xml.core.view.table2;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.ContentWidthCalculator;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.flex.FlexItem;

import java.util.ArrayList;
import java.util.Objects;

final class ColumnWidthCalculator {

	/**
	 * Pairs one multi-column cell with the width it needs, either its minimum or its maximum
	 * content width. Entries sort by span count and then by start column, so a 2-column span at
	 * column 3 is processed before a 3-column span at column 0.
	 */
	static final class SpanEntry implements Comparable<SpanEntry>{

		private final TableCell2 cell;
		private final float width;
		private final int startColumn;
		private final int spanCount;

		public SpanEntry(TableCell2 cell, float width) {
			this.cell = cell;
			this.width = width;
			startColumn = cell.getStartColumn();
			// Takes the value of getBorderBottom2(), the same value buildSpanGroups compares to 1
			// to decide whether a cell goes straight into a single column.
			spanCount = cell.getBorderBottom2();
		}

		@Override
		public int compareTo(SpanEntry o) {
			int diff = spanCount - o.spanCount;
			return diff != 0
			    ? diff
			    : startColumn - o.startColumn;
		}

		public TableCell2 getCell() {
			return cell;
		}

		public float getWidth() {
			return width;
		}

	}


	/**
	 * Two parallel lists with the same cells in the same order: baseItems carry minimum content
	 * widths and extraItems carry maximum widths. buildSpanGroups creates an instance only when
	 * the first multi-column cell appears, so null means there are none.
	 */
	static final class SpanGroups {
		public ArrayList<SpanEntry> baseItems = new ArrayList<SpanEntry>();
		public ArrayList<SpanEntry> extraItems = new ArrayList<SpanEntry>();
	}

	/**
	 * Strategy used by applyRule: isApplicable selects the columns that take part, getWeight gives
	 * each column's proportional share, and getLimit caps a column's width when applyRule runs
	 * with withLimit. The default cap is the column's specified width.
	 */
	private abstract static class DistributionRule {

		abstract float getWeight(ColumnBox columnBox);

		abstract boolean isApplicable(ColumnBox column);

		float getLimit(ColumnBox columnBox) {
			return columnBox.getSpecifiedWidth();
		}

	}

	private static class PercentRule extends DistributionRule {

		@Override
		float getWeight(ColumnBox column) {
			// The alignment length's value is divided by the span, so a 40% length on a column
			// with span 2 weighs 20.
			return column.getAlignment().value / column.getSpan();
		}

		@Override
		boolean isApplicable(ColumnBox column) {
			return column.getAlignment().isPercentLike();
		}

	}

	private static class AutoRule extends DistributionRule {

		@Override
		float getWeight(ColumnBox column) {
			// Columns already at their minimum get zero weight, and applyRule skips zero weights,
			// so only columns with room between minimum and specified width grow.
			return column.getSpecifiedWidth() - column.getMinWidth();
		}

		@Override
		boolean isApplicable(ColumnBox column) {
			return column.getAlignment().isPixel();
		}

	}

	private static class FixedRule extends DistributionRule {

		@Override
		float getWeight(ColumnBox column) {
			return column.getSpecifiedWidth();
		}

		@Override
		boolean isApplicable(ColumnBox column) {
			return column.getAlignment().isPixel();
		}

	}

	private static class FlexRule extends DistributionRule {

		@Override
		float getWeight(ColumnBox column) {
			// Auto columns are weighted by how far their average width exceeds their minimum, and
			// are capped at their maximum width in limited passes.
			return column.getAverageWidth() - column.getMinWidth();
		}

		@Override
		boolean isApplicable(ColumnBox column) {
			return column.getAlignment().isAuto();
		}

		@Override
		float getLimit(ColumnBox column) {
			return column.getMaxWidth();
		}

	}

	private static class FlexMinRule extends DistributionRule {

		@Override
		float getWeight(ColumnBox column) {
			// The floor of 1 gives every auto column a positive weight even when its maximum width
			// is 0, so this pass always has a recipient when any auto column exists.
			return Math.max(column.getMaxWidth(), 1);
		}

		@Override
		boolean isApplicable(ColumnBox column) {
			return column.getAlignment().isAuto();
		}

		@Override
		float getLimit(ColumnBox column) {
			return column.getMaxWidth();
		}

	}

	/**
	 * The rules hold no state, so one shared instance of each serves every table.
	 */
	private static final DistributionRule percentRule = new PercentRule();
	private static final DistributionRule autoRule = new AutoRule();
	private static final DistributionRule fixedRule = new FixedRule();
	private static final DistributionRule flexRule = new FlexRule();
	private static final DistributionRule flexMinRule = new FlexMinRule();

	private final TableLayout table;


	public ColumnWidthCalculator(TableLayout table) {
		this.table = Objects.requireNonNull(table);
	}


	public ViewRoot getLayoutContext() {
		return table.getDocumentContext();
	}


	/**
	 * Returns 0 when updateWidths is false; that pass only fills the columns' minimum and maximum
	 * widths for the caller to read from the WidthSolver. Otherwise it returns the resolved table
	 * width after the columns have received their final widths. Because the WidthSolver is reset,
	 * values from any earlier pass are discarded.
	 */
	public float distributeWidth(WidthSolver partition, float availableWidth, boolean updateWidths) {
		TableBox tableBox = table.getBox();
		boolean fixedAvailable = tableBox.isSizeDefinite(updateWidths, false);
		// The fallback width: what is available after subtracting the horizontal sizes of the
		// table and its primary parent.
		float size = availableWidth(tableBox, availableWidth, fixedAvailable, updateWidths);

		LengthValue prefWidth = tableBox.getWidthLength();
		LengthValue minWidth = tableBox.getMinWidthLength();
		LengthValue maxWidth = tableBox.getMaxWidthLength();
		// An unresolvable preferred width or max-width comes back as NaN, meaning no value or no
		// limit; min-width falls back to 0.
		float preferredWidth = getLayoutContext().getLengthResolver().resolveLength(tableBox, prefWidth, availableWidth, fixedAvailable, updateWidths, Float.NaN);
		float minOuterWidth = getLayoutContext().getLengthResolver().resolveLength(tableBox, minWidth, availableWidth, fixedAvailable, false, 0);
		float maxOuterWidth = getLayoutContext().getLengthResolver().resolveLength(tableBox, maxWidth, availableWidth, fixedAvailable, false, Float.NaN);
		// When max-width is below min-width, min-width wins: max 200 and min 300 give a maximum of
		// 300.
		if (Float.isFinite(maxOuterWidth) && maxOuterWidth < minOuterWidth) {
			maxOuterWidth = minOuterWidth;
		}

		// Finite only when the parent is a flex item whose size is already resolved; the NaN
		// fallback otherwise makes the preferred width decide.
		float fixedWidth = fixedAvailableWidth(tableBox, availableWidth, fixedAvailable, updateWidths, Float.NaN);
		boolean fixedWidthFinite = Float.isFinite(fixedWidth);
		float columnOuterWidth = fixedWidthFinite
		    ? fixedWidth
		    : preferredWidth;
		// True when the width is a percentage that could not be resolved and no flex size applies.
		boolean percentAutoWidth = !Float.isFinite(columnOuterWidth) && prefWidth.isPercentLike();

		// Picks the flex size, else the preferred width, else the fallback size, then applies max
		// and min in that order so min wins. Example: size 500, no preferred width, max 400, min
		// 450 gives 400, then 450.
		float outerWidth = Float.isFinite(columnOuterWidth)
		    ? columnOuterWidth
		    : size;
		if (Float.isFinite(maxOuterWidth)) {
			outerWidth = Math.min(outerWidth, maxOuterWidth);
		}
		outerWidth = Math.max(outerWidth, minOuterWidth);

		float distributionWidth = outerWidth;
		// Table spacing is taken out before columns share the width, and the result is never below
		// 0.
		distributionWidth = Math.max(0, distributionWidth - partition.getTableSpacing());

		// for the ranges we can't calculate now leave it open to be determined later
		if (prefWidth.isMinContent() || prefWidth.isMaxContent()
		    || percentAutoWidth
		    || tableBox.getPrimaryParent().isFlexItemBox()) {
			// With a zero base, the column passes resolve lengths against 0, and the final width
			// is settled later in resolveColumnWidth.
			distributionWidth = 0;
		}

		// Needed because applyColumnSizes only ever raises values; without a reset, a previous
		// pass's widths would leak in.
		partition.reset();

		if (table.isFixedLayout()) {
			// distribute column widths based on col widths and first row cell widths, keeping "auto" cells open
			distributeAutoWidths(partition, distributionWidth);
		}
		else {
			// minimum column widths includes all the cells that span more than one column
			distributeSpanWidths(partition, distributionWidth);
		}

		// The measuring pass stops here, after the column minimum and maximum widths are known.
		if (!updateWidths) {
			return 0;
		}



		// resolve the final table width from the width properties and the column minimum and maximum widths
		float totalWidth = resolveColumnWidth(tableBox, partition, prefWidth, outerWidth, minWidth, minOuterWidth, maxWidth, maxOuterWidth, availableWidth, size, fixedWidthFinite);

		// in any case we will assign the calculated width values or spread evenly with the available space
		applyExtraWidth(partition, totalWidth);

		return totalWidth;
	}


	/**
	 * With updateWidths the outer widths already stored on the table and parent are subtracted;
	 * otherwise their horizontal edges are estimated from the length pickLength chooses.
	 */
	private float availableWidth(TableBox tableBox, float availableWidth, boolean fixedAvailable, boolean updateWidths) {
		if (updateWidths) {
			return availableWidth - tableBox.getOuterWidth() - tableBox.getPrimaryParent().getOuterWidth();
		}
		else {
			float w = tableBox.pickLength(availableWidth, fixedAvailable);
			return availableWidth - tableBox.getHorizontalEdges(w) - tableBox.getPrimaryParent().getHorizontalEdges(w);
		}
	}



	/**
	 * When the parent flex item has a resolved size, returns its getMainPos() minus the table's
	 * own edges; otherwise returns the caller's fallback unchanged.
	 */
	private float fixedAvailableWidth(TableBox tableBox, float availableWidth, boolean fixedAvailable, boolean updateWidths, float fallback) {
		LayoutBox parent = tableBox.getPrimaryParent();
		if (parent.isFlexItemBox() && ((FlexItem)parent).isSizeResolved(false)) {
			float size = ((FlexItem)parent).getMainPos();
			return updateWidths
			    ? size - tableBox.getOuterWidth()
			    : size - tableBox.getHorizontalEdges(tableBox.pickLength(availableWidth, fixedAvailable));
		}
		else {
			return fallback;
		}
	}


	/**
	 * True for a horizontal flex item parent that reports isBreakable3(), false for a vertical
	 * one, and for any other parent true only when its self alignment is stretch.
	 * resolveColumnWidth then keeps the width computed by distributeWidth.
	 */
	private boolean isWidthFlexible(TableBox tableBox) {
		// check if table width is defined by flex layout (horizontally breakable)
		LayoutBox parent = tableBox.getPrimaryParent();
		if (parent.isFlexItemBox()) {
			FlexItem item = (FlexItem)parent;
			return item.isHorizontal()
			    ? item.isBreakable3()
			    : false;
		}
		else {
			// a stretched box gives the table its container's width
			return parent.getSelfAlignment().isStretch();
		}
	}


	/**
	 * The preferredWidth parameter receives the already clamped outer width from distributeWidth.
	 * The clamps run in order max-width, min-width, column minimum total, remaining width, so each
	 * later step wins over the earlier ones.
	 */
	private float resolveColumnWidth(TableBox tableBox, WidthSolver partition, LengthValue prefWidth, float preferredWidth, LengthValue minWidth, float minOuterWidth, LengthValue maxWidth, float maxOuterWidth,
	    float availableWidth, float size, boolean fixedWidthFinite) {
		float columnOuterWidth = 0;
		float partitionMin = partition.getMinimumWidth();
		float partitionMax = partition.getMaximumWidth();

		// if min-width is keyword, update outer min and max width accordingly
		if (minWidth.isMinContent()) {
			minOuterWidth = partitionMin;
		}
		else if (minWidth.isMaxContent()) {
			minOuterWidth = partitionMax;
		}
		if (maxWidth.isMinContent()) {
			maxOuterWidth = partitionMin;
		}
		else if (maxWidth.isMaxContent()) {
			maxOuterWidth = partitionMax;
		}
		if (Float.isFinite(maxOuterWidth)) {
			maxOuterWidth = Math.max(maxOuterWidth, minOuterWidth);
		}

		// An explicit, flex-determined or stretched width keeps the outer width already computed
		// by distributeWidth.
		if (prefWidth.isPixel() || prefWidth.isPercentLike() || fixedWidthFinite || isWidthFlexible(tableBox)) {
			columnOuterWidth = preferredWidth;
		}
		else if (prefWidth.isMinContent()) {
			columnOuterWidth = partitionMin;
		}
		else if (prefWidth.isMaxContent()) {
			columnOuterWidth = partitionMax;
		}
		else {
			// Shrink-to-fit for auto width: size 600 and a column maximum total of 450 give 450. A
			// size below the minimum total is raised further down.
			columnOuterWidth = Math.min(size, partitionMax);
		}

		// apply max-width limits to column's width
		if (Float.isFinite(maxOuterWidth)) {
			columnOuterWidth = Math.min(columnOuterWidth, maxOuterWidth);
		}

		// apply min-width maximum
		columnOuterWidth = Math.max(columnOuterWidth, minOuterWidth);

		// apply minimum column widths
		columnOuterWidth = Math.max(columnOuterWidth, partitionMin);

		// Applied last, so this bound can push the result above max-width and the column minimum
		// as well.
		columnOuterWidth = Math.max(columnOuterWidth, table.getRemainingWidth(availableWidth, true));

		return columnOuterWidth;
	}



	/**
	 * If the target reaches the columns' maximum total, columns start at their maximum widths;
	 * otherwise at their minimums. Example: minimum 300, maximum 500, target 400 gives minimums
	 * plus 100 extra; a target of 600 gives maximums plus 100 extra.
	 */
	private void applyExtraWidth(WidthSolver partition, float totalWidth) {
		float maximum = partition.getMaximumWidth();
		boolean useMax = FloatTolerance.isNotLessThan(totalWidth, maximum);
		float extraWidth = 0;
		if (useMax) {
			partition.useMaximumWidth();
			extraWidth = totalWidth - maximum;
		}
		else {
			partition.useMinimumWidth();
			extraWidth = totalWidth - partition.getMinimumWidth();
		}

		// The tolerance keeps float noise from triggering a distribution of a near-zero amount.
		if (FloatTolerance.isGreaterThan(extraWidth, 0)) {
			// distribute the extra width among the columns
			distributeRemaining(partition, extraWidth);
		}
	}


	/**
	 * Column styles are applied first, then single-column cells while the span groups are built,
	 * then spanning cells. Minimums are expanded before maximums so each pass sums the matching
	 * column values.
	 */
	private void distributeSpanWidths(WidthSolver partition, float availableWidth) {
		// set cell min and max widths as column width
		applyCellWidths(partition, availableWidth);

		// though columns should be sized reasonably, make sure that spanning cells can fit in spanned columns
		SpanGroups list = buildSpanGroups(partition, availableWidth);

		if (list != null) {
			// expand the columns until all spanning cells fit
			// minimum column widths
			distributeSpanExtra(list.baseItems, partition, true);
			// maximum column widths
			distributeSpanExtra(list.extraItems, partition, false);
		}
	}


	private void applyCellWidths(WidthSolver partition, float availableWidth) {
		for (int i = 0; i < partition.getColumnCount(); i++) {
			applyCellWidth(partition.getColumn(i), availableWidth);
		}
	}


	/**
	 * Reads width, min-width and max-width from the column's getStartEdge() style. When none of
	 * them constrains, all three are taken from the getStart() style instead, never mixed. A
	 * max-width lowers the outer width: width 200 with max-width 150 gives an outer width and
	 * maximum of 150.
	 */
	private void applyCellWidth(ColumnBox column, float availableWidth) {
		CascadedStyle style = column.getStartEdge();

		// apply cell width and min/max-width to column and col group width arrays
		LengthValue cellWidth = lookupWidth(style, CssProperty.WIDTH);
		LengthValue cellMinWidth = lookupWidth(style, CssProperty.MIN_WIDTH);
		LengthValue cellMaxWidth = lookupWidth(style, CssProperty.MAX_WIDTH);

		// if cell has none of the width, min-width, max-width properties, inherit these from column group
		boolean unconstrained = isUnconstrained(cellWidth, cellMinWidth, cellMaxWidth);
		if (unconstrained) {
			CascadedStyle groupStyle = column.getStart();
			cellWidth = lookupWidth(groupStyle, CssProperty.WIDTH);
			cellMinWidth = lookupWidth(groupStyle, CssProperty.MIN_WIDTH);
			cellMaxWidth = lookupWidth(groupStyle, CssProperty.MAX_WIDTH);
		}

		// Columns constrained by neither style get their sizes only from cells later.
		if (!isUnconstrained(cellWidth, cellMinWidth, cellMaxWidth)) {
			float outerWidth = (cellWidth == null) || cellWidth.isAutoWidth()
			    ? 0
			    : cellWidth.resolve(availableWidth);
			float minOuterWidth = (cellMinWidth == null) || cellMinWidth.isAutoMinWidth()
			    ? 0
			    : cellMinWidth.resolve(availableWidth);
			float maxOuterWidth = 0;
			if ((cellMaxWidth != null) && !cellMaxWidth.isNoneMaxWidth()) {
				maxOuterWidth = Math.min(cellMaxWidth.resolve(availableWidth), outerWidth);
				outerWidth = maxOuterWidth;
			}
			applyColumnSizes(column, minOuterWidth, maxOuterWidth, outerWidth, cellWidth);
		}
	}


	/**
	 * True when each of the three lengths is null or holds its auto or none value.
	 */
	private boolean isUnconstrained(LengthValue cellWidth, LengthValue cellMinWidth, LengthValue cellMaxWidth) {
		return !((cellWidth != null) && !cellWidth.isAutoWidth())
		       &&
		       !((cellMinWidth != null) && !cellMinWidth.isAutoMinWidth())
		       &&
		       !((cellMaxWidth != null) && !cellMaxWidth.isNoneMaxWidth());
	}


	/**
	 * Walks every row and cell, measuring each cell's minimum content width and its maximum
	 * content width, which is never below the minimum. Single-column cells are merged into their
	 * column immediately. Spanning cells are added to both lists for distributeSpanExtra. Returns
	 * null when no cell spans more than one column.
	 */
	private SpanGroups buildSpanGroups(WidthSolver partition, float availableWidth) {
		// though columns should be sized reasonably, make sure that spanning cells can fit in spanned columns
		ContentWidthCalculator calculator = getLayoutContext().getContentWidthCalculator();
		SpanGroups list = null;
		for (TableRow row = table.getBox().getFirstCell(true); row != null; row = row.nextRow(true)) {
			for (TableCell2 cell = row.getFirstCell(); cell != null; cell = cell.getNextCell()) {
				float horizontalEdges = cell.getHorizontalEdges(availableWidth);
				float cellWidth = resolveCellWidth(cell, availableWidth, horizontalEdges);
				// Auto-width cells resolve to 0 here, so their content width is 0 and never
				// negative.
				float contentWidth = Math.max(cellWidth - horizontalEdges, 0);
				float preferredWidth = calculator.getMinWidthWithinBox(cell, contentWidth, LayoutBox.BoxArea.MARGIN_BOX);
				float maxWidth = Math.max(calculator.getMaxContentWidth(cell, contentWidth, LayoutBox.BoxArea.MARGIN_BOX), preferredWidth);

				// A pixel width caps the maximum, but not below the minimum: width 120, max
				// content 300 and min 80 give 120; with min 150 they give 150.
				if (cell.getWidthLength().isPixel() && maxWidth > cellWidth) {
					maxWidth = Math.max(cellWidth, preferredWidth);
				}

				// Only a value of 1 counts as a single column; any other value defers the cell to
				// the span groups.
				if (cell.getBorderBottom2() == 1) {
					applyColumnSizes(partition.getColumn(cell.getStartColumn()), preferredWidth, maxWidth, cellWidth, cell.getWidthLength());
				}
				else {
					if (list == null) {
						list = new SpanGroups();
					}
					list.baseItems.add(new SpanEntry(cell, preferredWidth));
					list.extraItems.add(new SpanEntry(cell, maxWidth));
				}
			}
		}
		return list;
	}


	/**
	 * Pixel widths add the horizontal edges unless box-sizing is border-box: 100px with 20 of
	 * edges gives 120. Percentages resolve against the available width without adding edges. Other
	 * lengths give 0.
	 */
	private float resolveCellWidth(TableCell2 cell, float availableWidth, float horizontalEdges) {
		LengthValue cellWidth = cell.getWidthLength();
		float cellOuterWidth = 0;
		if (cellWidth.isPixel()) {
			float cellWidthValue = cellWidth.value;
			cellOuterWidth = cell.isBoxSizingBorderBox()
			    ? cellWidthValue
			    : cellWidthValue + horizontalEdges;
		}
		else if (cellWidth.isPercentLike()) {
			cellOuterWidth = cellWidth.resolve(availableWidth);
		}
		return cellOuterWidth;
	}


	/**
	 * Merges one cell's or style's sizes into a column and only ever raises them. Auto and percent
	 * columns take the cell's maximum; other columns let only the minimum raise their maximum.
	 * Afterwards min ≤ specified ≤ max holds. Example: an auto column at 50/80/0 given min 60, max
	 * 200 and width 100 ends at 60/200/100.
	 */
	private void applyColumnSizes(ColumnBox column, float minWidth, float maxWidth, float width, LengthValue widthLength) {
		column.setMinWidth(Math.max(column.getMinWidth(), minWidth));
		if (column.getAlignment().isAuto() || column.getAlignment().isPercentLike()) {
			column.setMaxWidth(Math.max(column.getMaxWidth(), maxWidth));
			column.setPercentTotal(column.getPercentTotal() + maxWidth);
		}
		else {
			column.setMaxWidth(Math.max(column.getMaxWidth(), minWidth));
			column.setPercentTotal(column.getPercentTotal() + minWidth);
		}
		column.countCell();

		if (width > column.getSpecifiedWidth()) {
			column.setSpecifiedWidth(width);
		}
		if (column.getSpecifiedWidth() < column.getMinWidth()) {
			column.setSpecifiedWidth(column.getMinWidth());
		}
		if (column.getMaxWidth() < column.getSpecifiedWidth()) {
			column.setMaxWidth(column.getSpecifiedWidth());
		}
		// A non-auto length replaces the column's alignment when it gives a larger width, or when
		// it is a percentage and the column is not yet one, so a percentage wins over a pixel
		// length even when smaller.
		if ((widthLength != null) && !widthLength.isAuto()
		    && ((width > column.getWidthValue()) || (widthLength.isPercentLike() && !column.getAlignment().isPercentLike()))) {
			column.setAlignment(widthLength);
			if (width < column.getMinWidth()) {
				width = column.getMinWidth();
			}
			column.setWidth(width);
		}
	}


	/**
	 * Works on the spans in sorted order, keeping growth in a separate extras array that the sums
	 * include, so later, wider spans see what narrower ones already added. Growth is applied to
	 * the columns only after all spans are done. Example: a cell needing 300 over columns with
	 * minimums 100 and 120 spreads 80.
	 */
	private void distributeSpanExtra(ArrayList<SpanEntry> spans, WidthSolver partition, boolean updateMin) {
		// A null comparator sorts by SpanEntry.compareTo.
		spans.sort(null);

		int columnCount = partition.getColumnCount();
		float[] extras = new float[columnCount];
		for (int i = 0; i < spans.size(); i++) {
			SpanEntry spanningCell = spans.get(i);

			TableCell2 cellBox = spanningCell.getCell();
			int start = cellBox.getStartColumn();
			// The end column is exclusive, matching the loops in the sum helpers.
			int end = cellBox.getCellEndColumn();
			float maximum = updateMin ? sumMinWidths(partition, start, end, extras) : sumMaxWidths(partition, start, end, extras);
			float extraSpace = spanningCell.getWidth() - maximum;
			// Spans that already fit add nothing.
			if (extraSpace <= 0) {
				continue;
			}
			spreadExtra(partition, start, end, extras, extraSpace);
		}

		for (int i = 0; i < columnCount; i++) {
			float expand = extras[i];
			if (expand > 0) {
				ColumnBox column = partition.getColumn(i);
				if (updateMin) {
					column.setMinWidth(column.getMinWidth() + expand);
				}
				else {
					column.setMaxWidth(column.getMaxWidth() + expand);
					column.setPercentTotal(column.getPercentTotal() + expand);
					column.countCell();
				}
			}
		}
	}


	/**
	 * Gives a span's extra space to its columns by levelling. If any spanned column has a zero
	 * width value, only those columns receive space, and the ones with the lowest extras are
	 * raised first, step by step, up to the next level. Example: extras 0, 0 and 30 with 100 to
	 * give: columns 0 and 1 get 30 each, then the remaining 40 is split evenly, about 13.33 each.
	 */
	private void spreadExtra(WidthSolver partition, int start, int end, float[] extras, float extraSpace) {
		boolean[] constraints = null;
		while (extraSpace > 0) {
			int count = 0;
			// Sentinel values; minGrowth still at its sentinel means only one extras level exists
			// among the zero-width columns.
			float minGrowth = Integer.MAX_VALUE;
			float minGrowthLimit = Integer.MAX_VALUE;
			for (int col = end - 1; col >= start; col--) {
				ColumnBox column2 = partition.getColumn(col);
				// Columns with a width value count as recipients only while no zero-width column
				// has been seen; finding one resets count to 1 and later iterations ignore them.
				if (column2.getWidthValue() > 0) {
					if (constraints == null) {
						count++;
					}
					continue;
				}

				if (constraints == null) {
					constraints = new boolean[extras.length];
				}

				constraints[col] = true;
				float munchedCol = extras[col];
				if (munchedCol < minGrowthLimit) {
					count = 1;
					if (minGrowthLimit < Integer.MAX_VALUE) {
						minGrowth = minGrowthLimit - munchedCol;
					}
					minGrowthLimit = munchedCol;
				}
				else if (minGrowthLimit == munchedCol) {
					count++;
				}
				else if (minGrowth > munchedCol - minGrowthLimit) {
					minGrowth = munchedCol - minGrowthLimit;
				}
			}

			// extraSpace should be "evenly" distributed ?
			boolean evenly = constraints == null || minGrowth >= Integer.MAX_VALUE - minGrowthLimit
			    || extraSpace <= minGrowth * count;

			int spreadCount = 0;
			float dist = 0; // internal measure of distributed space
			for (int col = start; col < end && spreadCount < count; col++) {
				if ((constraints == null) || (constraints[col] && (extras[col] == minGrowthLimit))) {
					if (evenly) {
						// Cumulative shares make the added parts sum to exactly extraSpace despite
						// float rounding.
						float spread = extraSpace * (1 + spreadCount) / count;
						extras[col] += spread - dist;
						dist = spread;
					}
					else {
						extras[col] += minGrowth;
						extraSpace -= minGrowth;
					}
					spreadCount++;
				}
			}

			// An even split hands out everything, so the loop ends; a levelling step leaves the
			// rest for another round.
			if (evenly) {
				extraSpace = 0;
			}
		}
	}


	/**
	 * Sums maximum widths over columns start to end - 1, including extras already given to earlier
	 * spans.
	 */
	private float sumMaxWidths(WidthSolver partition, int start, int end, float[] extras) {
		float maximum = 0;
		for (int i = start; i < end; i++) {
			maximum += partition.getColumn(i).getMaxWidth() + extras[i];
		}
		return maximum;
	}


	private float sumMinWidths(WidthSolver partition, int start, int end, float[] extras) {
		float minimum = 0;
		for (int i = start; i < end; i++) {
			minimum += partition.getColumn(i).getMinWidth() + extras[i];
		}
		return minimum;
	}


	/**
	 * Fixed layout: only column styles and the first row are read, and the method returns early
	 * when no row exists. remaining is the width left after the first row's cell extents and
	 * serves as the base for cell lengths. A column width from the column's style wins; otherwise
	 * an explicit cell width is split over the columns it covers; all other columns share what is
	 * left.
	 */
	private void distributeAutoWidths(WidthSolver partition, float availableWidth) {
		TableRow firstRow = table.getBox().getFirstCell(true);
		if (firstRow == null) {
			return;
		}

		int columnCount = partition.getColumnCount();

		int autoCount = 0;
		float availableSpace = availableWidth;
		float remaining = availableWidth;
		for (TableCell2 cell = firstRow.getFirstCell(); cell != null; cell = cell.getNextCell()) {
			remaining -= cell.getOuterExtent(false);
		}

		// Each cell is repeated getColumnSpan() times, so index i gives the cell over column
		// i.
		ArrayList<TableCell2> rowCells = collectCells(firstRow);

		for (int i = 0; i < columnCount; i++) {
			ColumnBox columnBox = partition.getColumn(i);
			CascadedStyle groupStyle = columnBox.getStartEdge();

			LengthValue columnWidth = lookupWidth(groupStyle, CssProperty.WIDTH);
			if ((columnWidth != null) && !columnWidth.isAuto()) {
				float columnOuterWidth = columnWidth.resolve(availableWidth);
				// A column style length is pinned with span 1.
				assignColumnWidth(columnBox, columnOuterWidth, columnWidth, 1);
				availableSpace -= columnBox.getWidthValue();
				continue;
			}

			// Columns past the first row's cells have no cell and count as auto.
			TableCell2 cell = i < rowCells.size()
			    ? rowCells.get(i)
			    : null;
			boolean autoWidth = true;
			if (cell != null) {
				LengthValue cellWidth = cell.getWidthLength();
				if (!cellWidth.isAuto()) {
					autoWidth = false;
					int span = cell.getBorderBottom2();
					// Split across the span: resolved width plus padding and border, minus the
					// spacing between spanned columns, divided by the span. Example: 200 plus 10,
					// over 2 columns with spacing 4, gives (210 - 4) / 2 = 103 per column.
					float columnOuterWidth = resolveSpanWidth(cell, cellWidth, remaining);
					columnOuterWidth += cell.getPaddingAndBorder(false, remaining);
					columnOuterWidth -= (span - 1) * partition.getColumnSpacing();
					columnOuterWidth /= span;
					assignColumnWidth(columnBox, columnOuterWidth, cellWidth, span);
					availableSpace -= columnBox.getWidthValue();
				}
			}
			if (autoWidth) {
				autoCount++;
			}
		}

		// Leftover space goes only to auto columns, and only a positive amount above float
		// tolerance.
		if ((autoCount > 0) && FloatTolerance.isGreaterThan(availableSpace, 0)) {
			// divide the remaining space between the auto columns
			growAutoColumns(partition, availableSpace, autoCount);
		}
	}


	/**
	 * Builds a list with one entry per column covered, repeating each cell getColumnSpan() times.
	 */
	private ArrayList<TableCell2> collectCells(TableRow row) {
		ArrayList<TableCell2> rowCells = new ArrayList<TableCell2>();
		for (TableCell2 cell = row.getFirstCell(); cell != null; cell = cell.getNextCell()) {
			int virtSpan = cell.getColumnSpan();
			for (int i = 0; i < virtSpan; i++) {
				rowCells.add(cell);
			}
		}
		return rowCells;
	}


	/**
	 * Pixel and percentage widths pass through toContentSizeAdjusted; percentages first resolve
	 * against remaining. Any other length gives 0.
	 */
	private float resolveSpanWidth(TableCell2 cell, LengthValue cellWidth, float remaining) {
		return cellWidth.isPixel()
		    ? cell.toContentSizeAdjusted(cellWidth.value, false, remaining)
		    : cellWidth.isPercentLike()
		        ? cell.toContentSizeAdjusted(cellWidth.resolve(remaining), false, remaining)
		        : 0;
	}


	/**
	 * Pins minimum, maximum, specified width and width to one value, so limited applyRule passes
	 * skip the column because its limit equals its width.
	 */
	private void assignColumnWidth(ColumnBox columnBox, float columnOuterWidth, LengthValue cellWidth, int spanning) {
		columnBox.setAlignment(cellWidth);
		columnBox.setWidth(columnOuterWidth);
		columnBox.setSpan(spanning);
		columnBox.setMinWidth(columnOuterWidth);
		columnBox.setMaxWidth(columnOuterWidth);
		columnBox.setSpecifiedWidth(columnOuterWidth);
	}


	/**
	 * Each auto column takes the remaining space divided by the remaining count, which is an equal
	 * split: 300 over 3 gives 100 each. Minimum and maximum are pinned to the new width too.
	 */
	private void growAutoColumns(WidthSolver partition, float availableSpace, int autoCount) {
		for (int i = 0; i < partition.getColumnCount(); i++) {
			if (autoCount <= 0) {
				break;
			}
			ColumnBox columnBox = partition.getColumn(i);
			if (columnBox.getAlignment().isAuto()) {
				float autoWidth = availableSpace / autoCount;
				float columnOuterWidth = columnBox.getWidthValue() + autoWidth;
				columnBox.setWidth(columnOuterWidth);
				columnBox.setMinWidth(columnOuterWidth);
				columnBox.setMaxWidth(columnOuterWidth);
				autoCount--;
				availableSpace -= autoWidth;
			}
		}
	}


	/**
	 * Each step receives what the previous one left: capped percent, auto and flex passes repeat
	 * until stable, then single uncapped flex-min, fixed and percent passes, and whatever still
	 * remains is split evenly over all columns.
	 */
	private void distributeRemaining(WidthSolver partition, float extraSpace) {
		// first go through the "percentage" columns
		extraSpace = applyRuleUntilStable(percentRule, partition, extraSpace);

		extraSpace = applyRuleUntilStable(autoRule, partition, extraSpace);
		extraSpace = applyRuleUntilStable(flexRule, partition, extraSpace);
		extraSpace = applyRuleIfPositive(flexMinRule, partition, extraSpace);
		extraSpace = applyRuleIfPositive(fixedRule, partition, extraSpace);
		distributeEvenly(partition, applyRuleIfPositive(percentRule, partition, extraSpace));

	}


	/**
	 * One uncapped pass; nothing to give or no columns returns the amount unchanged.
	 */
	private float applyRuleIfPositive(DistributionRule rule, WidthSolver partition, float availableWidth) {
		return (availableWidth <= 0) || (partition.getColumnCount() == 0)
		    ? availableWidth
		    : applyRule(rule, partition, availableWidth, false);
	}


	/**
	 * Repeats capped passes because space cut off by a cap stays undistributed. Example: 100 over
	 * two equal weights, one with 10 of room, gives 10 and 50, leaving 40; the next pass gives
	 * that 40 to the other column. The loop stops when nothing remains or a pass gives nothing.
	 */
	private float applyRuleUntilStable(DistributionRule rule, WidthSolver partition, float availableWidth) {
		if ((availableWidth <= 0) || (partition.getColumnCount() == 0)) {
			return availableWidth;
		}
		float remainingWidth = availableWidth;
		do {
			availableWidth = remainingWidth;
			remainingWidth = applyRule(rule, partition, remainingWidth, true);
		} while (remainingWidth > 0 && availableWidth > remainingWidth);
		return remainingWidth;
	}


	/**
	 * The first loop sums the positive weights of the same columns the second loop serves. The
	 * second loop gives each column the difference between consecutive cumulative shares, capped
	 * by its room when withLimit is set. Without a limit, room is a constant 1 so only
	 * isApplicable filters. Returns the width not handed out.
	 */
	private float applyRule(DistributionRule rule, WidthSolver partition, float availableWidth, boolean withLimit) {
		float weightSum = 0;
		for (int i = partition.getColumnCount() - 1; i >= 0; i--) {
			ColumnBox column = partition.getColumn(i);
			if (!rule.isApplicable(column)) {
				continue;
			}
			if (withLimit && rule.getLimit(column) <= column.getWidthValue()) {
				continue;
			}
			float weight = rule.getWeight(column);
			if (weight > 0) {
				weightSum += weight;
			}
		}

		if (weightSum <= 0) {
			return availableWidth;
		}

		float requestWidth = 0;
		float fixedWidth = 0;
		float distributed = 0;
		float weight = 0;
		float spread = 0;
		for (int i = 0, count = partition.getColumnCount(); i < count; i++) {
			ColumnBox column = partition.getColumn(i);
			float limit = withLimit
			    ? rule.getLimit(column) - column.getWidthValue()
			    : 1;
			if (!rule.isApplicable(column) || (limit <= 0)) {
				continue;
			}
			// compute new width for the column
			weight = rule.getWeight(column);
			if (weight <= 0) {
				continue;
			}

			spread += weight;
			// requestWidth takes the uncapped cumulative share, so a capped column's excess is not
			// passed to the next column but returned to the caller.
			requestWidth = fixedWidth;
			fixedWidth = (availableWidth * spread) / weightSum;
			float proportion = fixedWidth - requestWidth;

			// constraint the result
			if (withLimit && limit < proportion) {
				proportion = limit;
			}
			float columnOuterWidth = column.getWidthValue() + proportion;
			column.setWidth(columnOuterWidth);
			distributed += proportion;
		}

		return availableWidth - distributed;

	}

	/**
	 * Each column takes the remaining width divided by the columns still left: 90 over 3 gives 30
	 * each, and the last column absorbs any rounding.
	 */
	private void distributeEvenly(WidthSolver partition, float availableWidth) {
		if (!FloatTolerance.isGreaterThan(availableWidth, 0)) {
			return;
		}
		for (int i = 0, count = partition.getColumnCount(); i < count; i++) {
			ColumnBox column = partition.getColumn(i);
			float width = availableWidth / (count - i);
			float columnOuterWidth = column.getWidthValue() + width;
			column.setWidth(columnOuterWidth);
			availableWidth -= width;
		}
	}


	/**
	 * A null style yields null, which callers treat like an auto length.
	 */
	private LengthValue lookupWidth(CascadedStyle style, CssProperty property) {
		return style == null
		    ? null
		    : getLayoutContext().getLengthFactory().resolveDeclared(style, property);
	}



}
