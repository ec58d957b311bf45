/*
 * Computes, for the children of one box, segments holding a start offset, an extent and start and
 * end border widths, all passed through DpiScale. The vertical list covers in-flow block children,
 * table sections, rows of a row group or cells of a table row; the horizontal list holds cells
 * only when the box is a table row. The constructor builds the horizontal list first, then the
 * vertical one. Each list is then normalized, rounding each segment alone, or linked, placing each
 * segment from the end of the previous one. Non-collapsed cell heights come from the row's own
 * segment via SegmentCache.
 */
package com.dallator.css.style;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.table2.BorderEdges;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableLayouter;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.util.ArrayList;
import java.util.List;

class SegmentLayout {

	private BlockBox box;
	private DpiScale scale;
	private List<Segment> rowSegments;
	private List<Segment> segments;
	private SegmentCache cache;

	public SegmentLayout(BlockBox box, DpiScale scale, SegmentCache cache) {
		this.box = box;
		this.cache = cache;

		setScale(scale);
		buildRowSegments();
		buildSegments();
	}

	private void buildSegments() {
		segments = new ArrayList<Segment>();

		// Offsets are relative to the parent's padding box top for block children and to the
		// content box top for table sections and rows.
		if (box.isBlockFormattingContext()) {
			BlockBox currentChild = box.getFirstChild();
			while (currentChild != null) {
				// Only block children in normal flow get a segment.
				if (currentChild.isBlockBoxView() && currentChild.isNormalFlow()) {
					Segment segment = new Segment(currentChild,
							(currentChild.getBorderBox().y - currentChild.getParent().getPaddingBox().y),
							currentChild.getBorderBox().height,
							currentChild.getBorderTopWidth(),
							currentChild.getBorderBottomWidth(),
							false);
					segments.add(segment);
				}
				currentChild = currentChild.getNextSibling();
			}
		} else if (box.isTable()) {
			TableBox table = (TableBox) box;
			RowGroupBox currentGroups = table.getFirstSection();
			while (currentGroups != null) {
				Segment segment = new Segment(currentGroups,
						(currentGroups.getBorderBox().y - table.getContentBoxY()),
						currentGroups.getBorderBox().height,
						currentGroups.getBorderTopWidth(),
						currentGroups.getBorderBottomWidth(),
						false);
				segments.add(segment);
				currentGroups = currentGroups.getNextGroup();
			}			
		} else if (box.isTableRowGroup()) {
			RowGroupBox group = (RowGroupBox) box;
			TableRowBox2 currentRow = group.getFirstRow();
			boolean collapsed = group.getTable().hasCollapsedBorders();
			while (currentRow != null) {
				Segment segment = new Segment(currentRow,
						(currentRow.getBorderBox().y - group.getContentBoxY()),
						currentRow.getBorderBox().height,
						currentRow.getBorderTopWidth(),
						currentRow.getBorderBottomWidth(),
						collapsed);
				segments.add(segment);
				currentRow = currentRow.getSiblingRow(true);
			}			
		} else if (box.isTableRow()) {
			TableRowBox2 row = (TableRowBox2) box;
			TableCellBox currentCell = row.getFirstCell();
			TableBox table = row.getTable();
			TableLayouter layouter = table.getSharedTableData();
			int halfTopBorder = 0;
			int halfBottomBorder = 0;
			boolean collapsed = layouter.isBorderCollapsed();

			while (currentCell != null) {
				int length = currentCell.getBorderBox().getRoundedHeight();
				int start = 0;
				int startBorder = 0;
				int endBorder = 0;

				// In the collapsed model the top border comes from the cell's corner widths, and
				// an end border, read from rightWidth, is taken only for the last cell in the row.
				if (collapsed) {
					BorderEdges borderEdges = table.getBorderModel().getCellCorners(currentCell);
					startBorder = Math.round(borderEdges.topWidth);
					if (currentCell.isLastInRow()) {
						endBorder = Math.round(borderEdges.rightWidth);
					}
					start = Math.round(currentCell.getBorderBox().y - currentCell.getParent().getContentBoxY());
					// adjust start and length for double borders
					if (currentCell.getRow().getPreviousRow(false) != null) {
						// Example: startBorder 3 gives halfTopBorder round(1.5) = 2; a grid cell 4
						// wide gives halfSpacing 2, so start 10 stays 10 and the length grows by
						// 2.
						int halfSpacing = Math.round(table.getBorderModel().getHorizontalGrid()
								.getCell(currentCell.getStartColumn(), 0).getWidth() / 2.0f);
						halfTopBorder = Math.round(startBorder / 2.0f);
						start = start + halfSpacing - halfTopBorder;
						length += halfTopBorder;
					} else {
						halfTopBorder = Math.round(startBorder / 2.0f);
						length += halfTopBorder;
					}
					if (currentCell.isLastInRow()) {
						halfBottomBorder = Math.round(endBorder / 2.0f);
						length += halfBottomBorder;
					}
				} else {
					startBorder = Math.round(currentCell.getBorderTopWidth());
					endBorder = Math.round(currentCell.getBorderBottomWidth());
					start = Math.round(currentCell.getBorderBox().y - currentCell.getParent().getContentBoxY());
				}

				// fixedLength is set before normalizeSegments below, because recalculate reads it
				// when deriving the extent.
				Segment segment = new Segment(currentCell, start, length, startBorder, endBorder, collapsed);
				if (!collapsed) {
					if (currentCell.getSpecifiedRowSpan() == 1) {
						// use row layout info to determine used height of cell
						double[] values = cache.getValues(box, false);
						// Index 1 is the row's extent from its parent's layout; this requires the
						// cache to return values for the row.
						segment.setFixedLength(values[1]);
					} else {
						// use row + rowspan 
						double[] rowValues = cache.getValues(currentCell.getRow(), false);
						double y1 = rowValues[0];
						double height = 0.0;

						// find last row for startRow + specifiedRowSpan 
						int lastRowIndex = currentCell.getStartRow() + currentCell.getSpecifiedRowSpan() - 1;
						// Example: startRow 2 with rowspan 3 gives lastRowIndex 4; an index
						// outside the row list leaves yBox null.
						List rowList = layouter.getRowBoxes();
						TableRowBox2 yBox = ((lastRowIndex >= 0) && (lastRowIndex < rowList.size()))
								? (TableRowBox2) rowList.get(lastRowIndex) : null;
						rowValues = cache.getValues(yBox, false);
						// The fixed length spans from the first row's start to the end of the last
						// row's extent; without values for the last row the cell keeps its own
						// length.
						if (rowValues != null) {
							double y2 = rowValues[0];
							height = rowValues[1];
							segment.setFixedLength(y2 + height - y1);
						}
					}
				}
				segments.add(segment);
				currentCell = currentCell.getNextCell();
			}

			// Cell segments are rounded individually and return before linkSegments, in both
			// border models.
			normalizeSegments(segments);

			return;
		}

		// Block children, sections and rows are chained one after another here.
		linkSegments(segments,
				(box.isTableRowFormattingContext()));
	}

