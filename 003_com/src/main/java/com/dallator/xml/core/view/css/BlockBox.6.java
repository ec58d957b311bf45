package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.boxes.MultiColumnFormatter;
import com.dallator.xml.core.view.css.border.BorderRadius;
import com.dallator.xml.core.view.css.border.FlexLine;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.floats2.FloatFormatter;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.grid.GridItemBox;
import com.dallator.xml.core.view.css.layout.InlineState;
import com.dallator.xml.core.view.css.TableLayout;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.transform.ElementTransform;
import java.awt.Cursor;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

public abstract class BlockBox implements Comparable<BlockBox> {
  Node node;
  private int boxIndex = -1;
  private ViewRoot viewRoot;
  private BlockBox firstChild;
  private int childCount;
  private UpdateLevel styleState = UpdateLevel.NEED_STYLE;
  private ComputedCSSStyleDeclaration computedStyle;
  private short floatSide = -1;

  private long flagBits = BoxFlag.DEFAULT_FLAGS;

  private short boxSizing;
  private short layoutMode;
  private float marginTop;
  private float marginRight;
  private float cachedWidth2;
  private float borderTopWidth;
  private float borderRightWidth;
  private float layoutWidth;
  private float borderLeftWidth;
  private int index2;
  private FontResolver fontData;
  private FlexLine border;

  private Cursor cursor;
  private int layoutFlags;

  /**
   * Resolves height, min-height and max-height. A percentage whose reference height is indefinite
   * is replaced by the same keyword used when the property is not a length or calc.
   */
  private void resolveHeightLengths() {
    BlockBox containingBlockForReferencePercentage;
    // For captioned content the reference is the caption container's containing block. When the
    // container is a flex or grid item, the container itself is the reference.
    if (isCaptionedContent()) {
      BlockBox captionContainer = getCaptionContainer();
      containingBlockForReferencePercentage = !captionContainer.isFlexItem() && !captionContainer.isGridItem()
          ? captionContainer.getContainingBlockBox() : captionContainer;
    } else {
      containingBlockForReferencePercentage = getContainingBlockBox();
    }
    // Anonymous boxes are skipped upward through getParent, except anonymous caption containers.
    // If the walk reaches null, isPercentHeightIndefinite treats the height as definite.
    while (containingBlockForReferencePercentage != null &&
        containingBlockForReferencePercentage.isAnonymous() && !containingBlockForReferencePercentage.isAnonymousCaptionContainer()) {
      containingBlockForReferencePercentage = containingBlockForReferencePercentage.getParent();
    }
    CSSValueImpl heightValue = getCSSValue(CssProperty.HEIGHT);
    if (!isLengthOrCalc(heightValue)) {
      setHeightLength(CssValue.KEYWORD_TWO_C);
    } else {
      CssValue heightLength = viewRoot.getLengthFactory().createLength(heightValue);
      setHeightLength(isPercentHeightIndefinite(heightLength, containingBlockForReferencePercentage) ? CssValue.KEYWORD_TWO_C : heightLength);
    }
    CSSValueImpl minHeightValue = getCSSValue(CssProperty.MIN_HEIGHT);
    if (isLengthOrCalc(minHeightValue) && !ignoresMinMaxHeight()) {
      CssValue minHeightLength = viewRoot.getLengthFactory().createLength(minHeightValue);
      setMinHeightLength(isPercentHeightIndefinite(minHeightLength, containingBlockForReferencePercentage) ? CssValue.KEYWORD_TWO_D : minHeightLength);
    } else {
      setMinHeightLength(CssValue.KEYWORD_TWO_D);
    }
    CSSValueImpl maxHeightValue = getCSSValue(CssProperty.MAX_HEIGHT);
    if (isLengthOrCalc(maxHeightValue) && !ignoresMinMaxHeight()) {
      CssValue maxHeightLength = viewRoot.getLengthFactory().createLength(maxHeightValue);
      setMaxHeightLength(isPercentHeightIndefinite(maxHeightLength,
          containingBlockForReferencePercentage) ?
          CssValue.KEYWORD_ONE_C : maxHeightLength);
    } else {
      setMaxHeightLength(CssValue.KEYWORD_ONE_C);
    }

  }


