package com.dallator.xml.core.view.table2;

/**
 * Types of the table layouter. The layouting itself is the table's SpanResolver
 * (TableLayout.getColumnPartition()): resolveSpans() for the whole table, layoutRow(group) for one
 * row group.
 */
final class TableLayouter {

  private TableLayouter() {
  }

  /** A track that can take a share of extra space. */
  interface Stretchable {

    boolean isStretchable();

    float getStretchSize();

    void stretch(float amount);

    void finish();
  }
}
