package com.dallator.xml.core.view.table2;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;

/**
 * Border collapsing resolver.
 */
final class TableBorderResolver {

	/**
	 * Kind of table element a border comes from.
	 */
	enum BoxKind {
		/**
		 * Passed to every segment update as the source of the border. SPAN marks segments hidden
		 * inside a spanned area.
		 */
		NONE, TABLE, COLUMN_GROUP, COLUMN, ROW_GROUP, ROW, CELL, SPAN
	}

	/**
	 * Side of the row/cell of table.
	 */
	enum EdgeSide {
		TOP, BOTTOM, INLINE_START, INLINE_END
	}

	/**
	 * Black, converted through the table's color context in initBorderGrids. Used for the hidden
	 * span segments.
	 */
	private Color color;
	/**
	 * Both grids are null until a collect method runs. Every collect method does nothing once
	 * horizontalBorders is set, so a resolver is filled only once.
	 */
	private SegmentMatrix horizontalBorders;
	private SegmentMatrix verticalBorders;

	/**
	 * Returns the array of borders that are horizontal.
	 */
	public SegmentMatrix getHorizontalBorders() {
		return horizontalBorders;
	}

	/**
	 * Returns the array of borders that are vertical.
	 */
	public SegmentMatrix getVerticalBorders() {
		return verticalBorders;
	}

	/**
	 * Reads both grids, so it must be called only after a collect method.
	 */
	public boolean isIncomplete() {
		return getHorizontalBorders().isEmpty() || getVerticalBorders().isEmpty();
	}

	/**
	 * Collects the collapsed borders of the whole table.
	 */
	public void collectTableBorders(TableBox table) {
		if (horizontalBorders == null) {
			int columns = table.getSharedData().getWidthSolver().getColumnCount();
			// The rows of this table box: addCellBorders numbers them from 0, and the painter
			// draws the grid's last line at this box's bottom.
			int rows = 0;
			for (TableRow row = table.getFirstCell(false); row != null; row = row.nextRow(false)) {
				rows++;
			}

			// The grids are created before the spacing check. When spacing is required, they exist
			// but keep only their initial segments.
			initBorderGrids(table, rows, columns);

			if (table.getSharedData().isSpacingRequired()) {
				return;
			}

			// Sources reach each segment in this order: table, then column groups and columns,
			// then row groups, rows and cells. BorderSegment.update receives them in that
			// sequence.
			addTableBorders(table, rows, columns);
			addColumnGroupBorders(table, rows);
			addCellBorders(table, rows, columns);
		}
	}

	/**
	 * Collects the collapsed borders of a row group.
	 */
	public void collectRowGroupBorders(RowGroupBox rowGroup) {
		if (horizontalBorders == null) {
			TableBox table = rowGroup.getTableGrid();
			int columns = table.getSharedData().getWidthSolver().getColumnCount();
			int rows = rowGroup.getSharedGroupData().getRowCount();

			initBorderGrids(table, rows, columns);

			if (table.getSharedData().isSpacingRequired()) {
				return;
			}

			addTableBorders(table, rows, columns);
			addColumnGroupBorders(table, rows);

			// Add the collapsed borders of the whole row group
			addBorderSides(table, rowGroup, 0, columns, 0, rows, BoxKind.ROW_GROUP, rowGroup.getBoxInfo());

			addRowGroupEdgeBorders(table, rowGroup, rows, columns);
			addRowGroupCellBorders(table, rowGroup, rows, columns);
		}
	}