  private boolean isSizeValueOrKeyword(CSSValueImpl value) {
    return value != null && (
        value.isLengthOrPercentage() || value.isCalcFunction() || value.getNumericalStringValue() == 489 || value.getNumericalStringValue() == 490
    );
  }

  private boolean isLengthOrCalc(CSSValueImpl value) {
    return value != null && (value.isLengthOrPercentage() || value.isCalcFunction());
  }

  public final boolean ignoresMinMaxSize(boolean vertical) {
    return vertical ? ignoresMinMaxHeight() : ignoresMinMaxWidth();
  }

  /**
   * Min and max width are ignored only for table-internal boxes. Min and max height are also
   * ignored for tables.
   */
  public final boolean ignoresMinMaxWidth() {
    return isTableInternal();
  }

  public final boolean ignoresMinMaxHeight() {
    return isTableInternal() || isTable();
  }


  /**
   * @param cb containing block
   * @return true, if height is indefinite
   */
  protected boolean isPercentHeightIndefinite(CssValue heightLength, BlockBox cb) {
    // Only percent or calc values on boxes that are not absolutely positioned can be indefinite. A
    // null containing block or the view root yields false.
    if (heightLength.isPercentOrCalc() && !isAbsolutelyPositioned()) {
      if (cb != null && !cb.isViewRoot()) {
        if (cb.isColumnBox()) {
          return cb.getParent().getHeightLength().isUnitTwo();
        } else if (cb.isTableCell()) {
          CssValue cellHeight = cb.getHeightLength();
          if (!cellHeight.isPixels() && !cellHeight.isPercentOrCalc()) {
            CssValue tableHeight = ((TableCellBox) cb).getTable().getHeightLength();
            return !(tableHeight.isPixels() || tableHeight.isPercentOrCalc());
          }
        } else if (cb.isFlexItem()) {
          FlexItem flexItem = (FlexItem) cb;
          // A flex item is indefinite when it is a row container or is not auto-stretched, and its
          // height is not definite.
          return (flexItem.isRowContainer() || !flexItem.isAutoStretch()) && !flexItem.isHeightDefinite(false);
        } else if (!isGridItem()) {
          if (!cb.isPageBox() && !cb.isContinuousBox()) {
            if (cb.isGridItem()) {
              return cb.getHeightLength().isUnitTwo() && !getViewRoot().getBoxSizeToolkit().hasDefiniteHeight((GridItemBox) cb);
            }
            return !cb.isHeightDefinite(true);
          }
        }
      }
    }
    return false;
  }

  /**
   * No containing block counts as indefinite. Grid items depend on pre-layout state and flex
   * containing blocks on their lock.
   */
  private boolean isPercentHeightIndefiniteInParent(CssValue clhr) {
    if (!clhr.isPercentOrCalc()) {
      return false;
    }
    if (isGridItem()) {
      return ((GridItemBox) this).isPreLayout();
    }
    BlockBox cb = getContainingBlockBox();
    if (cb == null) {
      return true;
    }
    if (cb.isGridItem()) {
      return ((GridItemBox) cb).isPreLayout();
    }
    if (cb.isFlexItem()) {
      return ((FlexItem) cb).isLocked(true);
    }
    return false;
  }


  public final boolean isDecorationBreakClone() {
    return hasFlag(BoxFlag.DECORATION_BREAK_CLONE);
  }

  public final boolean isDecorationBreakSlice() {
    // Slice is exactly the absence of the clone flag.
    return !isDecorationBreakClone();
  }

  /**
   * A continuation box in slice mode drops its top border, padding, margin and top radii. Inline
   * boxes are excluded.
   */
  private void applyDecorationBreakSlice() {
    if (hasPreviousTwin() && isDecorationBreakSlice() && !isInline()) {
      setBorderTopLength(CssValue.ZERO_PIXELS);
      setPaddingTopLength(CssValue.ZERO_PIXELS);
      setMarginTopLength(CssValue.ZERO_PIXELS);
      BorderRadius borderRadius = getBorderRadii();
      if (borderRadius != null) {
        borderRadius.topLeftHorizontal = CssValue.ZERO_PIXELS;
        borderRadius.topLeftVertical = CssValue.ZERO_PIXELS;
        borderRadius.topRightHorizontal = CssValue.ZERO_PIXELS;
        borderRadius.topRightVertical = CssValue.ZERO_PIXELS;
      }
    }
  }

