/*
 * Records, for one table column, its index, a start and end offset, and the col and colgroup
 * elements that may cover it; either element may be null. Styles are not stored but fetched from
 * the owning CellCollection each time they are requested, and come back null when the element is
 * absent.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import org.w3c.dom.Element;

/**
 * Stores the colgroup and col element for a column
 *
 */
public class ColumnSpan {

  /**
   * Shared zero-length array for callers that have no columns.
   */
  public static final ColumnSpan[] EMPTY = {
  };

  private final CellCollection cellCollection;
  private final int cellIndex;
  private final int beginOffset;
  private final int endOffset;
  private final Element colElement;
  private final Element colGroupElement;

  /**
   * Package-private, so spans are built only within this package.
   */
  ColumnSpan(final CellCollection cellCollection,
             final int columnIndex,
             final int start,
             final int end,
             final Element colElement,
             final Element colGroupElement) {
    this.cellCollection = cellCollection;
    this.cellIndex = columnIndex;
    this.beginOffset = start;
    this.endOffset = end;
    this.colElement = colElement;
    this.colGroupElement = colGroupElement;
  }

  public int getIndex() {
    return cellIndex;
  }

  /**
   * TableBox keys its colgroup painters by this value, so columns sharing a start share one
   * painter spanning start to end.
   */
  public int getStart() {
    return beginOffset;
  }

  public int getEnd() {
    return endOffset;
  }

  public boolean hasColElement() {
    return this.colElement != null;
  }

  public boolean hasColGroupElement() {
    return this.colGroupElement != null;
  }

  public ComputedCSSStyleDeclaration getColElementStyle() {
    return (colElement != null) ? cellCollection.getComputedStyle(colElement) : null;
  }

  public ComputedCSSStyleDeclaration getColGroupElementStyle() {
    return (colGroupElement != null) ? cellCollection.getComputedStyle(colGroupElement) : null;
  }

  /**
   * Reports only whether each element exists, not the elements themselves.
   */
  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();
    result.append(getClass().getSimpleName())
        .append("[index=")
        .append(getIndex())
        .append(", start=")
        .append(getStart())
        .append(", end=")
        .append(getEnd())
        .append(", colElement=")
        .append(hasColElement())
        .append(", colGroupElement=")
        .append(hasColGroupElement())
        .append("]");
    return result.toString();
  }

}
