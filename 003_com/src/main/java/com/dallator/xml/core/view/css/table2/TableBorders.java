/*
 * Resolves CSS 2.1 table border conflicts by recording the borders of the table, column groups,
 * columns, row groups, rows and cells into two edge grids: one for horizontal edges and one for
 * vertical edges. The grids are built lazily on first access, sealed, and kept until reset() drops
 * them. Each box's borders are offered to the grid cells with setEdge in a fixed order: table
 * first, then columns, then body row groups, rows and cells. The resolved edges are then copied
 * back onto the table and its cells as half-width borders. The class also answers whether the
 * first and last edges agree along the table.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;

/**
 * {@link TableBox} border conflict resolution as specified in chapter 17
 * of CSS 2.1.
 */
public class TableBorders {
	/**
	 * The table whose grids are built; its shared table data supplies the column count, the column
	 * model and the writing direction.
	 */
	private final TableBox table;

	private final ViewRoot viewRoot;

	/**
	 * Black, parsed once through the view root's color converter; used as the grids' default color
	 * and as the color of cleared spanned edges.
	 */
	private final Color defaultColor;

	/**
	 * The kind of box that supplied an edge, passed to setEdge with each candidate; SPAN marks an
	 * interior edge of a spanning cell.
	 */
	enum ElementType2 {
		NONE,
		TABLE,
		COLUMN_GROUP,
		COLUMN,
		ROW_GROUP,
		ROW,
		CELL,
		SPAN
	}

	/**
	 * Logical sides; INLINE_START and INLINE_END map to left or right depending on the table's
	 * direction.
	 */
	enum Side {
		TOP, BOTTOM, INLINE_START, INLINE_END
	}

	// Note that the border grids could be rebuilt before each painting call to save some memory.
	private CellMatrix horizontalGrid;

	/**
	 * Null until ensureGrids runs, and null again after reset(); always assigned together with
	 * horizontalGrid.
	 */
	private CellMatrix verticalGrid;

	public TableBorders(TableBox table) {
		this.table = table;
		viewRoot = table.getViewRoot();
		defaultColor = viewRoot.getColorConverter().parseColor("black");
	}

	public TableBox getTable() {
		return table;
	}

	public CellMatrix getHorizontalGrid() {
		ensureGrids();
		return horizontalGrid;
	}

	public CellMatrix getVerticalGrid() {
		ensureGrids();
		return verticalGrid;
	}
	
	public boolean hasAnyBorderConflict() {
		// Both getters call ensureGrids, so this check builds the grids if they do not exist yet.
		return getHorizontalGrid().isEmpty() || getVerticalGrid().isEmpty();
	}

	/**
	 * Must be called when the table structure or styles change, so that the next access rebuilds
	 * both grids.
	 */
	public void reset() {
		horizontalGrid = null;
		verticalGrid = null;
	}

	private void ensureGrids() {
		if (horizontalGrid == null) {
			// The rows of every section of this box. The horizontal grid has one more edge row
			// than there are rows, and the vertical grid one more edge column than there are
			// columns.
			int nEdgeColumns = table.getSharedTableData().getColumnTrackList().getTrackCount();
			// For 3 rows and 4 column tracks, the horizontal grid is created with 4 and 4 and the
			// vertical grid with 3 and 5.
			int nEdgeRows = table.getRowIndices().size();
			horizontalGrid = new CellMatrix(true, nEdgeRows + 1, nEdgeColumns, defaultColor);
			verticalGrid = new CellMatrix(false, nEdgeRows, nEdgeColumns + 1, defaultColor);
			buildGrids(nEdgeRows, nEdgeColumns);
			// Sealing happens only after buildGrids has offered every box's edges.
			horizontalGrid.seal();
			verticalGrid.seal();
		}
	}

