/*
 * Builds the paint shapes for a table's collapsed borders from the two segment matrices of a
 * TableBorderResolver. cellGrid's segments are walked down each column line, and rowGrid's
 * segments are walked across each row line. buildBorders copies resolver and table state into
 * fields and lays out both kinds of lines, merging runs of matching segments and trimming or
 * extending each end against the segments that cross it. It may then add one frame shape for the
 * whole table. Shapes are attached to their segments, which are sorted by BORDER_ORDER so
 * higher-ranked borders paint later, and reset clears all per-build state before and after each
 * build.
 */
package com.dallator.xml.core.view.table2;

import com.dallator.css.CssKeyword;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.BorderStyles;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.background.PaintStyle;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;

public final class CollapsedBorderLayout extends BoxContextHolder {

	public CollapsedBorderLayout(ViewRoot context) {
		super(context);
	}

	/**
	 * Segments that received a shape during the current build; they are sorted at the end to give
	 * the paint order.
	 */
	private final ArrayList<BorderSegment> borderItems = new ArrayList<>();
	/**
	 * Scratch holders for the joints at the two ends of a column-line run, refilled by
	 * prepareCellNeighbors.
	 */
	private final SideCells startCells = new SideCells();
	private final SideCells endCells = new SideCells();
	/**
	 * Scratch holders for the joints at the two ends of a row-line run, refilled by
	 * prepareLineNeighbors.
	 */
	private final LineCells startLineCells = new LineCells();
	private final LineCells endLineCells = new LineCells();
	/**
	 * One rectangle is reused for every segment: each layout loop fills it just before
	 * buildSegment reads it as the shape bounds.
	 */
	private final FloatRect dirtyRect = new FloatRect();

	/**
	 * Clears each attached segment's shape as well as the list, because attachItem refuses a
	 * segment that already holds one. The references to the table, the matrices and the width
	 * solver are dropped too.
	 */
	private void reset() {
		for (BorderSegment item : borderItems) {
			item.cell = null;
		}
		borderItems.clear();
		startCells.clear();
		endCells.clear();
		startLineCells.clear();
		endLineCells.clear();
		layoutContext = null;
		rowGrid = null;
		cellGrid = null;
		columnPositions = null;
	}

	/**
	 * Returns null when there is no resolver or it reports itself incomplete. Otherwise the order
	 * matters: column lines, then row lines, then the optional frame, and only then the sort. The
	 * sort puts lower-ranked shapes first, so painting the list front to back leaves the
	 * highest-ranked border on top at each joint.
	 */
	public BorderPaintList buildBorders(TableBorderResolver resolver, TableBox layoutContext) {
		if (resolver == null || resolver.isIncomplete()) {
			return null;
		}
		try {
			// Clears anything left from an earlier build; the finally block clears again, so no
			// segment keeps its shape or table references after the list is returned, even when a
			// step throws.
			reset();
			// Enables the empty-border placeholders that isHiddenBorder tests for.
			collapsed = getContext().showsEmptyBorders();
			this.layoutContext = layoutContext;
			rowGrid = resolver.getHorizontalBorders();
			cellGrid = resolver.getVerticalBorders();
			TableLayout sharedData = layoutContext.getSharedData();
			columnPositions = sharedData.getWidthSolver();
			leftToRight = sharedData.isLeftToRight();
			// When true, the frame is drawn as one shape by layoutOuterBorder, and both loops stop
			// early on the outermost lines unless those lines start with a placeholder.
			boolean tablePresent = resolver.isTopMerged();
			layoutHorizontalBorders(resolver, tablePresent);
			layoutVerticalBorders(resolver, tablePresent);
			if (tablePresent) {
				layoutOuterBorder(resolver);
			}
			borderItems.sort(BORDER_ORDER);
			PaintShapes[] result = new PaintShapes[borderItems.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = borderItems.get(i).cell;
			}
			return new BorderPaintList(result);
		} finally {
			reset();
		}
	}

	private static final BorderOrder BORDER_ORDER = new BorderOrder();

