package com.dallator.xml.core.view.grid;

/**
 * Mutable buffer describing occupied column/row bounds, clamped to
 * column/row limits.
 */
final class GridBounds {
  /**
   * The occupied bounds are half-open [start, end) and always lie within the limits, which
   * setLimits forces to include 0.
   */
  private int minColumnLimit;
  private int maxColumnLimit;
  private int minRowLimit;
  private int maxRowLimit;
  private int columnStart;
  private int columnEnd;
  private int rowStart;
  private int rowEnd;

  /**
   * Get minimum column limit.
   *
   * @return the minimum column limit
   */
  public int getMinColumnLimit() {
    return minColumnLimit;
  }

  /**
   * Get maximum column limit.
   *
   * @return the maximum column limit
   */
  public int getMaxColumnLimit() {
    return maxColumnLimit;
  }

  /**
   * Get minimum row limit.
   *
   * @return the minimum row limit
   */
  public int getMinRowLimit() {
    return minRowLimit;
  }

  /**
   * Get maximum row limit.
   *
   * @return the maximum row limit
   */
  public int getMaxRowLimit() {
    return maxRowLimit;
  }

  /**
   * Get a minimum limit for the requested axis.
   *
   * @param columns {@code true} for the column axis; otherwise the row axis
   * @return the minimum limit for the axis
   */
  public int getMinLimit(boolean columns) {
    return columns ? this.minColumnLimit : this.minRowLimit;
  }

  /**
   * Get a maximum limit for the requested axis.
   *
   * @param columns {@code true} for the column axis; otherwise the row axis
   * @return the maximum limit for the axis
   */
  public int getMaxLimit(boolean columns) {
    return columns ? this.maxColumnLimit : this.maxRowLimit;
  }

  /**
   * Get start column index.
   *
   * @return the start column index
   */
  public int getColumnStart() {
    return columnStart;
  }

  /**
   * Get end column index (exclusive).
   *
   * @return the end column index (exclusive)
   */
  public int getColumnEnd() {
    return columnEnd;
  }

  /**
   * Get a column edge.
   *
   * @param start {@code true} for the end edge; {@code false} for the start edge
   * @return the column edge
   */
  public int getColumnEdge(boolean start) {
    return start ? columnEnd : columnStart;
  }

  /**
   * Get the column span length.
   *
   * @return the column span length
   */
  public int getColumnSpan() {
    return columnEnd - columnStart;
  }

  /**
   * Get start row index.
   *
   * @return the start row index
   */
  public int getRowStart() {
    return rowStart;
  }

  /**
   * Get end row index (exclusive).
   *
   * @return the end row index (exclusive)
   */
  public int getRowEnd() {
    return rowEnd;
  }

  /**
   * Get a row edge.
   *
   * @param start {@code true} for the end edge; {@code false} for the start edge
   * @return the row edge
   */
  public int getRowEdge(boolean start) {
    return start ? rowEnd : rowStart;
  }

  /**
   * Get the row span length.
   *
   * @return the row span length
   */
  public int getRowSpan() {
    return rowEnd - rowStart;
  }

  /**
   * Get a start edge for the requested axis.
   *
   * @param columns {@code true} for the column axis; otherwise the row axis
   * @return the start edge for the axis
   */
  public int getRowStartEdge(boolean columns) {
    return columns ? this.columnStart : this.rowStart;
  }

  /**
   * Get an end edge for the requested axis.
   *
   * @param columns {@code true} for the column axis; otherwise the row axis
   * @return the end edge for the axis
   */
  public int getEndEdge(boolean columns) {
    return columns ? this.columnEnd : this.rowEnd;
  }

  /**
   * Get span length along an axis.
   *
   * @param columns {@code true} for the column axis; otherwise the row axis
   * @return the span length along the requested axis
   */
  public int getSpan(boolean columns) {
    return columns ? getColumnSpan() : getRowSpan();
  }

  /**
   * Reset the limits and bounds to zero.
   */
  public void reset() {
    minColumnLimit = 0;
    maxColumnLimit = 0;
    minRowLimit = 0;
    maxRowLimit = 0;
    columnStart = 0;
    columnEnd = 0;
    rowStart = 0;
    rowEnd = 0;
  }

  /**
   * Set the column/row min/max limits for this bounds buffer and clear the
   * occupied bounds.
   *
   * @param minColumnLimit new minimum column limit (at most 0)
   * @param maxColumnLimit new maximum column limit (at least 0)
   * @param minRowLimit new minimum row limit (at most 0)
   * @param maxRowLimit new maximum row limit (at least 0)
   */
  public void setLimits(int minColumnLimit, int maxColumnLimit, int minRowLimit, int maxRowLimit) {
    // Limits always include 0: -3 and 4 stay as given, while 2 and 5 become 0 and 5. The bounds
    // collapse to the empty range 0/0.
    this.minColumnLimit = Math.min(minColumnLimit, 0);
    this.maxColumnLimit = Math.max(maxColumnLimit, 0);
    this.minRowLimit = Math.min(minRowLimit, 0);
    this.maxRowLimit = Math.max(maxRowLimit, 0);
    this.columnStart = 0;
    this.columnEnd = 0;
    this.rowStart = 0;
    this.rowEnd = 0;
  }

