package com.dallator.xml.core.view.table2;

import com.dallator.css.CssKeyword;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LayoutDataKey;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.BorderStyles;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.background.PaintStyle;

import java.util.Comparator;

import org.w3c.dom.Element;

/**
 * Layout subtree for table cells.
 *
 */
public final class TableCell2 extends LayoutBox
{
	/**
	 * The empty array of table cells.
	 */
	public static final TableCell2[] EMPTY_CELLS = new TableCell2[0];

	/**
	 * Comparator for determining a linear page layouting order; this comparator
	 * puts cells with different sections apart, then cells with different row
	 * spans, and then considers the tree order of their rows.
	 */
	static final Comparator<TableCell2> CELL_ORDER = new CellOrderComparator();

	/**
	 * The row span of the cell.
	 */
	private int rowSpan = 1;

	/**
	 * The table section of the cell.
	 */
	private SectionType section;

	/**
	 * The cached height of the cell, as returned by {@link #computeHeight()}.
	 */
	private float cachedHeight;

	/**
	 * Turns <code>true</code> if {@link #computeHeight()} has completed once.
	 */
	private boolean heightCached;

	/**
	 * The horizontal offset that was used for laying out the cell associated
	 * with {@link #heightCached the current cached height}.
	 */
	private float cachedWidth;

	/**
	 * The width that was used for laying out the cell associated with
	 * {@link #heightCached the current cached height}.
	 */
	private float cachedHeightOffset;

	/**
	 * The outer height that was used for laying out the cell associated
	 * with {@link #heightCached the current cached height}.
	 */
	private float cachedSpacing;

	/**
	 * Constructs a new table cell.
	 *
	 * @param root        the view model root
	 * @param element     the associated element of the view model
	 * @param pseudoClass the pseudo class for the view model content
	 */
	public TableCell2(final ViewRoot root, final Element element, final PseudoClassCombination pseudoClass)
	{
		super(root, element, pseudoClass);
	}

	/**
	 * Returns the box type of this box.
	 *
	 * @return the box type of this box.
	 */
	@Override
	public BoxType2 getBoxType()
	{
		return BoxType2.TABLE_CELL;
	}

	/**
	 * Resets the layout cache.
	 *
	 * @param lastTwin <code>true</code> if the cached height is to be reset
	 *                 as well
	 */
	@Override
	protected void resetBoxState(final boolean lastTwin)
	{
		super.resetBoxState(lastTwin);
		if (lastTwin)
		{
			// Every reset with lastTwin drops the cached height. Only the first twin of the chain
			// clears the shared minimum and maximum widths.
			heightCached = false;
			if (isFirstTwin())
			{
				final TableCell sharedData = getSharedCellData();
				sharedData.setMinWidth(0f);
				sharedData.setMaxWidth(0f);
			}
		}
	}

	/**
	 * Return the shared context of the twin chain.
	 *
	 * @return the shared twin context
	 */
	public TableCell getSharedCellData()
	{
		final TableCell sharedData;
		// Created on first access with the twin head and stored under SHARED_CELL_DATA; later
		// calls return the stored instance.
		return (sharedData = (TableCell) getProperty(LayoutDataKey.SHARED_CELL_DATA)) != null ? sharedData : setProperty(LayoutDataKey.SHARED_CELL_DATA, new TableCell(
				(TableCell2) getTwinHead()));
	}

	/**
	 * Returns the vertical alignment keyword from the shared cell data.
	 *
	 * @return the vertical alignment attribute value.
	 */
	public CssKeyword getVerticalAlign()
	{
		return getSharedCellData().getVerticalAlign();
	}

	/**
	 * Returns the used span value from the shared cell data.
	 *
	 * @return the used span value of the cell for geometrics layout
	 */
	public int getLayoutRowSpan()
	{
		return getSharedCellData().getRowSpan();
	}

	/**
	 * Returns the used colspan value from the shared cell data.
	 *
	 * @return the used colspan value of the cell for geometrics layout
	 */
	int getBorderStart()
	{
		return getSharedCellData().getColSpan();
	}