	/**
	 * Builds the lines that run down each column line of cellGrid. For each column it walks the
	 * table rows in step with the row index, so a segment's vertical extent comes from row layout:
	 * it spans from the previous row's bottom to its own row's bottom, both relative to the
	 * content box.
	 */
	private void layoutHorizontalBorders(TableBorderResolver resolver, boolean tablePresent) {
		float contentX = layoutContext.getContentX();
		float contentY = layoutContext.getContentY();
		int lastColumn = 0;
		int columnLimit = cellGrid.getColumnCount();
		// The walk restarts from this first row for every column; currentRow is the cursor.
		TableRow row = layoutContext.getFirstCell(false);
		for (int col = lastColumn; col < columnLimit; col++) {
			float x = columnPositions.getPosition(col);
			float lastBottom = 0f;
			int rowIndex = 0;
			TableRow currentRow = row;
			// The walk stops at the end of the rows, at a row without layout, or when the matrix
			// has no more rows, whichever comes first.
			while (currentRow != null && currentRow.getLayout() != null && rowIndex < cellGrid.getRowCount()) {
				BorderSegment item = cellGrid.getSegment(col, rowIndex);
				boolean present = item.isPaintable();
				// True for a placeholder: a segment that is not paintable but is still drawn
				// because empty borders are shown.
				boolean visible = isHiddenBorder(item);
				// With a frame, the first and last columns are abandoned entirely unless their top
				// segment is a placeholder; the break leaves the row walk for this column, not
				// just this segment.
				if (tablePresent && !visible && rowIndex == 0 && (col == lastColumn || col == columnLimit - 1)) {
					break;
				}
				float bottom;
				// Row bottom relative to the table content is the row layout's offset plus the
				// row's own offset plus its content height; for example 40 + 5 + 20 gives 65.
				bottom = currentRow.getLayout().getVerticalOffset() + currentRow.getVerticalOffset() + currentRow.getContentHeight();

				// Segments that are neither paintable nor placeholders get no shape, but
				// lastBottom still advances below, so the next segment starts at this row's
				// bottom.
				if (present || visible) {
					// Loads the joint above this segment (start) and the joint below it (end).
					prepareCellNeighbors(rowIndex, col, true);
					prepareCellNeighbors(rowIndex, col, false);
					// merge following segments that look the same into one line
					while (extendsSegment(item, endCells.cell, endCells.previousSegment, endCells.currentSegment)) {
						// While the segment below matches, the run absorbs the next row: bottom
						// moves to that row's bottom and the end joint is reloaded there. The run
						// also stops when the rows or the matrix run out.
						TableRow nextRow = currentRow.nextRow(false);
						if (nextRow == null || nextRow.getLayout() == null || rowIndex + 1 >= cellGrid.getRowCount()) {
							break;
						}
						currentRow = nextRow;
						rowIndex++;
						bottom = currentRow.getLayout().getVerticalOffset() + currentRow.getVerticalOffset() + currentRow.getContentHeight();
						prepareCellNeighbors(rowIndex, col, false);
					}
					// These are the corrections at the two joints; the first-row and last-row
					// flags let a line at the table edge reach over the frame (see borderOffset).
					float start = borderOffset(item, startCells.previousSegment, startCells.currentSegment, startCells.cell, true, item.isFirstRow(), true);
					float end = borderOffset(item, endCells.previousSegment, endCells.currentSegment, endCells.cell, false, rowIndex == cellGrid.getRowCount() - 1, true);
					float width = widthOf(item);
					// The rectangle is centred on the column line. For example, x = 100, contentX
					// = 10 and width 2 give left 109 and width 2. With lastBottom 30, start -1,
					// bottom 65 and end 1, it starts at contentY + 29 and is 37 high.
					dirtyRect.setRect(contentX + x - width / 2f, contentY + lastBottom + start, width, bottom + end - (lastBottom + start));
					PaintShapes mark = buildSegment(item, false, startCells.cell, startCells.previousSegment, startCells.currentSegment, endCells.cell, endCells.previousSegment, endCells.currentSegment);
					// Only the first segment of a merged run carries the shape; the absorbed
					// segments stay unattached.
					attachItem(item, mark);
				}
				// After a merge this is the bottom of the last absorbed row, so the walk resumes
				// below the whole run.
				lastBottom = bottom;
				currentRow = currentRow.nextRow(false);
				rowIndex++;
			}
		}
	}