	private void buildRowSegments() {
		rowSegments = new ArrayList<Segment>();
		boolean collapsed = false;

		// Only a table row produces horizontal segments; for any other box the list stays empty
		// and collapsed stays false.
		if (box.isTableRow()) {
			TableRowBox2 row = (TableRowBox2) box;
			TableCellBox currentCell = row.getFirstCell();
			TableBox table = row.getTable();
			TableLayouter layouter = table.getSharedTableData();
			int offset = Math.round(row.getContentBoxX());
			int halfLeftBorder = 0;
			int halfRightBorder = 0;
			collapsed = layouter.isBorderCollapsed();
			// halfLeftBorder, half the first cell's corner bottomWidth, lengthens the first column
			// and shifts the later ones.
			if (collapsed) {
				List cells = row.getCells();
				if ( !cells.isEmpty() && (cells.get(0) != null)) {
					BorderEdges borderEdges = table.getBorderModel().getCellCorners((TableCellBox) cells.get(0));
					halfLeftBorder = Math.round(borderEdges.bottomWidth / 2.0f);
				}
			}
			while (currentCell != null) {
				int length = currentCell.getBorderBox().getRoundedWidth();
				int start = 0;
				int startBorder = 0;
				int endBorder = 0;

				if (collapsed) {
					BorderEdges borderEdges = table.getBorderModel().getCellCorners(currentCell);
					startBorder = Math.round(borderEdges.bottomWidth);
					if (currentCell.isLastColumn()) {
						endBorder = Math.round(borderEdges.leftWidth);
					}
					start = (currentCell.getBorderBox().getRoundedX() - offset);
					if (currentCell.isFirstColumn() ) {
						// first column: start is not shifted
						length += halfLeftBorder;
					} else {
						// Example: halfLeftBorder 2 and startBorder 3 give halfStartBorder 2, so
						// start is unchanged and length grows by 2; with startBorder 5 the half is
						// 3 and start moves back by 1.
						int halfStartBorder = Math.round(startBorder / 2.0f);
						start = start + halfLeftBorder - halfStartBorder;
						length += halfStartBorder;
					}
					// Only the last column adds half its end border, read from leftWidth.
					if (currentCell.isLastColumn()) {
						halfRightBorder = Math.round(endBorder / 2.0f);
						length += halfRightBorder;
					}
				} else {
					startBorder = Math.round(currentCell.getBorderLeftWidth());
					endBorder = Math.round(currentCell.getBorderRightWidth());
					start = (currentCell.getBorderBox().getRoundedX() - offset);
				}

				Segment segment = new Segment(currentCell, start, length, startBorder, endBorder, collapsed);
				rowSegments.add(segment);

				currentCell = currentCell.getNextCell();
			}
		}

		// Collapsed cells are rounded independently; otherwise the segments are chained, which for
		// a non-row box acts on an empty list.
		if (collapsed) {
			normalizeSegments(rowSegments);
		} else {
			linkSegments(rowSegments,
					(box.isTableRowFormattingContext()));
		}
	}