	/**
	 * Sets the table section of the cell.
	 *
	 * @param section the table cell section
	 */
	void setSection(final SectionType section)
	{
		this.section = section;
	}

	/**
	 * Returns the table cell section of the cell.
	 *
	 * @return the section type of the cell
	 */
	SectionType getSection()
	{
		return section;
	}

	/**
	 * Determines whether this cell is visible, the shared cell data allows
	 * empty cells and the table does not collapse borders.
	 *
	 * @return <code>true</code> if all of the above conditions hold
	 */
	public boolean isPaintable()
	{
		return isVisible2() && getSharedCellData().isEmptyCells() && !getTableGrid().isBorderCollapse();
	}

	/**
	 * Returns whether the cell has no children.
	 *
	 * @return <code>true</code> if the cell has no children,
	 *         <code>false</code> otherwise
	 */
	public boolean isVisible2()
	{
		return !hasChildren();
	}

	/**
	 * Sets the row span of the table cell.
	 *
	 * @param rowSpan the number of rows this cell spans (at least 1)
	 */
	public void setRowSpan(final int rowSpan)
	{
		// Spans of 0 or below are rejected, so every span is at least 1.
		if (rowSpan < 1)
		{
			throw new IllegalArgumentException("invalid row span: " + rowSpan);
		}
		this.rowSpan = rowSpan;
	}

	/**
	 * Returns the row span of the cell element.
	 *
	 * @return the number of rows spanned by the cell
	 *
	 * @see #getEffectiveRowSpan()
	 */
	public int getRowSpan()
	{
		return rowSpan;
	}

	/**
	 * Returns the row span that should be used during layout. For a last
	 * twin in a last twin row, the effective row span never exceeds the
	 * number of remaining rows.
	 *
	 * @return the effective row span
	 */
	public int getEffectiveRowSpan()
	{
		// Clamped only for a last twin cell in a last twin row. For example, a span of 5 with 3
		// rows remaining gives 3; all other twins keep the raw span.
		if (rowSpan != 1 && isLastTwin() && getRow().isLastTwin())
		{
			return Math.min(rowSpan, getRowsRemaining());
		}
		return rowSpan;
	}

	/**
	 * Computes the spanned row count. In contrast to the CSS row span value,
	 * this never exceeds the number of remaining rows in the row group.
	 *
	 * @return the spanned row count
	 */
	public int getSpannedRowCount()
	{
		// For example, a span of 4 with 2 rows remaining gives 2; a span of 1 never looks at the
		// row group.
		return rowSpan > 1 ? Math.min(rowSpan, getRowsRemaining()) : 1;
	}

	/**
	 * Returns the remaining rows in the row group for the row of this cell.
	 *
	 * @return the number of rows remaining
	 */
	public int getRowsRemaining()
	{
		final TableRow row = getBox();
		// The count includes the cell's own row: a group of 6 rows and a row at index 2 leave 4.
		return row.getLayout().getChildCount() - row.getSiblingIndex();
	}

	/**
	 * Returns the row index of the row of this cell.
	 *
	 * @return the row index, starting with 0
	 */
	public int getRowIndex()
	{
		return getBox().getSiblingIndex();
	}

	/**
	 * Computes the end row index of this cell.
	 *
	 * @return the end row index (exclusive)
	 */
	public int getEndRowIndex()
	{
		// Exclusive end, e.g. a cell at row index 2 spanning 3 rows ends at 5.
		return getRowIndex() + getSpannedRowCount();
	}

	/**
	 * Returns the column index of the cell within the row layout box.
	 *
	 * @return the column index, starting with 0
	 */
	public int getColumnIndex()
	{
		return getBox().getSharedRowData().getRowIndex();
	}

	/**
	 * Computes the end column index (exclusive) of this cell.
	 *
	 * @return the end column index
	 */
	public int getEndColumnIndex()
	{
		final int columnCount = getRow().getSharedGroupData().getRowCount();
		// Clamped to the row group's column count, e.g. column 3 with a span of 4 in 5 columns
		// ends at 5.
		return Math.min(getColumnIndex() + getLayoutRowSpan(), columnCount);
	}