	/**
	 * Builds the lines that run across each row line of rowGrid, merging matching segments column
	 * by column. Row line r is placed at the top of row r, relative to the content box; the first
	 * line is at 0 and the last at the content height.
	 */
	private void layoutVerticalBorders(TableBorderResolver resolver, boolean tablePresent) {
		float contentX = layoutContext.getContentX();
		float contentY = layoutContext.getContentY();
		int firstRow = 0;
		int rowCount = rowGrid.getRowCount();
		TableRow row = layoutContext.getFirstCell(false);
		for (int rowIndex = firstRow; rowIndex < rowCount; rowIndex++) {
			// NaN marks a line whose row is missing or has no layout; such lines are skipped.
			float y = Float.NaN;
			if (rowIndex == firstRow) {
				y = 0f;
			} else if (rowIndex == rowCount - 1) {
				y = layoutContext.getContentHeight();
			} else if (row != null && row.getLayout() != null) {
				y = row.getLayout().getVerticalOffset() + row.getVerticalOffset();
			}
			// The row cursor advances before the finite check, so it stays in step with rowIndex
			// even when a line is skipped.
			if (row != null) {
				row = row.nextRow(false);
			}
			if (!Float.isFinite(y)) {
				continue;
			}
			for (int columnIndex = 0; columnIndex < rowGrid.getColumnCount(); columnIndex++) {
				BorderSegment segment = rowGrid.getSegment(columnIndex, rowIndex);
				boolean present = segment.isPaintable();
				boolean visible = isHiddenBorder(segment);
				// With a frame, the first or last row line is skipped entirely unless its first
				// segment is a placeholder.
				if (tablePresent && !visible && columnIndex == 0 && (rowIndex == firstRow || rowIndex == rowCount - 1)) {
					break;
				}
				if (!present && !visible) {
					continue;
				}
				// Merging below moves columnIndex on, and the for loop then resumes after the
				// merged run.
				int startColumn = columnIndex;
				prepareLineNeighbors(rowIndex, columnIndex, true);
				prepareLineNeighbors(rowIndex, columnIndex, false);
				// merge following segments that look the same into one line
				while (extendsSegment(segment, endLineCells.segment, endLineCells.previousCell, endLineCells.currentCell)) {
					columnIndex++;
					prepareLineNeighbors(rowIndex, columnIndex, false);
				}
				// This is the position index of the column line that closes the run, one past the
				// last merged column.
				int block = columnIndex + 1;
				float startOffset = borderOffset(segment, startLineCells.previousCell, startLineCells.currentCell, startLineCells.segment, true, segment.isFirstColumn(), false);
				float endOffset = borderOffset(segment, endLineCells.previousCell, endLineCells.currentCell, endLineCells.segment, false, columnIndex == rowGrid.getColumnCount() - 1, false);
				float startPos = columnPositions.getPosition(startColumn);
				float endPos = columnPositions.getPosition(block);
				float x;
				float width;
				// Left to right, the line starts at the start column's position: startPos 0,
				// endPos 50, startOffset -1 and endOffset 1 give x = contentX - 1 and width 52.
				// Right to left, the run's end position becomes the left edge instead.
				if (leftToRight) {
					x = contentX + startPos + startOffset;
					width = endPos + endOffset - (startPos + startOffset);
				} else {
					x = contentX + endPos - endOffset;
					width = (startPos - startOffset) - (endPos - endOffset);
				}
				float w = widthOf(segment);
				// The rectangle is centred vertically on the row line.
				float lineY = contentY + y - w / 2f;
				// A negative width from the position arithmetic is made positive; x is not moved.
				if (width < 0) {
					width = -width;
				}
				dirtyRect.setRect(x, lineY, width, w);
				PaintShapes mark = buildSegment(segment, true, startLineCells.segment, startLineCells.previousCell, startLineCells.currentCell, endLineCells.segment, endLineCells.previousCell, endLineCells.currentCell);
				attachItem(segment, mark);
			}
		}
	}

	/**
	 * Paints the table frame as one shape on the margin rectangle, widened on each side where the
	 * frame is wider than the table's own border. It is attached to whichever of
	 * the four corner segments BORDER_ORDER ranks highest, and nothing is drawn if that one is not
	 * paintable.
	 */
	private void layoutOuterBorder(TableBorderResolver resolver) {
		BorderSegment topLineMax = rowGrid.getSegment(0, 0);
		BorderSegment bottomLineMax = rowGrid.getSegment(rowGrid.getColumnCount() - 1, rowGrid.getRowCount() - 1);
		BorderSegment leftLineMax = cellGrid.getSegment(0, 0);
		BorderSegment rightLineMax = cellGrid.getSegment(cellGrid.getColumnCount() - 1, cellGrid.getRowCount() - 1);
		// Ties keep the first argument, so top beats bottom and left beats right when they rank
		// equally.
		BorderSegment segment1 = BORDER_ORDER.compare(topLineMax, bottomLineMax) >= 0 ? topLineMax : bottomLineMax;
		BorderSegment segment2 = BORDER_ORDER.compare(leftLineMax, rightLineMax) >= 0 ? leftLineMax : rightLineMax;
		BorderSegment segment = BORDER_ORDER.compare(segment1, segment2) >= 0 ? segment1 : segment2;

		if (!segment.isPaintable()) {
			return;
		}
		BorderStyles bs = new BorderStyles();
		BorderColors oc = new BorderColors();
		bs.setTop(topLineMax.getStyle());
		bs.setBottom(bottomLineMax.getStyle());
		oc.setTopLeftColor(topLineMax.getColor());
		oc.setBottomLeftColor(bottomLineMax.getColor());
		if (leftToRight) {
			bs.setLeft(leftLineMax.getStyle());
			bs.setRight(rightLineMax.getStyle());
			oc.setBottomRightColor(leftLineMax.getColor());
			oc.setTopRightColor(rightLineMax.getColor());
		} else {
			bs.setLeft(rightLineMax.getStyle());
			bs.setRight(leftLineMax.getStyle());
			oc.setBottomRightColor(rightLineMax.getColor());
			oc.setTopRightColor(leftLineMax.getColor());
		}
		PaintStyle ps = new PaintStyle();
		ps.bounds = layoutContext.getMarginRectangle();
		ps.topOffset = topLineMax.getWidth();
		ps.rightOffset = bottomLineMax.getWidth();
		if (leftToRight) {
			ps.bottomOffset = leftLineMax.getWidth();
			ps.leftOffset = rightLineMax.getWidth();
		} else {
			ps.bottomOffset = rightLineMax.getWidth();
			ps.leftOffset = leftLineMax.getWidth();
		}
		// The table holds its own borders and a cell half of each of its borders: as the lines
		// between cells, the part of a side wider than the table's border is centred on the
		// table's edge, half of it outside the table.
		ps.bounds.outset(spill(ps.topOffset, layoutContext.getStartMargin()), spill(ps.rightOffset, layoutContext.getEndMargin()),
				spill(ps.bottomOffset, layoutContext.getBeforeMargin()), spill(ps.leftOffset, layoutContext.getAfterMargin()), ps.bounds);
		ps.borders = bs;
		ps.outline = oc;
		ps.transform = getContext().getTransform2();
		clampSizes(ps);
		bs.resolveInset();
		PaintShapes paint = getBorderPainter().buildBorder(ps);
		attachItem(segment, paint);
	}