	private void buildGrids(int nEdgeRows, int nEdgeColumns) {
		// The table spans every edge column and edge row, so its borders reach all four outer
		// edges of the grids.
		applyBoxBorders(table, 0, nEdgeColumns, 0, nEdgeRows, ElementType2.TABLE, table.getComputedStyle());
		CellCollection colGroupList = table.getSharedTableData().getColumnModel();
		for (int i = 0; i < colGroupList.getCellCount(); i++) {
			ColumnSpan colGroupEntry = colGroupList.getCell(i);
			if (colGroupEntry.hasColGroupElement()) {
				// A column group covers several model entries but is applied once, at the entry
				// whose index equals the group's start.
				if (i == colGroupEntry.getStart()) {
					applyBoxBorders(table, colGroupEntry.getStart(), colGroupEntry.getEnd(), 0, nEdgeRows,
						ElementType2.COLUMN_GROUP, colGroupEntry.getColGroupElementStyle());
				}
			}
			if (colGroupEntry.hasColElement()) {
				applyBoxBorders(table, i, i + 1, 0, nEdgeRows,
					ElementType2.COLUMN, colGroupEntry.getColElementStyle());
			}
		}

		RowGroupBox firstBody = table.findEdgeSection(true, false);
		// A running row index across all body groups; it is not reset between groups, so it gives
		// each row's grid row.
		int rowGroupIndex = 0;
		while (firstBody != null) {
			if (firstBody.getFirstRow() != null) {
				// The group covers rows rowGroupIndex up to rowGroupIndex plus its child count.
				applyBoxBorders(firstBody, 0, nEdgeColumns, rowGroupIndex, rowGroupIndex + firstBody.getChildCount(),
					ElementType2.ROW_GROUP, firstBody.getComputedStyle());

				TableRowBox2 row = firstBody.getFirstRow();
				while (row != null) {
					applyBoxBorders(row, 0, nEdgeColumns, rowGroupIndex, rowGroupIndex + 1,
						ElementType2.ROW, row.getComputedStyle());
					for (TableCellBox cell = row.getFirstCell(); cell != null; cell = cell.getNextCell()) {
						applyBoxBorders(cell, cell.getStartColumn(), cell.getEndColumn(), cell.getStartRow(),
							cell.getEndRow(), ElementType2.CELL, cell.getComputedStyle());
						if (cell.getColumnSpan() > 1 || cell.getRowSpanCount() > 1) {
							// This uses the running row index, not the cell's own start row, as
							// the first row to clear.
							clearSpannedEdges(rowGroupIndex, cell.getStartColumn(), cell.getRowSpanCount(),
								cell.getColumnSpan());
						}
					}
					row = row.getNextSiblingRow();
					rowGroupIndex++;
				}
			}
			firstBody = firstBody.findAdjacentGroup(true, false);
		}
	}

	/**
	 * Overwrites the edges inside a spanning cell's area with zero width, the style code 331 and
	 * the default color, tagged SPAN. For a cell at row 2, column 1 spanning 2 columns and 3 rows,
	 * vertical edge column 2 is cleared for rows 2 to 4, and horizontal edge rows 3 and 4 are
	 * cleared for columns 1 and 2. The ranges are clipped to the grid sizes.
	 */
	private void clearSpannedEdges(int rowStart, int columnStart, int rowSpanCount, int colSpanCount) {
		int endColumn = Math.min(columnStart + colSpanCount, verticalGrid.getColumnCount());
		int endRow = Math.min(rowStart + rowSpanCount, verticalGrid.getRowCount());
		for (int column = columnStart + 1; column < endColumn; column++) {
			for (int row = rowStart; row < endRow; row++) {
				TableCell vBorderCell = verticalGrid.getCell(column, row);
				if (vBorderCell != null) {
					vBorderCell.setEdge(0, (short) 331, defaultColor, ElementType2.SPAN);
				}
			}
		}
		endRow = Math.min(rowStart + rowSpanCount, horizontalGrid.getRowCount());
		endColumn = Math.min(columnStart + colSpanCount, horizontalGrid.getColumnCount());
		for (int row = rowStart + 1; row < endRow; row++) {
			for (int column = columnStart; column < endColumn; column++) {
				TableCell hBorderCell = horizontalGrid.getCell(column, row);
				if (hBorderCell != null) {
					hBorderCell.setEdge(0, (short) 331, defaultColor, ElementType2.SPAN);
				}
			}
		}
	}