	/**
	 * Returns the number of columns spanned by this cell.
	 *
	 * @return this cell's column span (will be at least 1)
	 */
	public int getColumnSpan()
	{
		// At least 1, even when the start column lies at or beyond the column count.
		return Math.max(getEndColumnIndex() - getColumnIndex(), 1);
	}

	/**
	 * Returns the grid column index of the row of this cell.
	 *
	 * @return the column index, starting with 0
	 */
	public int getGridColumn()
	{
		return getBox().getGridColumnIndex();
	}

	/**
	 * Returns the used value colspan of the cell for geometrics layout.
	 *
	 * @return the used colspan value of the cell for geometrics layout
	 */
	public int getBorderBottom2()
	{
		return getSharedCellData().getLayoutColSpan();
	}

	int getBorderEnd()
	{
		return getSharedCellData().getPendingColSpan();
	}

	/**
	 * Returns the table grid start column of this cell.
	 *
	 * @return the start column
	 */
	public int getStartColumn()
	{
		return getSharedCellData().getStartColumn();
	}

	/**
	 * Returns the table grid end column (exclusive) of the cell.
	 *
	 * @return the end column
	 */
	public int getCellEndColumn()
	{
		// Exclusive end, e.g. start column 2 with a layout colspan of 3 ends at 5.
		return getStartColumn() + getBorderBottom2();
	}

	/**
	 * Returns the layout value of the column box that starts this cell.
	 *
	 * @return the start position of this cell
	 */
	public float getContentTop()
	{
		WidthSolver grid;
		final ColumnBox colBox = startColumnBox((grid = getTableGrid().getSharedData().getWidthSolver()));
		return colBox.getLayoutWidth();
	}

	/**
	 * Returns the outer value of the column box that ends this cell.
	 *
	 * @return the end position of this cell
	 */
	public float getContentBottom()
	{
		WidthSolver grid;
		final ColumnBox endColBox = endColumnBox((grid = getTableGrid().getSharedData().getWidthSolver()));
		return endColBox.getOuterWidth();
	}

	/**
	 * Returns the accumulated width of this cell if spanned over multiple
	 * columns.
	 *
	 * @return the width of this cell
	 */
	public float getContentHeight4()
	{
		WidthSolver grid;
		final ColumnBox colBox = startColumnBox((grid = getTableGrid().getSharedData().getWidthSolver()));
		final float width = colBox.getLayoutWidth();
		final ColumnBox endColBox = endColumnBox(grid);
		// The width is the end box's outer width minus the start box's layout width.
		return endColBox.getOuterWidth() - width;
	}

	/**
	 * Returns the column box that starts this cell, depending on the column
	 * order of the grid.
	 *
	 * @param grid the column grid to access
	 *
	 * @return the column box starting this cell
	 */
	private ColumnBox startColumnBox(WidthSolver grid)
	{
		// Left-to-right grids take the first spanned column as the start box, right-to-left grids
		// the last; endColumnBox is the mirror image.
		return grid.getColumnBox(grid.isLeftToRight() ? getStartColumn() : getCellEndColumn() - 1);
	}

	/**
	 * Returns the column box that ends this table cell, depending on the
	 * column order of the grid.
	 * 
	 * @param grid the column grid to access
	 * 
	 * @return the column box that ends this cell 
	 */
	private ColumnBox endColumnBox(WidthSolver grid)
	{
		return grid.getColumnBox(grid.isLeftToRight() ? getCellEndColumn() - 1 : getStartColumn());
	}

	/**
	 * Returns the vertical height over all rows this cell occupies.
	 *
	 * @return the cell's vertical size positions
	 */
	public float getSpannedWidth()
	{
		final TableRow firstRow = getBox();
		final int rowSpan = getSpannedRowCount();
		float height = firstRow.getOuterHeight();
		TableRow row = firstRow;
		if (rowSpan > 1)
		{
			for (int i = 1; i < rowSpan; i++)
			{
				row = row.getNextRow();
				height += row.getOuterHeight();
			}
			// The gaps between spanned rows are added. For example, rows of 20, 25 and 30 with a
			// spacing of 4 give 75 + 2 * 4 = 83.
			height += (rowSpan - 1) * getTableGrid().getSharedData().getVerticalSpacing();
		}
		return height;
	}