	/**
	 * Returns half of the part of a frame side that is wider than the table's own border, and
	 * never a negative value. For example, a frame width of 4 over a table border of 2 spills 1
	 * outward.
	 */
	private static float spill(float width, float tableWidth) {
		return Math.max(0f, width - tableWidth) / 2f;
	}

	// Scales the border widths down proportionally so they fit into the bounds.
	private void clampSizes(PaintStyle ps) {
		// The excess is shared in proportion to each width. For example, widths 6 and 4 in bounds
		// 8 wide exceed by 2, so 1.2 and 0.8 are removed, leaving 4.8 and 3.2. The divisor is
		// taken before either width changes.
		float bWidth = ps.bottomOffset + ps.leftOffset;
		float bClamp = bWidth - ps.bounds.width;
		if (bClamp > 0) {
			float d = ps.bottomOffset + ps.leftOffset;
			if (d > 0) {
				ps.bottomOffset -= (bClamp * ps.bottomOffset) / d;
			}
			if (d > 0) {
				ps.leftOffset -= (bClamp * ps.leftOffset) / d;
			}
		}
		float hClamp = ps.topOffset + ps.rightOffset;
		float hWidth = hClamp - ps.bounds.height;
		if (hWidth > 0) {
			float d = ps.topOffset + ps.rightOffset;
			if (d > 0) {
				ps.topOffset -= (hWidth * ps.topOffset) / d;
			}
			if (d > 0) {
				ps.rightOffset -= (hWidth * ps.rightOffset) / d;
			}
		}
	}

	/**
	 * A null segment or shape is ignored. Each segment holds at most one shape per build, and the
	 * list keeps the segment rather than the shape, so the later sort can rank shapes by their
	 * segments.
	 */
	private void attachItem(BorderSegment segment, PaintShapes mark) {
		if (segment == null || mark == null) {
			return;
		}
		if (segment.cell != null) {
			throw new IllegalStateException("border item already in use");
		}
		segment.cell = mark;
		borderItems.add(segment);
	}

	/**
	 * Decides whether candidate, the next segment along the line, joins the current run. It must
	 * match in style, width and colour, and the run must not be a placeholder. Dotted and dashed
	 * runs are continued only across a joint where neither crossing segment is paintable.
	 */
	private boolean extendsSegment(BorderSegment segment, BorderSegment candidate, BorderSegment neighbor1, BorderSegment neighbor2) {
		if (!sameBorder(segment, candidate) || isHiddenBorder(segment)) {
			return false;
		}
		if (!segment.isDotted() && !segment.isDashed()) {
			return true;
		}
		return !isPresent(neighbor1) && !isPresent(neighbor2);
	}

	private boolean sameBorder(BorderSegment segment1, BorderSegment segment2) {
		if (segment1 == null || segment2 == null) {
			return false;
		}
		// Style is compared by identity, and width exactly without tolerance.
		if (segment1.getStyle() != segment2.getStyle() || segment1.getWidth() != segment2.getWidth() || !segment1.getColor().equals(segment2.getColor())) {
			return false;
		}
		if (segment1.getColor().getAlpha() != segment2.getColor().getAlpha()) {
			return false;
		}
		return true;
	}

	private boolean isPresent(BorderSegment segment) {
		return segment != null && segment.isPaintable();
	}

