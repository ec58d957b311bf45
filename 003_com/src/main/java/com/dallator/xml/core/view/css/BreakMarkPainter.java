/*
 * Paints page-break marks beside a block box: a pair of small triangles in the left margin and,
 * for single marks, a dotted line along the border edge. Marks are drawn once for the break-before
 * value and once for the break-after value. paint sets the box's color, draws both marks, then
 * restores the caller's graphics state. extendBounds widens a repaint area so it covers everything
 * those marks can touch, and the shared path is reset before each triangle is built.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.util.BoxRect;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

public class BreakMarkPainter
{
  private static final Color defaultColor = Color.BLACK;
  /**
   * A dash pattern of 1 on and 3 off gives the dotted line drawn for single marks.
   */
  private static final Stroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f,
                                                            new float[]{1, 3}, 0.0f);
  private static final Stroke thinStroke = new BasicStroke(0.5f);
  private static final int NONE = 0;
  private static final int SINGLE = 1;
  private static final int DOUBLE = 2;

  private final ViewRoot styleContext;
  /**
   * Reused for every triangle; drawTriangle resets it before building a new outline.
   */
  private final GeneralPath path = new GeneralPath();

  public BreakMarkPainter(ViewRoot styleContext)
  {
    this.styleContext = styleContext;
  }

  /**
   * The margins match the drawn geometry. Triangles span x - 12 to x - 5, and the top pair runs
   * from y - 7 to y + 2. The bottom pair reaches maxY + 6, and the dotted lines lie 2 units
   * outside the border box. So 13 left, 8 up, 1 right and 7 down enclose them with a unit to
   * spare.
   */
  public void extendBounds(final BoxRect bounds, final BlockBox box)
  {
    final BoxRect borderBox = box.getBorderBox();

    bounds.add(borderBox.x - 13, borderBox.y - 8);
    bounds.add(borderBox.getMaxX() + 1, borderBox.getMaxY() + 7);
  }

  public void paint(final Graphics2D graphics, final BlockBox box)
  {
    // Remember old values.
    final Color color = graphics.getColor();
    final Stroke stroke = graphics.getStroke();
    final Font font = graphics.getFont();

    // Falls back to black when the style range manager has no color for the box.
    graphics.setColor(breakColor(box));

    // The same routine handles both edges; the boolean selects the top or bottom position.
    paintBreakMark(true, box.getBreakBeforeRAW(), graphics, box);
    paintBreakMark(false, box.getBreakAfterRAW(), graphics, box);

    // Restore old values.
    graphics.setColor(color);
    graphics.setStroke(stroke);
    graphics.setFont(font);
  }

  private Color breakColor(BlockBox box)
  {
    Color color = styleContext.getStyleRangeManager().getColor(box);
    return color != null ? color : defaultColor;
  }

  private void paintBreakMark(boolean top, short type, Graphics2D graphics, BlockBox box)
  {
    // Depending on the type of the mark, draw a pair of triangles and
    // in case it is a single mark also a dashed line.
    final int markType = markType(type);
    // Type codes in neither the single nor the double set draw nothing.
    if (markType != NONE)
    {
      if (isSingleMark(type))
      {
        drawDashedLine(graphics, top, box);
      }
      drawTrianglePair(graphics, top, isSolidMark(type), markType == SINGLE, box);
    }
  }

  /**
   * Determine the type of the break mark to render.
   * 
   * @param type Type of an attribute as given in the stylesheet
   * @return The type of mark to paint; either none, a single or a double mark.
   */
  private int markType(final short type)
  {
    // Single codes are tested first; no code appears in both sets, so the order does not change
    // the result.
    if (isSingleMark(type))
    {
      return SINGLE;
    }
    else if (isDoubleMark(type))
    {
      return DOUBLE;
    }
    else
    {
      return NONE;
    }
  }

  private boolean isSingleMark(final short type)
  {
    return type == 333
        || type == 409
        || type == 166
        || type == 164
        || type == 444
        || type == 445;
  }

  private boolean isDoubleMark(final short type)
  {
    return type == 334
        || type == 446
        || type == 447
        || type == 448;
  }

  /**
   * Only 444, 445, 447 and 448 give outlined triangles; every other code counts as solid.
   */
  private boolean isSolidMark(final short type)
  {
    return !(type == 444
          || type == 445
          || type == 447
          || type == 448);
  }

  private void drawDashedLine(Graphics2D graphics, boolean top, BlockBox box)
  {
    final BoxRect borderBox = box.getBorderBox();

    final int fromX = Math.round(borderBox.x);
    // getMaxX returns a double, so Math.round yields a long and needs the cast; borderBox.x rounds
    // straight to an int.
    final int toX = (int) Math.round(borderBox.getMaxX());
    final int y = top ? Math.round(borderBox.y - 2) : (int) Math.round(borderBox.getMaxY() + 2);

    graphics.setStroke(dashedStroke);
    graphics.drawLine(fromX, y, toX, y);
  }

  private void drawTrianglePair(Graphics2D graphics, boolean top, boolean isSolid, boolean isSingle, BlockBox box)
  {
    final BoxRect borderBox = box.getBorderBox();
    float x = borderBox.x - 12f;
    // For the top mark the pair straddles the top border edge (y - 7 to y + 2). For the bottom
    // mark y starts 4 below the edge, so the pair covers maxY - 3 to maxY + 6.
    float y = top ? borderBox.y : (float) borderBox.getMaxY() + 4f;
    graphics.setStroke(thinStroke);
    // Single marks draw the upper triangle with its apex at the top and the lower one with its
    // apex at the bottom, so they point apart. Double marks swap the two, so the apexes meet in
    // the middle.
    if (isSingle)
    {
      drawTriangle(graphics, x, y - 7, 7f, 4f, true, isSolid);
      drawTriangle(graphics, x, y - 2, 7f, 4f, false, isSolid);
    }
    else
    {
      drawTriangle(graphics, x, y - 7, 7f, 4f, false, isSolid);
      drawTriangle(graphics, x, y - 2, 7f, 4f, true, isSolid);
    }
  }

  private void drawTriangle(Graphics2D graphics, float x, float y, float width, float height,
                            boolean pointDown, boolean isSolid)
  {
    path.reset();
    // With pointDown the apex sits on the top edge at y and the base runs along y + height;
    // otherwise the base is at y and the apex at y + height.
    if (pointDown)
    {
      path.moveTo(x + width / 2, y);
      path.lineTo(x + width, y + height);
      path.lineTo(x, y + height);
    }
    else
    {
      path.moveTo(x, y);
      path.lineTo(x + width, y);
      path.lineTo(x + width / 2, y + height);
    }
    path.closePath();
    if (isSolid)
    {
      graphics.fill(path);
    }
    else
    {
      graphics.draw(path);
    }
  }
}
