/*
 * Lays out and borders one table cell. It reads its row and column spans from computed properties,
 * sizes its box by summing the widths of the matrix columns and the heights of the rows it covers,
 * and offsets its content vertically inside that box. It finds neighbours through its parent row,
 * the row group above that, the table formatter above the group, and the formatter's column
 * matrix. In the collapsing-border model, updateBoxStyle saves the cell's own border widths,
 * styles and colors; resolveBorderStyles must run afterwards to let the row, group, table and
 * adjacent cells compete for each edge. That step also sets the collapsed insets and size shares
 * that computeSize, computeColumnSpace and the width and height getters later read.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.border.Border;
import com.dallator.xml.core.view.css.border.BorderDescriptor;
import com.dallator.xml.core.view.css.border.Colors;
import com.dallator.xml.core.view.css.border.Styles;
import com.dallator.xml.core.view.css.table.TableMatrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

public class TableCellBoxView
  extends BoxView
{
  //
  // CLASS VARIABLES
  //
  private static int defaultGridBorderWidth = 1;
  /**
   * Style code, with the width and color around it, that computeBorder puts on cell edges the
   * table grid display fills in.
   */
  private static short defaultGridBorderStyle = 168;
  private static Color defaultGridBorderColor = new Color(208, 208, 208);
  /**
   * Priority ranks; resolveBorderStyles builds its cell, row, group and table ranks from these and
   * starts each edge's running rank at PRIORITY_DOUBLE.
   */
  private static final short PRIORITY_NONE = 0,
      PRIORITY_HIDDEN = 1,
      PRIORITY_DOTTED = 2,
      PRIORITY_DASHED = 3,
      PRIORITY_SOLID = 4,
      PRIORITY_DOUBLE = 5;

  //
  // INSTANCE VARIABLES
  //
  private CSSValueImpl verticalAlignValue;
  /**
   * In the collapsing model, holds the border widths the cell computed for itself, swapped out of
   * borderEdge in updateBoxStyle; neighbouring cells read it when resolving shared edges. Null in
   * the separate model.
   */
  private Edge collapsedBorderEdge;
  int columnNumber;
  int columnSpan = 1;
  private int rowSpan = 1;
  /**
   * Number of rows the cell covers in its current row group; it differs from rowSpan when the cell
   * is split into copies (see updateUsedRowSpan).
   */
  private int usedRowSpan = rowSpan;
  /**
   * Collapsed-border insets and size shares, set at the end of resolveBorderStyles and zeroed by
   * updateBoxStyle in the separate model.
   */
  int collapsedTopInset;
  int collapsedLeftInset;
  int collapsedWidth;
  int collapsedHeight;
  /**
   * The cell's own border colors and styles, saved before conflict resolution so that neighbours
   * compare against these values rather than against resolved ones.
   */
  Color borderTopColor;
  Color borderRightColor;
  Color borderBottomColor;
  Color borderLeftColor;
  short borderTopStyle;
  short borderRightStyle;
  short borderBottomStyle;
  short borderLeftStyle;
  /**
   * True when the laid-out box height minus the surrounding area equals the specified height;
   * recomputed in computeClipEdges.
   */
  private boolean heightAsDefined = false;


  public TableCellBoxView(Node element, ViewRoot viewRoot, PseudoClassCombination elementCombination)
  {
    super(element, viewRoot, elementCombination);
  }

  public final boolean isTableCellBoxView()
  {
    return true;
  }

  public boolean isBlockBoxView()
  {
    return true;
  }

  public short getBoxViewType()
  {
    return 6;
  }

  boolean isFloatedBeforeContent()
  {
    return false;
  }

  boolean hasVisibleBorders()
  {
    // Borders are drawn when collapsing borders apply or the view root shows the table grid,
    // whatever the cell's own style says.
    return getTableFormatter().isCollapsingBordersModel() || getViewRoot().getShowTableGrid();
  }

  private final boolean isLeftToRight()
  {
    return getTableFormatter().getView().isLeftToRightDirection();
  }

  public final TableRowBoxView getRow()
  {
    // The cast fails unless the cell's parent is a row view.
    return (TableRowBoxView)getParent();
  }

  public final int getRowNumber()
  {
    if (getRow() != null)
    {
      return getRow().getRowNumber();
    }
    return -1;
  }

  final TableRowGroupBoxView getRowGroup()
  {
    if (getParent() != null)
    {
      return (TableRowGroupBoxView)getParent().getParent();
    }
    return null;
  }

  public final TableFormatter getTableFormatter()
  {
    if (getRowGroup() != null && getRowGroup().getParent() != null)
    {
      // The formatter comes from the view three levels up (cell, row, row group, table); null if
      // that chain is not complete.
      return (TableFormatter)getParent().getParent().getParent().getFormatter();
    }
    return null;
  }

  final TableMatrix.Column getMatrixColumn()
  {
    return getTableFormatter().getMatrix().getColumn(getColumnNumber());
  }

  public final int getNextColumnNumber()
  {
    // Column index just past this cell's span; for example, column 2 with span 3 gives 5.
    return getColumnNumber() + columnSpan;
  }

  public final int getNextRowNumber()
  {
    if (getRow() != null)
    {
    }
    // Uses usedRowSpan, not rowSpan, so a split cell points to the row just after its part in the
    // current group.
    return getRowNumber() + usedRowSpan;
  }

  final int getAdjacentRowNumber(boolean isAbove)
  {
    // The row above the cell, or the first row below its used span.
    return isAbove ? getRowNumber() - 1 : getNextRowNumber();
  }

  public final int getColumnSpan()
  {
    return columnSpan;
  }

  public final int getRowSpan()
  {
    return rowSpan;
  }

  public void setUsedRowSpan(int aUsedRowSpan)
  {
    usedRowSpan = aUsedRowSpan;
  }

  public final int getUsedRowSpan()
  {
    return usedRowSpan;
  }


  public final int getColumnNumber()
  {
    return columnNumber;
  }

  public void setColumnNumber(int number)
  {
    columnNumber = number;
  }

  /**
   * Returns the share of the collapsed left and right borders that is
   * counted in this cell's width.
   */
  public int getCollapsedWidth()
  {
    return collapsedWidth;
  }

  /**
   * Returns the share of the collapsed top and bottom borders that is
   * counted in this cell's height.
   */
  public int getCollapsedHeight()
  {
    return collapsedHeight;
  }

  final boolean isFirstColumn()
  {
    assert getColumnNumber() >= 0;
    // Column numbers start at 0.
    return getColumnNumber() <= 0;
  }

  final boolean isLastColumn()
  {
    if (getRow() != null)
    {
      assert getColumnNumber() <= getRow().getNumberOfColumns();
      // With 4 columns, a cell at column 2 spanning 2 reaches 4 and is therefore last; a cell with
      // no row is never last.
      return getNextColumnNumber() >= getRow().getNumberOfColumns();
    }
    return false;
  }

  private final boolean isEdgeColumn(boolean atStart)
  {
    return atStart ? isFirstColumn() : isLastColumn();
  }

  final boolean isStartEdge()
  {
    // In left-to-right tables the start edge is the first column; in right-to-left tables it is
    // the last column.
    return isEdgeColumn(isLeftToRight());
  }

  final boolean isEndEdge()
  {
    return isEdgeColumn(!isLeftToRight());
  }

  final boolean hasNextRow()
  {
    // True when the used span runs past the group's last row; for example, row 3 with used span 2
    // in a group ending at row 4 gives 5 > 4.
    return getNextRowNumber() > getRowGroup().getLastRow().getRowNumber();
  }

  final boolean isLastRowOfTable()
  {
    // Only cells whose span leaves their group qualify. Such a cell is last when the table's last
    // group has no last row, when the cell sits in that row, or when its span runs past it.
    if (!hasNextRow())
      return false;
    final TableRowBoxView lastRowOfTable = (TableRowBoxView)getTableFormatter().getLastGroup().getLastChild();
    return lastRowOfTable == null || getRow() == lastRowOfTable || getNextRowNumber() > lastRowOfTable.getRowNumber();
  }

  final TableCellBoxView getCellAbove()
  {
    // Looks up the cell of the same matrix column one row above this cell's own row.
    return getMatrixColumn().getCell(getRowNumber() - 1);
  }

  final TableCellBoxView getCellBelow()
  {
    // The cell below starts just after the used span, not the declared span.
    return getMatrixColumn().getCell(getRowNumber() + usedRowSpan);
  }

  private final TableCellBoxView getPreviousCellInRow()
  {
    return getRow().getCell(getColumnNumber() - 1);
  }

  private final TableCellBoxView getCellAfterSpan()
  {
    // Lookup by column index; the following cell starts at column plus span, so a cell at column 1
    // with span 2 looks up column 3.
    return getRow().getCell(getColumnNumber() + columnSpan);
  }

  private final TableCellBoxView getAdjacentCell(boolean next)
  {
    return next ? getCellAfterSpan() : getPreviousCellInRow();
  }

  final TableCellBoxView getPreviousCellInDirection()
  {
    // In right-to-left tables the visually previous cell is the one after the span, so the logical
    // direction is flipped.
    return getAdjacentCell(!isLeftToRight());
  }

  final TableCellBoxView getNextCellInDirection()
  {
    return getAdjacentCell(isLeftToRight());
  }

  public final TableCellBoxView getNextCellInRow()
  {
    // Unlike the direction-based lookups, this returns the next sibling view in the row, whatever
    // its column.
    return (TableCellBoxView)getNextSibling();
  }

  boolean usesVerticalAlignment()
  {
    // Refreshes the style first so that verticalAlignValue is set before it is read.
    updateStyle();
    switch (verticalAlignValue.getNumericalStringValue())
    {
      case 0:
        // only a length or percentage counts here
        if (!verticalAlignValue.isLengthOrPercentage())
        {
          break;
        }
        return true;
      // These codes, and any length or percentage, are the same ones that select baseline-relative
      // offsetting in computeVerticalOffset.
      case 352:
      case 353:
      case 354:
      case 355:
      case 357:
        return true;
    }

    return false;
  }

  private int getRoundedComputedInt(String property)
  {
    // Reads the raw declaration as a number and rounds it. A missing declaration, a result below
    // 1, or a value that cannot be read as a number all give 1; for example, 2.6 gives 3, and 0.4
    // rounds to 0 and becomes 1.
    NonOMProperty rowSpanValue = (NonOMProperty)getComputedStyle().getPropertyDeclarationRaw(property);
    if (rowSpanValue != null)
    {
      try
      {
        // getFloatValue throws DOMException when the value cannot be given as a number; the empty
        // catch falls through to the default of 1.
        int rowSpanNumber = Math.round(rowSpanValue.getValue().getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
        if (rowSpanNumber < 1)
        {
          return 1;
        }
        else
        {
          return rowSpanNumber;
        }
      }
      catch (DOMException e)
      {
      }
    }
    return 1;
  }

  int computeVerticalOffset()
  {
    int verticalOffset = 0;

    switch (verticalAlignValue.getNumericalStringValue())
    {
      case 0:
        // only a length or percentage is aligned like the baseline
        if (!verticalAlignValue.isLengthOrPercentage())
        {
          break;
        }
        // fall through
      case 352:
      case 353:
      case 354:
      case 355:
      case 357:
        // Moves the cell's baseline down to the row's baseline.
        verticalOffset = getRow().getBaseline() - getBaseline();
        break;

      case 158:
        // Code 158 puts all free vertical space above the content; for example, height 100,
        // surround 10 and content 50 give 40. Code 356 below takes half of that, 20.
        verticalOffset = boxRectangle.height - surroundHeight - formatter.getContentBounds().height;
        break;

      case 356:
        verticalOffset = (boxRectangle.height - surroundHeight - formatter.getContentBounds().height) / 2;
        break;

      default:
        verticalOffset = 0;
    }

    // Negative offsets, such as content taller than the box or a cell baseline below the row's,
    // are clamped to 0.
    return Math.max(verticalOffset, 0);
  }

  public boolean isHeightAsDefined()
  {
    return heightAsDefined;
  }

  void updateBoxStyle()
  {
    super.updateBoxStyle();
    // The spans are read after the superclass style update; usedRowSpan is derived from rowSpan,
    // so it is updated after it.
    rowSpan = getRoundedComputedInt("-ro-rowspan");
    columnSpan = getRoundedComputedInt("-ro-columnspan");
    updateUsedRowSpan();

    // Cells have no margins, so the margin edge is zeroed on every update.
    marginEdge.setZero();
    verticalAlignValue = getCSSValue("vertical-align");

    final TableFormatter tableFormatter = getTableFormatter();

    // update border-related fields
    if (tableFormatter.isCollapsingBordersModel())
    {
      // keep the computed border edge in collapsedBorderEdge and start over with a reset one
      if (collapsedBorderEdge == null)
      {
        // The first collapsing update needs a spare edge to swap with.
        collapsedBorderEdge = new Edge((short) 0);
      }
      // After the swap, collapsedBorderEdge holds the widths the superclass just computed, and
      // borderEdge is a reset edge that resolveBorderStyles fills with the winning widths. The two
      // objects alternate on each update, so no new edge is allocated.
      final Edge swapEdge = collapsedBorderEdge;
      collapsedBorderEdge = borderEdge;
      borderEdge = swapEdge;
      borderEdge.reset();

      // The styles and colors below are captured after normalizeBorderStyles has run on this cell.
      TableFormatter.normalizeBorderStyles(this);
      // keep the cell's own border styles and colors for resolving conflicts with neighbours
      borderTopStyle = (getBorderStyles().getTopStyle());
      borderRightStyle = getBorderStyles().getRightStyle();
      borderBottomStyle = getBorderStyles().getBottomStyle();
      borderLeftStyle = getBorderStyles().getLeftStyle();

      borderTopColor = getBorderColors().getTopColor();
      borderRightColor = getBorderColors().getRightColor();
      borderBottomColor = getBorderColors().getBottomColor();
      borderLeftColor = getBorderColors().getLeftColor();
    }
    else
    {
      // In the separate model none of the collapsing state applies; zero shares keep the width,
      // height and column-space computations from adding border portions.
      collapsedBorderEdge = null;
      borderTopColor = null;
      borderRightColor = null;
      borderBottomColor = null;
      borderLeftColor = null;
      collapsedTopInset = 0;
      collapsedLeftInset = 0;
      collapsedWidth = 0;
      collapsedHeight = 0;
    }
  }

  public void updateUsedRowSpan()
  {
    // Spans of 1 or less need no split handling.
    if (rowSpan <= 1)
    {
      setUsedRowSpan(rowSpan);
      return;
    }

    int lengthOfSplitCell = 0;
    // A middle copy, with split copies both before and after it, covers every row of its group.
    if (hasPreviousTwin())
    {
      if (hasNextTwin())
      {
        // update to number of rows in row group
        setUsedRowSpan(getRowGroup().getChildCount());
      }
      else
      {
        // For the last copy, walks the earlier copies from the first one and adds the rows each
        // covered, from its row to its group's last row. A group-ending row that continues in a
        // copy is counted once, so one is subtracted. Example: span 5 and one earlier copy
        // covering rows 3 to 4 use 2 rows, leaving 3, capped at this group's row count.
        for (TableCellBoxView cellBox = (TableCellBoxView)getFirstTwin(); cellBox != null && cellBox != this; cellBox = (TableCellBoxView)cellBox.getNextTwin())
        {
          int rowNumber = cellBox.getRowNumber();
          TableRowBoxView lastRow = (TableRowBoxView)cellBox.getRowGroup().getLastChild();
          lengthOfSplitCell += (lastRow.getRowNumber() - rowNumber) + 1;
          if (lastRow.hasNextTwin())
            lengthOfSplitCell--;
        }
        setUsedRowSpan(Math.min(rowSpan - lengthOfSplitCell, getRowGroup().getChildCount()));
      }
    }
    else if (hasNextTwin())
    {
      int rowNumber = getRowNumber();
      // For the first copy, covers from its row to the end of its group; for example, row 2 in a
      // group ending at row 4 gives 3, capped by the group's child count.
      setUsedRowSpan(Math.min((((TableRowBoxView)getRowGroup().getLastChild()).getRowNumber() - rowNumber) + 1, getRowGroup().getChildCount()));
    }
    else
    {
      // A cell that is not split uses its full declared span.
      setUsedRowSpan(rowSpan);
    }
  }

  public void relayout(int invalidation)
  {
    // The request is passed to the row unchanged, so the row is laid out again rather than this
    // cell alone.
    getParent().relayout(invalidation);
  }

  public int computeColumnSpace()
  {
    // An auto width asks for no column space.
    if (widthProperty.isAuto())
    {
      return 0;
    }
    else
    {
      // Outer width minus the collapsed share; for example, width 100, borders 2 and 2, and
      // padding 5 and 5 give 114, and a share of 2 leaves 112.
      final int separateTotalWidth =  widthProperty.pixel +
        borderEdge.left.pixel + paddingEdge.left.pixel + paddingEdge.right.pixel + borderEdge.right.pixel;
      return separateTotalWidth - collapsedWidth;
    }
  }

  public void computeSize()
  {
    TableFormatter tableFormatter = getTableFormatter();

    // Width is set first. computeCellHeight already sets the height and the content rectangle, and
    // the repeat below refreshes the border bounds with the final width.
    boxRectangle.width = computeCellWidth(tableFormatter);
    boxRectangle.height = computeCellHeight(tableFormatter);
    // Derives borderBounds from the box rectangle through the zeroed margin edge.
    marginEdge.getContentRectangle(boxRectangle, borderBounds);
    // get the inner height after setting the border box height
    computeContentSize();
  }

  private int computeCellWidth(TableFormatter tableFormatter)
  {
    // Starts with the collapsed share plus the spacing between spanned columns, then adds each
    // spanned column's width. Example: span 3, spacing 2, columns 50, 60 and 70, and share 1 give
    // 1 + 4 + 180 = 185. The loop stops early if a column is missing from the matrix.
    int cellWidth = collapsedWidth + (columnSpan - 1) * tableFormatter.getHorizontalBorderSpacing();
    int columnInSpan = 0;
    TableMatrix.Column column = tableFormatter.getMatrix().getColumn(columnNumber);
    assert columnInSpan < columnSpan;
    while (column != null)
    {
      assert column.getWidth() != null;
      cellWidth += column.getWidth().pixel;
      if (++columnInSpan >= columnSpan)
        break;
      column = tableFormatter.getMatrix().getColumn(columnNumber + columnInSpan);
    }
    return cellWidth;
  }

  private int computeCellHeight(TableFormatter tableFormatter)
  {
    // Adds each covered row's height, plus vertical spacing between rows. It stops after the used
    // span, at the last row, or when the next row's group has this cell's group as its previous
    // copy. Example: used span 2, rows 30 and 40, spacing 3 and share 1 give 74.
    int cellHeight = collapsedHeight;
    TableRowBoxView row = getRow();
    int rowInSpanNumber = 0;
    int numberOfRows = usedRowSpan;
    TableRowGroupBoxView rowGroup = getRowGroup();
    while (rowInSpanNumber < numberOfRows && row != null)
    {
      cellHeight += row.getHeight();
      row = row.getNextRow();
      if (row != null)
      {
        if (row.getParent().getPreviousTwin() == rowGroup)
          break;
        if ((numberOfRows - rowInSpanNumber) > 1)
          cellHeight += tableFormatter.getVerticalBorderSpacing();
      }
      rowInSpanNumber++;
    }
    // The height is stored before computeContentSize so that the content metrics match it.
    boxRectangle.height = cellHeight;
    // tell inner dimension
    marginEdge.getContentRectangle(boxRectangle, borderBounds);
    computeContentSize();
    return cellHeight;
  }

  int removeBorderWidths(int borderWidth)
  {
    // Turns an outer width into a content width by removing both paddings and both borders.
    return borderWidth - paddingEdge.left.pixel - paddingEdge.right.pixel - borderEdge.left.pixel - borderEdge.right.pixel;
  }

  void computeClipEdges()
  {
    super.computeClipEdges();
    // The height flag is refreshed each time clip edges are recomputed, after layout has set the
    // box height.
    updateHeightAsDefined();
  }

  private void updateHeightAsDefined()
  {
    LengthProperty heightProperty = getHeightComputedValue();
    if (heightProperty.isAuto())
    {
      heightAsDefined = false;
    }
    else
    {
      // Exact pixel equality; for example, a box of 120 with 20 of border and padding matches a
      // specified height of 100.
      heightAsDefined = (boxRectangle.height - getSurroundingAreaHeight()) == heightProperty.getPixel();
    }
  }

  private static short getStylePriority(short style)
  {
    // Ranks border style codes for tie breaking at equal width, with higher ranks winning and
    // unknown codes ranking 0. Codes 167 to 170 rank above codes 171 to 174.
    switch (style)
    {
      case 167:
        return 5;

      case 168:
        return 6;

      case 169:
        return 7;

      case 170:
        return 8;

      case 171:
        return 2;

      case 172:
        return 4;

      case 173:
        return 1;

      case 174:
        return 3;
    }
    return 0;
  }

  /**
   * @param firstPrevails The priority of the first wins over the second one, if both are equal. This parameter
   * corresponds to the position in the matrix.
   */
  private final static boolean winsBorderConflict(int style1Width, short style1Value, short style1Priority,
                                                  int style2Width, short style2Value, short style2Priority,
                                                  boolean firstPrevails)
  {
    // Checks run in a fixed order. Identical borders go to the first. Code 295 then always wins
    // and code 1 always loses; because 295 is tested first, 295 beats 1. After that the wider
    // border wins, then the higher style rank, then the higher caller priority, and a full tie
    // goes by firstPrevails.
    if (style1Value == style2Value && style1Width == style2Width && style1Priority == style2Priority)
    {
      return true;
    }

    if (style1Value == 295)
    {
      return true;
    }
    else if (style2Value == 295)
    {
      return false;
    }

    if (style1Value == 1)
    {
      return false;
    }
    else if (style2Value == 1)
    {
      return true;
    }
    // the wider border wins
    if (style1Width > style2Width)
    {
      return true;
    }
    else if (style1Width < style2Width)
    {
      return false;
    }

    // from here on, both have equal width
    short style1ValuePriority = getStylePriority(style1Value);
    short style2ValuePriority = getStylePriority(style2Value);

    if (style1ValuePriority > style2ValuePriority)
    {
      return true;
    }
    else if (style1ValuePriority < style2ValuePriority)
    {
      return false;
    }

    // still not decided...
    if (style1Priority != style2Priority)
    {
      // Here the priorities differ, so the higher one decides.
      return style1Priority >= style2Priority;
    }
    else
    {
      return firstPrevails;
    }
  }

  private short resolveTopBorderStyle(int aBorderWidth, short aBorderStyle, Color aBorderColor, short aRowBorderStyle, short relativePriority)
  {
    // The candidate border is passed first and the currently used top border second. On a win the
    // candidate becomes the used top border and its priority is returned as the new running
    // priority; otherwise the running priority is kept. Top and left favour the candidate on a
    // full tie, while right and bottom favour the border already in place.
    if (winsBorderConflict(aBorderWidth, aBorderStyle, aRowBorderStyle,
                           borderEdge.top.pixel, getBorderStyles().getTopStyle(), relativePriority, true))
    {
			setUsedBorderTopStyle(aBorderWidth, aBorderStyle, aBorderColor);
      return aRowBorderStyle;
    }
    return relativePriority;
  }

  private short resolveRightBorderStyle(int aBorderWidth, short aBorderStyle, Color aBorderColor, short aRowBorderStyle, short relativePriority)
  {
    if (winsBorderConflict(aBorderWidth, aBorderStyle, aRowBorderStyle,
                           borderEdge.right.pixel, getBorderStyles().getRightStyle(), relativePriority, false))
    {
			setUsedBorderRightStyle(aBorderWidth, aBorderStyle, aBorderColor);
      return aRowBorderStyle;
    }
    return relativePriority;
  }

  private short resolveBottomBorderStyle(int aBorderWidth, short aBorderStyle, Color aBorderColor, short aRowBorderStyle, short relativePriority)
  {
    if (winsBorderConflict(aBorderWidth, aBorderStyle, aRowBorderStyle,
                           borderEdge.bottom.pixel, getBorderStyles().getBottomStyle(), relativePriority, false))
    {
			setUsedBorderBottomStyle(aBorderWidth, aBorderStyle, aBorderColor);
      return aRowBorderStyle;
    }
    return relativePriority;
  }

  private short resolveLeftBorderStyle(int aBorderWidth, short aBorderStyle, Color aBorderColor, short aRowBorderStyle, short relativePriority)
  {
    if (winsBorderConflict(aBorderWidth, aBorderStyle, aRowBorderStyle,
                           borderEdge.left.pixel, getBorderStyles().getLeftStyle(), relativePriority, true))
    {
			setUsedBorderLeftStyle(aBorderWidth, aBorderStyle, aBorderColor);
      return aRowBorderStyle;
    }
    return relativePriority;
  }

  /**
   * Computes the effective border style to be used for the collapsing border model.
   */
  public void resolveBorderStyles()
  {
    boolean isEdgeExposed;
    final TableFormatter tableFormatter = getTableFormatter();
    // The table view's style is refreshed before isCollapsingBordersModel is read.
    tableFormatter.getView().updateStyle();
    if (tableFormatter.isCollapsingBordersModel())
    {
      final TableRowBoxView row = getRow();
      final TableRowGroupBoxView rowGroup = getRowGroup();
      // On ties between equally wide, equally styled borders, cells outrank rows, rows outrank
      // groups and groups outrank the table.
      final short CELL_PRIORITY = PRIORITY_SOLID + 1,
          ROW_PRIORITY = CELL_PRIORITY - 1,
          GROUP_PRIORITY = PRIORITY_DASHED,
          TABLE_PRIORITY = PRIORITY_NONE;

      // update table row and group, too
      rowGroup.updateStyle();
      // Row and group styles are refreshed so their collapsed edges, styles and colors are current
      // before they compete.
      row.updateStyle();
      updateStyle();

      isEdgeExposed = false;
      short shortestTopStyle = PRIORITY_DOUBLE;
      // Each edge starts from the cell's own saved border; then the row, and at outer edges the
      // group and table, compete for it.
      setUsedBorderTopStyle(collapsedBorderEdge.top.pixel, borderTopStyle, borderTopColor);
      shortestTopStyle = resolveTopBorderStyle(row.collapsedEdge.top.pixel, row.getBorderStyles().getTopStyle(), row.getBorderColors().getTopColor(), ROW_PRIORITY, shortestTopStyle);
      // The group's top border counts only for its first row and the table's only for the table's
      // first row; an exposed top edge skips the cell above.
      if (row.isFirstInGroup())
      {
        shortestTopStyle = resolveTopBorderStyle(rowGroup.collapsedEdge.top.pixel, rowGroup.getBorderStyles().getTopStyle(), rowGroup.getBorderColors().getTopColor(), GROUP_PRIORITY, shortestTopStyle);
        if (row.isFirstRowInTable())
        {
          shortestTopStyle = resolveTopBorderStyle(tableFormatter.getBorderValue2().top.pixel, tableFormatter.getTopBorderStyle(), tableFormatter.getView().getBorderColors().getTopColor(), TABLE_PRIORITY, shortestTopStyle);
          isEdgeExposed = true;
        }
      }
      if (!isEdgeExposed)
      {
        TableCellBoxView aboveCell = getCellAbove();
        if (aboveCell != null)
        {
          // neighbor border edge
          resolveTopBorderStyle(aboveCell.collapsedBorderEdge.bottom.pixel, aboveCell.borderBottomStyle, aboveCell.borderBottomColor, CELL_PRIORITY, shortestTopStyle);
        }
      }

      short shortestRightStyle = PRIORITY_DOUBLE;
      isEdgeExposed = false;
      setUsedBorderRightStyle(collapsedBorderEdge.right.pixel, borderRightStyle, borderRightColor);
      shortestRightStyle = resolveRightBorderStyle(row.collapsedEdge.right.pixel, row.getBorderStyles().getRightStyle(), row.getBorderColors().getRightColor(), ROW_PRIORITY, shortestRightStyle);
      {
        // The cell next in reading direction competes for the right edge. If there is none, the
        // edge counts as exposed only when this cell is at the end column.
        TableCellBoxView cellInDirection = getNextCellInDirection();
        if (cellInDirection != null)
        {
          cellInDirection.updateStyle();
          shortestRightStyle = resolveRightBorderStyle(cellInDirection.collapsedBorderEdge.left.pixel, cellInDirection.borderLeftStyle, cellInDirection.borderLeftColor, CELL_PRIORITY, shortestRightStyle);
        } else if (isEndEdge())
        {
          isEdgeExposed = true;
        }
      }
      if (isEdgeExposed)
      {
        // At an exposed right edge, the table border and then the group border compete.
        shortestRightStyle = resolveRightBorderStyle(tableFormatter.getBorderValue2().right.pixel, tableFormatter.getRightBorderStyle(), tableFormatter.getView().getBorderColors().getRightColor(), TABLE_PRIORITY, shortestRightStyle);
        shortestRightStyle = resolveRightBorderStyle(rowGroup.collapsedEdge.right.pixel, rowGroup.getBorderStyles().getRightStyle(), rowGroup.getBorderColors().getRightColor(), GROUP_PRIORITY, shortestRightStyle);
      }

      short shortestBottomStyle = PRIORITY_DOUBLE;
      isEdgeExposed = false;
      setUsedBorderBottomStyle(collapsedBorderEdge.bottom.pixel, borderBottomStyle, borderBottomColor);
      shortestBottomStyle = resolveBottomBorderStyle(row.collapsedEdge.bottom.pixel, row.getBorderStyles().getBottomStyle(), row.getBorderColors().getBottomColor(), ROW_PRIORITY, shortestBottomStyle);
      // The group and table bottom borders compete only when the span leaves the group, and the
      // table's only in the table's last row.
      if (hasNextRow())
      {
        shortestBottomStyle = resolveBottomBorderStyle(rowGroup.collapsedEdge.bottom.pixel, rowGroup.getBorderStyles().getBottomStyle(), rowGroup.getBorderColors().getBottomColor(), GROUP_PRIORITY, shortestBottomStyle);
        if (isLastRowOfTable())
        {
          shortestBottomStyle = resolveBottomBorderStyle(tableFormatter.getBorderValue2().bottom.pixel, tableFormatter.getBottomBorderStyle(), tableFormatter.getView().getBorderColors().getBottomColor(), TABLE_PRIORITY, shortestBottomStyle);
          isEdgeExposed = true;
        }
      }
      if (!isEdgeExposed)
      {
        final TableCellBoxView otherCell = getCellBelow();
        if (otherCell != null)
        {
          otherCell.updateStyle();
          shortestBottomStyle = resolveBottomBorderStyle(otherCell.collapsedBorderEdge.top.pixel, otherCell.borderTopStyle, otherCell.borderTopColor, CELL_PRIORITY, shortestBottomStyle);
        }
      }

      short shortestLeftStyle = PRIORITY_DOUBLE;
      isEdgeExposed = false;
      setUsedBorderLeftStyle(collapsedBorderEdge.left.pixel, borderLeftStyle, borderLeftColor);
      shortestLeftStyle = resolveLeftBorderStyle(row.collapsedEdge.left.pixel, row.getBorderStyles().getLeftStyle(), row.getBorderColors().getLeftColor(), ROW_PRIORITY, shortestLeftStyle);
      // The cell before this one in reading direction competes for the left edge; with no such
      // cell, the table and group borders compete at the start column.
      final TableCellBoxView cellBefore = getPreviousCellInDirection();
      if (cellBefore != null)
      {
        shortestLeftStyle = resolveLeftBorderStyle(cellBefore.collapsedBorderEdge.right.pixel, cellBefore.borderRightStyle, cellBefore.borderRightColor, CELL_PRIORITY, shortestLeftStyle);
      }
      else if (isStartEdge())
      {
        isEdgeExposed = true;
      }
      if (isEdgeExposed)
      {
        shortestLeftStyle = resolveLeftBorderStyle(tableFormatter.getBorderValue2().left.pixel, tableFormatter.getLeftBorderStyle(), tableFormatter.getView().getBorderColors().getLeftColor(), TABLE_PRIORITY, shortestLeftStyle);
        shortestLeftStyle = resolveLeftBorderStyle(rowGroup.collapsedEdge.left.pixel, rowGroup.getBorderStyles().getLeftStyle(), rowGroup.getBorderColors().getLeftColor(), GROUP_PRIORITY, shortestLeftStyle);
      }
      // Each shared border is split between the two cells beside it. This cell keeps half of its
      // top and left widths, rounded down, as insets, and the rest of its bottom and right widths,
      // rounded up, in its size shares. Example: top 3 and bottom 5 give inset 1 and height share
      // 1 + 5 - 2 = 4.
      collapsedTopInset = borderEdge.top.pixel / 2;
      collapsedHeight = collapsedTopInset + borderEdge.bottom.pixel - (borderEdge.bottom.pixel / 2);

      collapsedLeftInset = borderEdge.left.pixel / 2;
      collapsedWidth = collapsedLeftInset + borderEdge.right.pixel - (borderEdge.right.pixel / 2);
    }
  }

	/**
	 * With the table grid shown, any edge whose width is 0, whose style is code 1 or whose color
	 * is null gets the default grid width, style and color, and the other edges keep their values.
	 * Edits are made on clones, so the cell's stored edge, styles and colors are left unchanged.
	 */
	protected Border computeBorder()
  {
    Edge borderEdge = getBorderEdge();
    Styles borderStyles = getBorderStyles();
    Colors borderColors = getBorderColors();

    if (getViewRoot().getShowTableGrid())
    {
      boolean isModified = false;
      if (borderEdge.containsEmptyWidth())
      {
        borderEdge = (Edge)borderEdge.clone();
        isModified = true;
      }
      if (borderStyles.containsDisabledStyle())
      {
        borderStyles = (Styles)borderStyles.clone();
        isModified = true;
      }
      if (borderColors.containsDisabledColor())
      {
        borderColors = (Colors)borderColors.clone();
        isModified = true;
      }

      if (isModified)
      {
        borderEdge = (Edge)getBorderEdge().clone();
        borderStyles = (Styles)getBorderStyles().clone();
        borderColors = (Colors)getBorderColors().clone();
        if (borderEdge.top.getPixel() == 0 || borderStyles.getTopStyle() == 1 || borderColors.getTopColor() == null)
        {
          borderEdge.top.setPixel(defaultGridBorderWidth);
          borderStyles.setTopStyle(defaultGridBorderStyle);
          borderColors.setTopColor(defaultGridBorderColor);
        }
        if (borderEdge.right.getPixel() == 0 || borderStyles.getRightStyle() == 1 || borderColors.getRightColor() == null)
        {
          borderEdge.right.setPixel(defaultGridBorderWidth);
          borderStyles.setRightStyle(defaultGridBorderStyle);
          borderColors.setRightColor(defaultGridBorderColor);
        }
        if (borderEdge.bottom.getPixel() == 0 || borderStyles.getBottomStyle() == 1 || borderColors.getBottomColor() == null)
        {
          borderEdge.bottom.setPixel(defaultGridBorderWidth);
          borderStyles.setBottomStyle(defaultGridBorderStyle);
          borderColors.setBottomColor(defaultGridBorderColor);
        }
        if (borderEdge.left.getPixel() == 0 || borderStyles.getLeftStyle() == 1 || borderColors.getLeftColor() == null)
        {
          borderEdge.left.setPixel(defaultGridBorderWidth);
          borderStyles.setLeftStyle(defaultGridBorderStyle);
          borderColors.setLeftColor(defaultGridBorderColor);
        }
      }
    }
    // Border radii are passed only in the separate-borders model.
    return getViewRoot().getBorderFactory().create(
      new BorderDescriptor(borderBounds, borderEdge, borderStyles, borderColors, usesSeparateBorders() ? getBorderRadii() : null, null, false)
    );
  }

  void paintBackground(Graphics2D aGraphics, Color aBackgroundColor)
  {
    // The given background is painted over the border bounds only when the cell's own background
    // is missing or not fully opaque.
    final Color insideColor = getUsedBackgroundColor();
    if (insideColor == null || insideColor.getTransparency() != Transparency.OPAQUE)
    {
      getViewRoot().getBoxPainter().fillRectangle(aGraphics, aBackgroundColor, borderBounds);
    }
  }

  /**
   * Creates a new cell view for the same node.
   */
  BoxViewNode createClone()
  {
    // The clone uses the same node, view root and pseudo element.
    return new TableCellBoxView(node, getViewRoot(), pseudoElement);
  }

  private boolean usesSeparateBorders()
  {
    return !getTableFormatter().isCollapsingBordersModel();
  }

  /**
   * Checks whether this cell is an empty split copy of a row-spanning cell.
   *
   * @return whether this cell is an empty offsplit cell
   */
  public final boolean isEmptyOffsplitCell()
  {
    // check for rowspanned (empty) blocks simulating cell heights
    return getRowSpan() > 1 && !hasChildren() && hasPreviousTwin();
  }

  /**
   * Checks whether this cell is an empty split copy of a row-spanning cell
   * whose row is not itself a split copy.
   */
  public final boolean isEmptyDummyCell()
  {
    // check for rowspanned (empty) blocks simulating cell heights:
		// this time, exclude the cells whose row has a previous twin.
    return getRowSpan() > 1 && !hasChildren() && hasPreviousTwin()
			&& !getParent().hasPreviousTwin();
  }

  /**
   * Pairs a width with this cell so that cells can be sorted by width per spanned column; for
   * example, width 120 over 3 columns ranks 40.
   */
  public final class ComparableCell implements Comparable
  {
    private final int comparedWidth;

    public ComparableCell(int aWidth)
    {
      comparedWidth = aWidth;
    }

    public float getRanking()
    {
      return (float)comparedWidth / columnSpan;
    }

    public int compareTo(Object aComparable)
    {
      float first = getRanking();
      float second = ((ComparableCell)aComparable).getRanking();
      // Sorts in ascending order of ranking, and equal rankings compare as 0.
      if (first == second)
      {
        return 0;
      }
      else if (first - second > 0.0f)
      {
        return 1;
      }
      return -1;
    }

    public TableCellBoxView getTableCellBoxView()
    {
      return TableCellBoxView.this;
    }

    public int getComparedWidth()
    {
      return comparedWidth;
    }

  }

}