	private void applyBoxBorders(BlockBox box, int startColumn, int endColumn, int startRow, int endRow,
	ElementType2 elementType, ComputedCSSStyleDeclaration style) {
		// The top edge lies at startRow and the bottom edge at endRow, because the horizontal grid
		// has one more edge row than there are rows.
		applyHorizontalEdge(box, startRow, startColumn, endColumn, elementType, true, style);
		applyHorizontalEdge(box, endRow, startColumn, endColumn, elementType, false, style);
		applyVerticalEdge(box, startColumn, startRow, endRow, elementType, true, style);
		applyVerticalEdge(box, endColumn, startRow, endRow, elementType, false, style);
	}

	private void applyHorizontalEdge(BlockBox box, int row, int startColumn, int endColumn,
	ElementType2 elementType, boolean top, ComputedCSSStyleDeclaration style) {
		// Edge rows outside the grid are ignored, for example a bottom edge beyond the last row.
		if (row < 0 || row >= horizontalGrid.getRowCount()) {
			return;
		}
		// Horizontal edges are applied only when isOuterEdge approves them for this box and side;
		// vertical edges have no such filter.
		if (isOuterEdge(box, top)) {
			CssProperty edgeStyleDecl = top ? CssProperty.BORDER_TOP_STYLE : CssProperty.BORDER_BOTTOM_STYLE;
			CssProperty edgeWidthDecl = top ? CssProperty.BORDER_TOP_WIDTH : CssProperty.BORDER_BOTTOM_WIDTH;
			CssProperty edgeColorDecl = top ? CssProperty.BORDER_TOP_COLOR : CssProperty.BORDER_BOTTOM_COLOR;
			short edgeStyle = getBorderStyle(style, edgeStyleDecl);
			float edgeWidth = getBorderWidth(style, edgeWidthDecl);
			Color edgeColor = getBorderColor(style, edgeColorDecl, box);
			if (startColumn < 0) {
				startColumn = 0;
			}
			if (endColumn > horizontalGrid.getColumnCount()) {
				endColumn = horizontalGrid.getColumnCount();
			}
			for (int column = startColumn; column < endColumn; column++) {
				TableCell hBorderCell = horizontalGrid.getCell(column, row);
				if (hBorderCell != null) {
					hBorderCell.setEdge(edgeWidth, edgeStyle, edgeColor, elementType);
				}
			}
		}
	}

	private void applyVerticalEdge(BlockBox box, int column, int startRow, int endRow, ElementType2 elementType,
	boolean left, ComputedCSSStyleDeclaration style) {
		if (column < 0 || column >= verticalGrid.getColumnCount()) {
			return;
		}
		// When the table is right-to-left, the logical start edge reads the right-border
		// properties and the logical end edge reads the left-border properties.
		boolean physicalLeft = left == table.getSharedTableData().isLeftToRight();
		
		CssProperty edgeStyleDecl = physicalLeft ? CssProperty.BORDER_LEFT_STYLE : CssProperty.BORDER_RIGHT_STYLE;
		CssProperty edgeWidthDecl = physicalLeft ? CssProperty.BORDER_LEFT_WIDTH : CssProperty.BORDER_RIGHT_WIDTH;
		CssProperty edgeColorDecl = physicalLeft ? CssProperty.BORDER_LEFT_COLOR : CssProperty.BORDER_RIGHT_COLOR;
		
		short edgeStyle = getBorderStyle(style, edgeStyleDecl);
		float edgeWidth = getBorderWidth(style, edgeWidthDecl);
		Color edgeColor = getBorderColor(style, edgeColorDecl, box);
		// The row range is clipped to the grid; the column was already range-checked above.
		if (startRow < 0) {
			startRow = 0;
		}
		if (endRow > verticalGrid.getRowCount()) {
			endRow = verticalGrid.getRowCount();
		}
		for (int row = startRow; row < endRow; row++) {
			TableCell vBorderCell = verticalGrid.getCell(column, row);
			if (vBorderCell != null) {
				vBorderCell.setEdge(edgeWidth, edgeStyle, edgeColor, elementType);
			}
		}
	}