	/**
	 * Determines whether this cell starts the first row of a table.
	 *
	 * @return <code>true</code> while the cell's first row is the first row
	 *         of the table, <code>false</code> otherwise.
	 */
	public boolean startsFirstRow()
	{
		return isCellBox(getTableGrid().getFirstCell(false));
	}

	/**
	 * Determines whether this cell ends the last row of a table.
	 *
	 * @return <code>true</code> while the cell's last row is the last row
	 *         of the table, <code>false</code> otherwise.
	 */
	public boolean endsLastRow()
	{
		return spansBox(getTableGrid().getLastCell(false));
	}

	/**
	 * Determines whether this cell starts the block start edge of a table.
	 *
	 * @return <code>true</code> while the cell's edge is the edge of the
	 *         table, <code>false</code> otherwise.
	 */
	public boolean isAtBlockStart()
	{
		return isEdgeAt(true);
	}

	/**
	 * Determines whether this cell starts the block end edge of a table.
	 *
	 * @return <code>true</code> while the cell's edge is the edge of the
	 *         table, <code>false</code> otherwise.
	 */
	public boolean isAtBlockEnd()
	{
		return isEdgeAt(false);
	}

	private boolean isEdgeAt(boolean start)
	{
		final TableLayout shared = getTableGrid().getSharedData();
		// Left to right, the start test checks column 0 and the end test checks the last column;
		// right to left, the two tests swap.
		return start == shared.isLeftToRight() ? getStartColumn() == 0 : getCellEndColumn() == shared.getWidthSolver().getColumnCount();
	}

	/**
	 * Determines whether this cell starts in the given row box.
	 *
	 * @param row the row box to check
	 *
	 * @return <code>true</code> while the cell's first row is the given row,
	 *         <code>false</code> otherwise.
	 */
	public boolean isCellBox(final TableRow row)
	{
		return row != null && getBox() == row;
	}

	/**
	 * Determines whether this cell spans exactly over the given table row.
	 *
	 * @param row the row box to check
	 *
	 * @return <code>true</code> while the cell spans exactly over the given
	 *         row-, <code>false</code> otherwise.
	 */
	public boolean spansBox(final TableRow row)
	{
		if (row == null)
		{
			return false;
		}
		final TableRow firstRow = getBox();
		if (firstRow == null)
		{
			return false;
		}
		if (getRowSpan() == 1)
		{
			return firstRow == row;
		}
		else
		{
			final RowGroupBox rowGroup;
			// Rows of another row group never match; the tree-order distance plus one must equal
			// the effective span.
			return (rowGroup = firstRow.getLayout()) != null && rowGroup == row.getLayout() && firstRow.compareTreeOrder(row) + 1 == getEffectiveRowSpan();
		}
	}

	/**
	 * Determines whether this cell starts in the given column.
	 *
	 * @param column the table column index
	 *
	 * @return <code>true</code> while the cell starts in the given column.
	 */
	public boolean isAtColumn(final int column)
	{
		return getStartColumn() == column;
	}

	/**
	 * Determines whether this cell ends in the given column.
	 *
	 * @param column the table column index
	 *
	 * @return <code>true</code> while the cell ends in the given column.
	 *
	 * @see #getCellEndColumn()
	 */
	public boolean isAtEndColumn(final int column)
	{
		// The end column is exclusive, so a cell ends in column c when its end index is c + 1.
		return getCellEndColumn() == column + 1;
	}

	/**
	 * Returns the primary parent of the cell box.
	 *
	 * @return the table box of the cell
	 */
	@Override
	public LayoutBox getPrimaryParent()
	{
		return getTableGrid().getPrimaryParent();
	}

