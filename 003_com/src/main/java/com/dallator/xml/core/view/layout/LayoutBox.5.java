package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.FloatTolerance;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRange;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.marker.AnchorMarker;
import com.dallator.xml.core.view.background.BorderRadii;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.bubble.BubbleLine;
import com.dallator.xml.core.view.b.column.MultiColumnFormatter;
import com.dallator.xml.core.view.effect.BoxShadow;
import com.dallator.xml.core.view.effect.BoxShadowEffect;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.BoxLinkage;
import com.dallator.xml.core.view.layout.inline.InlineFragment;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.EdgeSpacing;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.transform.TransformProperties;

import java.awt.Color;
import java.awt.Rectangle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class of the boxes in the layout tree.
 */
public abstract class LayoutBox implements Comparable<LayoutBox> {

  /**
   * Passed to resolveColor when checking for paint effects.
   */
  public static final short[] SUPPORTED_VALUES = { 3, 4, 5 };

  Node domNode;

  private int columnIndex;
  private DomRange elementMetadata;
  private float baseline;
  private float extraHeight;
  /**
   * This is returned directly by getBounds3, so holders see every later updateBounds.
   */
  private final Rectangle bounds = new Rectangle();
  private float horizontalOffset;
  private float marginBottom;
  /**
   * borderTop and lastHeight hold the last content origin x and y used to detect movement.
   */
  private float borderTop;
  private float lastHeight;
  private PaintShapes cachedPaint;

  /**
   * Stored edge data is copied into padding, border, margin and corners. Without stored data
   * nothing changes. The border is skipped when collapsed or inherited.
   */
  public final void applyBoxDecoration() {
    EdgeSpacing lineData = getBoxDecorationData();
    if (lineData != null) {
      if (lineData.topStyle != null) {
        setPaddingLengthFor(lineData.topStyle, false);
        setPaddingValue(lineData.leftWidth, false);
      }
      if (!isBorderCollapsed() && !isBorderInherited()) {
        setBorderForSide(lineData.bottomStyle, false);
      }
      if (lineData.leftStyle != null) {
        setMarginForSide(lineData.leftStyle, false);
        setMarginValueForSide(lineData.rightWidth, false);
      }
      BorderRadii corners = getBorderRadii();
      if (corners != null) {
        // Inline boxes pass their direction to the corners, while block boxes always pass the
        // fixed flags.
        if (isInline()) {
          corners.setCorner(false, !isDirectionLtr(), lineData.rightStyle, lineData.topLeftStyle, lineData.topRightStyle, lineData.bottomLeftStyle);
        } else {
          corners.setCorner(true, false, lineData.rightStyle, lineData.topLeftStyle, lineData.topRightStyle, lineData.bottomLeftStyle);
        }
      }
    }
  }

  /**
   * This creates and stores an EdgeSpacing on first access.
   */
  private EdgeSpacing boxDecorationOrCreate() {
    EdgeSpacing data = (EdgeSpacing)getProperty(LayoutDataKey.BOX_DECORATION_DATA);
    return data != null? data : setProperty(LayoutDataKey.BOX_DECORATION_DATA, new EdgeSpacing());
  }

  private EdgeSpacing getBoxDecorationData() {
    return (EdgeSpacing)getProperty(LayoutDataKey.BOX_DECORATION_DATA);
  }

  /**
   * A new style drops the first-letter context, which resets the old linker. Passing the current
   * style does nothing.
   */
  private void updateFirstLetterStyle(CascadedStyle newStyle) {
    if (newStyle != getFirstLetterStyle()) {
      setFirstLetterContext(null);
      setProperty(LayoutDataKey.FIRST_LETTER_STYLE, newStyle);
    }
  }


  public final CascadedStyle getFirstLetterStyle() {
    return (CascadedStyle)getProperty(LayoutDataKey.FIRST_LETTER_STYLE);
  }

  /**
   * Sets the first-letter context; a previously set context is reset.
   *
   * @param linker  the context
   */
  public final void setFirstLetterContext(BoxLinkage linker) {
    // The old linker is reset before it is replaced. Setting the same linker does nothing, and
    // null clears the context.
    BoxLinkage lastLinker = getFirstLetterContext();
    if (linker != lastLinker) {
      if (lastLinker != null) {
        lastLinker.reset();
      }
      setProperty(LayoutDataKey.FIRST_LETTER_CONTEXT, linker);
    }
  }