	/**
	 * Builds borders around the edge cells of a row when it is fragmented. The
	 * table border, column elements, row groups, row and edge cells will be taken
	 * into account.
	 */
	public void collectRowBorders(TableRow row, boolean bottomEdge) {
		if (horizontalBorders == null) {
			TableBox table = row.getTableGrid();
			int columns = table.getSharedData().getWidthSolver().getColumnCount();

			initBorderGrids(table, 0, columns);

			if (table.getSharedData().isSpacingRequired()) {
				return;
			}

			// Check for twins

			TableRow twinRow = row.getSiblingRow(!bottomEdge);

			if (twinRow != null) {
				if (bottomEdge) {
					addRowPairBorders(table, twinRow, row, columns);
				} else {
					addRowPairBorders(table, row, twinRow, columns);
				}

				return;
			}

			// Search the next row group

			RowGroupBox rowGroup = row.getLayout();
			// Without a sibling row, the boundary row of the nearest non-empty group is paired
			// instead. Only when neither exists does the line fall back to the table edge.
			RowGroupBox twinGroup = rowGroup.findFirstNonEmptyGroup(!bottomEdge);

			if (twinGroup != null) {
				if (bottomEdge) {
					addRowGroupPairBorders(table, twinGroup, twinGroup.getLastRow(), rowGroup, row, columns);
				} else {
					addRowGroupPairBorders(table, rowGroup, row, twinGroup, twinGroup.getFirstRow(), columns);
				}

				return;
			}

			// Add the edge borders

			addEdgeBorders(table, rowGroup, row, bottomEdge, columns);
		}
	}

	public void collectTableEdgeBorders(TableBox table, boolean bottomEdge) {
		if (horizontalBorders == null) {
			int columns = table.getSharedData().getWidthSolver().getColumnCount();

			initBorderGrids(table, 0, columns);

			if (table.getSharedData().isSpacingRequired()) {
				return;
			}

			// Search the edge row

			TableRow edgeRow = table.getEdgeCell(bottomEdge, true);
			// edgeRow may be null. Then only the table and column group borders are added.
			addEdgeBorders(table, edgeRow != null ? edgeRow.getLayout() : null, edgeRow, bottomEdge, columns);
		}
	}

	/**
	 * Add collapsing borders of cells.
	 */
	private void addCellBorders(TableBox table, int rows, int columns) {
		// row counts rows across all groups in order. Groups without a first row add no rows.
		RowGroupBox group = table.findRowAcrossSections(true, false);
		int row = 0;

		while (group != null) {
			if (group.getFirstRow() != null) {
				// Add the collapsed borders of the whole row group

				addBorderSides(table, group, 0, columns, row, row + group.getChildCount(), BoxKind.ROW_GROUP,
						group.getBoxInfo());

				for (TableRow currentRow = group.getFirstRow(); currentRow != null; currentRow = currentRow
						.getNextRow(), ++row) {
					// Add the collapsed borders of the whole row

					addBorderSides(table, currentRow, 0, columns, row, row + 1, BoxKind.ROW, currentRow.getBoxInfo());

					// Add the collapsed borders of the cells

					for (TableCell2 currentCell = currentRow.getFirstCell(); currentCell != null; currentCell = currentCell
							.getNextCell()) {
						addBorderSides(table, currentCell, currentCell.getStartColumn(), currentCell.getCellEndColumn(),
								row, row + currentCell.getSpannedRowCount(), BoxKind.CELL, currentCell.getBoxInfo());

						// Clean up any spanned regions

						boolean hideTopBorder = currentCell.hasPrevTwin() && currentCell.isDecorationBreakVisible();
						boolean hideBottomBorder = currentCell.hasNextTwin() && currentCell.isDecorationBreakVisible();

						clearSpannedBorders(row, currentCell.getStartColumn(), currentCell.getSpannedRowCount(),
								currentCell.getBorderBottom2(), hideTopBorder, hideBottomBorder);
					}
				}
			}

			group = group.findSiblingGroup(true, false);
		}
	}