	/**
	 * Returns the table-box containing the cell frame.
	 *
	 * @return the table-box of the cell
	 */
	@Override
	public TableBox getTableGrid()
	{
		return getBox().getTableGrid();
	}

	/**
	 * Returns the table-row containing the cell frame.
	 *
	 * @return the table-row of the cell
	 */
	public RowGroupBox getRow()
	{
		return getBox().getLayout();
	}

	/**
	 * Returns the start box for which the cell is created.
	 *
	 * @return the start row box
	 */
	public TableRow getBox()
	{
		return (TableRow) getParent();
	}

	/**
	 * Returns the last row that will be spanned by this cell, taking the
	 * spanned row count into account.
	 *
	 * @return the table row that ends this cell
	 */
	public TableRow getLastSpannedBox()
	{
		final int spanCount = getSpannedRowCount();
		if (spanCount == 1)
		{
			return getBox();
		}
		else
		{
			TableRow row = getBox();
			final RowGroupBox rowGroup = row.getLayout();
			// Walks from the nearer end. For 10 rows, a row at order 1 and a span of 7:
			// downLinkLength is 8, and 6 exceeds 4, so the walk goes back 2 steps from the last
			// row (order 9) to order 7.
			final int downLinkLength = (rowGroup.getChildCount() - row.getSiblingIndex()) - 1;
			final int linkLength = spanCount - 1;

			if (linkLength <= (downLinkLength >> 1))
			{
				for (int i = 0; i < linkLength; i++)
				{
					row = row.getNextRow();
				}
				return row;
			}
			else
			{
				row = rowGroup.getLastRow();
				for (int i = downLinkLength - linkLength; i > 0; i--)
				{
					row = row.getPreviousRow();
				}
				return row;
			}
		}
	}

	/**
	 * Returns the adjunct cell at the given side.
	 *
	 * @param side the boolean indidicating which edge to check; true for the block start edge, false for the block end edge
	 *
	 * @return the adjunct cell box, if available
	 */
	public TableCell2 getAdjacentCell(boolean side)
	{
		return (TableCell2) getSibling(side);
	}

	/**
	 * Returns the next cell in the same line.
	 *
	 * @return the next cell
	 */
	public TableCell2 getNextCell()
	{
		return (TableCell2) getNextSibling();
	}

	/**
	 * Returns the previous cell in the same line.
	 *
	 * @return the previous cell
	 */
	public TableCell2 getPreviousCell()
	{
		return (TableCell2) getPrevSibling();
	}

	/**
	 * Applies styles to the layouter.
	 */
	@Override
	protected void applyStyles()
	{
		// Only the first twin applies the shared cell style, before its own styles.
		if (isFirstTwin())
		{
			getSharedCellData().applyCellStyle();
		}
		super.applyStyles();
	}

	/**
	 * Returns the available height of the cell. Rows with a pixel height, or
	 * a percentage height that is definite, provide the row height; otherwise
	 * the table content height minus the vertical spacings is used.
	 *
	 * @return the available height
	 */
	public float getAvailableHeight()
	{
		final RowGroupBox row = getRow();
		final LengthValue rowHeight = row.getHeightLength();
		final float availableHeight;

		// && binds tighter than ||: a pixel height always counts, a percentage only when the row
		// size is definite.
		if (rowHeight.isPixel() || rowHeight.isPercentLike() && row.isSizeDefinite(true, true))
		{
			availableHeight = row.getRowHeight();
		}
		else
		{
			final TableBox table = getTableGrid();
			final TableLayout shared = table.getSharedData();
			// For example, 3 grid columns with a spacing of 2 subtract 6, so a content height of
			// 100 leaves 94; the result never drops below 0.
			final float verticalSpacing = shared.getGridColumnCount() * shared.getVerticalSpacing();
			availableHeight = Math.max(0, table.getContentHeight() - verticalSpacing);
		}
		return getContextTableBorderPainter().adjustAvailableHeight(this, availableHeight);
	}