  public final BoxLinkage getFirstLetterContext() {
    return (BoxLinkage)getProperty(LayoutDataKey.FIRST_LETTER_CONTEXT);
  }

  /**
   * Only positioned, textual, page margin, footnote and sidenote boxes read z-index. All others
   * get 0 and no flag. An auto value leaves HAS_ZINDEX clear.
   */
  private void updateZIndex() {
    boolean hasZIndex = false;
    if (isPositioned() || isTextual() || isPageMargin() || isFootnoteArea() || isSidenoteArea()) {
      ComputedValue zIndex = getCssValue(CssProperty.Z_INDEX);
      hasZIndex = zIndex.getIdentValue() != CssKeyword.AUTO;
      columnIndex = zIndex.getIntegerValue(0);
    } else {
      columnIndex = 0;
    }
    setFlagValue(BoxFlag.HAS_ZINDEX, hasZIndex);
  }

  private boolean hasZIndex() {
    return hasFlag(BoxFlag.HAS_ZINDEX);
  }

  public final int getZIndex() {
    return columnIndex;
  }

  public final boolean createsStackingContext() {
    switch (getBoxType()) {
      case PAGE:
      case SIDENOTE_AREA:
      case CONTINUOUS:
      case PAGE_MARGIN:
      case FOOTNOTE_AREA:
      case PAGE_FLOAT_AREA:
        return true;
      case VIEW_ROOT:
        return false;
      default:
        // The transform counts only when PAINT_REORDERING_AVOID is clear. Opacity can be compared
        // exactly with 1 because updateOpacity clamps it.
        return isElementFlag()
                || hasZIndex()
                || (hasTransform() && !avoidsPaintReordering())
                || getOpacity() != 1
                || (hasPaintGroup() && getPaintGroupData().isIsolated())
                || hasIdentValue(CssProperty.ISOLATION, CssKeyword.ISOLATE);
    }
  }

  public final boolean avoidsPaintReordering() {
    return hasFlag(BoxFlag.PAINT_REORDERING_AVOID);
  }

  /**
   * In-flow block boxes use getParent. Inline, floated and absolutely positioned boxes use
   * getParentBox.
   */
  public final LayoutBox getLayoutParent2() {
    return !isInline() && !isFloated() && !isAbsolutelyPositioned() ? getParent() : getParentBox();
  }

  /**
   * A number is used as is and a percentage is divided by 100, so 50% gives 0.5. Other values give
   * 1. The result is clamped to 0..1, so 1.5 gives 1.
   */
  private void updateOpacity() {
    float opacity = 1;
    ComputedValue lv = getCssValue(CssProperty.OPACITY);
    if (lv.isNumber()) {
      opacity = lv.getFloatValue(CssUnit.NUMBER);
    } else if (lv.isPercentage()) {
      opacity = lv.getFloatValue(CssUnit.PERCENTAGE) / 100;
    }
    setFloatProperty(LengthProperty.OPACITY, Math.max(0, Math.min(1, opacity)));
  }

  public final float getOpacity() {
    return getFloatProperty(LengthProperty.OPACITY);
  }

  public final void setContainingBlockStart(float cbStartPos) {
    setFloatProperty(LengthProperty.CB_START_POS, cbStartPos);
  }

  public final float getContainingBlockStart() {
    return getFloatProperty(LengthProperty.CB_START_POS);
  }

  public final void setPercentageReferenceWidth(float percentageReferenceWidth) {
    setFloatProperty(LengthProperty.PERCENTAGE_REFERENCE_WIDTH, percentageReferenceWidth);
  }

  public final float percentageReferenceWidthOr(float defaultValue) {
    float percentageReferenceWidth = getFloatProperty(LengthProperty.PERCENTAGE_REFERENCE_WIDTH);
    // A negative stored width means unset. Zero counts as a valid reference width.
    return percentageReferenceWidth >= 0 ? percentageReferenceWidth : defaultValue;
  }

  public final void setHorizontalOffset(float horizontalOffset) {
    if (horizontalOffset != this.horizontalOffset) {
      this.horizontalOffset = horizontalOffset;
      invalidate();
    }
  }

  public final float getHorizontalOffset() {
    return horizontalOffset;
  }

  public final void setVerticalOffset(float verticalOffset) {
    // The vertical offset is held in marginBottom. The comparison is exact, and only a change
    // invalidates.
    if (verticalOffset != marginBottom) {
      marginBottom = verticalOffset;
      invalidate();
    }
  }