  /**
   * Saves the bottom decoration so restoreBoxDecorationBottom can put it back after
   * clearBoxDecorationBottom zeroes it. With clear set, only the border bottom is recorded;
   * padding and margin lengths stay null on a fresh record, so restore skips them.
   */
  public void saveBoxDecorationBottom(boolean clear) {
    if (isDecorationBreakClone() || isInline() || isUndividableContainerBox() || isPageMarginBox() || isFootnoteArea() || isPageFloatArea()) {
      setCachedValue(LayoutDataKey.BOX_DECORATION_DATA, null);
    } else if (clear) {
      CssValue borderBottom = getBorderBottomLength();
      getOrCreateBoxDecorationData().borderBottomLength = borderBottom;
    } else {
      CssValue paddingBottom = getPaddingBottomLength();
      CssValue borderBottom = getBorderBottomLength();
      CssValue marginBottom = getMarginBottomLength();
      BorderRadius borderRadius = getBorderRadii();
      // With nothing to restore, the record is dropped. clearBoxDecorationBottom then does
      // nothing, because it requires a saved record.
      if (paddingBottom.isZeroHeight() && borderBottom.isZeroSize() && marginBottom.isZeroValue() && borderRadius == null) {
        setCachedValue(LayoutDataKey.BOX_DECORATION_DATA, null);
      } else {
        TableLayout app = this.getOrCreateBoxDecorationData();
        app.paddingBottomLength = paddingBottom;
        app.paddingBottom = getPaddingBottom();
        app.borderBottomLength = borderBottom;
        app.marginBottomLength = marginBottom;
        app.marginBottom = getMarginBottom();
        if (borderRadius != null) {
          app.bottomLeftHorizontal = borderRadius.bottomLeftHorizontal;
          app.bottomLeftVertical = borderRadius.bottomLeftVertical;
          app.bottomRightHorizontal = borderRadius.bottomRightHorizontal;
          app.bottomRightVertical = borderRadius.bottomRightVertical;
        }

      }
    }
  }

  /**
   * Zeroes only when a next twin exists and a record was saved, so the values can be brought back.
   */
  public void clearBoxDecorationBottom() {
    if (hasNextTwin() && getBoxDecorationData() != null) {
      this.setPaddingBottomLength(CssValue.ZERO_PIXELS);
      this.setBorderBottomLength(CssValue.ZERO_PIXELS);
      this.setMarginBottomLength(CssValue.ZERO_PIXELS);
      BorderRadius borderRadius = this.getBorderRadii();
      if (borderRadius != null) {
        borderRadius.bottomLeftHorizontal = CssValue.ZERO_PIXELS;
        borderRadius.bottomLeftVertical = CssValue.ZERO_PIXELS;
        borderRadius.bottomRightHorizontal = CssValue.ZERO_PIXELS;
        borderRadius.bottomRightVertical = CssValue.ZERO_PIXELS;
      }
    }
  }

  final void restoreBoxDecorationBottom() {
    TableLayout app = this.getBoxDecorationData();
    if (app != null) {
      if (app.paddingBottomLength != null) {
        this.setPaddingBottomLength(app.paddingBottomLength);
        this.setPaddingBottom(app.paddingBottom);
      }
      this.setBorderBottomLength(app.borderBottomLength);
      if (app.marginBottomLength != null) {
        this.setMarginBottomLength(app.marginBottomLength);
        this.setMarginBottom(app.marginBottom);
      }
      BorderRadius borderRadius = this.getBorderRadii();
      if (borderRadius != null) {
        borderRadius.bottomLeftHorizontal = app.bottomLeftHorizontal;
        borderRadius.bottomLeftVertical = app.bottomLeftVertical;
        borderRadius.bottomRightHorizontal = app.bottomRightHorizontal;
        borderRadius.bottomRightVertical = app.bottomRightVertical;
      }

    }
  }

  private TableLayout getOrCreateBoxDecorationData() {
    Object data = this.getCachedValue(LayoutDataKey.BOX_DECORATION_DATA);
    if (data != null) {
      return (TableLayout) data;
    } else {
      return setCachedValue(LayoutDataKey.BOX_DECORATION_DATA, new TableLayout());
    }
  }

