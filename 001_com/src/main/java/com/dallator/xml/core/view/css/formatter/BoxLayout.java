package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageMarginBox;
import com.dallator.xml.core.view.css.RevalidateEvent;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxData.BoxData;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.table.TableMatrix;

import java.awt.Rectangle;
import java.util.Stack;

/**
 * Implements layout behaviour implementing various CSS normal flow concepts.
 *
 */
public class BoxLayout {

  /**
   * The box to be laid out.
   */
  protected BoxView box;

  /**
   * Creates a new layout manager object for <code>box</code>.
   *
   * @param box The box to be layed out.
   */
  public BoxLayout(BoxView box) {
    this.box = box;
  }

  /**
   * Layouts this box with its preset parameters.
   */
  public void layout() {
    // This replaces the field for good, so every later call on this object lays out the parent
    // instead of the inline box.
    if (box instanceof InlineBoxView) {
      box = (BoxView) box.getParent();
    }
    if (box instanceof ViewRoot) {
      ViewRoot root = (ViewRoot) box;
      root.updateStyle();
      layout(root.getLayoutSize().width);
    } else {
      layout(box.getLayoutWidth());
    }
  }

  /**
   * Layouts this box, where <code>width</code> is the layout width.
   *
   * @param width The layout width.
   */
  public void layout(int width) {
    // Table parts are never laid out on their own. The whole owning table is laid out instead.
    if (box instanceof TableCellBoxView) {
      box = ((TableCellBoxView) box).getTable();
    } else if (box instanceof TableRowBoxView) {
      box = ((TableRowBoxView) box).getTable();
    } else if (box instanceof TableRowGroupBoxView) {
      box = ((TableRowGroupBoxView) box).getTable();
    }
    if (box instanceof ViewRoot) {
      layout(width, 0);
    } else {
      // This reuses the consumed height stored by the previous layout of this box, set in
      // layoutContent.
      layout(width, box.getLastConsumedHeight());
    }
  }

  /**
   * Layouts this box, where <code>width</code> is the layout width and the box
   * starts at vertical position <code>consumedHeight</code>.
   *
   * @param width          The layout width.
   * @param consumedHeight The number of pixels consumed from the beginning up
   *                       to the start of the box.
   */
  public void layout(int width, int consumedHeight) {
    if (box instanceof ViewRoot) {
      layout(0, 0, width, consumedHeight);
    } else {
      layout(box.getBoxOffset().x, box.getBoxOffset().y, width, consumedHeight);
    }
  }

  /**
   * Layouts this box, where <code>width</code> is the layout width, <code>absXValue</code>
   * is the absolute x position of the box and the box starts at vertical
   * position <code>consumedHeight</code>.
   *
   * @param absXValue      The absolute x position of the box.
   * @param absYValue      The absolute y position of the bax.
   * @param width          The layout width.
   * @param consumedHeight The number of pixels consumed from the beginning up
   *                       to the start of the box.
   */
  public void layout(int absXValue, int absYValue, int width, int consumedHeight) {
    if (box instanceof PageBox) {
      layoutPage(absXValue, absYValue, width, consumedHeight);
    } else if (box instanceof ColumnBox) {
      layoutColumn(absXValue, absYValue, width, consumedHeight);
    } else if (box instanceof ViewRoot) {
      layoutRoot(absXValue, absYValue, width, consumedHeight);
    } else {
      layoutBox(absXValue, absYValue, width, consumedHeight);
      // Page margin boxes need their relative position recomputed once layout is done.
      if (box instanceof PageMarginBox) {
        box.computeRelativePosition();
      }
    }
  }

  /**
   * Layouts this page box, where <code>width</code> is the layout width,
   * <code>absXValue</code> is the absolute x position of the page and the page starts at vertical
   * position <code>consumedHeight</code>.
   *
   * @param absXValue      The absolute x offset of the page.
   * @param absYValue      The absolute y offset of the page.
   * @param width          The layout width.
   * @param consumedHeight The number of pixels consumed from the beginning up
   *                       to the start of the page.
   */
  public void layoutPage(int absXValue, int absYValue, int width, int consumedHeight) {
    PageBox pageView = (PageBox) box;
    pageView.updateStyle();
    int mediaWidth = pageView.getMediaWidth();
    // The page ignores the passed width and consumed height. It is laid out at its media width
    // starting from 0.
    layoutBox(absXValue, absYValue, mediaWidth, 0); // allow to be taller than
    // MediaSize.height
    pageView.updateProgressIndicator();
  }