	/**
	 * Add collapsing borders of the rows that are first twins, for the row group
	 * and its next twins.
	 */
	private void addRowGroupEdgeBorders(TableBox table, RowGroupBox rowGroup, int rows, int columns) {
		RowGroupBox group = rowGroup;

		while (group != null) {
			for (TableRow currentRow = group.getFirstRow(); currentRow != null; currentRow = currentRow
					.getNextRow()) {
				if (currentRow.isFirstTwin()) {
					int index = currentRow.getSharedRowData().getRowIndex();

					// Add borders of the row

					addBorderSides(table, currentRow, 0, columns, index, index + 1, BoxKind.ROW, currentRow.getBoxInfo());
				}
			}

			group = (RowGroupBox) group.getNextTwin();
		}
	}

	/**
	 * Add collapsing borders of the cells that are first twins, for the row group
	 * and its next twins.
	 */
	private void addRowGroupCellBorders(TableBox table, RowGroupBox rowGroup, int rows, int columns) {
		RowGroupBox group = rowGroup;

		while (group != null) {
			for (TableRow currentRow = group.getFirstRow(); currentRow != null; currentRow = currentRow
					.getNextRow()) {
				if (currentRow.isFirstTwin()) {
					for (TableCell2 currentCell = currentRow.getFirstCell(); currentCell != null; currentCell = currentCell
							.getNextCell()) {
						if (currentCell.isFirstTwin()) {
							int startRow = currentCell.getColumnIndex();
							int endRow = currentCell.getEndColumnIndex();

							// Add the borders of the cell

							addBorderSides(table, currentCell, currentCell.getStartColumn(),
									currentCell.getCellEndColumn(), startRow, endRow, BoxKind.CELL,
									currentCell.getBoxInfo());

							// Clean up any spanned regions

							clearSpannedBorders(startRow, currentCell.getStartColumn(), endRow - startRow,
									currentCell.getBorderBottom2(), false, false);
						}
					}
				}
			}

			group = (RowGroupBox) group.getNextTwin();
		}
	}

	/**
	 * Add borders between rows.
	 */
	private void addRowPairBorders(TableBox table, TableRow topRow, TableRow bottomRow, int columns) {
		addHorizontalBorder(table, topRow, 0, 0, columns, BoxKind.ROW, false, topRow.getBoxInfo());
		addHorizontalBorder(table, bottomRow, 0, 0, columns, BoxKind.ROW, true, bottomRow.getBoxInfo());

		addRowEdgeCellBorders(table, topRow, false, columns);
		addRowEdgeCellBorders(table, bottomRow, true, columns);
	}

	/**
	 * Add borders between row groups.
	 */
	private void addRowGroupPairBorders(TableBox table, RowGroupBox topGroup, TableRow topRow, RowGroupBox bottomGroup,
			TableRow bottomRow, int columns) {
		addHorizontalBorder(table, topGroup, 0, 0, columns, BoxKind.ROW_GROUP, false, topGroup.getBoxInfo());
		addHorizontalBorder(table, bottomGroup, 0, 0, columns, BoxKind.ROW_GROUP, true, bottomGroup.getBoxInfo());

		addHorizontalBorder(table, topRow, 0, 0, columns, BoxKind.ROW, false, topRow.getBoxInfo());
		addHorizontalBorder(table, bottomRow, 0, 0, columns, BoxKind.ROW, true, bottomRow.getBoxInfo());

		addRowEdgeCellBorders(table, topRow, false, columns);
		addRowEdgeCellBorders(table, bottomRow, true, columns);
	}

	/**
	 * Add top/bottom borders of a table and of the row group, row and cells at
	 * the edge.
	 */
	private void addEdgeBorders(TableBox table, RowGroupBox rowGroup, TableRow row, boolean bottomEdge, int columns) {
		// Add the borders of the table

		addHorizontalBorder(table, table, 0, 0, columns, BoxKind.TABLE, bottomEdge, table.getBoxInfo());

		// Column group borders are added only on the table's last fragment for a bottom edge, or
		// its first fragment for a top edge.
		if (bottomEdge ? table.isFirstTwin() : table.isLastTwin()) {
			addColumnGroupBorders(table, 0);
		}

		if (rowGroup != null && row != null) {
			// Add the collapsed borders of the whole row group

			addHorizontalBorder(table, rowGroup, 0, 0, columns, BoxKind.ROW_GROUP, bottomEdge, rowGroup.getBoxInfo());

			// Add the collapsed borders of the whole row

			addHorizontalBorder(table, row, 0, 0, columns, BoxKind.ROW, bottomEdge, row.getBoxInfo());

			addRowEdgeCellBorders(table, row, bottomEdge, columns);
		}
	}