	void resetLayoutCache()
	{
		if (isFirstTwin())
		{
			// Only the first twin re-reads the shared spans.
			getSharedCellData().readSpans();
		}
	}

	/**
	 * Computes the height actually used by the cell by laying it out with its
	 * current width; the result is cached until the geometry changes.
	 *
	 * @return the cell height
	 */
	float computeHeight()
	{
		final TableBox table = getTableGrid();
		final float horizontalSpacing = getContentTop() - table.getSharedData().getHorizontalSpacing();
		final float verticalSpacing = getContentHeight4() - getOuterWidth();
		final float columnHeight = getOuterHeight2();
		// The cached height stays valid only while the cell is laid out and offset, width and outer
		// height match the cached values within float tolerance; any change lays the cell out again.
		if (!heightCached || !isLayouted() || !FloatTolerance.isEqual(horizontalSpacing, cachedWidth) || !FloatTolerance.isEqual(verticalSpacing, cachedHeightOffset)
			|| !FloatTolerance.isEqual(columnHeight, cachedSpacing))
		{
			final TableRowGroupLayout tableLayout = (TableRowGroupLayout) table.getLayoutNode();

			// Lets the row group layout see that a cell layout is running; reset in finally even
			// if the layout throws.
			tableLayout.cellLayoutActive = true;
			try
			{
				// Invalidated first, so the layout starts from scratch at the new offset and
				// width.
				invalidateLayoutRecursive();
				setHorizontalOffset(horizontalSpacing);
				// The cell is laid out as if it stood at the top of its page or column: the layout
				// starts a container's content at the container's outer height (its margins, borders
				// and paddings), and breaks measure offsets from there against its maximum width.
				// A body cell stands below the table's header rows, which each page repeats.
				final LayoutBox container = getRegionContainer();
				final RowGroupBox group = getBox().getLayout();
				final float header = group != null && group.isBodyGroup() ? table.getSectionHeight(SectionType.HEADER) : 0f;
				getContextLayoutEngine().layoutBox(this, verticalSpacing, (container != null ? container.getOuterHeight2() : 0f) + header);
			}
			finally
			{
				tableLayout.cellLayoutActive = false;
			}

			float height = getContentHeight();
			// NaN, infinite and negative heights are cached as 0.
			if (!Float.isFinite(height) || height < 0)
			{
				height = 0f;
			}
			cachedHeight = height;
			heightCached = true;
			cachedWidth = horizontalSpacing;
			cachedHeightOffset = verticalSpacing;
			cachedSpacing = columnHeight;
		}
		return cachedHeight;
	}

	/**
	 * @return the height that {@link #computeHeight()} cached, read without laying the cell out
	 */
	float getCachedHeight()
	{
		return cachedHeight;
	}

	public void alignVertically(boolean justify)
	{
		getContextTableBorderPainter().alignCell(this, justify);
	}