  /**
   * Layouts this column.
   *
   * @param absXValue  The absolute x position of the column.
   * @param absYValue  The absolute y position of the column.
   * @param width      The layout width.
   */
  private void layoutColumn(int absXValue, int absYValue, int width, int consumedHeight) {
    ColumnBox column = (ColumnBox) box;
    // When the column moved vertically, the whole subtree is flagged so the check below forces a
    // relayout even if the width is unchanged.
    if (column.getPreviousY() != absYValue) {
      // Set column state avoiding invalidate
      column.setLayoutStateInSubtree((short) 1);
    }
    if ((column.getLayoutState() >= 1) || column
      .needsLayout(width)) {
      column.setPreviousX(absXValue);
      column.setPreviousY(absYValue);
      column.setPreviousWidth(width);
      // The column is on the layouter's stack only while its content is laid out, so nested
      // formatting can see the column that encloses it.
      Stack currentLayoutedColumns = column.getViewRoot().getCSSLayouter().getCurrentLayoutedColumns();
      currentLayoutedColumns.push(column);
      // Columns restart consumed height at 0 instead of using the passed value.
      layoutBox(absXValue, absYValue, width, 0);
      currentLayoutedColumns.pop();
    }
  }

  /**
   * Lays out this box, where <code>width</code> is the layout width,
   * <code>absXValue</code> is the relative x position of the box and the box starts at vertical
   * position <code>consumedHeight</code>.
   *
   * @param absXValue      The x offset of the box.
   * @param absYValue      The y offset of the box.
   * @param width          The layout width.
   * @param consumedHeight The number of pixels consumed from the beginning up
   *                       to the start of the box.
   */
  private void layoutBox(int absXValue, int absYValue, int width, int consumedHeight) {
    // Split inline boxes must not reach this point.
    assert (!(box.isInline()) || !((InlineBoxView) box).isLineSplitted());
    box.updateStyle();
    box.invalidateComputedPosition();
    box.setRelativePosition(absXValue, absYValue);
    if (box.needsLayout(width)) {
      layoutContent(width, consumedHeight);
    }
  }

  /**
   * Updates content and bounds for this box.
   *
   * @param width          The layout width for this box.
   * @param consumedHeight The number of pixels consumed from the beginning up
   *                       to the start of the box.
   */
  private void layoutContent(int width, int consumedHeight) {
    box.setLayoutState((short) 1);

    // Set Box size dimensions and used values
    box.getBoxSize().width = width;
    // The width and consumed height are stored so that a later layout(int) or layout() call can
    // repeat this layout.
    box.setLayoutWidth(width);
    box.setLastConsumedHeight(consumedHeight);
    box.computeUsedValues();

    // Compute and set content rectangle dimensions and get formatter
    Rectangle contentBounds = box.getContent();
    contentBounds.width = box.computeContentWidth(width);
    contentBounds.height = box.computeContentHeight();
    Formatter formatter = box.getFormatter();

    // Do the actual layout
    formatter.layout(contentBounds.width, consumedHeight + box.getSurroundingAreaHeight());

    if (box.getViewRoot() != null) {
      // Post-layout sizing only happens when the formatter finished and nothing raised the state
      // above 1 during layout.
      if (formatter.isLayoutComplete() && (box.getLayoutState() <= 1)) {
        postLayout();
      }
    }
    if (box.isInlineFormattingContext() && (box.getViewRoot() != null)) {
      // Change bars are refreshed even when post-layout was skipped.
      box.getViewRoot().getChangeBarManager().updateChangeBars(box);
    }
  }

  /**
   * Perfoms tasks that must be executed after finishing sizing and relative
   * offset computation.
   */
  public void postLayout() {
    computeBoxSize();
    box.invalidateComputedPosition();
    // This lowers the layout state to 0 so the box no longer counts as needing layout.
    box.decreaseLayoutState((short) 0);
    if (box instanceof BlockBoxView) {
      finishBlockLayout();
      if (box instanceof TableCellBoxView) {
        computeDefinedHeightRelation((TableCellBoxView) box);
      }
    } else if (box instanceof TableRowBoxView) {
      TableRowBoxView row = (TableRowBoxView) box;
      computeTableRowHeight(row);
      computeDefinedHeightRelation(row);
    } else if (box instanceof TableRowGroupBoxView) {
      computeDefinedHeightRelation((TableRowGroupBoxView) box);
    }
  }

