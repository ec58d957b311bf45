/*
 * Holds row data tied to the first twin TableRow: an index, a float offset and a collapsed flag,
 * set by package-private setters.
 */
package com.dallator.xml.core.view.table2;

import com.dallator.xml.core.view.layout.TwinBox;

public final class RowInfo extends TwinBox<TableRow> {
  private int              rowIndex    = -1;
  private float            offset;
  private boolean          collapsed;

  public RowInfo(TableRow firstTwin) {
    super(firstTwin);
  }

  void setRowIndex(int index) {
    rowIndex = index;
  }

  public int getRowIndex() {
    // The index starts at -1, so reading before a non-negative index is set throws.
    if (rowIndex < 0) throw new IllegalStateException("index not available");
    return rowIndex;
  }

  void setOffset(float offset) {
    this.offset = offset;
  }

  public float getOffset() {
    return offset;
  }

  void setCollapsed(boolean value) {
    collapsed = value;
  }

  boolean isCollapsed() {
    return collapsed;
  }


}