	/**
	 * Adds the edge borders of the cells of the row and cleans up spanned
	 * regions.
	 */
	private void addRowEdgeCellBorders(TableBox table, TableRow row, boolean bottomEdge, int columns) {
		// A cell continued across the break with a visible decoration break adds no edge border.
		// Its span is cleared with both fragment flags instead.
		int cells = row.getCellCount();

		for (int i = 0; i < cells; ++i) {
			TableCell2 currentCell = row.getCell(i);
			boolean edgeBorder = false;

			if (bottomEdge) {
				edgeBorder = currentCell.isCellBox(row) && (!currentCell.hasPrevTwin() || !currentCell
						.isDecorationBreakVisible());
			} else {
				edgeBorder = currentCell.spansBox(row) && (!currentCell.hasNextTwin() || !currentCell
						.isDecorationBreakVisible());
			}

			if (edgeBorder) {
				// Add the border that is attached to the edge row
				addHorizontalBorder(table, currentCell, 0, currentCell.getStartColumn(), currentCell.getCellEndColumn(),
						BoxKind.CELL, bottomEdge, currentCell.getBoxInfo());
			} else {
				// Clean up any spanned regions
				clearSpannedBorders(0, currentCell.getStartColumn(), 0, currentCell.getBorderBottom2(), true, true);
			}
		}
	}

	/**
	 * Initializes the border grids of the table.
	 */
	private void initBorderGrids(TableBox table, int rows, int columns) {
		SpotColor2 colorBlack = table.getLayoutContext().getColorContext().getColorFactory()
				.parseString(CssKeyword.BLACK.toString());
		color = table.getLayoutContext().getColorContext().getColorConverter().cachedColor(colorBlack);

		// A table of 3 rows and 4 columns gives 4 horizontal lines of 4 segments and 3 rows of 5
		// vertical segments.
		horizontalBorders = new SegmentMatrix(true, rows + 1, columns, color);
		verticalBorders = new SegmentMatrix(false, rows, columns + 1, color);
	}

	/**
	 * Add collapsed border to table outline.
	 */
	private void addTableBorders(TableBox table, int rows, int columns) {
		// Add the collapsed borders of the table

		addBorderSides(table, table, 0, columns, 0, rows, BoxKind.TABLE, table.getBoxInfo());
	}

	/**
	 * Collects collapsed border from column group and column.
	 */
	private void addColumnGroupBorders(TableBox table, int rows) {
		TableColumns columns = table.getSharedData().getGeometry();

		for (int i = 0; i < columns.getColumnCount(); ++i) {
			ColumnInfo column = columns.getColumn(i);

			if (column.hasColGroupElement() && i == column.getStart()) {
				// Add the collapsed border of the whole column group
				addBorderSides(table, table, column.getStart(), column.getEnd(), 0, rows, BoxKind.COLUMN_GROUP,
						column.getColGroupElement());
			}

			if (column.hasColElement()) {
				// Add the collapsed border of the column
				addBorderSides(table, table, i, i + 1, 0, rows, BoxKind.COLUMN, column.getColElement());
			}
		}
	}