  private TableLayout getBoxDecorationData() {
    return (TableLayout) getCachedValue(LayoutDataKey.BOX_DECORATION_DATA);
  }

  /**
   * A new first-letter style discards the current first-letter context, which is reset.
   */
  private void setFirstLetterStyle(ComputedCSSStyleDeclaration firstLetterStyle) {
    if (firstLetterStyle != getFirstLetterStyle()) {
      this.setFirstLetterContext(null);
      setCachedValue(LayoutDataKey.FIRST_LETTER_STYLE, firstLetterStyle);
    }
  }

  public final ComputedCSSStyleDeclaration getFirstLetterStyle() {
    return (ComputedCSSStyleDeclaration) getCachedValue(LayoutDataKey.FIRST_LETTER_STYLE);
  }

  public final void setFirstLetterContext(InlineState firstLetterContext) {
    InlineState currentContext = getFirstLetterContext();
    // Setting the same instance again does not reset it.
    if (firstLetterContext != currentContext) {
      if (currentContext != null) {
        currentContext.reset();
      }
      setCachedValue(LayoutDataKey.FIRST_LETTER_CONTEXT, firstLetterContext);
    }
  }

  public final InlineState getFirstLetterContext() {
    return (InlineState) getCachedValue(LayoutDataKey.FIRST_LETTER_CONTEXT);
  }

  private void updateStackingLevel() {
    boolean applies = false;
    index2 = 0;
    // Only positioned boxes, paged generated content, flex items and grid items read z-index. All
    // others keep level 0 and no z-index flag.
    if (isPositioned() || isPagedGeneratedContent() || isFlexItem() || isGridItem()) {
      CSSValueImpl index = getCSSValue(CssProperty.Z_INDEX);
      applies = index.getNumericalStringValue() != 2;
      index2 = index.getIntegerValue(0);
    }
    setFlagValue(BoxFlag.HAS_ZINDEX, applies);
  }

  private boolean hasZIndex() {
    return hasFlag(BoxFlag.HAS_ZINDEX);
  }

  public final int getStackLevel() {
    return index2;
  }

  /**
   * Continuous, page and page float area boxes always establish a stacking context; the view root
   * never does; the root element always does.
   */
  public final boolean getEstablishesStackingContext() {
    switch (getBoxViewType()) {
      case CONTINUOUS:
      case PAGE:
      case PAGE_FLOAT_AREA:
        return true;
      case VIEW_ROOT:
        return false;
    }
    if (NodeUtils.isRootElement(getNode())) {
      return true;
    }
    // A transform counts only when paint reordering is not avoided. Any opacity other than 1
    // counts.
    return hasZIndex()
        || (isTransformedElement() && !isPaintReorderingAvoid())
        || getOpacity() != 1
        || (hasPaintGroupData() && getPaintGroupData().requiresStackingContext())
        || getCSSNumericalStringValue(CssProperty.ISOLATION) == 392;
  }

  public final boolean isPaintReorderingAvoid() {
    return hasFlag(BoxFlag.PAINT_REORDERING_AVOID);
  }

  /**
   * In-flow block boxes are placed relative to their parent. Inline, floated and absolutely
   * positioned boxes are placed against their containing block.
   */
  final BlockBox getPositioningParent() {
    if (!isInline() && !isFloatedBox() && !isAbsolutelyPositioned()) {
      return getParent();
    } else {
      return getContainingBlockBox();
    }
  }