	/**
	 * Loads the neighbours at one end of a row-line segment. These are the adjacent segment on the
	 * same row line (column - 1 or column + 1) and the column-line segments at that joint in the
	 * row above and the current row. At the table edges the indices fall outside the matrix;
	 * isPresent and maxWidth treat a null neighbour as absent.
	 */
	private void prepareLineNeighbors(int rowIndex, int columnIndex, boolean start) {
		if (start) {
			startLineCells.segment = rowGrid.getSegment(columnIndex - 1, rowIndex);
			startLineCells.previousCell = cellGrid.getSegment(columnIndex, rowIndex - 1);
			startLineCells.currentCell = cellGrid.getSegment(columnIndex, rowIndex);
		} else {
			endLineCells.segment = rowGrid.getSegment(columnIndex + 1, rowIndex);
			endLineCells.previousCell = cellGrid.getSegment(columnIndex + 1, rowIndex - 1);
			endLineCells.currentCell = cellGrid.getSegment(columnIndex + 1, rowIndex);
		}
	}

	/**
	 * Does the same for a column-line segment: the segment above or below on the same column line,
	 * plus the row-line segments at columns - 1 and current, on the segment's own row line or on
	 * the next one.
	 */
	private void prepareCellNeighbors(int rowIndex, int columnIndex, boolean start) {
		if (start) {
			startCells.cell = cellGrid.getSegment(columnIndex, rowIndex - 1);
			startCells.previousSegment = rowGrid.getSegment(columnIndex - 1, rowIndex);
			startCells.currentSegment = rowGrid.getSegment(columnIndex, rowIndex);
		} else {
			endCells.cell = cellGrid.getSegment(columnIndex, rowIndex + 1);
			endCells.previousSegment = rowGrid.getSegment(columnIndex - 1, rowIndex + 1);
			endCells.currentSegment = rowGrid.getSegment(columnIndex, rowIndex + 1);
		}
	}

	/**
	 * Returns how far to move one end of a line along its length: at the start a positive value
	 * shortens the line, and at the end a negative one does. With crossing widths 2 and 4, a
	 * conflict returns 2 at the start, so the line stops at the edge of the wider crossing line.
	 * The default case returns -2, so the line covers the joint.
	 */
	private float borderOffset(BorderSegment segment, BorderSegment neighbor1, BorderSegment neighbor2, BorderSegment cellSegment, boolean start, boolean tablePresent, boolean vertical) {
		if (conflictsWith(segment, neighbor1, neighbor2, cellSegment)) {
			float width = maxWidth(neighbor1, neighbor2, 0.5f);
			if (start) {
				return width;
			} else {
				return -width;
			}
		}
		// Mergeable joints meet at the joint centre, except that a beveled style still pulls back
		// by a quarter of the wider neighbour.
		if (isMergeable(segment, neighbor1, neighbor2, cellSegment)) {
			if (segment.isBeveled()) {
				float width = maxWidth(neighbor1, neighbor2, 0.25f);
				if (start) {
					return width;
				} else {
					return -width;
				}
			} else {
				return 0f;
			}
		}
		// Here the flag is the caller's first-row or last-row test. A column-line end at the table
		// edge with no visible crossing segment reaches past the edge by half the width of the
		// segment that rowGrid.maxInRow returns for the first or last row line.
		if (tablePresent && vertical && (neighbor1 == null || neighbor1.isHidden()) && (neighbor2 == null || neighbor2.isHidden())) {
			BorderSegment tableSegment = rowGrid.maxInRow(start ? 0 : rowGrid.getRowCount() - 1);
			if (tableSegment != null) {
				float width = tableSegment.getWidth() * 0.5f;
				if (start) {
					return -width;
				} else {
					return width;
				}
			}
		}
		float width = maxWidth(neighbor1, neighbor2, 0.5f);
		if (start) {
			return -width;
		} else {
			return width;
		}
	}

	/**
	 * Returns true when the segment must stop short of a crossing line instead of joining it. A
	 * non-double segment yields to a double neighbour at least as wide. A dotted or dashed segment
	 * yields to any of the three that compareWith ranks higher. A beveled segment yields to a
	 * dashed or dotted neighbour when the other neighbour is absent or does not rank above dashed
	 * by compareStyle. Null arguments never count.
	 */
	private boolean conflictsWith(BorderSegment segment, BorderSegment neighbor1, BorderSegment neighbor2, BorderSegment cell) {
		if (segment == null) {
			return false;
		}
		if (!segment.isDouble()) {
			if (hasSameWidth(neighbor1, segment) || hasSameWidth(neighbor2, segment) || hasSameWidth(cell, segment)) {
				return true;
			}
		}
		if (segment.isDotted() || segment.isDashed()) {
			boolean matched = false;
			matched = matched || (neighbor1 != null && neighbor1.compareWith(segment, true) > 0);
			matched = matched || (neighbor2 != null && neighbor2.compareWith(segment, true) > 0);
			matched = matched || (cell != null && cell.compareWith(segment, true) > 0);
			return matched;
		}
		if (segment.isBeveled()) {
			boolean n1 = neighbor1 != null && (neighbor1.isDashed() || neighbor1.isDotted()) && (neighbor2 == null || neighbor2.compareStyle(CssKeyword.DASHED) <= 0);
			boolean n2 = neighbor2 != null && (neighbor2.isDashed() || neighbor2.isDotted()) && (neighbor1 == null || neighbor1.compareStyle(CssKeyword.DASHED) <= 0);
			return n1 || n2;
		} else {
			return false;
		}
	}