	/**
	 * Clears the collapsed borders that are within a spanned area of the table.
	 */
	private void clearSpannedBorders(int row, int column, int rows, int columns, boolean fragmentStart,
			boolean fragmentEnd) {
		if (!verticalBorders.isEmpty()) {
			int left = Math.max(column, 0);
			int top = Math.max(row, 0);

			// Note that rows in vertical borders is equal to number of rows in
			// table so we have to use this instead of horizontal border row
			// count

			int right = Math.min(column + columns, verticalBorders.getColumnCount() - 1);
			int bottom = Math.min(row + rows, verticalBorders.getRowCount());

			for (int i = left + 1; i < right; ++i) {
				for (int j = top; j < bottom; ++j) {
					// getSegment takes (column, row) in both grids.
					BorderSegment currentBorder = verticalBorders.getSegment(i, j);

					if (currentBorder != null) {
						currentBorder.update(0, CssKeyword.HIDDEN, color, BoxKind.SPAN);
					}
				}
			}
		}

		// Horizontal borders

		int top = Math.max(row, 0);
		int left = Math.max(column, 0);
		// The -1 is needed because the horizontal grid has one more line than there are rows.
		int bottom = Math.min(row + rows, horizontalBorders.getRowCount() - 1);
		int right = Math.min(column + columns, horizontalBorders.getColumnCount());

		if (!fragmentStart) {
			++top;
		}

		if (!fragmentEnd) {
			--bottom;
		}

		for (int i = top; i <= bottom; ++i) {
			for (int j = left; j < right; ++j) {
				BorderSegment currentBorder = horizontalBorders.getSegment(j, i);

				if (currentBorder != null) {
					currentBorder.update(0, CssKeyword.HIDDEN, color, BoxKind.SPAN);
				}
			}
		}
	}

	private void addBorderSides(TableBox table, LayoutBox box, int left, int right, int top, int bottom, BoxKind elem,
			CascadedStyle boxInfo) {
		addHorizontalBorder(table, box, top, left, right, elem, true, boxInfo);
		addHorizontalBorder(table, box, bottom, left, right, elem, false, boxInfo);
		addVerticalBorder(table, box, left, top, bottom, elem, true, boxInfo);
		addVerticalBorder(table, box, right, top, bottom, elem, false, boxInfo);
	}

	private void addHorizontalBorder(TableBox table, LayoutBox box, int row, int left, int right, BoxKind elem,
			boolean top, CascadedStyle boxInfo) {
		// Lines outside the grid are ignored and the column span is clamped. Callers may therefore
		// pass spans larger than the zero-row edge grids.
		if (row < 0 || row >= this.horizontalBorders.getRowCount()) {
			return;
		}
		if (left < 0) {
			left = 0;
		}
		if (right > this.horizontalBorders.getColumnCount()) {
			right = this.horizontalBorders.getColumnCount();
		}

		if (right <= left) {
			return;
		}

		// Boxes that fail the collapsibility check contribute nothing to this line.
		if (!hasCollapsibleBorder(table, box, top)) {
			return;
		}

		CssProperty propStyle = top ? CssProperty.BORDER_TOP_STYLE : CssProperty.BORDER_BOTTOM_STYLE;
		CssProperty propWidth = top ? CssProperty.BORDER_TOP_WIDTH : CssProperty.BORDER_BOTTOM_WIDTH;
		CssProperty propColor = top ? CssProperty.BORDER_TOP_COLOR : CssProperty.BORDER_BOTTOM_COLOR;

		// Get the current border

		CssKeyword newStyle = getBorderStyle(boxInfo, propStyle);
		float newWidth = getBorderWidth(table, boxInfo, propWidth);
		Color newColor = getBorderColor(boxInfo, propColor, box);

		// Each segment decides through update; this method only supplies the box's style, width
		// and color.
		for (int i = left; i < right; ++i) {
			BorderSegment border = this.horizontalBorders.getSegment(i, row);

			if (border != null) {
				border.update(newWidth, newStyle, newColor, elem);
			}
		}
	}