  private void updateOpacity() {
    CSSValueImpl opacity = getCSSValue(CssProperty.OPACITY);
    // A missing value gives 1. A number is used as is; a percentage is divided by 100 (50% gives
    // 0.5). The result is clamped to 0..1, so 1.4 gives 1.
    float val = 1;
    if (opacity != null) {
      if (opacity.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
        val = opacity.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
      } else if (opacity.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE) {
        val = opacity.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) / 100;
      }
      val = Math.max(0, Math.min(1, val));
      // Opacity below 1 marks the paint group.
      if (val < 1) {
        getPaintGroupData().setHasOpacity(true);
      }
    }
    setOpacity(val);
  }

  private void setOpacity(float opacity) {
    setFloatValue(LayoutProperty.OPACITY, opacity);
  }

  public final float getOpacity() {
    return getFloatValue(LayoutProperty.OPACITY);
  }


  public final void setCBStartPos(float start) {
    setFloatValue(LayoutProperty.CB_START_POS, start);
  }

  public final float getCBStartPos() {
    return getFloatValue(LayoutProperty.CB_START_POS);
  }

  public final void setPercentageReferenceWidth(float cbWidth) {
    setFloatValue(LayoutProperty.PERCENTAGE_REFERENCE_WIDTH, cbWidth);
  }

  public final float getPercentageReferenceWidth(float defaultValue) {
    float cbWidth = getFloatValue(LayoutProperty.PERCENTAGE_REFERENCE_WIDTH);
    // A negative stored width means unset, so the default is returned.
    return cbWidth >= 0 ? cbWidth : defaultValue;
  }

  /**
   * The X offset is stored in the field named marginTop and the Y offset in marginRight. These
   * single setters never invalidate the absolute position; only setBoxOffset does.
   */
  public final void setBoxOffsetX(float boxOffsetX) {
    marginTop = boxOffsetX;
  }

  public final float getBoxOffsetX() {
    return marginTop;
  }

  public final void setBoxOffsetY(float boxOffsetY) {
    marginRight = boxOffsetY;
  }

  public final float getBoxOffsetY() {
    return marginRight;
  }

  /**
   * Invalidates the absolute position only when an offset actually changes.
   */
  public final void setBoxOffset(float boxOffsetX, float boxOffsetY) {
    if (boxOffsetX != marginTop || boxOffsetY != marginRight) {
      marginTop = boxOffsetX;
      marginRight = boxOffsetY;
      invalidateAbsolutePosition();
    }
  }

  public final boolean isInfluencedByFloats(float offsetTop, float offsetBottom) {
    // Only inline formatting contexts that are neither absolutely positioned nor floated can be
    // narrowed by floats.
    if (!isInlineFormattingContext() || isAbsolutelyPositioned() || isFloatedBox()) {
      return false;
    }
    FloatFormatter lff = getFloatFormatter();
    return (lff != null && lff.isBlockedByFloat(this, offsetTop, offsetBottom));
  }

  public final void invalidateAbsolutePositionInSubtree() {
    invalidateAbsolutePosition();
    BlockBox childBox = getFirstChild();
    while (childBox != null) {
      childBox.invalidateAbsolutePositionInSubtree();
      childBox = childBox.getNextSibling();
    }
  }

  private void invalidateChildrenAbsolutePosition() {
    BlockBox child = getFirstChild();
    while (child != null) {
      child.invalidateAbsolutePosition();
      child = child.getNextSibling();
    }
  }

  public final void invalidateAbsolutePosition() {
    setAbsolutePositionComputed(false);
    invalidatePositionCaches();
    if (hasInlineFormattingData()) {
      getInlineFormattingData().invalidateLinePositions();
    }
  }

  public final void computeAbsolutePositionInSubtree() {
    computeAbsolutePosition();
    BlockBox childBox = getFirstChild();
    while (childBox != null) {
      childBox.computeAbsolutePositionInSubtree();
      childBox = childBox.getNextSibling();
    }
  }

  public final void computeAbsolutePosition() {

    if (!needsAbsolutePositionComputation())
      return;

    updateBackgroundLayerList();

    // The positioning parent is computed first because the in-flow origin is taken from its
    // content box. Fixed boxes skip this step.
    if (!isFixedPositioned()) {
      BlockBox parent = getPositioningParent();
      if (parent != null && parent.isAbsolutePositionComputed() == false) {
        parent.computeAbsolutePosition();
      }
    }
    // Marked computed before the layout below, so a re-entrant call for this box during that
    // layout returns early.
    setAbsolutePositionComputed(true);


    // The old margin box position is kept so the view root is told only when the box moved. Split
    // inline boxes are always reported because their fragments are laid out again.
    float oldX = getMarginBoxX();
    float oldY = getMarginBoxY();


    // A split inline box lays out each fragment along the getParentBox chain, then invalidates its
    // children.
    if (isInline() && ((InlineBox) this).isLineSplitted()) {
      BaseFragment fragment = ((InlineBox) this).getFirstFragment();
      while (fragment != null) {
        fragment.layoutContent();
        fragment = fragment.getParentBox();
      }
      invalidateChildrenAbsolutePosition();
    } else {
      layoutAbsolutePosition();
    }

    if (oldX != getMarginBoxX() || oldY != getMarginBoxY() || (isInline() && ((InlineBox) this).isLineSplitted())) {
      viewRoot.notifyBoxMoved(this);
    }
    updateRepaintRectangle();

    if (isInline()) {
      getTextData().getTextLayout().invalidatePositions();
    }

    updateClipPathShape();
  }

  /**
   * Once positions are frozen, only boxes never computed are recomputed. Otherwise fixed boxes are
   * always recomputed, and so are absolutely positioned boxes whose right or bottom length is not
   * unit-two.
   */
  private boolean needsAbsolutePositionComputation() {

    if (viewRoot == null) {
      return false;
    } else if (!isAbsolutePositionComputed()) {
      return true;
    } else if (!viewRoot.absolutePositionsFrozen) {
      if (isFixedPositioned()) {
        return true;
      } else if (isAbsolutelyPositioned() && (!getRightLength().isUnitTwo() || !getBottomLength().isUnitTwo())) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Percentage offsets become pixels against the containing block: top and bottom against its
   * height, left and right against its width. For example, top 10% of a 300 high block gives 30.
   */
  private void layoutAbsolutePosition() {
    float contentX;
    float contentY;
    if (isAbsolutelyPositioned()) {
      BoxRect cb = getContainingBlock();

      contentX = cb.x;
      contentY = cb.y;
      // convert percentage to px
      if (getTopLength().isPercentOrCalc()) {
        setTop(getTopLength().resolve(cb.height));
      }
      if (getBottomLength().isPercentOrCalc()) {
        setBottom(getBottomLength().resolve(cb.height));
      }
      if (getLeftLength().isPercentOrCalc()) {
        setLeft(getLeftLength().resolve(cb.width));
      }
      if (getRightLength().isPercentOrCalc()) {
        setRight(getRightLength().resolve(cb.width));
      }

      viewRoot.getBoxSizeToolkit().computeAbsoluteVerticalLayout(this, cb.height, false, getHeightLength().isUnitTwo());
      // A replaced element with both width and height unit-two takes its intrinsic size and skips
      // clamping.
      if (isReplacedElement() && getWidthLength().isUnitTwo() && getHeightLength().isUnitTwo()) {
        viewRoot.getBoxSizeToolkit().computeIntrinsicAbsoluteSize(this);
      } else {
        // Height is clamped to max and then to min, with vertical layout redone after each clamp.
        // Min wins on conflict; max 100 with min 150 gives 150.
        if (hasMaxHeight() && getHeight() > getMaxHeight()) {
          setHeight(getMaxHeight());
          viewRoot.getBoxSizeToolkit().computeAbsoluteVerticalLayout(this, cb.height, false, false);
        }
        if (getHeight() < getMinHeight()) {
          setHeight(getMinHeight());
          viewRoot.getBoxSizeToolkit().computeAbsoluteVerticalLayout(this, cb.height, false, false);
        }
      }

      if (isBaseLineAligned()) {
        contentY += getLineBaselineOffset();
      } else if (isAlignSelfApplicableForAbsolutelyPositioned()) {
        contentY += getBoxOffsetY();
      }
      if (isJustifySelfApplicableForAbsolutelyPositioned()) {
        contentX += getBoxOffsetX();
      }

    } else {
      BlockBox parent = getPositioningParent();
      contentX = 0;
      contentY = 0;
      if (parent != null) {
        contentX = parent.getContentBoxX();
        contentY = parent.getContentBoxY() + parent.getContentOffsetY();
        // Under an undividable container the origin moves down by the float area top, except for
        // page float areas.
        if (parent.isUndividableContainerBox() && !isPageFloatArea()) {
          contentY += ((PageContainerBox) parent).getFloatAreaTop();
        }
      }
      if (isFloatedBox() && isBaseLineAligned()) {
        contentY = contentY + getLineBaselineOffset();
      } else {
        contentY = contentY + getBoxOffsetY();
      }
      contentX = contentX + getBoxOffsetX();
      // Non-replaced inline boxes move up by their surrounding area top.
      if (isInline() && !isReplacedElement()) {
        contentY = contentY - getSurroundingAreaTop();
      }
    }
    // Left and top are added to every positioned box, after either origin above.
    if (isPositioned()) {
      contentX = contentX + getLeft();
      contentY = contentY + getTop();
    }

    BubbleData rgd = getBubbleData();
    if (rgd != null) {
      contentX += rgd.getGap();
      contentY += rgd.getSize();
    }

    setAbsolutePosition(contentX, contentY);

    if (isPageBox()) {
      PageBox pb = (PageBox) this;
      pb.positionAllBoxes();
      pb.buildMarks();
    }

    float newContentX = getContentBoxX();
    float newContentY = getContentBoxY() + getContentOffsetY();
    // The last content origin is cached in borderTopWidth and borderRightWidth. Child positions
    // are invalidated only when that origin moves.
    if (newContentX != borderTopWidth || newContentY != borderRightWidth) {
      borderTopWidth = newContentX;
      borderRightWidth = newContentY;
      // invalidate the positions of the child boxes
      invalidateChildrenAbsolutePosition();
    }

    if (isInlineFormattingContext()) {
      LineBox line = getInlineFormattingData().getFirstLine();
      while (line != null) {
        line.updateAbsolutePosition();
        line = line.getNextLine();
      }
    }


    if (isReplacedElement()) {
      try {
        getReplacedElement().computeAbsolute();
      } catch (Exception ex) {
        logException(ex, "Unable to compute absolute position of replaced element");
      }
    }


    ListItemMarker lim = getListItemMarker();
    if (lim != null) {
      lim.layout();
    }

    // Radii become pixel lengths: horizontal against the border box width, vertical against its
    // height. For example, 50% of a 200 wide box gives 100px.
    BorderRadius borderRadii = getBorderRadii();
    if (borderRadii != null) {
      CssLengthResolver lengthFactory = viewRoot.getLengthFactory();
      float width = getBorderBoxWidth();
      float height = getBorderBoxHeight();
      borderRadii.topLeftHorizontal = lengthFactory.createPixelLength(borderRadii.topLeftHorizontal.resolve(width));
      borderRadii.topLeftVertical = lengthFactory.createPixelLength(borderRadii.topLeftVertical.resolve(height));
      borderRadii.topRightHorizontal = lengthFactory.createPixelLength(borderRadii.topRightHorizontal.resolve(width));
      borderRadii.topRightVertical = lengthFactory.createPixelLength(borderRadii.topRightVertical.resolve(height));
      borderRadii.bottomRightHorizontal = lengthFactory.createPixelLength(borderRadii.bottomRightHorizontal.resolve(width));
      borderRadii.bottomRightVertical = lengthFactory.createPixelLength(borderRadii.bottomRightVertical.resolve(height));
      borderRadii.bottomLeftHorizontal = lengthFactory.createPixelLength(borderRadii.bottomLeftHorizontal.resolve(width));
      borderRadii.bottomLeftVertical = lengthFactory.createPixelLength(borderRadii.bottomLeftVertical.resolve(height));
    }

    border = createBorder();

    ElementTransform transformation = getTransformData();
    if (transformation != null) {
      transformation.computeMatrix(this);
    }
    if (rgd != null) {
      rgd.computePosition();
    }

    if (isMultiColumnFormattingContext()) {
      ((MultiColumnFormatter) getFormatter()).updateColumnBoxes();
    }
    if (isInline()) {
      ((InlineBox) this).clearPaintCaches();
    }
    // The marker's target is positioned first when needed. A null target is passed on as is.
    AnchorMarkerData markerData = getAnchorMarkerData();
    if (markerData != null) {
      BlockBox container = markerData.getTargetBox();
      if (container != null && container.isAbsolutePositionComputed() == false) {
        container.computeAbsolutePosition();
      }
      markerData.updatePosition(container);
    }
  }

  private void setAbsolutePositionComputed(boolean absolutePositionComputed) {
    setFlagValue(BoxFlag.ABSOLUTE_POSITION_COMPUTED, absolutePositionComputed);
  }

  private boolean isAbsolutePositionComputed() {
    return hasFlag(BoxFlag.ABSOLUTE_POSITION_COMPUTED);
  }

  public void setLayoutWidth(float layoutWidth) {
    this.layoutWidth = layoutWidth;
  }

  public float getLayoutWidth() {
    return layoutWidth;
  }

}