  /**
   * Finishes up any left-over block layout issues.
   */
  private void finishBlockLayout() {
    BlockBoxView block = (BlockBoxView) box;
    // Compute used values for "auto" en if clipping
    Edge clip = block.getClip();
    if (clip != null) {
      assert !clip.top.isAuto() || (clip.top.pixel == 0);
      Edge marginEdge = block.getMarginEdge();
      if (clip.right.isAuto()) {
        // An auto right clip becomes the box width without horizontal margins. For example, 300 -
        // 10 - 20 gives 270.
        clip.right.pixel = block.getBoxSize().width
          - marginEdge.left.pixel - marginEdge.right.pixel;
      }
      if (clip.bottom.isAuto()) {
        clip.bottom.pixel = block.getBoxSize().height
          - marginEdge.top.pixel - marginEdge.bottom.pixel;
      }
      assert !clip.left.isAuto() || (clip.left.pixel == 0);
    }
    if (block.isContentInline() && !block.isPageMarginBox()) {
      block.getMarkerManager().updateMarker();
    }
  }

  /**
   * Computes the box's size.
   */
  public void computeBoxSize() {
    if (box.isBlockFormattingContext()) {
      Rectangle content = box.getContent();
      // A block formatting context grows to contain its floats' lowest edge.
      content.height = Math.max(content.height, box.getFloatFormatter().getMaxYPos(box));
    }

    BoxData data = box.getBoxData();
    Rectangle size = box.getBoxSize();

    if (box.isInline() && !box.isContentBlock() && !box.isReplacedElement()) {
      size.width = data.getWidth();
      size.height = data.getHeight();
    } else if (box.isTableRow() || box.isTableRowGroup()
      || box.isTableBoxSemantic()) {
      // Table parts never shrink below their content. The larger of the specified and content size
      // wins.
      size.width = Math.max(box.getWidthComputedValue().pixel, data.getWidth());
      size.height = Math.max(box.getHeightComputedValue().pixel, data.getHeight());
    } else {
      // An explicit width or height replaces the content size. Max is applied after min, so max
      // wins: width 100, min 150, max 120 gives 120.
      size.width = !box.getWidthComputedValue().isAuto()
        ? box.getWidthComputedValue().pixel
        : data.getWidth();
      size.height = !box.getHeightComputedValue().isAuto()
        ? box.getHeightComputedValue().pixel
        : data.getHeight();

      LengthProperty minWidth = box.getMinWidthValue();
      if ((minWidth != null) && (minWidth.pixel > size.width)) {
        size.width = minWidth.pixel;
      }
      LengthProperty minHeight = box.getMinHeightValue();
      if ((minHeight != null) && (minHeight.pixel > size.height)) {
        size.height = minHeight.pixel;
      }
      LengthProperty maxWidth = box.getMaxWidthValue();
      if ((maxWidth != null) && (maxWidth.pixel < size.width)) {
        size.width = maxWidth.pixel;
      }
      LengthProperty maxHeight = box.getMaxHeightValue();
      if ((maxHeight != null) && (maxHeight.pixel < size.height)) {
        size.height = maxHeight.pixel;
      }

    }

    // The surrounding area is added after clamping, so min and max limit only the inner size.
    size.width += box.getSurroundingAreaWidth();
    size.height += box.getSurroundingAreaHeight();
  }

  /**
   * Computes the pixel height of a table row.
   */
  public void computeTableRowHeight(TableRowBoxView rowView) {
    TableCellBoxView cell = rowView.getFirstCellInRow();
    boolean lastRowInTable = rowView.isLastRowInTable();
    while (cell != null) {
      // A cell is sized in the last row where it ends, which is where its next row number follows
      // this row. In the table's last row every cell is sized.
      if (lastRowInTable
        || (cell.getNextRowNumber() == (rowView.getRowNumber() + 1))) {
        if (cell.getViewRoot() != null) {
          computeTableCellSize(cell);
        }
      }
      cell = rowView.getNextCellInRow(cell);
    }
  }