	private void addVerticalBorder(TableBox table, LayoutBox box, int col, int top, int bottom, BoxKind elem,
			boolean left, CascadedStyle boxInfo) {
		if (col < 0 || col >= this.verticalBorders.getColumnCount()) {
			return;
		}
		if (top < 0) {
			top = 0;
		}
		if (bottom > this.verticalBorders.getRowCount()) {
			bottom = this.verticalBorders.getRowCount();
		}

		if (bottom <= top) {
			return;
		}

		left = left == table.getSharedData().isLeftToRight();

		CssProperty propStyle = left ? CssProperty.BORDER_LEFT_STYLE : CssProperty.BORDER_RIGHT_STYLE;
		CssProperty propWidth = left ? CssProperty.BORDER_LEFT_WIDTH : CssProperty.BORDER_RIGHT_WIDTH;
		CssProperty propColor = left ? CssProperty.BORDER_LEFT_COLOR : CssProperty.BORDER_RIGHT_COLOR;

		// Get the current border

		CssKeyword newStyle = getBorderStyle(boxInfo, propStyle);
		float newWidth = getBorderWidth(table, boxInfo, propWidth);
		Color newColor = getBorderColor(boxInfo, propColor, box);

		for (int i = top; i < bottom; ++i) {
			BorderSegment border = this.verticalBorders.getSegment(col, i);

			if (border != null) {
				border.update(newWidth, newStyle, newColor, elem);
			}
		}
	}

	/**
	 * For a top line, a first twin always contributes; for a bottom line, a last twin. Tables and
	 * cells with suppressed decoration contribute, and other tables depend on header or footer
	 * rows. A cell is then judged by its box. A row contributes only as the first or last row of
	 * its group, and the group only as the first body with header rows or the last body with
	 * footer rows.
	 */
	private boolean hasCollapsibleBorder(TableBox table, LayoutBox box, boolean top) {
		if (top ? box.isFirstTwin() : box.isLastTwin()) {
			return true;
		}

		if (box.isTable()) {
			if (box.isSuppressedDecoration()) {
				return true;
			}

			return top ? ((TableBox) box).hasHeaderRows() : ((TableBox) box).hasFooterRows();
		}

		if (box.isTableCell()) {
			if (box.isSuppressedDecoration()) {
				return true;
			}

			box = ((TableCell2) box).getBox();
		}

		if (table.isSuppressedDecoration()) {
			return true;
		}

		if (box.isTableRow2()) {
			if (top ? box.getPrevSibling() != null : box.getNextSibling() != null) {
				return false;
			}

			box = ((TableRow) box).getLayout();
		}

		if (box.isTableRowGroup2()) {
			RowGroupBox group = (RowGroupBox) box;
			return top ? group.isFirstBody() && group.getTableGrid().hasHeaderRows() : group.isLastBody()
					&& group.getTableGrid().hasFooterRows();
		}

		return false;
	}

	private CssKeyword getBorderStyle(CascadedStyle boxInfo, CssProperty propStyle) {
		// Falls back to NONE when the value has no identifier.
		return boxInfo.getValue(propStyle).getIdentValue(CssKeyword.NONE);
	}

	private float getBorderWidth(TableBox table, CascadedStyle boxInfo, CssProperty propWidth) {
		return table.getLayoutContext().getContextLengthFactory().resolveValue(boxInfo.getValue(propWidth)).value;
	}

	private Color getBorderColor(CascadedStyle boxInfo, CssProperty propColor, LayoutBox box) {
		return box.computeColor(boxInfo.getValue(propColor));
	}

	/**
	 * Tells whether the bottom edge borders of a table fragment can be merged
	 * into a single border.
	 */
	boolean isBottomMerged() {
		return checkEdgeEnds(false);
	}

	/**
	 * Tells whether the top edge borders of a table fragment can be merged into
	 * a single border.
	 */
	boolean isTopMerged() {
		return checkEdgeEnds(true);
	}