  public final float getVerticalOffset() {
    return marginBottom;
  }

  /**
   * This returns whether either offset changed, and invalidates at most once.
   */
  public final boolean setOffsets(float horizontalOffset, float verticalOffset) {
    if (horizontalOffset != this.horizontalOffset || verticalOffset != marginBottom) {
      this.horizontalOffset = horizontalOffset;
      marginBottom = verticalOffset;
      invalidate();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Invalidates this layout tree including all children.
   *
   * @see LayoutBox#invalidate()
   */
  public final void invalidateTree() {
    invalidate();
    for (LayoutBox layoutBox = getFirstChild(); layoutBox != null; layoutBox = layoutBox.getNextSibling()) {
      layoutBox.invalidateTree();
    }
  }

  private void invalidateChildren() {
    for (LayoutBox layoutBox = getFirstChild(); layoutBox != null; layoutBox = layoutBox.getNextSibling()) {
      layoutBox.invalidate();
    }
  }

  /**
   * Invalidates the computed absolute position and the shape of this box.
   */
  public final void invalidate() {
    // Clearing the flag makes the next layoutBox recompute this box. Children are not touched
    // here.
    setAbsolutePositionComputed(false);
    clearShape();
    if (hasInlineFormatting()) {
      getInlineFormattingData().invalidateLines();
    }
  }

  public final void updateLayoutTree() {
    // The walk is pre-order, so parents are placed before children. Boxes already computed return
    // early.
    layoutBox();
    for (LayoutBox layoutBox = getFirstChild(); layoutBox != null; layoutBox = layoutBox.getNextSibling()) {
      layoutBox.updateLayoutTree();
    }
  }

  /**
   * Computes the absolute position of this box, laying out the layout parent first if needed.
   */
  public final void layoutBox() {
    if (!needsLayout()) {
      return;
    }
    getOrCreateBackgroundLayers();
    if (!isFixedPosition()) {
      LayoutBox cb = getLayoutParent2();
      // The layout parent is laid out first because layoutContents reads its content origin and
      // content offset.
      if (cb != null && !cb.isAbsolutePositionComputed()) {
        cb.layoutBox();
      }
    }
    // The flag is set before anything else is positioned. A recursive call that reaches this box
    // again, through the layout parent or an anchor target, then stops in needsLayout. Fixed boxes
    // and boxes anchored by right or bottom are the exception: they repeat until the layout is
    // final.
    setAbsolutePositionComputed(true);
    float x = getPositionX();
    float y = getPositionY();
    // A line-split inline box is laid out per fragment instead of through layoutContents, and its
    // children are invalidated. The cast assumes every inline box is an InlineTextBox.
    if (isInline() && ((InlineTextBox)this).isLineSplitted()) {
      for (InlineFragment fragment = ((InlineTextBox)this).getFirstFragment(); fragment != null; fragment = fragment.getNextFragment()) {
        fragment.layoutFragment();
      }
      invalidateChildren();
    } else {
      layoutContents();
    }
    // Line-split boxes always report a position change, because their fragments can move while the
    // box origin stays the same.
    if (x != getPositionX() || y != getPositionY() || (isInline() && ((InlineTextBox)this).isLineSplitted())) {
      getLayoutContext().onPositionChanged(this);
    }
    // The bounds are refreshed only after positioning, because computeOverflowBounds reads the new
    // rectangles.
    updateBounds();
    if (isInline()) {
      getPseudoContent().getContentLayout().update();
    }
    computeClipPath();
  }

  /**
   * Detached boxes are never laid out. Until the layout is final, fixed boxes and absolutely
   * positioned boxes with a non-auto right or bottom are laid out again on every call, even when
   * their position is already computed.
   */
  private boolean needsLayout() {
    if (isDetached()) {
      return false;
    } else if (!isAbsolutePositionComputed()) {
      return true;
    } else if (!getLayoutContext().isLayoutFinal()) {
      if (isFixedPosition()) {
        return true;
      } else if (isAbsolutelyPositioned() && (!getRightLength().isAuto() || !getBottomLength().isAuto())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Places this box at its absolute position and updates the state that depends on it.
   *
   * @see LayoutBox#layoutBox()
   */
  private void layoutContents() {
    float x = 0, y = 0;
    if (isAbsolutelyPositioned()) {
      FloatRect bounds = getBounds2();
      x = bounds.x;
      y = bounds.y;
      // Percentage insets resolve against the height for top and bottom and against the width for
      // left and right. For example, top 10% with a height of 400 gives 40.
      if (getTopLength().isPercentage()) {
        setTop(getTopLength().resolve(bounds.height));
      }
      if (getBottomLength().isPercentage()) {
        setBottom(getBottomLength().resolve(bounds.height));
      }
      if (getLeftLength().isPercentage()) {
        setLeft(getLeftLength().resolve(bounds.width));
      }
      if (getRightLength().isPercentage()) {
        setRight(getRightLength().resolve(bounds.width));
      }
      getEventBus().computeHeight(this, bounds.height, false, getHeightLength().isAuto());
      if (isReplacedElement() && getWidthLength().isAuto() && getHeightLength().isAuto()) {
        getEventBus().layoutReplaced(this);
      } else {
        // clamp the height to max-height and min-height
        if (hasMaxHeight() && getComputedHeight() > getMaxHeight()) {
          setComputedHeight(getMaxHeight());
          getEventBus().computeHeight(this, bounds.height, false, false);
        }
        if (getComputedHeight() < getMinHeight()) {
          setComputedHeight(getMinHeight());
          getEventBus().computeHeight(this, bounds.height, false, false);
        }
      }
      if (isReplaced2()) {
        y += getLineBoxOffset();
      } else if (hasSymmetricInsetsInline()) {
        y += getVerticalOffset();
      }
      if (hasSymmetricInsetsBlock()) {
        x += getHorizontalOffset();
      }
    } else {
      // In-flow boxes start at the content origin of their layout parent. A generated parent also
      // adds its float top, except for page float areas.
      LayoutBox layoutBox = getLayoutParent2();
      if (layoutBox != null) {
        x = layoutBox.getContentX();
        y = layoutBox.getContentY() + layoutBox.getContentOffsetY();
        if (layoutBox.isGenerated() && !isPageFloatArea()) {
          y += ((Container2)layoutBox).getFloatTop();
        }
      }
      if (isFloated() && isReplaced2()) {
        y += getLineBoxOffset();
      } else {
        y += getVerticalOffset();
      }
      x += getHorizontalOffset();
      if (isInline() && !isReplacedElement()) {
        y -= getOuterWidthStart();
      }
    }
    // Left and top are added for every positioned box, after the percentage insets above are
    // resolved.
    if (isPositioned()) {
      x += getLeft();
      y += getTop();
    }
    BubbleLine lineBox = getLineBox();
    if (lineBox != null) {
      x += lineBox.getGap();
      y += lineBox.getOffset();
    }
    setPosition(x, y);
    // Page areas are placed right after the page position is set and before the content origin is
    // read.
    if (isPage2()) {
      ((PageBox)this).positionAreas();
    }
    // Children are invalidated only when this box's content origin actually moves. Otherwise their
    // computed positions stay valid.
    x = getContentX();
    y = getContentY() + getContentOffsetY();
    // children depend on the content origin
    if (x != borderTop || y != lastHeight) {
      borderTop = x;
      lastHeight = y;
      invalidateChildren();
    }
    if (isInline2()) {
      for (LineBox lb = getInlineFormattingData().getFirstLine(); lb != null; lb = lb.getNextLine()) {
        lb.computeEdges();
      }
    }
    if (isReplacedElement()) {
      // A failure here is logged and does not stop the rest of the layout.
      try {
        getReplacedElementImage().computeAbsolutePosition();
      } catch (final Exception exc) {
        getLogger().throwable(exc, "Unable to compute absolute position of replaced element");
      }
    }
    // Radii resolve against the margin box: 10% on a 200 wide box gives 20. The results are stored
    // back as pixel lengths in place of the original values.
    BorderRadii radii = getBorderRadii();
    if (radii != null) {
      LengthFactory counters = getCounters();
      float outerWidth = getMarginBoxWidth();
      float outerHeight = getMarginBoxHeight();
      radii.topLeftX = counters.ofPixels(radii.topLeftX.resolve(outerWidth));
      radii.topLeftY = counters.ofPixels(radii.topLeftY.resolve(outerHeight));
      radii.topRightX = counters.ofPixels(radii.topRightX.resolve(outerWidth));
      radii.topRightY = counters.ofPixels(radii.topRightY.resolve(outerHeight));
      radii.bottomRightX = counters.ofPixels(radii.bottomRightX.resolve(outerWidth));
      radii.bottomRightY = counters.ofPixels(radii.bottomRightY.resolve(outerHeight));
      radii.bottomLeftX = counters.ofPixels(radii.bottomLeftX.resolve(outerWidth));
      radii.bottomLeftY = counters.ofPixels(radii.bottomLeftY.resolve(outerHeight));
    }
    // Paint is rebuilt on every layout, after the position and radii above are final.
    cachedPaint = createPaint();
    TransformProperties transform = getTransformData();
    if (transform != null) {
      transform.updateMatrix(this);
    }
    if (lineBox != null) {
      lineBox.computePositions();
    }
    if (isMultiColumn()) {
      ((MultiColumnFormatter)getLayoutNode()).layoutColumns();
    }

    if (isInline()) {
      ((InlineTextBox)this).clearCachedPaint();
    }

    // The anchor target is laid out first so the marker can use its position. A null target is
    // still passed to the marker.
    AnchorMarker marker = getAnchorMarkerData();
    if (marker != null) {
      LayoutBox target = marker.findAnchorBox();
      if (target != null && !target.isAbsolutePositionComputed()) {
        target.layoutBox();
      }
      marker.layout(target);
    }
  }

  private void setAbsolutePositionComputed(boolean absolutePositionComputed) {
    setFlagValue(BoxFlag.ABSOLUTE_POSITION_COMPUTED, absolutePositionComputed);
  }

  private boolean isAbsolutePositionComputed() {
    return hasFlag(BoxFlag.ABSOLUTE_POSITION_COMPUTED);
  }

  /*--------------------------------------------------------------------------*/
  public final void setExtraWidth(float extraWidth) {
    // The tolerance check keeps tiny float differences from triggering a relayout. The value is
    // held in baseline.
    if (!FloatTolerance.isEqual(extraWidth, baseline)) {
      baseline = extraWidth;
      invalidateLayoutSelf();
    }
  }

  public final float getExtraWidth() {
    return baseline;
  }

  /*--------------------------------------------------------------------------*/
  public final void setExtraHeight(float extraHeight) {
    // Unlike setExtraWidth, this does not invalidate the layout.
    this.extraHeight = extraHeight;
  }

  public final float getExtraHeight() {
    return extraHeight;
  }

  /*--------------------------------------------------------------------------*/
  public final float getIntrinsicWidth() {
    return getFloatManager().getIntrinsicWidth(this);
  }

  /*--------------------------------------------------------------------------*/
  final float getIntrinsicHeight() {
    return getFloatManager().getIntrinsicHeight(this);
  }

  /*--------------------------------------------------------------------------*/
  public float getMinimumWidth() {
    return getFloatManager().getMinimumWidth(this);
  }

  /**
   * Does painting this box produce anything?
   *
   * @return {@code true} if the box has paint, borders, backgrounds, shadows, outlines or similar effects
   */
  public final boolean hasPaintEffects() {
    // Before the first layout cachedPaint is null, so only the other checks apply. Inline, table
    // cell and table row boxes always report paint. Pages and continuous boxes report paint only
    // under optimized painting.
    return (cachedPaint != null && cachedPaint.isVisible())
            || (isInline() && ((InlineTextBox)this).isLineSplitted() && (hasNonDefaultBorder() || hasBoxShadow()))
            || (hasBackground() && !isSameElementAsParent())
            || isInline2()
            || isTableCell()
            || isTableRow2()
            || ((isPage2() || isContinuous()) && getLayoutContext().isOptimizedPainting())
            || CssValues.isNotNone(getCssValue(CssProperty.BOX_SHADOW))
            || (ColorUtils.isVisible(getOutlineColor()) && getOutlineWidth() > 0)
            || ColorUtils.isVisible(getOwnBackgroundColor())
            || hasExtraPaint()
            || isGenerated() && ((Container2)this).hasNestedLayout()
            || ColorUtils.isVisible(resolveColor(SUPPORTED_VALUES));
  }

  /*--------------------------------------------------------------------------*/
  public void repaint() {
    getElementManager().repaint(getBounds3());
  }

  /*--------------------------------------------------------------------------*/
  public final Rectangle getBounds3() {
    return bounds;
  }

  private void updateBounds() {
    bounds.setBounds(computeOverflowBounds(true).getBounds());
  }

  /*--------------------------------------------------------------------------*/
  private FloatRect computeOverflowBounds(boolean full) {
    // A line-split box covers each fragment's border rectangle, inflated by the scaled 6 plus any
    // selection layer extent. A box split into zero fragments falls through to the general case.
    FloatRect bounds = new FloatRect();
    RenderContext context = getLayoutContext();
    if (isInline() && ((InlineTextBox)this).isLineSplitted()) {
      InlineFragment fragment = ((InlineTextBox)this).getFirstFragment();
      if (fragment != null) {
        int inset = Math.round(context.scaleLength(6.0F));
        LineBox lineBreak = null;
        for (; fragment != null; fragment = fragment.getNextFragment()) {
          int totalInset = inset;
          BoxShadow layer = fragment.getSelectionLayer();
          if (layer != null) {
            totalInset += layer.getExtent();
          }
          GraphicsUtil.addNonEmpty(bounds, GraphicsUtil.inflateRect(fragment.getBorderRectCopy(), totalInset));
          // the paint group layer is added once per line
          if (lineBreak != fragment.getLineBreakState()) {
            lineBreak = fragment.getLineBreakState();
            BoxShadowEffect shadow = fragment.getPaintGroupLayer(false);
            if (shadow != null) {
              GraphicsUtil.addNonEmpty(bounds, shadow.getBounds());
            }
          }
        }
        return bounds;
      }
    }
    if (isPage2()) {
      bounds.setRect(((PageBox)this).getBleedArea());
    } else if (!full && !isReplacedElement() && !hasBackground() && !hasNonDefaultBorder() && !CssValues.isNotNone(getCssValue(CssProperty.BOX_SHADOW))) {
      if (hasPseudoContent()) {
        bounds.setRect(GraphicsUtil.inflateRect(getMarginRectangle(), context.scaleLength(6.0F)));
      }
    } else {
      fillMarginRectangle(bounds);
    }
    if (getAnchorMarkerData() != null) {
      GraphicsUtil.addNonEmpty(bounds, getAnchorMarkerData().getPaddedBounds());
    }
    if (getOutlineWidth() > 0) {
      GraphicsUtil.addNonEmpty(bounds, getOutlineBounds());
    }
    BubbleLine bubble = getLineBox();
    if (bubble != null) {
      GraphicsUtil.addNonEmpty(bounds, bubble.getBounds());
    }
    if (hasLineBoxManager()) {
      getLineBoxManager().addBounds(bounds, this);
    }
    return bounds;
  }

  public final DomPosition getStartPosition() {
    return getPosition(true);
  }

  public final DomPosition getEndPosition() {
    return getPosition(false);
  }

  /**
   * Entry point to find the DOM position of a box.
   *
   * @param start {@code true} for start position, {@code false} for end position
   * @return the position, or {@code null} if there is none
   */
  public final DomPosition getPosition(boolean start) {
    if (isVisibleBox() || isPage2()) {
      return null;
    } else if (hasAnyPseudoClass()) {
      return resolvePosition(start);
    } else if (isReplacedElement()) {
      return DomPosition.atNode(findNode(), !start);
    } else {
      return computePosition(start);
    }
  }

  /**
   * Returns the position of a pseudo box, or else the position at the node of this box.
   *
   * @param start {@code true} for start position, {@code false} for end position
   * @return the {@link DomPosition}
   */
  public final DomPosition getPositionDirect(boolean start) {
    // start is negated here, as in getPosition for replaced elements.
    return hasAnyPseudoClass() ? resolvePosition(start) : DomPosition.atNode(findNode(), !start);
  }

  /**
   * Resolves a position for boxes generated by a pseudo class.
   *
   * @param start {@code true} for start position, {@code false} for end position
   * @return the {@link DomPosition}, or {@code null} if no node is found
   */
  private DomPosition resolvePosition(boolean start) {
    // The position uses the first child box's node, or else the element ancestor. With neither,
    // the result is null. Cases not matched below fall through to a position at the node.
    LayoutBox boundary = findFirstChildBox();
    Node parentNode = boundary != null ? boundary.getNode() : findElementAncestor();
    if (parentNode == null) {
      return null;
    } else if (hasLeadingContent()) {
      if (boundary == null || hasOtherChild(boundary, this)) {
        return DomPosition.atContentEdge(parentNode, true, !start);
      } else if (boundary.isReplacedElement()) {
        return DomPosition.atLeadingEdge(parentNode);
      }
    } else if (hasTrailingContent()) {
      if (boundary == null || hasOtherChild(boundary, this)) {
        return DomPosition.atContentEdge(parentNode, false, start);
      } else if (boundary.isReplacedElement()) {
        return DomPosition.atTrailingEdge(parentNode);
      }
    }
    return DomPosition.atNode(parentNode, !start);
  }

  /**
   * This returns true on the first visible child other than ignored, and false when there are no
   * visible children.
   */
  private boolean hasOtherChild(LayoutBox boundary, LayoutBox ignored) {
    for (LayoutBox child = boundary.getFirstVisibleChild(); child != null; child = child.getNextVisibleSibling()) {
      if (child != ignored) {
        return true;
      }
    }
    return false;
  }

  /**
   * Computes a position for a box without pseudo class.
   *
   * @param start {@code true} for start position, {@code false} for end position
   * @return the {@link DomPosition}, or {@code null} if there is no node
   */
  private DomPosition computePosition(boolean start) {
    // regionChild keeps the last box with a node that follows region flow content along the edge
    // chain. When it yields no position, the normal lookup below runs.
    if (getLayoutContext().hasRegionFlows()) {
      // use the outermost box with a node below region flow content along the edge
      boolean inRegion = false;
      LayoutBox regionChild = null;
      for (LayoutBox current = this; current != null; current = current.getEdgeChild(start)) {
        if (current.isRegionFlowContent()) {
          inRegion = true;
        } else if (inRegion && current.getNode() != null) {
          inRegion = false;
          regionChild = current;
        }
      }
      if (regionChild != null) {
        DomPosition position = regionChild.computePosition(start);
        if (position != null) {
          return position;
        }
      }
    }
    Node result = null;
    int offset = 0;
    // This assumes getEdgeChild returns a box whenever hasChildren is true.
    if (hasChildren() && (getNode() == null || isLineBreakEdge(start))) {
      return getEdgeChild(start).getPositionDirect(start);
    } else if (isInline() && hasPseudoContent() && isLayouted()) {
      InlineTextBox textBox = (InlineTextBox)this;
      AbstractLayoutBox fragment;
      if (textBox.isLineSplitted()) {
        fragment = start ? textBox.getFirstFragment() : textBox.getLastFragment();
      } else {
        fragment = textBox;
      }
      result = getPseudoContent().getContentNode();
      offset = fragment.getStartOffset();
      // For the end position, the fragment's text length is added unless the box is in layout
      // order. The offset is then mapped to a DOM offset.
      if (!start && !textBox.isInLayoutOrder()) {
        offset += getColumnManager().getTextLength(fragment);
      }
      offset = getPseudoContent().getOffsetMap().toDomOffset(offset);
    } else {
      if (isInline()) {
        LayoutBox target = getEdgeVisibleChild(start);
        if (target != null && target.hasAnyPseudoClass()) {
          return getPositionDirect(start);
        }
      }
      result = findNode();
      if (!isCollapsibleSpace()) {
        if (hasPseudoContent() && isLineBreakEdge(start)) {
          offset = start ? getPseudoContent().getStartOffset() : getPseudoContent().getEndOffset();
        } else {
          offset = start ? 0 : DomPosition.getLength(result);
        }
      } else {
        // position relative to the parent of the node
        offset = NodeUtils.getIndex(result);
        if (!start) {
          offset++;
        }
        result = result.getParentNode();
      }
    }
    return (result != null) ? new DomPosition(result, offset, start) : null;
  }

  private boolean isLineBreakEdge(boolean start) {
    return (start && hasNextTwin()) || (!start && hasPrevTwin());
  }

  /**
   * Every call reuses and overwrites the same DomRange instance, so a range returned earlier
   * changes along with it. The continuous case assumes a first child box exists.
   */
  public final DomRange createRange() {
    if (hasContent()) {
      ensureRange();
      elementMetadata.setStart(getStartPosition());
      elementMetadata.setEnd(getEndPosition());
      return elementMetadata;
    } else if (hasPseudoContent()) {
      ensureRange();
      elementMetadata.selectNodeContents(getPseudoContent().getContentNode());
      return elementMetadata;
    } else if (isViewRoot() || isPage2() || isPageMargin() || isFootnoteArea() || isSidenoteArea()) {
      return null;
    } else if (isContinuous()) {
      LayoutBox firstChild = ((Container2)this).getFirstChildBox();
      return firstChild.createRange();
    } else {
      Node node = getNode();
      if (node != null) {
        ensureRange();
        elementMetadata.selectNode(node);
        return elementMetadata;
      } else if (!isBorderBox() && isInPaginationFlow()) {
        ensureRange();
        elementMetadata.setStart(getStartPosition().normalizedStart());
        elementMetadata.setEnd(getEndPosition().normalizedEnd());
        return elementMetadata;
      } else {
        Element parentElement = findElementAncestor();
        if (parentElement != null) {
          ensureRange();
          elementMetadata.selectNode(parentElement);
          return elementMetadata;
        } else {
          return null;
        }
      }
    }
  }

  private void ensureRange() {
    if (elementMetadata == null) {
      elementMetadata = new DomRange();
    }
  }

  /**
   * Schedules a relayout of this box or marks it and its ancestors dirty.
   */
  public final void refreshOverflow() {
    // Only attached boxes that are already laid out are refreshed.
    if (isLayouted() && !isDetached()) {
      if (getLayoutContext().needsRelayout(this)) {
        scheduleRelayout();
      } else {
        markDirty(true);
      }
    }
  }

  /**
   * Marks this box and its ancestors dirty.
   *
   * @param scheduleLayout whether ancestors are to be marked even if not laid out
   */
  public final void markDirty(boolean scheduleLayout) {
    // With scheduleLayout set, an existing previous box is marked dirty without scheduling, and
    // scheduling stops for the ancestors. Absolutely positioned boxes also stop it. Laid-out boxes
    // are invalidated and always propagate upward. Boxes not yet laid out propagate only while
    // scheduling is on. The walk ends at the view root or a detached box.
    if (!isDetached() && !isViewRoot()) {
      if (isInline() && hasPseudoContent()) {
        getPseudoContent().invalidate();
      }
      if (scheduleLayout) {
        if (getPreviousBox2() != null) {
          LayoutBox prev = getPreviousBox2();
          if (prev.isLayouted()) {
            prev.markDirty(false);
          }
          scheduleLayout = false;
        } else if (isAbsolutelyPositioned()) {
          scheduleLayout = false;
        }
      }
      if (isLayouted()) {
        invalidateLayoutSelf();
        getParent().markDirty(scheduleLayout);
      } else if (scheduleLayout) {
        getParent().markDirty(scheduleLayout);
      }
    }
  }

  public final void scheduleRelayout() {
    getLayoutContext().scheduleRelayout(this);
  }

  /**
   * Computes the horizontal offset from this box to {@code target}.
   *
   * @param target the ancestor to stop at, or {@code null} for the whole chain of parents
   * @return the accumulated offset
   * @see #getSpacingTo(LayoutBox, boolean)
   */
  public final float getOffsetTo(LayoutBox target) {
    // The loop stops at target but still adds target's outer height start, though not its
    // horizontal offset. For example, an offset of 5 with target as the parent and an outer start
    // of 3 gives 8. The view root contributes nothing.
    float offset = 0;
    LayoutBox child = this;
    while (child != null && child != target) {
      if (!child.isViewRoot()) {
        offset += child.getHorizontalOffset();
      }
      LayoutBox parent = child.getParent();
      child = parent;
      if (parent != null && !parent.isViewRoot()) {
        offset += child.getOuterHeightStart();
      }
    }
    return offset;
  }

  /**
   * Computes the vertical spacing from this box to {@code ancestor}.
   *
   * @param ancestor   the ancestor to stop at, or {@code null} for the whole chain of parents
   * @param endFulfils whether the start spacing of this box itself is included
   * @return the accumulated spacing
   */
  public final float getSpacingTo(LayoutBox ancestor, boolean endFulfils) {
    // Each box below ancestor adds its outer width start and vertical offset, with this box's
    // start only when endFulfils is true. For example, with own start 2, offset 10 and one parent
    // with start 4 and offset 6, the result is 20, or 22 with endFulfils.
    float spacing = 0;
    LayoutBox parentBox = this;
    LayoutBox child = this;
    while (child != null && child != ancestor) {
      if (!child.isViewRoot()) {
        if (endFulfils || child != this) {
          spacing += child.getOuterWidthStart();
        }
        spacing += child.getVerticalOffset();
      }
      child = child.getParent();
    }
    return spacing;
  }

  /**
   * Returns the margin box height plus the spacing to {@code ancestorRef}.
   *
   * @param ancestorRef the ancestor to stop at
   * @see #getSpacingTo(LayoutBox, boolean)
   */
  public final float getEndOffsetFrom(final LayoutBox ancestorRef) {
    // This box's own start spacing is included because endFulfils is true.
    return getMarginBoxHeight()
            + getSpacingTo(ancestorRef, true);
  }

}