	/**
	 * Decides whether a box's top or bottom border should enter the horizontal grid. A box's edge
	 * always counts when it is the first twin for the top or the last twin for the bottom.
	 * Otherwise a table counts only as a break clone or when it has a first header or last footer.
	 * A cell counts as a break clone; if not, it is judged by its row. A row with a sibling on
	 * that side does not count. Otherwise the row's section counts only when it is the first or
	 * last body group of a table with a header or footer.
	 */
	private boolean isOuterEdge(BlockBox box, boolean top) {
		if (top ? box.isFirstTwin() : box.isLastTwin()) {
			return true;
		}
		if (box.isTable()) {
			if (box.isDecorationBreakClone()) {
				return true;
			}
			return top ? ((TableBox) box).getFirstHeader() != null :
				((TableBox) box).getLastFooter() != null;
		} else if (box.isTableCell()) {
			if (box.isDecorationBreakClone()) {
				return true;
			}
			box = ((TableCellBox) box).getRow();
		}
		// Any box of a table that is a decoration-break clone contributes its edges.
		if (table.isDecorationBreakClone()) {
			return true;
		}
		if (box.isTableRow()) {
			if (top ? box.getPreviousSibling() != null : box.getNextSibling() != null) {
				return false;
			} 
			box = ((TableRowBox2)box).getSection();
		}
		if (box.isTableRowGroup()) {
			RowGroupBox rowGroup = (RowGroupBox)box;
			return top ?
				rowGroup.isFirstBodyGroup() && rowGroup.getTable().getFirstHeader() != null :
				rowGroup.isLastBodyGroup() && rowGroup.getTable().getLastFooter() != null;
		}
		return false;
	}

	private short getBorderStyle(ComputedCSSStyleDeclaration style, CssProperty property) {
		// The border style is the numerical code of the computed value, the same kind of code that
		// setEdge stores and that isBorderStyle tests.
		return style.getPropertyCSSValueSimple( property).getNumericalStringValue();
	}

	private float getBorderWidth(ComputedCSSStyleDeclaration style, CssProperty property) {
		// The computed width is resolved to a float through the view root's length factory.
		return viewRoot.getLengthFactory().resolveValue( style.getPropertyCSSValueSimple( property) ).value;
	}

	private Color getBorderColor(ComputedCSSStyleDeclaration style, CssProperty property, BlockBox box) {
		// Color parsing goes through the box itself, so it can resolve values that depend on that
		// box.
		return box.parseColor( style.getPropertyCSSValueSimple( property) );
	}

	/**
	 * Applies the outer borders to the table.
	 * @param table a TableBox instance
	 */
	void applyOuterBorders(BlockBox table) {
		// Each outer side takes the maximum edge cell of the first or last grid row or column; an
		// empty result leaves that side unchanged.
		ensureGrids();
		applySideBorder(table, Side.TOP, horizontalGrid.maxInRow(0));
		applySideBorder(table, Side.BOTTOM, horizontalGrid.maxInRow(horizontalGrid.getRowCount() - 1));
		applySideBorder(table, Side.INLINE_START, verticalGrid.maxInColumn(0));
		applySideBorder(table, Side.INLINE_END, verticalGrid.maxInColumn(verticalGrid.getColumnCount() - 1));
		table.invalidateAbsolutePosition();
	}

	/**
	 * Applies the given table cell's borders.
	 * @param cell the table cell for which to apply the border
	 */
	void applyCellBorders(TableCellBox cell) {
		ensureGrids();
		int columnStart = cell.getStartColumn();
		int rowStart = cell.getStartRow();
		int colSpan = cell.getColumnSpan();
		int rowSpan = cell.getRowSpanCount();
		// The bottom edge is rowStart plus the row span, and the end edge is columnStart plus the
		// column span. For a cell at row 1 spanning 2 rows, the top comes from edge row 1 and the
		// bottom from edge row 3.
		applySideBorder(cell, Side.TOP, horizontalGrid.maxInRowRange(rowStart, columnStart, colSpan));
		applySideBorder(cell, Side.BOTTOM, horizontalGrid.maxInRowRange(rowStart + rowSpan, columnStart, colSpan));
		applySideBorder(cell, Side.INLINE_START, verticalGrid.maxInColumnRange(columnStart, rowStart, rowSpan));
		applySideBorder(cell, Side.INLINE_END, verticalGrid.maxInColumnRange(columnStart + colSpan, rowStart, rowSpan));
		cell.invalidateAbsolutePosition();
		// Called after the borders are set, so the saved bottom decoration reflects the resolved
		// border.
		cell.saveBoxDecorationBottom(true);
	}

