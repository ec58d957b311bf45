package com.dallator.xml.core.view.table;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Bidi;
import com.dallator.css.CssKeyword;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.ObjectUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.bidi.BidiHelper;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.BorderStyles;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.background.PaintStyle;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * A renderer for fast tables.
 * <p>
 * Backgrounds and borders are painted first, then the cell texts row by row.
 * Adjacent cells that look the same are merged into runs that are painted
 * as one.
 */
public class FastTableRenderer
{
  /**
   * When true, paint finishes by drawing outlines over the finished table.
   */
  private static final boolean DEBUG_CELLS = false;

  /**
   * When true, text is drawn at its computed position in the current transform. Otherwise the
   * graphics is translated there and its scale normalized before drawing at 0,0.
   */
  private final boolean textAtOrigin;

  public FastTableRenderer()
  {
    this(false);
  }

  public FastTableRenderer(boolean textAtOrigin)
  {
    this.textAtOrigin = textAtOrigin;
  }

  /**
   * Paints in three passes: backgrounds, then borders, then texts. Each pass restarts at the
   * content top, so borders cover backgrounds and text covers both. Within each pass the left edge
   * group comes first, then the right edge group with its rows, then the top edge group.
   */
  public void paint(Graphics2D graphics, FastTableBox tableBox)
  {
    TableColumns columns = tableBox.getFastTableData();
    Element firstRow = tableBox.getFirstRow();
    Element lastRow = tableBox.getLastRow();
    // Nothing at all is painted without a right edge group, even if the other groups exist.
    if(columns.getRightEdge() == null)
      return;
    float y = tableBox.getContentRectangle().y;
    float[] columnWidths = columns.getColumnWidths();
    boolean startSide;

    // Paint all backgrounds
    startSide = tableBox.isAlternating();
    // The right edge group's first row uses the side from isAlternating; the left and top edge
    // groups always use side false.
    CellBorders column = columns.getLeftEdge();
    if(column != null)
    {
      if(column.hasBorder())
      {
        paintBackgrounds(graphics, tableBox, y,
            1, columnWidths, column, false);
      }
      // y advances even when nothing was painted, so the following groups keep their positions.
      y += column.getExtra(false);
    }
    column = columns.getRightEdge();
    if(column != null)
    {
      if(column.hasBorder())
      {
        paintBackgrounds(graphics, tableBox, y,
            tableBox.getColumnCount2(), columnWidths, column, startSide);
      }
      // The right edge group spans getColumnCount2 rows, so this moves y below all of them.
      y += column.getSpanWidth(tableBox.getColumnCount2(), startSide);
    }
    column = columns.getTopEdge();
    if(column != null)
    {
      if(column.hasBorder())
      {
        paintBackgrounds(graphics, tableBox, y,
            1, columnWidths, column, false);
      }
    }

    // Paint all borders
    y = tableBox.getContentRectangle().y;
    column = columns.getLeftEdge();
    if(column != null)
    {
      if(column.hasLayout())
      {
        paintBorders(graphics, tableBox, y,
            1, columnWidths, column, false);
      }
      y += column.getExtra(false);
    }
    column = columns.getRightEdge();
    if(column != null)
    {
      if(column.hasLayout())
      {
        paintBorders(graphics, tableBox, y,
            tableBox.getColumnCount2(), columnWidths, column, startSide);
      }
      y += column.getSpanWidth(tableBox.getColumnCount2(), startSide);
    }
    column = columns.getTopEdge();
    if(column != null)
    {
      if(column.hasLayout())
      {
        paintBorders(graphics, tableBox, y,
            1, columnWidths, column, false);
      }
    }

    // Paint all texts from top to bottom.
    int rowIndex = 0;
    // rowIndex counts every painted row across all groups, starting at 0; it only feeds the
    // unprintable-character messages.
    y = tableBox.getContentRectangle().y;
    Element row;
    column = columns.getLeftEdge();
    if(column != null)
    {
      // The left edge group has a single row, taken from its root element; that row is both
      // leading and trailing.
      paintRowText(graphics, tableBox, column.getRootElement(), y,
          columnWidths, column, false, true, true, rowIndex++);
      y += column.getExtra(false);
    }
    row = firstRow;
    column = columns.getRightEdge();
    boolean leadingSide = true;
    // lastRow is exclusive. With a null lastRow the walk ends when findRowElement returns null.
    while(row != null && row != lastRow)
    {
      Element nextRow = TableLayout.findRowElement(row,
          columns.getElement(), false, tableBox.getLayoutContext());
      // When lastRow is null, the final row is still trailing because nextRow is then null too.
      boolean trailingSide = nextRow == lastRow;
      paintRowText(graphics, tableBox, row, y, columnWidths, column, startSide, leadingSide,
          trailingSide, rowIndex++);
      // These advances must match the box height in paintCellText: extra for every row, plus
      // leading on the first row and trailing on the last.
      y += column.getExtra(startSide);
      if(leadingSide)
      {
        y += column.getLeading(startSide);
        leadingSide = false;
      }
      if(trailingSide)
      {
        y += column.getTrailing(startSide);
      }
      row = nextRow;
      // Rows alternate between the two sides' styles.
      startSide = !startSide;
    }
    column = columns.getTopEdge();
    if(column != null)
    {
      paintRowText(graphics, tableBox, column.getRootElement(), y,
          columnWidths, column, false, true, true, rowIndex++);
    }

    if(DEBUG_CELLS)
      paintDebugOutlines(graphics, tableBox);
  }