  public void computeDefinedHeightRelation(TableRowGroupBoxView rowGroup) {
    LengthProperty definedHeightValue = rowGroup.getHeightComputedValue();
    int computedHeight = rowGroup.getBoxSize().height;

    int unDefinedRowCount = -1;

    // Evaluate height-as-defined distribution among rows
    if (definedHeightValue.isAuto()
      || (computedHeight != definedHeightValue.getPixel())) {

      // Defined only if every row meets its defined height
      boolean heightCouldBeMet = computeAllRowHeightsMatchDefinedHeight(rowGroup);
      rowGroup.setHeightAsDefined(heightCouldBeMet);
    } else {
      rowGroup.setHeightAsDefined(true);
    }
  }

  /**
   * This counts the rows whose height is not as defined and stores that count on the group. It
   * returns true only when that count is 0, which includes a group with no rows.
   */
  public static boolean computeAllRowHeightsMatchDefinedHeight(TableRowGroupBoxView rowGroup) {
    // Count row-height-stretchable and not-stretchable
    TableRowBoxView row = rowGroup.getFirstRow();
    boolean heightCouldBeMet = true;
    int unDefinedRowCount = 0;
    while (row != null) {
      if (!row.isHeightAsDefined()) {
        heightCouldBeMet = false;
        unDefinedRowCount++;
      }
      row = (TableRowBoxView) row.getNextSibling();
    }
    rowGroup.setRowCountHeightDistribution(unDefinedRowCount);
    return heightCouldBeMet;
  }

  /**
   * Evaluates if computed row box height has been defined or not.
   *
   * @param row The row box to Evaluate.
   */
  public void computeDefinedHeightRelation(TableRowBoxView row) {
    LengthProperty definedHeightValue = row.getHeightComputedValue();
    int computedHeight = row.getBoxSize().height;

    // Evaluate height-as-defined relation
    if (definedHeightValue.isAuto()
      || (computedHeight != definedHeightValue.getPixel())) {

      // Use the tallest cell of the row that has a rowSpan equal to 1.
      TableCellBoxView tallestCell = findTallestCell(row);
      // This is null only for a row with no children. Otherwise the first cell is returned even
      // when no single-row cell is taller than 0.
      if (tallestCell == null) {
        row.setHeightAsDefined(false);
      } else {
        // Style height value met if tallest cell height value met too...
        row.setHeightAsDefined(tallestCell.isHeightAsDefined());
      }
    } else {
      row.setHeightAsDefined(true);
    }
  }

  /**
   * Finds the tallest cell inside a row.
   *
   * @return The tallest cell in this row.
   */
  private TableCellBoxView findTallestCell(TableRowBoxView row) {
    TableCellBoxView cellView = (TableCellBoxView) row.getFirstChild();
    int maxHeight = 0;
    TableCellBoxView targetCell = cellView;
    while (cellView != null) {
      if (cellView.getUsedRowSpan() == 1) {
        // Heights are compared without the surrounding area, and only cells spanning exactly one
        // row are considered.
        int cellHeight = cellView.getHeight() - cellView.getSurroundingAreaHeight();
        if (cellHeight > maxHeight) {
          maxHeight = cellHeight;
          targetCell = cellView;
        }
      }
      cellView = cellView.getNextCellInRow();
    }
    return targetCell;
  }

  /**
   * Evaluates if computed cell box height has been defined or not.
   *
   * @param cellView The table cell to evaluate height-as-defined relation
   */
  public void computeDefinedHeightRelation(TableCellBoxView cellView) {
    LengthProperty value = cellView.getHeightComputedValue();
    // A Cell yields not-defined if style height is not met.
    if (value.isAuto()) {
      cellView.setHeightAsDefined(false);
    } else {
      // The height counts as defined only when the inner height equals the specified pixel value
      // exactly.
      cellView.setHeightAsDefined(
        (cellView.getBoxSize().height - cellView.getSurroundingAreaHeight()) == value.getPixel());
    }
  }

  /**
   * Computes the real size of a given cell.
   *
   * @param cell The table cell to compute.
   */
  public static void computeTableCellSize(TableCellBoxView cell) {
    TableFormatter formatter = (TableFormatter) cell.getTable().getFormatter();

    // Compute cell box width and height
    cell.getBoxSize().width = computeCellWidth(cell, formatter);
    cell.getBoxSize().height = computeCellHeight(cell, formatter);

    // Compute cell margin edge metric
    cell.getMarginEdge().getContentRectangle(cell.getBoxSize(),
      cell.getBorderBounds());

    // Compute content's relative position.
    cell.computeRelativePosition();
  }