	private void applySideBorder(BlockBox box, Side edge, TableCell borderCell) {
		if (borderCell == null) {
			return;
		}
		// The resolved width is shared by the two boxes that meet at an edge, so each box gets
		// half. A 4-unit edge gives each neighbour 2.
		float width = borderCell.getWidth() / 2f; // we render half of the full value
		short style = borderCell.getBorderStyle();
		Color color =  borderCell.getColor();
		// Edges cleared by clearSpannedEdges carry style 331 and get no width.
		if (style == 331) {
			width = 0;
		}
		switch (edge) {
		case TOP:
			box.setBorderTopLength(viewRoot.getLengthFactory().createLength(width));
			// The style is copied only when it is a border style code; the color is copied in
			// every case.
			if (CSSValueImpl.isBorderStyle(style)) {
				box.getBorderStyles().setTop(style);
			}
			box.getBorderColors().setTopColor(color);
			break;
		case BOTTOM:
			box.setBorderBottomLength(viewRoot.getLengthFactory().createLength(width));
			if (CSSValueImpl.isBorderStyle(style)) {
				box.getBorderStyles().setBottom(style);
			}
			box.getBorderColors().setBottomColor(color);
			break;
		case INLINE_START:
		case INLINE_END:
			boolean physicalLeft = (edge == Side.INLINE_START) == table.getSharedTableData().isLeftToRight();
			if (physicalLeft) {
				box.setBorderLeftLength(viewRoot.getLengthFactory().createLength(width));
				if (CSSValueImpl.isBorderStyle(style)) {
					box.getBorderStyles().setLeft(style);
				}
				box.getBorderColors().setLeftColor(color);
			} else {
				box.setBorderRightLength(viewRoot.getLengthFactory().createLength(width));
				if (CSSValueImpl.isBorderStyle(style)) {
					box.getBorderStyles().setRight(style);
				}
				box.getBorderColors().setRightColor(color);
			}
			break;
		}
	}

	public BorderEdges getCellCorners(TableCellBox cell) {
		ensureGrids();
		int startRow = cell.getStartRow();
		int startColumn = cell.getStartColumn();
		int rowSpanCount = cell.getRowSpanCount();
		int colSpanCount = cell.getColumnSpan();
		// The cell's top and bottom edges are read at its start column only, and the side edges at
		// its start row only. For a cell spanning several columns or rows, only the first grid
		// cell of each edge is returned.
		TableCell topCell = horizontalGrid.getCell(startColumn, startRow);
		TableCell bottomCell = horizontalGrid.getCell(startColumn, startRow + rowSpanCount);
		TableCell inlineStartCell;
		TableCell inlineEndCell;
		TableCell logicalStartCell = verticalGrid.getCell(startColumn, startRow);
		TableCell logicalEndCell = verticalGrid.getCell(startColumn + colSpanCount, startRow);
		if (table.getSharedTableData().isLeftToRight()) {
			inlineStartCell = logicalStartCell;
			inlineEndCell = logicalEndCell;
		} else {
			inlineStartCell = logicalEndCell;
			inlineEndCell = logicalStartCell;
		}
		return new BorderEdges(topCell, bottomCell, inlineStartCell, inlineEndCell);
	}

	/**
	 * Checks the trailing side, where only edge widths must agree between neighbouring edge cells.
	 */
	public boolean isTrailingConsistent() {
		return checkBorderConsistency(false);
	}

	public boolean isLeadingConsistent() {
		return checkBorderConsistency(true);
	}