  /**
   * Paints the cell borders. Adjacent cells with the same border style are
   * merged into runs, which are laid out once and painted on every row
   * of the same side.
   *
   * @param graphics      the graphics to paint upon
   * @param box           the box in which to paint the cells
   * @param y             the current vertical position
   * @param rowCount      the number of rows to paint
   * @param columnWidths  the widths of the table columns
   * @param cells         the cells of the row to be painted
   * @param startSide     <code>true</code> if the current row uses the &quot;start&quot;
   *                      colors, <code>false</code> otherwise
   */
  protected void paintBorders(Graphics2D graphics, LayoutBox box, float y,
      int rowCount,
      float[] columnWidths, CellBorders cells, boolean startSide)
  {
    FloatRect box2 = box.getContentRectangle();
    // Non-body groups always paint exactly one row, whatever rowCount says.
    boolean footer = cells.getPosition() == TableColumns.TableSection.FOOT;
    if(cells.getPosition() != TableColumns.TableSection.BODY)
      rowCount = 1;

    float rowHeight;
    float x;

    // First pass: the edges of the cells over the whole span,
    // with top and right offsets suppressed
    rowHeight = cells.getSpanWidth(rowCount, startSide);
    x = box2.x;
    for(int col = 0; col < columnWidths.length; col++)
    {
      PaintStyle edgeInfo = cells.getEdgeInfo(col, false);
      if(edgeInfo != null)
      {
        // PaintStyle objects are shared with the run pass below, which reads topOffset and
        // rightOffset. They are zeroed only for this layout and must be restored afterwards.
        float oldOffsetTop = edgeInfo.topOffset;
        float oldOffsetRight = edgeInfo.rightOffset;
        edgeInfo.topOffset = 0;
        edgeInfo.rightOffset = 0;
        PaintShapes shapes = layoutCell(x + edgeInfo.leftOffset/2, y,
            columnWidths[col], rowHeight, box.getLayoutContext(), edgeInfo);
        if(shapes != null)
          shapes.paint(graphics);
        edgeInfo.topOffset = oldOffsetTop;
        edgeInfo.rightOffset = oldOffsetRight;
      }
      x += columnWidths[col];
    }

    // Runs once for startSide and, for body groups only, once more for the other side; the break
    // at the end stops it.
    for(boolean side = startSide; ; side = !side)
    {
      x = box2.x;
      List<CellRun> list = new ArrayList<CellRun>();
      CellRun current = null;
      PaintStyle edgeInfo;
      PaintStyle lastEdgeInfo = null;
      for(int col = 0; col < columnWidths.length; col++)
      {
        edgeInfo = cells.getEdgeInfo(col, side);
        // isSameStyle(null, null) is true, so columns without edge info after a gap add nothing
        // and leave current null.
        if(isSameStyle(lastEdgeInfo, edgeInfo, footer))
        {
          if(current != null)
            current.width += columnWidths[col];
        }
        else
        {
          if(edgeInfo != null)
          {
            current = new CellRun();
            current.x = x;
            current.width = columnWidths[col];
            current.cell = edgeInfo;
            list.add(current);
          }
          else
            current = null;
          // lastEdgeInfo changes only when a run starts, so each column is compared with the run's
          // first cell, not its left neighbour.
          lastEdgeInfo = edgeInfo;
        }
        x += columnWidths[col];
      }

      // Lay out all runs before painting, with the left offset suppressed.
      // Each run is shifted vertically by half its top (footer) or right offset.
      PaintShapes[] shapes = new PaintShapes[list.size()];
      for(int col = 0; col < shapes.length; col++)
      {
        CellRun run = list.get(col);
        // The left offset is suppressed only while laying out, then restored for later calls.
        float oldOffsetLeft = run.cell.leftOffset;
        run.cell.leftOffset = 0;
        float runY;
        if(footer)
          runY = y - run.cell.topOffset/2;
        else
          runY = y + run.cell.rightOffset/2;
        // A run is one row high, the side's extra; leading space is added by the translation below
        // instead.
        shapes[col] = layoutCell(run.x, runY, run.width, cells.getExtra(side), box.getLayoutContext(),
            run.cell);
        run.cell.leftOffset = oldOffsetLeft;
      }

      // Paint the laid out runs on every second row
      AffineTransform oldTransform = graphics.getTransform();
      // Rows startRow, startRow+2, ... below endRow are painted. With rowCount 5, endRow is 5: the
      // start side paints rows 0, 2 and 4, the other side rows 1 and 3. Non-body groups paint row 0
      // once.
      int endRow = (cells.getPosition() == TableColumns.TableSection.BODY) ? rowCount : 1;
      int startRow = 0;
      if(side != startSide)
      {
        // The other side starts one row lower. The first row is the start side's row and carries
        // the leading space.
        startRow = 1;
        graphics.translate(0, cells.getExtra(startSide) + cells.getLeading(startSide));
      }
      else
        graphics.translate(0, cells.getLeading(side));
      // The loop steps over two rows at once, one of each side; for example, extras 12 and 14 give
      // a step of 26.
      float height = cells.getExtra(side) + cells.getExtra(!side);
      for(int row = startRow; row < endRow; row += 2)
      {
        for(PaintShapes shape: shapes)
        {
          if(shape != null)
            shape.paint(graphics);
        }
        graphics.translate(0, height);
      }
      // Restored so the second side starts from the same origin and the caller's transform is
      // unchanged.
      graphics.setTransform(oldTransform);

      if(side != startSide || cells.getPosition() != TableColumns.TableSection.BODY)
        break;
    }
  }

