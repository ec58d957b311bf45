package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.util.SystemUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.PaintHelper;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.LazyRange;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderParams;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.border.BorderRadius;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.floats2.FloatFormatter;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.layout.TextStyle;
import com.dallator.xml.core.view.css.paint.BoxShadowPainter;
import com.dallator.xml.core.view.css.paint.TextShadowPainter;
import com.dallator.xml.core.view.css.table2.TableBox;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class BlockBox implements Comparable<BlockBox> {

  public static final short[] PARTIALLY_SELECTED_STATES = new short[]{3, 4, 5};
  public static final short[] FULLY_SELECTED_STATES = new short[]{1, 2};

  private float[] floatBuffer = SystemUtils.EMPTY_FLOATS;

  Node node;
  private LazyRange boxRange;

  private ViewRoot viewRoot;
  private BlockBox parent;
  private WritingMode writingMode = WritingMode.HORIZONTAL_TB;
  private short floatSide = -1;
  private short boxSizing;
  private short breakInside;
  private float cachedWidth2;
  private float cachedHeight;
  private FontResolver fontResolver;
  private TextStyle textData;
  private BorderPainter border;
  private Cursor cursor;
  private final Rectangle bounds = new Rectangle();

  /**
   * An ordered pair of BlockBoxes.
   */
  private static class BoxPair {

    private final BlockBox first;
    private final BlockBox second;

    public BoxPair(BlockBox first, BlockBox second) {
      this.first = first;
      this.second = second;
    }

    public BlockBox getSecond() {
      return second;
    }

    public BlockBox getFirst() {
      return first;
    }
  }

  /**
   * Checks if a relayout of the given width is needed.
   *
   * @param width the width to check
   * @return <code>true</code> if a relayout is needed, <code>false</code> otherwise
   */
  public boolean needsLayout(float width) {
    // Float widths are compared exactly, so any change in the width, however small, forces a
    // relayout even when the layout state is clean.
    return getLayoutState() == UpdateLevel.NEED_LAYOUT || width != getLayoutWidth();
  }

  /** 
   * Computes left (x-axis) edge of box if no explicit value has been applied.
   * @return left (x-axis) edge of box outer-edge if no explicit value has been applied.
   */
  public final float computeStaticPositionLeft() {
    return viewRoot.getStaticPositionToolkit().computeLeft(this);
  }

  final float computeStaticPositionRight() {
    return viewRoot.getStaticPositionToolkit().computeRight(this);
  }

  /** 
   * Computes top (y-axis) edge of box if no explicit value has been applied.
   * @return top (y-axis) edge of box outer-edge if no explicit value has been applied.
   */
  public float computeStaticPositionTop() {
    return viewRoot.getStaticPositionToolkit().computeTop(this);
  }

  /**
   * Checks whether or not this box is an anchor element.
   *
   * @return <code>true</code> if this box is an anchor box, <code>false</code> otherwise
   */
  public boolean isAnchor() {
    return getViewRoot().getRunningElementManager().isAnchor(this);
  }

  /**
   * Checks if the boxes' borders or background mode are different from default.
   *
   * @return <code>true</code> if one of the above is true, <code>false</code> otherwise
   */
  public final boolean needsBoxPainting() {
    // Reads the border field directly instead of calling getBorder(), so no painter is created
    // here. A line-split inline box needs box painting for visible border styles or a shadow even
    // when no painter exists yet.
    if (border != null && border.hasSegments()
            || isInline() && ((InlineBox) this).isLineSplitted() && (hasVisibleBorderStyles() || hasBoxShadow())) {
      return true;
    }
    if (hasVisibleBackgroundStyles() && !isCanvasElement()
            || isInlineFormattingContext() || isTableCell() || isTableRow()) {
      return true;
    }
    // Page and continuous boxes always need painting once the view root has a canvas element,
    // because they carry the canvas background. createBorder() makes the same exception.
    if (!isPageBox() && !isContinuousBox() || !viewRoot.hasCanvasElement()) {
      // Any box-shadow value that is not a number counts as a shadow to paint.
      if (CssValueUtil.isNotNumber((CSSValue) getCSSValue(CssProperty.BOX_SHADOW))) {
        return true;
      }
      Color outlineColor = getUsedOutlineColor();
      float outlineWidth = getUsedOutlineWidth();
      if (PaintHelper.isVisible(outlineColor) && outlineWidth > 0) {
        return true;
      }
      if (PaintHelper.isVisible(getOverrideBackgroundColor())) {
        return true;
      }
      if (isNonEmptyFastTableFormattingContext()) {
        return true;
      }
      if (isUndividableContainerBox() && ((PageContainerBox) this).hasFloatInfo()) {
        return true;
      }
      // Only the partially selected states are checked here. Fully selected states reach painting
      // through getOverrideBackgroundColor().
      return PaintHelper.isVisible(styleRangeSelectedBackgroundColor(PARTIALLY_SELECTED_STATES));
    }
    return true;
  }

  /**
   * Repaints the area returned by {@link #getRepaintRectangle()}.
   */
  public void repaint() {
    viewRoot.getRepaintManager().repaint(getRepaintRectangle());
  }

  /** 
   * Returns the rectangle that has to be repainted to reflect a change to this
   * box.
   * @return Returns the rectangle that has to be repainted to reflect a change to this box.
   */
  public final Rectangle getRepaintRectangle() {
    // Always the same Rectangle instance. Its contents change in place when
    // updateRepaintRectangle() runs, so callers that keep it see later values and must not modify
    // it.
    return bounds;
  }

  private void updateRepaintRectangle() {
    bounds.setBounds(computeRepaintRectangle(true).getBounds());
  }

  /**
   * Computes the rectangle that has to be repainted to reflect a change to this
   * box.
   *
   * @param precise if <code>true</code> the whole border box is always included
   * @return Returns the rectangle that has to be repainted to reflect a change
   * to this box.
   */
  private BoxRect computeRepaintRectangle(boolean precise) {
    BoxRect result = new BoxRect();
    ViewRoot viewRoot = getViewRoot();
    if (isInline() && ((InlineBox) this).isLineSplitted()) {
      BaseFragment boxLayoutInfo = ((InlineBox) this).getFirstFragment();
      if (boxLayoutInfo != null) {
        // Each fragment's border box is inflated by six core pixels plus its text-shadow extent.
        int w = Math.round(viewRoot.getCorePixel(6.0F));
        LineBox lineInfo = null;
        for (; boxLayoutInfo != null; boxLayoutInfo = boxLayoutInfo.getParentBox()) {
          int maxRadius = w;
          TextShadowPainter textShadowPaintGroup = boxLayoutInfo.getLayoutInfo();
          if (textShadowPaintGroup != null) {
            maxRadius += textShadowPaintGroup.getShadowExtent();
          }
          AwtUtils.addNonEmptyRectangle(result, AwtUtils.inflateRectangle(boxLayoutInfo.getBorderBox(), maxRadius));
          // The box-shadow bounds are added only when getFloatInfo() differs from the previous
          // fragment's, so consecutive fragments that share one are counted once.
          if (lineInfo != boxLayoutInfo.getFloatInfo()) {
            lineInfo = boxLayoutInfo.getFloatInfo();
            BoxShadowPainter boxShadowPaintGroup = boxLayoutInfo.getBoxShadowPaintGroup(false);
            if (boxShadowPaintGroup != null) {
              AwtUtils.addNonEmptyRectangle(result, boxShadowPaintGroup.getPaintGroupBounds());
            }
          }
        }
        // Returns early: marker, anchor, outline, bubble and break areas are never added for a
        // line-split inline box that has fragments.
        return result;
      }
    }
    // Page boxes use their bleed bounds. With precise set, every other box gets its full border
    // box. Without it, a plain text formatting context gets its border box inflated by six core
    // pixels, and any remaining box starts from an empty rectangle.
    if (isPageBox()) {
      result.setRect(((PageBox) this).getBleedBounds());
    } else if (precise || isReplacedElement() || hasVisibleBackgroundStyles()
            || hasVisibleBorderStyles() || CssValueUtil.isNotNumber((CSSValue) getCSSValue(CssProperty.BOX_SHADOW))) {
      getBorderBox(result);
    } else if (isTextFormattingContext()) {
      result.setRect(AwtUtils.inflateRectangle(getBorderBox(), viewRoot.getCorePixel(6.0F)));
    }

    if (getListItemMarker() != null) {
      BoxRect rect = getListItemMarker().getRect();
      if (rect != null && !getListItemMarker().hasSize()) {
        AwtUtils.inflateRectangle(rect, viewRoot.getCorePixel(6.0F));
      }
      AwtUtils.addNonEmptyRectangle(result, rect);
    }
    if (getAnchorMarkerData() != null) {
      AwtUtils.addNonEmptyRectangle(result, getAnchorMarkerData().getMarkerBounds());
    }
    if (getUsedOutlineWidth() > 0) {
      AwtUtils.addNonEmptyRectangle(result, computeOutlineRectangle());
    }
    BubbleData bubbleData = this.getBubbleData();
    if (bubbleData != null) {
      AwtUtils.addNonEmptyRectangle(result, bubbleData.getBubbleBounds());
    }
    if (hasBreakStyles()) {
      getViewRoot().getBreakPainter().addRepaintArea(result, this);
    }
    return result;
  }

  public final DomPosition getStartBoundaryPoint() {
    return getBoundaryPoint(true);
  }

  public final DomPosition getEndBoundaryPoint() {
    return getBoundaryPoint(false);
  }

  /**
   * Order matters: paged generated content yields null before the replaced-element check, and
   * replaced elements are positioned around their node before the generated-content check applies.
   * Page boxes that reach the end yield null.
   */
  final DomPosition getBoundaryPoint(boolean start) {
    if (isPagedGeneratedContent()) {
      return null;
    }
    if (isReplacedElement()) {
      return getSurroundingBoundaryPoint(start);
    }
    if (isDOMGeneratedContent()) {
      return getGeneratedBoundaryPoint(start);
    }
    if (!isPageBox()) {
      return getTextBoundaryPoint(start);
    }
    return null;
  }

  public DomPosition getSurroundingBoundaryPoint(boolean start) {
    if (isDOMGeneratedContent()) {
      return getGeneratedBoundaryPoint(start);
    }
    Node node = getNodeOrAnonymousNode();
    int pos = NodeUtils.getIndex(node);
    // The end point lies just after the node in its parent. A node at index 2 gives (parent, 2)
    // for the start and (parent, 3) for the end.
    if (!start) {
      pos++;
    }
    return new DomPosition(node.getParentNode(), pos);
  }

  private DomPosition getGeneratedBoundaryPoint(boolean start) {
    BlockBox generatingBox = getGeneratingBox();
    Node node;
    if (generatingBox != null) {
      node = generatingBox.getNode();
    } else {
      node = getElementNode();
    }
    if (node != null) {
      if (isDOMBeforeGeneratedContent()) {
        // If there is no generating box, or it has another normal-flow child, the point is placed
        // at the node boundary for the requested side. A replaced generating box with this as its
        // only child puts the point around the node. Every other case falls through to the plain
        // positionFor call below.
        if (generatingBox == null || hasOtherChildThan(generatingBox, this)) {
          return DomPosition.positionFor(node, true, !start);
        } else if (isReplacedBox(generatingBox)) {
          return DomPosition.positionFor(node, false);
        }
      } else if (isDOMAfterGeneratedContent()) {
        if (generatingBox == null || hasOtherChildThan(generatingBox, this)) {
          return DomPosition.positionFor(node, false, start);
        } else if (isReplacedBox(generatingBox)) {
          return DomPosition.positionFor(node, true);
        }
      }
      return DomPosition.positionFor(node, !start);
    }
    return null;
  }

  /**
   * Returns true at the first normal-flow child that is not the given one. Returns false when the
   * parent has no children or only that child.
   */
  private boolean hasOtherChildThan(BlockBox parent, BlockBox child) {
    for (BlockBox box = parent.getFirstNormalFlowChild(); box != null; box = box.getNextNormalFlowSibling()) {
      if (box != child) {
        return true;
      }
    }
    return false;
  }

  private boolean isReplacedBox(BlockBox b) {
    if (b.isReplacedElement()) {
      return true;
    }
    return false;
  }

  private DomPosition getTextBoundaryPoint(boolean start) {
    // With regions, a box with a node found after a region flow content box on the requested edge
    // path takes precedence. If it yields no point, the normal computation below applies.
    if (viewRoot != null && viewRoot.hasRegions()) {
      // following the children on the requested side, remember the last box with a node
      // that comes after a region flow content box
      boolean behindRegion = false;
      BlockBox positionChildInfo = null;
      BlockBox box = this;
      while (box != null) {
        if (box.isRegionFlowContentBox()) {
          behindRegion = true;
        } else if (behindRegion && box.getNode() != null) {
          positionChildInfo = box;
          behindRegion = false;
        }
        box = box.getChild(start);
      }
      if (positionChildInfo != null) {
        DomPosition pos = positionChildInfo.getTextBoundaryPoint(start);
        if (pos != null) {
          return pos;
        }
      }
    }

    // determine boundary point
    int offset;
    Node node = null;
    // A box that has a twin on the requested side hands the point to its edge child even when it
    // has a node of its own.
    if (hasChildren() && (this.node == null || hasTwinInDirection(start))) {
      return getChild(start).getSurroundingBoundaryPoint(start);
    } else if (isInline() && isTextFormattingContext() && getLayoutState() == UpdateLevel.NORMAL) {
      InlineBox layoutInfo = (InlineBox) this;
      BoxLayoutInfo boxLayoutInfo;
      if (((InlineBox) this).isLineSplitted()) {
        boxLayoutInfo = start ? layoutInfo.getFirstFragment() : layoutInfo.getLastFragment();
      } else {
        boxLayoutInfo = layoutInfo;
      }
      node = getTextData().getTextNode();
      // The fragment's getNodeDepth() is the start text cursor. For the end, the fragment's text
      // length is added unless editing is active, and the result is mapped to a DOM offset.
      int textCursor = boxLayoutInfo.getNodeDepth();
      if (!start && !layoutInfo.isEditingActive()) {
        textCursor += getViewRoot().getCaretToolkit().getTextLength(boxLayoutInfo);
      }
      offset = getTextData().getOffsetMapper().toDomOffset(textCursor);
    } else {
      if (isInline()) {
        BlockBox child = getNormalFlowChild(start);
        if (child != null && child.isDOMGeneratedContent()) {
          return getSurroundingBoundaryPoint(start);
        }
      }
      node = getNodeOrAnonymousNode();
      // An empty caret block element is addressed from its parent, like
      // getSurroundingBoundaryPoint().
      if (isEmptyCaretBlockElement()) {
        offset = NodeUtils.getIndex(node);
        if (!start) {
          offset++;
        }
        node = node.getParentNode();
      } else {
        if (isTextFormattingContext() && hasTwinInDirection(start)) {
          if (start) {
            offset = getTextData().getStartOffset();
          } else {
            offset = getTextData().getEndOffset();
          }
        } else {
          offset = start ? 0 : DomPosition.nodeLength(node);
        }
      }
    }
    return node != null ? new DomPosition(node, offset, start) : null;
  }

  private boolean hasTwinInDirection(boolean start) {
    return start && hasPreviousTwin() || !start && hasNextTwin();
  }

  /** 
   * Get part of document represented by this box.
   * @return part of document represented by this box. May be <code>null</code>, if this box is not representing a part of the document or if the document is not represented graphically by this box.
   */
  public final LazyRange getBoxViewRange() {
    // The same LazyRange instance is reused and overwritten by every call, so a returned range
    // changes on the next call.
    if (isGeneratedContent()) {
      ensureBoxRange();
      boxRange.setStartBoundary(getStartBoundaryPoint());
      boxRange.setEndBoundary(getEndBoundaryPoint());
      return boxRange;
    }
    if (isTextFormattingContext()) {
      if (!isGeneratedContent()) {
        ensureBoxRange();
        boxRange.selectNodeContents(getTextData().getTextNode());
        return boxRange;
      }
      return null;
    }
    if (isAnonymous() && !isAnonymousCaptionContainer() && (hasEditableContent())) {
      if (isContinuousBox()) {
        return ((PageContainerBox) this).getFirstNonAnonymousChild().getBoxViewRange();
      }
      ensureBoxRange();
      // For anonymous boxes with editable content, the range is widened by one position on each
      // side of the boundary points.
      boxRange.setStartBoundary(getStartBoundaryPoint().previousPosition());
      boxRange.setEndBoundary(getEndBoundaryPoint().nextPosition());
      return boxRange;
    }
    Element elementNode = getElementNode();
    if (elementNode != null) {
      ensureBoxRange();
      boxRange.selectNode(elementNode);
      return boxRange;
    }
    return null;
  }

  private void ensureBoxRange() {
    if (boxRange == null) {
      boxRange = new LazyRange();
    }
  }

  /** 
   * Invalidate a part of this box's layout.
   * @param level how much to invalidate
   */
  public void invalidate(UpdateLevel level) {
    if (viewRoot != null) {
      // Cached text is dropped whenever the requested level reaches NEED_LAYOUT, even if the
      // layout state is already at or past it.
      if (isInline() && isTextFormattingContext() && UpdateLevel.NEED_LAYOUT.isAtMost(level)) {
        getTextData().clearText();
      }
      // Invalidation never lowers the state: nothing happens unless the current state is before
      // the requested level.
      if (getLayoutState().isBefore(level)) {
        boolean propagate = false;
        // During deferred layout or update, the invalidation is scheduled on the view root. During
        // layouting it is scheduled only if the page currently being laid out is at or after this
        // box's page. A box without a page box is then ignored completely.
        if (viewRoot.deferredLayout.isActive() || viewRoot.deferredUpdate.isActive()) {
          propagate = true;
        } else if (viewRoot.getCSSLayouter().isLayouting()) {
          BlockBox continuousBox = viewRoot.getCSSLayouter().getCurrentBox(PageContainerBox.BreakType.PAGE);
          if (continuousBox != null && continuousBox.isPageBox()) {
            PageBox pageBox = getPageBox();
            if (pageBox == null) {
              return;
            }
            if (continuousBox.compareTo(pageBox) >= 0) {
              propagate = true;
            }
          }
        }
        if (propagate) {
          propagateInvalidation(level);
        } else {
          invalidateInternal(level, true);
        }
      }
    }
  }

  /** 
   * Really invalidate a part of this box's layout.
   * @param level how much to invalidate
   * @param propagate  if <code>true</code> propagate this invalidation to parents
   */
  public void invalidateInternal(UpdateLevel level, boolean propagate) {
    if (getParent() == null) {
      // a box that is not attached to the box tree yet cannot be invalidated
      return;
    }

    if (propagate) {
      // The previous twin is marked NEED_LAYOUT only if it is clean, and is told not to propagate.
      // Propagation also stops at absolutely positioned boxes.
      if (hasPreviousAnyTwin()) {
        // invalidate the previous twin without propagating from there
        BlockBox twin = getPreviousAnyTwin();
        if (twin.getLayoutState() == UpdateLevel.NORMAL) {
          twin.invalidateInternal(UpdateLevel.NEED_LAYOUT, false);
        }
        propagate = false;
      } else if (isAbsolutelyPositioned()) {
        propagate = false;
      }
    }

    // The parent is still invalidated whenever this box's state actually changes, whatever the
    // propagate flag says. The flag only decides whether to keep climbing past an ancestor that is
    // already invalid.
    if (getLayoutState().isBefore(level)) {
      setLayoutState(level);
      switch (level) {
        // NEED_STYLE marks the whole subtree, but ancestors are raised only to NEED_LAYOUT.
        case NEED_STYLE:
          setLayoutStateInSubtree(UpdateLevel.NEED_STYLE);
          // the parents only need a new layout
          level = UpdateLevel.NEED_LAYOUT;
          // fall through
        case NEED_LAYOUT:
          // going up the hierarchy...
          getParent().invalidateInternal(level, propagate);
          break;
        default:
          break;
      }
    } else if (propagate) {
      getParent().invalidateInternal(level, propagate);
    }
  }

  /**
   * Hands the invalidation of this box over to the view root.
   *
   * @param level the {@link UpdateLevel} state to invalidate to
   */
  final void propagateInvalidation(UpdateLevel level) {
    viewRoot.scheduleInvalidation(this, level);
  }

  /**
   * Validates the layout through the view root.
   */
  public void validate() {
    viewRoot.validate();
  }

  /** Computed offset of left (x-axis) border edge of box relative to
   * left (x-axis) border edge of ancestor box.
   * @param ancestor ancestor for whose left x-axis edge offset is computed
   * @return offset between border edges.
   */
  public final float getXOffsetRelativeTo(BlockBox ancestor) {
    // The view root's offset and its surrounding area are never added. If the ancestor is not on
    // the parent chain, the sum runs up to the root.
    float offsetX = 0;
    BlockBox current = this;
    while (current != null && current != ancestor) {
      if (current != viewRoot) {
        offsetX += current.getBoxOffsetX();
      }
      current = current.getParent();
      if (current != null && !current.isViewRoot()) {
        offsetX += current.getSurroundingAreaLeft();
      }
    }
    return offsetX;
  }

  /** Computed offset of top (y-axis) border edge of box relative to
   * top (y-axis) border edge of ancestor box.
   * @param ancestor ancestor for whose top (y-axis) edge offset is computed
   * @param includeMargins flag indicating if the top (y-axis) surrounding area of this box should be
   * taken into account.
   * @return offset between border edges.
   */
  public final float getYOffsetRelativeTo(BlockBox ancestor, boolean includeMargins) {
    float offsetY = 0;
    BlockBox top = this;
    for (BlockBox current = top; current != null && current != ancestor; current = current.getParent()) {
      if (current != viewRoot) {
        // This box's own top surrounding area is added only when includeMargins is set. Every
        // intermediate ancestor's is always added.
        offsetY += includeMargins || current != top
                ? current.getSurroundingAreaTop() : 0;
        offsetY += current.getBoxOffsetY();
      }
    }
    return offsetY;
  }

  /** 
   * Computed offset from top (y-axis) border edge of given ancestor BlockBox
   * @param ancestor ancestor for whose top (y-axis) edge offset is computed
   * @return offset from top (y-axis) border edge of ancestor box to bottom of this box's border.
   */
  public final float getBottomRelativeTo(BlockBox ancestor) {
    // Includes this box's top surrounding area, since margins are requested.
    return this.getBorderBoxHeight() + this.getYOffsetRelativeTo(ancestor, true);
  }

  /** 
   * Test if this box establishes formatting context (with respect to flow content).
   * @return <code>true</code> if this box establishes formatting context (with respect to flow content).
   */
  public final boolean isFormattingContextRoot() {
    return isBlockFormattingContextRoot() || isIndependentInline();
  }

  /**
   * Returns this box if it establishes a formatting context, otherwise the nearest
   * ancestor that does.
   *
   * @return formatting context root or <code>null</code> if none present.
   */
  public final BlockBox getFormattingContextRoot() {
    if (isFormattingContextRoot()) {
      return this;
    }
    BlockBox parent = getParent();
    while (parent != null) {
      if (parent.isFormattingContextRoot()) {
        return parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /** 
   * Finds nearest ancestor that establishes block-level formatting context.
   * @return nearest block-level formatting context ancestor or <code>null</code> if none present.
   */
  public final BlockBox getBlockFormattingContextRoot() {
    BlockBox parent = getParent();
    while (parent != null) {
      if (parent.isBlockFormattingContextRoot()) {
        return parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Test if box - if BlockBox - introduces block-level formatting context.
   *
   * @return <code>true</code> if box - if BlockBox - introduces block-level formatting context.
   */
  public final boolean isBlockFormattingContextRoot() {
    // The non-null-parent guard covers only the first group. Flex items, grid items, a
    // multi-column span of -1, and non-replaced block containers with non-normal justify-content
    // or align-content qualify even without a parent.
    return getParent() != null && (getParent().isUndividableContainerBox()
            || isContinuousBox()
            || isInlineBlock()
            || isTableCell()
            || this.isTableCaption()
            || isFloatedBox()
            || isPageFloat()
            || isAbsolutelyPositioned()
            || clipOverflowLogical())
            || isFlexItem() || isGridItem()
            || this.getMultiColumnSpan() == -1
            || isBlockContainer()
            && (!getJustifyContentValue().isNormal() || !getAlignContentValue().isNormal())
            && !isReplacedElement();
  }

  /**
   * Returns the nearest inline formatting context ancestor.
   *
   * @return Nearest inline formatting context or <code>null</code> if none present.
   */
  public final BlockBox getInlineFormattingContext() {
    return getInlineFormattingContext(false);
  }

  /**
   * Returns the nearest inline formatting context ancestor (optionally including this box as ancestor).
   *
   * @param includeSelf if <code>true</code> this box will also be considered as ancestor.
   * @return Nearest inline formatting context or <code>null</code> if none present.
   */
  public final BlockBox getInlineFormattingContext(boolean includeSelf) {
    if (includeSelf && isInlineFormattingContext()) {
      return this;
    }
    BlockBox parent = getParent();
    while (parent != null) {
      if (parent.isInlineFormattingContext()) {
        return parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Searches box's tree for inline formatting context roots.
   *
   * @param searchLeft specifies search direction with respect to text flow, <code>true</code> for backward left, <code>false</code>
   *                   for forward right.
   * @param includeSelf if <code>true</code> this box will also be considered in search algorithm.
   * @return found inline formatting context or <code>null</code> if none present.
   */
  public final BlockBox findInlineFormattingContext(boolean searchLeft, boolean includeSelf) {
    return findInlineFormattingContextIn(this, searchLeft, includeSelf);
  }

  private BlockBox findInlineFormattingContextIn(BlockBox box, boolean searchLeft, boolean considerThis) {
    if (considerThis && box.isInlineFormattingContext()) {
      return box;
    }
    // The search runs depth-first, testing each box before its children. The negated direction
    // flag is passed to getChild and getSibling.
    BlockBox child = box.getChild(!searchLeft);
    while (child != null) {
      BlockBox inlineContext = findInlineFormattingContextIn(child, searchLeft, true);
      if (inlineContext != null) {
        return inlineContext;
      }
      child = child.getSibling(!searchLeft);
    }
    return null;
  }

  /**
   * Get float formatter (of nearest ancestor block-level formatting context),
   * creating a lazy instance on time.
   *
   * @return local float formatter
   */
  public final FloatFormatter getFloatFormatter() {
    // The formatter is created lazily and kept in the layout cache of the formatting context root.
    // Other boxes delegate to their nearest such ancestor and get null if there is none.
    if (isBlockFormattingContextRoot()) {
      FloatFormatter floatFormatter = getFloatFormatterSimple();
      if (floatFormatter == null) {
        // lazy init
        floatFormatter = setCachedValue(LayoutDataKey.FLOAT_FORMATTER, new FloatFormatter(this));
      }
      return floatFormatter;
    } else {
      BlockBox box = getBlockFormattingContextRoot();
      if (box != null) {
        return box.getFloatFormatter();
      }
    }
    return null;
  }

  /**
   * Get float formatter (of nearest ancestor block-level formatting context).
   *
   * @return local float formatter
   */
  public final FloatFormatter getFloatFormatterSimple() {
    // Never creates a formatter, so it returns null until getFloatFormatter() has run on the root.
    return (FloatFormatter) getCachedValue(LayoutDataKey.FLOAT_FORMATTER);
  }

  /* selection support */
  /**
   * Get background color considering all editor's type-specific selection
   * state overrides, that is: fully selected states of <b>all selections</b>.
   *
   * @return background color as a result of all selection background's
   */
  public final Color styleRangeSelectedBackgroundColor() {
    return styleRangeSelectedBackgroundColor(FULLY_SELECTED_STATES);
  }

  /**
   * Get background color considering all editor's type-specific selection
   * state overrides, that is selection states <b>of interest</b> of <b>every</b>
   * selection.
   *
   * @param states specify selection states to consider
   * @return background color as a result of all selection background's for the given states
   */
  public Color styleRangeSelectedBackgroundColor(short[] states) {
    return viewRoot.getStyleRangeManager().getSelectedBackgroundColor(this, states);
  }

  /**
   * Get cached values for border-style.
   *
   * @return the border's style
   */
  public final BorderStyles getBorderStyles() {
    return (BorderStyles) getCachedValue(LayoutDataKey.BORDER_STYLES);
  }

  /**
   * Get values for border-color.
   *
   * @return the border's color
   */
  public final BorderColors getBorderColors() {
    return (BorderColors) getCachedValue(LayoutDataKey.BORDER_COLORS);
  }

  /**
   * Get cached values for border-[top-left/top-right/bottom-right/bottom-left]-radius.
   *
   * @return the border's radius
   */
  public final BorderRadius getBorderRadii() {
    return (BorderRadius) getCachedValue(LayoutDataKey.BORDER_RADII);
  }

  /**
   * Get the cached border length value.
   *
   * @return the border length
   */
  public final CssValue getBorderLength() {
    return (CssValue) getCachedValue(LayoutDataKey.BORDER_LENGTH);
  }

  /**
   * Checks if the border has visible style properties. The box can nevertheless have a visible border, if the width of
   * the borders is not zero.
   *
   * @return <code>true</code> if the border has visible style properties, <code>false</code> otherwise
   */
  public final boolean hasVisibleBorderStyles() {
    // Styles, a color and at least one non-zero border length are all required. A missing styles
    // or colors value makes this false.
    return getBorderStyles() != null && getBorderStyles().isStyled()
            && getBorderColors() != null && getBorderColors().hasAnyColor()
            && (!getBorderTopLength().isZeroPixels() || !getBorderBottomLength().isZeroPixels()
            || !getBorderLeftLength().isZeroPixels() || !getBorderRightLength().isZeroPixels());
  }

  /**
   * Gets a painter for this box' border, creates one if neccessary.
   *
   * @return the border painter object
   * @see BorderPainter
   */
  public final BorderPainter getBorder() {
    // A null result from createBorder() is not remembered, so boxes with nothing to paint repeat
    // the creation check on every call.
    if (border == null) {
      border = createBorder();
    }
    return border;
  }

  /**
   * Creates a painter for the border of this box.
   *
   * @return a new border painter object, or <code>null</code> if nothing has to be painted
   * @see BorderPainter
   */
  protected BorderPainter createBorder() {
    // Collapsed borders of a table are reset on every creation attempt, before deciding whether a
    // painter is needed.
    if (isTable()) {
      ((TableBox) this).resetCollapsedBorders();
    }
    BorderPainter result = null;
    BlockBox canvasBox = viewRoot.getCanvasElement();
    if (hasVisibleBorderStyles() || hasVisibleBackgroundStyles() || getBorderRadii() != null && getBorderRadii().hasRadius()
            || (isPageBox() || isContinuousBox()) && canvasBox != null) {
      BoxRect borderRect = getBorderBox();
      // The painted area extends below the border box by the bubble weight of this box.
      borderRect.height += BubbleData.weightOf(this);
      BorderParams params = new BorderParams();
      params.endOpen = isTable() && ((TableBox) this).hasCollapsedBorders();
      params.borderBox = borderRect;
      params.borderTop = getBorderTopWidth();
      params.borderBottom = getBorderBottomWidth();
      params.borderLeft = getBorderLeftWidth();
      params.borderRight = getBorderRightWidth();
      params.paddingTop = getPaddingTop();
      params.paddingBottom = getPaddingBottom();
      params.paddingLeft = getPaddingLeft();
      params.paddingRight = getPaddingRight();
      params.styles = getBorderStyles();
      params.colors = getBorderColors();
      params.radii = getBorderRadii();
      CssValue scaleValue = getBorderLength();
      // A scale of -1 means no border length is set. Otherwise the length is resolved against the
      // border box width.
      params.scale = scaleValue != null ? scaleValue.resolve(borderRect.width) : -1;
      params.inline = !isLeftToRightDirection();
      params.transform = viewRoot.getTransform();
      // Painting counts as coming from the canvas only when the canvas element box has the same
      // node as this box.
      boolean fromCanvas = canvasBox != null && canvasBox.getNode() == getNode();
      result = getViewRoot().getBorderFactory().createBorder(params, fromCanvas);
    }
    return result;
  }

  /**
   * Get the selected background color of table cells, inline formatting contexts and bubbles.
   *
   * @return the visible selected background color, or <code>null</code> if there is none
   */
  public final Color getOverrideBackgroundColor() {
    // Only table cells, inline formatting contexts and bubbles get an override, and only the fully
    // selected states are considered.
    if (isTableCell() || isInlineFormattingContext() || isBubble()) {
      Color color = styleRangeSelectedBackgroundColor();
      if (PaintHelper.isVisible(color)) {
        return color;
      }
    }
    return null;
  }
}
