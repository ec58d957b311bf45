/*
 * Draws a strip of coloured square cells with a border colour between and around them, placed just
 * outside one edge of a container box. Callers set the position, colours and container size, then
 * call layout, which resolves the CSS lengths into a cell size and outer size. Next they call
 * placeAgainst to fix the origin against the box rectangles, and finally paint. Each step reads
 * fields written by the one before it, so this order is required: layout needs the colour array,
 * and placeAgainst and paint use the rectangles that layout creates.
 */
package com.dallator.xml.core.util;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.CssValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class ColorBarPainter {

  /**
   * Nominal outer thickness of the bar and the border between cells; layout resolves both to
   * numbers against the container size.
   */
  private static final CSSValueImpl barSpacingLength = new CSSValueImpl("0.5cm");
  private static final CSSValueImpl borderWidthLength = new CSSValueImpl("0.75pt");

  /**
   * Entries are in the same order as the POSITION_ constants below, so a position value indexes
   * its matching property.
   */
  public static final CssProperty[] colorBarProperties = new CssProperty[] {
    CssProperty.RO_COLORBAR_TOP_LEFT,
    CssProperty.RO_COLORBAR_TOP_RIGHT,
    CssProperty.RO_COLORBAR_BOTTOM_LEFT,
    CssProperty.RO_COLORBAR_BOTTOM_RIGHT,
    CssProperty.RO_COLORBAR_LEFT_TOP,
    CssProperty.RO_COLORBAR_LEFT_BOTTOM,
    CssProperty.RO_COLORBAR_RIGHT_TOP,
    CssProperty.RO_COLORBAR_RIGHT_BOTTOM
  };

  public static final short POSITION_TOP_LEFT = 0;
  public static final short POSITION_TOP_RIGHT = 1;
  public static final short POSITION_BOTTOM_LEFT = 2;
  public static final short POSITION_BOTTOM_RIGHT = 3;
  public static final short POSITION_LEFT_TOP = 4;
  public static final short POSITION_LEFT_BOTTOM = 5;
  public static final short POSITION_RIGHT_TOP = 6;
  public static final short POSITION_RIGHT_BOTTOM = 7;

  private short position;
  private Color[] _colors;
  private float containerWidth;
  private float containerHeight;

  private CssValue outerLengthFactor;
  private CssValue borderLengthFactor;
  private float borderWidth;
  private float cellSize;
  private float outerWidth;
  private float outerHeight;
  private boolean horizontal;
  private ColorPalette renderContext;
  private Rectangle2D.Float cellRect;
  private Rectangle2D.Float boundsRect;
  private float originX;
  private float originY;

  public ColorBarPainter(ColorPalette renderContext) {
    this.renderContext = renderContext;
  }

  public void setPosition(short position) {
    this.position = position;
  }

  /**
   * The array length sets the cell count, so it must be set before layout; null entries are
   * allowed and are left in the border colour.
   */
  public void setColors(Color[] colors) {
    _colors = colors;
  }

  public void setContainerSize(float containerWidth, float containerHeight) {
    this.containerWidth = containerWidth;
    this.containerHeight = containerHeight;
  }

  /**
   * Vertical bars are the four LEFT_ and RIGHT_ positions; any other value, including an unknown
   * one, gives a horizontal bar.
   */
  public void layout() {
    // Determine size of color bar
    outerLengthFactor = renderContext.getViewContext().getLengthFactory().createLength(barSpacingLength, containerWidth, containerHeight);
    switch (position) {
      case POSITION_LEFT_TOP:
      case POSITION_LEFT_BOTTOM:
      case POSITION_RIGHT_TOP:
      case POSITION_RIGHT_BOTTOM:
        horizontal = false;
        break;
      default:
        horizontal = true;
    }
    borderLengthFactor = renderContext.getViewContext().getLengthFactory().createLength(borderWidthLength, containerWidth, containerHeight);
    borderWidth = borderLengthFactor.number;
    // The cell fills the bar thickness minus a border on each side, e.g. an outer length of 20 and
    // a border of 1 give cells of 18.
    float internalLength = outerLengthFactor.number - 2 * borderWidth;
    cellSize = internalLength;
    if (horizontal) {
      // n cells need n+1 borders, so 3 cells of 18 with border 1 give a width of 4*1+3*18 = 58 and
      // a height of 20.
      outerWidth = (_colors.length + 1) * borderWidth + _colors.length * cellSize;
      outerHeight = cellSize + 2 * borderWidth;
    } else {
      outerWidth = cellSize + 2 * borderWidth;
      outerHeight = (_colors.length + 1) * borderWidth + _colors.length * cellSize;
    }
    cellRect = new Rectangle2D.Float(0, 0, cellSize, cellSize);
    boundsRect = new Rectangle2D.Float(0, 0, outerWidth, outerHeight);
  }

  /**
   * Top and bottom bars sit outside the outer box vertically and are inset from the inner box
   * horizontally by a third of the outer length; side bars are the same with the axes swapped.
   */
  public void placeAgainst(BoxRect inner, BoxRect outer) {
    // Place against container edge
    float outerLength = getOuterLength();
    switch (position) {
      case POSITION_TOP_LEFT:
      case POSITION_TOP_RIGHT:
        // E.g. outer.y 100, bar height 20 and outer length 20 give 100-20-6.67 = 73.33, so the bar
        // ends a third of a length above the box.
        originY = outer.y - outerHeight - outerLength / 3;
        break;
      case POSITION_BOTTOM_LEFT:
      case POSITION_BOTTOM_RIGHT:
        originY = outer.y + outer.height + outerLength / 3;
        break;
      case POSITION_LEFT_TOP:
      case POSITION_RIGHT_TOP:
        originY = inner.y + outerLength / 3;
        break;
      case POSITION_LEFT_BOTTOM:
      case POSITION_RIGHT_BOTTOM:
        originY = inner.y + inner.height - outerHeight - outerLength / 3;
        break;
    }
    switch (position) {
      case POSITION_TOP_LEFT:
      case POSITION_BOTTOM_LEFT:
        originX = inner.x + outerLength / 3;
        break;
      case POSITION_TOP_RIGHT:
      case POSITION_BOTTOM_RIGHT:
        originX = inner.x + inner.width - outerWidth
          - outerLength / 3;
        break;
      case POSITION_LEFT_TOP:
      case POSITION_LEFT_BOTTOM:
        originX = outer.x - outerWidth - outerLength / 3;
        break;
      case POSITION_RIGHT_TOP:
      case POSITION_RIGHT_BOTTOM:
        originX = outer.x + outer.width + outerLength / 3;
        break;
    }
    // Only the cross-axis coordinate of the cell is fixed here; paint steps the other coordinate
    // for each cell.
    if (horizontal) {
      cellRect.y = originY + borderWidth;
    } else {
      cellRect.x = originX + borderWidth;
    }
    boundsRect.x = originX;
    boundsRect.y = originY;
  }

  /**
   * Returns 0 until layout has run.
   */
  public float getOuterLength() {
    return outerLengthFactor != null ? outerLengthFactor.number : 0;
  }

  public float getOuterWidth() {
    return outerWidth;
  }

  /**
   * Does nothing until the palette reports itself initialized.
   */
  public void paint(Graphics2D g) {
    if (renderContext == null || !renderContext.isInitialized()) {
      return;
    }
    Color oldColor = g.getColor();
    g.setColor(renderContext.getDefaultColor());
    // Filling the whole bounds first in the default colour makes the gaps between cells, and any
    // null cells, show as border.
    g.fill(boundsRect);
    float coord;
    if (horizontal) {
      coord = originX + borderWidth;
      for (int i = 0; i < _colors.length; i++) {
        cellRect.x = coord;
        Color color = _colors[i];
        if (color != null) {
          g.setColor(color);
          g.fill(cellRect);
        }
        // Advancing by one cell plus one border keeps a border-wide gap between neighbouring
        // cells.
        coord += cellSize + borderWidth;
      }
    } else {
      coord = originY + borderWidth;
      for (int i = 0; i < _colors.length; i++) {
        cellRect.y = coord;
        Color color = _colors[i];
        if (color != null) {
          g.setColor(color);
          g.fill(cellRect);
        }
        coord += cellSize + borderWidth;
      }
    }
    // Restores the caller's colour so later drawing on the same Graphics2D is unaffected.
    g.setColor(oldColor);
  }
}