  /**
   * Paints the cell backgrounds. Adjacent cells of the same color are
   * filled as one rectangle.
   *
   * @param graphics      the graphics to paint upon
   * @param tableBox      the table box in which to paint the cells
   * @param y             the current vertical position
   * @param rowCount      the number of rows to paint
   * @param columnWidths  the widths of the table columns
   * @param cells         the cells of the row to be painted
   * @param startSide     <code>true</code> if the current row uses the &quot;start&quot;
   *                      colors, <code>false</code> otherwise
   */
  protected void paintBackgrounds(Graphics2D graphics, FastTableBox tableBox,
      float y,
      int rowCount,
      float[] columnWidths, CellBorders cells, boolean startSide)
  {
    // same true means every row is filled separately with its side's colors. same false means one
    // block filled with startSide's colors.
    boolean same = rowCount == 1;

    if(rowCount > 1)
    {
      // Check whether there is any need to paint colors individually.
      for(int col = 0; col < columnWidths.length; col++)
      {
        Color color1 = cells.getInnerColor(col, false);
        Color color2 = cells.getInnerColor(col, true);
        if(!ObjectUtils.isEqual(color1, color2))
        {
          // A single column whose inner color differs between the sides forces per-row filling.
          same = true;
          break;
        }
      }
    }

    float x;
    float cellHeight = 0;
    int innerRows;
    if(same)
      innerRows = rowCount;
    else
    {
      innerRows = 1;

      // Both sides share their colors: paint a single block
      // without the left and top edge rows.
      cellHeight = tableBox.getScrollOffsetY();
      CellBorders column = tableBox.getFastTableData().getLeftEdge();
      if(column != null)
        cellHeight -= column.getExtra(false);
      column = tableBox.getFastTableData().getTopEdge();
      if(column != null)
        cellHeight -= column.getExtra(false);
    }
    boolean side = startSide;
    for(int subRow = 0; subRow < innerRows; subRow ++)
    {
      if(same)
      {
        // Same height rule as the text pass: extra, plus leading on the first row and trailing on
        // the last.
        cellHeight = cells.getExtra(side);
        if(subRow == 0)
          cellHeight += cells.getLeading(side);
        if(subRow == innerRows - 1)
          cellHeight += cells.getTrailing(side);
      }

      // draw the background
      if(cells.hasBorder())
      {
        Color current = null;
        Color color;
        FloatRect box2 = tableBox.getContentRectangle();
        x = (float)box2.getX();
        Rectangle2D r = null;

        // Merge adjacent cells of the same color into one rectangle
        for(int col = 0; col < columnWidths.length; col++)
        {
          color = cells.getInnerColor(col, side);
          // A color change flushes the pending rectangle. A null color also flushes and leaves
          // that column unfilled.
          if(current != null && !current.equals(color))
          {
            graphics.setColor(current);
            graphics.fill(r);
            r = null;
          }
          current = color;
          if(current != null)
          {
            if(r != null)
              r.setRect(r.getX(), y, r.getWidth() + columnWidths[col], cellHeight);
            else
            {
              r = new Rectangle2D.Float();
              r.setRect(x, y, columnWidths[col], cellHeight);
            }
          }
          x += columnWidths[col];
        }
        // A pending rectangle always belongs to current, since a null color has already flushed.
        if(r != null)
        {
          graphics.setColor(current);
          graphics.fill(r);
        }
      }
      // y advances even without a border, so the following rows stay in place.
      y += cellHeight;
      side = !side;
    }
  }

