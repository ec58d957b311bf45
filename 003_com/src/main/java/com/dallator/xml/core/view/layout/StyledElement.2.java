package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.w3c.dom.html.HTMLBodyElement;
import com.dallator.w3c.dom.html.HTMLHtmlElement;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.background.BorderRadii;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.bubble.BubbleLine;
import com.dallator.xml.core.view.b.column.MultiColumnFormatter;
import com.dallator.xml.core.view.table.FastTableBox;
import com.dallator.xml.core.view.flex.FlexFormattingContext;
import com.dallator.xml.core.view.grid.GridItem;
import com.dallator.xml.core.view.grid.GridLayout;
import com.dallator.xml.core.view.grid.GridLayout3;
import com.dallator.xml.core.view.grid.GridPlacement;
import com.dallator.xml.core.view.inline.LineSnapper;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;
import java.awt.Shape;
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class StyledElement implements Comparable<StyledElement>
{
  public enum Overflow
  {
    VISIBLE,
    HIDDEN,
    CLIP,
    AUTO,
    SCROLL,
  }

  private StyledElement nextSibling;

  private StyledElement prevSibling;

  private StyledElement firstChild;
  private StyledElement lastChild;
  private int childCount;


  private StyledElement prevTwin;
  private StyledElement nextTwin;
  private BoxRange twinRange;
  private BoxRange clearContext;

  private Overflow overflow = Overflow.VISIBLE;

  private int depth;

  /**
   * Chooses which box supplies the clip geometry. The parent's is used when the parent is
   * continuous, or when it is a page whose first child box is this one. A body inside an html
   * element that does not clip itself uses the html element's parent. Returns null when overflow
   * does not hide content.
   */
  public Shape getClipShape()
  {
    if (isHiddenByOverflow())
    {
      if (getParent() != null)
      {
        if (getParent().isContinuous() || getParent().isPage2() && ((PageBox) getParent()).getFirstChildBox() == this)
        {
          return computeClipShape(getParent());
        }
        else if (getParent().getElement() instanceof HTMLHtmlElement && getElement() instanceof HTMLBodyElement && !getParent().isHiddenByOverflow())
        {
          return computeClipShape(getParent().getParent());
        }
      }
      return computeClipShape(this);
    }
    return null;
  }

  /**
   * Only CLIP reads the clip margin. Negative lengths and keywords other than the three box
   * keywords are ignored. Later items overwrite earlier ones. The defaults are the padding box and
   * a margin of 0.
   */
  private Shape computeClipShape(StyledElement clipper)
  {
    CssKeyword clipPos = CssKeyword.PADDING_BOX;
    float clipMargin = 0.0f;
    if (overflow == Overflow.CLIP)
    {
      ComputedValue values = getCssValue(CssProperty.RO_OVERFLOW_CLIP_MARGIN);
      if (values != null)
      {
        for (int i = 0; i < values.getItemCount(); i++)
        {
          ComputedValue value = values.getItemAt(i);
          if (value.isAbsoluteLength())
          {
            float margin = value.getFloatValue(CssUnit.PX);
            if (margin >= 0)
            {
              clipMargin = margin;
            }
          }
          else if (value.isIdent())
          {
            CssKeyword pos = value.getIdentValue();
            if (pos != null)
            {
              switch (pos)
              {
              case BORDER_BOX:
              case CONTENT_BOX:
              case PADDING_BOX:
                clipPos = pos;
                break;

              default:
                break;
              }
            }
          }
        }
      }
    }
    BorderRadii radii = getBorderRadii();
    PaintShapes shapes = clipper.getCachedPaint();
    // Rounded corners are only honoured when the clipper has cached paint shapes with a clipping
    // entry. Otherwise a plain rectangle is returned.
    if (radii != null && radii.hasRadius() && shapes != null && shapes.getClipping() != null)
    {
      // With no margin the cached painted box shape can be reused as is.
      if (clipMargin == 0)
      {
        switch (clipPos)
        {
        case CONTENT_BOX:
          return shapes.getContentBox();
        case BORDER_BOX:
          return shapes.getBorderBox();
        default:
          return shapes.getPaddingBox();
        }
      }
      FloatRect clipper2;
      switch (clipPos)
      {
      case CONTENT_BOX:
        clipper2 = clipper.getContentRectangle();
        break;
      case BORDER_BOX:
        clipper2 = clipper.getBorderRectangle();
        break;
      default:
        clipper2 = clipper.getPaddingRectangle();
      }
      // Corner coordinates of the box grown by the margin, with the bottom also lowered by the
      // line offset. Example: a 10,20 100x50 padding box with margin 5 and offset 0 gives 5,15 to
      // 115,75.
      return shapes.getClipping().createShape(clipper2.x - clipMargin, clipper2.y - clipMargin, clipper2.x + clipper2.width + clipMargin, clipper2.y + clipper2.height + BubbleLine.lineOffsetOf(clipper) + clipMargin, getSizeManager());
    }
    FloatRect clipper2;
    switch (clipPos)
    {
    case CONTENT_BOX:
      clipper2 = clipper.getContentRectangle();
      break;
    case BORDER_BOX:
      clipper2 = clipper.getBorderRectangle();
      break;
    default:
      clipper2 = clipper.getPaddingRectangle();
    }
    // Plain rectangle grown by the margin on every side, with the line offset added as in the
    // rounded case.
    return GraphicsUtil.inflateRect(clipper2, clipMargin, clipMargin, clipMargin + BubbleLine.lineOffsetOf(clipper), clipMargin);
  }

  public final boolean isBaselineGridCreator()
  {
    return hasFlag(BoxFlag.BASELINE_GIRD_CREATOR);
  }

  /**
   * Created lazily; setProperty's result is returned, so the grid is stored on first use and
   * reused afterwards.
   */
  public final LineSnapper getBaselineGrid()
  {
    LineSnapper lineSnapper = (LineSnapper) getProperty(LayoutDataKey.BASELINE_GRID);
    return lineSnapper != null ? lineSnapper : setProperty(LayoutDataKey.BASELINE_GRID, new LineSnapper(this));
  }

  private void initGapData()
  {
    if (isMultiColumn() || isGapContainer())
    {
      setProperty(LayoutDataKey.GAP_DATA, GridGap.create(this));
    }
  }

  public final float getGapBefore(float dimension)
  {
    return computeGap(true, dimension);
  }

  public final float getGapAfter(float dimension)
  {
    return computeGap(false, dimension);
  }

  /**
   * `true` reads the column gap and `false` the row gap. Pixel gaps are returned directly and
   * percentage-like gaps are resolved against `dimension`. Any other kind falls through to the
   * defaults.
   */
  private float computeGap(boolean beforeOrAfter, float dimension)
  {
    GridGap gapData = (GridGap)getProperty(LayoutDataKey.GAP_DATA);
    if (gapData != null)
    {
      LengthValue gap = beforeOrAfter ? gapData.getColumnGap() : gapData.getRowGap();
      if (gap.isPixel())
      {
        return gap.value;
      }
      else if (gap.isPercentLike())
      {
        return gap.resolve(dimension);
      }
    }
    // A multi-column column gap defaults to the font size, for example 16 for a 16px font.
    // Everything else defaults to 0.
    if (beforeOrAfter && isMultiColumn())
    {
      return this.getTextMetricsOrCreate().getFontSize();
    }
    return 0;
  }

  public final boolean isAnyTableWrapper()
  {
    return isTableWrapper() || isFastTableWrapper();
  }

  public final boolean isTableWrapper()
  {
    return hasFlag(BoxFlag.IS_TABLE_WRAPPER);
  }

  public final boolean isFastTableWrapper()
  {
    return hasFlag(BoxFlag.IS_FAST_TABLE_WRAPPER);
  }

  public final boolean hasFirstRow()
  {
    return isFastTable2() && ((FastTableBox) this).getFirstRow() != null;
  }

  public final StyledElement getLayoutParent()
  {
    StyledElement box = getPrimaryParent();
    return box != null ? box : getSecondaryParent();
  }

  public StyledElement getPrimaryParent()
  {
    return isTable() ? getParent() : null;
  }

  public StyledElement getSecondaryParent()
  {
    return isFastTable() ? getParent() : null;
  }

  public final StyledElement getTableContainer()
  {
    TableBox tn = getTableGrid();
    return tn != null ? tn : getFastTableGrid();
  }

  public TableBox getTableGrid()
  {
    return isTableWrapper() ? (TableBox) findFirstChild(box -> box.isTable()) : null;
  }

  public FastTableBox getFastTableGrid()
  {
    return isFastTableWrapper() ? (FastTableBox) findFirstChild(box -> box.isFastTable()) : null;
  }

  public final LengthValue getEdgeSpacing(boolean first)
  {
    return first ? getStartSpacing() : getEndSpacing();
  }

  public final LengthValue getEndSpacing()
  {
    StyledElement container = getTableContainer();
    return container != null ? container.getWidthLength() : LengthValue.autoWidthValue;
  }

  public final LengthValue getStartSpacing()
  {
    StyledElement container = getTableContainer();
    return container != null ? container.getHeightLength() : LengthValue.autoHeightValue;
  }

  public final boolean isTableCaption()
  {
    return hasFlag(BoxFlag.IS_TABLE_CAPTION);
  }

  /**
   * True for a caption whose bottom-side flag differs from `last`. With `last` true this matches
   * captions that are not on the bottom side.
   */
  public final boolean isCaptionSideMismatch(boolean last)
  {
    return isTableCaption() && hasFlag(BoxFlag.IS_CAPTION_SIDE_BOTTOM) != last;
  }

  public StyledElement findWrapperSibling(boolean last)
  {
    return isTableWrapper() ? findChild(box -> box.isCaptionSideMismatch(last), true) : null;
  }

  public StyledElement findCaptionSibling(boolean last)
  {
    return isTableCaption() ? findSibling(box -> box.isCaptionSideMismatch(last), true) : null;
  }

  public final boolean isBorderCollapseTable()
  {
    return isTable() && ((TableBox) this).isBorderCollapse();
  }

  public final boolean isInBorderCollapseTable()
  {
    if (isTableCell())
    {
      TableBox table = ((TableCell2) this).getTableGrid();
      return table != null && table.isBorderCollapse();
    }
    return false;
  }

  public final boolean isCellInCollapsedRowsTable()
  {
    if (isTableCell())
    {
      TableBox table = ((TableCell2) this).getTableGrid();
      return table != null && table.isCollapsedRows();
    }
    return false;
  }

  public final boolean isFooterInCollapsedColumnsTable()
  {
    if (isTableRowGroup2())
    {
      if (((RowGroupBox) this).isFooterGroup())
      {
        TableBox table = ((RowGroupBox) this).getTableGrid();
        return table != null && table.isCollapsedColumns();
      }
    }
    return false;
  }

  public final boolean isInCollapsedRowsTable()
  {
    if (isPositioned2())
    {
      TableBox table = null;
      if (isTableCell())
      {
        table = ((TableCell2) this).getTableGrid();
      }
      else if (isTableRow2())
      {
        table = ((TableRow) this).getTableGrid();
      }
      else if (isTableRowGroup2())
      {
        table = ((RowGroupBox) this).getTableGrid();
      }
      return table != null && table.isCollapsedRows();
    }
    return false;
  }

  public final void setPreLayout(boolean value)
  {
    setFlagValue(BoxFlag.IS_PRE_LAYOUT, value);
  }

  public final boolean isPreLayout()
  {
    return hasFlag(BoxFlag.IS_PRE_LAYOUT);
  }

  /**
   * Grid data lives only on the last twin, matching the shared-data rule of the twin chain. It is
   * created once and reused, but it is registered with the decoration manager on every call.
   */
  private void updateGridData()
  {
    if (isGridContainer() && isLastTwin()) // only at last twin
    {
      GridLayout3 gridData = getGridData();
      if (gridData == null)
      {
        gridData = new GridLayout3(this);
        setProperty(LayoutDataKey.GRID_DATA, gridData);
      }
      getDecorationManager().register(this, gridData);
    }
  }

  public final GridLayout3 getGridData()
  {
    return (GridLayout3) getProperty(LayoutDataKey.GRID_DATA);
  }

  public GridPlacement getAbsPosGridItemData()
  {
    GridPlacement itemData = (GridPlacement) getProperty(LayoutDataKey.ABS_POS_GRID_ITEM_DATA);
    return itemData != null ? itemData : setProperty(LayoutDataKey.ABS_POS_GRID_ITEM_DATA, new GridPlacement(false));
  }

  public final boolean isPreLayoutGridItem()
  {
    return isGridItemBox() && ((GridItem) this).isPreLayout2();
  }

  public final boolean isInOverflowingColumns()
  {
    if (isColumn())
    {
      StyledElement parent = getParent();
      return parent != null && ((MultiColumnFormatter) parent.getLayoutNode()).getOverflowing();
    }
    return false;
  }

  /**
   * Stores the spanner manager's index of this box, not a nesting depth.
   */
  private void updateTreeIndex()
  {
    depth = getSpannerManager().indexOf(this);
  }

  final int getTreeIndex2()
  {
    return depth;
  }

  final void setTreeIndex(int depth)
  {
    this.depth = depth;
  }

  /**
   * Clears per-layout state so the next layout starts fresh. Grid and fast-table data are reset on
   * the last twin because that twin holds them.
   */
  protected void resetBoxState(boolean full)
  {
    if (hasPaintGroup())
    {
      getPaintGroupData().reset();
    }
    if (isGrid() && isLastTwin())
    {
      ((GridLayout) getLayoutNode()).reset(full);
    }
    if (isFlex())
    {
      ((FlexFormattingContext) getLayoutNode()).clearBaselineCache();
    }
    if (isFastTable())
    {
      getLastTwin().setProperty(LayoutDataKey.FAST_TABLE_DATA, (Object) null);
    }
    if (isGenerated())
    {
      Container2 targetBox = (Container2) this;
      if (targetBox.hasNestedLayout())
      {
        targetBox.getNestedLayout().reset();
      }
    }
    // Drop the cached clip-path shape so it is rebuilt from the new geometry.
    setProperty(LayoutDataKey.CLIP_PATH_SHAPE, (Object) null);

    clearResolvedBreaks();
  }

  public final int getChildCount()
  {
    return childCount;
  }

  public final boolean hasChildren()
  {
    return childCount != 0;
  }

  public final StyledElement getEdgeChild(boolean first)
  {
    return first ? getFirstChild() : getLastChild();
  }

  /**
   * Returns null when the index is outside 0..childCount-1.
   */
  public final StyledElement getChildAt(int index)
  {
    if (index >= 0 && index < childCount)
    {
      // walk from the nearer end of the child list
      if (index < childCount / 2)
      {
        StyledElement current = getFirstChild();
        while (index > 0)
        {
          current = current.getNextSibling();
          index--;
        }
        return current;
      }
      else
      {
        StyledElement current = getLastChild();
        int last = childCount - 1;
        while (index < last)
        {
          current = current.getPrevSibling();
          index++;
        }
        return current;
      }
    }
    return null;
  }

  public final StyledElement getFirstChild()
  {
    return firstChild;
  }

  public final StyledElement getLastChild()
  {
    return lastChild;
  }

  public final StyledElement findChild(Predicate<StyledElement> filter, boolean startWithFirst)
  {
    return startWithFirst ? findFirstChild(filter) : findLastChild(filter);
  }

  public final <B extends StyledElement> B findFirstChild(Predicate<StyledElement> filter)
  {
    StyledElement current = getFirstChild();
    while (current != null && !filter.test(current))
    {
      current = current.getNextSibling();
    }
    return (B) current;
  }

  public final <B extends StyledElement> B findLastChild(Predicate<StyledElement> filter)
  {
    StyledElement current = getLastChild();
    while (current != null && !filter.test(current))
    {
      current = current.getPrevSibling();
    }
    return (B) current;
  }

  public final StyledElement getEdgeVisibleChild(boolean first)
  {
    return first ? getFirstVisibleChild() : getLastVisibleChild();
  }

  public final StyledElement getFirstVisibleChild()
  {
    return findFirstChild(box -> box.isNormalFlow());
  }

  public final StyledElement getLastVisibleChild()
  {
    return findLastChild(box -> box.isNormalFlow());
  }

  /**
   * A box without children gives false even when `all` is set.
   */
  public final boolean matchesChildren(Predicate<StyledElement> filter, boolean all)
  {
    if (!hasChildren())
    {
      return false;
    }
    if (all)
    {
      StyledElement cand = getFirstChild();
      while (cand != null)
      {
        if (!filter.test(cand))
        {
          return false;
        }
        cand = cand.getNextSibling();
      }
      return true;
    }
    return findFirstChild(filter) != null;
  }

  public final boolean isFirstSibling()
  {
    return getPrevSibling() == null;
  }

  public final boolean isLastSibling()
  {
    return getNextSibling() == null;
  }

  public final boolean isFirstVisibleChild()
  {
    return isNormalFlow() && getParent() != null && getParent().getFirstVisibleChild() == this;
  }

  public final boolean isLastVisibleChild()
  {
    return isNormalFlow() && getParent() != null && getParent().getLastVisibleChild() == this;
  }

  public final boolean hasNextSibling()
  {
    return getNextSibling() != null;
  }

  public final boolean hasPrevSibling()
  {
    return getPrevSibling() != null;
  }

  public boolean isIsolated()
  {
    return !hasNextSibling() && !hasPrevSibling();
  }

  public final StyledElement getSibling(boolean next)
  {
    return next ? getNextSibling() : getPrevSibling();
  }

  public final StyledElement getNextSibling()
  {
    return nextSibling;
  }

  public final StyledElement getPrevSibling()
  {
    return prevSibling;
  }

  public final <B extends StyledElement> B findSibling(Predicate<StyledElement> filter, boolean startWithNext)
  {
    return startWithNext ? findNextSibling(filter) : findPrevSibling(filter);
  }

  public final <B extends StyledElement> B findNextSibling(Predicate<StyledElement> filter)
  {
    StyledElement current = getNextSibling();
    while (current != null && !filter.test(current))
    {
      current = current.getNextSibling();
    }
    return (B) current;
  }

  public final <B extends StyledElement> B findPrevSibling(Predicate<StyledElement> filter)
  {
    StyledElement current = getPrevSibling();
    while (current != null && !filter.test(current))
    {
      current = current.getPrevSibling();
    }
    return (B) current;
  }

  final StyledElement getVisibleSibling(boolean next)
  {
    return next ? getNextVisibleSibling() : getPrevVisibleSibling();
  }

  public final StyledElement getNextVisibleSibling()
  {
    return findNextSibling(box -> box.isNormalFlow());
  }

  public final StyledElement getPrevVisibleSibling()
  {
    return findPrevSibling(box -> box.isNormalFlow());
  }

  public final <B extends StyledElement> B findAncestor(Predicate<StyledElement> filter)
  {
    StyledElement cand = getParent();
    while (cand != null && !filter.test(cand))
    {
      cand = cand.getParent();
    }
    return (B) cand;
  }

  public final <B extends StyledElement> B findAncestorOrSelf(Predicate<StyledElement> filter, boolean self)
  {
    StyledElement cand = self ? this : getParent();
    while (cand != null && !filter.test(cand))
    {
      cand = cand.getParent();
    }
    return (B) cand;
  }

  /**
   * The stopper is only tested on candidates that fail the filter, so a box matching both is still
   * returned.
   */
  public final <B extends StyledElement> B findAncestorBefore(Predicate<StyledElement> filter, boolean self, Predicate<StyledElement> stopper)
  {
    StyledElement cand = self ? this : getParent();
    while (cand != null && !filter.test(cand))
    {
      if (stopper.test(cand))
      {
        return null;
      }
      cand = cand.getParent();
    }
    return (B) cand;
  }

  // returns the outermost matching box below stopBox
  public final <B extends StyledElement> B findAncestorUntil(Predicate<StyledElement> filter, StyledElement stopBox)
  {
    // Starts at this box itself. stopBox and everything above it are excluded, and a null stopBox
    // searches up to the root.
    StyledElement target = null;
    StyledElement cand = this;
    while (cand != null && cand != stopBox)
    {
      if (filter.test(cand))
      {
        target = cand;
      }
      cand = cand.getParent();
    }
    return (B) target;
  }

  /**
   * The root comes first and this box last. Example: root, parent, this gives an array of length 3
   * with this at index 2.
   */
  public final StyledElement[] getAncestorPath()
  {
    int len = 0;
    StyledElement el = this;
    while (el != null)
    {
      el = el.getParent();
      len++;
    }
    StyledElement[] path = new StyledElement[len];
    el = this;
    for (int i = len - 1; i >= 0; i--)
    {
      path[i] = el;
      el = el.getParent();
    }
    return path;
  }

  public final StyledElement getFirstLeaf()
  {
    return findLeaf(true);
  }

  public final StyledElement getLastLeaf()
  {
    return findLeaf(false);
  }

  /**
   * Generated containers on the way down are passed through via their first child box and never
   * become the leaf themselves. A childless box is its own leaf.
   */
  public final StyledElement findLeaf(boolean first)
  {
    StyledElement leaf = getEdgeChild(first);
    if (leaf != null)
    {
      StyledElement child = leaf.getEdgeChild(first);
      while (child != null)
      {
        if (child.isGenerated())
        {
          child = ((Container2) child).getFirstChildBox();
        }
        else
        {
          leaf = child;
          child = leaf.getEdgeChild(first);
        }
      }
      return leaf;
    }
    return this;
  }

  /**
   * Depth-first, pre-order search. With `first` false it starts at the last child and walks to
   * previous siblings, so it finds the last match in document order.
   */
  public final StyledElement findDescendant(Predicate<StyledElement> filter, boolean self, boolean first)
  {
    if (self && filter.test(this))
    {
      return this;
    }
    StyledElement child = getEdgeChild(first);
    while (child != null)
    {
      StyledElement desc = child.findDescendant(filter, true, first);
      if (desc != null)
      {
        return desc;
      }
      child = child.getSibling(first);
    }
    return null;
  }

  /**
   * Same walk as findDescendant, returning the first non-null value the function yields.
   */
  public final <R> R findDescendantValue(Function<StyledElement, R> filterFunction, boolean self, boolean first)
  {
    if (self)
    {
      R value = filterFunction.apply(this);
      if (value != null)
      {
        return value;
      }
    }
    StyledElement child = getEdgeChild(first);
    while (child != null)
    {
      R value = child.findDescendantValue(filterFunction, true, first);
      if (value != null)
      {
        return value;
      }
      child = child.getSibling(first);
    }
    return null;
  }

  /**
   * A childless ancestor returns false at once. A box is never its own descendant.
   */
  public final boolean isDescendantOf(StyledElement ancestor)
  {
    if (ancestor != null && ancestor.hasChildren())
    {
      StyledElement current = getParent();
      while (current != null)
      {
        if (current == ancestor)
        {
          return true;
        }
        current = current.getParent();
      }
    }
    return false;
  }

  /**
   * Links `twin` directly after this box in the twin chain. Throws if `twin` is already linked. A
   * new range starts with this box as first and `twin` as last, with a count of 2. The range's
   * last entry moves only when this box was the last twin.
   */
  public final void addTwin(StyledElement twin)
  {
    if (twin.prevTwin != null || twin.nextTwin != null)
    {
      throw new IllegalArgumentException("box has already twins");
    }
    if (twinRange == null)
    {
      twinRange = new BoxRange();
      twinRange.last = twin;
      twinRange.first = this;
      twinRange.count = 2;
    }
    else if (nextTwin == null)
    {
      twinRange.last = twin;
      twinRange.count++;
    }
    else
    {
      twinRange.count++;
    }
    twin.twinRange = twinRange;

    if (nextTwin != null)
    {
      nextTwin.prevTwin = twin;
      twin.nextTwin = nextTwin;
    }
    twin.prevTwin = this;
    nextTwin = twin;

    // Appending at the end keeps the rule that the last twin owns every shared key and the clear
    // context.
    if (twin.nextTwin == null)
    {
      // the new twin is the last one: it takes over the shared data
      LayoutDataKey[] sharedKeys = LayoutDataKey.sharedKeys;
      for (int i = 0; i<sharedKeys.length; i++)
      {
        moveProperty(sharedKeys[i], twin);
      }
      if (clearContext != null)
      {
        transferTwin(this, twin);
      }
    }
  }

  /**
   * Links `before` directly ahead of this box. Throws if `before` is already linked. The last twin
   * stays the same, so shared data does not move.
   */
  public final void insertTwin(StyledElement before)
  {
    if (before.prevTwin != null || before.nextTwin != null)
    {
      throw new IllegalArgumentException("box has already twins");
    }
    if (twinRange == null)
    {
      twinRange = new BoxRange();
      twinRange.last = this;
      twinRange.first = before;
      twinRange.count = 2;
    }
    else if (prevTwin == null)
    {
      twinRange.first = before;
      twinRange.count++;
    }
    else
    {
      twinRange.count++;
    }
    before.twinRange = twinRange;

    if (prevTwin != null)
    {
      prevTwin.nextTwin = before;
      before.prevTwin = prevTwin;
    }
    before.nextTwin = this;
    prevTwin = before;
  }

  /**
   * No-op for an unlinked box. When only two twins remain, removing either one clears the shared
   * range and detaches the survivor from it, so the survivor reports itself as first and last twin
   * with a count of 1.
   */
  private void removeTwin()
  {
    if (nextTwin == null && prevTwin == null)
    {
      return;
    }
    if (twinRange.last == this) // removing the last twin
    {
      if (prevTwin.prevTwin != null)
      {
        twinRange.last = prevTwin;
        twinRange.count--;
      }
      else
      {
        twinRange.last = null;
        twinRange.first = null;
        twinRange.count = 0;
        prevTwin.twinRange = null;
      }
    }
    else if (twinRange.first == this) // removing the first twin
    {
      if (nextTwin.nextTwin != null)
      {
        twinRange.first = nextTwin;
        twinRange.count--;
      }
      else
      {
        twinRange.last = null;
        twinRange.first = null;
        twinRange.count = 0;
        nextTwin.twinRange = null;
      }
    }
    else
    {
      twinRange.count--;
    }
    // Keep both neighbours before unlinking; `next` tells afterwards whether this was the last
    // twin, and `previous` receives the shared data.
    StyledElement next = nextTwin;
    StyledElement previous = prevTwin;
    twinRange = null;
    if (nextTwin != null)
    {
      nextTwin.prevTwin = prevTwin;
    }
    if (prevTwin != null)
    {
      prevTwin.nextTwin = nextTwin;
    }
    nextTwin = null;
    prevTwin = null;

    if (next == null)
    {
      // the last twin was removed:
      // move all shared data to its predecessor, the new last twin
      LayoutDataKey[] sharedKeys = LayoutDataKey.sharedKeys;
      for (int i = 0; i<sharedKeys.length; i++)
      {
        moveProperty(sharedKeys[i], previous);
      }
      if (clearContext != null)
      {
        transferTwin(this, previous);
      }
    }
  }

  public final <B extends StyledElement> B getTwin(boolean previous)
  {
    return previous ? (B) prevTwin : (B) nextTwin;
  }

  public final boolean hasTwin()
  {
    return prevTwin != null || nextTwin != null;
  }

  public final boolean isLastTwin()
  {
    return nextTwin == null;
  }

  public final boolean isFirstTwin()
  {
    return prevTwin == null;
  }

  public final <B extends StyledElement> B getNextTwin2()
  {
    return (B) nextTwin;
  }

  public final boolean hasNextTwin()
  {
    return nextTwin != null;
  }

  public final <B extends StyledElement> B getPrevTwin()
  {
    return (B) prevTwin;
  }

  public final boolean hasPrevTwin()
  {
    return prevTwin != null;
  }

  /**
   * Without a twin range the box stands alone and is its own first and last twin.
   */
  public final <B extends StyledElement> B getLastTwin()
  {
    return twinRange != null ? (B) twinRange.last : (B) this;
  }

  public final <B extends StyledElement> B getFirstTwin()
  {
    return twinRange != null ? (B) twinRange.first : (B) this;
  }

  /**
   * A box without twins counts as a set of one.
   */
  public final int getTwinCount()
  {
    return twinRange != null ? twinRange.count : 1;
  }

  /**
   * False for the box itself, for null, and for boxes without a twin range.
   */
  public final boolean isSameTwinSet(StyledElement box)
  {
    return twinRange != null && box != null && box.twinRange == twinRange && box != this;
  }
}