	/**
	 * Walks the two edge cells that getColumnEdgeCell returns for each column (with true and
	 * false), and then the two that getRowEdgeCell returns for each row. Every cell must pass
	 * isEdgeConsistent and must match the previous cell of its line. The first failing cell ends
	 * the check with false. An empty grid is skipped.
	 */
	private boolean checkBorderConsistency(boolean leadingSide) {
		ensureGrids();
		if (!horizontalGrid.isEmpty()) {
			TableCell cell1 = horizontalGrid.getColumnEdgeCell(0, true);
			TableCell cell2 = horizontalGrid.getColumnEdgeCell(0, false);
			if (!isEdgeConsistent(cell1, leadingSide) || !isEdgeConsistent(cell2, leadingSide)) {
				return false;
			}
			// Each cell is compared with its predecessor, so a mismatch anywhere along the line is
			// found.
			for (int i = 1; i < horizontalGrid.getColumnCount(); i++) {
				TableCell nextCell1 = horizontalGrid.getColumnEdgeCell(i, true);
				if (!isEdgeConsistent(nextCell1, leadingSide) || !areEdgesMatching(cell1, nextCell1, leadingSide)) {
					return false;
				}
				cell1 = nextCell1;
				TableCell nextCell2 = horizontalGrid.getColumnEdgeCell(i, false);
				if (!isEdgeConsistent(nextCell2, leadingSide) || !areEdgesMatching(cell2, nextCell2, leadingSide)) {
					return false;
				}
				cell2 = nextCell2;
			}
		}
		if (!verticalGrid.isEmpty()) {
			TableCell cell1 = verticalGrid.getRowEdgeCell(0, true);
			TableCell cell2 = verticalGrid.getRowEdgeCell(0, false);
			if (!isEdgeConsistent(cell1, leadingSide) || !isEdgeConsistent(cell2, leadingSide)) {
				return false;
			}
			for (int i = 1; i < verticalGrid.getRowCount(); i++) {
				TableCell nextCell1 = verticalGrid.getRowEdgeCell(i, true);
				if (!isEdgeConsistent(nextCell1, leadingSide) || !areEdgesMatching(cell1, nextCell1, leadingSide)) {
					return false;
				}
				cell1 = nextCell1;
				TableCell nextCell2 = verticalGrid.getRowEdgeCell(i, false);
				if (!isEdgeConsistent(nextCell2, leadingSide) || !areEdgesMatching(cell2, nextCell2, leadingSide)) {
					return false;
				}
				cell2 = nextCell2;
			}
		}
		return true;
	}

	private boolean isEdgeConsistent(TableCell cell, boolean leadingSide) {
		if (leadingSide) {
			// The leading side accepts a ridge or an edge without a dark visible border; the
			// trailing side accepts a light line or an edge without a dark visible border.
			return cell.isRidge() || !cell.hasDarkVisibleBorder();
		} else {
			return cell.isLightLine() || !cell.hasDarkVisibleBorder();
		}
	}

	private boolean areEdgesMatching(TableCell cell1, TableCell cell2, boolean leadingSide) {
		// Widths must be exactly equal on both sides. On the leading side a dark visible border
		// must also match in style, color and alpha.
		if (cell1.getWidth() != cell2.getWidth()) {
			return false;
		}
		if (leadingSide) {
			if (cell1.hasDarkVisibleBorder()) {
				return cell1.getBorderStyle() == cell2.getBorderStyle() &&
				cell1.getColor().equals(cell2.getColor()) &&
				cell1.getColor().getAlpha() == cell2.getColor().getAlpha();
			} else {
				// When the first edge has no dark visible border, the second must not have one
				// either.
				return !cell2.hasDarkVisibleBorder();
			}
		} else {
			if (cell1.hasDarkVisibleBorder()) {
				// only the border width has to match on the trailing side
				return true;
			} else {
				return !cell2.hasDarkVisibleBorder();
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("[table=");
		sb.append(getTable());
		sb.append("]\n");
		// The grid getters call ensureGrids, so converting this object to a string builds the
		// grids if they are missing.
		sb.append(getHorizontalGrid());
		sb.append(getVerticalGrid());
		return sb.toString();
	}
}