  private static int computeCellWidth(TableCellBoxView cell, TableFormatter formatter) {
    int columnSpan = cell.getColumnSpan();
    int width = 0;
    // Spacing is added once between each pair of spanned columns. For example, a span of 3 with
    // spacing 2 adds 4.
    width += cell.getCollapsedWidth()
      + ((columnSpan - 1) * formatter.getView().getTableData().getBorderSpacingHorizontal());
    int iColspan = 0;

    // Compute cell's width
    TableMatrix matrix = formatter.getView().getTableData().getMatrix();
    int columnNumber = cell.getColumnNumber();
    TableMatrix.Column column = matrix.getColumn(columnNumber);
    assert (iColspan < columnSpan);
    // Summing stops after columnSpan columns, or earlier if the matrix has no column at that
    // index.
    while (column != null) {
      assert (column.getWidth() != null);
      width += column.getWidth().pixel;
      iColspan++;
      if (iColspan < columnSpan) {
        column = matrix.getColumn(columnNumber + iColspan);
      } else {
        break;
      }
    }
    return width;
  }

  private static int computeCellHeight(TableCellBoxView cell, TableFormatter formatter) {
    int height = cell.getCollapsedHeight();
    TableRowBoxView row = cell.getRow();
    TableRowGroupBoxView rowGroup = cell.getRowGroup();
    int verticalSpacing = formatter.getView().getTableData().getBorderSpacingVertical();

    int rowIteration = 0;
    int rowSpan = cell.getUsedRowSpan();
    // This sums the heights of the spanned rows, with vertical spacing between rows only. For
    // example, a rowspan of 2 with rows 20 and 30 and spacing 4 gives the collapsed height plus
    // 54.
    while ((rowIteration < rowSpan) && (row != null)) {
      height += row.getHeight();
      row = row.getNextRow();
      if (row != null) {
        // The span is cut off when the next row belongs to the twin following the cell's row
        // group.
        if (row.getParent().getPreviousTwin() == rowGroup) {
          // The cell is spanned too much rows
          break;
        } else if (rowSpan - rowIteration > 1) {
          height += verticalSpacing;
        }
      }
      rowIteration++;
    }
    // Compute real cell height
    cell.getBoxSize().height = height;

    // Compute cell margin edge metric
    cell.getMarginEdge().getContentRectangle(cell.getBoxSize(),
      cell.getBorderBounds());

    // Compute content's relative position.
    cell.computeRelativePosition();
    return height;
  }

