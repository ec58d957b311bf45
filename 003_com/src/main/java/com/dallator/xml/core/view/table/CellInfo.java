package com.dallator.xml.core.view.table;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.background.PaintStyle;
import com.dallator.xml.core.view.font.FontResolver;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * The information required to render a cell.
 */
public class CellInfo
{
  /**
   * Indicates an unset size.
   */
  static final float UNSET_SIZE = -1;

  /**
   * Indicates an auto size.
   */
  static final float UNSET_AUTO = -2;

  private final Element element;
  private final int column;


  /**
   * The row the cell belongs to
   */
  private final CellBorders row;


  /**
   * The cell width, <code>UNSET_SIZE</code> if not set.
   */
  float explicitWidth = UNSET_SIZE;


  /**
   * Resolves the fonts for the cell text
   */
  FontResolver border = null;


  /**
   * The horizontal text alignment to use
   */
  CssKeyword horizontalAlign = CssKeyword.START;


  /**
   * The vertical text alignment to use
   */
  CssKeyword verticalAlign = CssKeyword.BASELINE;


  /**
   * The color to use for text, if any
   */
  Color textColor = null;


  /**
   * Color to use for background filling, if any.
   */
  Color backgroundColor = null;


  private PaintStyle layoutBox = null;


  /**
   * Margins for the cell. Ordered top, right, bottom, left.
   * Can be <code>null</code> if not required
   */
  private float[] margins = null;


  /**
   * The leading space required to aligning rows
   */
  private float leadingSpace = 0;


  /**
   * The trailing space required to aligning rows
   */
  private float trailingSpace = 0;


  /**
   * The minimum height of the cell
   */
  private float minHeight = 0;


  /**
   * owner is kept as the group returned by getGroup.
   */
  public CellInfo(int column, Element element, CellBorders owner)
  {
    this.column = column;
    this.row = owner;
    this.element = element;
  }


  public CellBorders getGroup()
  {
    return row;
  }


  public int getColumn()
  {
    return column;
  }


  public FontResolver getBorder()
  {
    return border;
  }


  public CssKeyword getHorizontalAlign()
  {
    return horizontalAlign;
  }


  public CssKeyword getVerticalAlign()
  {
    return verticalAlign;
  }


  public void setWidth(float width)
  {
    this.explicitWidth = width;
  }


  /**
   * A negative width means unset. UNSET_SIZE is -1 and UNSET_AUTO is -2.
   */
  public float getWidth()
  {
    return explicitWidth;
  }


  /**
   * Only UNSET_SIZE counts. UNSET_AUTO keeps being measured and is never stored.
   */
  public boolean isWidthAuto()
  {
    return explicitWidth == UNSET_SIZE;
  }


  public Color getTextColor()
  {
    return textColor;
  }


  public Color getBackgroundColor()
  {
    return backgroundColor;
  }


  /**
   * Created on first use; the same instance is returned afterwards.
   */
  public PaintStyle getLayoutBox()
  {
    if(layoutBox == null)
      layoutBox = new PaintStyle();
    return layoutBox;
  }


  /**
   * Returns 0 for every edge until setMargins has run. Index 0 to 3 is top, right, bottom, left.
   */
  private float getMargin(int edge)
  {
    if(margins == null)
      return 0;
    return margins[edge];
  }


  /**
   * The leading space is added only for the leading row.
   */
  public float getTopSpacing(boolean leading)
  {
    return (leading ? getMargin(0) + leadingSpace :
        getMargin(0));
  }


  /**
   * Returns index 1, the right value passed to setMargins.
   */
  public float getBottomPadding()
  {
    return getMargin(1);
  }


  /**
   * The trailing space is added only for the trailing row.
   */
  public float getBottomSpacing(boolean trailing)
  {
    return (trailing ? getMargin(2) + trailingSpace :
        getMargin(2));
  }


  public float getLeftPadding()
  {
    return getMargin(3);
  }


  void setMargins(float top, float right, float bottom, float left)
  {
    // Allocated once; later calls overwrite the same array.
    if(margins == null)
      margins = new float[4];
    margins[0] = top;
    margins[1] = right;
    margins[2] = bottom;
    margins[3] = left;
  }


  void setSpacing(float leading, float trailing)
  {
    this.leadingSpace = leading;
    trailingSpace = trailing;
  }


  public float getMinHeight()
  {
    return minHeight;
  }


  public void setMinHeight(float minHeight)
  {
    this.minHeight = minHeight;
  }


  public Element getElement()
  {
    return element;
  }
}