	/**
	 * Returns true only when the first segment is double and its width is not less than the
	 * second's, within FloatTolerance.
	 */
	private boolean hasSameWidth(BorderSegment wd1, BorderSegment wd2) {
		return wd1 != null && wd1.isDouble() && wd2 != null && FloatTolerance.isNotLessThan(wd1.getWidth(), wd2.getWidth());
	}

	/**
	 * A segment can merge in two ways. Either both crossing neighbours outrank it in BORDER_ORDER,
	 * are solid and visible, and neither conflicts with the other lines at the joint. Or no
	 * paintable segment continues the line, and all three are solid in one opaque colour. Dotted
	 * or dashed segments, and ends missing either neighbour, never merge.
	 */
	private boolean isMergeable(BorderSegment segment, BorderSegment neighbor1, BorderSegment neighbor2, BorderSegment cell) {
		if (segment.isDottedOrDashed()) {
			return false;
		}
		if (neighbor1 == null || neighbor2 == null) {
			return false;
		}
		if (BORDER_ORDER.compare(neighbor1, segment) > 0) {
			if (BORDER_ORDER.compare(neighbor2, segment) > 0) {
				if (neighbor1.isSolidVisible() && neighbor2.isSolidVisible()) {
					if (!conflictsWith(neighbor1, segment, cell, neighbor2) && !conflictsWith(neighbor2, segment, cell, neighbor1)) {
						return true;
					}
				}
			}
		}
		if (cell != null && cell.isPaintable()) {
			return false;
		}
		if (!segment.isSolid()) {
			return false;
		}
		if (!neighbor1.isSolid()) {
			return false;
		}
		if (!neighbor2.isSolid()) {
			return false;
		}
		if (!segment.getColor().equals(neighbor1.getColor())) {
			return false;
		}
		if (!segment.getColor().equals(neighbor2.getColor())) {
			return false;
		}
		if (!segment.hasOpaqueColor()) {
			return false;
		}
		if (!neighbor1.hasOpaqueColor()) {
			return false;
		}
		if (!neighbor2.hasOpaqueColor()) {
			return false;
		}
		return true;
	}

	/**
	 * Null segments count as width 0, and the wider width is scaled, so 2 and 4 at 0.5 give 2.
	 */
	private float maxWidth(BorderSegment segment1, BorderSegment segment2, float scale) {
		float width1 = 0f;
		if (segment1 != null) {
			width1 = segment1.getWidth();
		}
		float width2 = 0f;
		if (segment2 != null) {
			width2 = segment2.getWidth();
		}
		return Math.max(width1, width2) * scale;
	}

