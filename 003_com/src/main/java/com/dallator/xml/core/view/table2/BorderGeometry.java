package com.dallator.xml.core.view.table2;

import com.dallator.css.CssKeyword;

/**
 * The border rectangle of a table cell as TableCell2.getBorderRect describes it: the border
 * styles of its four sides and the doubled widths of its start, end, before and after edges.
 */
public final class BorderGeometry {

  public final CssKeyword top;
  public final CssKeyword bottom;
  public final CssKeyword left;
  public final CssKeyword right;
  public final float start;
  public final float end;
  public final float before;
  public final float after;

  public BorderGeometry(CssKeyword top, CssKeyword bottom, CssKeyword left, CssKeyword right, float start, float end,
      float before, float after) {
    this.top = top;
    this.bottom = bottom;
    this.left = left;
    this.right = right;
    this.start = start;
    this.end = end;
    this.before = before;
    this.after = after;
  }
}