  /**
   * Paints the text of an entire row.
   *
   * @param graphics       the graphics to use
   * @param tableBox       the table box to paint
   * @param firstCell      the row element whose cells are painted
   * @param y              the Y coordinate at which to start painting
   * @param columnWidths   the widths of the table columns
   * @param cells          the current cells to paint the text from
   * @param side           <code>true</code> if the row uses side colors,
   *                       <code>false</code> if not
   * @param leadingRow     <code>true</code> for the leading row
   * @param trailingRow    <code>true</code> for the trailing row
   * @param rowIndex       the index of the row to paint
   */
  private void paintRowText(Graphics2D graphics, LayoutBox tableBox,
      Element firstCell, float y,
      float[] columnWidths, CellBorders cells,
      boolean side, boolean leadingRow, boolean trailingRow, int rowIndex)
  {
    boolean rightToLeft = tableBox.isRtlContext();
    // Starts at the edge child chosen by direction, and neighborElement walks the same way.
    // Elements are therefore met in visual order while x grows left to right.
    Element cell = TableLayout.edgeChildElement(firstCell, rightToLeft);

    float x = tableBox.getContentRectangle().x;
    BidiHelper bidiHelper = tableBox.getLayoutContext().getBidiHelper();
    FontRenderContext fontRenderContext =
        tableBox.getLayoutContext().getFontRenderContext();
    for(int col = 0; col < columnWidths.length; col++)
    {
      CellInfo info = cells.getEdge(col, side);
      // Painting stops at the first missing cell or edge info; later columns get no text.
      if(cell == null || info == null)
        return;

      // handle text
      graphics.setColor(info.getTextColor());
      paintCellText(graphics, cell, x, y,
          info, columnWidths[col], cells, side, leadingRow, trailingRow, rightToLeft,
          bidiHelper, fontRenderContext, tableBox, rowIndex);

      // next cell
      x += columnWidths[col];
      cell = TableLayout.neighborElement(cell, rightToLeft);
    }
  }