	/**
	 * For each column, the maximum segment at each end must be compatible on its own and match the
	 * one in the previous column. The vertical grid is checked the same way by rows. Empty grids
	 * pass.
	 */
	private boolean checkEdgeEnds(boolean before) {
		if (!getHorizontalBorders().isEmpty()) {
			// Check if the first and last edge borders of the table are
			// compatible

			BorderSegment prevBorder = horizontalBorders.maxInColumnAt(0, true);
			BorderSegment nextBorder = horizontalBorders.maxInColumnAt(0, false);

			if (!isEdgeSegmentCompatible(prevBorder, before) || !isEdgeSegmentCompatible(nextBorder, before)) {
				return false;
			}

			// Check if the remaining edge borders match their predecessors

			for (int i = 1; i < horizontalBorders.getColumnCount(); ++i) {
				// Check border direction

				BorderSegment currentBorder = horizontalBorders.maxInColumnAt(i, true);

				if (!isEdgeSegmentCompatible(currentBorder, before)
						|| !isSegmentPairCompatible(prevBorder, currentBorder, before)) {
					return false;
				}

				prevBorder = currentBorder;

				// Check border direction

				currentBorder = horizontalBorders.maxInColumnAt(i, false);

				if (!isEdgeSegmentCompatible(currentBorder, before)
						|| !isSegmentPairCompatible(nextBorder, currentBorder, before)) {
					return false;
				}

				nextBorder = currentBorder;
			}
		}

		if (!getVerticalBorders().isEmpty()) {
			// Check if the first and last edge borders of the table are
			// compatible

			BorderSegment prevBorder = verticalBorders.maxInRowAt(0, true);
			BorderSegment nextBorder = verticalBorders.maxInRowAt(0, false);

			if (!isEdgeSegmentCompatible(prevBorder, before) || !isEdgeSegmentCompatible(nextBorder, before)) {
				return false;
			}

			// Check if the remaining edge borders match their predecessors

			for (int i = 1; i < verticalBorders.getRowCount(); ++i) {
				// Check border direction

				BorderSegment currentBorder = verticalBorders.maxInRowAt(i, true);

				if (!isEdgeSegmentCompatible(currentBorder, before)
						|| !isSegmentPairCompatible(prevBorder, currentBorder, before)) {
					return false;
				}

				prevBorder = currentBorder;

				// Check border direction

				currentBorder = verticalBorders.maxInRowAt(i, false);

				if (!isEdgeSegmentCompatible(currentBorder, before)
						|| !isSegmentPairCompatible(nextBorder, currentBorder, before)) {
					return false;
				}

				nextBorder = currentBorder;
			}
		}

		return true;
	}

	/**
	 * Top edges need a solid segment, and bottom edges a solid visible one. Unpaintable segments
	 * always pass.
	 */
	private boolean isEdgeSegmentCompatible(BorderSegment currentBorder, boolean top) {
		if (top) {
			return currentBorder.isSolid() || !currentBorder.isPaintable();
		}
		return currentBorder.isSolidVisible() || !currentBorder.isPaintable();
	}

	/**
	 * Widths must always match exactly. Top edges also compare style and color, while bottom edges
	 * compare only paintability.
	 */
	private boolean isSegmentPairCompatible(BorderSegment prevBorder, BorderSegment currentBorder, boolean top) {
		if (prevBorder.getWidth() != currentBorder.getWidth()) {
			return false;
		}

		if (top) {
			if (!prevBorder.isPaintable()) {
				return !currentBorder.isPaintable();
			}

			return prevBorder.getStyle() == currentBorder.getStyle()
					&& prevBorder.getColor().equals(currentBorder.getColor())
					&& prevBorder.getColor().getAlpha() == currentBorder.getColor().getAlpha();
		}

		if (!prevBorder.isPaintable()) {
			return !currentBorder.isPaintable();
		}

		return true;
	}

	@Override
	public String toString() {
		// Appends "null" for a grid that has not been collected yet.
		StringBuilder buffer = new StringBuilder();

		buffer.append(getClass().getSimpleName());
		buffer.append("\n");
		buffer.append(getHorizontalBorders());
		buffer.append(getVerticalBorders());

		return buffer.toString();
	}

}
