package com.dallator.xml.core.view.layout;

import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.marker.AnchorMarker;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.grid.GridItem;
import com.dallator.xml.core.view.grid.GridLayout3;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.layout.inline.InlineSegment;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.liststyle.ListItemLayout;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.sidenote.SidenoteArea;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class LayoutBox implements Comparable<LayoutBox>
{
  public static final short[] SUPPORTED_VALUES = {3, 4, 5};


  private int boxFlags;
  private FlowBox formattingContext;
  private PositionType positionMode = PositionType.STATIC;

  private short[] cachedShortValues;


  public final boolean isAnonymousBlock()
  {
    return isAnonymousBox() && hasBoxFlagD();
  }

  /**
   * Returns true if this box renders the same element as the box returned by the layout context.
   */
  public final boolean isSameElementAsParent()
  {
    Element element = getElement();
    if (element != null)
    {
      LayoutBox parent = getLayoutContext().getProgressListener();
      // This is an identity comparison. A box without an element never matches.
      return parent != null && parent.getElement() == element;
    }
    else
      return false;
  }


  /**
   * Returns the reference bounds of this box.
   * If amendCellHeight is set, the height is taken from an enclosing table structure where one applies.
   */
  public final FloatRect getBoundsForHeight(boolean amendCellHeight)
  {
    FloatRect forHeight = getBounds2();
    if (amendCellHeight)
    {
      // Only the height is replaced. x, y and width stay as returned by getBounds2().
      forHeight.height = resolveHeight(forHeight.height);
    }
    return forHeight;
  }

  private float resolveHeight(float result)
  {
    LayoutBox parent = getAdjustedParent(true);
    if (parent == null)
    {
      return result;
    }
    // Out-of-flow boxes take their height from the enclosing table structure, whichever of cell,
    // row, row group or table wrapper is the adjusted parent.
    if (isOutOfFlow(true))
    {
      if (parent.isTableCell())
      {
        TableCell2 cell = (TableCell2) parent;
        return cell.getSharedCellData().getHeight();
      }
      if (parent.isTableRow2())
      {
        TableRow row = (TableRow) parent;
        return row.getSharedRowData().getHeight();
      }
      if (parent.isTableRowGroup2())
      {
        RowGroupBox group = (RowGroupBox) parent;
        return group.getSharedGroupData().getTotalHeight();
      }
      if (parent.isTableWrapper())
      {
        return parent.getTableGrid().getRowStructure().getSize();
      }
    }
    else if (parent.isTableCell())
    {
      TableCell2 cell = (TableCell2) parent;
      // In-flow boxes in a cell with a pixel height use the cell's available height when replaced
      // and the shared cell height otherwise. Without a pixel height, only a definite cell size
      // overrides the height.
      if (cell.getHeightLength().isPixel())
        if (isReplacedElement())
          return cell.getAvailableHeight();
        else
          return cell.getSharedCellData().getHeight();
      if (cell.isSizeDefinite(true, true))
      {
        return cell.getSharedCellData().getHeight();
      }
    }
    return result;
  }


  /**
   * Returns the reference rectangle used to lay out this box.
   */
  public final FloatRect getBounds2()
  {
    // The origin given for an absolutely positioned box in paged output is checked first. If no
    // column ancestor exists or the second value is unmatched, the break falls through to the
    // general rules below.
    if (isAbsolutelyPositioned() && getLayoutContext().isPaged())
    {
      ValuePair position = getPositionOrigin();
      if (position != null)
      {
        switch (position.getFirst())
        {
          case COLUMN :
            ColumnBox column = getColumnAncestor();
            if (column != null)
            {
              return column.getColumnRect(true);
            }
            break;
          case PAGE :
            switch (position.getSecond())
            {
              case CONTENT_BOX :
                return getPageArea().getContentRectangle();
              case PADDING_BOX :
                PageBox area = getPageArea();
                // The padding box is the trim area inset by each page margin plus the matching
                // start, end, before or after margin. The border box below insets by the page
                // margins alone.
                return area.getTrimArea().inset(area.getMarginTopValue() + area.getStartMargin(),
                                                area.getMarginBottomValue() + area.getEndMargin(),
                                                area.getMarginLeftValue() + area.getBeforeMargin(),
                                                area.getMarginRightValue() + area.getAfterMargin(),
                                                new FloatRect());
              case BORDER_BOX :
                area = getPageArea();
                return area.getTrimArea().inset(area.getMarginTopValue(),
                                                area.getMarginBottomValue(),
                                                area.getMarginLeftValue(),
                                                area.getMarginRightValue(),
                                                new FloatRect());
              case RO_PAGE_BOX :
                return getPageArea().getTrimArea();
              case RO_BLEED_BOX :
                return getPageArea().getBleedArea();
            }
            break;
        }
      }
    }
    // Border boxes share the reference rectangle of their layout parent.
    if (isBorderBox())
    {
      return getLayoutParent().getBounds2();
    }

    switch (getBoxType())
    {
      case PAGE :
        return getRectangle();

      case SIDENOTE_AREA :
        PageBox pageArea = getPageArea();
        boolean right = ((SidenoteArea) this).isRight();
        FloatRect result = new FloatRect(0f, pageArea.getContentY(), 0f, pageArea.getContentHeight());
        if (right)
        {
          result.x = pageArea.getPositionX();
          result.width = pageArea.getMarginLeftValue();
        }
        else
        {
          // Example: positionX 0, outer width 600 and right margin 50 give a strip at x 550 with
          // width 50, spanning the page's content height.
          result.width = pageArea.getMarginRightValue();
          result.x = pageArea.getPositionX() + pageArea.getOuterWidth2() - result.width;
        }
        return result;
    }

    // Boxes without a parent use the default bounds of the layout context.
    LayoutBox layoutParent = getParent();
    if (layoutParent == null)
      return getLayoutContext().getDefaultBounds();
    switch (layoutParent.getBoxType())
    {
      case PAGE :
        if (isPageMargin())
        {
          return computePageBounds((PageBox) layoutParent);
        }
        return ((PageBox) layoutParent).getPaddingBox();

      case SIDENOTE_AREA :
        return layoutParent.fillContentRectangle(null);

      case VIEW_ROOT :
        return getLayoutContext().getDefaultBounds();

      case CONTINUOUS :
        return getLayoutContext().getDefaultBounds();

      case COLUMN :
        return ((ColumnBox) layoutParent).getColumnRect(false);

    }

    // In-flow boxes whose grandparent is a column are laid out in that column's rectangle.
    // Footnote areas are excluded.
    if (!layoutParent.isFootnoteArea() && !isAbsolutelyPositioned())
    {
      // columns handling
      LayoutBox column = layoutParent.getParent();
      if (column != null && column.isColumn())
      {
        return ((ColumnBox) column).getColumnRect(false);
      }
    }

    if (isAbsolutelyPositioned())
    {
      // Fixed-position boxes resolve against the continuous ancestor, other absolute ones against
      // the nearest block-level ancestor. If none is found, the paged or default fallback below
      // applies.
      LayoutBox ancestor = isFixedPosition() ? findNearestContinuous() : findNearestAncestor();
      if (ancestor != null)
        return computeShapeBounds(ancestor);
    }
    else
    {
      LayoutBox precedingBox = findPrecedingBox();
      if (precedingBox != null)
      {
        FloatRect rectangle = null;
        if (precedingBox.isStackingContext())
        {
          // use preceding parent bounds
          LayoutBox precedingParent = precedingBox.getParent();
          if (precedingParent != null)
          {
            rectangle = new FloatRect(precedingBox.getContentX(), precedingBox
                .getContentY(), precedingParent.getContentWidth(), precedingParent
                                          .getContentHeight());
          }
        }

        if (rectangle == null)
        {
          rectangle = precedingBox.getContentRectangle();
        }

        if (isBreakable())
        {
          float floatOffset = ((BlockBox) this).getFloatOffset();
          if (floatOffset > 0)
          {
            // The width is narrowed on a new FloatRect, so the rectangle obtained from
            // precedingBox is not altered. Example: width 500 with float offset 120 becomes 380.
            // Offsets of zero or less leave it unchanged.
            rectangle = new FloatRect(rectangle);
            rectangle.width -= floatOffset;
          }
        }
        else if (isGridItemBox() && precedingBox.isGridContainer())
        {
          GridLayout3 gridData = precedingBox.getGridData();
          if (gridData != null)
          {
            return gridData.computeItemBounds((GridItem) this, null, true);
          }
        }
        else if (isColumn())
        {
          rectangle.width = ((ColumnBox) this).getExtraHeight2();
        }

        return rectangle;
      }
    }

    if (getLayoutContext().isPaged())
    {
      // This is the paged fallback when no preceding box is found: the page padding box. For
      // in-flow columns, the width is replaced by getExtraHeight2().
      FloatRect bounds = getPageArea().getPaddingBox();
      if (isColumn() && !isAbsolutelyPositioned())
      {
        bounds.width = ((ColumnBox) this).getExtraHeight2();
      }
      return bounds;
    }

    return getLayoutContext().getDefaultBounds();
  }

  public final LayoutBox getAdjustedParent(boolean forBounds)
  {
    LayoutBox parent = getParentBox();
    if (forBounds)
    {
      // For a border box one level is skipped. An absolutely positioned parent returns its own
      // parent box directly, bypassing the anonymous-box check below. A grid item parent is kept
      // as is.
      if (isBorderBox())
        if (parent.isAbsolutelyPositioned())
          return parent.getParentBox();
        else if (!parent.isGridItemBox())
          parent = parent.getParentBox();

      // Anonymous parents without an element are replaced by the nearest element box. Table
      // wrappers and border boxes are kept even when anonymous.
      if (parent == null || parent.getElement() != null || !parent.isAnonymous() || parent.isAnyTableWrapper() || parent.isBorderBox())
        return parent;

      LayoutBox elementAncestor = parent.findElementBox();
      if (elementAncestor != null)
        return elementAncestor;
    }
    return parent;
  }

  public final LayoutBox getParentBox()
  {
    switch (getBoxType())
    {
      case PAGE :
      case VIEW_ROOT :
      case CONTINUOUS :
        return getParent();
    }
    // cases are the ordinals of the position mode
    switch (positionMode.ordinal())
    {
      case 0 :
      case 1 :
        LayoutBox container = findPrecedingBox();
        if (container != null)
          return container;
        break;
      case 2 :
        container = findNearestAncestor();
        if (container != null)
          return container;
        // falls through to the next lookup
      case 3 :
        container = findNearestContinuous();
        if (container != null)
          return container;
        break;
    }
    return getContainer();
  }

  private LayoutBox findPrecedingBox()
  {
    return findAncestor(LayoutBox::isFloatingOrPositioned);
  }

  private LayoutBox findNearestAncestor()
  {
    LayoutBox parent = getParent();
    while (parent != null && !parent.isBlockLevel(hasLayoutContent()))
    {
      parent = parent.getParent();
    }
    return parent;
  }

  private LayoutBox findNearestContinuous()
  {
    return findAncestor(LayoutBox::isInlineLevel);
  }

  /**
   * Returns true if the box type has one of the container type bits set, or if this box has a transform or is a column.
   */
  public final boolean isFloatingOrPositioned()
  {
    // Any container-type bit in boxFlags is enough. Otherwise only a transform or being a column
    // qualifies.
    if ((boxFlags & BoxType.containerTypes) != 0)
      return true;
    return hasTransform() || isColumn();
  }

  public final boolean isBlockLevel(boolean shaped)
  {
    // When shaped is true, a box with a shape never counts, whatever else applies. A paint group
    // counts only with an enabled layer on a box without the element flag.
    return (!shaped || !hasShape()) &&
           (isPositioned() || isRegionFlowContent() || hasTransform() ||
            hasPaintGroup() && getPaintGroupData().getLayer() != null && getPaintGroupData().getLayer().isEnabled() && !isElementFlag() ||
            isPageMargin() || isFootnoteArea() || isSidenote());
  }

  public final boolean isInlineLevel()
  {
    // This is the same test as isBlockLevel without positioning, region flow content or the shape
    // exclusion.
    return hasTransform() ||
           (hasPaintGroup() && getPaintGroupData().getLayer() != null && getPaintGroupData().getLayer().isEnabled() && !isElementFlag()) ||
           isPageMargin() || isFootnoteArea() || isSidenote();
  }

  private FloatRect computeShapeBounds(LayoutBox ancestor)
  {
    if (ancestor != null)
    {
      // A grid container with grid data computes the rectangle for this box. Without grid data,
      // the inline and padding rules below apply.
      if (ancestor.isGridContainer())
      {
        GridLayout3 gridData = ancestor.getGridData();
        if (gridData != null)
        {
          return gridData.computeRectFor(ancestor, this, null, true);
        }
      }
      if (ancestor.isInline() && ((InlineTextBox) ancestor).getFirstFragment() != null)
      {
        // union of the bounds of all fragments of the inline ancestor
        FloatRect result = null;
        AbstractLayoutBox fragment = ((InlineTextBox) ancestor).getFirstFragment();
        while (fragment != null)
        {
          InlineSegment inline = TextHelper.unwrap(fragment);
          LayoutBox offsets = ancestor.getSibling(true);
          FloatRect offsetd = new FloatRect(
                  inline.getHorizontalOffset() + offsets.getPositionX(),
                  inline.getVerticalOffset() + offsets.getPositionY(),
                  inline.getWidth(),
                  inline.getHeight());
          if (result == null)
            result = offsetd;
          else
            result.add(offsetd);
          if (fragment.getPreviousBox() == null)
            break;
          else
            fragment = fragment.getNextFragment();
        }
        if (result != null)
          return result;
      }
      // This is the fallback for non-grid, non-inline ancestors, or for an inline one with no
      // fragments: the ancestor's padding rectangle.
      return ancestor.getPaddingRectangle();
    }
    return null;
  }


  private FloatRect computePageBounds(PageBox pageArea)
  {
    PageMarginBox marginBox = (PageMarginBox) this;
    FloatRect bounds;
    if (marginBox.isAbsolutelyPositioned())
    {
      // Absolutely positioned margin boxes start from the trim area shifted back by the page
      // offsets. Others are placed by the float manager. Both are then moved into page
      // coordinates. Example: trim x 0, horizontal offset 10 and positionX 100 give x 90.
      bounds = new FloatRect(pageArea.getTrimArea());
      bounds.x -= pageArea.getHorizontalOffset();
      bounds.y -= pageArea.getVerticalOffset();
    }
    else
    {
      bounds = getFloatManager().computeBox(marginBox);
    }
    bounds.x += pageArea.getPositionX();
    bounds.y += pageArea.getPositionY();
    return bounds;
  }


  public final boolean isRendered()
  {
    if (getNode() != null)
      return false;

    return isStackingContext() || isVisibleContent() || isAbsolutelyPositioned2() || isReplacedOrMarker();
  }

  public final boolean isRenderedWithoutText()
  {
    if (getNode() != null)
      return false;

    return isStackingContext() || isAbsolutelyPositioned2() || isReplacedOrMarker();
  }

  public final boolean isNonPositioned()
  {
    return isStackingContext() || isAbsolutelyPositioned2();
  }


  /**
   * Returns true if this box has the box flag and either no node or a text node.
   */
  public final boolean isVisibleContent()
  {
    if (!hasBoxFlag())
      return false;

    // A box with the flag counts when it has no node, or when its node is a text or CDATA node.
    Node node = getNode();
    return node == null || NodeUtils.isTextOrCDATA(node);
  }

  public final boolean isStackingContext()
  {
    return isFloatPlaced() && isInline2();
  }

  public final boolean isFloatPlaced()
  {
    return getNode() == null && isBlock();
  }

  public final boolean isAbsolutelyPositioned2()
  {
    return isFixedPositioned() && isInline2();
  }

  public final boolean isFixedPositioned()
  {
    return getNode() == null && isTextual();
  }

  public final boolean isReplacedOrMarker()
  {
    return getNode() == null && (isPositioned2() || isTable() || isTableWrapper());
  }

  @SuppressWarnings("unchecked")
  public final <F extends FlowBox> F getLayoutNode()
  {
    return (F) formattingContext;
  }

  final void setLayoutNode(FlowBox layoutNode)
  {
    formattingContext = layoutNode;
    // The whole flag word is overwritten with the bit of the new layout type, so any other bit
    // held in boxFlags does not survive a change of layout node.
    boxFlags = layoutNode.createLayout().bit;
  }

  public final BoxType getDisplayType()
  {
    return formattingContext.createLayout();
  }

  public boolean refreshSubtree(boolean scheduleLayout)
  {
    boolean needsLayout = updateDisplayType(null, scheduleLayout);
    if (needsLayout && hasTwin())
    {
      // now update twin node(s), if any
      BoxType newFormatterType = getLayoutNode().createLayout();
      for (LayoutBox next = getNextTwin2(); next != null; next = next.getNextTwin2())
        next.updateDisplayType(newFormatterType, scheduleLayout);
      for (LayoutBox next = getPrevTwin(); next != null; next = next.getPrevTwin())
        next.updateDisplayType(newFormatterType, scheduleLayout);
    }
    return needsLayout;
  }

  private boolean updateDisplayType(BoxType type, boolean scheduleLayout)
  {
    if (isDetached())
      return false;

    // Box info is cleared before the formatter type is resolved, so resolution does not see values
    // from the previous layout.
    clearBoxInfo();

    FormatterFactory viewport = getViewport();
    BoxType newFormatterType = (type != null ? type : viewport.resolveFormatterType(this));
    boolean typeChanged = getLayoutNode().createLayout() != newFormatterType;
    if (typeChanged)
    {
      FlowBox newLayoutNode = viewport.createFormatter(this, newFormatterType);

      // The old layout node must be read before setLayoutNode replaces it, because the
      // text-to-inline check below asks it for its type and host.
      FlowBox layoutNode = getLayoutNode();
      // Replaced-element data is released while the old layout node is still installed and
      // reloaded only after the new one is set. Swapping this order would load or free data for
      // the wrong formatter type.
      releaseReplacedElementData();

      setLayoutNode(newLayoutNode);
      ensureReplacedElementLoaded();
      clearStyleInfo();

      // The old node must have been TEXT or GENERATED_TEXT and the new one INLINE or
      // INLINE_DELEGATE. In that case the text host's pseudo-content child is registered as an
      // inline, but only when the host has no next twin.
      if ((layoutNode.createLayout() == BoxType.TEXT || layoutNode.createLayout() == BoxType.GENERATED_TEXT) &&
              (getLayoutNode().createLayout() == BoxType.INLINE || getLayoutNode().createLayout() == BoxType.INLINE_DELEGATE))
      {
        LayoutBox twinText = layoutNode.getHost();
        if (!twinText.hasNextTwin())
        {
          getInlineManager().addInline(this, twinText.getPseudoContent().getChildNode(false));
        }
      }
      if (getLayoutNode().createLayout() == BoxType.TEXT)
      {
        getPseudoContent().invalidate();
      }
    }
    else if (getLayoutContext().getHoverTarget().enter(this))
    {
      clearStyleInfo();
    }
    getRegistry().register(this);
    // Registration can detach the box. Detached boxes report the type change but skip rendering,
    // relayout scheduling and style finishing.
    if (isDetached())
    {
      return typeChanged;
    }

    if (typeChanged)
    {
      if (!isDeferred())
      {
        renderBox();
      }
      getLayoutContext().scheduleRelayout(scheduleLayout);
    }
    // Layout is invalidated even when the type did not change.
    invalidateLayoutSelf();
    finishStyleUpdate();
    return typeChanged;
  }


  public final void finishStyleUpdate()
  {
    // Text nodes are refreshed before the inline formatting data is finished.
    if (isInline() && isFlagC())
    {
      getPseudoContent().getTextNodes().refresh();
    }
    if (isInline2())
    {
      getInlineFormattingData().finish();
    }
  }

  /**
   * Returns true if this box is a list item.
   */
  public final boolean isListItem()
  {
    return hasFlag(BoxFlag.IS_LIST_ITEM);
  }

  /**
   * Returns true if this list item has a ::marker pseudo element.
   */
  public final boolean hasMarkerPseudoElement()
  {
    return hasFlag(BoxFlag.HAS_MARKER_PSEUDO_ELEMENT);
  }

  /**
   * Returns true if this is a list item marker box
   */
  public final boolean isMarkerRoot()
  {
    return hasFlag(BoxFlag.IS_MARKER_ROOT);
  }

  /**
   * Returns true if this is an anonymous marker root.
   */
  public final boolean isMarkerRootBlock()
  {
    return isMarkerRoot() && isAnonymous();
  }

  /**
   * Returns true if this is an inline marker root.
   */
  public final boolean isMarkerRootWithBlock()
  {
    return isMarkerRoot() && isInline();
  }

  /**
   * Returns true if this is a marker item.
   */
  public final boolean isMarkerItem()
  {
    return hasFlag(BoxFlag.IS_MARKER_ITEM);
  }

  public final boolean isNotSideMatchParent()
  {
    return !isMarkerSideMatchParent();
  }

  public final boolean isMarkerSideMatchParent()
  {
    return hasFlag(BoxFlag.IS_MARKER_SIDE_MATCH_PARENT);
  }

  public final ListItemLayout.MarkerKind getListItemMarkerType()
  {
    return getProperty(LayoutDataKey.LIST_ITEM_MARKER_TYPE);
  }

  public final LayoutBox getMarkerRootOfItem()
  {
    // Returns null when this box is not a marker item or has no marker root.
    LayoutBox markerRoot = getMarkerRootForItem();
    return markerRoot != null ? markerRoot.getMarkerItemOfRoot() : null;
  }

  public final LayoutBox getMarkerItemOfRoot()
  {
    return isMarkerRoot() ? getShapeManager().findMarkerNeighbor(this) : null;
  }

  public final LayoutBox getMarkerRootOrItem()
  {
    return isMarkerRoot() ? this : isMarkerItem() ? getMarkerRootForItem() : null;
  }


  /**
   * Returns the marker root of this marker item: the box itself if it is a marker root,
   * else its parent if that is a marker root.
   */
  public final LayoutBox getMarkerRootForItem()
  {
    if (isMarkerItem())
    {
      if (isMarkerRoot())
        return this;
      LayoutBox container = getParent();
      return container != null && container.isMarkerRoot() ? container : null;
    }
    return null;
  }

  public final LayoutBox getListItemOwner()
  {
    return isListItem() ? getShapeManager().findMarkerOwner(this) : null;
  }

  /**
   * Returns the owner of this list item if it is an anonymous marker root.
   */
  public final BlockBox getListMarker()
  {
    LayoutBox listItem = getListItemOwner();
    // Returns the owner only when it is an anonymous marker root. It is null for non-list items or
    // any other owner.
    return listItem != null && listItem.isMarkerRootBlock() ? (BlockBox) listItem : null;
  }

  /**
   * Returns the list marker text representation (if any)
   */
  public final String getMarkerText()
  {
    return isMarkerRoot() ? getShapeManager().markerText(this) : null;
  }

  public final AnchorMarker getAnchorMarkerData()
  {
    return getProperty(LayoutDataKey.ANCHOR_MARKER_DATA);
  }

  private void clearAnchorMarkerData()
  {
    AnchorMarker markerData = getAnchorMarkerData();
    if (markerData != null)
    {
      // The marker data is detached before the property is cleared, so it is not left attached
      // after the box drops it.
      markerData.detach();
      setProperty(LayoutDataKey.ANCHOR_MARKER_DATA, null);
    }
  }

  /**
   * Returns true if the text marker of this box needs an update.
   */
  public final boolean needsTextMarkerUpdate()
  {
    return hasFlag(BoxFlag.NEEDS_TEXT_MARKER_UPDATE);
  }

  public final void setNeedsTextMarkerUpdate(boolean create)
  {
    setFlagValue(BoxFlag.NEEDS_TEXT_MARKER_UPDATE, create);
  }

  /**
   * Sets margin for the specified side.
   * Converts side to proper axis and edge, then calls setMarginForEdge
   */
  public final void setMarginForSide(LengthValue length, boolean side)
  {
    // Inline boxes map a side onto the horizontal axis: side true is the left edge in LTR and the
    // right edge in RTL. Block boxes map it onto the vertical axis, with true meaning top.
    if (isInline())
    {
      setMarginForEdge(length, false, isDirectionLtr() == side);
    }
    else
    {
      setMarginForEdge(length, true, side);
    }
  }

  /**
   * Returns the margin for the specified side.
   * Converts side to proper axis and edge, then calls getMarginForEdge
   */
  public final LengthValue getMarginForSide(boolean side)
  {
    if (isInline())
    {
      return getMarginForEdge(false, isDirectionLtr() == side);
    }

    return getMarginForEdge(true, side);
  }

  /**
   * Stores the specified margin for the specified edge and axis.
   *
   * @param vertical true means top/bottom, false means left/right
   * @param startEdge true means top/left edge, false means bottom/right edge
   */
  public final void setMarginForEdge(LengthValue length, boolean vertical, boolean startEdge)
  {
    if (vertical)
    {
      if (startEdge)
      {
        setMarginTop(length);
      }
      else
      {
        setMarginBottom(length);
      }
    }
    else
    {
      if (startEdge)
      {
        setMarginLeft(length);
      }
      else
      {
        setMarginRight(length);
      }
    }
  }

  /**
   * Returns the margin for the specified edge and axis.
   *
   * @param vertical true means top/bottom, false means left/right
   * @param startEdge true means top/left edge, false means bottom/right edge
   */
  public final LengthValue getMarginForEdge(boolean vertical, boolean startEdge)
  {
    if (vertical)
    {
      return startEdge ? getMarginTop() : getMarginBottom();
    }
    return startEdge ? getMarginLeft() : getMarginRight();
  }


  public final void setMarginTop(LengthValue margin)
  {
    // A null or zero margin clears the stored length and sets the numeric margin to 0, so
    // getMarginTop() then yields the default.
    if (margin == null || margin.isZeroMargin())
    {
      setProperty(LayoutDataKey.MARGIN_TOP_LENGTH, null);
      setMarginTop(0f);
      return;
    }
    setProperty(LayoutDataKey.MARGIN_TOP_LENGTH, margin);
    // Percent-like lengths are stored, but the numeric margin stays 0. Only the stored LengthValue
    // keeps the percentage.
    setMarginTop(margin.isPercentLike() ? 0f : margin.value);
  }

  public final LengthValue getMarginTop()
  {
    return getPropertyOrDefault(LayoutDataKey.MARGIN_TOP_LENGTH);
  }

  public final void setMarginBottom(LengthValue margin)
  {
    if (margin == null || margin.isZeroMargin())
    {
      setProperty(LayoutDataKey.MARGIN_BOTTOM_LENGTH, null);
      setMarginBottom(0f);
      return;
    }
    setProperty(LayoutDataKey.MARGIN_BOTTOM_LENGTH, margin);
    setMarginBottom(margin.isPercentLike() ? 0f : margin.value);
  }

  public final LengthValue getMarginBottom()
  {
    return getPropertyOrDefault(LayoutDataKey.MARGIN_BOTTOM_LENGTH);
  }

  public final void setMarginLeft(LengthValue margin)
  {
    if (margin == null || margin.isZeroMargin())
    {
      setProperty(LayoutDataKey.MARGIN_LEFT_LENGTH, null);
      setMarginLeft(0f);
      return;
    }
    setProperty(LayoutDataKey.MARGIN_LEFT_LENGTH, margin);
    setMarginLeft(margin.isPercentLike() ? 0f : margin.value);
  }

  public final LengthValue getMarginLeft()
  {
    return getPropertyOrDefault(LayoutDataKey.MARGIN_LEFT_LENGTH);
  }

  public final void setMarginRight(LengthValue margin)
  {
    if (margin == null || margin.isZeroMargin())
    {
      setProperty(LayoutDataKey.MARGIN_RIGHT_LENGTH, null);
      setMarginRight(0f);
      return;
    }
    setProperty(LayoutDataKey.MARGIN_RIGHT_LENGTH, margin);
    setMarginRight(margin.isPercentLike() ? 0f : margin.value);
  }

  public final LengthValue getMarginRight()
  {
    return getPropertyOrDefault(LayoutDataKey.MARGIN_RIGHT_LENGTH);
  }

  public final boolean isNotNonBlock()
  {
    return !isPositioned2();
  }

  /**
   * Sets margin value for the given side.
   */
  public final void setMarginValueForSide(float value, boolean side)
  {
    if (isInline())
    {
      setMarginValueForEdge(false, isDirectionLtr() == side, value);
    }
    else
    {
      setMarginValueForEdge(true, side, value);
    }
  }

  public final float getMarginValueForSide(boolean side)
  {
    if (isInline())
    {
      return getMarginValueForEdge(false, isDirectionLtr() == side);
    }

    return getMarginValueForEdge(true, side);
  }

  public final void setMarginValueForEdge(boolean vertical, boolean startEdge, float value)
  {
    if (vertical)
    {
      if (startEdge)
      {
        setMarginTop(value);
      }
      else
      {
        setMarginBottom(value);
      }
    }
    else
    {
      if (startEdge)
      {
        setMarginLeft(value);
      }
      else
      {
        setMarginRight(value);
      }
    }
  }

  public final float getMarginValueForEdge(boolean vertical, boolean startEdge)
  {
    if (vertical)
    {
      return startEdge ? getMarginTopValue() : getMarginBottomValue();
    }
    else
    {
      return startEdge ? getMarginLeftValue() : getMarginRightValue();
    }
  }


  public final void setMarginTop(float margin)
  {
    setFloatProperty(LengthProperty.MARGIN_TOP, margin);
  }

  public final float getMarginTopValue()
  {
    return getFloatProperty(LengthProperty.MARGIN_TOP);
  }

  public final void setMarginBottom(float margin)
  {
    setFloatProperty(LengthProperty.MARGIN_BOTTOM, margin);
  }

  public final float getMarginBottomValue()
  {
    return getFloatProperty(LengthProperty.MARGIN_BOTTOM);
  }

  public final void setMarginLeft(float margin)
  {
    setFloatProperty(LengthProperty.MARGIN_LEFT, margin);
  }

  public final float getMarginLeftValue()
  {
    return getFloatProperty(LengthProperty.MARGIN_LEFT);
  }

  public final void setMarginRight(float margin)
  {
    setFloatProperty(LengthProperty.MARGIN_RIGHT, margin);
  }

  public final float getMarginRightValue()
  {
    return getFloatProperty(LengthProperty.MARGIN_RIGHT);
  }

  /**
   * Sets border for the given side.
   */
  public final void setBorderForSide(LengthValue border, boolean side)
  {
    if (isInline())
    {
      setBorderForEdge(border, false, isDirectionLtr() == side);
    }
    else
    {
      setBorderForEdge(border, true, side);
    }
  }

  /**
   * Returns border for the specified side.
   */
  public final LengthValue getBorderForSide(boolean side)
  {
    if (isInline())
    {
      return getBorderForEdge(false, isDirectionLtr() == side);
    }
    return getBorderForEdge(true, side);
  }

  public final void setBorderForEdge(LengthValue border, boolean vertical, boolean startEdge)
  {
    if (vertical)
    {
      if (startEdge)
      {
        setBorderTop(border);
      }
      else
      {
        setBorderBottom(border);
      }
    }
    else
    {
      if (startEdge)
      {
        setBorderLeft(border);
      }
      else
      {
        setBorderRight(border);
      }
    }
  }

  public final LengthValue getBorderForEdge(boolean vertical, boolean startEdge)
  {
    if (vertical)
    {
      return startEdge ? getBorderTop() : getBorderBottom();
    }
    return startEdge ? getBorderLeft() : getBorderRight();
  }


  public final void setBorderTop(LengthValue border)
  {
    setProperty(LayoutDataKey.BORDER_TOP_LENGTH, validLength(border));
  }

  public final LengthValue getBorderTop()
  {
    return getPropertyOrDefault(LayoutDataKey.BORDER_TOP_LENGTH);
  }

  public final void setBorderBottom(LengthValue border)
  {
    setProperty(LayoutDataKey.BORDER_BOTTOM_LENGTH, validLength(border));
  }

  public final LengthValue getBorderBottom()
  {
    return getPropertyOrDefault(LayoutDataKey.BORDER_BOTTOM_LENGTH);
  }

  public final void setBorderLeft(LengthValue border)
  {
    setProperty(LayoutDataKey.BORDER_LEFT_LENGTH, validLength(border));
  }

  public final LengthValue getBorderLeft()
  {
    return getPropertyOrDefault(LayoutDataKey.BORDER_LEFT_LENGTH);
  }

  public final void setBorderRight(LengthValue border)
  {
    setProperty(LayoutDataKey.BORDER_RIGHT_LENGTH, validLength(border));
  }

  public final LengthValue getBorderRight()
  {
    return getPropertyOrDefault(LayoutDataKey.BORDER_RIGHT_LENGTH);
  }

}