  /**
   * Actually paints the text of a single table cell.
   * <p>
   * Justified text is aligned like text aligned to the start.
   *
   * @param graphics      the graphics to use
   * @param cell          the cell to paint the text from
   * @param x             the X coordinate of the layout box
   * @param y             the Y coordinate of the layout box
   * @param info          the information on the cell
   * @param width         the width of the cell
   * @param cells         the row of cells containing the cell
   * @param side          <code>true</code> if the row uses side colors,
   *                      <code>false</code> if not
   * @param leadingRow    <code>true</code> for the leading row
   * @param trailingRow   <code>true</code> for the trailing row
   * @param rightToLeft   <code>true</code> if the table uses a right
   *                      to left character direction
   * @param bidiHelper    the helper to reorder bidirectional text
   * @param fontRenderContext the render context to handle fonts
   * @param rowIndex      the index of the row to paint
   */
  private void paintCellText(Graphics2D graphics,
      Element cell, float x, float y, CellInfo info,
      float width, CellBorders cells, boolean side, boolean leadingRow, boolean trailingRow, boolean rightToLeft,
      BidiHelper bidiHelper, FontRenderContext fontRenderContext,
      LayoutBox tableBox, int rowIndex)
  {
    String text = cell.getTextContent();
    // Cells that are empty or only whitespace draw nothing.
    if(TextUtils.isEmpty(text))
      return;
    text = TextUtils.collapseSpaces(text.trim());
    if(TextUtils.isEmpty(text))
      return;

    // See whether we must resort to BIDI
    if(bidiHelper != null && bidiHelper.isAvailable())
    {
      // Text is reordered into visual order here, so drawText receives already reordered text when
      // the helper is available.
      if(rightToLeft ||
          Bidi.requiresBidi(text.toCharArray(), 0, text.length()))
      {
        // Logical line to ltr and get levels
        bidiHelper.setParagraph(text, !rightToLeft);
        int runCount = bidiHelper.getRunCount();
        byte[] levels = new byte[runCount];
        String[] runs = new String[runCount];
        int offset = 0;
        for(int i = 0; i < runCount; i++)
        {
          levels[i] = bidiHelper.getRunLevel(i);
          int runLimit  = bidiHelper.getRunLimit(i);
          // Runs are cut at consecutive run limits, so together they cover the whole text.
          runs[i] = text.substring(offset, runLimit);
          if((levels[i] & 1) == 1)
          {
            runs[i] = bidiHelper.reverse(
                bidiHelper.mirror(runs[i]));
          }
          offset = runLimit;
        }
        // Reverse items for display
        bidiHelper.reorderRuns(runs, levels);
        // Convert to string again
        StringBuilder reorderedText = new StringBuilder();
        for(String run: runs)
        {
          reorderedText.append(run);
        }
        text = reorderedText.toString();
      }
    }

    float boxWidth = width;
    // The box height must match how paint advances y for this row.
    float boxHeight = cells.getExtra(side);
    if(leadingRow)
      boxHeight += cells.getLeading(side);
    if(trailingRow)
      boxHeight += cells.getTrailing(side);
    x += info.getLeftPadding();
    y += info.getTopSpacing(leadingRow);
    boxWidth -= info.getLeftPadding() + info.getBottomPadding();
    boxHeight -= info.getTopSpacing(leadingRow) + info.getBottomSpacing(trailingRow);

    // The font is chosen by the first code point; characters it cannot display are dropped
    RenderableFont font = info.getBorder().findFontForCodePoint(UCharacter.codePointAt(text, 0), info.getBorder().getFont());
    String filteredText = TextUtils.removeMatching(text, cp -> !font.canDisplay2(cp));
    if(filteredText.length() < text.length())
    {
      Log log = tableBox.getLayoutContext().getLog();
      // Copied because text is reassigned below and the lambdas need an effectively final value.
      String originalText = text;
      // The descriptions are passed as lambdas, so describeUnprintable is not called here.
      log.logConditionallyNonRepeating(LogLevel.WARN, () -> describeUnprintable(originalText, font, tableBox, cell, info, rowIndex, false),
          "FastTable cannot draw code point");
      log.logConditionally(LogLevel.TRACE, () -> describeUnprintable(originalText, font, tableBox, cell, info, rowIndex, true));
      text = filteredText;
    }

    // Handle text horizontal alignment
    CssKeyword align = info.getHorizontalAlign();
    // Maps logical alignments to physical ones; other values pass through unchanged.
    switch(align)
    {
      case START:
      case JUSTIFY:
        if(rightToLeft)
          align = CssKeyword.RIGHT;
        else
          align = CssKeyword.LEFT;
        break;

      case END:
        if(rightToLeft)
          align = CssKeyword.LEFT;
        else
          align = CssKeyword.RIGHT;
        break;
    }
    float lineWidth;
    switch(align)
    {
      case RIGHT:
        // A negative width (UNSET_SIZE or UNSET_AUTO) means measuring the text.
        lineWidth = info.getWidth();
        if(lineWidth < 0)
          lineWidth = font.measureWidth(text, fontRenderContext);
        // Only UNSET_SIZE is replaced. The CellInfo is shared by every row of this column and
        // side, so later rows reuse the first measured width. UNSET_AUTO cells are measured every
        // time.
        if(info.isWidthAuto())
          // Remember the final width of the column if not set explicitly
          info.setWidth(lineWidth);
        // For example, box width 100 and line width 40 shift right-aligned text by 60 and centered
        // text by 30.
        x += boxWidth - lineWidth;
        break;

      case CENTER:
        lineWidth = info.getWidth();
        if(lineWidth < 0)
          lineWidth = font.measureWidth(text, fontRenderContext);
        if(info.isWidthAuto())
          // Remember the final width of the column if not set explicitly
          info.setWidth(lineWidth);
        x += (boxWidth - lineWidth)/2.0f;
        break;

      default:
        break;
    }

    // Handle vertical alignment
    float baseline;
    // Metrics of the empty string give the font's ascent, descent and leading independent of the
    // cell text.
    LineMetrics metrics = font.getLineMetrics("", fontRenderContext);
    if(metrics.getHeight() > boxHeight)
    {
      // The font is higher than the box: scale the baseline to fit.
      baseline = metrics.getAscent()/
          (metrics.getAscent() + metrics.getDescent())*boxHeight;
    }
    else
    {
      switch(info.getVerticalAlign())
      {
        case BOTTOM:
          baseline = boxHeight - (metrics.getDescent() + metrics.getLeading()/2.0f);
          break;

        case MIDDLE:
          // For example, box 20, ascent 10 and descent 4 give a baseline of 10 + 3 = 13.
          baseline = metrics.getAscent() +
              (boxHeight - (metrics.getAscent() + metrics.getDescent()))/2.0f;
          break;

        default:
          // TOP, BASELINE and every other value put the ascent plus half the leading below the box
          // top.
          baseline = metrics.getAscent() + metrics.getLeading()/2.0f;
          break;
      }
    }
    y += baseline;

    font.applyFont(graphics);
    if(textAtOrigin)
    {
      drawText(graphics, text, x, y, font, bidiHelper,
          rightToLeft);

    }
    else
    {
      // The translation and scale normalization must not leak into the next cell.
      AffineTransform savedTransform = graphics.getTransform();
      graphics.translate(x, y);
      GraphicsUtil.normalizeGraphicsScale(graphics);
      drawText(graphics, text, 0, 0, font, bidiHelper,
          rightToLeft);
      graphics.setTransform(savedTransform);
    }
  }