	/**
	 * The first segment is only rounded; each later one is placed after the previous one, passing
	 * that one's unshifted end and its current end including remainder.
	 */
	private void linkSegments(List<Segment> segments, boolean tableRowContext) {
		if ((segments != null) && (segments.size() > 0)) {
			for (int i = 0; i < segments.size(); i++) {
				Segment segment = segments.get(i);

				if (i > 0) {
					Segment previousSegment = segments.get(i - 1);
					segment.shift(previousSegment.getInitialEnd(),
							previousSegment.computeEnd());
					} else {
						segment.normalize();
					}
			}
		}
	}

	private void normalizeSegments(List<Segment> segments) {
		if ((segments != null) && (segments.size() > 0)) {
			for (int i = 0; i < segments.size(); i++) {
				Segment segment = segments.get(i);
						segment.normalize();
			}
		}
	}

	/**
	 * One child's span along the layout axis; start and length move during normalize or shift, and
	 * extent is derived from them in recalculate.
	 */
	class Segment {

		double start = 0.0;
		double length = 0.0;
		double extent = 0.0;
		double startBorder = 0.0;
		double endBorder = 0.0;
		/**
		 * End as scaled at construction, before any rounding or shifting; the next segment
		 * measures its gap against it.
		 */
		double initialEnd;
		/**
		 * A negative value means unset, so extent falls back to length.
		 */
		double fixedLength = -1;
		private BlockBox box;
		private double remainder = 0.0;
		private boolean collapsed;

		public Segment(BlockBox relatedBox,
				double start,
				double length,
				double startBorder,
				double endBorder,
				boolean collapsed) {
			this.box = relatedBox;
			this.start = scaleValue(start);
			this.length = scaleValue(length);

			// collapsed borders count half before scaling
			this.startBorder = scaleValue(collapsed ? startBorder / 2.0 : startBorder);
			this.endBorder = scaleValue(collapsed ? endBorder / 2.0 : endBorder);

			// Computed while remainder is still 0, so initialEnd is just the scaled start plus
			// length.
			initialEnd = computeEnd();
			this.collapsed = collapsed;
		}

		/**
		 * Rounds start and end separately and takes length as their difference, so a shared
		 * boundary rounds alike for both neighbours. Example: start 10.4, length 5.3 gives start
		 * 10, end round(15.7) = 16, length 6.
		 */
		public void normalize() {
			double roundedStart = Math.round(start);
			double roundedEnd = Math.round(start + length);
			double roundedStartBorder = Math.round(startBorder);
			double roundedEndBorder = Math.round(endBorder); 

			double roundedLength = roundedEnd - roundedStart;

			start = roundedStart;
			length = roundedLength;
			startBorder = roundedStartBorder;
			endBorder = roundedEndBorder;

			recalculate();
		}

