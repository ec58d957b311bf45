/*
 * Models a table cell in the CSS box view. It reads row and column spans from computed style and
 * derives how many section rows the cell covers when a spanning cell is split into twin parts. It
 * finds neighbouring cells through the row view and the column grid. In collapsed-border mode,
 * updateBoxStyle keeps the cell's declared borders in borderEdge and clears usedBorderEdge.
 * resolveCollapsedBorders then fills usedBorderEdge side by side, letting the cell's own border,
 * the row, the row group, the table and the adjacent cells compete. It builds border renderers,
 * filling in default grid lines when the table grid is shown, and a background that falls back to
 * the row and then the row group.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.awt.ArrowPainter;
import com.dallator.xml.core.view.css.border.Background;
import com.dallator.xml.core.view.css.border.BorderBoxSpec;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderRenderer;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.floating.Formatter2;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;
import com.dallator.xml.core.view.css.tablelayout2.ColumnGrid;

import java.awt.Color;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class TableCellBox
extends ComponentHost
{
  /**
   * Defaults written into the cell's borders only when the view root shows the table grid.
   */
  private static int DEFAULT_GRID_WIDTH = 1;
  private static short DEFAULT_GRID_STYLE = 174;
  private static Color DEFAULT_GRID_COLOR = new Color(208, 208, 208);

  /**
   * Source ranks passed to winsBorderConflict: the cell's own border and neighbouring cells use
   * MAX, the row CORNER, the row group LEFT and the table TOP; on a full tie between different
   * sources the larger rank wins.
   */
  private static final short BORDER_SIDE_TOP = 0;
  private static final short BORDER_SIDE_RIGHT = 1;
  private static final short BORDER_SIDE_BOTTOM = 2;
  private static final short BORDER_SIDE_LEFT = 3;
  private static final short BORDER_SIDE_CORNER = 4;

  private static final short BORDER_SIDE_MAX = 5;

  /**
   * Fetched in updateBoxStyle; getBaselineOffset reads it without refreshing, so a style update
   * must come first.
   */
  private CSSValueImpl verticalAlign;

  /** The cell's own border edge; with collapsed borders it is swapped with the used border edge. */
  private Edge borderEdge;

  /**
   * Grid column of the cell's first column; assigned from outside through setColumn.
   */
  private int column;

  private int columnSpan = 1;

  private int rowSpan = 1;
  /**
   * Starts equal to rowSpan (1); recalculateRowGroupSize replaces it on every style update.
   */
  private int rowGroupSize = rowSpan;

  /**
   * Computed only by resolveCollapsedBorders and zeroed in separate-border mode.
   */
  private int topHalfBorder, leftHalfBorder, rightHalfBorder, bottomHalfBorder;

  /**
   * The cell's own per-side colours and styles, captured in collapsed mode before resolution
   * overwrites the used borders; neighbouring cells read them.
   */
  private Color topColor, rightColor, bottomColor, leftColor;

  private short topStyle, rightStyle, bottomStyle, leftStyle;

  private boolean layoutPending = false;

  public TableCellBox(Node node, ViewRoot vp,
      PseudoClassCombination sspp)
  {
    super(node, vp, sspp);
  }

  @Override
  public final boolean isTableCellBoxView()
  {
    return true;
  }

  @Override
  public short getBoxViewType()
  {
    return 6;
  }

  @Override
  boolean isBlockLevel()
  {
    return false;
  }

  private final boolean isLeftToRight()
  {
    return getTableView().isLeftToRightDirection();
  }

  public final TableRowBoxView getRowView()
  {
    return (TableRowBoxView) getParent();
  }

  /**
   * Gives -1 when the cell has no row, which makes getRowEnd and getCellAbove work from -1.
   */
  public final int getRowIndex()
  {
    if (getRowView() != null)
      return getRowView().getColumnIndex();
    else
      return -1;
  }

  public final TableRowGroupBox getSectionView()
  {
    if (getParent()!=null)
      return (TableRowGroupBox) getParent().getParent();
    else
      return null;
  }

  public final BoxView getTableView()
  {
    if (getRowView()!=null)
      return getRowView().getTable();
    else
      return null;
  }

  /**
   * Returns the formatter of the section's parent, cast to Formatter2, or null when there is no
   * section or the section has no parent.
   */
  public final Formatter2 getFormatter2() {
    if(getSectionView() != null && getSectionView().getParent() != null) {
      return((Formatter2) getParent().getParent().getParent()
      .getFormatter());
    } else {
      return(null);
    }
  }

  final ColumnGrid.Column getCellMap()
  {
    return getTableView().getTableData().getGrid().getColumn(getColumn());
  }

  /**
   * Exclusive end: column 2 with a span of 3 ends at 5.
   */
  public final int getColumnEnd()
  {
    return getColumn() + columnSpan;
  }

  /**
   * Exclusive end over the rows this part covers: row 4 with a group size of 2 ends at 6.
   */
  public final int getRowEnd()
  {
    if (getRowView()!=null);
    return getRowIndex() + rowGroupSize;
  }

  /**
   * With above set, returns the row just before the cell; otherwise returns the first row after
   * its group.
   */
  final int getRowAnchor(boolean above)
  {
    return above ? getRowIndex() -1 : getRowEnd();
  }

  public final int getColumnSpan()
  {
    return columnSpan;
  }

  public final int getRowSpan()
  {
    return rowSpan;
  }

  public void setRowGroupSize(int rowGroupSize)
  {
    this.rowGroupSize = rowGroupSize;
  }

  public final int getRowGroupSize()
  {
    return rowGroupSize;
  }

  public final int getColumn()
  {
    return column;
  }

  public void setColumn(int column)
  {
    this.column = column;
  }

  public int getRightBorderRemainder()
  {
    return rightHalfBorder;
  }

  public int getBottomBorderHalf()
  {
    return bottomHalfBorder;
  }

  public int getLeftBorderHalf()
  {
    return leftHalfBorder;
  }

  public int getTopBorderHalf()
  {
    return topHalfBorder;
  }

  final boolean isFirstColumn()
  {
    assert getColumn() >=0;
    return getColumn()<=0;
  }

  final boolean isLastColumn()
  {
    if (getRowView()!=null)
    {
      assert getColumn() <= getRowView().getColumnCount();
      // True when the span reaches or passes the row's column count; a cell without a row is never
      // last.
      return getColumnEnd()>=getRowView().getColumnCount();
    }
    return false;
  }

  private final boolean isEdge(boolean left)
  {
    return left ? isFirstColumn() : isLastColumn();
  }

  /**
   * In left-to-right tables the start edge is the first column; in right-to-left tables it is the
   * last.
   */
  final boolean isStartEdge()
  {
    return isEdge(isLeftToRight());
  }

  final boolean isEndEdge()
  {
    return isEdge(!isLeftToRight());
  }

  /**
   * True when the cell's rows run past the section's last row: row 3 with a group of 1 gives 4,
   * beyond a last row at 3.
   */
  final boolean isBeyondLastRow()
  {
    return getRowEnd() >getSectionView().getLastRow().getColumnIndex();
  }

  /**
   * Requires also that the cell's row is, or reaches past, the last child of the container
   * returned by findEndCell; a missing last child counts as the edge.
   */
  final boolean isBottomEdge()
  {
    if (!isBeyondLastRow())
      return false;
    TableRowBoxView last =
        (TableRowBoxView)getRowView().getTable().getTableData().findEndCell().getLastChild();
    return last==null || getRowView() == last || getRowEnd() > last.getColumnIndex();
  }

  /**
   * Both lookups go through the column grid at this column, one row before the cell or the first
   * row after its group.
   */
  final TableCellBox getCellAbove()
  {
    return getCellMap().getCellAt(getRowIndex()-1);
  }

  final TableCellBox getCellBelow()
  {
    return getCellMap().getCellAt(getRowIndex() + rowGroupSize);
  }

  /**
   * Left and right neighbours are looked up in the same row, just before the first column and just
   * after the spanned columns.
   */
  private final TableCellBox getCellLeft()
  {
    return getRowView().getCell(getColumn()-1);
  }

  private final TableCellBox getCellRight()
  {
    return getRowView().getCell(getColumn()+columnSpan);
  }

  private final TableCellBox getAdjacentCell(boolean after)
  {
    return after ? getCellRight() : getCellLeft();
  }

  /**
   * The previous inline cell is the left one in left-to-right tables and the right one otherwise.
   */
  final TableCellBox getPreviousInlineCell()
  {
    return getAdjacentCell(!isLeftToRight());
  }

  final TableCellBox getNextInlineCell()
  {
    return getAdjacentCell(isLeftToRight());
  }

  public final TableCellBox nextSiblingCell()
  {
    return (TableCellBox) getNextSibling();
  }

  /**
   * Refreshes style first so verticalAlign is current; code 0 counts only when it is a length or
   * percentage, otherwise it falls through to false.
   */
  boolean isBaselineAligned()
  {
    updateStyle();
    switch (verticalAlign.getNumericalStringValue())
    {
    case 363:
    case 364:
    case 365:
    case 366:
    case 368:
      return true;
    case 0:
      // a length or percentage value
      if (verticalAlign.isLengthOrPercentage())
        return true;
    default:
      return false;
    }
  }

  /**
   * Rounds the declared float value and raises anything below 1 to 1, so 2.6 gives 3 and 0 gives
   * 1; a missing declaration or a DOMException also gives 1.
   */
  private int getPropertyAsPositiveInt(String name)
  {
    NonOMProperty propertyDeclarationRaw = (NonOMProperty)getComputedStyle().getPropertyDeclarationRaw(name);
    int n;
    try
    {
      if (propertyDeclarationRaw != null)
      {
        n = Math.round(
            propertyDeclarationRaw.getValue().getFloatValue(
                (short) 1));
        if (n<1)
          n = 1;
      }
      else
        n = 1;
    }
    catch (DOMException ex)
    {
      n = 1;
    }
    return n;
  }

  /**
   * Baseline-aligned values shift content by the row baseline minus the cell baseline. Code 161
   * shifts by all of the free height and 367 by half of it. With height 100, surrounding 10 and
   * content 50, that is 40 or 20; negative results become 0.
   */
  @Override
  int getBaselineOffset()
  {
    int value = 0;
    switch (verticalAlign.getNumericalStringValue())
    {
    case 0:
      if (!verticalAlign.isLengthOrPercentage())
        break;
    case 363:
    case 364:
    case 365:
    case 366:
    case 368:
      value = getRowView().getBaseline() - getBaseline();
      break;
    case 161:
      value = boxSize.height - getSurroundingAreaHeight() - getContent().height;
      break;
    case 367:
      value = (boxSize.height - getSurroundingAreaHeight() - getContent().height) /2;
      break;
    default:;
    }
    return Math.max(value, 0);
  }

  public boolean isLayoutPending()
  {
    return layoutPending;
  }

  public void setLayoutPending(boolean value)
  {
    layoutPending = value;
  }

  /**
   * Spans must be read before recalculateRowGroupSize, which depends on rowSpan.
   */
  @Override
  void updateBoxStyle()
  {
    super.updateBoxStyle();
    rowSpan = getPropertyAsPositiveInt("-ro-rowspan");
    columnSpan = getPropertyAsPositiveInt("-ro-columnspan");
    recalculateRowGroupSize();

    marginEdge.reset();

    verticalAlign = getCSSValue("vertical-align");

    // The edge in usedBorderEdge becomes the cell's own borderEdge. The former borderEdge, new on
    // the first call, becomes usedBorderEdge and is cleared so resolution starts from empty
    // widths.
    if (getTableView().getTableData().isBorderCollapsed())
    {
      if (borderEdge == null)
        borderEdge = new Edge((short) 0);
      Edge b = borderEdge;
      borderEdge = usedBorderEdge;
      usedBorderEdge = b;
      usedBorderEdge.clearValues();

      Formatter2.initCollapsedBorder(this);

      topStyle = this.getBorderStyles().getTop();
      rightStyle = this.getBorderStyles().getRight();
      bottomStyle = this.getBorderStyles().getBottom();
      leftStyle = this.getBorderStyles().getLeft();

      topColor = this.getBorderColors().getTop();
      rightColor = this.getBorderColors().getRight();
      bottomColor = this.getBorderColors().getBottom();
      leftColor = this.getBorderColors().getLeft();

    }
    else
    {
      // In separate-border mode the own-border copies and the halves are discarded.
      borderEdge = null;
      topColor = rightColor = bottomColor = leftColor = null;
      topHalfBorder = rightHalfBorder = leftHalfBorder = bottomHalfBorder = 0;
    }
  }

  /**
   * Calculate .rowGroupSize as function of .rowSpan. The grouping takes place
   * within the containing table section box.
   */
  public void recalculateRowGroupSize()
  {
    // A rowSpan of 1 sets rowGroupSize to 1.
    if (rowSpan>1)
    {
      int sum = 0;

      if (hasPreviousTwin())
      {
        // .rowGroupSize is the full block if this is not the first part.
        if (hasNextTwin())
        {
          // This is an intermediate part.
          setRowGroupSize(getSectionView().getChildCount());
        }
        else
        {
          // This is the bottom-most part.
          // Subtract all real rows filled by this part or the ones in between.
          for (TableCellBox first = (TableCellBox) getFirstTwin();
              first!=null && first!=this;
              first = (TableCellBox) first.getNextTwin())
          {
            int start = first.getRowIndex();
            TableRowBoxView end = (TableRowBoxView) first.getSectionView().getLastChild();
            sum += end.getColumnIndex()-start+1;
            // if a row is used multiple times from this part, it counted
            // multiple times in the difference, but needs to be counted only
            // once
            if (end.hasNextTwin())
              sum--;
          }
          setRowGroupSize(Math.min(rowSpan-sum,
              getSectionView().getChildCount()));
        }
      }
      else if (hasNextTwin())
      {
        // Subtract all rows between the beginning of this part and the bottom
        // of this SectionView.
        int start = getRowIndex();
        TableRowBoxView end = (TableRowBoxView) getSectionView().getLastChild();
        sum += end.getColumnIndex()-start+1;
        setRowGroupSize(Math.min(sum, getSectionView().getChildCount()));
      }
      else
        setRowGroupSize(rowSpan);
    }
    else
      setRowGroupSize(1);
  }

  /**
   * Subtracts padding and used borders from both sides: 120 with 4 padding and 1 border per side
   * leaves 110.
   */
  @Override
  public int computeContentWidth(int availableWidth)
  {
    return  availableWidth -
              paddingEdge.left.width -
              paddingEdge.right.width -
              usedBorderEdge.left.width -
              usedBorderEdge.right.width;
  }

  /**
   * Ranking used only when two widths are equal; unlisted style codes rank 0.
   */
  private static short getBorderStylePriority(short style)
  {
    switch (style)
    {
    case 173:
      return 5;
    case 174:
      return 6;
    case 175:
      return 7;
    case 176:
      return 8;
    case 177:
      return 2;
    case 178:
      return 4;
    case 179:
      return 1;
    case 180:
      return 3;
    default:
      return 0;
    }
  }

  /**
   * Tests run in order: an identical triple lets the candidate win; style 305 wins and style 1
   * loses, checked on the candidate first; then the wider border wins; then the higher style rank;
   * then the larger source rank; and with equal sources, topLeft decides.
   */
  private static final boolean winsBorderConflict(int width1, short style1, short side1, int width2, short style2, short side2, boolean topLeft)
  {
    boolean result;
    if (style1 == style2 && width1 == width2 && side1 == side2) 
      return true;
    if (style1 == 305)
      result = true;
    else if (style2 == 305)
      result = false;
    else if (style1 == 1)
      result = false;
    else if (style2 == 1)
      result = true;
    else
    {
      if (width1>width2)
        result = true;
      else if (width1<width2)
        result = false;
      else // equal
      {
        short priority1 = getBorderStylePriority(style1);
        short priority2 = getBorderStylePriority(style2);

        if (priority1>priority2)
          result = true;
        else if (priority1<priority2)
          result = false;
        // equal
        else
        {
          if (side1 != side2)
            result = (side1 >= side2);
          else
            result = topLeft;
        }
      }
    }
    return result;
  }

  /**
   * Compares the candidate with the current used top border; a win writes the candidate and
   * returns its source rank, a loss keeps the rank returned earlier. topLeft is true here and for
   * left, false for right and bottom.
   */
  private short resolveTopBorder(int width, short style, Color color,
      short side, short sideAbove)
  {
    if (winsBorderConflict(width, style, side,
        usedBorderEdge.top.width, getBorderStyles().getTop(),
        sideAbove, true))
    {
      setTopBorder(width, style, color);
      return side;
    }
    else
      return sideAbove;
  }

  private short resolveRightBorder(int width, short style, Color color,
      short side, short sideRight)
  {
    if (winsBorderConflict(width, style, side,
        usedBorderEdge.right.width, getBorderStyles().getRight(),
        sideRight, false))
    {
      setRightBorder(width, style, color);
      return side;
    }
    else
      return sideRight;
  }

  private short resolveBottomBorder(int width, short style, Color color,
      short side, short sideBelow)
  {
    if (winsBorderConflict(width, style, side,
        usedBorderEdge.bottom.width, getBorderStyles().getBottom(),
        sideBelow, false))
    {
      setBottomBorder(width, style, color);
      return side;
    }
    else
      return sideBelow;
  }

  private short resolveLeftBorder(int width, short style, Color color,
      short side, short sideLeft)
  {
    if (winsBorderConflict(width, style, side,
        usedBorderEdge.left.width, getBorderStyles().getLeft(),
        sideLeft, true))
    {
      setLeftBorder(width, style, color);
      return side;
    }
    else
      return sideLeft;
  }


  /**
   * Each side starts from the cell's own border with rank MAX, then lets the row and, where the
   * cell touches an edge, the row group and table compete. Otherwise the adjacent cell competes.
   * Afterwards half widths are derived from the used edges.
   */
  public void resolveCollapsedBorders()
  {
    BoxView table = getTableView();
    // assure that the style was updated to the current styling specifications
    table.updateStyle();
    TableLayout tdata = table.getTableData();
    if (tdata.isBorderCollapsed())
    {
      TableRowBoxView row = getRowView();
      TableRowGroupBox section = getSectionView();
      boolean isTopEdgeResolved = false;
      boolean isBottomEdgeResolved = false;

      section.updateStyle();
      row.updateStyle();
      this.updateStyle();

      short sideBelow = BORDER_SIDE_MAX;
      short sideLeft = BORDER_SIDE_MAX;
      short sideRight = BORDER_SIDE_MAX;

      // Start with the cell's own top border
      setTopBorder(borderEdge.top.width, topStyle, topColor);
      short sideTop = BORDER_SIDE_MAX;

      // > row
      sideTop = resolveTopBorder(row.getRowBorderEdge().top.width,
          row.getBorderStyles().getTop(), row.getBorderColors().getTop(),
          BORDER_SIDE_CORNER, sideTop);

      // The row group joins only for the first row in the section, and the table only if that row
      // is also first in the table.
      if (row.isFirstRowInSection())
      {
        // > row group
        sideTop = resolveTopBorder(section.getEdge().top.width,
            section.getBorderStyles().getTop(), section.getBorderColors().getTop(),
            BORDER_SIDE_LEFT, sideTop);

        if (row.isFirstRowInTable())
        {
          // > table
          sideTop = resolveTopBorder(tdata.getSavedBorderEdge().top.width,
              tdata.getStartBorderStyle(), table.getBorderColors().getTop(),
              BORDER_SIDE_TOP, sideTop);
          isTopEdgeResolved = true;
        }
      }

      // without the table edge, the cell above takes part in the conflict
      if (!isTopEdgeResolved)
      {
        TableCellBox above = getCellAbove();
        if (above != null)
        {
          sideTop = resolveTopBorder(above.borderEdge.bottom.width,
              above.bottomStyle, above.bottomColor,
              BORDER_SIDE_MAX, sideTop);
        }
      }

      // Do the same procedure for right borders
      setRightBorder(borderEdge.right.width, rightStyle, rightColor);
      sideRight = BORDER_SIDE_MAX;
      // > row
      sideRight = resolveRightBorder(row.getRowBorderEdge().right.width,
          row.getBorderStyles().getRight(), row.getBorderColors().getRight(),
          BORDER_SIDE_CORNER, sideRight);
      // A following inline cell competes when present; only without one, at the end edge, do the
      // table and then the row group compete.
      TableCellBox next = getNextInlineCell();
      if (next != null)
      {
        next.updateStyle();
        sideRight = resolveRightBorder(next.borderEdge.left.width,
            next.leftStyle, next.leftColor,
            BORDER_SIDE_MAX, sideRight);
      }
      else if (isEndEdge())
      {
        // > table
        sideRight = resolveRightBorder(tdata.getSavedBorderEdge().right.width,
            tdata.getEndBorderStyle(), table.getBorderColors().getRight(),
            BORDER_SIDE_TOP, sideRight);
        // > row group
        sideRight = resolveRightBorder(section.getEdge().right.width,
            section.getBorderStyles().getRight(), section.getBorderColors().getRight(),
            BORDER_SIDE_LEFT, sideRight);
      }

      // Do the same procedure for bottom borders
      setBottomBorder(borderEdge.bottom.width, bottomStyle, bottomColor);
      sideBelow = BORDER_SIDE_MAX;
      // > row
      sideBelow = resolveBottomBorder(row.getRowBorderEdge().bottom.width,
          row.getBorderStyles().getBottom(), row.getBorderColors().getBottom(),
          BORDER_SIDE_CORNER, sideBelow);
      // The row group joins when the cell's rows run past the section, and the table only at the
      // table's bottom edge.
      if (isBeyondLastRow())
      {
        // > row group
        sideBelow = resolveBottomBorder(section.getEdge().bottom.width,
            section.getBorderStyles().getBottom(), section.getBorderColors().getBottom(),
            BORDER_SIDE_LEFT, sideBelow);

        if (isBottomEdge())
        {
          // > table
          sideBelow = resolveBottomBorder(tdata.getSavedBorderEdge().bottom.width,
              tdata.getBeforeBorderStyle(), table.getBorderColors().getBottom(),
              BORDER_SIDE_TOP, sideBelow);
          isBottomEdgeResolved = true;
        }
      }

      // without the table edge, the cell below takes part in the conflict
      if (!isBottomEdgeResolved)
      {
        TableCellBox below = getCellBelow();
        if (below != null)
        {
          below.updateStyle();
          sideBelow = resolveBottomBorder(below.borderEdge.top.width,
              below.topStyle, below.topColor,
              BORDER_SIDE_MAX, sideBelow);
        }
      }

      // Do the same procedure for left borders
      setLeftBorder(borderEdge.left.width, leftStyle, leftColor);
      sideLeft = BORDER_SIDE_MAX;
      // > row
      sideLeft = resolveLeftBorder(row.getRowBorderEdge().left.width,
          row.getBorderStyles().getLeft(), row.getBorderColors().getLeft(),
          BORDER_SIDE_CORNER, sideLeft);

      // Mirrors the right side: the previous inline cell competes, or at the start edge, the table
      // and then the row group.
      TableCellBox prev = getPreviousInlineCell();
      if (prev != null)
        sideLeft = resolveLeftBorder(prev.borderEdge.right.width,
            prev.rightStyle, prev.rightColor,
            BORDER_SIDE_MAX, sideLeft);
      else if (isStartEdge())
      {
        // > table
        sideLeft = resolveLeftBorder(tdata.getSavedBorderEdge().left.width,
            tdata.getAfterBorderStyle(), table.getBorderColors().getLeft(),
            BORDER_SIDE_TOP, sideLeft);
        // > row group
        sideLeft = resolveLeftBorder(section.getEdge().left.width,
            section.getBorderStyles().getLeft(), section.getBorderColors().getLeft(),
            BORDER_SIDE_LEFT, sideLeft);
      }
      // Top and left take the floor of half their width; bottom and right add the ceiling of half
      // their own width: top 3, bottom 5 give 1 and 4.
      topHalfBorder = usedBorderEdge.top.width/2;
      bottomHalfBorder = topHalfBorder + usedBorderEdge.bottom.width -
          usedBorderEdge.bottom.width/2;
      leftHalfBorder = usedBorderEdge.left.width/2;
      rightHalfBorder = leftHalfBorder + usedBorderEdge.right.width -
          usedBorderEdge.right.width/2;
    }
  }

  /**
   * Creates the border renderer of this cell.
   * @return BorderRenderer
   */
  @Override
  protected BorderRenderer createBorderBox()
  {
    Edge border = getBorderEdge();
    BorderStyles bs = getBorderStyles();
    BorderColors bc = getBorderColors();

    /*
     * Render table grid if selected.
     */
    if(viewRoot.getShowTableGrid())
    {
      // Copy shared border objects before they are changed.
      boolean cloned = false;
      // Shared border objects are cloned before defaults are written into them.
      if(border.isShared())
      {
        border = (Edge) border.clone();
        cloned = true;
      }
      if(bs.isShared())
      {
        bs = (BorderStyles) bs.clone();
        cloned = true;
      }
      if(bc.isShared())
      {
        bc = (BorderColors) bc.clone();
        cloned = true;
      }

      // Defaults apply only if something was cloned. Then each side with zero width, style code 1
      // or no colour gets the default width, style and colour.
      if(cloned)
      {
        // Overwrite with default values if no border properties are set.
        if((border.top.getWidth() == 0) ||
            (bs.getTop() == 1) ||
            (bc.getTop() == null))
        {
          border.top.setWidth(DEFAULT_GRID_WIDTH);
          bs.setTop(DEFAULT_GRID_STYLE);
          bc.setTop(DEFAULT_GRID_COLOR);
        }
        if((border.right.getWidth() == 0) ||
            (bs.getRight() == 1) ||
            (bc.getRight() == null))
        {
          border.right.setWidth(DEFAULT_GRID_WIDTH);
          bs.setRight(DEFAULT_GRID_STYLE);
          bc.setRight(DEFAULT_GRID_COLOR);
        }
        if((border.bottom.getWidth() == 0) ||
            (bs.getBottom() == 1) ||
            (bc.getBottom() == null))
        {
          border.bottom.setWidth(DEFAULT_GRID_WIDTH);
          bs.setBottom(DEFAULT_GRID_STYLE);
          bc.setBottom(DEFAULT_GRID_COLOR);
        }
        if((border.left.getWidth() == 0) ||
            (bs.getLeft() == 1) ||
            (bc.getLeft() == null))
        {
          border.left.setWidth(DEFAULT_GRID_WIDTH);
          bs.setLeft(DEFAULT_GRID_STYLE);
          bc.setLeft(DEFAULT_GRID_COLOR);
        }
      }
    }

    // Corner radii are passed only in separate-border mode.
    BorderRenderer ret = getViewRoot().getBorderFactory().create(new BorderBoxSpec(
        bounds, border, getPaddingEdge(),
        bs, bc,
        usesSeparateBorders() ? getBorderRadii() : null,
        null,
        false
    ));
    return ret;
  }

  /** {@inheritDoc} */
  @Override
  public Background createBackground()
  {
    // An invisible cell colour falls back to the row's and then the row group's colour; an image
    // source is searched in the same order. No background is created when neither is found.
    Color c = getUsedBackgroundColor();
    if (!ArrowPainter.isVisible(c))
      c = findInheritedBackgroundColor();
    BoxView imageSource = findBackgroundSource();
    if (ArrowPainter.isVisible(c) || imageSource != null) {
      return getViewRoot().getBackgroundFactory().create(this, c,
          getBorder(), imageSource, null);
    }
    return null;
  }

  private Color findInheritedBackgroundColor()
  {
    Color ret = null;
    TableRowBoxView row = getRowView();
    if (row != null)
    {
      ret = row.getUsedBackgroundColor();
      if (ArrowPainter.isVisible(ret))
        return ret;
    }
    TableRowGroupBox section = getSectionView();
    if (section != null)
    {
      ret = section.getUsedBackgroundColor();
      if (ArrowPainter.isVisible(ret))
        return ret;
    }
    return null;
  }

  private BoxView findBackgroundSource()
  {
    if (hasBackgroundImage())
      return this;
    TableRowBoxView row = getRowView();
    if (row != null && row.hasBackgroundImage())
      return row;
    TableRowGroupBox section = getSectionView();
    if (section != null && section.hasBackgroundImage())
      return section;
    return null;
  }

  @Override
  Box createInstance()
  {
    return new TableCellBox(node, viewRoot, pseudoClasses);
  }

  private boolean usesSeparateBorders()
  {
    return !getTableView().getTableData().isBorderCollapsed();
  }

  /**
   * A later twin of a row-spanning cell that holds no children.
   */
  public final boolean isHiddenSpanPart()
  {
    return getRowSpan()>1 && !hasChildren() && hasPreviousTwin();
  }

  public final boolean isTrailingSpanPart()
  {
    // Like a hidden part, but its row has no previous twin.
    return getRowSpan()>1 && !hasChildren() && hasPreviousTwin() &&
    !getParent().hasPreviousTwin();
  }

  /**
   * Orders positions by value divided by the owning cell's column span: 3 in a cell spanning 2
   * gives 1.5. compareTo casts its argument to CellPosition.
   */
  public final class CellPosition implements Comparable
  {
    private final int value;

    public CellPosition(int value)
    {
      this.value = value;
    }

    public float getNormalizedPosition()
    {
      return (float)value / columnSpan;
    }

    @Override
    public int compareTo(Object o)
    {
      float thisPos = getNormalizedPosition();
      float othersPos = ((CellPosition)o).getNormalizedPosition();
      if (thisPos == othersPos)
        return 0;
      else
        return (thisPos - othersPos > 0 ? 1 : -1);
    }

    public TableCellBox getCell()
    {
      return TableCellBox.this;
    }

    /**
     * Returns the position value as passed to the constructor.
     * @return int
     */
    public int getRawValue()
    {
      return value;
    }
  }
}