  /**
   * Description of unprintable characters.
   * Can be expensive.
   */
  private String describeUnprintable(String text, RenderableFont font, LayoutBox tableBox, Element cell, CellInfo info, int rowIndex, boolean verbose)
  {
    StringBuilder buffer = new StringBuilder(256);
    // Row and column are shown counting from 1.
    buffer.append("Fast table could not output characters in row ").append(rowIndex + 1);
    buffer.append(", column ").append(info.getColumn() + 1);
    buffer.append(" on page ").append(tableBox.getPageArea().getPageNumber()).append(" [");
    NodeUtils.appendLocation(cell, buffer);
    buffer.append("]: ");
    // Recomputed from the unfiltered text, in text order.
    int[] codePoints = text.codePoints().filter(cp -> !font.canDisplay2(cp)).toArray();
    if(codePoints.length == 1)
    {
      buffer.append(describeCodePoint(codePoints[0]));
    }
    else if(!verbose)
    {
      buffer.append(describeCodePoint(codePoints[0]));
      if(codePoints.length > 1)
        buffer.append(" and ").append(codePoints.length - 1).append(" more");
    }
    else
    {
      // For example, code points A, B, A, A list A and B, followed by "and 2 duplicates".
      int[] unique = Arrays.stream(codePoints).distinct().toArray();
      buffer.append(Arrays.stream(unique).mapToObj(FastTableRenderer::describeCodePoint).collect(Collectors.joining(", ")));
      int duplicates = codePoints.length - unique.length;
      if(duplicates > 0)
      {
        buffer.append(" and ").append(duplicates).
            append(" duplicate").append(TextUtils.pluralS(duplicates));
      }
    }
    return buffer.toString();
  }

  /**
   * Hex in upper case plus the lower-case extended name, for example "41 (latin capital letter
   * a)".
   */
  private static String describeCodePoint(int codePoint)
  {
    return Integer.toHexString(codePoint).toUpperCase() + " (" +
        UCharacter.getExtendedName(codePoint).toLowerCase() + ")";
  }