	/**
	 * Builds the shape for one run. At each end, the first neighbour continues the line and the
	 * other two cross it. The segment's own side and up to two crossing sides are written into the
	 * style. The crossing sides use the fully transparent default colour, so they pass their width
	 * and style to the painter but show no paint of their own.
	 */
	private PaintShapes buildSegment(BorderSegment segment,
			boolean vertical,
			BorderSegment startNeighbor1,
			BorderSegment startNeighbor2,
			BorderSegment startCell,
			BorderSegment endNeighbor1,
			BorderSegment endNeighbor2,
			BorderSegment endCell) {

		// If the line continues past an end, the crossing segments at that end are ignored.
		if (isPresent(startNeighbor1)) {
			startNeighbor2 = null;
			startCell = null;
		}
		if (isPresent(endNeighbor1)) {
			endNeighbor2 = null;
			endCell = null;
		}

		boolean startPresent = isPresent(startNeighbor2);
		boolean endPresent = isPresent(startCell);
		boolean startPresent2 = isPresent(endNeighbor2);
		boolean endPresent2 = isPresent(endCell);
		// A joint is mixed when exactly one crossing segment is present. The present one is then
		// dropped if it is solid, opaque and the same colour as the segment, and mixedness is
		// recomputed. A joint that is not mixed loses both crossing segments.
		boolean startMixed = startPresent != endPresent;
		boolean endMixed = startPresent2 != endPresent2;
		if (startMixed) {
			startPresent = startPresent && differsFrom(startNeighbor2, segment);
			endPresent = endPresent && differsFrom(startCell, segment);
			startMixed = startPresent != endPresent;
		}
		if (endMixed) {
			startPresent2 = startPresent2 && differsFrom(endNeighbor2, segment);
			endPresent2 = endPresent2 && differsFrom(endCell, segment);
			endMixed = startPresent2 != endPresent2;
		}
		if (!startMixed) {
			startNeighbor2 = null;
			startCell = null;
		}
		if (!endMixed) {
			endNeighbor2 = null;
			endCell = null;
		}

		// When the surviving crossing segment at either end is the one on the column - 1 or row -
		// 1 side, the segment's own side and both joint sides use the alternate slots below.
		boolean secondary = startPresent || startPresent2;
		BorderSegment startSet = secondary ? startNeighbor2 : startCell;
		BorderSegment endSet = secondary ? endNeighbor2 : endCell;

		// A joint side is drawn only if its chosen crossing segment is present and neither it nor
		// this segment conflicts with the other lines at the joint.
		boolean drawStart = isPresent(startSet) && !conflictsWith(segment, startNeighbor2, startCell, startNeighbor1);
		drawStart = drawStart && (secondary ? !conflictsWith(startNeighbor2, startNeighbor1, segment, startCell) : !conflictsWith(startCell, startNeighbor1, segment, startNeighbor2));

		boolean drawEnd = isPresent(endSet) && !conflictsWith(segment, endNeighbor2, endCell, endNeighbor1);
		drawEnd = drawEnd && (secondary ? !conflictsWith(endNeighbor2, segment, endNeighbor1, endCell) : !conflictsWith(endCell, segment, endNeighbor1, endNeighbor2));

		float topWidth = 0f;
		float rightWidth = 0f;
		Color topColor = null;
		Color rightColor = null;
		CssKeyword topStyle = CssKeyword.NONE;
		CssKeyword rightStyle = CssKeyword.NONE;

		float bottomWidth = 0f;
		float leftWidth = 0f;
		Color bottomColor = null;
		Color leftColor = null;
		CssKeyword bottomStyle = CssKeyword.NONE;
		CssKeyword leftStyle = CssKeyword.NONE;

		if (vertical) {
			if (drawStart) {
				bottomWidth = startSet.getWidth();
				bottomStyle = startSet.getStyle();
				bottomColor = defaultBorderColor();
			}
			if (drawEnd) {
				leftWidth = endSet.getWidth();
				leftStyle = endSet.getStyle();
				leftColor = defaultBorderColor();
			}
			if (secondary) {
				rightWidth = widthOf(segment);
				rightStyle = styleOf(segment);
				rightColor = colorOf(segment);

			} else {
				topWidth = widthOf(segment);
				topStyle = styleOf(segment);
				topColor = colorOf(segment);
			}
		} else {
			if (drawStart) {
				topWidth = startSet.getWidth();
				topStyle = startSet.getStyle();
				topColor = defaultBorderColor();
			}
			if (drawEnd) {
				rightWidth = endSet.getWidth();
				rightStyle = endSet.getStyle();
				rightColor = defaultBorderColor();
			}
			if (secondary) {
				leftWidth = widthOf(segment);
				leftStyle = styleOf(segment);
				leftColor = colorOf(segment);
			} else {
				bottomWidth = widthOf(segment);
				bottomStyle = styleOf(segment);
				bottomColor = colorOf(segment);
			}
		}

		PaintStyle ps = new PaintStyle();
		BorderStyles bs = new BorderStyles();
		BorderColors oc = new BorderColors();

		ps.topOffset = topWidth;
		ps.rightOffset = rightWidth;
		bs.setTop(topStyle);
		bs.setBottom(rightStyle);
		oc.setTopLeftColor(topColor);
		oc.setBottomLeftColor(rightColor);
		// Right to left swaps the bottom and left values.
		if (leftToRight) {
			ps.bottomOffset = bottomWidth;
			ps.leftOffset = leftWidth;
			bs.setLeft(bottomStyle);
			bs.setRight(leftStyle);
			oc.setBottomRightColor(bottomColor);
			oc.setTopRightColor(leftColor);
		} else {
			ps.bottomOffset = leftWidth;
			ps.leftOffset = bottomWidth;
			bs.setLeft(leftStyle);
			bs.setRight(bottomStyle);
			oc.setBottomRightColor(leftColor);
			oc.setTopRightColor(bottomColor);
		}
		// This is the rectangle the caller filled just before this call.
		ps.bounds = dirtyRect;
		ps.borders = bs;
		ps.outline = oc;
		ps.transform = getContext().getTransform2();
		bs.resolveInset();
		return getBorderPainter().buildBorder(ps);
	}

