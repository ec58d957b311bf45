/*
 * Holds the column and row bounds of one grid area, along with per-track occupancy flags and the
 * first and last track index on each axis. The axis-parametrised accessors return the column value
 * when horizontal is true and the row value otherwise, so callers can treat both axes alike. EMPTY
 * has all bounds at 0, empty occupancy arrays and -1 for every track index.
 */
package com.dallator.xml.core.view.css.grid;

final class GridArea {

	/**
	 * Shared instance with no tracks; because its occupancy arrays have length 0, every isFree
	 * query on it returns false.
	 */
	public static final GridArea EMPTY = new GridArea();

	private final int columnStart;
	private final int columnEnd;
	private final int rowStart;
	private final int rowEnd;
	private final int rowStartLine;
	private final int columnEndLine;
	/**
	 * The arrays are kept by reference exactly as passed to the constructor, so later writes by
	 * the caller show through here.
	 */
	private final boolean[] columnOccupied;
	private final boolean[] rowOccupied;
	private final int firstColumnTrack;
	private final int lastColumnTrack;
	private final int firstRowTrack;
	private final int lastRowTrack;

	public GridArea() {
		this.columnStart = 0;
		this.columnEnd = 0;
		this.rowStart = 0;
		this.rowEnd = 0;
		this.rowStartLine = 0;
		this.columnEndLine = 0;
		this.columnOccupied = new boolean[0];
		this.rowOccupied = new boolean[0];
		// -1 marks "no track on this axis"; GridFormatter.computeEdge tests for exactly this value
		// before it uses the index.
		this.firstColumnTrack = -1;
		this.firstRowTrack = -1;
		this.lastColumnTrack = -1;
		this.lastRowTrack = -1;
	}

	/**
	 * The parameters come as first column, first row, last column, last row, which is not the
	 * order of the field declarations.
	 */
	public GridArea(int columnStart, int columnEnd, int rowStart, int rowEnd, int rowStartLine, int columnEndLine, boolean[] columnOccupied,
			boolean[] rowOccupied, int firstColumnTrack, int firstRowTrack, int lastColumnTrack, int lastRowTrack) {
		this.columnStart = columnStart;
		this.columnEnd = columnEnd;
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
		this.rowStartLine = rowStartLine;
		this.columnEndLine = columnEndLine;
		this.columnOccupied = columnOccupied;
		this.rowOccupied = rowOccupied;
		this.firstColumnTrack = firstColumnTrack;
		this.firstRowTrack = firstRowTrack;
		this.lastColumnTrack = lastColumnTrack;
		this.lastRowTrack = lastRowTrack;
	}

	public int getRowStart() {
		return rowStart;
	}

	public int getColumnEndLine() {
		return columnEndLine;
	}

	public int getColumnStart() {
		return columnStart;
	}

	public int getRowEnd() {
		return rowEnd;
	}

	public int getColumnEnd() {
		return columnEnd;
	}

	public int getRowStartLine() {
		return rowStartLine;
	}

	/**
	 * Span is end minus start: start 1 and end 4 give 3, and EMPTY gives 0.
	 */
	public int getColumnSpan() {
		return columnEnd - columnStart;
	}

	public int getRowSpan() {
		return rowEnd - rowStart;
	}

	public int getStart(boolean horizontal) {
		return horizontal ? getColumnStart() : getRowStart();
	}

	public int getEnd(boolean horizontal) {
		return horizontal ? getColumnEnd() : getRowEnd();
	}

	public int getFirstTrack(boolean horizontal) {
		return horizontal ? this.firstColumnTrack : this.firstRowTrack;
	}

	public int getLastTrack(boolean horizontal) {
		return horizontal ? this.lastColumnTrack : this.lastRowTrack;
	}

	public boolean isFree(int i, boolean horizontal) {
		return horizontal ? isColumnFree(i) : isRowFree(i);
	}

	/**
	 * An index outside the array counts as not free rather than throwing, so -1 and any index at
	 * or past the length return false.
	 */
	public boolean isColumnFree(int i) {
		return i >= 0 && i < this.columnOccupied.length && !this.columnOccupied[i];
	}

	public boolean isRowFree(int i) {
		return i >= 0 && i < this.rowOccupied.length && !this.rowOccupied[i];
	}

	@Override
	public String toString() {
		StringBuilder strBuffer = new StringBuilder();
		strBuffer.append(getClass().getSimpleName());
		strBuffer.append("[bounds[c=");
		strBuffer.append(getColumnStart());
		strBuffer.append(",r=");
		strBuffer.append(getRowStart());
		strBuffer.append("]-[c=");
		strBuffer.append(getColumnEnd());
		strBuffer.append(",r=");
		strBuffer.append(getRowEnd());
		strBuffer.append("]]");
		return strBuffer.toString();
	}

} // end GridArea