		/**
		 * Places this segment at the previous segment's end, keeping the original gap from
		 * initialEnd as whole pixels; the segment's own end stays at its rounded original end, so
		 * only start and length change.
		 */
		public void shift(double initialEnd, double shift) {
			double roundedStartBorder = Math.round(startBorder);
			double roundedEndBorder = Math.round(endBorder);
			// Gaps within this tolerance count as none; collapsed segments use no tolerance.
			double diff = collapsed ? 0 : .1;
			// truncate to five decimal places
			double pureStart = (long)((start - initialEnd) * 100000.0) / 100000.0;
			// Example: previous initialEnd 20 and end 21 with start 20.05 give a gap of 0.05,
			// within 0.1, so start becomes 21; a gap of 2.7 gives 23, and a gap of 0.4 gives at
			// least 1, so 22.
			double currentstart = shift + (pureStart > diff ? Math
					.max(Math.floor(pureStart), 1) : (pureStart < -diff ? Math
					.min(Math.floor(pureStart), -1) : 0));
			// With start 20.05 and length 9.9 the end is round(29.95) = 30, so a new start of 21
			// leaves length 9.
			double effectiveEnd = Math.round(start + length);
			double effectiveLength = effectiveEnd - currentstart;

			if (((effectiveLength
					- roundedStartBorder
					- roundedEndBorder)
					<= 0)
					&& (length > 0)) {
			}

			start = currentstart;
			length = effectiveLength;
			startBorder = roundedStartBorder;
			endBorder = roundedEndBorder;

			recalculate();
		}

		/**
		 * Example: extent 12.6 yields remainder round(0.6) = 1 and extent 13; 12.4 yields
		 * remainder 0 and extent 12.
		 */
		private void recalculate() {
			// extent is the fixed length if set, else the length; borders are subtracted unless collapsed
			if (fixedLength < 0.0) {
				extent = length;
			} else {
				extent = fixedLength;
			}
			if (!collapsed) {
				extent -= (startBorder + endBorder);
			}

			// remainder is added to the end in computeEnd()
			remainder = Math.round(extent - Math.floor(extent));

			extent = Math.round(extent);
		}

		public double computeEnd() {
			return start + length + remainder;
		}

		public double getRemainder() {
			return remainder;
		}

		public double getInitialEnd() {
			return initialEnd;
		}

		public double getEndBorder() {
			return endBorder;
		}

		@Override
		public String toString() {
			return "Segment (" + hashCode() + ") - start: " + start + ", length: " + length + ", startBorder: "
					+ startBorder + ", endBorder: " + endBorder + " next start: " + computeEnd();
		}

		public BlockBox getBox() {
			return box;
		}

		public void setFixedLength(double fixedLength) {
			this.fixedLength = fixedLength;
		}

		public double getStart() {
			return start;
		}

		public double getExtent() {
			return extent;
		}

		public boolean isCollapsed() {
			return collapsed;
		}

		public double getStartBorder() {
			return startBorder;
		}
	}

	private double scaleValue(double value) {
		if (scale != null) {
			return scale.toPixels(value);
		} else {
			return value;
		}
	}

	/**
	 * Finds the box by identity and returns start, extent, start border and end border, or null
	 * when the box has no segment in the chosen list.
	 */
	public double[] getSegmentValues(BlockBox box, boolean rowSegment) throws IllegalArgumentException {

		double result[] = null;

		List<Segment> list = rowSegment ? getRowSegments() : getSegments();
		if (list != null) {
			for (Segment segment : list) {
				if (segment.getBox() == box) {
					result = new double[] {
							segment.getStart(),
							segment.getExtent(),
							segment.getStartBorder(),
							segment.getEndBorder() };
					break;
				}
			}
		}

		return result;
	}

	public DpiScale getScale() {
		return scale;
	}

	public void setScale(DpiScale scale) {
		this.scale = scale;
	}

	public List<Segment> getRowSegments() {
		return rowSegments;
	}

	public List<Segment> getSegments() {
		return segments;
	}

}