  /**
   * Copy bounds from another instance, or reset when it is {@code null}.
   *
   * @param other the other GridBounds to copy from
   */
  public void copyFrom(GridBounds other) {
    // A null source resets every field to 0.
    if (other != null) {
      this.minColumnLimit = other.minColumnLimit;
      this.maxColumnLimit = other.maxColumnLimit;
      this.minRowLimit = other.minRowLimit;
      this.maxRowLimit = other.maxRowLimit;

      this.columnStart = other.columnStart;
      this.columnEnd = other.columnEnd;

      this.rowStart = other.rowStart;
      this.rowEnd = other.rowEnd;
    } else {
      reset();
    }
  }

  /**
   * Extend the occupied range along an axis.
   *
   * @param start start index
   * @param end end index (exclusive)
   * @param columns {@code true} for the column axis; otherwise the row axis
   */
  public void setRange(int start, int end, boolean columns) {
    if (columns) {
      setColumnRange(start, end);
    } else {
      setRowRange(start, end);
    }
  }

  /**
   * Extend the occupied range along the column axis.
   *
   * @param start start index
   * @param end end index (exclusive)
   */
  public void setColumnRange(int start, int end) {
    // The rows keep their values, apart from clamping to the row limits.
    narrowTo(start, rowStart, end, rowEnd);
  }

  /**
   * Extend the occupied range along the row axis.
   *
   * @param start start index
   * @param end end index (exclusive)
   */
  public void setRowRange(int start, int end) {
    narrowTo(columnStart, start, columnEnd, end);
  }

  /**
   * Extend the occupied bounds to include the supplied box, clamped to the
   * limits.
   *
   * @param startColumnIndex start column index
   * @param startRowIndex start row index
   * @param endColumnIndex end column index (exclusive)
   * @param endRowIndex end row index (exclusive)
   */
  public void narrowTo(int startColumnIndex, int startRowIndex, int endColumnIndex, int endRowIndex) {
    // Takes the union of the current box and the supplied one, then clamps it. An end below its
    // start is first raised to the start.
    if (endColumnIndex < startColumnIndex) {
      endColumnIndex = startColumnIndex;
    }
    if (endRowIndex < startRowIndex) {
      endRowIndex = startRowIndex;
    }
    startColumnIndex = Math.min(startColumnIndex, this.columnStart);
    endColumnIndex = Math.max(endColumnIndex, this.columnEnd);
    startRowIndex = Math.min(startRowIndex, this.rowStart);
    endRowIndex = Math.max(endRowIndex, this.rowEnd);
    // Clamping comes last, so a box lying wholly outside the limits is pulled inside them. Columns
    // 7..9 with a maximum of 5 end up as 0/5.
    this.columnStart = Math.max(this.minColumnLimit, startColumnIndex);
    this.columnEnd = Math.min(this.maxColumnLimit, endColumnIndex);
    this.rowStart = Math.max(this.minRowLimit, startRowIndex);
    this.rowEnd = Math.min(this.maxRowLimit, endRowIndex);
  }

  /**
   * Expand the end of the requested axis to its maximum limit.
   *
   * @param columns {@code true} for the column axis; otherwise the row axis
   */
  public void maximize(boolean columns) {
    if (columns) {
      setColumnsToMax();
    } else {
      setRowsToMax();
    }
  }

  /**
   * Expand the column end to its maximum limit.
   */
  public void setColumnsToMax() {
    // Only the end moves. The start stays put and no union is taken.
    this.columnEnd = this.maxColumnLimit;
  }

  /**
   * Expand the row end to its maximum limit.
   */
  public void setRowsToMax() {
    this.rowEnd = this.maxRowLimit;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(getClass().getSimpleName());
    result.append("[columns=");
    result.append(getColumnStart());
    result.append("/");
    result.append(getColumnEnd());
    result.append(", rows=");
    result.append(getRowStart());
    result.append("/");
    result.append(getRowEnd());
    result.append(", columnLimit=");
    result.append(this.minColumnLimit);
    result.append("/");
    result.append(this.maxColumnLimit);
    result.append(", rowLimit=");
    result.append(this.minRowLimit);
    result.append("/");
    result.append(this.maxRowLimit);
    result.append("]");
    return result.toString();
  }
}