	/**
	 * Creates the painter for the content.
	 *
	 * @return the painter for the content
	 */
	@Override
	protected PaintShapes createPaint()
	{
		if (isPaintable())
		{
			return null;
		}

		float topWidth;
		float rightWidth;
		float bottomWidth;
		float leftWidth;

		topWidth = getStartMargin();
		rightWidth = getEndMargin();
		bottomWidth = getBeforeMargin();
		leftWidth = getAfterMargin();

		BorderStyles borderStyles = getBorderStyles();
		BorderColors borderColors = getBorderColors();
		if (borderStyles != null && borderColors != null)
		{
			boolean painterAdapted = false;
			// With table guides shown, every side with a zero width, no style or no color is
			// painted 1 unit wide in the default border style and color.
			if (getLayoutContext().showsTableGuides())
			{
				if (getBorderTop().isZero() || getBorderBottom().isZero() || getBorderLeft().isZero() || getBorderRight().isZero())
				{
					painterAdapted = true;
				}
				if (borderStyles.hasNone())
				{
					borderStyles = (BorderStyles) borderStyles.clone();
					painterAdapted = true;
				}
				if (borderColors.hasUnsetColor())
				{
					borderColors = (BorderColors) borderColors.clone();
					painterAdapted = true;
				}
				if (painterAdapted)
				{
					if (getBorderTop().isZero() || borderStyles.getTop() == CssKeyword.NONE || borderColors.getTopLeftColor() == null)
					{
						topWidth = 1f;
						borderStyles.setTop(TableLayout.DEFAULT_BORDER_STYLE);
						borderColors.setTopLeftColor(TableLayout.DEFAULT_BORDER_COLOR);
					}
					if (getBorderRight().isZero() || borderStyles.getRight() == CssKeyword.NONE || borderColors.getTopRightColor() == null)
					{
						leftWidth = 1f;
						borderStyles.setRight(TableLayout.DEFAULT_BORDER_STYLE);
						borderColors.setTopRightColor(TableLayout.DEFAULT_BORDER_COLOR);
					}
					if (getBorderBottom().isZero() || borderStyles.getBottom() == CssKeyword.NONE || borderColors.getBottomLeftColor() == null)
					{
						rightWidth = 1f;
						borderStyles.setBottom(TableLayout.DEFAULT_BORDER_STYLE);
						borderColors.setBottomLeftColor(TableLayout.DEFAULT_BORDER_COLOR);
					}
					if (getBorderLeft().isZero() || borderStyles.getLeft() == CssKeyword.NONE || borderColors.getBottomRightColor() == null)
					{
						bottomWidth = 1f;
						borderStyles.setLeft(TableLayout.DEFAULT_BORDER_STYLE);
						borderColors.setBottomRightColor(TableLayout.DEFAULT_BORDER_COLOR);
					}
				}
			}

			final ViewRoot root = getLayoutContext();
			boolean isBorderCollapse = getTableGrid().isBorderCollapse();
			final PaintStyle pb = new PaintStyle();
			pb.showBackground = isBorderCollapse;
			pb.bounds = getMarginRectangle();
			pb.topOffset = topWidth;
			pb.rightOffset = rightWidth;
			pb.bottomOffset = bottomWidth;
			pb.leftOffset = leftWidth;
			pb.topInset = getPaddingTop();
			pb.rightInset = getPaddingBottom();
			pb.bottomInset = getPaddingLeft();
			pb.leftInset = getPaddingRight();
			pb.borders = borderStyles;
			pb.outline = borderColors;
			// Border radii apply only with separate borders.
			pb.metrics = !isBorderCollapse ? getBorderRadii() : null;
			pb.transform = root.getTransform2();
			return root.getContextBorderPainter().buildBorder(pb, painterAdapted);
		}
		return null;
	}

	public BorderGeometry getBorderRect()
	{
		final BorderStyles borderStyles = getBorderStyles();
		return new BorderGeometry(borderStyles.getTop(), borderStyles.getBottom(), borderStyles.getLeft(), borderStyles.getRight(),
			getStartMargin() * 2, getEndMargin() * 2, getBeforeMargin() * 2, getAfterMargin() * 2);
	}

	/**
	 * Internal helper class for comparing the order of two cells. This class
	 * compares two cells primarily by the section into which they are placed,
	 * then the row span, and finally using the tree order.
	 *
	 */
	static final class CellOrderComparator implements Comparator<TableCell2>
	{
		/**
		 * Compares two cells.
		 *
		 * @param a the cell 1
		 * @param b the cell 2
		 *
		 * @return a negative value, zero, or a positive value, if cell <i>a</i>
		 *         is placed before, the same as, or after cell <i>b</i>
		 */
		@Override
		public int compare(final TableCell2 a, final TableCell2 b)
		{
			int cmp;
			// Orders by section ordinal, then fewer spanned rows first, then the order of the
			// start rows. The operands are small counts, so the subtractions cannot overflow.
			if ((cmp = a.getSection().ordinal() - b.getSection().ordinal()) == 0)
			{
				if ((cmp = a.getSpannedRowCount() - b.getSpannedRowCount()) == 0)
				{
					cmp = a.getBox().compareOrder(b.getBox());
				}
			}
			return cmp;
		}
	}

}
