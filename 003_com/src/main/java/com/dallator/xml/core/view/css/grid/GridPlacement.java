/*
 * Keeps a grid item's placement on two axes. Each axis has a LinePlacement with the requested
 * start and end, along with resolved line numbers and offsets. setPlacements fills the first axis
 * from the row placements and the second from the column placements, then resets both lines and
 * offsets to a one-track span at 0. setLines records resolved spans, and applyOffsets turns those
 * lines into the offsets that the getters return, so it must run after setLines.
 */
package com.dallator.xml.core.view.css.grid;

import com.dallator.xml.core.view.css.BlockBox;

public final class GridPlacement {

	private final LinePlacement firstAxis;
	private final LinePlacement secondAxis;

	private int firstStartLine;
	private int firstEndLine;
	private int secondStartLine;
	private int secondEndLine;

	private int firstStartOffset;
	private int firstEndOffset;
	private int secondStartOffset;
	private int secondEndOffset;

	public GridPlacement(final BlockBox box) {
		// Both axes allow auto placement exactly when the box is a grid item.
		firstAxis = new LinePlacement(box.isGridItem());
		secondAxis = new LinePlacement(box.isGridItem());
		resetLines();
	}

	private void resetLines() {
		firstAxis.reset();
		secondAxis.reset();
		resetOffsets();
	}

	void setPlacements(final GridPlacement2 startRow, final GridPlacement2 endRow, final GridPlacement2 startColumn,
			final GridPlacement2 endColumn) {
		firstAxis.setPlacement(startRow, endRow);
		secondAxis.setPlacement(startColumn, endColumn);
		resetOffsets();
	}

	public LinePlacement getFirstAxis() {
		return firstAxis;
	}

	public LinePlacement getSecondAxis() {
		return secondAxis;
	}

	public LinePlacement getAxis(final boolean row) {
		return row ? firstAxis : secondAxis;
	}

	void setLines(final Span rows, final Span columns) {
		firstStartLine = rows.getStart();
		firstEndLine = rows.getEnd();
		secondStartLine = columns.getStart();
		secondEndLine = columns.getEnd();
	}

	/**
	 * Lines and offsets both go back to [0, 1], so getSpan reports 1 until new lines are set and
	 * offsets applied.
	 */
	private void resetOffsets() {
		firstStartLine = 0;
		firstEndLine = 1;
		secondStartLine = 0;
		secondEndLine = 1;
		resetTracks();
	}

	void applyOffsets(final GridArea area) {
		firstStartOffset = firstStartLine - area.getColumnStart();
		firstEndOffset = firstEndLine - area.getColumnStart();
		secondStartOffset = secondStartLine - area.getRowStart();
		secondEndOffset = secondEndLine - area.getRowStart();
	}

	public int getStartOffset() {
		return firstStartOffset;
	}

	public int getEndOffset() {
		return firstEndOffset;
	}

	public int getStartOffsetOnAxis(final boolean row) {
		// With false this returns the last first-axis offset covered, one below the end offset.
		return row ? getStartOffset() : getEndOffset() - 1;
	}

	/**
	 * For example, offsets 3 and 5 give a span of 2.
	 */
	public int getSpan() {
		return getEndOffset() - getStartOffset();
	}

	public int getLastOffsetOnAxis(final boolean row) {
		return row ? getEndOffset() : getOtherEndOffset();
	}

	public int getEndOffsetOnAxis(final boolean row) {
		return row ? getOtherStartOffset() : getOtherEndOffset() - 1;
	}

	public int getOtherSpan() {
		return getOtherEndOffset() - getOtherStartOffset();
	}

	private void resetTracks() {
		firstStartOffset = 0;
		firstEndOffset = 1;
		secondStartOffset = 0;
		secondEndOffset = 1;
	}

	public int getFirstOffsetOnAxis(final boolean row) {
		return row ? getStartOffset() : getOtherStartOffset();
	}

	public int getLineOnAxis(final boolean row, final boolean start) {
		return row ? getStartOffsetOnAxis(start) : getEndOffsetOnAxis(start);
	}

	public int getOtherEndOffset() {
		return secondEndOffset;
	}

	public int getOtherStartOffset() {
		return secondStartOffset;
	}

}