	/**
	 * Called only for segments already found present, so neither argument is null; it returns
	 * false only when both are solid, share a colour and are opaque.
	 */
	private boolean differsFrom(BorderSegment startNeighbor2, BorderSegment segment) {
		if (!startNeighbor2.isSolid() || !segment.isSolid()) {
			return true;
		}
		if (!startNeighbor2.getColor().equals(segment.getColor())) {
			return true;
		}
		if (!startNeighbor2.hasOpaqueColor() || !segment.hasOpaqueColor()) {
			return true;
		}
		return false;
	}

	/**
	 * Holds the neighbours at one end of a column-line segment: the segment continuing the line
	 * and the two row-line segments crossing at that joint.
	 */
	static final class SideCells {

		public BorderSegment cell;
		public BorderSegment previousSegment;
		public BorderSegment currentSegment;

		public void clear() {
			cell = null;
			previousSegment = null;
			currentSegment = null;
		}
	}

	/**
	 * Holds the neighbours at one end of a row-line segment: the segment continuing the line and
	 * the two column-line segments crossing at that joint.
	 */
	static final class LineCells {

		public BorderSegment segment;
		public BorderSegment previousCell;
		public BorderSegment currentCell;

		public void clear() {
			segment = null;
			previousCell = null;
			currentCell = null;
		}
	}

	/**
	 * Orders segments ascending by rank, so the sorted list paints the highest rank last.
	 * Paintable outranks not paintable; after that come a solid outer edge, compareWith, an opaque
	 * colour, and then isColumnMatrix. Among equals, the lower row and then the lower column rank
	 * higher: rows 2 and 5 compare as 5 - 2 = 3, so row 2 wins.
	 */
	static final class BorderOrder implements Comparator<BorderSegment> {

		@Override
		public int compare(BorderSegment o1, BorderSegment o2) {
			int result = Boolean.compare(o1.isPaintable(), o2.isPaintable());
			if (result != 0) {
				return result;
			}
			result = Boolean.compare(o1.isOuterEdge() && o1.isSolid(), o2.isOuterEdge() && o2.isSolid());
			if (result != 0) {
				return result;
			}
			result = o1.compareWith(o2, true);
			if (result != 0) {
				return result;
			}
			result = Boolean.compare(o1.hasOpaqueColor(), o2.hasOpaqueColor());
			if (result != 0) {
				return result;
			}
			result = Boolean.compare(o1.isColumnMatrix(), o2.isColumnMatrix());
			if (result != 0) {
				return result;
			}
			result = o2.getRow() - o1.getRow();
			if (result != 0) {
				return result;
			}
			return o2.getColumn() - o1.getColumn();
		}
	}

	private boolean leftToRight;
	/**
	 * Set from showsEmptyBorders on each build; only isHiddenBorder reads it.
	 */
	private boolean collapsed;
	private TableBox layoutContext;
	private SegmentMatrix rowGrid;
	private SegmentMatrix cellGrid;
	private WidthSolver columnPositions;
	/**
	 * Filled lazily by defaultBorderColor and kept across builds, because reset does not clear it.
	 */
	private Color cachedBlack;

	/**
	 * Placeholders are drawn 1 wide, and the next two methods give them the table's default style
	 * and colour.
	 */
	private float widthOf(BorderSegment item) {
		if (isHiddenBorder(item)) {
			return 1f;
		}
		return item.getWidth();
	}

	private CssKeyword styleOf(BorderSegment item) {
		if (isHiddenBorder(item)) {
			return TableLayout.DEFAULT_BORDER_STYLE;
		}
		return item.getStyle();
	}

	private Color colorOf(BorderSegment item) {
		if (isHiddenBorder(item)) {
			return TableLayout.DEFAULT_BORDER_COLOR;
		}
		return item.getColor();
	}

	/**
	 * Returns true only when empty borders are shown, for a segment that is not paintable and
	 * whose collapse kind is not SPAN.
	 */
	private boolean isHiddenBorder(BorderSegment item) {
		if (!collapsed || item.isPaintable()) {
			return false;
		}
		TableBorderResolver.BoxKind collapse = item.getCollapse();
		if (collapse == TableBorderResolver.BoxKind.SPAN) {
			return false;
		}
		return true;
	}

	// Fully transparent black, created once and then reused.
	private Color defaultBorderColor() {
		if (cachedBlack == null) {
			SpotColor2 sc = getContext().getColorContext().getColorFactory().parseString(CssKeyword.BLACK.toString());
			sc.setAlpha(0f);
			Color c = getContext().getColorContext().getColorConverter().cachedColor(sc);
			// Falls back to an AWT transparent black when the converter returns null.
			cachedBlack = c != null ? c : new Color(0, 0, 0, 0);
		}
		return cachedBlack;
	}
}