  /**
   * Lays out the view root box with the given absolute position and width,
   * repeating the layout a few times while it is still needed, where
   * <code>width</code> is the layout width, <code>absXValue</code> is the
   * absolute x position of the view root and the view root starts at vertical
   * position <code>consumedHeight</code>.
   *
   * @param absXValue      The absolute x position of the view root.
   * @param absYValue      The absolute y position of the view root.
   * @param width          The layout width.
   * @param consumedHeight The number of pixels consumed from the beginning up
   *                       to the start of the view root.
   */
  private void layoutRoot(int absXValue, int absYValue, int width, int consumedHeight) {
    ViewRoot viewRoot = (ViewRoot) box;
    // A root that no longer needs layout and keeps its width is left alone. Any other width, or a
    // state of 1 or more, forces a full pass.
    if ((viewRoot.getLayoutState() < 1)
      && (viewRoot.getLayoutWidth() == width)) {
      // Update for asynchron relayout not necessary
      return;
    }

    if (width < 0) {
      return;
    }
    if (viewRoot.getNode() == null) {
      return;
    }

    // The size is captured before layout so the revalidate event below can report whether the
    // width or height changed.
    int initialWidth = viewRoot.getBoxSize().width;
    int initialHeight = viewRoot.getBoxSize().height;
    viewRoot.setLayoutWidth(width);

    if (viewRoot.isInitialized()) {
      viewRoot.notifyBoxModifiedListenersStart();
    }

    // before layout reset bubbles
    viewRoot.getBubblesModule().resetBubbles();
    // The first pass runs unconditionally. The loop below repeats it only while the root is still
    // flagged.
    layoutRootContent(absXValue, absYValue, width, consumedHeight);
    // Initialize Counter for Page View
    CounterManager pageCounter = (CounterManager) viewRoot.getScopeManagerMap().get("Counter");
    // The total page count is taken from the number of direct children, and is only set when the
    // root has no wrapper.
    if ((pageCounter != null) && (viewRoot.getViewRootWrapper() == null)) {
      pageCounter.setTotalPagesCounter(viewRoot.getChildCount());
    }
    // It is necessary to do a few layouts to get all floats right. If
    // one float doesn't fit in its place, the next may fit.
    for (int count = 2; count >= 0; count--) {
      if ((viewRoot.getLayoutState() >= 1)
        || viewRoot.hasDeferredInvalidates()) {
        // Deferral is turned off only for these repeat passes. The finally block turns it back on
        // even if a pass throws.
        viewRoot.setPermitDeferrence(false);
        try {
          layoutRootContent(absXValue, absYValue, width, consumedHeight);
        } finally {
          viewRoot.setPermitDeferrence(true);
        }
      } else {
        break;
      }
    }
    // End modification transaction and notify boxModifiedListeners
    viewRoot.getBoxListManager().modificationEnd();
    viewRoot.notifyBoxModifiedListeners();
    viewRoot.notifyBoxModifiedListenersEnd();

    // Once view is fully layouted, fire resize event to revalidate scroller
    if (viewRoot.getRevalidateManager().hasRevalidateListeners()) {
      boolean isRevalidate = (initialWidth != viewRoot.getBoxSize().width)
        || (initialHeight != viewRoot.getBoxSize().height);
      viewRoot.getRevalidateManager().fireRevalidateComponentEvent(new RevalidateEvent(isRevalidate));
    }
  }

  /**
   * Lays out the view root box with the given absolute position and width.
   *
   * @param absXValue      The absolute x position of the view root
   * @param absYValue      The absolute y position of the view root
   * @param width          The layout width.
   * @param consumedHeight The number of pixels consumed from the beginning up
   *                       to the start of the view root.
   */
  private final void layoutRootContent(int absXValue, int absYValue, int width, int consumedHeight) {
    ViewRoot viewRoot = (ViewRoot) box;
    // Process deferred invalidates
    viewRoot.processDeferredInvalidates();
    viewRoot.getCSSLayouter().setInLayout(true);
    try {
      ViewRootFormatter formatter = (ViewRootFormatter) viewRoot.getFormatter();
      viewRoot.setLayoutState((short) 1);
      if (formatter != null) {
        formatter.setXValue(absXValue);
        formatter.setYValue(absYValue);
        formatter.layout(width, consumedHeight);
      }
      viewRoot.decreaseLayoutState((short) 0);
      // The in-layout flag is cleared before canvas, extent and bubble processing, so those steps
      // run outside the layouter's in-layout state.
      viewRoot.getCSSLayouter().setInLayout(false);
      // Compute values that depend on the whole layout processing
      viewRoot.setCanvasElement(viewRoot.determineCanvasElement());

      // Set correct view root size and update extent
      updateRootExtent(viewRoot);
      // Lay out all bubbles
      viewRoot.getBubblesModule().layoutBubbles();
      // Reset Box Size to include bubbles region
      BoxData data = viewRoot.getBoxData();
      // The stored size includes the absolute offset. For example, an x of 10 and a data width of
      // 500 give a box width of 510.
      viewRoot.getBoxSize().width = absXValue + data.getWidth();
      viewRoot.getBoxSize().height = absYValue + data.getHeight();

      viewRoot.decreaseLayoutState((short) 0);

      // Bubbles may extent root's mediazone dimension if anchor is outside of it
      updateRootExtent(viewRoot);
    } catch (Throwable error) {
      viewRoot.logException(error);
      // Error while layout -> let the root rebuild its view after the
      // (auto) update
      viewRoot.setRebuildViewAfterAutoUpdate(true);
      return;
    } finally {
      viewRoot.getCSSLayouter().setInLayout(false);
    }
  }

  private final void updateRootExtent(ViewRoot root) {
    if (!(root.isPagedMedia())) {
      root.unionWithMarginRectangle(root.getBoxSize());
    } else {
      root.computeAbsolutePositionInSubtree();
    }
  }

}