  /**
   * Actually draws text, bidi-enabled if possible and required.
   *
   * @param graphics           the graphics object to use for drawing
   * @param text               the text to draw
   * @param x                  the x position to draw the text
   * @param y                  the y position to draw the text
   * @param font               the font to use for drawing
   * @param bidiHelper         the helper to check for bidi capabilities
   * @param rightToLeft        true if text should be drawn in right-to-left order
   */
  private void drawText(Graphics2D graphics, String text,
      float x, float y, RenderableFont font, BidiHelper bidiHelper,
      boolean rightToLeft)
  {
    // Java's own bidi drawing is used only for right-to-left text with no usable helper and a font
    // without outlines.
    if(rightToLeft && (bidiHelper == null || !bidiHelper.isAvailable()) && !font.hasOutlines())
    {
      // If the text is right to left and we don't have bidi capabilities,
      // we have to use the java implementation to handle bidi.
      AttributedCharacterIterator bidiText =
          createBidiIterator(graphics, text);
      graphics.drawString(bidiText, x, y);
    }
    else
    {
      font.drawString(graphics, text, x, y);
    }
  }

  /**
   * Paints some debugging outlines
   *
   * @param graphics    the graphics to use for painting
   * @param tableBox    the table box to paint
   */
  private void paintDebugOutlines(Graphics2D graphics, FastTableBox tableBox)
  {
    FloatRect box = tableBox.getContentRectangle();
    float y = box.y;
    float x = box.x;
    graphics.setColor(Color.BLUE);
    graphics.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[]{3}, 0));
    graphics.drawRect((int)x, (int)y, (int)box.width, (int)box.height);

    TableColumns groups = tableBox.getFastTableData();
    // Debug colors: blue dashes for the table, red for the left and top groups, green per row,
    // cyan for cell content boxes.
    CellBorders group = groups.getLeftEdge();
    if(group != null)
    {
      paintDebugCells(graphics, group, x, y, group.getExtra(false), false, true, false);
      graphics.setColor(Color.RED);
      float height = group.getExtra(false);
      graphics.drawRect((int)x, (int)y, (int)box.width, (int)height);
      y += height;
    }

    group = groups.getRightEdge();
    if(group != null)
    {
      graphics.setColor(Color.GREEN);
      Element row = tableBox.getFirstRow();
      boolean side = tableBox.isAlternating();
      boolean leadingSide = true;
      while(row != null && row != tableBox.getLastRow())
      {
        float heightInc = group.getExtra(side);
        Element next = TableLayout.nextSiblingElement(row);
        if(leadingSide)
        {
          heightInc += group.getLeading(side);
        }
        boolean trailingSide = false;
        if(next == tableBox.getLastRow())
        {
          trailingSide = true;
          heightInc += group.getTrailing(side);
        }
        paintDebugCells(graphics, group, x, y, heightInc, side, leadingSide, trailingSide);
        graphics.setColor(Color.GREEN);
        graphics.drawRect(Math.round(x), Math.round(y), Math.round(box.width), Math.round(heightInc));
        y += heightInc;
        row = next;
        side = !side;
        leadingSide = false;
      }
    }
    group = groups.getTopEdge();
    if(group != null)
    {
      paintDebugCells(graphics, group, x, y, group.getExtra(false), false, false, true);
      graphics.setColor(Color.RED);
      graphics.drawRect((int)x, (int)y, (int)box.width, (int)group.getExtra(false));
    }
  }

  /**
   * Paints the outlines of a group of cells
   *
   * @param graphics       the graphics to use for painting
   * @param cells          the cells to paint
   * @param x              the x position of the box where the cells
   *                       are located in
   * @param y              the y position of the box where the cells
   *                       are located in
   * @param height         the height to cover with the cells
   * @param side           <code>true</code> if the cells belong to an
   *                       alternative row, <code>false</code> if they
   *                       belong to a regular row
   * @param leading        <code>true</code> for the leading row
   * @param trailing       <code>true</code> for the trailing row
   */
  private void paintDebugCells(Graphics2D graphics, CellBorders cells,
      float x, float y, float height, boolean side,
      boolean leading, boolean trailing)
  {
    graphics.setColor(Color.CYAN);
    float x2 = x;
    float[] columnWidths = cells.getOwner().getColumnWidths();
    // Limited to both the owner's column count and the width array, and stops at the first missing
    // edge.
    for(int col = 0;
        col < Math.min(cells.getOwner().getColumnCount(), columnWidths.length);
        col++)
    {
      CellInfo info = cells.getEdge(col, side);
      if(info == null)
        break;
      graphics.drawRect(Math.round(x2 + info.getLeftPadding()),
          Math.round(y + info.getTopSpacing(leading)),
          Math.round(columnWidths[col] - info.getLeftPadding() -
              info.getBottomPadding()),
          Math.round(height - info.getTopSpacing(leading) -
          info.getBottomSpacing(trailing)));
      x2 += columnWidths[col];
    }
  }

  /**
   * Creates an attributed character iterator for the given text and font
   *
   * @param graphics  to get the font from
   * @param text the text to draw
   *
   * @return the constructed iterator
   */
  private AttributedCharacterIterator createBidiIterator(Graphics2D graphics,
      String text)
  {
    // Capacity 4 with load factor 1.0 holds the four attributes without resizing.
    Map<TextAttribute, Object> textAttributes = new HashMap<TextAttribute, Object>(4, 1.0f);
    // The font comes from the graphics, so whatever font was applied before drawing is the one
    // used.
    textAttributes.put(TextAttribute.FONT, graphics.getFont());
    // The whole string is embedded at level 1 with a right-to-left run direction.
    textAttributes.put(TextAttribute.BIDI_EMBEDDING, 1);
    textAttributes.put(TextAttribute.RUN_DIRECTION,
    TextAttribute.RUN_DIRECTION_RTL);
    textAttributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
    return (new AttributedString(text, textAttributes)).getIterator();
  }

  /**
   * Lays out a single cell box
   *
   * @param x             the x position of the box
   * @param y             the y position of the box
   * @param width         the width of the box
   * @param height        the height of the box
   * @param context       the view root providing context
   * @param style         the style to lay out
   * @return the laid out shapes.
   */
  private PaintShapes layoutCell(float x, float y, float width, float height, ViewRoot context, PaintStyle style)
  {
    // Overwrites the style's bounds and transform. A shared style must get its shapes made before
    // it is laid out again.
    style.bounds = new FloatRect(x, y, width, height);
    style.transform = context.getTransform2();
    return context.getContextBorderPainter().buildBorder(style);
  }

  /**
   * Checks whether two styles are nearly the same so that the cells
   * actually do not require separate painting.
   *
   * @param original  the first cell
   * @param edgeInfo  the second cell
   * @param footer    <code>true</code> for footer painting
   * @return <code>true</code> if the styles are the same
   */
  private static boolean isSameStyle(PaintStyle original,
      PaintStyle edgeInfo, boolean footer)
  {
    // Only the edge relevant to the section is compared: top for footers, otherwise right offset
    // and bottom border.
    if(original == edgeInfo)
      return true;
    if(original == null || edgeInfo == null)
      return false;
    if(footer)
    {
      if(original.topOffset != edgeInfo.topOffset)
        return false;
    }
    else
    {
      if(original.rightOffset != edgeInfo.rightOffset)
        return false;
    }
    BorderStyles border1 = original.borders;
    BorderStyles border2 = edgeInfo.borders;
    // Both borders null counts as the same style, without looking at the outlines.
    if(border1 == border2 && border1 == null)
      return true;
    if(border1 == null || border2 == null)
      return false;
    if(footer)
    {
      if(border1.getTop() != border2.getTop())
        return false;
    }
    else
    {
      if(border1.getBottom() != border2.getBottom())
        return false;
    }
    BorderColors outline1 = original.outline;
    BorderColors outline2 = edgeInfo.outline;
    if(outline1 == outline2 && outline1 == null)
      return true;
    if(outline1 == null || outline2 == null)
      return false;
    if(footer)
    {
      // With outlines on both, the styles match only if the relevant left color is non-null and
      // equal.
      if(outline1.getTopLeftColor() != null &&
          outline1.getTopLeftColor().equals(outline2.getTopLeftColor()))
        return true;
    }
    else
    {
      if(outline1.getBottomLeftColor() != null &&
          outline1.getBottomLeftColor().equals(outline2.getBottomLeftColor()))
        return true;
    }
    return false;
  }

  /**
   * A simple storage for a run of multiple
   * cells of the same style.
   */
  private static class CellRun
  {
    /**
     * The left position of the run
     */
    public float x = 0;

    /**
     * The width of the run
     */
    public float width = 0;

    /**
     * The cell information for the run
     */
    public PaintStyle cell;
  }
}
