package com.dallator.xml.core.view.table2;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.ViewRoot;

/**
 * Row and cell measures of the layout root's tables: the height a row group resolves against the
 * table, the height left to a cell's content, the vertical alignment of cell content and the edge
 * row of a fragmented border-collapse group.
 */
public final class TableBorderPainter extends BoxContextHolder {

  public TableBorderPainter(ViewRoot context) {
    super(context);
  }

  /**
   * @return the group's specified height resolved against the given table content height (a
   * percentage takes its share of it, a pixel height is taken as it is), never negative
   */
  public float resolveRowHeight(RowGroupBox group, float tableHeight) {
    return Math.max(0f, group.getHeightLength().resolve(tableHeight));
  }

  /**
   * @return the available height less the cell's own vertical padding and borders, never negative
   */
  public float adjustAvailableHeight(TableCell2 cell, float availableHeight) {
    return Math.max(0f, availableHeight - cell.getOuterHeight2());
  }

  /**
   * The collapsed borders of an edge row depend on the row across the fragment break: the row is
   * laid out again so that its cells take the borders of their new neighbours.
   */
  public void updateEdgeRow(TableRow row, boolean forward) {
    row.invalidateLayoutSelf();
  }

  /**
   * Shifts the content of the cell by its vertical-align value within the cell's height: middle
   * by half the free space, bottom by all of it, others (top, baseline) not at all. A justified
   * cell keeps its content at the top.
   */
  public void alignCell(TableCell2 cell, boolean justify) {
    float free = Math.max(0f, cell.getComputedHeight() - cell.getScrollOffsetY());
    float offset = 0f;
    if (!justify) {
      CssKeyword align = cell.getVerticalAlign();
      if (align == CssKeyword.MIDDLE) {
        offset = free / 2;
      } else if (align == CssKeyword.BOTTOM) {
        offset = free;
      }
    }
    cell.setContentOffsetY(offset);
  }
}
